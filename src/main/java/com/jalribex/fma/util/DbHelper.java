/*
 * Static data-access layer for the app's health records: it reads and writes local SQL tables
 * through SqlUtils and syncs them with a server through HttpUtil form posts. Each record kind
 * follows the same pattern: a mapTo* converter from a column map, a by-id getter, an insert-once
 * set* method, find* queries by user and time range, and an upload* method that builds request
 * parameters. Local ids come from per-table counters in TblsID, and server ids are kept in each
 * row's recordId column. The highest server id downloaded per table and user is stored in LastID,
 * and downloadData sends it so the server returns only newer records. A successful upload or a
 * downloaded record leaves the row with sync 2 and its server recordId, and set* skips any record
 * whose recordId is already stored, so repeated downloads do not duplicate rows.
 */
package com.jalribex.fma.util;

import android.content.Context;
import android.util.Log;

import com.jalribex.fma.entity.BandActivity;
import com.jalribex.fma.entity.BandHeartRate;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.Ecg;
import com.jalribex.fma.entity.EcgWave;
import com.jalribex.fma.entity.Glu;
import com.jalribex.fma.entity.LastData;
import com.jalribex.fma.entity.Msg;
import com.jalribex.fma.entity.Nib;
import com.jalribex.fma.entity.NibWave;
import com.jalribex.fma.entity.Scale;
import com.jalribex.fma.entity.SpO2;
import com.jalribex.fma.entity.SpO2Wave;
import com.jalribex.fma.entity.Temp;
import com.jalribex.fma.entity.Urine;
import com.jalribex.fma.entity.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and keeps no instance state, so every method needs the Context that it
 * passes on to SqlUtils or HttpUtil.
 */
public final class DbHelper {

	/**
	 * The mapTo* methods read columns by the names listed in these SELECTs, so renaming a column
	 * here means renaming its map key there too. Each INSERT lists id last so that its placeholder
	 * order matches the UPDATE form, where id sits in the WHERE clause; setUser and setDevice rely
	 * on this to fill one args array for either statement.
	 */
	private static String USER_SELECT = "select id,name,phone,sex,birthday,cardNo,headIcon,userId,doctorId,areaId,groupId,groupName,memNum,height,weight,stepsGoal,bandAddress,scaleAddress,sync from User";
	private static String USER_INSERT = "insert into User(name,phone,sex,birthday,cardNo,headIcon,userId,doctorId,areaId,groupId,groupName,memNum,height,weight,stepsGoal,bandAddress,scaleAddress,sync,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static String USER_UPDATE = "update User set name=?,phone=?,sex=?,birthday=?,cardNo=?,headIcon=?,userId=?,doctorId=?,areaId=?,groupId=?,groupName=?,memNum=?,height=?,weight=?,stepsGoal=?,bandAddress=?,scaleAddress=?,sync=? where id=?";
	private static String DEVICE_SELECT = "select id,userId,name,address,sync from Device";
	private static String DEVICE_INSERT = "insert into Device(userId,name,address,sync,id) values(?,?,?,?,?)";
	private static String DEVICE_UPDATE = "update Device set userId=?,name=?,address=?,sync=? where id=?";
	private static String ACTIVITY_SELECT = "select id,userId,deviceId,battery,goal,steps,calories,distance,duration,type,desc,beginTime,endTime,sync,recordId from Activity";
	private static String ACTIVITY_INSERT = "insert into Activity(userId,deviceId,battery,goal,steps,calories,distance,duration,type,desc,beginTime,endTime,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static String SCALE_SELECT = "select id,userId,deviceId,height,weight,bmi,result,resultDesc,time,sync,recordId from Scale";
	private static String SCALE_INSERT = "insert into Scale(userId,deviceId,height,weight,bmi,result,resultDesc,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?)";
	private static String HEARTRATE_SELECT = "select id,userId,deviceId,hr,result,resultDesc,time,sync,recordId from HeartRate";
	private static String HEARTRATE_INSERT = "insert into HeartRate(userId,deviceId,hr,result,resultDesc,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?)";
	private static String TEMP_SELECT = "select id,userId,deviceId,temp,result,resultDesc,time,sync,recordId from Temp";
	private static String TEMP_INSERT = "insert into Temp(userId,deviceId,temp,result,resultDesc,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?)";
	private static String GLU_SELECT = "select id,userId,deviceId,type,typeDesc,glu,result,resultDesc,time,sync,recordId from Glu";
	private static String GLU_INSERT = "insert into Glu(userId,deviceId,type,typeDesc,glu,result,resultDesc,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?)";
	private static String URINE_SELECT = "select id,userId,deviceId,leu,nit,ubg,pro,ph,bld,sg,ket,bil,glu,vc,time,sync,recordId from Urine";
	private static String URINE_INSERT = "insert into Urine(userId,deviceId,leu,nit,ubg,pro,ph,bld,sg,ket,bil,glu,vc,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static String SPO2_SELECT = "select id,userId,deviceId,spo2,spo2Desc,pr,prDesc,pi,mode,modeDesc,time,sync,recordId from SpO2";
	private static String SPO2_INSERT = "insert into SpO2(userId,deviceId,spo2,spo2Desc,pr,prDesc,pi,mode,modeDesc,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * The wave SELECTs filter by the parent measurement's id, so the getters fetch a measurement's
	 * wave rows with a second query after reading the parent row.
	 */
	private static String SPO2_WAVE_SELECT = "select id,spo2Id,data,flag from SpO2Wave where spo2Id = ?";
	private static String SPO2_WAVE_INSERT = "insert into SpO2Wave(spo2Id,data,flag,id) values(?,?,?,?)";
	private static String ECG_SELECT = "select id,userId,deviceId,beginTime,endTime,result,resultDesc,hr,sync,recordId from Ecg";
	private static String ECG_INSERT = "insert into Ecg(userId,deviceId,beginTime,endTime,result,resultDesc,hr,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?)";
	private static String ECG_WAVE_SELECT = "select id,ecgId,frameNum,data,flag from EcgWave where ecgId = ?";
	private static String ECG_WAVE_INSERT = "insert into EcgWave(ecgId,frameNum,data,flag,id) values(?,?,?,?,?)";
	private static String NIB_SELECT = "select id,userId,deviceId,beginTime,endTime,hr,hrDesc,pulse,map,sys,dia,grade,gradeDesc,sync,recordId from Nib";
	private static String NIB_INSERT = "insert into Nib(userId,deviceId,beginTime,endTime,hr,hrDesc,pulse,map,sys,dia,grade,gradeDesc,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static String NIB_WAVE_SELECT = "select id,nibId,data,flag from NibWave where nibId = ?";
	private static String NIB_WAVE_INSERT = "insert into NibWave(nibId,data,flag,id) values(?,?,?,?)";
	private static String MSG_SELECT = "select id,docId,memId,userId,message,stat,docStat,time,sync,recordId from Msg";
	private static String MSG_INSERT = "insert into Msg(docId,memId,userId,message,stat,docStat,time,sync,recordId,id) values(?,?,?,?,?,?,?,?,?,?)";
	/**
	 * LastData has no sync or recordId column, so it takes no part in the upload and download
	 * paths.
	 */
	private static String LASTDATA_SELECT = "select id,userId,type,typeName,level,levelName,value,desc,time from LastData";
	private static String LASTDATA_INSERT = "insert into LastData(userId,type,typeName,level,levelName,value,desc,time,id) values(?,?,?,?,?,?,?,?,?)";

	/**
	 * Hands out local primary keys from a per-table counter row in TblsID. It returns the stored
	 * value and advances the counter by addStep, which reserves a block of addStep consecutive
	 * ids. For example, a stored 40 with addStep 5 returns 40 and leaves 45, so the caller may use
	 * 40 through 44. The read and the update are separate SqlUtils calls.
	 */
	private static int getNextId(Context context, String tblName, int addStep) {
		int nextId = 0;
		{
			String sql = "select id from TblsID where name=?";
			Map<String, String> map = SqlUtils.get(context, sql,
					new String[] { tblName });
			// With no counter row for tblName, the method returns 0 and nothing is written, so the
			// caller's insert receives id 0.
			if (map != null) {
				nextId = Integer.parseInt(map.get("id"));
				int nextId2 = nextId + addStep;
				sql = "update TblsID set id=? where name=?";
				SqlUtils.set(context, sql, new String[] {
						String.valueOf(nextId2), tblName });
			}
		}
		return nextId;
	}

	/**
	 * Reads the counter stored under the name User in TblsID but does not advance it, unlike
	 * getNextId. Returns 0 when that row is absent.
	 */
	public static int getUserId(Context context) {
		int userId = 0;
		{
			String sql = "select id from TblsID where name=?";
			Map<String, String> map = SqlUtils.get(context, sql,
					new String[] { "User" });
			if (map != null) {
				userId = Integer.parseInt(map.get("id"));
			}
		}
		return userId;
	}

	/**
	 * LastID rows are keyed by the table name with the user id appended (Temp and 7 give Temp7),
	 * and the user id is also stored in its own column. Returns 0 when nothing has been downloaded
	 * yet, and downloadData then sends 0 as lastid.
	 */
	public static int getRecordId(Context context, String tblName, int userId) {
		int recordId = 0;
		String sql = "select recordId from LastID where name=? and userId=?";
		Map<String, String> map = SqlUtils.get(context, sql, new String[] {
				tblName + userId, String.valueOf(userId) });
		if (map != null) {
			recordId = Integer.parseInt(map.get("recordId"));
		}
		return recordId;
	}

	/**
	 * Builds a map from lower-cased table name to the last downloaded server id for one user,
	 * covering every LastID row written by setLastId for that user.
	 */
	public static Hashtable<String, Integer> findRecordIds(Context context,
			int userId) {
		Hashtable<String, Integer> hashtable = new Hashtable<String, Integer>();
		String sql = "select name,recordId from LastID where userId=?";
		List<Map<String, String>> list = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId) });
		if (list != null && list.size() > 0) {
			Map<String, String> map;
			for (Iterator<Map<String, String>> it = list.iterator(); it
					.hasNext();) {
				String tblName;
				int recordId;
				map = it.next();
				tblName = map.get("name");
				// The appended user id is removed by length: for userId 12 the suffix is 2
				// characters, so Glu12 becomes Glu and then glu. This only works for names that
				// setLastId built as table name plus user id.
				int count0 = String.valueOf(userId).length();
				tblName = tblName.substring(0, tblName.length() - count0).toLowerCase();
				recordId = Integer.parseInt(map.get("recordId"));
				hashtable.put(tblName, recordId);
			}
		}
		return hashtable;
	}

	/**
	 * Reports whether a server record is already stored in tblName, looking it up by recordId
	 * alone without regard to user. A recordId of 0 or less returns false without any query, so
	 * locally created records never count as existing. The table name is concatenated into the
	 * SQL, so callers pass the fixed names used in this class.
	 */
	private static boolean hasExist(Context context, int recordId, String tblName) {
		int id = 0;
		if (recordId > 0) {
			String sql = "select id from " + tblName + " where recordId=?";
			Map<String, String> map = SqlUtils.get(context, sql,
					new String[] { String.valueOf(recordId) });
			if (map != null) {
				id = Integer.parseInt(map.get("id"));
			}
		}
		// A row whose id is 0 is treated the same as no row.
		return id != 0;
	}

	/**
	 * Writes the sync state and the server recordId onto one local row, selected only by its local
	 * id. Callers pass sync 2 after a successful upload or after inserting a downloaded record.
	 */
	private static void setSync(Context context, String tblName, int userId,
			int id, int sync, int recordId) {
		String sql = "update " + tblName + " set sync=?,recordId=? where id=?";
		Object[] args = new Object[] { sync, recordId, id };
		SqlUtils.set(context, sql, args);
	}

	/**
	 * Upserts the LastID row for tblName plus userId. The row count decides between UPDATE and
	 * INSERT, so there is at most one row per key as long as every write goes through this method.
	 */
	private static void setLastId(Context context, String tblName, int userId,
			int recordId) {
		int count = 0;
		String sql = "select recordId from LastID where name=? and userId=?";
		List<Map<String, String>> list = SqlUtils.list(context, sql,
				new String[] { tblName + userId, String.valueOf(userId) });
		if (list != null && list.size() > 0) {
			count = list.size();
		}
		if (count > 0) {
			sql = "update LastID set recordId=? where name=? and userId=?";
		} else {
			sql = "insert into LastID(recordId,name,userId) values(?,?,?)";
		}
		// Both statements take their arguments in the same order (recordId, composite name,
		// userId), which lets one args array serve either branch.
		Object[] args = new Object[] { recordId, tblName + userId, userId };
		SqlUtils.set(context, sql, args);
	}

	/**
	 * Returns the local ids of rows in tblName whose sync column equals sync. When none match it
	 * returns null rather than an empty list, so callers must check for null before iterating.
	 */
	public static List<Integer> findIdsBySync(Context context, String tblName,
			int sync) {
		List<Integer> ids = null;
		String sql = "select id from " + tblName + " where sync=?";
		List<Map<String, String>> list = SqlUtils.list(context, sql,
				new String[] { String.valueOf(sync) });
		if (list != null && list.size() > 0) {
			ids = new ArrayList<Integer>();
			for (Iterator<Map<String, String>> it = list.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				int id = Integer.parseInt(map.get("id"));
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * Posts params through HttpUtil and applies the server's answer to the local row id in
	 * tblName. On success the row gets sync 2 and the server's recordid. On a reported duplicate
	 * the local row is deleted. Every other outcome is logged, may raise an alert, and reaches
	 * listener.onError. When params is null nothing is sent and the listener is never called.
	 */
	private static void uploadData(
			final Context context, final String tblName,
			final int userId, final String tips, final int id,
			List<NameValuePair> params, final HttpUtilListener listener) {
		if (params != null) {
			HttpUtil.doPost(context, tips, "", params, new HttpUtilListener() {
				@Override
				public void onFinish(String response) {
					// success stays false for an empty response, so an empty body takes the
					// failure branch and not the JSON parse.
					JSONObject obj = null;
					boolean success = false;
					try {
						if (!Utils.isEmpty(response)) {
							obj = new JSONObject(response);
							success = obj.getBoolean("success");
						}
						if (success && obj != null) {
							int recordId = obj.getInt("recordid");
							// Saving recordId here is what makes hasExist recognise the row if the
							// same record later comes back from a download.
							setSync(context, tblName, userId, id, 2, recordId);
							if (listener != null)
								listener.onFinish(response);
						} else {
							// the server already holds this record, so the local copy is dropped
							if (obj != null && obj.getString("error_msg").equals("数据重复")) {
								SqlUtils.set(context,
										"delete from " + tblName
												+ " where userId=? and id=?",
										new Object[] { userId, id });
							}
							// An alert is shown only when tips is non-empty, so callers that pass
							// an empty tips string get failures reported only through the listener
							// and the log.
							Log.d("DbHelper", "服务端数据：" + response);
							if (!Utils.isEmpty(tips))
								Utils.alert(context, "提示", tips + "失败");
							if (listener != null)
								listener.onError(new Exception(tips + "失败"));
						}
					} catch (JSONException ex) {
						// A success response without recordid, or a failure response without
						// error_msg, makes org.json throw JSONException and lands here. In that
						// case the local row is neither marked synced nor deleted.
						Log.e("DbHelper", "服务端错误：" + ex.getMessage(), ex);
						if (!Utils.isEmpty(tips))
							Utils.alert(context, "提示", tips + "失败");
						if (listener != null)
							listener.onError(new Exception(tips + "失败"));
					}
				}

				@Override
				public void onError(Exception e) {
					Log.e("DbHelper", "服务端错误：" + e.getMessage(), e);
					// Connection errors skip the alert but still reach the listener, so a caller
					// that retries can tell network failures apart from rejections only through
					// the exception it receives.
					if (!Utils.isConnectError(e) && !Utils.isEmpty(tips))
						Utils.alert(context, "提示", tips + "失败");
					if (listener != null)
						listener.onError(new Exception(tips + "失败"));
				}
			});
		}
	}

	/**
	 * Returns null for a null map. Every numeric column goes through Integer.parseInt, so those
	 * columns must come back as integer text. A null or non-numeric value throws
	 * NumberFormatException.
	 */
	private static User mapToUser(Map<String, String> map) {
		User user = null;
		if (map != null) {
			user = new User();
			user.setId(Integer.parseInt(map.get("id")));
			user.setName(map.get("name"));
			user.setPhone(map.get("phone"));
			user.setSex(map.get("sex"));
			user.setBirthday(map.get("birthday"));
			user.setCardNo(map.get("cardNo"));
			user.setHeadIcon(map.get("headIcon"));
			user.setUserId(Integer.parseInt(map.get("userId")));
			user.setDoctorId(Integer.parseInt(map.get("doctorId")));
			user.setAreaId(Integer.parseInt(map.get("areaId")));
			user.setGroupId(Integer.parseInt(map.get("groupId")));
			user.setGroupName(map.get("groupName"));
			user.setMemNum(Integer.parseInt(map.get("memNum")));
			user.setHeight(Integer.parseInt(map.get("height")));
			user.setWeight(Integer.parseInt(map.get("weight")));
			user.setStepsGoal(Integer.parseInt(map.get("stepsGoal")));
			user.setBandAddress(map.get("bandAddress"));
			user.setScaleAddress(map.get("scaleAddress"));
			user.setSync(Integer.parseInt(map.get("sync")));
		}
		return user;
	}

	/**
	 * Matches the local id column, not the userId column, even though the parameter is named
	 * userId.
	 */
	public static User getUserById(Context context, int userId) {
		String sql = USER_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(userId) });
		return mapToUser(map);
	}

	/**
	 * Inserts or updates one User row keyed by the id the caller sets on the object; unlike the
	 * other set methods it never calls getNextId. The existing row is read first, both to choose
	 * between INSERT and UPDATE and to recover device addresses.
	 */
	public static void setUser(Context context, User user) {
		User user0 = getUserById(context, user.getId());
		String sql;
		// The 19 slots follow the column order of USER_INSERT and USER_UPDATE, with id in slot 18
		// serving as the last insert value or as the WHERE parameter.
		Object[] args = new Object[19];
		args[0] = user.getName();
		args[1] = user.getPhone();
		args[2] = user.getSex();
		args[3] = user.getBirthday();
		args[4] = user.getCardNo();
		args[5] = user.getHeadIcon();
		args[6] = user.getUserId();
		args[7] = user.getDoctorId();
		args[8] = user.getAreaId();
		args[9] = user.getGroupId();
		args[10] = user.getGroupName();
		args[11] = user.getMemNum();
		args[12] = user.getHeight();
		args[13] = user.getWeight();
		args[14] = user.getStepsGoal();
		String bandAddress = user.getBandAddress();
		args[15] = bandAddress;
		String scaleAddress = user.getScaleAddress();
		args[16] = scaleAddress;
		args[17] = user.getSync();
		args[18] = user.getId();
		if (user0 == null) {
			sql = USER_INSERT;
		} else {
			// keep the stored device addresses when the new values are empty
			String bandAddress0 = user0.getBandAddress();
			// For example, a stored band address and an empty incoming one keep the stored value.
			// An incoming non-empty address always replaces the stored one, and if both are empty
			// the empty value is written.
			if (!Utils.isEmpty(bandAddress0) && Utils.isEmpty(bandAddress)) {
				args[15] = bandAddress0;
			}
			String scaleAddress0 = user0.getScaleAddress();
			if (!Utils.isEmpty(scaleAddress0) && Utils.isEmpty(scaleAddress)) {
				args[16] = user0.getScaleAddress();
			}
			sql = USER_UPDATE;
		}
		SqlUtils.set(context, sql, args);
	}

	/**
	 * Returns every row whose userId column or id column equals the argument, so one query finds a
	 * row stored under that local id as well as rows that carry the number in userId. Returns
	 * null, not an empty list, when nothing matches.
	 */
	public static List<User> findUsersByUserId(Context context, int userId) {
		List<User> list = null;
		String sql = USER_SELECT + " where userId=? or id=?";
		List<Map<String, String>> maps = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId), String.valueOf(userId) });
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<User>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				User user = mapToUser(map);
				if (user != null)
					list.add(user);
			}
		}
		return list;
	}

	/**
	 * Returns null for a null map; id, userId and sync must be integer text, or parseInt throws.
	 */
	private static Device mapToDevice(Map<String, String> map) {
		Device device = null;
		if (map != null) {
			device = new Device();
			device.setId(Integer.parseInt(map.get("id")));
			device.setUserId(Integer.parseInt(map.get("userId")));
			device.setName(map.get("name"));
			device.setAddress(map.get("address"));
			device.setSync(Integer.parseInt(map.get("sync")));
		}
		return device;
	}

	public static Device getDeviceById(Context context, int deviceId) {
		String sql = DEVICE_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(deviceId) });
		return mapToDevice(map);
	}

	/**
	 * A device is identified by the combination of user, name and address. userId is passed as
	 * text because SqlUtils receives string arguments here.
	 */
	public static Device getDeviceByNameAndAddress(Context context,
			String userId, String deviceName, String deviceAddress) {
		String sql = DEVICE_SELECT + " where userId = ? and name=? and address=?";
		Map<String, String> map = SqlUtils.get(context, sql, new String[] {
				userId, deviceName, deviceAddress });
		return mapToDevice(map);
	}

	/**
	 * Upserts a device keyed by user, name and address and writes the resulting local id back into
	 * the passed object, so the caller can use device.getId() as the deviceId of measurements. A
	 * new device gets the next Device counter value, while an existing match keeps its id and has
	 * its sync value overwritten.
	 */
	public static void setDevice(Context context, Device device) {
		String userId = String.valueOf(device.getUserId());
		String deviceName = device.getName();
		String deviceAddress = device.getAddress();
		Device device0 = getDeviceByNameAndAddress(context, userId, deviceName,
				deviceAddress);
		String sql;
		Object[] args = new Object[5];
		args[0] = device.getUserId();
		args[1] = device.getName();
		args[2] = device.getAddress();
		args[3] = device.getSync();
		// The branch only decides the statement and the id; args 0 to 3 are already filled because
		// both statements take the same leading columns.
		if (device0 == null) {
			sql = DEVICE_INSERT;
			int deviceId = getNextId(context, "Device", 1);
			device.setId(deviceId);
		} else {
			sql = DEVICE_UPDATE;
			device.setId(device0.getId());
		}
		args[4] = device.getId();
		SqlUtils.set(context, sql, args);
	}

	/**
	 * Returns null when the user has no devices.
	 */
	public static List<Device> findDevicesByUserId(Context context, int userId) {
		List<Device> list = null;
		String sql = DEVICE_SELECT + " where userId=?";
		List<Map<String, String>> maps = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId) });
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<Device>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				Device device = mapToDevice(map);
				if (device != null)
					list.add(device);
			}
		}
		return list;
	}

	/**
	 * Returns null for a null map; all columns except desc, beginTime and endTime must hold
	 * integer text.
	 */
	private static BandActivity mapToBandActivity(Map<String, String> map) {
		BandActivity bandActivity = null;
		if (map != null) {
			bandActivity = new BandActivity();
			bandActivity.setId(Integer.parseInt(map.get("id")));
			bandActivity.setUserId(Integer.parseInt(map.get("userId")));
			bandActivity.setDeviceId(Integer.parseInt(map.get("deviceId")));
			bandActivity.setBattery(Integer.parseInt(map.get("battery")));
			bandActivity.setGoal(Integer.parseInt(map.get("goal")));
			bandActivity.setSteps(Integer.parseInt(map.get("steps")));
			bandActivity.setCalories(Integer.parseInt(map.get("calories")));
			bandActivity.setDistance(Integer.parseInt(map.get("distance")));
			bandActivity.setDuration(Integer.parseInt(map.get("duration")));
			bandActivity.setType(Integer.parseInt(map.get("type")));
			bandActivity.setDesc(map.get("desc"));
			bandActivity.setBeginTime(map.get("beginTime"));
			bandActivity.setEndTime(map.get("endTime"));
			bandActivity.setSync(Integer.parseInt(map.get("sync")));
			bandActivity.setRecordId(Integer.parseInt(map.get("recordId")));
		}
		return bandActivity;
	}

	public static BandActivity getBandActivityById(Context context, int id) {
		String sql = ACTIVITY_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(id) });
		return mapToBandActivity(map);
	}

	/**
	 * Inserts an activity only when its recordId is not already stored. A local record (recordId
	 * 0) is always inserted with the sync value it carries. A downloaded record is inserted and
	 * then marked sync 2 by setSync, the same state uploadData leaves after a successful upload.
	 * The new local id is written back into the passed object. The other single-table set methods
	 * below follow this same sequence.
	 */
	public static void setBandActivity(Context context,
			BandActivity bandActivity) {
		int recordId = bandActivity.getRecordId();
		String tblName = "Activity";
		if (!hasExist(context, recordId, tblName)) {
			String sql;
			Object[] args = new Object[15];
			int userId = bandActivity.getUserId();
			args[0] = userId;
			args[1] = bandActivity.getDeviceId();
			args[2] = bandActivity.getBattery();
			args[3] = bandActivity.getGoal();
			args[4] = bandActivity.getSteps();
			args[5] = bandActivity.getCalories();
			args[6] = bandActivity.getDistance();
			args[7] = bandActivity.getDuration();
			args[8] = bandActivity.getType();
			args[9] = bandActivity.getDesc();
			args[10] = bandActivity.getBeginTime();
			args[11] = bandActivity.getEndTime();
			args[12] = bandActivity.getSync();
			args[13] = bandActivity.getRecordId();
			sql = ACTIVITY_INSERT;
			// The id is taken from the counter only after the existence check, so a record that is
			// skipped uses up no id.
			int id = getNextId(context, "Activity", 1);
			bandActivity.setId(id);
			args[14] = bandActivity.getId();
			SqlUtils.set(context, sql, args);
			// The insert has already stored recordId, so this call changes only the sync column,
			// to 2.
			if (recordId > 0) {
				setSync(context, tblName, userId, id, 2, recordId);
			}
		}
	}

	/**
	 * A limitCount below 1 returns null without querying. Otherwise the empty time strings select
	 * the latest-N path of the private overload, which returns up to limitCount newest activities.
	 */
	public static List<BandActivity> findLastBandActivitiesByUserId(
			Context context, int userId, int limitCount) {
		if (limitCount < 1)
			return null;
		return findBandActivitiesByUserId(context, userId, "", "", limitCount);
	}

	/**
	 * The fixed limit of 10 applies only when beginTime or endTime is empty; with both set, every
	 * activity in the range is returned.
	 */
	public static List<BandActivity> findBandActivitiesByUserId(
			Context context, int userId, String beginTime, String endTime) {
		return findBandActivitiesByUserId(context, userId, beginTime, endTime,
				10);
	}

	/**
	 * Returns one entry per calendar day with summed steps, distance and calories, built from
	 * activities with steps > 0 for the user. Only endTime, steps, distance and calories are
	 * filled on each returned object. Returns null when no rows match.
	 */
	public static List<BandActivity> groupBandActivityStepsByUserId(
			Context context, int userId, String beginTime, String endTime) {
		List<BandActivity> list = null;
		// The day key is the first 10 characters of endTime, so endTime must be stored as text
		// that starts with the date. Grouping and ordering both use this key.
		String endTimeKey = "substr(endTime,1,10)";
		String sql = ("select " + endTimeKey
				+ " as endTime,sum(steps) as steps,sum(distance) as distance,sum(calories) as calories from Activity where steps>0 and userId=? and endTime>=? and endTime<? group by " +
			endTimeKey + " order by endTime");
		// Each missing bound is filled separately, starting from Utils.Now passed through
		// Utils.toDate0: the start is shifted by -10 days and the end by +1 day. Since the end
		// bound is exclusive, the default window covers the 10 previous days plus today.
		if (Utils.isEmpty(beginTime) || Utils.isEmpty(endTime)) {
			Date d0 = Utils.Now();			
			d0 = Utils.toDate0(d0);
			if (Utils.isEmpty(beginTime)) {
				Date d1 = Utils.addDays(d0, -10);
				beginTime = Utils.formatDateTime(d1);
			}
			if (Utils.isEmpty(endTime)) {
				Date d2 = Utils.addDays(d0, 1);
				endTime = Utils.formatDateTime(d2);
			}
		}
		List<Map<String, String>> maps = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId), beginTime, endTime });
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<BandActivity>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				BandActivity bandActivity = new BandActivity();
				bandActivity.setEndTime(map.get("endTime"));
				bandActivity.setSteps(Integer.parseInt(map.get("steps")));
				bandActivity.setDistance(Integer.parseInt(map.get("distance")));
				bandActivity.setCalories(Integer.parseInt(map.get("calories")));
				if (bandActivity != null)
					list.add(bandActivity);
			}
		}
		return list;
	}

	/**
	 * Returns one entry per sleep day with the summed duration of all sleep activities (type > 20)
	 * and, stored in the steps field, the summed duration of type-22 activities only. Only
	 * endTime, duration and steps are filled on each returned object. Returns null when no rows
	 * match.
	 */
	public static List<BandActivity> groupBandActivitySleepsByUserId(
			Context context, int userId, String beginTime, String endTime) {
		List<BandActivity> list = null;
		// sleep is grouped by day with a 12 hour shift, so a night counts for the following date
		String endTimeKey = "strftime('%Y-%m-%d',datetime(endTime,'+12 hour'))";
		String sql = ("select " + endTimeKey
				+ " as endTime,sum(duration) as duration,sum(case type when 22 then duration else 0 end) as steps from Activity where type>20 and userId=? and endTime>=? and endTime<? group by " +
				endTimeKey + " order by endTime");
		// Missing bounds default to the same 10-days-back and tomorrow values as the step
		// grouping, and given bounds are parsed with Utils.toDateTime.
		Date d0 = Utils.Now();			
		d0 = Utils.toDate0(d0);
		Date d1;
		if (Utils.isEmpty(beginTime)) {
			d1 = Utils.addDays(d0, -10);
		} else {
			d1 = Utils.toDateTime(beginTime);
		}
		// Both bounds are moved back 12 hours to match the +12 hour key in the query: endTime >=
		// begin - 12h is the same test as endTime + 12h >= begin. For a begin at midnight of a
		// day, rows ending from noon of the previous day onward are included, and those are the
		// rows whose shifted key falls on that day. For example, an activity ending at 23:30 is
		// grouped under the next date, while one ending at 07:00 stays on its own date.
		beginTime = Utils.formatDateTime(Utils.addHours(d1, -12));
		Date d2;
		if (Utils.isEmpty(endTime)) {
			d2 = Utils.addDays(d0, 1);
		} else {
			d2 = Utils.toDateTime(endTime);
		}
		endTime = Utils.formatDateTime(Utils.addHours(d2, -12));
		List<Map<String, String>> maps = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId), beginTime, endTime });
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<BandActivity>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				BandActivity bandActivity = new BandActivity();
				bandActivity.setEndTime(map.get("endTime"));
				bandActivity.setDuration(Integer.parseInt(map.get("duration")));
				bandActivity.setSteps(Integer.parseInt(map.get("steps")));
				if (bandActivity != null)
					list.add(bandActivity);
			}
		}
		return list;
	}

	/**
	 * Serves both public activity finders. With both bounds given, it returns rows in the range
	 * ordered by endTime ascending. Otherwise it fetches the limitCount newest rows and reverses
	 * them afterwards. Returns null when nothing matches.
	 */
	private static List<BandActivity> findBandActivitiesByUserId(
			Context context, int userId, String beginTime, String endTime,
			int limitCount) {
		List<BandActivity> list = null;
		String sql;
		List<Map<String, String>> maps;
		boolean reverseSort = false;
		if (!Utils.isEmpty(beginTime) && !Utils.isEmpty(endTime)) {
			sql = ACTIVITY_SELECT
					+ " where userId=? and endTime>=? and endTime<? order by endTime";
			maps = SqlUtils.list(context, sql, new String[] {
					String.valueOf(userId), beginTime, endTime });
		} else {
			// limitCount is concatenated into the LIMIT clause rather than bound as a parameter;
			// it is an int, so only a number can appear there.
			sql = ACTIVITY_SELECT + " where userId=? order by endTime desc"
					+ " limit 0," + limitCount;
			maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			reverseSort = true;
		}
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<BandActivity>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				BandActivity bandActivity = mapToBandActivity(map);
				if (bandActivity != null)
					list.add(bandActivity);
			}
			// Only the newest-first path sets reverseSort, so both paths return the list in the
			// same order.
			if (reverseSort)
				list = Utils.reverseList(list);
		}
		return list;
	}

	/**
	 * Uploads one activity by local id. Types 10 and below are not sent: the listener's onFinish
	 * is called with a fixed message and the row's sync state is not changed. For other types it
	 * derives the server's sleep and intensity flags, gathers the device and user rows, and posts
	 * through uploadData under the Activity table name.
	 */
	public static void uploadBandActivity(final Context context,
			final String tips, final int id, final HttpUtilListener listener) {
		BandActivity bandActivity = getBandActivityById(context, id);
		if (bandActivity != null) {
			int type = bandActivity.getType();
			if (type <= 10) {
				if (listener != null)
					listener.onFinish("没带或没动不用上传到云平台");
			} else {
				// The flags are derived from type: 20 or above sets sleepstatus, and 12 or 22 sets
				// the intensity flag. So 11 gives (0,0), 12 gives (0,1), 21 gives (1,0) and 22
				// gives (1,1), which is the same mapping downloadSave reverses.
				int sleepstatus = 0;
				int exerciseintensitylevel = 0;
				if (type >= 20)
					sleepstatus = 1;
				if (type == 12 || type == 22)
					exerciseintensitylevel = 1;
				Device device = getDeviceById(context,
						bandActivity.getDeviceId());
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				int userId = bandActivity.getUserId();
				params.add(new BasicNameValuePair("clienttype", "1"));
				params.add(new BasicNameValuePair("act", "getdata"));
				params.add(new BasicNameValuePair("code", "pedometer"));
				User user = getUserById(context, userId);
				// The token is the user's phone number passed through MD5.encrypt. The same
				// construction is used by every upload and by downloadData, and each of them reads
				// the user row for it.
				String token = user.getPhone();
				token = MD5.encrypt(token);
				params.add(new BasicNameValuePair("token", token));
				params.add(new BasicNameValuePair("userid", String
						.valueOf(userId)));
				params.add(new BasicNameValuePair("devicesn", device
						.getAddress()));
				params.add(new BasicNameValuePair("devicetype", device
						.getName()));
				params.add(new BasicNameValuePair("dailywalkinggoal", String
						.valueOf(bandActivity.getGoal())));
				params.add(new BasicNameValuePair("steps", String
						.valueOf(bandActivity.getSteps())));
				params.add(new BasicNameValuePair("calories", String
						.valueOf(bandActivity.getCalories())));
				// Distance is stored in metres and sent in kilometres as a float: 2500 becomes
				// 2.5.
				params.add(new BasicNameValuePair("distance", String
						.valueOf((float) bandActivity.getDistance() / 1000)));
				params.add(new BasicNameValuePair("exercisetime", String
						.valueOf(bandActivity.getDuration())));
				params.add(new BasicNameValuePair("batterylevel", String
						.valueOf(bandActivity.getBattery())));
				params.add(new BasicNameValuePair("sleepstatus", String
						.valueOf(sleepstatus)));
				params.add(new BasicNameValuePair("exerciseintensitylevel",
						String.valueOf(exerciseintensitylevel)));
				params.add(new BasicNameValuePair("met", "0"));
				// The device name is sent in several descriptive fields, so they all carry the
				// same value.
				params.add(new BasicNameValuePair("picture", device.getName()));
				params.add(new BasicNameValuePair("modelnum", device.getName()));
				params.add(new BasicNameValuePair("producttypeid", device
						.getName()));
				params.add(new BasicNameValuePair("measurementdate",
						bandActivity.getBeginTime()));
				params.add(new BasicNameValuePair("updatetime", bandActivity
						.getEndTime()));
				params.add(new BasicNameValuePair("meno", bandActivity
						.getDesc()));
				params.add(new BasicNameValuePair("deleted", "0"));
				params.add(new BasicNameValuePair("datatype", "1"));
				// uploadData receives the local id, so a successful response writes sync 2 and the
				// server recordid onto this activity row.
				uploadData(context, "Activity", userId, tips, id, params,
						listener);
			}
		}
	}

	private static Scale mapToScale(Map<String, String> map) {
		Scale scale = null;
		if (map != null) {
			scale = new Scale();
			scale.setId(Integer.parseInt(map.get("id")));
			scale.setUserId(Integer.parseInt(map.get("userId")));
			scale.setDeviceId(Integer.parseInt(map.get("deviceId")));
			scale.setHeight(Integer.parseInt(map.get("height")));
			scale.setWeight(Integer.parseInt(map.get("weight")));
			scale.setBmi(Integer.parseInt(map.get("bmi")));
			scale.setResult(Integer.parseInt(map.get("result")));
			scale.setResultDesc(map.get("resultDesc"));
			scale.setTime(map.get("time"));
			scale.setSync(Integer.parseInt(map.get("sync")));
			scale.setRecordId(Integer.parseInt(map.get("recordId")));
		}
		return scale;
	}

	public static Scale getScaleById(Context context, int scaleId) {
		String sql = SCALE_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(scaleId) });
		return mapToScale(map);
	}

	/**
	 * Same insert-once flow as setBandActivity: the insert happens only if recordId is not already
	 * stored, the id comes from the Scale counter, and downloaded rows are marked sync 2.
	 */
	public static void setScale(Context context, Scale scale) {
		int recordId = scale.getRecordId();
		String tblName = "Scale";
		if (!hasExist(context, recordId, tblName)) {
			String sql;
			Object[] args = new Object[11];
			int userId = scale.getUserId();
			args[0] = userId;
			args[1] = scale.getDeviceId();
			args[2] = scale.getHeight();
			args[3] = scale.getWeight();
			args[4] = scale.getBmi();
			args[5] = scale.getResult();
			args[6] = scale.getResultDesc();
			args[7] = scale.getTime();
			args[8] = scale.getSync();
			args[9] = scale.getRecordId();
			sql = SCALE_INSERT;
			int id = getNextId(context, tblName, 1);
			scale.setId(id);
			args[10] = scale.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, userId, id, 2, recordId);
			}
		}
	}

	/**
	 * reverseSort affects only the latest-10 path, whose rows arrive newest first. Passing false
	 * reverses them; passing true keeps newest first. The time-range path always returns ascending
	 * time order. Returns null when nothing matches.
	 */
	public static List<Scale> findScalesByUserId(Context context, int userId,
			String beginTime, String endTime, boolean reverseSort) {
		List<Scale> list = null;
		String sql;
		List<Map<String, String>> maps;
		boolean reverseList = false;
		if (!Utils.isEmpty(beginTime) && !Utils.isEmpty(endTime)) {
			sql = SCALE_SELECT + " where userId=? and time>=? and time<? order by time";
			maps = SqlUtils.list(context, sql, new String[] {
					String.valueOf(userId), beginTime, endTime });
		} else {
			sql = SCALE_SELECT + " where userId=? order by time desc limit 0,10";
			maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			reverseList = true;
		}
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<Scale>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				Scale scale = mapToScale(map);
				if (scale != null)
					list.add(scale);
			}
			// The list is reversed only when the rows came from the newest-first query and the
			// caller did not ask to keep that order.
			if (!reverseSort && reverseList)
				list = Utils.reverseList(list);
		}
		return list;
	}

	/**
	 * Weight is stored in tenths and sent as a decimal: 655 becomes 65.5. As in every upload, the
	 * user and device rows referenced by the record are read to build the token and device fields.
	 */
	public static void uploadScale(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Scale scale = getScaleById(context, id);
		if (scale != null) {
			Device device = getDeviceById(context, scale.getDeviceId());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int userId = scale.getUserId();
			params.add(new BasicNameValuePair("clienttype", "1"));
			params.add(new BasicNameValuePair("act", "getdata"));
			params.add(new BasicNameValuePair("code", "weightdata"));
			User user = getUserById(context, userId);
			String token = user.getPhone();
			token = MD5.encrypt(token);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
			params.add(new BasicNameValuePair("timetype", "1"));
			params.add(new BasicNameValuePair("weight", String
					.valueOf((float) scale.getWeight() / 10)));
			params.add(new BasicNameValuePair("devicesn", device.getAddress()));
			params.add(new BasicNameValuePair("devicetype", device.getName()));
			params.add(new BasicNameValuePair("measurementdate", scale
					.getTime()));
			uploadData(context, "Scale", userId, tips, id, params, listener);
		}
	}

	/**
	 * Returns null for a null map; every column except resultDesc and time must hold integer text.
	 */
	private static BandHeartRate mapToHeartRate(Map<String, String> map) {
		BandHeartRate hr = null;
		if (map != null) {
			hr = new BandHeartRate();
			hr.setId(Integer.parseInt(map.get("id")));
			hr.setUserId(Integer.parseInt(map.get("userId")));
			hr.setDeviceId(Integer.parseInt(map.get("deviceId")));
			hr.setHr(Integer.parseInt(map.get("hr")));
			hr.setResult(Integer.parseInt(map.get("result")));
			hr.setResultDesc(map.get("resultDesc"));
			hr.setTime(map.get("time"));
			hr.setSync(Integer.parseInt(map.get("sync")));
			hr.setRecordId(Integer.parseInt(map.get("recordId")));
		}
		return hr;
	}

	public static BandHeartRate getHeartRateById(Context context, int id) {
		String sql = HEARTRATE_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(id) });
		return mapToHeartRate(map);
	}

	/**
	 * Same insert-once flow as setBandActivity, with ids taken from the HeartRate counter.
	 */
	public static void setHeartRate(Context context, BandHeartRate hr) {
		int recordId = hr.getRecordId();
		String tblName = "HeartRate";
		if (!hasExist(context, recordId, tblName)) {
			String sql;
			Object[] args = new Object[9];
			int userId = hr.getUserId();
			args[0] = userId;
			args[1] = hr.getDeviceId();
			args[2] = hr.getHr();
			args[3] = hr.getResult();
			args[4] = hr.getResultDesc();
			args[5] = hr.getTime();
			args[6] = hr.getSync();
			args[7] = hr.getRecordId();
			sql = HEARTRATE_INSERT;
			int id = getNextId(context, tblName, 1);
			hr.setId(id);
			args[8] = hr.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, userId, id, 2, recordId);
			}
		}
	}

	/**
	 * Same two-path query and reverseSort rule as findScalesByUserId, ordered by time.
	 */
	public static List<BandHeartRate> findHeartRatesByUserId(Context context, int userId,
			String beginTime, String endTime, boolean reverseSort) {
		List<BandHeartRate> list = null;
		String sql;
		List<Map<String, String>> maps;
		boolean reverseList = false;
		if (!Utils.isEmpty(beginTime) && !Utils.isEmpty(endTime)) {
			sql = HEARTRATE_SELECT + " where userId=? and time>=? and time<? order by time";
			maps = SqlUtils.list(context, sql, new String[] {
					String.valueOf(userId), beginTime, endTime });
		} else {
			sql = HEARTRATE_SELECT + " where userId=? order by time desc limit 0,10";
			maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			reverseList = true;
		}
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<BandHeartRate>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				BandHeartRate hr = mapToHeartRate(map);
				if (hr != null)
					list.add(hr);
			}
			if (!reverseSort && reverseList)
				list = Utils.reverseList(list);
		}
		return list;
	}

	/**
	 * Posts under the same request code as uploadNib, with both pressure fields sent as 0 and the
	 * stored heart-rate value as heartrate.
	 */
	public static void uploadHeartRate(final Context context,
			final String tips, final int id, final HttpUtilListener listener) {
		BandHeartRate hr = getHeartRateById(
				context, id);
		if (hr != null) {
			Device device = getDeviceById(context, hr.getDeviceId());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int userId = hr.getUserId();
			params.add(new BasicNameValuePair("clienttype", "1"));
			params.add(new BasicNameValuePair("act", "getdata"));
			params.add(new BasicNameValuePair("code", "bpdata"));
			User user = getUserById(context, userId);
			String token = user.getPhone();
			token = MD5.encrypt(token);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
			params.add(new BasicNameValuePair("devicesn", device.getAddress()));
			params.add(new BasicNameValuePair("devicetype", device.getName()));
			params.add(new BasicNameValuePair("measurementdate", hr.getTime()));
			params.add(new BasicNameValuePair("sbp", "0"));
			params.add(new BasicNameValuePair("dbp", "0"));
			params.add(new BasicNameValuePair("heartrate", String.valueOf(hr
					.getHr())));
			params.add(new BasicNameValuePair("hrdesc", ""));
			params.add(new BasicNameValuePair("pulsepoints", ""));
			uploadData(context, "HeartRate", userId, tips, id, params, listener);
		}
	}

	private static Temp mapToTemp(Map<String, String> map) {
		Temp temp = null;
		if (map != null) {
			temp = new Temp();
			temp.setId(Integer.parseInt(map.get("id")));
			temp.setUserId(Integer.parseInt(map.get("userId")));
			temp.setDeviceId(Integer.parseInt(map.get("deviceId")));
			temp.setTemp(Integer.parseInt(map.get("temp")));
			temp.setResult(Integer.parseInt(map.get("result")));
			temp.setResultDesc(map.get("resultDesc"));
			temp.setTime(map.get("time"));
			temp.setSync(Integer.parseInt(map.get("sync")));
			temp.setRecordId(Integer.parseInt(map.get("recordId")));
		}
		return temp;
	}

	public static Temp getTempById(Context context, int tempId) {
		String sql = TEMP_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(tempId) });
		return mapToTemp(map);
	}

	/**
	 * Same insert-once flow as setBandActivity, with ids taken from the Temp counter.
	 */
	public static void setTemp(Context context, Temp temp) {
		int recordId = temp.getRecordId();
		String tblName = "Temp";
		if (!hasExist(context, recordId, tblName)) {
			String sql;
			Object[] args = new Object[9];
			int userId = temp.getUserId();
			args[0] = userId;
			args[1] = temp.getDeviceId();
			args[2] = temp.getTemp();
			args[3] = temp.getResult();
			args[4] = temp.getResultDesc();
			args[5] = temp.getTime();
			args[6] = temp.getSync();
			args[7] = temp.getRecordId();
			sql = TEMP_INSERT;
			int id = getNextId(context, "Temp", 1);
			temp.setId(id);
			args[8] = temp.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, userId, id, 2, recordId);
			}
		}
	}

	/**
	 * Range queries return ascending time order. Without both bounds it returns the 10 newest
	 * rows, reversed after loading. Returns null when nothing matches. The Glu, Urine and SpO2
	 * finders below work the same way.
	 */
	public static List<Temp> findTempsByUserId(Context context, int userId,
			String beginTime, String endTime) {
		List<Temp> list = null;
		String sql;
		List<Map<String, String>> maps;
		boolean reverseSort = false;
		if (!Utils.isEmpty(beginTime) && !Utils.isEmpty(endTime)) {
			sql = TEMP_SELECT + " where userId=? and time>=? and time<? order by time";
			maps = SqlUtils.list(context, sql, new String[] {
					String.valueOf(userId), beginTime, endTime });
		} else {
			sql = TEMP_SELECT + " where userId=? order by time desc limit 0,10";
			maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			reverseSort = true;
		}
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<Temp>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				Temp temp = mapToTemp(map);
				if (temp != null)
					list.add(temp);
			}
			if (reverseSort)
				list = Utils.reverseList(list);
		}
		return list;
	}

	/**
	 * Temperature is kept in tenths of a degree: a stored 365 is sent as 36.5. downloadSave
	 * multiplies by 10 to go back.
	 */
	public static void uploadTemp(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Temp temp = getTempById(context, id);
		if (temp != null) {
			Device device = getDeviceById(context, temp.getDeviceId());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int userId = temp.getUserId();
			params.add(new BasicNameValuePair("clienttype", "1"));
			params.add(new BasicNameValuePair("act", "getdata"));
			params.add(new BasicNameValuePair("code", "tempdata"));
			User user = getUserById(context, userId);
			String token = user.getPhone();
			token = MD5.encrypt(token);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
			params.add(new BasicNameValuePair("timetype", "1"));
			params.add(new BasicNameValuePair("bodytempLevelname", temp
					.getResultDesc()));
			params.add(new BasicNameValuePair("bodytemperature", String
					.valueOf((float) temp.getTemp() / 10)));
			params.add(new BasicNameValuePair("devicesn", device.getAddress()));
			params.add(new BasicNameValuePair("devicetype", device.getName()));
			params.add(new BasicNameValuePair("measurementdate", temp.getTime()));
			uploadData(context, "Temp", userId, tips, id, params, listener);
		}
	}

	private static Glu mapToGlu(Map<String, String> map) {
		Glu glu = null;
		if (map != null) {
			glu = new Glu();
			glu.setId(Integer.parseInt(map.get("id")));
			glu.setUserId(Integer.parseInt(map.get("userId")));
			glu.setDeviceId(Integer.parseInt(map.get("deviceId")));
			glu.setType(Integer.parseInt(map.get("type")));
			glu.setTypeDesc(map.get("typeDesc"));
			glu.setGlu(Integer.parseInt(map.get("glu")));
			glu.setResult(Integer.parseInt(map.get("result")));
			glu.setResultDesc(map.get("resultDesc"));
			glu.setTime(map.get("time"));
			glu.setSync(Integer.parseInt(map.get("sync")));
			glu.setRecordId(Integer.parseInt(map.get("recordId")));
		}
		return glu;
	}

	public static Glu getGluById(Context context, int gluId) {
		String sql = GLU_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(gluId) });
		return mapToGlu(map);
	}

	/**
	 * Same insert-once flow as setBandActivity, with ids taken from the Glu counter.
	 */
	public static void setGlu(Context context, Glu glu) {
		int recordId = glu.getRecordId();
		String tblName = "Glu";
		if (!hasExist(context, recordId, tblName)) {
			String sql;
			Object[] args = new Object[11];
			int userId = glu.getUserId();
			args[0] = userId;
			args[1] = glu.getDeviceId();
			args[2] = glu.getType();
			args[3] = glu.getTypeDesc();
			args[4] = glu.getGlu();
			args[5] = glu.getResult();
			args[6] = glu.getResultDesc();
			args[7] = glu.getTime();
			args[8] = glu.getSync();
			args[9] = glu.getRecordId();
			sql = GLU_INSERT;
			int id = getNextId(context, "Glu", 1);
			glu.setId(id);
			args[10] = glu.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, userId, id, 2, recordId);
			}
		}
	}

	/**
	 * The stored glucose type code goes out as timetype, and the value is stored in tenths: 56 is
	 * sent as 5.6.
	 */
	public static void uploadGlu(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Glu glu = getGluById(context, id);
		if (glu != null) {
			Device device = getDeviceById(context, glu.getDeviceId());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int userId = glu.getUserId();
			params.add(new BasicNameValuePair("clienttype", "1"));
			params.add(new BasicNameValuePair("act", "getdata"));
			params.add(new BasicNameValuePair("code", "bgdata"));
			User user = getUserById(context, userId);
			String token = user.getPhone();
			token = MD5.encrypt(token);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
			params.add(new BasicNameValuePair("timetype", String.valueOf(glu
					.getType())));
			params.add(new BasicNameValuePair("glucosevalue", String
					.valueOf((float) glu.getGlu() / 10)));
			params.add(new BasicNameValuePair("devicesn", device.getAddress()));
			params.add(new BasicNameValuePair("devicetype", device.getName()));
			params.add(new BasicNameValuePair("measurementdate", glu.getTime()));
			uploadData(context, "Glu", userId, tips, id, params, listener);
		}
	}

	public static List<Glu> findGlusByUserId(Context context, int userId,
			String beginTime, String endTime) {
		List<Glu> list = null;
		String sql;
		List<Map<String, String>> maps;
		boolean reverseSort = false;
		if (!Utils.isEmpty(beginTime) && !Utils.isEmpty(endTime)) {
			sql = GLU_SELECT + " where userId=? and time>=? and time<? order by time";
			maps = SqlUtils.list(context, sql, new String[] {
					String.valueOf(userId), beginTime, endTime });
		} else {
			sql = GLU_SELECT + " where userId=? order by time desc limit 0,10";
			maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			reverseSort = true;
		}
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<Glu>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				Glu glu = mapToGlu(map);
				if (glu != null)
					list.add(glu);
			}
			if (reverseSort)
				list = Utils.reverseList(list);
		}
		return list;
	}

	private static Urine mapToUrine(Map<String, String> map) {
		Urine urine = null;
		if (map != null) {
			urine = new Urine();
			urine.setId(Integer.parseInt(map.get("id")));
			urine.setUserId(Integer.parseInt(map.get("userId")));
			urine.setDeviceId(Integer.parseInt(map.get("deviceId")));
			urine.setLeu(Integer.parseInt(map.get("leu")));
			urine.setNit(Integer.parseInt(map.get("nit")));
			urine.setUbg(Integer.parseInt(map.get("ubg")));
			urine.setPro(Integer.parseInt(map.get("pro")));
			urine.setPh(Integer.parseInt(map.get("ph")));
			urine.setBld(Integer.parseInt(map.get("bld")));
			urine.setSg(Integer.parseInt(map.get("sg")));
			urine.setKet(Integer.parseInt(map.get("ket")));
			urine.setBil(Integer.parseInt(map.get("bil")));
			urine.setGlu(Integer.parseInt(map.get("glu")));
			urine.setVc(Integer.parseInt(map.get("vc")));
			urine.setTime(map.get("time"));
			urine.setSync(Integer.parseInt(map.get("sync")));
			urine.setRecordId(Integer.parseInt(map.get("recordId")));
		}
		return urine;
	}

	public static Urine getUrineById(Context context, int urineId) {
		String sql = URINE_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(urineId) });
		return mapToUrine(map);
	}

	/**
	 * Same insert-once flow as setBandActivity for the eleven urine values, with ids taken from
	 * the Urine counter.
	 */
	public static void setUrine(Context context, Urine urine) {
		int recordId = urine.getRecordId();
		String tblName = "Urine";
		if (!hasExist(context, recordId, tblName)) {
			String sql;
			Object[] args = new Object[17];
			int userId = urine.getUserId();
			args[0] = userId;
			args[1] = urine.getDeviceId();
			args[2] = urine.getLeu();
			args[3] = urine.getNit();
			args[4] = urine.getUbg();
			args[5] = urine.getPro();
			args[6] = urine.getPh();
			args[7] = urine.getBld();
			args[8] = urine.getSg();
			args[9] = urine.getKet();
			args[10] = urine.getBil();
			args[11] = urine.getGlu();
			args[12] = urine.getVc();
			args[13] = urine.getTime();
			args[14] = urine.getSync();
			args[15] = urine.getRecordId();
			sql = URINE_INSERT;
			int id = getNextId(context, "Urine", 1);
			urine.setId(id);
			args[16] = urine.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, userId, id, 2, recordId);
			}
		}
	}

	/**
	 * Every urine value is sent as its stored integer, with no scaling, under a parameter of the
	 * same name.
	 */
	public static void uploadUrine(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Urine urine = getUrineById(context, id);
		if (urine != null) {
			Device device = getDeviceById(context, urine.getDeviceId());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int userId = urine.getUserId();
			params.add(new BasicNameValuePair("clienttype", "1"));
			params.add(new BasicNameValuePair("act", "getdata"));
			params.add(new BasicNameValuePair("code", "uadata"));
			User user = getUserById(context, userId);
			String token = user.getPhone();
			token = MD5.encrypt(token);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
			params.add(new BasicNameValuePair("leu", String.valueOf(urine
					.getLeu())));
			params.add(new BasicNameValuePair("nit", String.valueOf(urine
					.getNit())));
			params.add(new BasicNameValuePair("ubg", String.valueOf(urine
					.getUbg())));
			params.add(new BasicNameValuePair("pro", String.valueOf(urine
					.getPro())));
			params.add(new BasicNameValuePair("ph", String.valueOf(urine
					.getPh())));
			params.add(new BasicNameValuePair("bld", String.valueOf(urine
					.getBld())));
			params.add(new BasicNameValuePair("sg", String.valueOf(urine
					.getSg())));
			params.add(new BasicNameValuePair("ket", String.valueOf(urine
					.getKet())));
			params.add(new BasicNameValuePair("bil", String.valueOf(urine
					.getBil())));
			params.add(new BasicNameValuePair("glu", String.valueOf(urine
					.getGlu())));
			params.add(new BasicNameValuePair("vc", String.valueOf(urine
					.getVc())));
			params.add(new BasicNameValuePair("devicesn", device.getAddress()));
			params.add(new BasicNameValuePair("devicetype", device.getName()));
			params.add(new BasicNameValuePair("measurementdate", urine
					.getTime()));
			uploadData(context, "Urine", userId, tips, id, params, listener);
		}
	}

	public static List<Urine> findUrinesByUserId(Context context, int userId,
			String beginTime, String endTime) {
		List<Urine> list = null;
		String sql;
		List<Map<String, String>> maps;
		boolean reverseSort = false;
		if (!Utils.isEmpty(beginTime) && !Utils.isEmpty(endTime)) {
			sql = URINE_SELECT + " where userId=? and time>=? and time<? order by time";
			maps = SqlUtils.list(context, sql, new String[] {
					String.valueOf(userId), beginTime, endTime });
		} else {
			sql = URINE_SELECT + " where userId=? order by time desc limit 0,10";
			maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			reverseSort = true;
		}
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<Urine>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				Urine urine = mapToUrine(map);
				if (urine != null)
					list.add(urine);
			}
			if (reverseSort)
				list = Utils.reverseList(list);
		}
		return list;
	}

	private static SpO2 mapToSpO2(Map<String, String> map) {
		SpO2 spo2 = null;
		if (map != null) {
			spo2 = new SpO2();
			spo2.setId(Integer.parseInt(map.get("id")));
			spo2.setUserId(Integer.parseInt(map.get("userId")));
			spo2.setDeviceId(Integer.parseInt(map.get("deviceId")));
			spo2.setSpo2(Integer.parseInt(map.get("spo2")));
			spo2.setSpo2Desc(map.get("spo2Desc"));
			spo2.setPr(Integer.parseInt(map.get("pr")));
			spo2.setPrDesc(map.get("prDesc"));
			spo2.setPi(Integer.parseInt(map.get("pi")));
			spo2.setMode(Integer.parseInt(map.get("mode")));
			spo2.setModeDesc(map.get("modeDesc"));
			spo2.setTime(map.get("time"));
			spo2.setSync(Integer.parseInt(map.get("sync")));
			spo2.setRecordId(Integer.parseInt(map.get("recordId")));
		}
		return spo2;
	}

	/**
	 * Loads the measurement and, if it exists, its wave rows through a second query keyed by
	 * spo2Id. Waves are attached only when at least one row is found, so a measurement without
	 * waves keeps whatever default getWaves returns. Wave rows have no ORDER BY, so their order is
	 * whatever the query returns.
	 */
	public static SpO2 getSpO2ById(Context context, int spo2Id) {
		String sql = SPO2_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(spo2Id) });
		SpO2 spo2 = mapToSpO2(map);
		if (spo2 != null) {
			sql = SPO2_WAVE_SELECT;
			List<Map<String, String>> maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(spo2Id) });
			if (maps.size() > 0) {
				List<SpO2Wave> waves = new ArrayList<SpO2Wave>();
				for (Iterator<Map<String, String>> it = maps.iterator(); it
						.hasNext();) {
					map = it.next();
					SpO2Wave wave = new SpO2Wave();
					wave.setId(Integer.parseInt(map.get("id")));
					wave.setSpo2Id(Integer.parseInt(map.get("spo2Id")));
					wave.setData(Integer.parseInt(map.get("data")));
					wave.setFlag(Integer.parseInt(map.get("flag")));
					waves.add(wave);
				}
				spo2.setWaves(waves);
			}
		}
		return spo2;
	}

	/**
	 * Inserts the measurement and all its wave samples through a single SqlUtils.set call that
	 * receives a map from statement to argument rows. The measurement id is reserved first, so
	 * every wave row can carry it as spo2Id. A record whose recordId is already stored is skipped
	 * entirely, waves included.
	 */
	public static void setSpO2(Context context, SpO2 spo2) {
		int recordId = spo2.getRecordId();
		String tblName = "SpO2";
		if (!hasExist(context, recordId, tblName)) {
			Map<String, List<Object[]>> sqls = new HashMap<String, List<Object[]>>();
			String sqlM;
			List<Object[]> argsM = new ArrayList<Object[]>();
			sqlM = SPO2_INSERT;
			Object[] args = new Object[13];
			int userId = spo2.getUserId();
			args[0] = userId;
			args[1] = spo2.getDeviceId();
			args[2] = spo2.getSpo2();
			args[3] = spo2.getSpo2Desc();
			args[4] = spo2.getPr();
			args[5] = spo2.getPrDesc();
			args[6] = spo2.getPi();
			args[7] = spo2.getMode();
			args[8] = spo2.getModeDesc();
			args[9] = spo2.getTime();
			args[10] = spo2.getSync();
			args[11] = spo2.getRecordId();
			int id = getNextId(context, "SpO2", 1);
			spo2.setId(id);
			args[12] = spo2.getId();
			argsM.add(args);
			sqls.put(sqlM, argsM);
			List<SpO2Wave> waves = spo2.getWaves();
			if (waves != null && waves.size() > 0) {
				String sqlD;
				List<Object[]> argsD = new ArrayList<Object[]>();
				sqlD = SPO2_WAVE_INSERT;
				// One counter call reserves an id per wave: for 3 waves and a counter at 100, the
				// waves get ids 100, 101 and 102, and the counter moves to 103.
				int id2 = getNextId(context, "SpO2Wave", waves.size());
				for (Iterator<SpO2Wave> it = waves.iterator(); it.hasNext();) {
					SpO2Wave wave = it.next();
					Object[] args2 = new Object[4];
					args2[0] = spo2.getId();
					args2[1] = wave.getData();
					args2[2] = wave.getFlag();
					args2[3] = id2++;
					argsD.add(args2);
				}
				sqls.put(sqlD, argsD);
			}
			// setSync runs after the batch, because it updates the measurement row that the batch
			// inserts.
			SqlUtils.set(context, sqls);
			if (recordId > 0) {
				setSync(context, tblName, userId, id, 2, recordId);
			}
		}
	}

	public static List<SpO2> findSpO2sByUserId(Context context, int userId,
			String beginTime, String endTime) {
		List<SpO2> list = null;
		String sql;
		List<Map<String, String>> maps;
		boolean reverseSort = false;
		if (!Utils.isEmpty(beginTime) && !Utils.isEmpty(endTime)) {
			sql = SPO2_SELECT + " where userId=? and time>=? and time<? order by time";
			maps = SqlUtils.list(context, sql, new String[] {
					String.valueOf(userId), beginTime, endTime });
		} else {
			sql = SPO2_SELECT + " where userId=? order by time desc limit 0,10";
			maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			reverseSort = true;
		}
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<SpO2>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				SpO2 spo2 = mapToSpO2(map);
				if (spo2 != null)
					list.add(spo2);
			}
			if (reverseSort)
				list = Utils.reverseList(list);
		}
		return list;
	}

	/**
	 * Sends the measurement fields and, when waves are present, their data values as one
	 * comma-separated string in waveformdata. Wave ids and flags are not sent.
	 */
	public static void uploadSpO2(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		SpO2 spo2 = getSpO2ById(context, id);
		if (spo2 != null) {
			Device device = getDeviceById(context, spo2.getDeviceId());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int userId = spo2.getUserId();
			params.add(new BasicNameValuePair("clienttype", "1"));
			params.add(new BasicNameValuePair("act", "getdata"));
			params.add(new BasicNameValuePair("code", "bodata"));
			User user = getUserById(context, userId);
			String token = user.getPhone();
			token = MD5.encrypt(token);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
			params.add(new BasicNameValuePair("devicesn", device.getAddress()));
			params.add(new BasicNameValuePair("devicetype", device.getName()));
			params.add(new BasicNameValuePair("measurementdate", spo2.getTime()));
			params.add(new BasicNameValuePair("oxygen", String
					.valueOf(spo2.getSpo2())));
			params.add(new BasicNameValuePair("oxygenlevelname", spo2
					.getSpo2Desc()));
			params.add(new BasicNameValuePair("oxygenlevelremark", spo2
					.getModeDesc()));
			params.add(new BasicNameValuePair("heartrate", String.valueOf(spo2
					.getPr())));
			params.add(new BasicNameValuePair("heartratelevelname", spo2
					.getPrDesc()));
			// The remark is a fixed text prefix followed by the stored integer and a percent sign.
			params.add(new BasicNameValuePair("heartrateremark", "血流凝注指数"
					+ spo2.getPi() + "%"));
			List<SpO2Wave> waves = spo2.getWaves();
			if (waves != null && waves.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (Iterator<SpO2Wave> it = waves.iterator(); it.hasNext();) {
					SpO2Wave wave = it.next();
					if (sb.length() > 0)
						sb.append(",");
					sb.append(String.valueOf(wave.getData()));
				}
				if (sb.length() > 0)
					params.add(new BasicNameValuePair("waveformdata", sb
							.toString()));
			}
			uploadData(context, "SpO2", userId, tips, id, params, listener);
		}
	}

	private static Ecg mapToEcg(Map<String, String> map) {
		Ecg ecg = null;
		if (map != null) {
			ecg = new Ecg();
			ecg.setId(Integer.parseInt(map.get("id")));
			ecg.setUserId(Integer.parseInt(map.get("userId")));
			ecg.setDeviceId(Integer.parseInt(map.get("deviceId")));
			ecg.setBeginTime(map.get("beginTime"));
			ecg.setEndTime(map.get("endTime"));
			ecg.setResult(Integer.parseInt(map.get("result")));
			ecg.setResultDesc(map.get("resultDesc"));
			ecg.setHr(Integer.parseInt(map.get("hr")));
			ecg.setSync(Integer.parseInt(map.get("sync")));
			ecg.setRecordId(Integer.parseInt(map.get("recordId")));
		}
		return ecg;
	}

	/**
	 * Same two-query load as getSpO2ById, with frameNum also read from each wave row.
	 */
	public static Ecg getEcgById(Context context, int ecgId) {
		String sql = ECG_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(ecgId) });
		Ecg ecg = mapToEcg(map);
		if (ecg != null) {
			sql = ECG_WAVE_SELECT;
			List<Map<String, String>> maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(ecgId) });
			if (maps.size() > 0) {
				List<EcgWave> waves = new ArrayList<EcgWave>();
				for (Iterator<Map<String, String>> it = maps.iterator(); it
						.hasNext();) {
					map = it.next();
					EcgWave wave = new EcgWave();
					wave.setId(Integer.parseInt(map.get("id")));
					wave.setEcgId(Integer.parseInt(map.get("ecgId")));
					wave.setFrameNum(Integer.parseInt(map.get("frameNum")));
					wave.setData(Integer.parseInt(map.get("data")));
					wave.setFlag(Integer.parseInt(map.get("flag")));
					waves.add(wave);
				}
				ecg.setWaves(waves);
			}
		}
		return ecg;
	}

	/**
	 * Same batched master-and-wave insert as setSpO2, with frameNum carried into each EcgWave row
	 * and wave ids reserved as a block from the EcgWave counter.
	 */
	public static void setEcg(Context context, Ecg ecg) {
		int recordId = ecg.getRecordId();
		String tblName = "Ecg";
		if (!hasExist(context, recordId, tblName)) {
			Map<String, List<Object[]>> sqls = new HashMap<String, List<Object[]>>();
			String sqlM;
			List<Object[]> argsM = new ArrayList<Object[]>();
			sqlM = ECG_INSERT;
			Object[] args = new Object[10];
			int userId = ecg.getUserId();
			args[0] = userId;
			args[1] = ecg.getDeviceId();
			args[2] = ecg.getBeginTime();
			args[3] = ecg.getEndTime();
			args[4] = ecg.getResult();
			args[5] = ecg.getResultDesc();
			args[6] = ecg.getHr();
			args[7] = ecg.getSync();
			args[8] = ecg.getRecordId();
			int id = getNextId(context, "Ecg", 1);
			ecg.setId(id);
			args[9] = ecg.getId();
			argsM.add(args);
			sqls.put(sqlM, argsM);
			List<EcgWave> waves = ecg.getWaves();
			if (waves != null && waves.size() > 0) {
				String sqlD;
				List<Object[]> argsD = new ArrayList<Object[]>();
				sqlD = ECG_WAVE_INSERT;
				int id2 = getNextId(context, "EcgWave", waves.size());
				for (Iterator<EcgWave> it = waves.iterator(); it.hasNext();) {
					EcgWave wave = it.next();
					Object[] args2 = new Object[5];
					args2[0] = ecg.getId();
					args2[1] = wave.getFrameNum();
					args2[2] = wave.getData();
					args2[3] = wave.getFlag();
					args2[4] = id2++;
					argsD.add(args2);
				}
				sqls.put(sqlD, argsD);
			}
			SqlUtils.set(context, sqls);
			if (recordId > 0) {
				setSync(context, tblName, userId, id, 2, recordId);
			}
		}
	}

	/**
	 * Same two-path query as the other finders, but filtered and ordered by endTime instead of
	 * time.
	 */
	public static List<Ecg> findEcgsByUserId(Context context, int userId,
			String beginTime, String endTime) {
		List<Ecg> list = null;
		String sql;
		List<Map<String, String>> maps;
		boolean reverseSort = false;
		if (!Utils.isEmpty(beginTime) && !Utils.isEmpty(endTime)) {
			sql = ECG_SELECT + " where userId=? and endTime>=? and endTime<? order by endTime";
			maps = SqlUtils.list(context, sql, new String[] {
					String.valueOf(userId), beginTime, endTime });
		} else {
			sql = ECG_SELECT + " where userId=? order by endTime desc limit 0,10";
			maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			reverseSort = true;
		}
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<Ecg>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				Ecg ecg = mapToEcg(map);
				if (ecg != null)
					list.add(ecg);
			}
			if (reverseSort)
				list = Utils.reverseList(list);
		}
		return list;
	}

	/**
	 * The measurement date sent is the end time, and wave data values are joined with commas into
	 * pointsdata.
	 */
	public static void uploadEcg(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Ecg ecg = getEcgById(context, id);
		if (ecg != null) {
			Device device = getDeviceById(context, ecg.getDeviceId());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int userId = ecg.getUserId();
			params.add(new BasicNameValuePair("clienttype", "1"));
			params.add(new BasicNameValuePair("act", "getdata"));
			params.add(new BasicNameValuePair("code", "ecgdata"));
			User user = getUserById(context, userId);
			String token = user.getPhone();
			token = MD5.encrypt(token);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
			params.add(new BasicNameValuePair("devicesn", device.getAddress()));
			params.add(new BasicNameValuePair("devicetype", device.getName()));
			params.add(new BasicNameValuePair("measurementdate", ecg
					.getEndTime()));
			params.add(new BasicNameValuePair("heartrate", String.valueOf(ecg
					.getHr())));
			params.add(new BasicNameValuePair("remark", ecg.getResultDesc()));
			params.add(new BasicNameValuePair("begindate", ecg.getBeginTime()));
			params.add(new BasicNameValuePair("enddate", ecg.getEndTime()));
			List<EcgWave> waves = ecg.getWaves();
			if (waves != null && waves.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (Iterator<EcgWave> it = waves.iterator(); it.hasNext();) {
					EcgWave wave = it.next();
					if (sb.length() > 0)
						sb.append(",");
					sb.append(String.valueOf(wave.getData()));
				}
				if (sb.length() > 0)
					params.add(new BasicNameValuePair("pointsdata", sb
							.toString()));
			}
			uploadData(context, "Ecg", userId, tips, id, params, listener);
		}
	}

	private static Nib mapToNib(Map<String, String> map) {
		Nib nib = null;
		if (map != null) {
			nib = new Nib();
			nib.setId(Integer.parseInt(map.get("id")));
			nib.setUserId(Integer.parseInt(map.get("userId")));
			nib.setDeviceId(Integer.parseInt(map.get("deviceId")));
			nib.setBeginTime(map.get("beginTime"));
			nib.setEndTime(map.get("endTime"));
			nib.setHr(Integer.parseInt(map.get("hr")));
			nib.setHrDesc(map.get("hrDesc"));
			nib.setPulse(Integer.parseInt(map.get("pulse")));
			nib.setMap(Integer.parseInt(map.get("map")));
			nib.setSys(Integer.parseInt(map.get("sys")));
			nib.setDia(Integer.parseInt(map.get("dia")));
			nib.setGrade(Integer.parseInt(map.get("grade")));
			nib.setGradeDesc(map.get("gradeDesc"));
			nib.setSync(Integer.parseInt(map.get("sync")));
			nib.setRecordId(Integer.parseInt(map.get("recordId")));
		}
		return nib;
	}

	/**
	 * Same two-query load as getSpO2ById, reading wave rows by nibId.
	 */
	public static Nib getNibById(Context context, int nibId) {
		String sql = NIB_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(nibId) });
		Nib nib = mapToNib(map);
		if (nib != null) {
			sql = NIB_WAVE_SELECT;
			List<Map<String, String>> maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(nibId) });
			if (maps.size() > 0) {
				List<NibWave> waves = new ArrayList<NibWave>();
				for (Iterator<Map<String, String>> it = maps.iterator(); it
						.hasNext();) {
					map = it.next();
					NibWave wave = new NibWave();
					wave.setId(Integer.parseInt(map.get("id")));
					wave.setNibId(Integer.parseInt(map.get("nibId")));
					wave.setData(Integer.parseInt(map.get("data")));
					wave.setFlag(Integer.parseInt(map.get("flag")));
					waves.add(wave);
				}
				nib.setWaves(waves);
			}
		}
		return nib;
	}

	/**
	 * Same batched master-and-wave insert as setSpO2, with wave ids reserved as a block from the
	 * NibWave counter.
	 */
	public static void setNib(Context context, Nib nib) {
		int recordId = nib.getRecordId();
		String tblName = "Nib";
		if (!hasExist(context, recordId, tblName)) {
			Map<String, List<Object[]>> sqls = new HashMap<String, List<Object[]>>();
			String sqlM;
			List<Object[]> argsM = new ArrayList<Object[]>();
			sqlM = NIB_INSERT;
			Object[] args = new Object[15];
			int userId = nib.getUserId();
			args[0] = userId;
			args[1] = nib.getDeviceId();
			args[2] = nib.getBeginTime();
			args[3] = nib.getEndTime();
			args[4] = nib.getHr();
			args[5] = nib.getHrDesc();
			args[6] = nib.getPulse();
			args[7] = nib.getMap();
			args[8] = nib.getSys();
			args[9] = nib.getDia();
			args[10] = nib.getGrade();
			args[11] = nib.getGradeDesc();
			args[12] = nib.getSync();
			args[13] = nib.getRecordId();
			int id = getNextId(context, "Nib", 1);
			nib.setId(id);
			args[14] = nib.getId();
			argsM.add(args);
			sqls.put(sqlM, argsM);
			List<NibWave> waves = nib.getWaves();
			if (waves != null && waves.size() > 0) {
				String sqlD;
				List<Object[]> argsD = new ArrayList<Object[]>();
				sqlD = NIB_WAVE_INSERT;
				int id2 = getNextId(context, "NibWave", waves.size());
				for (Iterator<NibWave> it = waves.iterator(); it.hasNext();) {
					NibWave wave = it.next();
					Object[] args2 = new Object[4];
					args2[0] = nib.getId();
					args2[1] = wave.getData();
					args2[2] = wave.getFlag();
					args2[3] = id2++;
					argsD.add(args2);
				}
				sqls.put(sqlD, argsD);
			}
			SqlUtils.set(context, sqls);
			if (recordId > 0) {
				setSync(context, tblName, userId, id, 2, recordId);
			}
		}
	}

	/**
	 * Same two-path query as findEcgsByUserId, filtered and ordered by endTime.
	 */
	public static List<Nib> findNibsByUserId(Context context, int userId,
			String beginTime, String endTime) {
		List<Nib> list = null;
		String sql;
		List<Map<String, String>> maps;
		boolean reverseSort = false;
		if (!Utils.isEmpty(beginTime) && !Utils.isEmpty(endTime)) {
			sql = NIB_SELECT + " where userId=? and endTime>=? and endTime<? order by endTime";
			maps = SqlUtils.list(context, sql, new String[] {
					String.valueOf(userId), beginTime, endTime });
		} else {
			sql = NIB_SELECT + " where userId=? order by endTime desc limit 0,10";
			maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			reverseSort = true;
		}
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<Nib>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				Nib nib = mapToNib(map);
				if (nib != null)
					list.add(nib);
			}
			if (reverseSort)
				list = Utils.reverseList(list);
		}
		return list;
	}

	/**
	 * Uses the same request code as uploadHeartRate and sends the systolic and diastolic values
	 * with the stored end time as the measurement date.
	 */
	public static void uploadNib(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Nib nib = getNibById(context, id);
		if (nib != null) {
			Device device = getDeviceById(context, nib.getDeviceId());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int userId = nib.getUserId();
			params.add(new BasicNameValuePair("clienttype", "1"));
			params.add(new BasicNameValuePair("act", "getdata"));
			params.add(new BasicNameValuePair("code", "bpdata"));
			User user = getUserById(context, userId);
			String token = user.getPhone();
			token = MD5.encrypt(token);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
			params.add(new BasicNameValuePair("devicesn", device.getAddress()));
			params.add(new BasicNameValuePair("devicetype", device.getName()));
			params.add(new BasicNameValuePair("measurementdate", nib
					.getEndTime()));
			params.add(new BasicNameValuePair("sbp", String.valueOf(nib
					.getSys())));
			params.add(new BasicNameValuePair("dbp", String.valueOf(nib
					.getDia())));
			// The pulse field is what goes out as heartrate; the stored hr column is not sent.
			params.add(new BasicNameValuePair("heartrate", String.valueOf(nib
					.getPulse())));
			params.add(new BasicNameValuePair("hrdesc", nib.getHrDesc()));
			List<NibWave> waves = nib.getWaves();
			if (waves != null && waves.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (Iterator<NibWave> it = waves.iterator(); it.hasNext();) {
					NibWave wave = it.next();
					if (sb.length() > 0)
						sb.append(",");
					sb.append(String.valueOf(wave.getData()));
				}
				if (sb.length() > 0)
					params.add(new BasicNameValuePair("pulsepoints", sb
							.toString()));
			}
			uploadData(context, "Nib", userId, tips, id, params, listener);
		}
	}

	private static Msg mapToMsg(Map<String, String> map) {
		Msg msg = null;
		if (map != null) {
			msg = new Msg();
			msg.setId(Integer.parseInt(map.get("id")));
			msg.setDocId(Integer.parseInt(map.get("docId")));
			msg.setMemId(Integer.parseInt(map.get("memId")));
			msg.setUserId(Integer.parseInt(map.get("userId")));
			msg.setMessage(map.get("message"));
			msg.setStat(Integer.parseInt(map.get("stat")));
			msg.setDocStat(Integer.parseInt(map.get("docStat")));
			msg.setTime(map.get("time"));
			msg.setSync(Integer.parseInt(map.get("sync")));
			msg.setRecordId(Integer.parseInt(map.get("recordId")));
		}
		return msg;
	}

	public static Msg getMsgById(Context context, int msgId) {
		String sql = MSG_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(msgId) });
		return mapToMsg(map);
	}

	/**
	 * Same insert-once flow as setBandActivity, with ids taken from the Msg counter. The value
	 * passed to setSync as its user argument is memId, but setSync selects the row by local id
	 * only.
	 */
	public static void setMsg(Context context, Msg msg) {
		int recordId = msg.getRecordId();
		String tblName = "Msg";
		if (!hasExist(context, recordId, tblName)) {
			String sql;
			Object[] args = new Object[10];
			args[0] = msg.getDocId();
			args[1] = msg.getMemId();
			args[2] = msg.getUserId();
			args[3] = msg.getMessage();
			args[4] = msg.getStat();
			args[5] = msg.getDocStat();
			args[6] = msg.getTime();
			args[7] = msg.getSync();
			args[8] = msg.getRecordId();
			sql = MSG_INSERT;
			int id = getNextId(context, "Msg", 1);
			msg.setId(id);
			args[9] = msg.getId();
			SqlUtils.set(context, sql, args);
			if (recordId > 0) {
				setSync(context, tblName, msg.getMemId(), id, 2, recordId);
			}
		}
	}

	/**
	 * Only the user, doctor id and message text are sent. After a successful upload, uploadData
	 * writes the returned recordid onto the local message row, which moves it from the recordId =
	 * 0 group to the recordId > 0 group in findAllMsgsByUserId.
	 */
	public static void uploadMsg(final Context context, final String tips,
			final int id, final HttpUtilListener listener) {
		Msg msg = getMsgById(context, id);
		if (msg != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int userId = msg.getUserId();
			params.add(new BasicNameValuePair("clienttype", "1"));
			params.add(new BasicNameValuePair("act", "getdata"));
			params.add(new BasicNameValuePair("code", "sendmess"));
			User user = getUserById(context, userId);
			String token = user.getPhone();
			token = MD5.encrypt(token);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
			params.add(new BasicNameValuePair("docid", String.valueOf(msg
					.getDocId())));
			params.add(new BasicNameValuePair("message", msg.getMessage()));
			uploadData(context, "Msg", userId, tips, id, params, listener);
		}
	}

	/**
	 * Filters on the userId column, whereas findAllMsgsByUserId and findNewMsgsCntByUserId filter
	 * on memId.
	 */
	public static List<Msg> findMsgsByUserId(Context context, int userId,
			String beginTime, String endTime) {
		List<Msg> list = null;
		String sql;
		List<Map<String, String>> maps;
		boolean reverseSort = false;
		if (!Utils.isEmpty(beginTime) && !Utils.isEmpty(endTime)) {
			sql = MSG_SELECT + " where userId=? and time>=? and time<? order by time";
			maps = SqlUtils.list(context, sql, new String[] {
					String.valueOf(userId), beginTime, endTime });
		} else {
			sql = MSG_SELECT + " where userId=? order by time desc limit 0,10";
			maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(userId) });
			reverseSort = true;
		}
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<Msg>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				Msg msg = mapToMsg(map);
				if (msg != null)
					list.add(msg);
			}
			if (reverseSort)
				list = Utils.reverseList(list);
		}
		return list;
	}

	/**
	 * Returns all messages for memId in two parts: first those with a server recordId, in recordId
	 * then id order, then local-only ones (recordId 0) in id order. It never returns null; with no
	 * messages the list is empty.
	 */
	public static List<Msg> findAllMsgsByUserId(Context context, int memId) {
		List<Msg> list = new ArrayList<Msg>();
		{
			String sql = MSG_SELECT + " where memId=? and recordId>0 order by recordId,id";
			List<Map<String, String>> maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(memId) });
			if (maps != null && maps.size() > 0) {
				for (Iterator<Map<String, String>> it = maps.iterator(); it
						.hasNext();) {
					Map<String, String> map = it.next();
					Msg msg = mapToMsg(map);
					if (msg != null)
						list.add(msg);
				}
			}
		}
		{
			String sql = MSG_SELECT + " where memId=? and recordId=0 order by id";
			List<Map<String, String>> maps = SqlUtils.list(context, sql,
					new String[] { String.valueOf(memId) });
			if (maps != null && maps.size() > 0) {
				for (Iterator<Map<String, String>> it = maps.iterator(); it
						.hasNext();) {
					Map<String, String> map = it.next();
					Msg msg = mapToMsg(map);
					if (msg != null)
						list.add(msg);
				}
			}
		}
		return list;
	}

	/**
	 * Counts messages for memId whose stat is 0. downloadSave forces stat 0 on messages whose
	 * docid equals userid, so those are the downloaded messages that count here.
	 */
	public static int findNewMsgsCntByUserId(Context context, int memId) {
		int count = 0;
		String sql = MSG_SELECT + " where memId=? and stat=?";
		List<Map<String, String>> maps = SqlUtils.list(context, sql,
				new String[] { String.valueOf(memId), "0" });
		if (maps != null && maps.size() > 0) {
			count = maps.size();
		}
		return count;
	}

	/**
	 * Returns null for a null map; type is kept as text, while id, userId and level must hold
	 * integer text.
	 */
	private static LastData mapToLastData(Map<String, String> map) {
		LastData lastData = null;
		if (map != null) {
			lastData = new LastData();
			lastData.setId(Integer.parseInt(map.get("id")));
			lastData.setUserId(Integer.parseInt(map.get("userId")));
			lastData.setType(map.get("type"));
			lastData.setTypeName(map.get("typeName"));
			lastData.setLevel(Integer.parseInt(map.get("level")));
			lastData.setLevelName(map.get("levelName"));
			lastData.setValue(map.get("value"));
			lastData.setDesc(map.get("desc"));
			lastData.setTime(map.get("time"));
		}
		return lastData;
	}

	public static LastData getLastDataById(Context context, int lastDataId) {
		String sql = LASTDATA_SELECT + " where id = ?";
		Map<String, String> map = SqlUtils.get(context, sql,
				new String[] { String.valueOf(lastDataId) });
		return mapToLastData(map);
	}

	/**
	 * Always inserts a new row with an id from the LastData counter. It does no existence check,
	 * so calling it twice with the same values stores two rows.
	 */
	public static void setLastData(Context context, LastData lastData) {
		String sql;
		Object[] args = new Object[9];
		args[0] = lastData.getUserId();
		args[1] = lastData.getType();
		args[2] = lastData.getTypeName();
		args[3] = lastData.getLevel();
		args[4] = lastData.getLevelName();
		args[5] = lastData.getValue();
		args[6] = lastData.getDesc();
		args[7] = lastData.getTime();
		sql = LASTDATA_INSERT;
		int id = getNextId(context, "LastData", 1);
		lastData.setId(id);
		args[8] = lastData.getId();
		SqlUtils.set(context, sql, args);
	}

	/**
	 * Returns every LastData row for the user in insertion id order, or null when there are none.
	 */
	public static List<LastData> findLastDatasByUserId(Context context,
			int userId) {
		List<LastData> list = null;
		String sql = LASTDATA_SELECT + " where userId=? order by id";
		List<Map<String, String>> maps = SqlUtils.list(context, sql,
				new String[] { String.valueOf(userId) });
		if (maps != null && maps.size() > 0) {
			list = new ArrayList<LastData>();
			for (Iterator<Map<String, String>> it = maps.iterator(); it
					.hasNext();) {
				Map<String, String> map = it.next();
				LastData lastData = mapToLastData(map);
				if (lastData != null)
					list.add(lastData);
			}
		}
		return list;
	}

	/**
	 * Routes an upload to the matching upload* method by exact, case-sensitive table name. Any
	 * other name does nothing, and the listener is not called.
	 */
	public static void syncData(Context context, String tips, String tblName,
			int id, HttpUtilListener listener) {
		if (tblName.equals("Temp")) {
			uploadTemp(context, tips, id, listener);
		} else if (tblName.equals("Glu")) {
			uploadGlu(context, tips, id, listener);
		} else if (tblName.equals("Urine")) {
			uploadUrine(context, tips, id, listener);
		} else if (tblName.equals("SpO2")) {
			uploadSpO2(context, tips, id, listener);
		} else if (tblName.equals("Ecg")) {
			uploadEcg(context, tips, id, listener);
		} else if (tblName.equals("Nib")) {
			uploadNib(context, tips, id, listener);
		} else if (tblName.equals("Msg")) {
			uploadMsg(context, tips, id, listener);
		} else if (tblName.equals("Activity")) {
			uploadBandActivity(context, tips, id, listener);
		} else if (tblName.equals("Scale")) {
			uploadScale(context, tips, id, listener);
		}
	}

	/**
	 * Requests server records for one table and user that are newer than the stored LastID value,
	 * saves them through downloadSave, and reports the number received as a string through
	 * onFinish.
	 */
	public static void downloadData(final Context context, final String tips,
			final String tblName, final int userId, final String typeId,
			final HttpUtilListener listener) {
		int recordId = getRecordId(context, tblName, userId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("clienttype", "1"));
		params.add(new BasicNameValuePair("act", "getdata"));
		// Messages use their own request code and send no typeid; every other table sends typeId
		// to choose the record kind.
		if (tblName.equals("Msg")) {
			params.add(new BasicNameValuePair("code", "getmess"));
		} else {
			params.add(new BasicNameValuePair("code", "getdatalist"));
			params.add(new BasicNameValuePair("typeid", String.valueOf(typeId)));
		}
		User user = getUserById(context, userId);
		String token = user.getPhone();
		token = MD5.encrypt(token);
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
		// lastid is 0 on the first download, so the request then starts from the first server
		// record.
		params.add(new BasicNameValuePair("lastid", String.valueOf(recordId)));
		HttpUtil.doPost(context, "", "", params, new HttpUtilListener() {
			@Override
			public void onFinish(String response) {
				JSONObject obj = null;
				boolean success = false;
				try {
					if (!Utils.isEmpty(response)) {
						obj = new JSONObject(response);
						success = obj.getBoolean("success");
					}
					// The count reported is the length of the list received, including entries
					// that hasExist skipped because they were already stored.
					if (success && obj != null) {
						int cnt = downloadSave(context, obj, tblName, userId);
						if (listener != null)
							listener.onFinish(String.valueOf(cnt));
					} else {
						Log.d("DbHelper", "服务端数据：" + response);
						if (!Utils.isEmpty(tips))
							Utils.alert(context, "提示", tips + "失败");
						if (listener != null)
							listener.onError(new Exception(tips + "失败"));
					}
				} catch (Exception ex) {
					// This catch covers any exception from downloadSave, such as a missing JSON
					// key or a field that is not a number. Rows saved before the failure stay in
					// the table, but LastID is not advanced. The next download therefore asks from
					// the old lastid again, and hasExist skips the rows that were already stored.
					Log.e("DbHelper", "服务端错误：" + ex.getMessage(), ex);
					if (!Utils.isEmpty(tips))
						Utils.alert(context, "提示", tips + "失败");
					if (listener != null)
						listener.onError(new Exception(tips + "失败"));
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e("DbHelper", "服务端错误：" + e.getMessage(), e);
				if (!Utils.isConnectError(e) && !Utils.isEmpty(tips))
					Utils.alert(context, "提示", tips + "失败");
				if (listener != null)
					listener.onError(new Exception(tips + "失败"));
			}
		});
	}

	/**
	 * Converts each entry of the server's list into the local entity for tblName and stores it
	 * through the matching set method, which skips recordIds that are already present. It tracks
	 * the largest recordId seen and stores it in LastID only after every entry has been processed.
	 * Any missing key or parse failure throws out of the method before LastID is written.
	 */
	private static int downloadSave(Context context, JSONObject obj,
			String tblName, int userId) throws Exception {
		int cnt = 0;
		// getJSONArray throws JSONException when the response has no list key, so a successful
		// response without list is reported as a failure by downloadData.
		JSONArray list = obj.getJSONArray("list");

		if (list != null && list.length() > 0) {
			cnt = list.length();
			int maxRecordId = 0;
			// Message entries carry their server id under id, while every other table reads
			// recordid.
			if (tblName.equals("Msg")) {
				for (int i = 0; i < list.length(); i++) {
					obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("id"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Msg msg = new Msg();
					msg.setId(0);
					msg.setSync(0);
					int docid = Integer.parseInt(obj.getString("docid"));
					int memid = Integer.parseInt(obj.getString("memid"));
					int userid = Integer.parseInt(obj.getString("userid"));
					msg.setDocId(docid);
					msg.setMemId(memid);
					msg.setUserId(userid);
					msg.setMessage(obj.getString("message"));
					int stat = Integer.parseInt(obj.getString("stat"));
					if (docid == userid) { // counted as a new message
						stat = 0;
					}
					msg.setStat(stat);
					msg.setDocStat(Integer.parseInt(obj.getString("docstat")));
					msg.setTime(obj.getString("inputtime"));
					msg.setRecordId(recordId);
					// Each downloaded message is stored with sync 0 and its server recordId, and
					// setMsg then marks it sync 2.
					setMsg(context, msg);
				}
			} else if (tblName.equals("Temp")) {
				for (int i = 0; i < list.length(); i++) {
					obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Temp temp = new Temp();
					temp.setId(0);
					temp.setSync(0);
					temp.setUserId(Integer.parseInt(obj.getString("userid")));
					// Downloaded measurements carry no device, so every branch except messages
					// stores deviceId 1.
					temp.setDeviceId(1);
					// The value is scaled to tenths and truncated by the int cast: 36.5 becomes
					// 365.
					float temp0 = Float.parseFloat(obj.getString("cevalue")) * 10;
					temp.setTemp((int) temp0);
					temp.setResult(Integer.parseInt(obj.getString("celevel")));
					temp.setResultDesc(obj.getString("celevelname"));
					temp.setTime(obj.getString("inputtime"));
					temp.setRecordId(recordId);
					setTemp(context, temp);
				}
			} else if (tblName.equals("Glu")) {
				for (int i = 0; i < list.length(); i++) {
					obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Glu glu = new Glu();
					glu.setId(0);
					glu.setSync(0);
					glu.setUserId(Integer.parseInt(obj.getString("userid")));
					glu.setDeviceId(1);
					float gluvalue = Float.parseFloat(obj.getString("cevalue")) * 10;
					glu.setGlu((int) gluvalue);
					// The meal-timing code is optional; when it is absent or empty it defaults to
					// 1. The switch maps codes 1 to 3 to fixed labels and any other code to a
					// fourth label, while the numeric code itself is stored unchanged as type.
					String desc = "";
					try {
						desc = obj.getString("cevalue2");
					} catch (Exception e) {
					}
					if (Utils.isEmpty(desc))
						desc = "1";
					int type = Integer.parseInt(desc);
					switch (type) {
					case 1:
						desc = "餐前";
						break;
					case 2:
						desc = "餐后";
						break;
					case 3:
						desc = "空腹";
						break;
					default:
						desc = "睡前";
						break;
					}
					glu.setType(type);
					glu.setTypeDesc(desc);
					glu.setResult(Integer.parseInt(obj.getString("celevel")));
					glu.setResultDesc(obj.getString("celevelname"));
					glu.setTime(obj.getString("inputtime"));
					glu.setRecordId(recordId);
					setGlu(context, glu);
				}
			} else if (tblName.equals("Urine")) {
				for (int i = 0; i < list.length(); i++) {
					obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Urine urine = new Urine();
					urine.setId(0);
					urine.setSync(0);
					urine.setUserId(Integer.parseInt(obj.getString("userid")));
					urine.setDeviceId(1);
					urine.setLeu(Integer.parseInt(obj.getString("leu")));
					urine.setNit(Integer.parseInt(obj.getString("nit")));
					urine.setUbg(Integer.parseInt(obj.getString("ubg")));
					urine.setPro(Integer.parseInt(obj.getString("pro")));
					urine.setPh(Integer.parseInt(obj.getString("ph")));
					urine.setBld(Integer.parseInt(obj.getString("bld")));
					urine.setSg(Integer.parseInt(obj.getString("sg")));
					urine.setKet(Integer.parseInt(obj.getString("ket")));
					urine.setBil(Integer.parseInt(obj.getString("bil")));
					urine.setGlu(Integer.parseInt(obj.getString("glu")));
					urine.setVc(Integer.parseInt(obj.getString("vc")));
					urine.setTime(obj.getString("inputtime"));
					urine.setRecordId(recordId);
					setUrine(context, urine);
				}
			} else if (tblName.equals("SpO2")) {
				for (int i = 0; i < list.length(); i++) {
					obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					SpO2 spo2 = new SpO2();
					spo2.setId(0);
					spo2.setSync(0);
					spo2.setUserId(Integer.parseInt(obj.getString("userid")));
					spo2.setDeviceId(1);
					// The server supplies only the oxygen value and its level name, so pulse, pi
					// and mode are stored as zero or empty.
					spo2.setSpo2(Integer.parseInt(obj.getString("cevalue")));
					spo2.setSpo2Desc(obj.getString("celevelname"));
					spo2.setPr(0);
					spo2.setPrDesc("");
					spo2.setPi(0);
					spo2.setMode(0);
					spo2.setModeDesc("");
					spo2.setTime(obj.getString("inputtime"));
					spo2.setRecordId(recordId);
					setSpO2(context, spo2);
				}
			} else if (tblName.equals("Ecg")) {
				for (int i = 0; i < list.length(); i++) {
					obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Ecg ecg = new Ecg();
					ecg.setId(0);
					ecg.setSync(0);
					ecg.setUserId(Integer.parseInt(obj.getString("userid")));
					ecg.setDeviceId(1);
					ecg.setHr(Integer.parseInt(obj.getString("cevalue")));
					ecg.setResult(Integer.parseInt(obj.getString("celevel")));
					ecg.setResultDesc(obj.getString("celevelname"));
					// The server gives a single time, so it is used as both begin and end time;
					// this matters because the ECG finders filter on endTime.
					ecg.setBeginTime(obj.getString("inputtime"));
					ecg.setEndTime(obj.getString("inputtime"));
					ecg.setRecordId(recordId);
					setEcg(context, ecg);
				}
			} else if (tblName.equals("Nib")) {
				for (int i = 0; i < list.length(); i++) {
					obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Nib nib = new Nib();
					nib.setId(0);
					nib.setSync(0);
					nib.setUserId(Integer.parseInt(obj.getString("userid")));
					nib.setDeviceId(1);
					nib.setHr(0);
					nib.setHrDesc(obj.getString("hrdesc"));
					// The server's heartrate goes into pulse, which is the field uploadNib sends
					// back as heartrate, while hr is set to 0.
					nib.setPulse(Integer.parseInt(obj.getString("heartrate")));
					nib.setMap(0);
					nib.setSys(Integer.parseInt(obj.getString("cevalue")));
					nib.setDia(Integer.parseInt(obj.getString("cevalue2")));
					nib.setGrade(Integer.parseInt(obj.getString("celevel")));
					nib.setGradeDesc(obj.getString("celevelname"));
					nib.setBeginTime(obj.getString("inputtime"));
					nib.setEndTime(obj.getString("inputtime"));
					nib.setRecordId(recordId);
					setNib(context, nib);
				}
			} else if (tblName.equals("Activity")) {
				for (int i = 0; i < list.length(); i++) {
					obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					BandActivity ba = new BandActivity();
					ba.setId(0);
					ba.setSync(0);
					ba.setUserId(Integer.parseInt(obj.getString("userid")));
					ba.setDeviceId(1);
					ba.setGoal(Integer.parseInt(obj
							.getString("dailywalkinggoal")));
					ba.setSteps(Integer.parseInt(obj.getString("steps")));
					double calories = Double.parseDouble(obj
							.getString("calories"));
					// Calories arrive as a decimal and are rounded to the nearest integer: 120.6
					// becomes 121.
					ba.setCalories((int) Math.round(calories));
					double distance = Double.parseDouble(obj
							.getString("distance"));// 单位：公里
					// Kilometres are converted to metres and truncated: 2.5 becomes 2500.
					ba.setDistance((int) (distance * 1000));// 单位：米
					ba.setDuration(Integer.parseInt(obj
							.getString("exercisetime")));
					ba.setBattery(100);
					int sleepstatus = Integer.parseInt(obj
							.getString("sleepstatus"));
					int exerciseintensitylevel = Integer.parseInt(obj
							.getString("exerciseintensitylevel"));
					// Rebuilds the activity type from the two server flags using the inverse of
					// uploadBandActivity's mapping: sleep with intensity gives 22, sleep alone 21,
					// intensity alone 12, neither 11. No downloaded activity gets a type of 10 or
					// below, which uploadBandActivity would skip.
					int type;
					if (sleepstatus == 1) {
						if (exerciseintensitylevel == 1) {
							type = 22;
						} else {
							type = 21;
						}
					} else {
						if (exerciseintensitylevel == 1) {
							type = 12;
						} else {
							type = 11;
						}
					}
					ba.setType(type);
					ba.setDesc(obj.getString("meno"));
					ba.setBeginTime(obj.getString("inputtime"));
					ba.setEndTime(obj.getString("updatetime"));
					ba.setRecordId(recordId);
					setBandActivity(context, ba);
				}
			} else if (tblName.equals("Scale")) {
				// The user row is read once before the loop, because every weight entry derives
				// BMI from that user's stored height.
				User user = getUserById(context, userId);
				for (int i = 0; i < list.length(); i++) {
					obj = list.getJSONObject(i);
					int recordId = Integer.parseInt(obj.getString("recordid"));
					if (recordId > maxRecordId) {
						maxRecordId = recordId;
					}
					Scale scale = new Scale();
					scale.setId(0);
					scale.setSync(0);
					// The user id comes from the method argument, not from the JSON entry as in
					// the other branches.
					scale.setUserId(userId);
					scale.setDeviceId(1);
					int height = Utils.getUserHeight(user);
					scale.setHeight(height);
					double weight = obj.getDouble("cevalue");
					scale.setWeight((int) (weight * 10));
					// Weight is scaled to tenths before the BMI calculation, the same unit the
					// Scale row stores, and the level and its description are derived from the
					// resulting BMI through Utils.
					int bmi = Utils.calcUserBmi((int) (weight * 10), height);
					scale.setBmi(bmi);
					int result = Utils.getBmiLevel(bmi);
					scale.setResult(result);
					String resultDesc = Utils.getBmiLevelDesc(bmi);
					scale.setResultDesc(resultDesc);
					scale.setTime(obj.getString("inputtime"));
					scale.setRecordId(recordId);
					setScale(context, scale);
				}
			}
			// LastID is written only when at least one entry had a positive id. It holds the
			// largest id seen, which may be one that was skipped as already stored.
			if (!Utils.isEmpty(tblName) && maxRecordId > 0) {
				setLastId(context, tblName, userId, maxRecordId);
			}
		}
		return cnt;
	}
}
