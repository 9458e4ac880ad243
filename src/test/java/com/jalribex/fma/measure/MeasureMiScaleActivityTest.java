/*
 * Drives the scale measuring screen against a simulated scale and the portal server. Each test
 * powers the scale, puts a weight on it, taps the read-weight button and then waits on the screen,
 * the local database or the portal for the outcome. The cases are a final reading that is saved,
 * spoken, uploaded and returned as RESULT_OK, a live reading that is only displayed, a search that
 * finds nothing, a cancelled search, and a refused first connection followed by a dropped link.
 * setUp fills the portal, user and screen fields that every test reads.
 */
package com.jalribex.fma.measure;

import static com.jalribex.fma.TestPortal.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jalribex.devices.MiScale;
import com.jalribex.fma.R;
import com.jalribex.fma.TestPortal;
import com.jalribex.fma.entity.Scale;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.portal.PortalServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeasureMiScaleActivityTest {

	/**
	 * Address of the simulated scale; the successful weighing is expected to leave it stored as
	 * the user's scale address.
	 */
	private static final String SCALE = "88:0F:10:44:55:66";
	private PortalServer portal;
	private User user;
	private MeasureMiScaleActivity screen;

	@Before
	public void setUp() throws Exception {
		portal = TestPortal.server();
		user = TestPortal.loginUser(RuntimeEnvironment.getApplication(), "13800000602", "王体重");
		// The height feeds the BMI: 70.0 kg over 1.70 m squared is about 24.22, which is stored as
		// 242 and shown as 24.2.
		user.setHeight(170);
		DbHelper.setUser(RuntimeEnvironment.getApplication(), user);
		// Opens the measuring screen for this user; every test drives it through this field.
		screen = BleScreens.start(MeasureMiScaleActivity.class, user.getId());
	}

	@Test
	public void finishedWeighingIsSavedSpokenUploadedAndReturnsOk() throws Exception {
		MiScale scale = new MiScale(SCALE);
		scale.powerOn();
		// The true flag makes this a finished reading, unlike the live one in
		// livePacketIsOnlyShown.
		scale.stepOn(70.0, true);
		// Counting the portal's records first lets the test check that exactly one new record was
		// added, whatever earlier tests left there.
		int before = portal.records("Scale").size();
		screen.findViewById(R.id.btnReadWeight).performClick();

		// Sync 2 is the value the row carries once it has been uploaded, so this one wait covers
		// both saving and upload.
		until("the uploaded weight", 30000, () -> {
			List<Scale> rows = DbHelper.findScalesByUserId(screen, user.getId(), "", "", true);
			return rows != null && rows.size() == 1 && rows.get(0).getSync() == 2;
		});
		assertEquals(1, BleScreens.newRecords(portal, "Scale", before).size());
		List<Scale> rows = DbHelper.findScalesByUserId(screen, user.getId(), "", "", true);
		// Weight is kept in tenths of a kilogram, so 70.0 becomes 700.
		assertEquals(700, rows.get(0).getWeight());
		assertEquals(242, rows.get(0).getBmi());
		assertEquals("70.0", text(R.id.tvScaleInfoData));
		assertEquals("BMI24.2 超重", text(R.id.tvScaleInfoDesc));
		assertEquals(List.of("体重70.0公斤，超重"), BleScreens.spoken());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(SCALE, DbHelper.getUserById(screen, user.getId()).getScaleAddress());
	}

	@Test
	public void livePacketIsOnlyShown() throws Exception {
		MiScale scale = new MiScale(SCALE);
		scale.powerOn();
		scale.stepOn(65.5, false);
		screen.findViewById(R.id.btnReadWeight).performClick();

		until("the live weight", 30000, () -> "65.5".equals(text(R.id.tvScaleInfoData)));
		// Extra idle time so that any late save or speech would already have happened before the
		// checks below.
		BleScreens.idle(1000);
		List<Scale> rows = DbHelper.findScalesByUserId(screen, user.getId(), "", "", true);
		assertTrue(rows == null || rows.isEmpty());
		assertTrue(BleScreens.spoken().isEmpty());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void searchFindingNoScaleEndsInNotFoundDialog() throws Exception {
		screen.findViewById(R.id.btnReadWeight).performClick();
		// Waits 11000 ms with no scale powered, long enough for the search to give up.
		BleScreens.idle(11000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("没有找到体重秤\r\n\r\n确认体重秤已准备好了吗？", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void cancelledSearchDoesNotGoOnToConnect() throws Exception {
		MiScale scale = new MiScale(SCALE);
		scale.powerOn();
		screen.findViewById(R.id.btnReadWeight).performClick();
		BleScreens.idle(1000);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelling the progress dialog stops the search while the scale is still on.
		progress.cancel();
		// Gives any connection attempt time to happen; none may, and no device may be stored for
		// the user.
		BleScreens.idle(11000);
		assertFalse(scale.isConnected());
		assertEquals(0, BleScreens.devices(screen, user.getId()));
	}

	@Test
	public void failedAttemptIsClosedAndADroppedLinkIsReportedAndConnectedAgain() throws Exception {
		MiScale scale = new MiScale(SCALE);
		// The next connection attempt is refused with this code, so the first search ends in the
		// failure dialog.
		scale.refuseNext(133);
		scale.powerOn();
		screen.findViewById(R.id.btnReadWeight).performClick();
		BleScreens.idle(11000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("体重秤连接失败\r\n\r\n确认体重秤已准备好了吗？", shadowOf(dialog).getMessage().toString());
		// The GATT object of the refused attempt must have been closed.
		assertTrue(shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SCALE)).getBluetoothGatts().get(0)).isClosed());

		// 确认 searches again; while weighing, the link drops with a supervision timeout
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The read button is hidden while weighing, so its GONE state shows the connection is up.
		until("the weighing", 30000, () -> screen.findViewById(R.id.btnReadWeight).getVisibility() == View.GONE);
		scale.drop(8);
		BleScreens.idle(500);
		assertEquals("体重秤连接已断开", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the drop the scale offers a finished reading, and a new tap must reconnect and
		// save it as the only row.
		scale.stepOn(70.0, true);
		screen.findViewById(R.id.btnReadWeight).performClick();
		until("the weighing after the drop", 30000, () -> {
			List<Scale> rows = DbHelper.findScalesByUserId(screen, user.getId(), "", "", true);
			return rows != null && rows.size() == 1;
		});
	}

	/**
	 * Reads the text of a TextView on the screen by id; a view of another type fails with
	 * ClassCastException.
	 */
	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
