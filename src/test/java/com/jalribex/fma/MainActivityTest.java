package com.jalribex.fma;

import static com.jalribex.fma.TestPortal.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalribex.fma.chart.ChartActivity;
import com.jalribex.fma.chart.RecordActivity;
import com.jalribex.fma.chart.RecordLastActivity;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.Temp;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.measure.MeasureStartUserActivity;
import com.jalribex.fma.util.Const;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.portal.PortalServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen: welcome, login prompt, the whole sync with the portal stand-in, and its tiles. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Shared by every test in the JVM, so records persist between tests; each test therefore uses
	 * its own phone numbers.
	 */
	private PortalServer server;

	@Before
	public void setUp() {
		server = TestPortal.server();
		// With the flag off, MainActivity shows home directly instead of forwarding to the welcome
		// screen; only the first test turns it on.
		ActivityCollector.NEED_WELCOME = false;
	}

	@Test
	public void startsOnWelcomeAndReachesHomeWithLoginPrompt() {
		ActivityCollector.NEED_WELCOME = true;
		// With NEED_WELCOME set, home finishes at once and starts WelcomeActivity instead of
		// showing itself.
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(first.isFinishing());
		Intent intent = shadowOf(first).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		// Advancing the main looper's clock by two seconds lets the welcome screen's delayed work
		// run; the asserts below show it clears the flag and forwards to home.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(ActivityCollector.NEED_WELCOME);
		assertTrue(welcome.isFinishing());
		intent = shadowOf(welcome).getNextStartedActivity();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// No user is stored yet, so the login prompt block shows and the logged-in block is gone.
		assertEquals(View.VISIBLE, main.findViewById(R.id.divUserNoLogin).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.divUserIsLogin).getVisibility());
		assertEquals("301健康管家", main.getTitle().toString());
	}

	@Test
	public void afterLoginHomeSyncsAndShowsThePortalsRecords() throws Exception {
		// addAccount returns the portal's account id, which every record below carries as its
		// userid.
		int id = server.addAccount("13800005001", "王芳", "123456");
		// The Temp record is newer than the Nib one, so the last-data tile shows the temperature.
		server.addRecord("Nib", record(id, "2026-12-01 08:00:00", "sbp", "150", "dbp", "95", "heartrate", "72"));
		server.addRecord("Temp", record(id, "2026-12-02 09:30:00", "bodytemperature", "36.5"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.findViewById(R.id.btnUserLogin).performClick();
		// Login is started for a result; the test drives that screen itself, then hands RESULT_OK
		// back to home.
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText) loginActivity.findViewById(R.id.editUser)).setText("13800005001");
		((EditText) loginActivity.findViewById(R.id.editPassword)).setText("123456");
		loginActivity.findViewById(R.id.btnLogin).performClick();
		// The login request reaches the portal off the main looper, so the wait polls until
		// LoginActivity finishes.
		until("the login", 20000, loginActivity::isFinishing);
		// Delivering the result to home is what starts its sync with the portal.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		waitForStatus(main);

		assertEquals("欢迎您，王芳", main.getTitle().toString());
		assertEquals("1", text(main, R.id.tvHealthStatusVal));
		assertEquals("体温", text(main, R.id.tvLastDataLbl));
		assertEquals("36.5", text(main, R.id.tvLastDataVal));
		assertEquals("℃", text(main, R.id.tvLastDataUnit));
		// The tile shows the record's time cut to minutes: "2026-12-02 09:30:00" becomes
		// "2026-12-02 09:30".
		assertEquals("2026-12-02 09:30", text(main, R.id.tvLastDataDate));
		// Types with a record get a coloured icon; glu has none and stays 0xff999999.
		assertEquals(0xff08b2eb, iconColor(main, "nib"));
		assertEquals(0xfffc9154, iconColor(main, "temp"));
		assertEquals(0xff999999, iconColor(main, "glu"));
		// The downloaded temperature is now a row in the local database.
		assertEquals(1, DbHelper.findTempsByUserId(main, id, null, null).size());
	}

	@Test
	public void rowsMeasuredOfflineUploadOnTheNextSync() throws Exception {
		User user = loggedIn("13800005002", "李强");
		Device device = new Device();
		device.setUserId(user.getId());
		device.setName(Const.DEVICE_PC304);
		device.setAddress("00:11:22:33:44:55");
		DbHelper.setDevice(RuntimeEnvironment.getApplication(), device);
		Temp temp = new Temp();
		temp.setUserId(user.getId());
		temp.setDeviceId(device.getId());
		// Temperature is stored in tenths: 372 reaches the portal as "37.2", as the check below
		// expects.
		temp.setTemp(372);
		temp.setResultDesc("体温偏高");
		temp.setTime("2026-12-03 10:00:00");
		// A sync value of 1 marks the row as waiting for upload; after the sync the row must read
		// 2.
		temp.setSync(1);
		DbHelper.setTemp(RuntimeEnvironment.getApplication(), temp);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForStatus(main);

		String userId = String.valueOf(user.getId());
		// Portal records are string maps, so the user id is compared as text.
		assertTrue(server.records("Temp").stream().anyMatch(r -> userId.equals(r.get("userid")) && "37.2".equals(r.get("bodytemperature"))));
		assertEquals(2, DbHelper.getTempById(main, temp.getId()).getSync());
	}

	@Test
	public void aDoctorsReplyLightsTheMessageBadge() throws Exception {
		int doctorId = server.addDoctor("13900005003", "张医生");
		int id = server.addAccount("13800005003", "赵敏", "123456");
		// The account is bound to the doctor before login, so the stored user carries that doctor.
		server.bindDoctor(id, doctorId);
		loggedIn("13800005003", "赵敏");
		// The message is written after login, so the home sync finds it as new.
		server.doctorWrites(doctorId, id, "请按时测量血压");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForStatus(main);

		assertEquals(View.VISIBLE, main.findViewById(R.id.ivHomeMsgTip).getVisibility());
		// The plain icon is INVISIBLE rather than GONE while the tip icon shows in its place.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.ivHomeMsg).getVisibility());
		main.findViewById(R.id.divHomeMsg).performClick();
		assertEquals(MessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSyncErrorThenANewSyncStillReachesEveryTable() throws Exception {
		User user = loggedIn("13800005004", "孙丽");
		server.addRecord("Temp", record(user.getId(), "2026-12-04 07:00:00", "bodytemperature", "36.8"));
		// the portal refuses the token of a phone it does not know, so the first download fails
		user.setPhone("13800009999");
		DbHelper.setUser(RuntimeEnvironment.getApplication(), user);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A failed sync never fills the health status, so the wait is on the sync's progress
		// dialog closing instead.
		until("the failed sync", 20000, () -> !ShadowProgressDialog.getLatestDialog().isShowing());
		// findTempsByUserId gives null, not an empty list, when the user has no rows.
		assertEquals(null, DbHelper.findTempsByUserId(main, user.getId(), null, null));

		user.setPhone("13800005004");
		// The real phone is stored again before the second sync.
		DbHelper.setUser(main, user);
		main.findViewById(R.id.btnStartMeasure).performClick();
		Intent measure = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MeasureStartUserActivity.class.getName(), measure.getComponent().getClassName());
		// Returning RESULT_OK from the measure screen makes home sync again; that second sync must
		// reach the Temp table the first one failed on.
		shadowOf(main).receiveResult(measure, Activity.RESULT_OK, null);
		waitForStatus(main);

		assertEquals(1, DbHelper.findTempsByUserId(main, user.getId(), null, null).size());
	}

	@Test
	public void bluetoothIsSwitchedOffOnlyIfTheHomeScreenSwitchedItOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		// Bluetooth was already on, so home must leave it on when destroyed.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		assertTrue(adapter.isEnabled());

		adapter.disable();
		// Bluetooth was off, so home switches it on and must switch it off again on destroy.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void theIconsAndTilesOpenTheirScreens() throws Exception {
		User user = loggedIn("13800005005", "周杰");
		// A HeartRate record with zero pressures makes the last-data tile open the heart-rate
		// chart.
		server.addRecord("HeartRate", record(user.getId(), "2026-12-05 06:00:00", "sbp", "0", "dbp", "0", "heartrate", "66"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("rssUrl", server.getUrl() + "/news").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForStatus(main);

		main.findViewById(R.id.divLastData).performClick();
		Intent chart = shadowOf(main).getNextStartedActivity();
		assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
		// chartId carries the view id of the chart's record button, here btnRecordHr.
		assertEquals(R.id.btnRecordHr, chart.getIntExtra("chartId", 0));
		assertEquals(user.getId(), chart.getIntExtra("userId", 0));

		main.findViewById(R.id.divHealthStatus).performClick();
		assertEquals(RecordLastActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.divHomeRecord).performClick();
		assertEquals(RecordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_user_center);
		assertEquals(UserCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.divHomeRss).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		WebActivity webActivity = Robolectric.buildActivity(WebActivity.class, web).setup().get();
		assertEquals("微阅读", webActivity.getTitle().toString());
		// The WebView shadow records the last URL handed to it.
		assertEquals(server.getUrl() + "/news", shadowOf((WebView) webActivity.findViewById(R.id.wvContent)).getLastLoadedUrl());

		((ViewGroup) main.findViewById(R.id.divDataIcon)).findViewWithTag("nib").performClick();
		assertEquals("血压", ShadowToast.getTextOfLatestToast());
	}

	private User loggedIn(String phone, String name) throws Exception {
		// a user who logged in on an earlier run of this app version
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("localDbVersion", Const.LOCAL_DB_VERSION).commit();
		// loginUser adds the account on the portal, stores the user and its doctor, and writes the
		// prefs LoginActivity writes.
		return TestPortal.loginUser(RuntimeEnvironment.getApplication(), phone, name);
	}

	/**
	 * fields alternate key and value: ("sbp","150","dbp","95") adds sbp=150 and dbp=95 next to
	 * userid and measurementdate. An odd count throws on fields[i + 1].
	 */
	private static Map<String, String> record(int userId, String time, String... fields) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", String.valueOf(userId));
		map.put("measurementdate", time);
		for (int i = 0; i < fields.length; i += 2) {
			map.put(fields[i], fields[i + 1]);
		}
		return map;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Icons are found by tag inside divDataIcon; the cast requires a plain colour background.
	 */
	private static int iconColor(Activity activity, String tag) {
		View icon = ((ViewGroup) activity.findViewById(R.id.divDataIcon)).findViewWithTag(tag);
		return ((ColorDrawable) icon.getBackground()).getColor();
	}

	private static void waitForStatus(MainActivity main) throws InterruptedException {
		// A non-empty health status value is the sign that home finished its sync.
		until("the health status", 20000, () -> text(main, R.id.tvHealthStatusVal).length() > 0);
	}
}
