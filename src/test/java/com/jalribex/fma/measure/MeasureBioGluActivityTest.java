package com.jalribex.fma.measure;

import static com.jalribex.fma.TestPortal.until;
import static com.jalribex.fma.measure.BleScreens.today;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jalribex.devices.BiolandBgm;
import com.jalribex.fma.R;
import com.jalribex.fma.TestPortal;
import com.jalribex.fma.entity.Glu;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;
import com.jalribex.portal.PortalServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasureBioGluActivityTest {

	@Test
	public void readingIsSavedSpokenUploadedAndReturnsOk() throws Exception {
		PortalServer portal = TestPortal.server();
		User user = TestPortal.loginUser(RuntimeEnvironment.getApplication(), "13800000702", "赵血糖");
		// The meter holds a single reading of 6.0 stamped today at 07:45, and is powered on before
		// the screen starts.
		new BiolandBgm("A4:C1:38:00:00:02", 6.0, today(7, 45)).powerOn();
		MeasureBioGluActivity screen = BleScreens.start(MeasureBioGluActivity.class, user.getId());

		// Counted before the tap, so newRecords returns only the records this measurement sent.
		int before = portal.records("Glu").size();
		screen.findViewById(R.id.btnMeasure).performClick();
		until("the uploaded reading", 30000, () -> {
			List<Glu> rows = DbHelper.findGlusByUserId(screen, user.getId(), "", "");
			// Exactly one row, and sync 2, which marks it as taken by the portal.
			return rows != null && rows.size() == 1 && rows.get(0).getSync() == 2;
		});
		assertEquals("6.0", BleScreens.newRecords(portal, "Glu", before).get(0).get("glucosevalue"));
		Glu glu = DbHelper.findGlusByUserId(screen, user.getId(), "", "").get(0);
		// The value is stored in tenths, so 6.0 becomes 60. The time is the meter's 07:45 stamp,
		// in the same format Utils gives, not the time of the test.
		assertEquals("60/3/餐前/" + Utils.formatDateTime(today(7, 45).getTime()),
				glu.getGlu() + "/" + glu.getType() + "/" + glu.getTypeDesc() + "/" + glu.getTime());
		assertEquals("6.0", ((TextView) screen.findViewById(R.id.tvGluValue)).getText().toString());
		// The spoken list holds this one announcement and nothing else.
		assertEquals(List.of("血糖6.0，正常"), BleScreens.spoken());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}
