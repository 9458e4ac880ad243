package com.jalribex.fma.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.Ecg;
import com.jalribex.fma.entity.EcgWave;
import com.jalribex.fma.entity.Temp;
import com.jalribex.fma.entity.User;
import com.jalribex.portal.PortalServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private Temp temp(int userId, int day, int recordId, int sync) {
		Temp t = new Temp();
		t.setUserId(userId);
		t.setDeviceId(1);
		t.setTemp(360 + day);
		t.setResult(1);
		t.setResultDesc("正常");
		t.setTime(String.format("2024-01-%02d 10:00:00", day));
		t.setSync(sync);
		t.setRecordId(recordId);
		DbHelper.setTemp(ctx, t);
		return t;
	}

	private static List<String> times(List<Temp> list) {
		List<String> days = new ArrayList<String>();
		for (Temp t : list)
			days.add(t.getTime().substring(8, 10));
		return days;
	}

	@Test
	public void recordsAreFoundByUserAndPeriodOrTheNewestTen() {
		// stored out of order, plus one row of another user on a day inside every range
		int[] days = { 5, 1, 12, 3, 9, 7, 2, 11, 4, 10, 8, 6 };
		for (int i = 0; i < days.length; i++) {
			assertEquals(i + 1, temp(7, days[i], 0, 1).getId()); // ids come from TblsID
		}
		temp(8, 6, 0, 1);
		assertEquals("14", SqlUtils.get(ctx, "select id from TblsID where name=?", new String[] { "Temp" }).get("id"));

		List<Temp> newest = DbHelper.findTempsByUserId(ctx, 7, "", "");
		assertEquals(Arrays.asList("03", "04", "05", "06", "07", "08", "09", "10", "11", "12"), times(newest));
		List<Temp> period = DbHelper.findTempsByUserId(ctx, 7, "2024-01-05 00:00:00", "2024-01-08 00:00:00");
		assertEquals(Arrays.asList("05", "06", "07"), times(period));
		assertEquals(7, period.get(0).getUserId());
		assertNull(DbHelper.findTempsByUserId(ctx, 9, "", ""));
	}

	@Test
	public void syncFlagsFollowTheRecordIdAndServerRecordsAreStoredOnce() {
		Temp measured = temp(7, 1, 0, 1);
		Temp fromServer = temp(7, 2, 55, 0);
		temp(7, 3, 55, 0); // the same server record again
		assertEquals(Arrays.asList(measured.getId()), DbHelper.findIdsBySync(ctx, "Temp", 1));
		assertEquals(Arrays.asList(fromServer.getId()), DbHelper.findIdsBySync(ctx, "Temp", 2));
		assertEquals(2, DbHelper.findTempsByUserId(ctx, 7, "", "").size());
		assertNull(DbHelper.findIdsBySync(ctx, "Temp", 0));
	}

	@Test
	public void wavesAreStoredWithTheirRecordAndTakeIdsInBlocks() {
		Ecg first = ecg(3);
		Ecg second = ecg(2);
		List<EcgWave> waves = DbHelper.getEcgById(ctx, second.getId()).getWaves();
		assertEquals(2, waves.size());
		assertEquals(4, waves.get(0).getId());
		assertEquals(5, waves.get(1).getId());
		assertEquals(3, DbHelper.getEcgById(ctx, first.getId()).getWaves().size());
	}

	private Ecg ecg(int waveCount) {
		Ecg e = new Ecg();
		e.setUserId(7);
		e.setBeginTime("2024-01-01 10:00:00");
		e.setEndTime("2024-01-01 10:00:30");
		e.setResultDesc("正常");
		e.setSync(1);
		List<EcgWave> waves = new ArrayList<EcgWave>();
		for (int i = 0; i < waveCount; i++) {
			EcgWave w = new EcgWave();
			w.setFrameNum(i);
			w.setData(100 + i);
			waves.add(w);
		}
		e.setWaves(waves);
		DbHelper.setEcg(ctx, e);
		return e;
	}

	@Test
	public void userKeepsStoredDeviceAddressesWhenNewOnesAreEmpty() {
		User user = new User();
		user.setId(21);
		user.setName("张三");
		user.setPhone("13800000001");
		user.setBandAddress("C8:0F:10:00:00:01");
		user.setScaleAddress("88:0F:10:00:00:02");
		DbHelper.setUser(ctx, user);

		user.setName("张三丰");
		user.setBandAddress("");
		user.setScaleAddress(null);
		DbHelper.setUser(ctx, user);
		User stored = DbHelper.getUserById(ctx, 21);
		assertEquals("张三丰", stored.getName());
		assertEquals("C8:0F:10:00:00:01", stored.getBandAddress());
		assertEquals("88:0F:10:00:00:02", stored.getScaleAddress());
		assertEquals("", stored.getSex()); // a NULL text column reads as ""

		user.setBandAddress("C8:0F:10:00:00:03");
		DbHelper.setUser(ctx, user);
		assertEquals("C8:0F:10:00:00:03", DbHelper.getUserById(ctx, 21).getBandAddress());
		assertTrue(DbHelper.findUsersByUserId(ctx, 21).size() == 1);
	}

	private interface Call {
		void run(HttpUtilListener listener);
	}

	// runs one request of the app and waits for its listener: the reply, or "error"
	private static String await(Call call) throws Exception {
		final String[] result = { null };
		call.run(new HttpUtilListener() {
			@Override
			public void onFinish(String json) {
				result[0] = json;
			}

			@Override
			public void onError(Exception e) {
				result[0] = "error";
			}
		});
		for (int i = 0; i < 500 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return result[0];
	}

	private Temp measured(int userId, int deviceId) {
		Temp t = new Temp();
		t.setUserId(userId);
		t.setDeviceId(deviceId);
		t.setTemp(365);
		t.setResult(1);
		t.setResultDesc("正常");
		t.setTime("2024-02-01 08:00:00");
		t.setSync(1);
		DbHelper.setTemp(ctx, t);
		return t;
	}

	@Test
	public void uploadsMarkRowsSyncedAndDownloadsAdvanceLastId() throws Exception {
		PortalServer portal = PortalServer.start(0);
		Const.SERVER_HOST = portal.getUrl();
		// the account as LoginActivity stores it
		User user = new User();
		user.setId(portal.addAccount("13900000007", "李四", "123456"));
		user.setName("李四");
		user.setPhone("13900000007");
		DbHelper.setUser(ctx, user);
		final int userId = user.getId();
		Device device = new Device();
		device.setUserId(userId);
		device.setName(Const.DEVICE_PC304);
		device.setAddress("00:11:22:33:44:55");
		DbHelper.setDevice(ctx, device);

		final Temp t = measured(userId, device.getId());
		await(l -> DbHelper.uploadTemp(ctx, "", t.getId(), l));
		Map<String, String> held = portal.records("Temp").get(0);
		assertEquals("36.5", held.get("bodytemperature"));
		Temp uploaded = DbHelper.getTempById(ctx, t.getId());
		assertEquals(2, uploaded.getSync());
		assertEquals(held.get("recordid"), String.valueOf(uploaded.getRecordId()));

		// the same reading again is refused as a duplicate, and the local copy goes
		final Temp dup = measured(userId, device.getId());
		assertEquals("error", await(l -> DbHelper.uploadTemp(ctx, "", dup.getId(), l)));
		assertNull(DbHelper.getTempById(ctx, dup.getId()));

		// a record the portal got elsewhere comes down; the uploaded one is not stored twice
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("userid", String.valueOf(userId));
		fields.put("bodytemperature", "37.2");
		fields.put("bodytempLevelname", "偏高");
		fields.put("measurementdate", "2024-02-02 08:00:00");
		int recordId = portal.addRecord("Temp", fields);
		assertEquals(0, DbHelper.getRecordId(ctx, "Temp", userId));
		assertEquals("2", await(l -> DbHelper.downloadData(ctx, "", "Temp", userId, "6", l)));
		assertEquals(recordId, DbHelper.getRecordId(ctx, "Temp", userId));
		assertEquals(Integer.valueOf(recordId), DbHelper.findRecordIds(ctx, userId).get("temp"));
		List<Temp> rows = DbHelper.findTempsByUserId(ctx, userId, "", "");
		assertEquals(2, rows.size());
		assertEquals(372, rows.get(1).getTemp());
		assertEquals(2, rows.get(1).getSync());
		assertEquals("0", await(l -> DbHelper.downloadData(ctx, "", "Temp", userId, "6", l)));
		portal.stop();
	}
}
