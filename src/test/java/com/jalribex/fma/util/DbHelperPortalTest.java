package com.jalribex.fma.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalribex.fma.TestPortal;
import com.jalribex.fma.entity.BandActivity;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.Nib;
import com.jalribex.fma.entity.Temp;
import com.jalribex.fma.entity.User;
import com.jalribex.portal.PortalServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DbHelper's uploads and downloads, and the login reply, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperPortalTest {

	private Context ctx;
	private PortalServer portal;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		portal = TestPortal.server();
	}

	@Test
	public void loginReplyBecomesTheStoredUser() throws Exception {
		int doctorId = portal.addDoctor("13911110000", "赵医生");
		int id = portal.addAccount("13811110000", "钱一", "123456");
		portal.bindDoctor(id, doctorId);

		TestPortal.loginUser(ctx, "13811110000", "钱一");

		User user = DbHelper.getUserById(ctx, id);
		assertEquals("钱一", user.getName());
		assertEquals("13811110000", user.getPhone());
		assertEquals("男", user.getSex());
		assertEquals(0, user.getUserId());
		assertEquals(doctorId, user.getDoctorId());
		assertTrue(user.getHeadIcon(), user.getHeadIcon().replace(Const.SERVER_HOST, "").startsWith("/hw/fileService/download/"));
	}

	@Test
	public void uploadedRecordsComeBackOnAnotherPhone() throws Exception {
		int userId = TestPortal.loginUser(ctx, "13811110001", "孙二").getId();
		int deviceId = device(userId);
		Temp temp = new Temp();
		temp.setUserId(userId);
		temp.setDeviceId(deviceId);
		temp.setTemp(367);
		temp.setResult(1);
		temp.setResultDesc("体温正常");
		temp.setTime("2024-03-01 08:00:00");
		temp.setSync(1);
		DbHelper.setTemp(ctx, temp);
		Nib nib = new Nib();
		nib.setUserId(userId);
		nib.setDeviceId(deviceId);
		nib.setBeginTime("2024-03-01 07:59:00");
		nib.setEndTime("2024-03-01 08:00:00");
		nib.setHrDesc("心率正常");
		nib.setPulse(72);
		nib.setSys(135);
		nib.setDia(86);
		nib.setSync(1);
		DbHelper.setNib(ctx, nib);
		BandActivity ba = new BandActivity(); // no desc: sent as a bare field name
		ba.setUserId(userId);
		ba.setDeviceId(deviceId);
		ba.setGoal(8000);
		ba.setSteps(1200);
		ba.setCalories(50);
		ba.setDistance(900);
		ba.setDuration(15);
		ba.setType(12);
		ba.setBeginTime("2024-03-01 09:00:00");
		ba.setEndTime("2024-03-01 09:15:00");
		ba.setSync(1);
		DbHelper.setBandActivity(ctx, ba);

		String[] tables = { "Temp", "Nib", "Activity" };
		for (final String tbl : tables) // as MainActivity.syncUpload
			for (final int id : DbHelper.findIdsBySync(ctx, tbl, 1))
				call(l -> DbHelper.syncData(ctx, "", tbl, id, l));
		Map<String, String> held = heldBy("Temp", userId).get(0);
		assertEquals("36.7", held.get("bodytemperature"));
		assertEquals(held.get("recordid"), row("select sync,recordId from Temp where id=?", temp.getId()).get("recordId"));
		assertEquals("2", row("select sync from Nib where id=?", nib.getId()).get("sync"));
		assertEquals("", heldBy("Activity", userId).get(0).get("meno"));
		for (int i = 1; i <= 24; i++) { // more than a page, measured elsewhere
			Map<String, String> f = new HashMap<String, String>();
			f.put("userid", String.valueOf(userId));
			f.put("bodytemperature", "36.5");
			f.put("measurementdate", String.format("2024-02-%02d 08:00:00", i));
			portal.addRecord("Temp", f);
		}

		// another phone: nothing held locally yet
		for (String tbl : new String[] { "Temp", "Nib", "Activity", "LastID" })
			SqlUtils.set(ctx, "delete from " + tbl, new Object[0]);
		String[] typeIds = { "6", "1", "3" };
		int[] calls = new int[3];
		for (int t = 0; t < tables.length; t++) { // as MainActivity.doDownload: again while rows come
			final String tbl = tables[t], typeId = typeIds[t];
			while (calls[t] < 10 && !call(l -> DbHelper.downloadData(ctx, "", tbl, userId, typeId, l)).equals("0"))
				calls[t]++;
		}
		assertEquals(2, calls[0]); // 20 + 5
		assertEquals(25, SqlUtils.list(ctx, "select id from Temp where userId=? and sync=2", new String[] { String.valueOf(userId) }).size());
		Map<String, String> t = row("select temp,recordId from Temp where time=?", "2024-03-01 08:00:00");
		assertEquals("367", t.get("temp"));
		assertEquals(held.get("recordid"), t.get("recordId"));
		Map<String, String> n = row("select sys,dia,pulse,recordId from Nib where userId=?", userId);
		assertEquals("135 86 72 " + heldBy("Nib", userId).get(0).get("recordid"),
				n.get("sys") + " " + n.get("dia") + " " + n.get("pulse") + " " + n.get("recordId"));
		Map<String, String> a = row("select steps,distance,type,endTime from Activity where userId=?", userId);
		assertEquals("1200 900 12 2024-03-01 09:15:00", a.get("steps") + " " + a.get("distance") + " " + a.get("type") + " " + a.get("endTime"));
	}

	private int device(int userId) {
		Device device = new Device();
		device.setUserId(userId);
		device.setName("PC_300SNT");
		device.setAddress("8C:DE:52:00:00:01");
		DbHelper.setDevice(ctx, device);
		return device.getId();
	}

	private List<Map<String, String>> heldBy(String table, int userId) {
		List<Map<String, String>> list = portal.records(table);
		list.removeIf(r -> !r.get("userid").equals(String.valueOf(userId)));
		return list;
	}

	private Map<String, String> row(String sql, Object arg) {
		Map<String, String> map = SqlUtils.get(ctx, sql, new String[] { String.valueOf(arg) });
		assertNotNull(sql, map);
		return map;
	}

	/** runs one request and waits for its listener: the reply, or "error" */
	private String call(Consumer<HttpUtilListener> request) throws Exception {
		final String[] result = new String[1];
		request.accept(new HttpUtilListener() {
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
		assertNotNull("no reply", result[0]);
		return result[0];
	}
}
