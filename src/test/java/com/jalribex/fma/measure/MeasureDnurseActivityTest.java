package com.jalribex.fma.measure;

import static com.jalribex.fma.TestPortal.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dnurse.exttestlib.DnurseMeter;
import com.jalribex.fma.R;
import com.jalribex.fma.TestPortal;
import com.jalribex.fma.entity.Glu;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.portal.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MeasureDnurseActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private MeasureDnurseActivity measure(User user, int timePosition, float value) {
		Intent intent = new Intent(ctx, MeasureDnurseActivity.class).putExtra("userId", user.getId());
		MeasureDnurseActivity activity = Robolectric.buildActivity(MeasureDnurseActivity.class, intent).setup().get();
		((Spinner) activity.findViewById(R.id.spinnerMeasureTime)).setSelection(timePosition);
		new DnurseMeter("DN0001").measure(value);
		// the meter reports its steps one by one over about five seconds
		BleScreens.idle(10000);
		return activity;
	}

	@Test
	public void readingIsSavedWithMealTimeAndUploaded() throws Exception {
		PortalServer server = TestPortal.server();
		User user = TestPortal.loginUser(ctx, "13900000021", "血糖用户");
		MeasureDnurseActivity activity = measure(user, 2, 6.25f);

		TextView val = activity.findViewById(R.id.tvDnurseVal);
		assertEquals("6.3", val.getText().toString());
		assertEquals(View.VISIBLE, val.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgDnurseResult).getVisibility());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		List<Glu> glus = DbHelper.findGlusByUserId(ctx, user.getId(), null, null);
		assertEquals(1, glus.size());
		Glu glu = glus.get(0);
		assertEquals(3, glu.getType());
		assertEquals("空腹", glu.getTypeDesc());
		assertEquals(63, glu.getGlu());

		// the upload is done once the row is marked sent
		until("the uploaded reading", 10000, () -> DbHelper.findGlusByUserId(ctx, user.getId(), null, null).get(0).getSync() == 2);
		Map<String, String> record = null;
		// Keeps the last record whose userid matches this user, because other readings on the
		// server can belong to other users.
		for (Map<String, String> r : server.records("Glu")) {
			if (r.get("userid").equals(String.valueOf(user.getId()))) {
				record = r;
			}
		}
		assertNotNull(record);
		assertEquals("3", record.get("timetype"));
		assertEquals("6.3", record.get("glucosevalue"));
		assertEquals("DN0001", record.get("devicesn"));
		// The portal's date is the same string as the stored row's time.
		assertEquals(glu.getTime(), record.get("measurementdate"));
	}

	@Test
	public void lastProgressAndResultArrivingTogetherSaveOneReading() throws Exception {
		TestPortal.server();
		User user = TestPortal.loginUser(ctx, "13900000023", "同到用户");
		Intent intent = new Intent(ctx, MeasureDnurseActivity.class).putExtra("userId", user.getId());
		Robolectric.buildActivity(MeasureDnurseActivity.class, intent).setup();
		new DnurseMeter("DN0002").measure(5.6f, 0);
		// The lookup returns null while the user has no readings, so this waits for the first
		// save.
		until("the saved reading", 10000, () -> DbHelper.findGlusByUserId(ctx, user.getId(), null, null) != null);
		// Gives any second save from the double arrival a chance to land before the rows are
		// counted.
		BleScreens.idle(100);
		// counted before the portal could turn a second upload away as a duplicate
		assertEquals(1, DbHelper.findGlusByUserId(ctx, user.getId(), null, null).size());
		until("the uploaded reading", 10000, () -> DbHelper.findGlusByUserId(ctx, user.getId(), null, null).get(0).getSync() == 2);
	}

	@Test
	public void readingPastTheMeterLimitsIsOnlyShown() throws Exception {
		TestPortal.server();
		User user = TestPortal.loginUser(ctx, "13900000022", "超限用户");
		// Position 0, with 35.0 and then 0.8, each on a new screen; both values lie beyond the
		// meter's range.
		MeasureDnurseActivity high = measure(user, 0, 35.0f);
		// The text shown for a reading over the upper limit, in place of a number.
		assertEquals("\u592a\u9ad8", ((TextView) high.findViewById(R.id.tvDnurseVal)).getText().toString());
		MeasureDnurseActivity low = measure(user, 0, 0.8f);
		assertEquals("\u592a\u4f4e", ((TextView) low.findViewById(R.id.tvDnurseVal)).getText().toString());
		assertEquals(View.VISIBLE, low.findViewById(R.id.tvDnurseVal).getVisibility());
		// Neither reading was stored, so the lookup still returns null.
		assertNull(DbHelper.findGlusByUserId(ctx, user.getId(), null, null));
		// A screen that only showed an out-of-range reading closes with a cancelled result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(low).getResultCode());
	}
}
