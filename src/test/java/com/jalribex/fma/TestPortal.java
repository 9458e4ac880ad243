// Test helper: one portal stand-in per test JVM, a logged-in user as LoginActivity leaves it, and the wait that runs the main looper.
package com.jalribex.fma;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.Const;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.HttpResult;
import com.jalribex.fma.util.MD5;
import com.jalribex.fma.util.Utils;
import com.jalribex.portal.PortalServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class TestPortal {

	private static PortalServer server;

	private TestPortal() {
	}

	/** the JVM's portal stand-in on a free loopback port; points the app at it on every call */
	public static synchronized PortalServer server() {
		if (server == null)
			server = PortalServer.start(0);
		// Set on every call, because a test may point the app elsewhere between calls.
		Const.SERVER_HOST = server.getUrl();
		return server;
	}

	/**
	 * The account (password "123456") logged in: the portal's login reply read by Utils.uiToUser,
	 * stored with DbHelper.setUser, its doctor too, and the prefs LoginActivity writes.
	 */
	public static User loginUser(Context ctx, String phone, String name) throws Exception {
		PortalServer portal = server();
		portal.addAccount(phone, name, "123456");
		// The portal checks the MD5 of the phone as the token. The same token serves the family
		// request below.
		String token = enc(MD5.encrypt(phone));
		String form = "clienttype=1&act=getdata&code=login&phone=" + enc(phone) + "&password=123456&token=" + token;
		HttpResult ret = Utils.isSuccess(post(portal.getUrl() + "/", form));
		if (!ret.success)
			throw new IllegalStateException("login failed: " + ret.msg);
		User user = Utils.uiToUser(ret.obj, 0);
		DbHelper.setUser(ctx, user);
		if (user.getDoctorId() > 0) {	// 随家庭信息下载的医生
			HttpResult family = Utils.isSuccess(post(portal.getUrl() + "/", "clienttype=1&act=getdata&code=getfamily&userid="
					+ user.getId() + "&token=" + token));
			DbHelper.setUser(ctx, Utils.uiToUser(family.obj.getJSONObject("docinfo"), 0));
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putString("loginName", phone);
		editor.putInt("userId", user.getId());
		editor.putInt("doctorId", user.getDoctorId());
		editor.putString("userName", user.getName());
		// commit writes synchronously, so the prefs are in place before the user is returned.
		editor.commit();
		return user;
	}

	/**
	 * runs the main looper 50 ms at a time until cond holds, giving background work real time
	 * too (at least 10 s of it on a busy machine)
	 */
	public static void until(String what, long maxMillis, BooleanSupplier cond) throws InterruptedException {
		long start = System.currentTimeMillis();
		for (long t = 0; !cond.getAsBoolean(); t += 50) {
			// Failing needs both conditions: maxMillis of looper time and 10 s of real time. With
			// 20000 that is at least 400 turns, however fast they run.
			if (t > maxMillis && System.currentTimeMillis() - start > 10000)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The short real sleep gives background threads time to post their results.
			Thread.sleep(5);
		}
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String post(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException for an HTTP error status; disconnect runs either way.
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			return buf.toString(StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}
}
