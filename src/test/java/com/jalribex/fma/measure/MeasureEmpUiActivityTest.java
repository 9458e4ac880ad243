package com.jalribex.fma.measure;

import static com.jalribex.fma.TestPortal.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalribex.devices.EmpUiDevice;
import com.jalribex.fma.R;
import com.jalribex.fma.TestPortal;
import com.jalribex.fma.entity.Urine;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.portal.PortalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmpUiDevice.ShadowDevice.class)
public class MeasureEmpUiActivityTest {
	/**
	 * Index i means the same item in KEYS, IDS, the test's codes, texts and the saved values, so
	 * all of them must keep this order.
	 */
	private static final String[] KEYS = { "leu", "nit", "ubg", "pro", "ph", "bld", "sg", "ket", "bil", "glu", "vc" };
	/**
	 * The text views for KEYS, in the same order.
	 */
	private static final int[] IDS = { R.id.tvEmpLeuVal, R.id.tvEmpNitVal, R.id.tvEmpUbgVal, R.id.tvEmpProVal,
			R.id.tvEmpPhVal, R.id.tvEmpBldVal, R.id.tvEmpSgVal, R.id.tvEmpKetVal, R.id.tvEmpBilVal,
			R.id.tvEmpGluVal, R.id.tvEmpVcVal };

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Held so that tearDown can finish the lifecycle of whichever screen the test opened.
	 */
	private ActivityController<MeasureEmpUiActivity> controller;

	@After
	public void tearDown() {
		// ends the screen's reader thread
		if (controller != null) {
			// Without this, a screen's reader thread could run on into the next test.
			controller.pause().stop().destroy();
		}
	}

	private MeasureEmpUiActivity open(User user) {
		Intent intent = new Intent(ctx, MeasureEmpUiActivity.class).putExtra("userId", user.getId());
		controller = Robolectric.buildActivity(MeasureEmpUiActivity.class, intent).setup();
		return controller.get();
	}

	// The user taps 读取数据 (taps while the sync reply is pending are dropped) until the analyser takes a read.
	private static void readData(Activity activity, final EmpUiDevice emp, final int reads) throws Exception {
		final Button btn = activity.findViewById(R.id.btnEmpReadData);
		until("the read button", 20000, () -> btn.getVisibility() == View.VISIBLE);
		until("a read", 20000, () -> {
			// reads is the total number of 0x04 commands since the bond, not per call, so the
			// second read of a test passes 2.
			if (Collections.frequency(emp.commands(), 0x04) >= reads) {
				return true;
			}
			// A tap on each poll that finds too few reads; the wait itself ends the loop on its
			// timeout.
			btn.performClick();
			return false;
		});
	}

	private List<Urine> urines(User user) {
		List<Urine> list = DbHelper.findUrinesByUserId(ctx, user.getId(), null, null);
		// Null becomes empty, so the size checks inside waits don't throw before the first save.
		return list == null ? Collections.<Urine>emptyList() : list;
	}

	@Test
	public void urinalysisIsSavedShownAndUploaded() throws Exception {
		PortalServer server = TestPortal.server();
		final User user = TestPortal.loginUser(ctx, "13900000011", "尿检用户");
		final EmpUiDevice emp = EmpUiDevice.bond("00:11:22:33:44:55");
		// Uses the same minute-wide format as the start of the stored time, so equal-length
		// strings compare in time order.
		String before = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
		MeasureEmpUiActivity activity = open(user);
		// a strip is read once the screen has set the analyser's clock
		until("the clock set", 20000, () -> emp.commands().contains(0x02));
		// One code per KEYS entry. Codes are stored and uploaded as they are, but shown as text,
		// e.g. pH code 4 as 7.5 and sg code 2 as 1.010.
		int[] codes = { 1, 0, 2, 3, 4, 1, 2, 1, 3, 2, 1 };
		// the texts the screen shows for these codes
		String[] texts = { "弱阳性(±)", "阴性(-)", "阳性(+2)", "阳性(+2)", "7.5", "弱阳性(±)", "1.010", "弱阳性(±)", "阳性(+3)", "阳性(+1)", "弱阳性(±)" };
		// The result is loaded before any read is asked for.
		emp.measure(codes);
		readData(activity, emp, 1);
		until("the uploaded urinalysis", 20000, () -> urines(user).size() == 1 && urines(user).get(0).getSync() == 2);

		Urine urine = urines(user).get(0);
		int[] saved = { urine.getLeu(), urine.getNit(), urine.getUbg(), urine.getPro(), urine.getPh(), urine.getBld(),
				urine.getSg(), urine.getKet(), urine.getBil(), urine.getGlu(), urine.getVc() };
		String after = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
		// stamped with the analyser's clock
		String minute = urine.getTime().substring(0, 16);
		// The stamp's minute must fall between the minutes taken just before opening and after the
		// upload.
		assertTrue(urine.getTime(), minute.compareTo(before) >= 0 && minute.compareTo(after) <= 0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		Map<String, String> record = null;
		// Keeps the last record for this user, in case the server holds records of others.
		for (Map<String, String> r : server.records("Urine")) {
			if (r.get("userid").equals(String.valueOf(user.getId()))) {
				record = r;
			}
		}
		assertEquals(String.valueOf(urine.getRecordId()), record.get("recordid"));
		assertEquals(urine.getTime(), record.get("measurementdate"));
		// For each item, the saved code, the uploaded decimal string and the shown text are all
		// checked, with the key as the failure message.
		for (int i = 0; i < KEYS.length; i++) {
			assertEquals(KEYS[i], codes[i], saved[i]);
			assertEquals(KEYS[i], String.valueOf(codes[i]), record.get(KEYS[i]));
			TextView tv = activity.findViewById(IDS[i]);
			assertEquals(KEYS[i], texts[i], tv.getText().toString());
		}
	}

	@Test
	public void errorFrameShowsErrorAndRetryMeasures() throws Exception {
		TestPortal.server();
		final User user = TestPortal.loginUser(ctx, "13900000012", "重测用户");
		final EmpUiDevice emp = EmpUiDevice.bond("00:11:22:33:44:66");
		// The analyser's first read answers with an error frame.
		emp.measureFails();
		MeasureEmpUiActivity activity = open(user);
		readData(activity, emp, 1);
		// The first dialog that is not a ProgressDialog and is showing is taken as the error
		// prompt.
		until("the error dialog", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("测量错误，请重新测量"));
		assertTrue(urines(user).isEmpty());

		// The new result is loaded before retry is tapped, so the read after reconnecting returns
		// it.
		emp.measure(0, 0, 0, 0, 1, 0, 2, 0, 0, 0, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the screen connects again and syncs the clock before it reads
		until("the clock set again", 20000, () -> Collections.frequency(emp.commands(), 0x02) == 2);
		// 2, because the failed read is already counted.
		readData(activity, emp, 2);
		until("the uploaded urinalysis", 20000, () -> urines(user).size() == 1 && urines(user).get(0).getSync() == 2);
		assertEquals(2, urines(user).get(0).getSg());
		// Here pH code 1 is shown as 6.0.
		assertEquals("6.0", ((TextView) activity.findViewById(R.id.tvEmpPhVal)).getText().toString());
	}

	@Test
	public void shortRecordIsSkippedAndTheNextReadSaves() throws Exception {
		TestPortal.server();
		final User user = TestPortal.loginUser(ctx, "13900000013", "短帧用户");
		final EmpUiDevice emp = EmpUiDevice.bond("00:11:22:33:44:77");
		emp.measure(0, 0, 0, 0, 1, 0, 2, 0, 0, 0, 0);
		// The next record the analyser sends is cut short.
		emp.cutNextRecord(8);
		MeasureEmpUiActivity activity = open(user);
		readData(activity, emp, 1);
		// the short record is dropped; the next read (taken once its reply is in) saves the whole one
		readData(activity, emp, 2);
		until("the saved urinalysis", 20000, () -> urines(user).size() == 1);
		assertEquals(2, urines(user).get(0).getSg());
	}

	@Test
	public void screenStaysLiveWhileTheAnalyserConnects() throws Exception {
		TestPortal.server();
		final User user = TestPortal.loginUser(ctx, "13900000014", "慢连用户");
		final EmpUiDevice emp = EmpUiDevice.bond("00:11:22:33:44:88");
		// The analyser answers the connect only after 5 s.
		emp.connectsAfter(5000);
		open(user);
		// the screen has come up while the connect is still under way
		assertFalse(emp.linked());
		// A dialog is up while the connect is still pending.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		until("the clock set", 20000, () -> emp.commands().contains(0x02));
	}

	@Test
	@Config(shadows = { EmpUiDevice.ShadowDevice.class, EmpUiDevice.SwitchingOnAdapter.class })
	public void bluetoothStillSwitchingOnOffersRetry() throws Exception {
		TestPortal.server();
		final User user = TestPortal.loginUser(ctx, "13900000015", "蓝牙用户");
		final EmpUiDevice emp = EmpUiDevice.bond("00:11:22:33:44:99");
		open(user);
		// Within 2 s, a dialog other than the progress one must offer the retry.
		until("the retry prompt", 2000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// Bluetooth is turned on before retry is tapped, so the new attempt can connect.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("the clock set", 20000, () -> emp.commands().contains(0x02));
	}
}
