/*
 * Checks DbHelper's round trip with the portal server for temperature records. A local reading is
 * uploaded and marked sent, an identical reading is rejected and its local copy deleted, and after
 * the local table is emptied the records are downloaded again in pages. Requests report through an
 * HttpUtilListener, so the call helper waits for the reply before each check. Each step builds on
 * the rows and record ids left by the step before, so their order matters.
 */
package com.jalribex.fma.util;

import static com.jalribex.fma.TestPortal.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jalribex.fma.TestPortal;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.Temp;
import com.jalribex.portal.PortalServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DbHelper's uploads and downloads against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperPortalTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Saves a reading with sync 1, the state before upload; every call saves the same values,
	 * which is what makes the second upload a duplicate.
	 */
	private Temp measured(int userId, int deviceId) {
		Temp t = new Temp();
		t.setUserId(userId);
		t.setDeviceId(deviceId);
		t.setTemp(367);
		t.setResult(1);
		t.setResultDesc("体温正常");
		t.setTime("2024-03-01 08:00:00");
		t.setSync(1);
		DbHelper.setTemp(ctx, t);
		return t;
	}

	@Test
	public void uploadedRecordComesBackOnAnotherPhoneOnce() throws Exception {
		PortalServer portal = TestPortal.server();
		final int userId = TestPortal.loginUser(ctx, "13811110001", "孙二").getId();
		Device device = new Device();
		device.setUserId(userId);
		device.setName(Const.DEVICE_PC304);
		device.setAddress("8C:DE:52:00:00:01");
		// The device is saved first so that its id can go on the readings.
		DbHelper.setDevice(ctx, device);

		final Temp t = measured(userId, device.getId());
		call(l -> DbHelper.uploadTemp(ctx, "", t.getId(), l));
		Map<String, String> held = heldBy(portal, userId).get(0);
		assertEquals("36.7", held.get("bodytemperature"));
		Temp uploaded = DbHelper.getTempById(ctx, t.getId());
		// After upload the row carries sync 2 and the record id the portal gave it.
		assertEquals(2, uploaded.getSync());
		assertEquals(held.get("recordid"), String.valueOf(uploaded.getRecordId()));

		// the same reading again: the portal answers 数据重复 and the local copy goes
		final Temp dup = measured(userId, device.getId());
		// The reply comes through the listener's onError path, which call turns into "error".
		assertEquals("error", call(l -> DbHelper.uploadTemp(ctx, "", dup.getId(), l)));
		assertNull(DbHelper.getTempById(ctx, dup.getId()));
		assertEquals(1, heldBy(portal, userId).size());

		int lastId = 0;
		// 24 extra records plus the uploaded one make 25 on the portal for this user.
		for (int i = 1; i <= 24; i++) { // more than a page, measured elsewhere
			Map<String, String> f = new HashMap<String, String>();
			f.put("userid", String.valueOf(userId));
			f.put("bodytemperature", "36.5");
			f.put("measurementdate", String.format("2024-02-%02d 08:00:00", i));
			lastId = portal.addRecord("Temp", f);
		}

		// another phone: nothing held locally yet; pages of 20 until none come
		SqlUtils.set(ctx, "delete from Temp", new Object[0]);
		assertEquals(0, DbHelper.getRecordId(ctx, "Temp", userId));
		// Each call returns the number of records fetched, as text: 25 records come back as pages
		// of 20 and 5, and 0 shows the download is done.
		assertEquals("20", call(l -> DbHelper.downloadData(ctx, "", "Temp", userId, "6", l)));
		assertEquals("5", call(l -> DbHelper.downloadData(ctx, "", "Temp", userId, "6", l)));
		assertEquals("0", call(l -> DbHelper.downloadData(ctx, "", "Temp", userId, "6", l)));
		// The stored last record id is the highest one downloaded, which is that of the last
		// record added.
		assertEquals(lastId, DbHelper.getRecordId(ctx, "Temp", userId));
		assertEquals(Integer.valueOf(lastId), DbHelper.findRecordIds(ctx, userId).get("temp"));
		List<Temp> rows = DbHelper.findTempsByUserId(ctx, userId, "2024-01-01 00:00:00", "2024-04-01 00:00:00");
		assertEquals(25, rows.size());
		// Index 24 is the locally measured reading, after the 24 earlier-dated ones; it comes back
		// with its value, sync 2 and its record id.
		Temp back = rows.get(24);
		assertEquals("2024-03-01 08:00:00", back.getTime());
		assertEquals(367, back.getTemp());
		assertEquals(2, back.getSync());
		assertEquals(held.get("recordid"), String.valueOf(back.getRecordId()));
	}

	private static List<Map<String, String>> heldBy(PortalServer portal, int userId) {
		List<Map<String, String>> list = portal.records("Temp");
		// Keeps only this user's records; removeIf edits the list that records returned.
		list.removeIf(r -> !r.get("userid").equals(String.valueOf(userId)));
		return list;
	}

	/** runs one request and waits for its listener: the reply, or "error" */
	private static String call(Consumer<HttpUtilListener> request) throws Exception {
		// A one-element array lets the anonymous listener hand its result back to this method.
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
		// Waits up to 10000 ms for either callback to store a result.
		until("the reply", 10000, () -> result[0] != null);
		return result[0];
	}
}
