/*
 * Walks the start of a measurement: the user list, the device grid and the combined screen that
 * holds both. It checks which screen each tap opens, for which user and with which request code.
 * Two users are stored first, the logged-in one and a member linked to it, which the list shows as
 * rows 0 and 1. Results are fed back by hand to check that RESULT_OK from a measuring screen
 * passes up through both start screens, while a cancel leaves them cancelled.
 */
package com.jalribex.fma.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalribex.fma.R;
import com.jalribex.fma.TestPortal;
import com.jalribex.fma.chart.RecordActivity;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MeasureStartTest {

	private User login;
	private User member;

	@Before
	public void twoUsers() throws Exception {
		login = TestPortal.loginUser(RuntimeEnvironment.getApplication(), "13800001001", "钱家长");
		member = new User();
		// Offsetting by 500 keeps the member's id apart from the login user's.
		member.setId(login.getId() + 500);
		// Links the member to the login user; the tests expect the member in row 1 of the user
		// list, after the login user.
		member.setUserId(login.getId());
		member.setName("钱小妹");
		member.setPhone("13800001002");
		DbHelper.setUser(RuntimeEnvironment.getApplication(), member);
	}

	/** taps row pos of a list or grid; returns the row's text */
	private static String tap(Activity screen, int listId, int pos) {
		// Runs pending main-looper work so the adapter has laid out its rows before getChildAt is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		AbsListView list = (AbsListView) screen.findViewById(listId);
		View row = list.getChildAt(pos);
		// The click reports pos as both position and id.
		list.performItemClick(row, pos, pos);
		return ((TextView) row.findViewById(R.id.tvItem)).getText().toString();
	}

	private static void assertOpened(Activity screen, Class<?> cls, int userId, int requestCode) {
		// getNextStartedActivityForResult removes the intent it returns, so each call checks the
		// next screen that was opened.
		IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		assertEquals(userId, next.intent.getExtras().getInt("userId"));
		assertEquals(requestCode, next.requestCode);
	}

	@Test
	public void pickedUserThenEachDeviceOpensItsScreenForThatUser() {
		MeasureStartUserActivity users = Robolectric.buildActivity(MeasureStartUserActivity.class).setup().get();
		assertEquals("钱小妹", tap(users, R.id.lvSelectUser, 1));
		assertEquals("钱家长", ((TextView) ((AbsListView) users.findViewById(R.id.lvSelectUser)).getChildAt(0)
				.findViewById(R.id.tvItem)).getText().toString());
		// peek reads without removing, so the following assertOpened still finds this intent, and
		// next keeps it for starting the device screen.
		IntentForResult next = shadowOf(users).peekNextStartedActivityForResult();
		assertOpened(users, MeasureStartDeviceActivity.class, member.getId(), 1);

		MeasureStartDeviceActivity devices = Robolectric.buildActivity(MeasureStartDeviceActivity.class, next.intent).setup().get();
		// Grid order the test expects, matched by index with the screens array.
		String[] names = { "PC-304", "糖护士", "尿液仪", "体重秤", "手环", "血压计", "血糖仪" };
		Class<?>[] screens = { MeasurePC304Activity.class, MeasureDnurseActivity.class, MeasureEmpUiActivity.class,
				MeasureMiScaleActivity.class, MeasureMiBandActivity.class, MeasureBioNibActivity.class,
				MeasureBioGluActivity.class };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], tap(devices, R.id.gvSelectDevice, i));
			assertNotNull(names[i], ((ImageView) ((AbsListView) devices.findViewById(R.id.gvSelectDevice))
					.getChildAt(i).findViewById(R.id.imgItem)).getDrawable());
			// Each tile opens its screen for the member with request code 1.
			assertOpened(devices, screens[i], member.getId(), 1);
		}
	}

	@Test
	public void measuringResultOkIsPassedUpBothScreens() {
		MeasureStartUserActivity users = Robolectric.buildActivity(MeasureStartUserActivity.class).setup().get();
		tap(users, R.id.lvSelectUser, 1);
		Intent toDevices = shadowOf(users).getNextStartedActivityForResult().intent;
		MeasureStartDeviceActivity devices = Robolectric.buildActivity(MeasureStartDeviceActivity.class, toDevices).setup().get();
		// Tile 1 opens a meter screen whose result is then fed back by hand.
		tap(devices, R.id.gvSelectDevice, 1);
		Intent toMeter = shadowOf(devices).getNextStartedActivityForResult().intent;

		// backing out of the meter leaves both screens cancelled
		shadowOf(devices).receiveResult(toMeter, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(devices).getResultCode());
		// A later RESULT_OK replaces the cancelled result on the device screen.
		shadowOf(devices).receiveResult(toMeter, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());

		// The user screen stays cancelled until it gets its own result from the device screen.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(users).getResultCode());
		shadowOf(users).receiveResult(toDevices, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(users).getResultCode());
	}

	@Test
	public void combinedScreenOpensRecordsAndMeterOfChosenUser() {
		MeasureStartActivity screen = Robolectric.buildActivity(MeasureStartActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(screen);
		// The screen fills a RoboMenu directly so that its items can be found and selected by id.
		screen.onCreateOptionsMenu(menu);
		assertEquals("健康档案", menu.findItem(R.id.action_measure_record).getTitle().toString());
		screen.onOptionsItemSelected(menu.findItem(R.id.action_measure_record));
		// With nobody chosen yet, the records screen opens for the login user.
		assertEquals(login.getId(), shadowOf(screen).getNextStartedActivity().getExtras().getInt("userId"));

		assertEquals("钱小妹", tap(screen, R.id.lvSelectUser, 1));
		assertEquals("尿液仪", tap(screen, R.id.gvSelectDevice, 2));
		// The combined screen uses request code 2, where the separate device screen uses 1.
		assertOpened(screen, MeasureEmpUiActivity.class, member.getId(), 2);
		// The chosen user's row shows its marker image.
		assertEquals(View.VISIBLE, ((AbsListView) screen.findViewById(R.id.lvSelectUser)).getChildAt(1)
				.findViewById(R.id.imgItem).getVisibility());

		screen.onOptionsItemSelected(menu.findItem(R.id.action_measure_record));
		Intent records = shadowOf(screen).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), records.getComponent().getClassName());
		// Once the member is chosen, the records screen opens for the member.
		assertEquals(member.getId(), records.getExtras().getInt("userId"));
	}
}
