/*
 * Runs the multi-parameter measuring screen against a simulated device that feeds it protocol
 * frames, and checks what each measurement leaves in the local database, on the portal and on
 * screen. setUp clears static parser state, logs in a user, bonds the device and starts the
 * screen; tearDown destroys the screen unless a test already did, then drops the device. Most
 * tests send readings and wait through uploaded() until the row is marked sent and the portal
 * holds exactly one matching record. Other cases cover lost and closed links, a lead-off and a
 * cuff error that leave no record, and the status-reply parser run on its own.
 */
package com.jalribex.fma.measure;

import static com.jalribex.fma.TestPortal.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.pc300.AnalyseData;
import com.fennolor.pc300.ISpotCheckCallBack;
import com.fennolor.pc300.Receive;
import com.fennolor.pc300.SpotSendCMDThread;
import com.fennolor.pc300.StatusMsg;
import com.jalribex.devices.Pc300Device;
import com.jalribex.devices.Pc300SurfaceViewShadow;
import com.jalribex.fma.R;
import com.jalribex.fma.TestPortal;
import com.jalribex.fma.entity.Ecg;
import com.jalribex.fma.entity.EcgWave;
import com.jalribex.fma.entity.Glu;
import com.jalribex.fma.entity.Nib;
import com.jalribex.fma.entity.NibWave;
import com.jalribex.fma.entity.SpO2;
import com.jalribex.fma.entity.SpO2Wave;
import com.jalribex.fma.entity.Temp;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.portal.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pc300SurfaceViewShadow.class)
public class MeasurePC304ActivityTest {
	private Context ctx;
	private PortalServer portal;
	private User user;
	private Pc300Device pc300;
	private ActivityController<MeasurePC304Activity> controller;
	private MeasurePC304Activity activity;

	@Before
	public void setUp() throws Exception {
		// Receive.originalData and the StatusMsg fields are static, so whatever an earlier test
		// left would reach this screen's parser; they are reset before the screen starts.
		Receive.originalData.clear();
		StatusMsg.ECG_LEAD_STATUS = 0;
		StatusMsg.ECG_MEAUSESTATE = StatusMsg.ECG_MEAUSESTATE_STOP;
		ctx = RuntimeEnvironment.getApplication();
		portal = TestPortal.server();
		user = TestPortal.loginUser(ctx, "13930000304", "周测");
		// The device is bonded before setup() creates and starts the screen.
		pc300 = Pc300Device.bond();
		Intent intent = new Intent(ctx, MeasurePC304Activity.class).putExtra("userId", user.getId());
		// setup() takes the screen through create, start and resume, so it is live when each test
		// begins.
		controller = Robolectric.buildActivity(MeasurePC304Activity.class, intent).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		// statusRepliesGiveModuleVersions destroys the screen itself, so the lifecycle is only
		// wound down here if that has not happened.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		pc300.drop();
	}

	@Test
	public void temperatureAfterLineNoiseIsSavedAndUploaded() throws Exception {
		// Stray bytes come before the reading, and the temperature must still be parsed out of the
		// stream.
		pc300.noise(0x13, 0xAA, 0x07, 0xAA, 0x55, 0x72);
		pc300.temperature(36.7);
		Map<String, String> rec = uploaded("Temp", () -> {
			List<Temp> rows = DbHelper.findTempsByUserId(ctx, user.getId(), null, null);
			return rows == null ? 0 : rows.get(0).getSync();
		});
		assertEquals("36.7", rec.get("bodytemperature"));
		assertEquals("体温正常", rec.get("bodytempLevelname"));
		Temp temp = DbHelper.findTempsByUserId(ctx, user.getId(), null, null).get(0);
		// 36.7 degrees is stored in tenths as 367.
		assertEquals(367, temp.getTemp());
		assertEquals(rec.get("recordid"), String.valueOf(temp.getRecordId()));
		assertEquals("36.7", text(R.id.tvTemperature));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void spo2IsSavedWithWavesAfterFiveReadings() throws Exception {
		pc300.spo2(85, 72, 5, 0);
		// Only the first point of a packet sent with true gets flag 1: 30 gets 1, while 60, 90 and
		// 40 get 0.
		pc300.spo2Wave(30, 60, true);
		pc300.spo2Wave(90, 40, false);
		// Together with the first call this makes five readings, which is the point where the test
		// name ties the record to being saved.
		for (int i = 0; i < 4; i++) {
			pc300.spo2(85, 72, 5, 0);
		}
		Map<String, String> rec = uploaded("SpO2", () -> {
			List<SpO2> rows = DbHelper.findSpO2sByUserId(ctx, user.getId(), null, null);
			return rows == null ? 0 : rows.get(0).getSync();
		});
		assertEquals("85", rec.get("oxygen"));
		assertEquals("中度缺氧", rec.get("oxygenlevelname"));
		assertEquals("成人", rec.get("oxygenlevelremark"));
		assertEquals("心率正常", rec.get("heartratelevelname"));
		// The portal gets the points of both wave packets, joined in arrival order with commas.
		assertEquals("30,60,90,40", rec.get("waveformdata"));
		SpO2 spo2 = DbHelper.getSpO2ById(ctx,
				DbHelper.findSpO2sByUserId(ctx, user.getId(), null, null).get(0).getId());
		List<String> waves = new ArrayList<String>();
		for (SpO2Wave w : spo2.getWaves()) {
			waves.add(w.getData() + "/" + w.getFlag());
		}
		assertEquals("[30/1, 60/0, 90/0, 40/0]", waves.toString());
		assertEquals("85", text(R.id.tvSpO2Degree));
	}

	@Test
	public void bloodPressureIsSavedWithCuffPressures() throws Exception {
		pc300.nibpStart();
		// The flag passed with each pressure is stored as that point's wave flag: 120 has 0, while
		// 150 and 90 have 1.
		pc300.nibpPressure(120, false);
		pc300.send(0x50, 0); // the oximeter reports its probe off meanwhile; the run goes on
		pc300.nibpPressure(150, true);
		pc300.nibpPressure(90, true);
		pc300.nibpResult(128, 82, 97, 70, false);
		Map<String, String> rec = uploaded("Nib", () -> {
			List<Nib> rows = DbHelper.findNibsByUserId(ctx, user.getId(), null, null);
			return rows == null ? 0 : rows.get(0).getSync();
		});
		assertEquals("128", rec.get("sbp"));
		assertEquals("82", rec.get("dbp"));
		assertEquals("70", rec.get("heartrate"));
		assertEquals("心率正常", rec.get("hrdesc"));
		assertEquals("120,150,90", rec.get("pulsepoints"));
		Nib nib = DbHelper.getNibById(ctx,
				DbHelper.findNibsByUserId(ctx, user.getId(), null, null).get(0).getId());
		assertEquals("正常", nib.getGradeDesc());
		List<String> waves = new ArrayList<String>();
		for (NibWave w : nib.getWaves()) {
			waves.add(w.getData() + "/" + w.getFlag());
		}
		assertEquals("[120/0, 150/1, 90/1]", waves.toString());
		assertEquals("128", text(R.id.tvNibSystolicPressure));
		assertEquals("正常", text(R.id.tvNibSummary));
	}

	@Test
	public void ecgIsSavedWithItsFrames() throws Exception {
		pc300.ecgStart();
		// Two frames, numbered 1 and 2, carry four and two points; each point is stored in order
		// with the number of the frame it came in.
		pc300.ecgData(1, 75, true, 100, 130, 200, 120);
		pc300.ecgData(2, 76, true, 110, 90);
		until("the ECG frames", 20000, () -> ecgFrames() == 2); // the result drops realtime frames still queued
		pc300.ecgResult(0, 76);
		Map<String, String> rec = uploaded("Ecg", () -> {
			List<Ecg> rows = DbHelper.findEcgsByUserId(ctx, user.getId(), null, null);
			return rows == null ? 0 : rows.get(0).getSync();
		});
		assertEquals("节律无异常", rec.get("remark"));
		assertEquals("76", rec.get("heartrate"));
		assertEquals("100,130,200,120,110,90", rec.get("pointsdata"));
		Ecg ecg = DbHelper.getEcgById(ctx,
				DbHelper.findEcgsByUserId(ctx, user.getId(), null, null).get(0).getId());
		List<String> waves = new ArrayList<String>();
		for (EcgWave w : ecg.getWaves()) {
			waves.add(w.getFrameNum() + ":" + w.getData());
		}
		assertEquals("[1:100, 1:130, 1:200, 1:120, 2:110, 2:90]", waves.toString());
		assertEquals("76", text(R.id.tvPulseRate));
	}

	@Test
	public void glucoseIsSavedAndUploaded() throws Exception {
		pc300.glucose(5.6);
		Map<String, String> rec = uploaded("Glu", () -> {
			List<Glu> rows = DbHelper.findGlusByUserId(ctx, user.getId(), null, null);
			return rows == null ? 0 : rows.get(0).getSync();
		});
		assertEquals("5.6", rec.get("glucosevalue"));
		assertEquals("3", rec.get("timetype"));
		Glu glu = DbHelper.findGlusByUserId(ctx, user.getId(), null, null).get(0);
		// 5.6 is stored in tenths as 56.
		assertEquals(56, glu.getGlu());
		assertEquals("血糖测量有效，在正常范围内", glu.getResultDesc());
		assertEquals("5.6", text(R.id.tvBloodSugar));
		// A tip dialog with the value and its grade is shown as well.
		assertTrue(messages().contains("血糖5.6，正常"));
	}

	@Test
	public void droppedConnectionShowsErrorDialog() throws Exception {
		pc300.version(1, 2, 1, 0, 2);
		// The battery icon changes only once the version reply has been handled, so the link is
		// known to be up before it is dropped.
		until("the battery icon", 20000, () -> batteryIcon() == R.drawable.battery_2);
		pc300.drop();
		until("the lost connection", 20000, () -> messages().contains("蓝牙失去连接\r\n\r\n确认测量设备已准备好了吗？"));
	}

	/** The device closes the link: the end of the stream is reported like a lost connection. */
	@Test
	public void closedStreamShowsErrorDialog() throws Exception {
		pc300.version(1, 2, 1, 0, 2);
		until("the battery icon", 20000, () -> batteryIcon() == R.drawable.battery_2);
		pc300.close();
		until("the lost connection", 20000, () -> messages().contains("蓝牙失去连接\r\n\r\n确认测量设备已准备好了吗？"));
	}

	/** Each module's status reply reaches its callback, the BCD version bytes split into major and minor. */
	@Test
	public void statusRepliesGiveModuleVersions() throws Exception {
		controller.pause().stop().destroy(); // the screen's parser leaves the shared queue to this one
		Thread.sleep(200); // and ends within its 50 ms poll
		final List<String> got = new ArrayList<String>();
		// A dynamic proxy records each callback as its method name plus arguments, so the order
		// and values of every call can be compared as one string.
		ISpotCheckCallBack cb = (ISpotCheckCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISpotCheckCallBack.class }, (p, m, a) -> {
					got.add(m.getName() + Arrays.toString(a));
					return null;
				});
		// One status frame for each command, all queued before parsing; the expected list shows
		// these four commands reaching the NIBP, SpO2, temperature and glucose callbacks in that
		// order.
		for (int cmd : new int[] { 0x41, 0x54, 0x71, 0xE1 }) {
			for (byte b : SpotSendCMDThread.makeFrame(cmd, 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0x13, (byte) 0x21)) {
				Receive.originalData.add(b);
			}
		}
		// The assertions follow with no wait, so analyse must consume the queue and make every
		// callback before it returns.
		new AnalyseData(cb).analyse();
		// In each reply the byte 1 comes through as it is, 0x21 gives 2 and 1, and 0x13 gives 1
		// and 3.
		assertEquals("[OnGetNIBPStatus[1, 2, 1, 1, 3], OnGetSpO2Status[1, 2, 1, 1, 3], "
				+ "OnGetTmpStatus[1, 2, 1, 1, 3], OnGetGluStatus[1, 2, 1, 1, 3]]", got.toString());
		// The parser must leave nothing behind in the shared queue.
		assertEquals(0, Receive.originalData.size());
	}

	/** Lead off: the screen stops the ECG on the device and keeps no record of the run. */
	@Test
	public void ecgLeadOffStopsMeasurementWithoutRecord() throws Exception {
		pc300.ecgStart();
		// Passing false sends a frame with the lead off, which makes the screen stop the run.
		pc300.ecgData(1, 70, false, 100, 120);
		until("the ECG stop", 20000, () -> messages().contains("人工停止测量心电")); // the device confirms the stop
		// The first command the screen sent to the device is checked by two of its bytes.
		assertEquals(0x30, pc300.commands().get(0)[2]);
		assertEquals(2, pc300.commands().get(0)[4]);
		// The result after the stop still shows its tip dialog, yet no record may be kept.
		pc300.ecgResult(0, 70);
		until("the ECG result", 20000, () -> messages().contains("节律无异常"));
		// DbHelper gives null, not an empty list, when the user has no rows.
		assertEquals(null, DbHelper.findEcgsByUserId(ctx, user.getId(), null, null));
	}

	/** A device error code gives its own tip and no record. */
	@Test
	public void bloodPressureErrorShowsTipWithoutRecord() throws Exception {
		pc300.nibpStart();
		pc300.nibpPressure(60, false);
		pc300.nibpError(0, 1);
		until("the cuff tip", 20000, () -> messages().contains("气袋没绑好"));
		assertEquals(null, DbHelper.findNibsByUserId(ctx, user.getId(), null, null));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads which drawable resource the battery image was created from, through Robolectric's
	 * shadow, so a test can wait for a specific icon.
	 */
	private int batteryIcon() {
		ImageView img = (ImageView) activity.findViewById(R.id.imgBatteryPower);
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Gathers the messages of all alert dialogs shown so far, not only the latest, so a tip hidden
	 * under a later dialog still counts; String.valueOf turns a missing message into "null"
	 * instead of failing.
	 */
	private List<String> messages() {
		List<String> list = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) {
				list.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
			}
		}
		return list;
	}

	/** The record of the given table uploaded for this user, once the app has marked its row sent. */
	private Map<String, String> uploaded(String table, Supplier<Integer> localSync) throws Exception {
		List<Map<String, String>> recs = new ArrayList<Map<String, String>>();
		until("the uploaded " + table, 20000, () -> {
			// The portal is only checked once the local row reaches sync 2, so the wait covers
			// both saving and upload.
			if (localSync.get() != 2) {
				return false;
			}
			// Cleared on each poll so that a repeated pass does not count the same records twice.
			recs.clear();
			for (Map<String, String> r : portal.records(table)) {
				if (String.valueOf(user.getId()).equals(r.get("userid"))) {
					recs.add(r);
				}
			}
			return recs.size() > 0;
		});
		// Exactly one record per user and table is allowed, so a second upload of the same reading
		// fails here.
		assertEquals(1, recs.size());
		return recs.get(0);
	}

	/** The ECG frames the screen holds for the running measurement. */
	private int ecgFrames() {
		try {
			// Reads the screen's private ecgDatas list by reflection; null counts as no frames,
			// and a missing field fails the test through the AssertionError.
			Field f = MeasurePC304Activity.class.getDeclaredField("ecgDatas");
			f.setAccessible(true);
			List<?> frames = (List<?>) f.get(activity);
			return frames == null ? 0 : frames.size();
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}
}
