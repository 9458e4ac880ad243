package com.jalribex.fma.measure;

import static com.jalribex.fma.measure.BleScreens.today;
import static com.jalribex.fma.measure.BleScreens.until;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.jalribex.devices.MiBand1S;
import com.jalribex.fma.R;
import com.jalribex.fma.TestPortal;
import com.jalribex.fma.entity.BandActivity;
import com.jalribex.fma.entity.BandHeartRate;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;
import com.jalribex.portal.PortalServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasureMiBandActivityTest {

	private static final String BAND = "C8:0F:10:11:22:33";
	private PortalServer portal;
	private User user;

	@Before
	public void setUp() throws Exception {
		portal = TestPortal.server();
		user = TestPortal.loginUser(ApplicationProvider.getApplicationContext(), "13800000601", "张手环");
	}

	@Test
	public void syncStoresTheBandsStepsAndSleepAndUploadsThem() throws Exception {
		// a band never paired: found by the 60 s scan
		new MiBand1S(BAND, 80, today(0, 0)).sleep(25, 15).walk(10, 100).powerOn();
		MeasureMiBandActivity screen = BleScreens.start(MeasureMiBandActivity.class, user.getId());

		until("three uploaded activities", 90000, () -> portal.records("Activity").size() == 3);
		List<BandActivity> rows = DbHelper.findBandActivitiesByUserId(screen, user.getId(),
				Utils.formatDateTime(today(0, 0).getTime()), Utils.formatDateTime(today(23, 59).getTime()));
		List<String> got = new ArrayList<String>();
		for (BandActivity ba : rows)
			got.add(ba.getType() + "/" + ba.getDuration() + "/" + ba.getSteps() + "/" + ba.getBattery() + "/" + ba.getSync());
		assertEquals(List.of("21/25/0/80/2", "22/15/0/80/2", "11/10/1000/80/2"), got);
		List<String> uploaded = new ArrayList<String>();
		for (Map<String, String> r : portal.records("Activity"))
			uploaded.add(r.get("steps"));
		assertEquals(List.of("0", "0", "1000"), uploaded);
		until("today's steps", 2000, () -> "1000".equals(text(screen, R.id.tvBandInfoData)));
		assertEquals(BAND, DbHelper.getUserById(screen, user.getId()).getBandAddress());
	}

	@Test
	public void heartRateButtonStoresAndUploadsTheRate() throws Exception {
		user.setBandAddress(BAND);
		DbHelper.setUser(ApplicationProvider.getApplicationContext(), user);
		MiBand1S band = new MiBand1S(BAND, 80, today(0, 0)).heartRate(72);
		band.powerOn();
		MeasureMiBandActivity screen = BleScreens.start(MeasureMiBandActivity.class, user.getId());
		// the sync on opening finds no minutes and lets the band go
		until("the first sync's end", 10000, () -> BleScreens.devices(screen, user.getId()) == 1 && !band.isConnected());
		BleScreens.idle(2000);

		screen.findViewById(R.id.btnBandHeartRate).performClick();
		screen.findViewById(R.id.btnBandReadHeartRate).performClick();
		until("the uploaded rate", 20000, () -> portal.records("HeartRate").size() == 1);
		assertEquals("72", portal.records("HeartRate").get(0).get("heartrate"));
		List<BandHeartRate> rates = DbHelper.findHeartRatesByUserId(screen, user.getId(), "", "", true);
		assertEquals(1, rates.size());
		assertEquals(72, rates.get(0).getHr());
		until("the rate shown", 2000, () -> "72".equals(text(screen, R.id.tvBandInfoData)));
	}

	@Test
	public void sleepAndWakeTabsShowTheStoredDay() throws Exception {
		store(21, today(0, 0), 60, 0);
		store(22, today(1, 0), 90, 0);
		store(21, today(2, 30), 30, 0);
		store(11, today(8, 0), 30, 3000);
		MeasureMiBandActivity screen = BleScreens.start(MeasureMiBandActivity.class, user.getId());

		screen.findViewById(R.id.btnBandSleep).performClick();
		assertEquals("3小时0分", text(screen, R.id.tvBandInfoData));
		assertEquals("深睡1小时30分", text(screen, R.id.tvBandInfoDesc));
		assertEquals("00:00", text(screen, R.id.tvBandInfoData4));
		assertEquals("03:00", text(screen, R.id.tvBandInfoData5));

		screen.findViewById(R.id.btnBandWake).performClick();
		assertEquals("3000", text(screen, R.id.tvBandInfoData));
		assertEquals("3000", text(screen, R.id.tvBandInfoData5));
	}

	private void store(int type, Calendar begin, int minutes, int steps) {
		BandActivity ba = new BandActivity();
		ba.setUserId(user.getId());
		ba.setType(type);
		ba.setSteps(steps);
		ba.setDuration(minutes);
		ba.setDistance(steps * 7 / 10);
		ba.setBeginTime(Utils.formatDateTime(begin.getTime()));
		begin.add(Calendar.MINUTE, minutes);
		ba.setEndTime(Utils.formatDateTime(begin.getTime()));
		ba.setSync(2);
		DbHelper.setBandActivity(ApplicationProvider.getApplicationContext(), ba);
	}

	private static String text(MeasureMiBandActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
