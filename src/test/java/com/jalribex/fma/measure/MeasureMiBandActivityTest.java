package com.jalribex.fma.measure;

import static com.jalribex.fma.TestPortal.until;
import static com.jalribex.fma.measure.BleScreens.today;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jalribex.devices.MiBand1S;
import com.jalribex.fma.R;
import com.jalribex.fma.TestPortal;
import com.jalribex.fma.entity.BandActivity;
import com.jalribex.fma.entity.BandHeartRate;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.mi.MiBandProfile;
import com.jalribex.fma.util.BleActionListener;
import com.jalribex.fma.util.BleTool;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;
import com.jalribex.portal.PortalServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MeasureMiBandActivityTest {

	private static final String BAND = "C8:0F:10:11:22:33";
	/**
	 * The core service, control point and user-info UUIDs that the BleTool tests write to.
	 */
	private static final UUID CORE = MiBandProfile.MI_BAND_CORE.SERVICE;
	private static final UUID CONTROL = MiBandProfile.MI_BAND_CORE.CHAR_CONTROL_POINT;
	private static final UUID USER_INFO = MiBandProfile.MI_BAND_CORE.CHAR_USER_INFO;
	private PortalServer portal;
	private User user;

	@Before
	public void setUp() throws Exception {
		portal = TestPortal.server();
		user = TestPortal.loginUser(RuntimeEnvironment.getApplication(), "13800000601", "张手环");
	}

	@Test
	public void syncStoresTheBandsStepsAndSleepAndUploadsThem() throws Exception {
		// a band never paired: found by the 60 s scan
		new MiBand1S(BAND, 80, today(0, 0)).sleep(25, 15).walk(10, 100).powerOn();
		int before = portal.records("Activity").size();
		MeasureMiBandActivity screen = BleScreens.start(MeasureMiBandActivity.class, user.getId());

		// 90 s leaves room for the 60 s scan and the upload after it.
		until("today's steps, once uploaded", 90000, () -> "1000".equals(text(screen, R.id.tvBandInfoData)));
		List<BandActivity> rows = DbHelper.findBandActivitiesByUserId(screen, user.getId(),
				Utils.formatDateTime(today(0, 0).getTime()), Utils.formatDateTime(today(23, 59).getTime()));
		List<String> got = new ArrayList<String>();
		for (BandActivity ba : rows)
			got.add(ba.getType() + "/" + ba.getDuration() + "/" + ba.getSteps() + "/" + ba.getBattery() + "/" + ba.getSync());
		// 25 and then 15 minutes of sleep with no steps, then 10 minutes of walking at 100 steps a
		// minute, which gives 1000. Each row has battery 80 and sync 2.
		assertEquals(List.of("21/25/0/80/2", "22/15/0/80/2", "11/10/1000/80/2"), got);
		List<String> uploaded = new ArrayList<String>();
		for (Map<String, String> r : BleScreens.newRecords(portal, "Activity", before))
			uploaded.add(r.get("steps"));
		// One uploaded record for each stored row, in the same order.
		assertEquals(List.of("0", "0", "1000"), uploaded);
		// The band found by scan is saved as the user's band.
		assertEquals(BAND, DbHelper.getUserById(screen, user.getId()).getBandAddress());
	}

	@Test
	public void heartRateButtonStoresAndUploadsTheRate() throws Exception {
		// Here the band is already paired, so the screen can go to its address without searching.
		user.setBandAddress(BAND);
		DbHelper.setUser(RuntimeEnvironment.getApplication(), user);
		MiBand1S band = new MiBand1S(BAND, 80, today(0, 0)).heartRate(72);
		band.powerOn();
		MeasureMiBandActivity screen = BleScreens.start(MeasureMiBandActivity.class, user.getId());
		// the sync on opening finds no minutes and lets the band go
		until("the first sync's end", 10000, () -> BleScreens.devices(screen, user.getId()) == 1 && !band.isConnected());
		BleScreens.idle(2000);

		// Opens the heart-rate tab; the count is taken after it, just before the read.
		screen.findViewById(R.id.btnBandHeartRate).performClick();
		int before = portal.records("HeartRate").size();
		screen.findViewById(R.id.btnBandReadHeartRate).performClick();
		until("the uploaded rate", 20000, () -> {
			List<BandHeartRate> rates = DbHelper.findHeartRatesByUserId(screen, user.getId(), "", "", true);
			return rates != null && rates.size() == 1 && rates.get(0).getSync() == 2;
		});
		assertEquals(72, DbHelper.findHeartRatesByUserId(screen, user.getId(), "", "", true).get(0).getHr());
		assertEquals("72", BleScreens.newRecords(portal, "HeartRate", before).get(0).get("heartrate"));
		until("the rate shown", 2000, () -> "72".equals(text(screen, R.id.tvBandInfoData)));
	}

	@Test
	public void sleepAndWakeTabsShowTheStoredDay() throws Exception {
		// Sleep rows of 60, 90 and 30 minutes from 00:00 to 03:00, then a 30-minute walk of 3000
		// steps at 08:00.
		store(21, today(0, 0), 60, 0);
		store(22, today(1, 0), 90, 0);
		store(21, today(2, 30), 30, 0);
		store(11, today(8, 0), 30, 3000);
		MeasureMiBandActivity screen = BleScreens.start(MeasureMiBandActivity.class, user.getId());

		screen.findViewById(R.id.btnBandSleep).performClick();
		// 60 + 90 + 30 = 180 minutes, shown as 3 hours 0 minutes.
		assertEquals("3小时0分", text(screen, R.id.tvBandInfoData));
		// Only the 90-minute type-22 row counts toward the deep part.
		assertEquals("深睡1小时30分", text(screen, R.id.tvBandInfoDesc));
		// The first row's begin and the last sleep row's end.
		assertEquals("00:00", text(screen, R.id.tvBandInfoData4));
		assertEquals("03:00", text(screen, R.id.tvBandInfoData5));

		screen.findViewById(R.id.btnBandWake).performClick();
		assertEquals("3000", text(screen, R.id.tvBandInfoData));
		assertEquals("3000", text(screen, R.id.tvBandInfoData5));
	}

	@Test
	public void stepsWithoutResponseEndOnTheirOwnCallbacks() throws Exception {
		new MiBand1S(BAND, 80, today(0, 0)).powerOn();
		BleTool tool = tool(BAND);
		byte[] a = { 1 }, b = new byte[20];
		// The fourth and fifth steps pass false as their last argument and the last two leave it
		// out. The test checks that every one of them still reports its own result, so all seven
		// arrive.
		List<Object> got = steps(l -> tool.open(l, null), l -> tool.connect(l), l -> tool.discoverServices(l),
				l -> tool.setNotify(CORE, MiBandProfile.MI_BAND_CORE.CHAR_ACTIVITY_DATA, MiBandProfile.DESCRIPTOR, "活动", true, l, data -> { }, false),
				l -> tool.writeChara(CORE, CONTROL, "控制", a, l, false),
				l -> tool.writeChara(CORE, USER_INFO, "用户", b, l),
				l -> tool.writeChara(CORE, CONTROL, "控制", a, l));
		until("the last write", 10000, () -> got.size() == 7);
		// Results 0 to 2 come from open, connect and discover. The fourth is the notify descriptor
		// value written, and the fifth and sixth are the bytes of each write.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, (byte[]) got.get(3));
		assertArrayEquals(a, (byte[]) got.get(4));
		assertArrayEquals(b, (byte[]) got.get(5));
		// the last write, asking for a response, went with one
		BluetoothGattCharacteristic control = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BAND))
				.getBluetoothGatts().get(0).getService(CORE).getCharacteristic(CONTROL);
		// Checked on the control characteristic of the first Gatt opened for the band.
		assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, control.getWriteType());
	}

	@Test
	public void linkDroppedDuringAWriteFailsItAndFreesTheTool() throws Exception {
		MiBand1S band = new MiBand1S(BAND, 80, today(0, 0));
		band.powerOn();
		BleTool tool = tool(BAND);
		// The link is dropped right after the write is started, before it can finish.
		List<Object> got = steps(l -> tool.open(l, null), l -> tool.connect(l), l -> tool.discoverServices(l),
				l -> {
					tool.writeChara(CORE, USER_INFO, "用户", new byte[20], l);
					band.drop(0);
				},
				l -> tool.connect(l));
		until("the connection after the drop", 10000, () -> got.size() == 5);
		// The write ends with the disconnect message as its result. A later connect then succeeds,
		// so the tool is not left busy.
		assertEquals(List.of("已找到手环", "手环已连接", "手环服务发现成功", "手环连接已断开", "手环已连接"), got);
	}

	@Test
	public void cancelledChoiceLetsTheSearchRunAgain() throws Exception {
		new MiBand1S(BAND, 80, today(0, 0)).powerOn();
		new MiBand1S("C8:0F:10:11:22:44", 80, today(0, 0)).powerOn();
		// Two bands are powered on, and the tool is given no address of its own.
		BleTool tool = tool("");
		List<Object> got = steps(l -> tool.open(l, null), l -> tool.open(l, null));
		// 1.5 s covers the 1 s search, so the choice dialog is up before it is cancelled.
		BleScreens.idle(1500);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		BleScreens.idle(1500);
		// The cancel yields only the no-band-chosen message, which starts the second open; that
		// open's choice dialog is showing.
		assertEquals(List.of("没有选择手环"), got);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** a BleTool for Mi bands that searches 1 s */
	private static BleTool tool(String address) {
		// Hosted on a plain Activity, looking for MI1S by name with a 1000 ms search.
		return new BleTool(Robolectric.buildActivity(Activity.class).setup().get(), new String[] { "MI1S" }, "手环", address, 1000);
	}

	/** runs the steps one after another as the screens do: each result is kept and, posted, starts the next step */
	@SafeVarargs
	private static List<Object> steps(Consumer<BleActionListener>... steps) {
		// The list is filled as results come in, so callers wait on its size rather than reading
		// it at once.
		List<Object> got = new ArrayList<Object>();
		steps[0].accept(new BleActionListener() {
			@Override
			public void onFinish(Object data) {
				got.add(data);
				// The size after the add is the index of the next step, e.g. the third result
				// starts steps[3].
				int i = got.size();
				if (i < steps.length)
					new Handler(Looper.getMainLooper()).post(() -> steps[i].accept(this));
			}

			@Override
			public void onError(String msg) {
				// An error is kept as its message and counts as a step's result, so the chain goes
				// on after a failure.
				onFinish(msg);
			}
		});
		return got;
	}

	/**
	 * Writes one finished band row straight to the database; distance is steps * 7 / 10, e.g. 3000
	 * gives 2100.
	 */
	private void store(int type, Calendar begin, int minutes, int steps) {
		BandActivity ba = new BandActivity();
		ba.setUserId(user.getId());
		ba.setType(type);
		ba.setSteps(steps);
		ba.setDuration(minutes);
		ba.setDistance(steps * 7 / 10);
		ba.setBeginTime(Utils.formatDateTime(begin.getTime()));
		// Moves the caller's Calendar forward by the duration to get the end time, so each call
		// here is given a fresh one.
		begin.add(Calendar.MINUTE, minutes);
		ba.setEndTime(Utils.formatDateTime(begin.getTime()));
		// Stored as already uploaded, with sync 2.
		ba.setSync(2);
		DbHelper.setBandActivity(RuntimeEnvironment.getApplication(), ba);
	}

	private static String text(MeasureMiBandActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
