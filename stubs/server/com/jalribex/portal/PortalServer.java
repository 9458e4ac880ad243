// Stand-in for the health portal the app talks to: JDK http server, data in memory, JDK classes only.
package com.jalribex.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PortalServer {

	/** the newest app version the portal offers: the app's own (Const.VERSION_A), so no update dialog */
	private static final String APP_VER = "2.1.3";
	private static final String FILE_PREFIX = "/hw/fileService/download/";
	private static final String FILE_SUFFIX = ".action";
	private static final int PAGE_SIZE = 20;
	private static final int GROUP_HOLDER = 1, GROUP_MEMBER = 2, GROUP_DOCTOR = 3;

	/** app table name -> getdatalist typeid (HeartRate is kept but never downloaded) */
	private static final String[] TABLES = { "Nib", "Glu", "Activity", "Scale", "SpO2", "Temp", "Ecg", "Urine", "HeartRate" };
	private static final String[] TYPE_TABLES = { null, "Nib", "Glu", "Activity", "Scale", "SpO2", "Temp", "Ecg", "Urine" };
	/** what makes two records of a table the same measurement, besides user and measurementdate */
	private static final Map<String, String[]> VALUE_FIELDS = new HashMap<>();
	static {
		VALUE_FIELDS.put("Temp", new String[] { "bodytemperature" });
		VALUE_FIELDS.put("SpO2", new String[] { "oxygen", "heartrate" });
		VALUE_FIELDS.put("Glu", new String[] { "glucosevalue", "timetype" });
		VALUE_FIELDS.put("Urine", new String[] { "leu", "nit", "ubg", "pro", "ph", "bld", "sg", "ket", "bil", "glu", "vc" });
		VALUE_FIELDS.put("Ecg", new String[] { "heartrate", "begindate" });
		VALUE_FIELDS.put("Nib", new String[] { "sbp", "dbp", "heartrate" });
		VALUE_FIELDS.put("HeartRate", new String[] { "heartrate" });
		VALUE_FIELDS.put("Activity", new String[] { "steps", "updatetime", "sleepstatus" });
		VALUE_FIELDS.put("Scale", new String[] { "weight" });
	}

	/** account holders, family members and doctors share one id space */
	private static class Account {
		int id;
		String phone = "", password, name = "", sex = "0", birthday = "", cardNo = "", headIcon;
		int masterId, doctorId, areaId, groupId = GROUP_HOLDER, height, weight, stepsGoal;
	}

	private final HttpServer http;
	private final ExecutorService executor;
	/**
	 * Accounts, files, SMS codes, records and messages are held only in these in-memory maps and
	 * nothing is written to disk, so everything a run stores is lost when the process ends.
	 */
	private final Map<Integer, Account> accounts = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final Map<String, List<Map<String, String>>> records = new HashMap<>();
	private final Map<String, Integer> lastRecordIds = new HashMap<>();
	private final List<Map<String, String>> messages = new ArrayList<>();
	private final Random random = new Random();
	private int lastAccountId = 1000;
	private int lastFileId = 0;

	private PortalServer(int port) throws Exception {
		for (String table : TABLES) {
			records.put(table, new ArrayList<>());
			lastRecordIds.put(table, 0);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "portal");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
	}

	public static PortalServer start(int port) {
		try {
			return new PortalServer(port);
		} catch (Exception ex) {
			throw new IllegalStateException("portal stand-in cannot start: " + ex.getMessage(), ex);
		}
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		PortalServer server = start(port);
		int doctorId = server.addDoctor("13900000000", "王医生");
		int userId = server.addAccount("13800000000", "张三", "123456");
		server.bindDoctor(userId, doctorId);
		System.out.println("health portal stand-in on " + server.getUrl()
				+ " (account 13800000000 / 123456, doctor 13900000000)");
	}

	// ---------------------------------------------------------------- the portal's own side

	/** an account holder; a phone already held gives back that account's id */
	public synchronized int addAccount(String phone, String name, String password) {
		Account a = findByPhone(phone, true);
		if (a != null)
			return a.id;
		a = newAccount(phone, name);
		a.password = password;
		return a.id;
	}

	public synchronized int addDoctor(String phone, String name) {
		Account a = newAccount(phone, name);
		a.groupId = GROUP_DOCTOR;
		return a.id;
	}

	public synchronized void bindDoctor(int userId, int doctorId) {
		accounts.get(userId).doctorId = doctorId;
	}

	/** the last code sent to that phone (what its owner would read), null if none */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	public synchronized void doctorWrites(int doctorId, int memberId, String message) {
		Map<String, String> m = newMessage(doctorId, memberId, doctorId, message);
		m.put("stat", "0");
		m.put("docstat", "1");
	}

	public synchronized List<Map<String, String>> records(String table) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> r : records.get(table))
			list.add(new LinkedHashMap<>(r));
		return list;
	}

	public synchronized int addRecord(String table, Map<String, String> fields) {
		return store(table, new LinkedHashMap<>(fields));
	}

	public synchronized List<Map<String, String>> messages() {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> m : messages)
			list.add(new LinkedHashMap<>(m));
		return list;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(method) && "/".equals(path)) {
				Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
				Map<String, Object> reply;
				try {
					synchronized (this) {
						reply = dispatch(form);
					}
				} catch (Exception e) {
					reply = fail("服务器错误：" + e);
				}
				send(ex, 200, "application/json; charset=UTF-8", toJson(reply).getBytes(StandardCharsets.UTF_8));
			} else if ("GET".equals(method)) {
				byte[] body;
				synchronized (this) {
					body = files.get(path);
				}
				if (body != null)
					send(ex, 200, "image/png", body);
				else
					send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 405, "text/plain; charset=UTF-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			System.err.println("portal stand-in: " + e);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** urlencoded UTF-8; a bare name without '=' is an empty value */
	static Map<String, String> parseForm(String body) throws Exception {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return form;
	}

	private Map<String, Object> dispatch(Map<String, String> f) {
		String code = str(f.get("code"));
		Account user = accounts.get(toInt(f.get("userid")));
		String phone = f.containsKey("phone") ? f.get("phone") : (user != null ? user.phone : null);
		if (phone == null || !md5(phone).equalsIgnoreCase(str(f.get("token"))))
			return fail("令牌无效");
		switch (code) {
		case "login":
			return login(f);
		case "register":
			return register(f);
		case "sendsmscode":
			return sendSmsCode(f);
		case "fogetpass":
			return forgetPass(f);
		}
		if (user == null)
			return fail("用户不存在");
		switch (code) {
		case "getfamily":
			return getFamily(user);
		case "setfamily":
			return setFamily(user, f);
		case "binddoctor":
			return bindDoctor(user, f);
		case "getlast":
			return getLast(user);
		case "getdatalist":
			return getDataList(user, f);
		case "getmess":
			return getMess(user, f);
		case "sendmess":
			return sendMess(user, f);
		case "tempdata":
			return upload("Temp", f);
		case "bodata":
			return upload("SpO2", f);
		case "bgdata":
			return upload("Glu", f);
		case "uadata":
			return upload("Urine", f);
		case "ecgdata":
			return upload("Ecg", f);
		case "bpdata":
			boolean heartRate = toInt(f.get("sbp")) == 0 && toInt(f.get("dbp")) == 0;
			return upload(heartRate ? "HeartRate" : "Nib", f);
		case "pedometer":
			return upload("Activity", f);
		case "weightdata":
			return upload("Scale", f);
		}
		return fail("未知的请求：" + code);
	}

	// ---------------------------------------------------------------- accounts

	private Map<String, Object> login(Map<String, String> f) {
		Account a = findByPhone(f.get("phone"), true);
		if (a == null || !a.password.equals(f.get("password")))
			return fail("用户名或密码错误");
		Map<String, Object> reply = ok();
		reply.putAll(userInfo(a));
		return reply;
	}

	private Map<String, Object> register(Map<String, String> f) {
		String phone = str(f.get("phone"));
		if (phone.isEmpty() || str(f.get("password")).isEmpty())
			return fail("手机号和密码不能为空");
		if (findByPhone(phone, false) != null)
			return fail("该手机号已注册");
		Account a = newAccount(phone, str(f.get("truename")));
		a.password = f.get("password");
		Map<String, Object> reply = ok();
		reply.putAll(userInfo(a));
		return reply;
	}

	private Map<String, Object> sendSmsCode(Map<String, String> f) {
		String phone = str(f.get("phone"));
		if (findByPhone(phone, true) == null)
			return fail("该手机号未注册");
		// No SMS is sent here. The six-digit code, zero-padded so that 42 gives "000042", is only
		// kept for this phone, replacing any earlier one. It stays until forgetPass uses it or
		// smsCode() hands it to a test.
		smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
		return ok();
	}

	private Map<String, Object> forgetPass(Map<String, String> f) {
		String phone = str(f.get("phone"));
		String code = smsCodes.get(phone);
		Account a = findByPhone(phone, true);
		if (a == null || code == null || !code.equals(f.get("smscode")))
			return fail("验证码错误");
		if (str(f.get("newpass")).isEmpty())
			return fail("新密码不能为空");
		a.password = f.get("newpass");
		smsCodes.remove(phone);
		return ok();
	}

	private Map<String, Object> getFamily(Account user) {
		List<Object> list = new ArrayList<>();
		for (Account a : accounts.values())
			if (a.masterId == user.id && a.groupId == GROUP_MEMBER)
				list.add(userInfo(a));
		Map<String, Object> reply = ok();
		reply.put("list", list);
		if (user.doctorId > 0)	// a user without a doctor gets no docinfo
			reply.put("docinfo", doctorInfo(user));
		return reply;
	}

	private Map<String, Object> setFamily(Account user, Map<String, String> f) {
		Account m;
		if ("1".equals(f.get("option"))) {
			m = accounts.get(toInt(f.get("memid")));
			if (m == null || m.masterId != user.id)
				return fail("家庭成员不存在");
			m.phone = str(f.get("phone"));
			m.name = str(f.get("truename"));
		} else {
			m = newAccount(str(f.get("phone")), str(f.get("truename")));
			m.masterId = user.id;
			m.groupId = GROUP_MEMBER;
			m.doctorId = user.doctorId;
			m.areaId = user.areaId;
		}
		m.sex = "1".equals(f.get("sex")) ? "1" : "0";
		m.cardNo = str(f.get("poscode"));
		m.birthday = str(f.get("birthday"));
		Map<String, Object> reply = ok();
		reply.put("memid", m.id);
		return reply;
	}

	private Map<String, Object> bindDoctor(Account user, Map<String, String> f) {
		Account doctor = null;
		for (Account a : accounts.values())
			if (a.groupId == GROUP_DOCTOR && a.phone.equals(f.get("docphone")))
				doctor = a;
		if (doctor == null)
			return fail("没有该手机号的医生");
		user.doctorId = doctor.id;
		Map<String, Object> reply = ok();
		reply.put("docinfo", doctorInfo(user));
		return reply;
	}

	private Account newAccount(String phone, String name) {
		Account a = new Account();
		a.id = ++lastAccountId;
		a.phone = str(phone);
		a.name = str(name);
		// Every new account gets a head icon at a fresh download path: a generated 16x16
		// one-colour PNG held in memory, not a picture anyone uploaded. A GET on that path returns
		// it.
		a.headIcon = FILE_PREFIX + (++lastFileId) + FILE_SUFFIX;
		files.put(a.headIcon, png(a.id));
		accounts.put(a.id, a);
		return a;
	}

	/** an account that can log in (holders, not members or doctors) if loginOnly */
	private Account findByPhone(String phone, boolean loginOnly) {
		for (Account a : accounts.values())
			if (a.phone.equals(phone) && (a.groupId == GROUP_HOLDER || !loginOnly && a.groupId == GROUP_DOCTOR))
				return a;
		return null;
	}

	private Map<String, Object> doctorInfo(Account user) {
		Account doctor = accounts.get(user.doctorId);
		return doctor != null ? userInfo(doctor) : new LinkedHashMap<>();
	}

	private Map<String, Object> userInfo(Account a) {
		int memNum = 0;
		for (Account b : accounts.values())
			if (b.masterId == a.id && b.groupId == GROUP_MEMBER)
				memNum++;
		Map<String, Object> u = new LinkedHashMap<>();
		u.put("userid", a.id);
		u.put("truename", a.name);
		u.put("phone", a.phone);
		u.put("sex", a.sex);
		u.put("birthday", a.birthday);
		u.put("poscode", a.cardNo);
		u.put("headicon", a.headIcon);
		u.put("doctorid", a.doctorId);
		u.put("areaid", a.areaId);
		u.put("groupid", a.groupId);
		u.put("groupname", a.groupId == GROUP_DOCTOR ? "医生" : a.groupId == GROUP_MEMBER ? "家庭成员" : "户主");
		u.put("memnum", memNum);
		u.put("height", a.height);
		u.put("weight", a.weight);
		u.put("stepsgoal", a.stepsGoal);
		return u;
	}

	// ---------------------------------------------------------------- records

	private Map<String, Object> upload(String table, Map<String, String> f) {
		String[] keys = VALUE_FIELDS.get(table);
		for (Map<String, String> r : records.get(table)) {
			boolean same = str(r.get("userid")).equals(str(f.get("userid")))
					&& str(r.get("measurementdate")).equals(str(f.get("measurementdate")));
			for (int i = 0; same && i < keys.length; i++)
				same = num(r.get(keys[i])).equals(num(f.get(keys[i])));
			if (same)
				return fail("数据重复");
		}
		Map<String, Object> reply = ok();
		reply.put("recordid", store(table, new LinkedHashMap<>(f)));
		return reply;
	}

	private int store(String table, Map<String, String> fields) {
		int recordId = lastRecordIds.get(table) + 1;
		lastRecordIds.put(table, recordId);
		fields.put("recordid", String.valueOf(recordId));
		fields.put("userid", str(fields.get("userid")));
		records.get(table).add(fields);
		return recordId;
	}

	private Map<String, Object> getDataList(Account user, Map<String, String> f) {
		int typeId = toInt(f.get("typeid"));
		if (typeId <= 0 || typeId >= TYPE_TABLES.length)
			return fail("数据类型错误");
		String table = TYPE_TABLES[typeId];
		int lastId = toInt(f.get("lastid"));
		List<Object> list = new ArrayList<>();
		for (Map<String, String> r : records.get(table)) { // held in recordid order
			if (toInt(r.get("recordid")) > lastId && str(r.get("userid")).equals(String.valueOf(user.id))) {
				list.add(downloadItem(table, r));
				if (list.size() == PAGE_SIZE)
					break;
			}
		}
		Map<String, Object> reply = ok();
		reply.put("list", list);
		return reply;
	}

	/** a held record under the names the app's download reads */
	private Map<String, Object> downloadItem(String table, Map<String, String> r) {
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("recordid", r.get("recordid"));
		d.put("userid", r.get("userid"));
		d.put("inputtime", str(r.get("measurementdate")));
		String[] level = level(table, r);
		switch (table) {
		case "Temp":
			d.put("cevalue", str(r.get("bodytemperature")));
			break;
		case "Glu":
			d.put("cevalue", str(r.get("glucosevalue")));
			d.put("cevalue2", str(r.get("timetype")));
			break;
		case "SpO2":
			d.put("cevalue", str(r.get("oxygen")));
			break;
		case "Ecg":
			d.put("cevalue", str(r.get("heartrate")));
			break;
		case "Nib":
			d.put("cevalue", str(r.get("sbp")));
			d.put("cevalue2", str(r.get("dbp")));
			d.put("heartrate", str(r.get("heartrate")));
			d.put("hrdesc", str(r.get("hrdesc")));
			break;
		case "Scale":
			d.put("cevalue", str(r.get("weight")));
			break;
		case "Urine":
			for (String k : VALUE_FIELDS.get("Urine"))
				d.put(k, str(r.get(k)));
			break;
		case "Activity":
			for (String k : new String[] { "dailywalkinggoal", "steps", "calories", "distance", "exercisetime",
					"sleepstatus", "exerciseintensitylevel", "meno", "updatetime" })
				d.put(k, str(r.get(k)));
			break;
		}
		if (level != null) {
			d.put("celevel", level[0]);
			d.put("celevelname", level[1]);
		}
		return d;
	}

	/** the level of a record as the download sends it: {celevel, celevelname}, in the app's own scale per table */
	private static String[] level(String table, Map<String, String> r) {
		switch (table) {
		case "Temp": { // as the thermometer screen: 0 low, 1 normal, 2 high
			double t = dbl(r.get("bodytemperature"));
			String[] l = t < 36.0 ? new String[] { "0", "体温偏低" } : t > 37.0 ? new String[] { "2", "体温偏高" }
					: new String[] { "1", "体温正常" };
			return named(l, r.get("bodytempLevelname"));
		}
		case "Glu": { // as the meters' status: 0 normal, 1 low, 2 high
			double g = dbl(r.get("glucosevalue"));
			double high = toInt(r.get("timetype")) == 2 ? 7.8 : 6.1;
			return g < 3.9 ? new String[] { "1", "血糖偏低" } : g > high ? new String[] { "2", "血糖偏高" }
					: new String[] { "0", "血糖正常" };
		}
		case "SpO2": {
			int o = toInt(r.get("oxygen"));
			String[] l = o >= 94 ? new String[] { "1", "正常" }
					: new String[] { "2", o < 70 ? "严重缺氧" : o < 80 ? "重度缺氧" : o < 90 ? "中度缺氧" : "轻度缺氧" };
			return named(l, r.get("oxygenlevelname"));
		}
		case "Ecg": { // as the ECG result codes: 0 no anomaly, 1/2 fast, 4/5 slow
			int hr = toInt(r.get("heartrate"));
			String code = hr > 120 ? "2" : hr > 100 ? "1" : hr < 50 ? "5" : hr < 60 ? "4" : "0";
			return named(new String[] { code, "" }, r.get("remark"));
		}
		case "Nib": { // grades 1..6, the higher band of systolic and diastolic
			int grade = Math.max(band(toInt(r.get("sbp")), 120, 130, 140, 160, 180),
					band(toInt(r.get("dbp")), 80, 85, 90, 100, 110));
			String[] names = { "", "理想", "正常", "临高", "轻高", "中高", "重高" };
			return new String[] { String.valueOf(grade), names[grade] };
		}
		case "HeartRate":
			return pulseLevel(toInt(r.get("heartrate")));
		}
		return null;
	}

	private static String[] named(String[] level, String uploadedName) {
		if (uploadedName != null && !uploadedName.isEmpty())
			level[1] = uploadedName;
		return level;
	}

	private static int band(int v, int... limits) {
		int b = 1;
		for (int limit : limits)
			if (v >= limit)
				b++;
		return b;
	}

	/** getlast scale: 1 normal, 0 low, 2 high */
	private static String[] pulseLevel(int hr) {
		return hr < 60 ? new String[] { "0", "心率过缓" } : hr > 100 ? new String[] { "2", "心率过速" }
				: new String[] { "1", "心率正常" };
	}

	private Map<String, Object> getLast(Account user) {
		String[][] types = { { "bp", "Nib", "血压" }, { "bg", "Glu", "血糖" }, { "bo", "SpO2", "血氧" },
				{ "hr", "HeartRate", "心率" }, { "temp", "Temp", "体温" }, { "ecg", "Ecg", "心电" } };
		List<Object> list = new ArrayList<>();
		for (String[] type : types) {
			Map<String, String> last = null;
			for (Map<String, String> r : records.get(type[1]))
				if (str(r.get("userid")).equals(String.valueOf(user.id))
						&& (last == null || str(r.get("measurementdate")).compareTo(str(last.get("measurementdate"))) >= 0))
					last = r;
			if (last == null)
				continue;
			String value, remark;
			String[] level;
			switch (type[0]) {
			case "bp": {
				int sbp = toInt(last.get("sbp")), dbp = toInt(last.get("dbp"));
				String[] grade = level("Nib", last);
				level = sbp < 90 || dbp < 60 ? new String[] { "0", "偏低" }
						: Integer.parseInt(grade[0]) <= 2 ? new String[] { "1", grade[1] } : new String[] { "2", grade[1] };
				value = sbp + "/" + dbp + "mmHg";
				remark = "脉率" + toInt(last.get("heartrate")) + "次/分钟";
				break;
			}
			case "bg": {
				String[] l = level("Glu", last);
				level = new String[] { l[0].equals("0") ? "1" : l[0].equals("1") ? "0" : "2", l[1] };
				value = str(last.get("glucosevalue")) + "mmol/L";
				int t = toInt(last.get("timetype"));
				remark = t == 1 ? "餐前" : t == 2 ? "餐后" : t == 3 ? "空腹" : "睡前";
				break;
			}
			case "bo":
				level = level("SpO2", last);
				value = toInt(last.get("oxygen")) + "%";
				remark = "脉率" + toInt(last.get("heartrate")) + "次/分钟";
				break;
			case "temp":
				level = level("Temp", last);
				value = str(last.get("bodytemperature")) + "℃";
				remark = "";
				break;
			default: // hr, ecg: by the heart rate
				level = pulseLevel(toInt(last.get("heartrate")));
				value = toInt(last.get("heartrate")) + "次/分钟";
				remark = type[0].equals("ecg") ? str(last.get("remark")) : "";
				break;
			}
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("cetype", type[0]);
			item.put("cename", type[2]);
			item.put("celevel", level[0]);
			item.put("celevelname", level[1]);
			item.put("cevalue", value);
			item.put("remark", remark);
			item.put("inputtime", str(last.get("measurementdate")));
			list.add(item);
		}
		Map<String, Object> reply = ok();
		reply.put("appver", APP_VER);
		reply.put("appurl", "");
		reply.put("issendsms", "1");
		reply.put("issendsystip", "1");
		reply.put("list", list);
		return reply;
	}

	// ---------------------------------------------------------------- messages

	private Map<String, Object> sendMess(Account user, Map<String, String> f) {
		Account doctor = accounts.get(toInt(f.get("docid")));
		if (doctor == null || doctor.groupId != GROUP_DOCTOR)
			return fail("医生不存在");
		if (str(f.get("message")).isEmpty())
			return fail("消息不能为空");
		Map<String, String> m = newMessage(doctor.id, user.id, user.id, f.get("message"));
		m.put("stat", "1");
		m.put("docstat", "0");
		Map<String, Object> reply = ok();
		reply.put("recordid", Integer.parseInt(m.get("id")));
		return reply;
	}

	private Map<String, String> newMessage(int docId, int memId, int senderId, String text) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("id", String.valueOf(messages.size() + 1));
		m.put("docid", String.valueOf(docId));
		m.put("memid", String.valueOf(memId));
		m.put("userid", String.valueOf(senderId));
		m.put("message", text);
		m.put("inputtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		messages.add(m);
		return m;
	}

	private Map<String, Object> getMess(Account user, Map<String, String> f) {
		int lastId = toInt(f.get("lastid"));
		List<Object> list = new ArrayList<>();
		for (Map<String, String> m : messages)
			if (toInt(m.get("id")) > lastId && m.get("memid").equals(String.valueOf(user.id)) && list.size() < PAGE_SIZE)
				list.add(new LinkedHashMap<>(m));
		Map<String, Object> reply = ok();
		reply.put("list", list);
		return reply;
	}

	// ---------------------------------------------------------------- small helpers

	private static Map<String, Object> ok() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("success", true);
		m.put("error_msg", "");
		return m;
	}

	private static Map<String, Object> fail(String msg) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("success", false);
		m.put("error_msg", msg);
		return m;
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static int toInt(String s) {
		try {
			return (int) Math.round(Double.parseDouble(str(s).trim()));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static double dbl(String s) {
		try {
			return Double.parseDouble(str(s).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/** a value compared as a number where it is one ("36.5" and "36.50" are the same) */
	private static String num(String s) {
		try {
			return String.valueOf(Double.parseDouble(str(s).trim()));
		} catch (NumberFormatException ex) {
			return str(s);
		}
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** a tiny JSON writer: maps, lists, strings, numbers, booleans */
	static String toJson(Object v) {
		StringBuilder sb = new StringBuilder();
		writeJson(sb, v);
		return sb.toString();
	}

	private static void writeJson(StringBuilder sb, Object v) {
		if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				writeJson(sb, String.valueOf(e.getKey()));
				sb.append(':');
				writeJson(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first)
					sb.append(',');
				first = false;
				writeJson(sb, o);
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			String s = v == null ? "" : v.toString();
			sb.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}

	/** a 16x16 one-colour PNG, its hue stepped round the colour wheel by the id so that neighbours differ */
	private static byte[] png(int id) {
		try {
			int size = 16;
			byte[] raw = new byte[size * (1 + size * 3)];
			int rgb = Color.HSBtoRGB(id * 0.618034f % 1f, 0.7f, 0.9f);
			for (int y = 0, p = 0; y < size; y++) {
				raw[p++] = 0; // no filter
				for (int x = 0; x < size; x++) {
					raw[p++] = (byte) (rgb >> 16);
					raw[p++] = (byte) (rgb >> 8);
					raw[p++] = (byte) rgb;
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw);
			deflater.finish();
			byte[] buf = new byte[raw.length + 64];
			byte[] idat = Arrays.copyOf(buf, deflater.deflate(buf));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
			chunk(out, "IDAT", idat);
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(new byte[] { (byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length });
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c });
	}
}
