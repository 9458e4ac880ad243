/*
 * Static helpers shared across the app: server reply and network error checks, mapping server user
 * JSON to User, login and cache-directory preferences, date building and formatting, user defaults
 * and BMI, band and urine display text, and hex and binary conversion. The cache directory is the
 * one piece of shared state: setFileDir writes it to Const.FILE_DIR and to the fileDir preference,
 * and toFileName, cacheSize and clearFiles read it back. Date formatters are created per call, and
 * the other methods keep no state of their own.
 */
package com.jalribex.fma.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.jalribex.fma.entity.Urine;
import com.jalribex.fma.entity.User;

import java.io.File;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/**
 * 描 述：公用方法
 */
public class Utils {

	private static final String TAG = "Utils";

	// 用户资料缺省值：身高(厘米)、体重(公斤)、每日步数目标
	public static final int DEFAULT_HEIGHT = 170;
	public static final int DEFAULT_WEIGHT = 60;
	public static final int DEFAULT_STEPS_GOAL = 10000;

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// 提示框
	public static void alert(Context context, String title, String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton("确定", null);
			builder.show();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	// 标题栏左上角显示返回按钮
	public static void setTitleBar(Activity activity) {
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	public static void setActivityTitle(Activity activity, String title) {
		activity.setTitle(title);
	}

	/**
	 * 解析服务端返回：{"success":..,"error_msg":..,其它数据}，obj为整个对象
	 */
	public static HttpResult isSuccess(String json) throws Exception {
		// These defaults cover a null or empty reply: success false, empty message, null obj. A
		// non-empty string that is not a JSON object makes the JSONObject constructor throw.
		HttpResult ret = new HttpResult();
		ret.success = false;
		ret.msg = "";
		ret.obj = null;
		if (!isEmpty(json)) {
			JSONObject obj = new JSONObject(json);
			ret.success = obj.optBoolean("success", false);
			ret.msg = obj.optString("error_msg", "");
			ret.obj = obj;
		}
		return ret;
	}

	// 是否为连接不上服务器（或超时）的错误
	public static boolean isConnectError(Exception e) {
		Throwable t = e;
		// Walks the whole cause chain, so a wrapped timeout still counts; for example a
		// RuntimeException caused by a SocketTimeoutException returns true.
		while (t != null) {
			if (t instanceof ConnectException || t instanceof ConnectTimeoutException
					|| t instanceof SocketTimeoutException || t instanceof UnknownHostException
					|| t instanceof NoRouteToHostException) {
				return true;
			}
			t = t.getCause();
		}
		return false;
	}

	/**
	 * 当前网络类型，没有网络返回-1
	 */
	public static int getNetworkType(Context context) {
		int type = -1;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			// A network that exists but is not connected also yields -1.
			if (info != null && info.isConnected()) {
				type = info.getType();
			}
		}
		return type;
	}

	public static String getNetworkTypeName(int type) {
		// Any unlisted type, including -1 from getNetworkType, falls back to the generic name.
		switch (type) {
		case ConnectivityManager.TYPE_WIFI:
			return "WIFI";
		case ConnectivityManager.TYPE_MOBILE:
			return "移动网络";
		case ConnectivityManager.TYPE_ETHERNET:
			return "有线网络";
		default:
			return "网络";
		}
	}

	/**
	 * 服务端用户信息 -> User，masterUserId为家庭成员所属的账号
	 */
	public static User uiToUser(JSONObject ui, int masterUserId) {
		User user = new User();
		user.setId(ui.optInt("userid", 0));
		user.setName(ui.optString("truename", ""));
		user.setPhone(ui.optString("phone", ""));
		String sex = ui.optString("sex", "0");
		// Only "1" or "女" give female; anything else, including the default "0" when the field is
		// absent, gives male.
		user.setSex(sex.equals("1") || sex.equals("女") ? "女" : "男");
		user.setBirthday(ui.optString("birthday", ""));
		user.setCardNo(ui.optString("poscode", ""));
		String headIcon = ui.optString("headicon", "");
		// Server paths beginning with a slash are made absolute with the host; full URLs and empty
		// values pass through unchanged.
		if (headIcon.startsWith("/"))
			headIcon = Const.SERVER_HOST + headIcon;
		user.setHeadIcon(headIcon);
		user.setUserId(masterUserId);
		user.setDoctorId(ui.optInt("doctorid", 0));
		user.setAreaId(ui.optInt("areaid", 0));
		user.setGroupId(ui.optInt("groupid", 0));
		user.setGroupName(ui.optString("groupname", ""));
		user.setMemNum(ui.optInt("memnum", 0));
		user.setHeight(ui.optInt("height", 0));
		user.setWeight(ui.optInt("weight", 0));
		user.setStepsGoal(ui.optInt("stepsgoal", 0));
		// Device addresses and the sync flag are not taken from the server and always start empty
		// and 0.
		user.setBandAddress("");
		user.setScaleAddress("");
		user.setSync(0);
		return user;
	}

	// 注销：清除登录信息，保留登录名
	public static void logout(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("userId");
		editor.remove("doctorId");
		editor.remove("userName");
		editor.commit();
	}

	// 设置缓存文件目录
	public static void setFileDir(Context context, SharedPreferences pref) {
		// getExternalCacheDir returns null when external storage is unavailable, so the internal
		// cache is used instead.
		File dir = context.getExternalCacheDir();
		if (dir == null)
			dir = context.getCacheDir();
		String fileDir = dir.getAbsolutePath();
		new File(fileDir).mkdirs();
		// Both the static field and the preference are written, so toFileName sees the directory
		// in this process and fileDir can read it from the preference.
		Const.FILE_DIR = fileDir;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("fileDir", fileDir);
		editor.commit();
	}

	/**
	 * 网络路径 -> 本地文件名（缓存目录下）
	 */
	public static String toFileName(String urlPath) {
		String fileDir = Const.FILE_DIR;
		if (isEmpty(fileDir))
			fileDir = System.getProperty("java.io.tmpdir");
		// A leading slash is added when missing, so "img/a.png" and "/img/a.png" both map to
		// FILE_DIR + "/img/a.png"; with no directory set, the JVM temp directory is used.
		if (!urlPath.startsWith("/"))
			urlPath = "/" + urlPath;
		return fileDir + urlPath;
	}

	private static File fileDir(SharedPreferences pref) {
		// The saved preference wins; Const.FILE_DIR is only the fallback when none was saved.
		String fileDir = pref.getString("fileDir", Const.FILE_DIR);
		if (isEmpty(fileDir))
			return null;
		return new File(fileDir);
	}

	// 缓存大小（字节）
	public static BigInteger cacheSize(Context context, SharedPreferences pref) {
		File dir = fileDir(pref);
		if (dir == null || !dir.isDirectory())
			return BigInteger.ZERO;
		return FileUtils.sizeOfDirectoryAsBigInteger(dir);
	}

	// 清除缓存
	public static void clearFiles(Context context, SharedPreferences pref) {
		File dir = fileDir(pref);
		if (dir != null && dir.isDirectory()) {
			try {
				// cleanDirectory deletes the contents but keeps the directory itself, so later
				// downloads can write into it without recreating it.
				FileUtils.cleanDirectory(dir);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
	}

	// 文件在服务端的修改日期比本地记录的新
	public static boolean hasModified(SharedPreferences pref, String fileName, Date lastModifiedDate) {
		if (lastModifiedDate == null)
			return false;
		// A file never recorded reads as 0, so any real date counts as modified; a null date is
		// treated as unmodified.
		long time0 = pref.getLong("modified:" + fileName, 0);
		return lastModifiedDate.getTime() > time0;
	}

	public static void setModified(SharedPreferences pref, String fileName, Date lastModifiedDate) {
		// Timestamps are stored per file under "modified:" plus the file name, the key hasModified
		// reads.
		if (lastModifiedDate != null) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("modified:" + fileName, lastModifiedDate.getTime());
			editor.commit();
		}
	}

	// ---- 日期 ----

	public static Date Now() {
		return new Date();
	}

	public static String formatDate(Date date) {
		// A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
		return new SimpleDateFormat(Const.DATE_FORMAT, Locale.CHINA).format(date);
	}

	public static String formatDateTime(Date date) {
		return new SimpleDateFormat(Const.DATETIME_FORMAT, Locale.CHINA).format(date);
	}

	// 日期范围，如 2024-09-01至2024-09-10
	public static String formatDate2(Date date1, Date date2) {
		return formatDate(date1) + "至" + formatDate(date2);
	}

	/**
	 * yyyy-MM-dd，不能识别返回null
	 */
	public static Date toDate(String s) {
		try {
			// Any failure, including a null string, returns null instead of throwing.
			return new SimpleDateFormat(Const.DATE_FORMAT, Locale.CHINA).parse(s);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * yyyy-MM-dd HH:mm:ss，不能识别返回null
	 */
	public static Date toDateTime(String s) {
		try {
			return new SimpleDateFormat(Const.DATETIME_FORMAT, Locale.CHINA).parse(s);
		} catch (Exception ex) {
			return null;
		}
	}

	// 当天零点
	public static Date toDate0(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar.MONTH is already 0-based, matching the month the overload expects.
		return toDate0(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * month从0开始（0-11）
	 */
	public static Date toDate0(int year, int month, int day) {
		return toDate0(year, month, day, 0, 0, 0);
	}

	public static Date toDate0(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, milliseconds included, so two calls with the same arguments
		// give equal Dates.
		c.clear();
		c.set(year, month, day, hour, minute, second);
		return c.getTime();
	}

	private static Date add(Date date, int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar.add carries into larger fields, so adding 1 day to the 31st of a month lands on
		// the 1st of the next.
		c.add(field, amount);
		return c.getTime();
	}

	public static Date addDays(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date addHours(Date date, int hours) {
		return add(date, Calendar.HOUR_OF_DAY, hours);
	}

	public static Date addMonths(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	// 倒序的新列表
	public static <T> List<T> reverseList(List<T> list) {
		List<T> list2 = new ArrayList<T>();
		for (int i = list.size() - 1; i >= 0; i--) {
			list2.add(list.get(i));
		}
		return list2;
	}

	// ---- 用户资料 ----

	public static int getUserHeight(User user) {
		// Zero or negative stored values count as unset and give the defaults.
		if (user != null && user.getHeight() > 0)
			return user.getHeight();
		return DEFAULT_HEIGHT;
	}

	public static int getUserWeight(User user) {
		if (user != null && user.getWeight() > 0)
			return user.getWeight();
		return DEFAULT_WEIGHT;
	}

	public static int getUserStepsGoal(User user) {
		if (user != null && user.getStepsGoal() > 0)
			return user.getStepsGoal();
		return DEFAULT_STEPS_GOAL;
	}

	/**
	 * BMI(×10) = 体重(0.1公斤) / 身高(米)²，如 700, 170 -> 242 (24.2)
	 */
	public static int calcUserBmi(int weight, int height) {
		// Guards the division, which would give infinity for a height of 0.
		if (height <= 0)
			return 0;
		// Dividing by the height in centimetres squared and multiplying by 10000 converts to
		// metres; e.g. 600 and 160 give 6000000 / 25600 = 234.4, rounded to 234.
		return (int) Math.round(weight * 10000.0d / (height * height));
	}

	/**
	 * BMI等级：0 偏瘦(<18.5)，1 正常(18.5-23.9)，2 超重(24-27.9)，3 肥胖(>=28)
	 */
	public static int getBmiLevel(int bmi) {
		// Thresholds work on the ×10 value, so 239 is still level 1 and 240 is level 2.
		if (bmi < 185)
			return 0;
		if (bmi < 240)
			return 1;
		if (bmi < 280)
			return 2;
		return 3;
	}

	public static String getBmiLevelDesc(int bmi) {
		switch (getBmiLevel(bmi)) {
		case 0:
			return "偏瘦";
		case 1:
			return "正常";
		case 2:
			return "超重";
		default:
			return "肥胖";
		}
	}

	// ---- 手环 ----

	// 距离：米 -> 显示文字
	public static String convertDistances(int distance) {
		// Under 1000 metres the exact count is shown; from 1000 up it is kilometres to two places,
		// e.g. 1500 gives 1.50公里.
		if (distance < 1000)
			return distance + "米";
		return String.format(Locale.CHINA, "%.2f公里", distance / 1000.0d);
	}

	// 热量：卡 -> 千卡
	public static String convertCalories(int calories) {
		// E.g. 12500 becomes 12.5千卡.
		return String.format(Locale.CHINA, "%.1f千卡", calories / 1000.0d);
	}

	// 分钟 -> x小时y分
	public static String toHourAndMinute(int minutes) {
		int h = minutes / 60;
		int m = minutes % 60;
		// E.g. 135 gives 2小时15分 and 45 gives 45分; under an hour the hour part is left out.
		if (h > 0)
			return h + "小时" + m + "分";
		return m + "分";
	}

	// yyyy-MM-dd HH:mm:ss -> HH:mm
	public static String getHourAndMinute(String dateTime) {
		if (dateTime == null || dateTime.length() < 16)
			return "";
		// Characters 11 to 15 of the yyyy-MM-dd HH:mm:ss form are HH:mm; strings shorter than 16
		// characters give an empty string.
		return dateTime.substring(11, 16);
	}

	// 活动类型：11 步行，12 跑步，21 浅睡，22 深睡，其它为没带或没动
	public static String bandAcitivityDesc(int type) {
		switch (type) {
		case 11:
			return "步行";
		case 12:
			return "跑步";
		case 21:
			return "浅睡";
		case 22:
			return "深睡";
		case 10:
			return "清醒";
		default:
			return "未佩戴";
		}
	}

	// ---- 尿液分析 ----

	private static final String[] URINE_NEG = { "阴性(-)", "弱阳性(±)", "阳性(+1)", "阳性(+2)", "阳性(+3)", "阳性(+4)" };
	private static final String[] URINE_NIT = { "阴性(-)", "阳性(+)" };
	private static final String[] URINE_BIL = { "阴性(-)", "阳性(+1)", "阳性(+2)", "阳性(+3)" };
	private static final String[] URINE_UBG = { "正常", "阳性(+1)", "阳性(+2)", "阳性(+3)" };
	private static final String[] URINE_PH = { "5.0", "6.0", "6.5", "7.0", "7.5", "8.0", "8.5" };
	private static final String[] URINE_SG = { "1.000", "1.005", "1.010", "1.015", "1.020", "1.025", "1.030" };

	private static String[] urineDescs(String key) {
		if (key.equals("nit"))
			return URINE_NIT;
		if (key.equals("bil"))
			return URINE_BIL;
		if (key.equals("ubg"))
			return URINE_UBG;
		if (key.equals("ph"))
			return URINE_PH;
		if (key.equals("sg"))
			return URINE_SG;
		// leu, pro, bld, ket, glu, vc
		return URINE_NEG;
	}

	/**
	 * 检测项的文字，code为仪器的等级码
	 */
	public static String getUrineDesc(String key, int code) {
		String[] descs = urineDescs(key);
		// Codes outside the chosen table give 未知 rather than an index error.
		if (code < 0 || code >= descs.length)
			return "未知";
		return descs[code];
	}

	/**
	 * 检测项是否正常：pH 5.0-8.0，比重 1.005-1.030，其它为阴性（尿胆原为正常）
	 */
	public static boolean isUrineOk(String key, int code) {
		String[] descs = urineDescs(key);
		// An out-of-range code counts as abnormal, so setUrineDesc shows 未知 in red.
		if (code < 0 || code >= descs.length)
			return false;
		// For pH, codes 0 to 5 (5.0 to 8.0) are normal and 6 (8.5) is not; for specific gravity,
		// every code except 0 (1.000) is normal.
		if (key.equals("ph"))
			return code <= 5;
		if (key.equals("sg"))
			return code >= 1;
		return code == 0;
	}

	// 显示检测项，异常为红色
	public static void setUrineDesc(TextView tv, String key, int code) {
		tv.setText(getUrineDesc(key, code));
		tv.setTextColor(isUrineOk(key, code) ? Color.BLACK : Color.RED);
	}

	// 所有检测项都正常
	public static boolean isUrineOk(Urine urine) {
		// The && chain stops at the first abnormal item.
		return isUrineOk("leu", urine.getLeu()) && isUrineOk("nit", urine.getNit())
				&& isUrineOk("ubg", urine.getUbg()) && isUrineOk("pro", urine.getPro())
				&& isUrineOk("ph", urine.getPh()) && isUrineOk("bld", urine.getBld())
				&& isUrineOk("sg", urine.getSg()) && isUrineOk("ket", urine.getKet())
				&& isUrineOk("bil", urine.getBil()) && isUrineOk("glu", urine.getGlu())
				&& isUrineOk("vc", urine.getVc());
	}

	// ---- 十六进制/二进制 ----

	// 每字节两位大写十六进制，无分隔
	public static String bytesToHexString(byte[] bytes) {
		return bytesToHexString(bytes, bytes.length);
	}

	public static String bytesToHexString(byte[] bytes, int len) {
		StringBuilder sb = new StringBuilder();
		// len is capped at the array length, so a longer len just converts the whole array.
		for (int i = 0; i < len && i < bytes.length; i++) {
			sb.append(String.format("%02X", bytes[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 每字节8位：lowFirst为false时高位在前，为true时低位在前（第0个字符为bit0）
	 */
	public static String bytesToBinString(byte[] bytes, boolean lowFirst) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			for (int i = 0; i < 8; i++) {
				int bit = lowFirst ? i : 7 - i;
				// The shift sign-extends negative bytes, but only bits 0 to 7 are read; e.g. 0x01
				// gives 00000001, or 10000000 with lowFirst.
				sb.append(((b >> bit) & 1) == 1 ? '1' : '0');
			}
		}
		return sb.toString();
	}

	/**
	 * 一个字节的十六进制，withPrefix为true时如"0x09"
	 */
	public static String intToHexString(int value, boolean withPrefix) {
		// Only the low byte is kept, so 0x1FF gives ff.
		String s = String.format("%02x", value & 0xff);
		return withPrefix ? "0x" + s : s;
	}

	/**
	 * 空格分隔的字节（如"0x04 0x00 0x08 0x04"）之和的低8位，返回"0xNN"
	 */
	public static String calcCheckSum(String tokens) {
		byte[] bytes = hexStringToBytes(hexStringTrim(tokens));
		int sum = 0;
		for (byte b : bytes) {
			sum += b & 0xff;
		}
		// The sum is not reduced here; intToHexString masks it, e.g. "0xFF 0x02" sums to 0x101 and
		// yields "0x01", and "0x04 0x00 0x08 0x04" yields "0x10".
		return intToHexString(sum, true);
	}

	// 去掉空格和"0x"，得到连续的十六进制串
	public static String hexStringTrim(String s) {
		StringBuilder sb = new StringBuilder();
		// Trimming before splitting on whitespace runs means blank input yields an empty string.
		for (String token : s.trim().split("\\s+")) {
			if (token.startsWith("0x") || token.startsWith("0X"))
				token = token.substring(2);
			sb.append(token);
		}
		return sb.toString();
	}

	public static byte[] hexStringToBytes(String hex) {
		// An odd trailing digit is dropped, e.g. "ABC" gives the single byte 0xAB; non-hex pairs
		// make parseInt throw NumberFormatException.
		int len = hex.length() / 2;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
