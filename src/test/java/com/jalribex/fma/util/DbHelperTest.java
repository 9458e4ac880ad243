/*
 * Checks, under Robolectric, how DbHelper stores and reads temperature, ECG and user rows. Each
 * test starts from an empty database, since the ids it expects begin at 1. Records are written
 * through the small builders temp and ecg, which call the DbHelper setters and return the entity
 * with the id the store filled in. The tests then read the records back through the finders and
 * compare them. The expectations cover id numbering kept in TblsID, the newest-ten and period
 * queries, upgrading from the version before Const.LOCAL_DB_VERSION, sync values derived from
 * recordId, and user updates that keep stored device addresses.
 */
package com.jalribex.fma.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalribex.fma.entity.Ecg;
import com.jalribex.fma.entity.EcgWave;
import com.jalribex.fma.entity.Temp;
import com.jalribex.fma.entity.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	/**
	 * Application context of the Robolectric run, passed to every DbHelper call.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Stores one temperature for the given day of January 2024 at 10:00, with temp 360 plus the
	 * day, so day 5 gives 365 and "2024-01-05 10:00:00". The sync and recordId are passed through
	 * unchanged. The returned object carries the id that setTemp assigned.
	 */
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

	/**
	 * Reduces each record to its two-digit day, characters 8 and 9 of "yyyy-MM-dd HH:mm:ss", so
	 * "2024-01-05 10:00:00" gives "05". This lets the order and content of a result be compared as
	 * one list.
	 */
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
		// The twelve rows of user 7 take ids 1 to 12 in insertion order, not in day order.
		for (int i = 0; i < days.length; i++) {
			assertEquals(i + 1, temp(7, days[i], 0, 1).getId()); // ids come from TblsID
		}
		// User 8's row takes id 13, after which TblsID is expected to hold 14, one past the last
		// id given.
		temp(8, 6, 0, 1);
		assertEquals("14", SqlUtils.get(ctx, "select id from TblsID where name=?", new String[] { "Temp" }).get("id"));

		// Empty start and end mean no period: the ten newest rows come back oldest first. Days 01
		// and 02 drop out of the twelve, and user 8's day 06 never appears.
		List<Temp> newest = DbHelper.findTempsByUserId(ctx, 7, "", "");
		assertEquals(Arrays.asList("03", "04", "05", "06", "07", "08", "09", "10", "11", "12"), times(newest));
		// With bounds, only rows between them come back: days 05 to 07, since day 08 at 10:00 lies
		// past "2024-01-08 00:00:00".
		List<Temp> period = DbHelper.findTempsByUserId(ctx, 7, "2024-01-05 00:00:00", "2024-01-08 00:00:00");
		assertEquals(Arrays.asList("05", "06", "07"), times(period));
		assertEquals(7, period.get(0).getUserId());
		// A user with no rows gives null rather than an empty list.
		assertNull(DbHelper.findTempsByUserId(ctx, 9, "", ""));
	}

	@Test
	public void upgradeFromAVersionLackingTablesCreatesThemAll() {
		// Leaves a database file one version below Const.LOCAL_DB_VERSION with only a User table.
		// The Temp write and read that follow succeed only if opening it through DbHelper creates
		// the missing tables, including the id counter that gives id 1.
		SQLiteDatabase old = ctx.openOrCreateDatabase(Const.LOCAL_DB_FILE, Context.MODE_PRIVATE, null);
		old.execSQL("create table User(id integer primary key,name text)"); // no Device and later tables yet
		old.setVersion(Const.LOCAL_DB_VERSION - 1);
		old.close();
		assertEquals(1, temp(7, 1, 0, 1).getId());
		assertEquals(1, DbHelper.findTempsByUserId(ctx, 7, "", "").size());
	}

	@Test
	public void syncFlagsFollowTheRecordIdAndServerRecordsAreStoredOnce() {
		// The sync passed in is not what gets stored. recordId 0 is expected under sync 1, while a
		// server recordId (55) is expected under sync 2 even though sync 0 was passed.
		Temp measured = temp(7, 1, 0, 1);
		Temp fromServer = temp(7, 2, 55, 0);
		temp(7, 3, 55, 0); // the same server record again
		assertEquals(Arrays.asList(measured.getId()), DbHelper.findIdsBySync(ctx, "Temp", 1));
		assertEquals(Arrays.asList(fromServer.getId()), DbHelper.findIdsBySync(ctx, "Temp", 2));
		// The repeated recordId 55 is not stored again, so user 7 has two rows, not three.
		assertEquals(2, DbHelper.findTempsByUserId(ctx, 7, "", "").size());
		// No ids for a sync value gives null rather than an empty list.
		assertNull(DbHelper.findIdsBySync(ctx, "Temp", 0));
	}

	@Test
	public void wavesAreStoredWithTheirRecordAndTakeIdsInBlocks() {
		Ecg first = ecg(3);
		Ecg second = ecg(2);
		List<EcgWave> waves = DbHelper.getEcgById(ctx, second.getId()).getWaves();
		assertEquals(2, waves.size());
		// The first record's three waves take ids 1 to 3, so the second record's two waves follow
		// at 4 and 5, read back in the order given. Each record returns only its own waves.
		assertEquals(4, waves.get(0).getId());
		assertEquals(5, waves.get(1).getId());
		assertEquals(3, DbHelper.getEcgById(ctx, first.getId()).getWaves().size());
	}

	/**
	 * Stores an ECG of user 7 whose waves have frames from 0 and data 100 plus the frame. The id
	 * read by getEcgById is the one setEcg filled in.
	 */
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

		// Saving id 21 again updates the same row. The name changes, while an empty band address
		// and a null scale address leave the stored addresses in place.
		user.setName("张三丰");
		user.setBandAddress("");
		user.setScaleAddress(null);
		DbHelper.setUser(ctx, user);
		User stored = DbHelper.getUserById(ctx, 21);
		assertEquals("张三丰", stored.getName());
		assertEquals("C8:0F:10:00:00:01", stored.getBandAddress());
		assertEquals("88:0F:10:00:00:02", stored.getScaleAddress());
		assertEquals("", stored.getSex()); // a NULL text column reads as ""

		// A non-empty address does replace the stored one, and repeated saves of id 21 still leave
		// one user found for it.
		user.setBandAddress("C8:0F:10:00:00:03");
		DbHelper.setUser(ctx, user);
		assertEquals("C8:0F:10:00:00:03", DbHelper.getUserById(ctx, 21).getBandAddress());
		assertTrue(DbHelper.findUsersByUserId(ctx, 21).size() == 1);
	}
}
