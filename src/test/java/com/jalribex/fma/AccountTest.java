/*
 * Robolectric tests that drive the account screens (login, registration, password reset, family
 * members, doctor binding, messaging, logout) against the PortalServer returned by
 * TestPortal.server(). Each test builds activities, types into their fields and clicks buttons,
 * then checks what ended up in the default SharedPreferences, in DbHelper's local tables and on
 * the server. Outcomes of clicks are awaited rather than read at once, so every wait goes through
 * until with a 10-second limit, and waitAlert and waitFinished wrap the two usual ends of a
 * request.
 */
package com.jalribex.fma;

import static com.jalribex.fma.TestPortal.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalribex.fma.entity.Msg;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.Const;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.HttpUtil;
import com.jalribex.fma.util.HttpUtilListener;
import com.jalribex.fma.util.ImageLoader;
import com.jalribex.fma.util.Utils;
import com.jalribex.portal.PortalServer;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private PortalServer server;
	private Context ctx;
	/**
	 * The default preferences the screens use, so assertions on userId, doctorId and loginName see
	 * what the screens wrote.
	 */
	private SharedPreferences pref;

	@Before
	public void setUp() {
		server = TestPortal.server();
		ctx = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Must run before any screen loads images, because headIcon and
		// headIconsOfSharedAndReusedViews compare against Utils.toFileName paths under
		// Const.FILE_DIR.
		Utils.setFileDir(ctx, pref);	// 缓存目录，如主页面启动时
	}

	// 请求逐个执行：排在最后的一个回调时，页面发出的请求（如头像下载）都已结束
	@After
	public void tearDown() throws Exception {
		// A one-element array lets the anonymous listener set the flag, which a captured local
		// variable could not.
		final boolean[] done = { false };
		HttpUtil.doGet(ctx, "", "/", new HttpUtilListener() {
			@Override
			public void onFinish(String response) {
				done[0] = true;
			}

			@Override
			public void onError(Exception e) {
				// An error also ends the wait, so a failing sentinel request counts as finished
				// too.
				done[0] = true;
			}
		});
		until("the queued requests", 10000, () -> done[0]);
	}

	// 注册后用该账号登录
	@Test
	public void registerThenLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tvRegisterUser).performClick();
		// The launched intent is kept so the registration screen is built from it and its result
		// can later be delivered back to the login screen with the same intent.
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisterUserActivity reg = Robolectric.buildActivity(RegisterUserActivity.class, started).setup().get();
		type(reg, R.id.editUserPhone, "13900000001");
		type(reg, R.id.editUserName, "张三");
		type(reg, R.id.editPassword, "abc123");
		type(reg, R.id.editPassword1, "abc123");
		reg.findViewById(R.id.btnRegister).performClick();
		waitFinished(reg);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

		// 门户上为该账号绑定医生（addAccount对已有手机号返回其ID）
		int id = server.addAccount("13900000001", "", "");
		int docId = server.addDoctor("13800000003", "钱医生");
		server.bindDoctor(id, docId);

		// No data intent is passed, yet the login field is expected to hold the registered phone.
		shadowOf(login).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals("13900000001", text(login, R.id.editUser));
		type(login, R.id.editPassword, "abc123");
		login.findViewById(R.id.btnLogin).performClick();
		waitFinished(login);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(id, pref.getInt("userId", 0));
		assertEquals(docId, pref.getInt("doctorId", 0));
		User user = DbHelper.getUserById(ctx, id);
		assertEquals("张三", user.getName());
		assertEquals("13900000001", user.getPhone());
		// Registration sent no sex, so male is expected, the same fallback Utils.uiToUser gives
		// any value other than "1" or "女".
		assertEquals("男", user.getSex());
		// 0 marks the account itself; family members carry their master's id, as
		// addThenEditFamilyMember checks.
		assertEquals(0, user.getUserId());
		assertEquals(docId, user.getDoctorId());
		// The icon value doubles as the failure message; it must be absolute, as uiToUser makes
		// slash-prefixed server paths.
		assertTrue(user.getHeadIcon(), user.getHeadIcon().startsWith(Const.SERVER_HOST + "/"));
		// The bound doctor is also stored locally as a user row under its own id.
		assertEquals("钱医生", DbHelper.getUserById(ctx, docId).getName());
	}

	// 密码错误：提示失败，不保存任何数据
	@Test
	public void wrongPasswordStoresNothing() throws Exception {
		int id = server.addAccount("13900000002", "李四", "123456");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editUser, "13900000002");
		type(login, R.id.editPassword, "654321");
		login.findViewById(R.id.btnLogin).performClick();
		// The alert is the only sign of failure; waitAlert also dismisses it.
		assertEquals("登录失败用户名或密码错误", waitAlert());
		assertTrue(!login.isFinishing());
		// Nothing may be left behind: no user id or login name in preferences and no local user
		// row for the account.
		assertEquals(0, pref.getInt("userId", 0));
		assertEquals("", pref.getString("loginName", ""));
		assertNull(DbHelper.getUserById(ctx, id));
	}

	// 用短信验证码重置密码，再用新密码登录
	@Test
	public void resetPasswordThenLogin() throws Exception {
		server.addAccount("13900000003", "王五", "123456");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editUser, "13900000003");
		login.findViewById(R.id.tvGetPass).performClick();
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		GetPassActivity get = Robolectric.buildActivity(GetPassActivity.class, started).setup().get();
		type(get, R.id.editUserPhone, "13900000003");
		get.findViewById(R.id.tvGetIdentifyCode).performClick();
		final String[] code = new String[1];
		// The assignment inside the condition records the code once the server has one, so the
		// test types the same code the phone would receive.
		until("the SMS code", 10000, () -> (code[0] = server.smsCode("13900000003")) != null);
		// Dismissing this alert now keeps it from being taken for a later one.
		assertEquals("验证码已发送，请查看手机", waitAlert());
		type(get, R.id.editIdentifyCode, code[0]);
		type(get, R.id.editPassword, "newpass");
		type(get, R.id.editPassword1, "newpass");
		get.findViewById(R.id.btnGetPass).performClick();
		waitFinished(get);

		// The login screen gets RESULT_OK for the reset request, as it would after returning from
		// that screen.
		shadowOf(login).receiveResult(started, Activity.RESULT_OK, null);
		type(login, R.id.editPassword, "newpass");
		login.findViewById(R.id.btnLogin).performClick();
		waitFinished(login);
		// Login success is checked through the local user row that the stored userId points to.
		assertEquals("王五", DbHelper.getUserById(ctx, pref.getInt("userId", 0)).getName());
	}

	// 添加家庭成员，再修改
	@Test
	public void addThenEditFamilyMember() throws Exception {
		// The returned User supplies the master id checked below.
		User master = TestPortal.loginUser(ctx, "13900000004", "赵六");
		UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		assertTrue(text(uc, R.id.tvUserInfo).contains("赵六"));

		uc.findViewById(R.id.btnFamilyAdd).performClick();
		Intent started = shadowOf(uc).getNextStartedActivityForResult().intent;
		FamilyEditActivity edit = Robolectric.buildActivity(FamilyEditActivity.class, started).setup().get();
		type(edit, R.id.editUserName, "赵小六");
		type(edit, R.id.editUserBirthday, "2010-05-06");
		type(edit, R.id.editUserPhone, "13900000005");
		// The radio button is clicked rather than set, so the screen's own click handling decides
		// the stored sex.
		edit.findViewById(R.id.rbUserSexFemale).performClick();
		edit.findViewById(R.id.btnUserSave).performClick();
		waitFinished(edit);
		// Passing the edit screen's actual result code and intent lets the user center react as it
		// would in the app.
		shadowOf(uc).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		ListView lv = (ListView) uc.findViewById(R.id.lvFamily);
		assertEquals(1, lv.getCount());
		// The filter drops the master's own id, leaving the new member.
		User member = DbHelper.findUsersByUserId(ctx, master.getId()).stream()
				.filter(u -> u.getId() != master.getId()).findFirst().get();
		assertEquals("女", member.getSex());
		// The member is tied to the master through its userId.
		assertEquals(master.getId(), member.getUserId());

		// Clicking the first row reopens the same member; its name field is expected to be filled
		// in.
		shadowOf(lv).performItemClick(0);
		started = shadowOf(uc).getNextStartedActivityForResult().intent;
		edit = Robolectric.buildActivity(FamilyEditActivity.class, started).setup().get();
		assertEquals("赵小六", text(edit, R.id.editUserName));
		type(edit, R.id.editUserName, "赵六儿");
		edit.findViewById(R.id.btnUserSave).performClick();
		waitFinished(edit);
		shadowOf(uc).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Still one row after saving shows the edit replaced the member instead of adding another.
		assertEquals(1, lv.getCount());
		// The adapter item's toString is expected to start with the name.
		assertTrue(lv.getAdapter().getItem(0).toString().startsWith("赵六儿"));
		assertEquals("赵六儿", DbHelper.getUserById(ctx, member.getId()).getName());
	}

	// 绑定医生
	@Test
	public void bindDoctor() throws Exception {
		User user = TestPortal.loginUser(ctx, "13900000006", "孙七");
		int docId = server.addDoctor("13800000001", "周医生");
		DoctorBindActivity bind = Robolectric.buildActivity(DoctorBindActivity.class).setup().get();
		type(bind, R.id.editDoctorPhone, "13800000001");
		bind.findViewById(R.id.btnDoctorBind).performClick();
		waitFinished(bind);
		// The binding must reach three places: the user's row, a local row for the doctor, and the
		// doctorId preference.
		assertEquals(docId, DbHelper.getUserById(ctx, user.getId()).getDoctorId());
		assertEquals("周医生", DbHelper.getUserById(ctx, docId).getName());
		assertEquals(docId, pref.getInt("doctorId", 0));
	}

	// 发送消息并收到医生回复
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sendMessageAndReceiveReply() throws Exception {
		// NATIVE graphics mode makes decoded bitmaps hold real pixels, which getPixel and sameAs
		// below depend on.
		final int docId = server.addDoctor("13800000002", "郑医生");
		// Account and doctor are set up on the server before login, so the login already knows the
		// doctor.
		server.bindDoctor(server.addAccount("13900000007", "吴八", "123456"), docId);
		final User user = TestPortal.loginUser(ctx, "13900000007", "吴八");

		MessageActivity act = Robolectric.buildActivity(MessageActivity.class).setup().get();
		type(act, R.id.tvMsgContent, "最近血压偏高");
		act.findViewById(R.id.btnMsgSend).performClick();
		// A cleared input field is the sign that the send went through.
		until("the message sent", 10000, () -> text(act, R.id.tvMsgContent).isEmpty());
		// The server's last stored message must carry the typed text.
		assertEquals("最近血压偏高", server.messages().get(server.messages().size() - 1).get("message"));

		server.doctorWrites(docId, user.getId(), "请按时服药");
		// After the server-side reply, the refresh menu item is clicked and the list is awaited at
		// two rows.
		shadowOf(act).clickMenuItem(R.id.action_refresh_msg);
		final ListView lv = (ListView) act.findViewById(R.id.lvMsgList);
		until("the reply listed", 10000, () -> lv.getAdapter().getCount() == 2);
		List<Msg> msgs = DbHelper.findAllMsgsByUserId(ctx, user.getId());
		assertEquals(2, msgs.size());
		assertEquals("请按时服药", msgs.get(1).getMessage());
		assertEquals(1, msgs.get(1).getStat());	// 已读
		assertEquals("请按时服药", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.left_msg)).getText().toString());
		// 本人和医生的头像从门户下载后显示，颜色不同
		View row = lv.getAdapter().getView(0, null, lv);
		// Row 0 is the user's own message on the right side, row 1 the doctor's reply on the left.
		assertEquals("最近血压偏高", ((TextView) row.findViewById(R.id.right_msg)).getText().toString());
		Bitmap mine = headIcon((ImageView) row.findViewById(R.id.right_icon), user.getHeadIcon());
		Bitmap doctors = headIcon((ImageView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.left_icon),
				DbHelper.getUserById(ctx, docId).getHeadIcon());
		// One differing pixel shows the two rows hold different icons rather than one image twice.
		assertTrue(mine.getPixel(8, 8) != doctors.getPixel(8, 8));
	}

	// 头像控件：清除一个不影响另一个显示同一头像；换显示未下载的头像时下载
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headIconsOfSharedAndReusedViews() throws Exception {
		final int docId = server.addDoctor("13800000004", "卫医生");
		server.bindDoctor(server.addAccount("13900000014", "蒋五", "123456"), docId);
		User user = TestPortal.loginUser(ctx, "13900000014", "蒋五");
		// Stripping the host gives the server path that loadUrl and toFileName take.
		String mine = user.getHeadIcon().replace(Const.SERVER_HOST, "");
		final String doctors = DbHelper.getUserById(ctx, docId).getHeadIcon().replace(Const.SERVER_HOST, "");
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ImageLoader il = new ImageLoader(act, 0, 0, false);
		final ImageView a = new ImageView(act);
		ImageView b = new ImageView(act);
		il.loadUrl(a, Utils.toFileName(mine), mine, null);
		// first keeps the bitmap from this first load so the re-download can be told apart by
		// identity.
		final Bitmap first = headIcon(a, user.getHeadIcon());
		// b shows the same cached file as a, loaded from disk.
		il.loadFile(b, Utils.toFileName(mine));
		il.loadUrl(a, Utils.toFileName(mine), mine, new Date());	// 门户上更新过：重新下载
		// Waiting for a bitmap instance other than first proves a new image replaced the old one.
		until("the new head icon", 10000, () -> a.getDrawable() != null && ((BitmapDrawable) a.getDrawable()).getBitmap() != first);
		// Drawing b throws if its bitmap was recycled when a dropped it, so this checks that
		// clearing a left b intact.
		b.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
		// a is reused for the doctor's icon, not yet downloaded, and must end up showing that
		// file.
		il.loadUrl(a, Utils.toFileName(doctors), doctors, null);
		until("the doctor's head icon", 10000, () -> ((BitmapDrawable) a.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeFile(Utils.toFileName(doctors))));
	}

	/** the bitmap the view shows, once it is the one downloaded from the portal */
	private Bitmap headIcon(final ImageView icon, String url) throws Exception {
		// Waits for any drawable, then requires it to match the cached file for the same server
		// path, so a placeholder would fail.
		until("the head icon", 10000, () -> icon.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		assertTrue(shown.sameAs(BitmapFactory.decodeFile(Utils.toFileName(url.replace(Const.SERVER_HOST, "")))));
		return shown;
	}

	// 退出登录
	@Test
	public void logout() throws Exception {
		TestPortal.loginUser(ctx, "13900000008", "钱九");
		UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		uc.findViewById(R.id.btnLogout).performClick();
		// Logout is checked without a wait, so it must end the screen at once.
		assertTrue(uc.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(uc).getResultCode());
		assertEquals(0, pref.getInt("userId", 0));
	}

	// 注册、找回密码被拒：不结束页面，提示原因
	@Test
	public void rejectedRegisterAndReset() throws Exception {
		server.addAccount("13900000011", "冯一", "123456");
		RegisterUserActivity reg = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
		type(reg, R.id.editUserPhone, "13900000011");
		type(reg, R.id.editUserName, "冯二");
		type(reg, R.id.editPassword, "abc");
		type(reg, R.id.editPassword1, "abd");
		reg.findViewById(R.id.btnRegister).performClick();
		assertEquals("密码和确认密码不一致", waitAlert());
		// Fixing the confirmation leaves the already used phone as the only reason to reject.
		type(reg, R.id.editPassword1, "abc");
		reg.findViewById(R.id.btnRegister).performClick();
		assertEquals("注册失败该手机号已注册", waitAlert());
		assertTrue(!reg.isFinishing());

		GetPassActivity get = Robolectric.buildActivity(GetPassActivity.class).setup().get();
		type(get, R.id.editUserPhone, "13900000011");
		get.findViewById(R.id.tvGetIdentifyCode).performClick();
		final String[] code = new String[1];
		until("the SMS code", 10000, () -> (code[0] = server.smsCode("13900000011")) != null);
		// The code-sent alert is dismissed unread so the next waitAlert sees the failure.
		waitAlert();
		// Appending a digit makes the code wrong while keeping its real prefix.
		type(get, R.id.editIdentifyCode, code[0] + "1");
		type(get, R.id.editPassword, "newpass");
		type(get, R.id.editPassword1, "newpass");
		get.findViewById(R.id.btnGetPass).performClick();
		assertEquals("找回密码失败验证码错误", waitAlert());
		assertTrue(!get.isFinishing());
		// No login name is saved after either rejection.
		assertEquals("", pref.getString("loginName", ""));
	}

	// 医生手机号无效：不绑定
	@Test
	public void bindUnknownDoctor() throws Exception {
		User user = TestPortal.loginUser(ctx, "13900000012", "陈三");
		DoctorBindActivity bind = Robolectric.buildActivity(DoctorBindActivity.class).setup().get();
		// A phone with no doctor on the server.
		type(bind, R.id.editDoctorPhone, "13800000099");
		bind.findViewById(R.id.btnDoctorBind).performClick();
		assertEquals("绑定医生失败没有该手机号的医生", waitAlert());
		assertTrue(!bind.isFinishing());
		// The user's doctorId stays 0.
		assertEquals(0, DbHelper.getUserById(ctx, user.getId()).getDoctorId());
	}

	// 发送被门户拒绝（医生已不存在）：删除本地消息，保留输入
	@Test
	public void rejectedMessageIsDropped() throws Exception {
		final User user = TestPortal.loginUser(ctx, "13900000013", "褚四");
		// The doctor exists only in the local database, so the server is expected to reject
		// messages to it.
		User doctor = new User();
		doctor.setId(9999);
		doctor.setName("旧医生");
		DbHelper.setUser(ctx, doctor);
		user.setDoctorId(9999);
		DbHelper.setUser(ctx, user);

		MessageActivity act = Robolectric.buildActivity(MessageActivity.class).setup().get();
		type(act, R.id.tvMsgContent, "在吗");
		act.findViewById(R.id.btnMsgSend).performClick();
		// Right after the click the message is already stored locally, before the server answers.
		assertEquals(1, DbHelper.findAllMsgsByUserId(ctx, user.getId()).size());
		until("the message dropped", 10000, () -> DbHelper.findAllMsgsByUserId(ctx, user.getId()).isEmpty());
		assertEquals("在吗", text(act, R.id.tvMsgContent));
		// memid values are compared as strings, matching how the server's message maps hold them.
		assertTrue(server.messages().stream().noneMatch(m -> m.get("memid").equals(String.valueOf(user.getId()))));
	}

	/**
	 * setText fires the same text watchers as typing, without a keyboard.
	 */
	private static void type(Activity act, int id, String s) {
		((EditText) act.findViewById(id)).setText(s);
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static void waitFinished(final Activity act) throws Exception {
		// Finishing is the success signal for these screens.
		until("the screen finished", 10000, () -> act.isFinishing());
	}

	// 等待提示框（进度框除外），返回其内容并关闭
	private static String waitAlert() throws Exception {
		until("an alert", 10000, () -> {
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so it is excluded; isShowing skips dialogs
			// already dismissed.
			return dlg != null && !(dlg instanceof ProgressDialog) && dlg.isShowing();
		});
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		dlg.dismiss();
		// The message is read through the shadow after dismissal.
		return shadowOf(dlg).getMessage().toString();
	}
}
