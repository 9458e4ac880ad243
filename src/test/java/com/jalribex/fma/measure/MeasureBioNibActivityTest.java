package com.jalribex.fma.measure;

import static com.jalribex.fma.TestPortal.until;
import static com.jalribex.fma.measure.BleScreens.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jalribex.devices.BiolandBpm;
import com.jalribex.fma.R;
import com.jalribex.fma.TestPortal;
import com.jalribex.fma.entity.Nib;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.portal.PortalServer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasureBioNibActivityTest {

	private static final String BPM = "A4:C1:38:00:00:01";
	private PortalServer portal;
	private User user;

	@Before
	public void setUp() throws Exception {
		portal = TestPortal.server();
		user = TestPortal.loginUser(RuntimeEnvironment.getApplication(), "13800000701", "李血压");
		// The monitor's address is kept on the user and saved through DbHelper before any screen
		// starts.
		user.setBandAddress(BPM);
		DbHelper.setUser(RuntimeEnvironment.getApplication(), user);
	}

	@Test
	public void readingIsSavedWithGradeSpokenUploadedAndReturnsOk() throws Exception {
		// Systolic 200, diastolic 130 and pulse 140 are all above 127, stamped today at 08:00.
		new BiolandBpm(BPM, 200, 130, 140, today(8, 0)).powerOn();
		MeasureBioNibActivity screen = BleScreens.start(MeasureBioNibActivity.class, user.getId());
		// the steps go 100 ms apart
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		BleScreens.idle(100);
		// Exactly one scan callback after 100 ms, so the scan was started once.
		assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());

		Nib nib = measure(screen);
		// above 127: the device's bytes read unsigned
		assertEquals("200/130/140/6/重高", nib.getSys() + "/" + nib.getDia() + "/" + nib.getPulse() + "/" + nib.getGrade() + "/" + nib.getGradeDesc());
		// The end time, parsed back, is the monitor's 08:00 stamp and not the time of the test.
		assertEquals(today(8, 0).getTime(), com.jalribex.fma.util.Utils.toDateTime(nib.getEndTime()));
		// The last Nib record; measure has already checked that it is the only new one.
		Map<String, String> record = portal.records("Nib").get(portal.records("Nib").size() - 1);
		assertEquals("200/130/140", record.get("sbp") + "/" + record.get("dbp") + "/" + record.get("heartrate"));
		assertEquals("140", ((TextView) screen.findViewById(R.id.tvNibPulse)).getText().toString());
		assertEquals(List.of("血压测量完成，高压200，低压130，心率140"), BleScreens.spoken());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void framesTwoToANotificationAreEachCounted() throws Exception {
		BiolandBpm bpm = new BiolandBpm(BPM, 120, 80, 70, today(9, 0));
		// Each notification carries two frames, so every frame inside one must be handled for the
		// counts to come out right.
		bpm.sendInPairs();
		bpm.powerOn();
		Nib nib = measure(BleScreens.start(MeasureBioNibActivity.class, user.getId()));
		// the 13 cuff pressures 20..140 up, 150..70 down average 1310 / 13
		assertEquals(101, nib.getMap());
		assertEquals("120/80/70", nib.getSys() + "/" + nib.getDia() + "/" + nib.getPulse());
	}

	/**
	 * Waits for exactly one row, so it expects a user with no earlier readings and can run only
	 * once per test.
	 */
	private Nib measure(MeasureBioNibActivity screen) throws Exception {
		View button = screen.findViewById(R.id.btnMeasure);
		until("the measure button", 10000, () -> button.getVisibility() == View.VISIBLE);
		// Counted before the tap, so the later check sees only this measurement's upload.
		int before = portal.records("Nib").size();
		button.performClick();
		// sync 2: the portal took it
		until("the uploaded reading", 30000, () -> {
			List<Nib> rows = DbHelper.findNibsByUserId(screen, user.getId(), "", "");
			return rows != null && rows.size() == 1 && rows.get(0).getSync() == 2;
		});
		assertEquals(1, BleScreens.newRecords(portal, "Nib", before).size());
		return DbHelper.findNibsByUserId(screen, user.getId(), "", "").get(0);
	}
}
