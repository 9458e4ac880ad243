/*
 * Checks the Utils helpers that turn scale and urine readings into the numbers, labels and colours
 * the screens show. The BMI test goes through scaleDesc, which chains height lookup, BMI
 * calculation and the level functions. The urine test builds an EmpUi with MeasureEmpUiActivity's
 * private unpack, reached by reflection, from a hex record. It then copies four fields into a
 * Urine and checks what setUrineDesc puts on a TextView and the verdict of isUrineOk.
 */
package com.jalribex.fma.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import com.jalribex.fma.entity.Urine;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.measure.MeasureEmpUiActivity;
import com.jalribex.fma.urine.EmpUi;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	// the scale screen: weight in 0.1 kg, the user's height (170 when unset) -> BMI in tenths and its label
	private static String scaleDesc(int weight, User user) {
		// The BMI is rounded, not truncated: weight 700 at the default height 170 gives 70.0 /
		// 1.7² ≈ 24.22, so 242.
		int bmi = Utils.calcUserBmi(weight, Utils.getUserHeight(user));
		return bmi + " " + Utils.getBmiLevel(bmi) + " " + Utils.getBmiLevelDesc(bmi);
	}

	@Test
	public void bmiLevelsFollowTheBoundaries() {
		User user = new User();
		assertEquals("242 2 超重", scaleDesc(700, user));
		user.setHeight(180);
		// At height 180, these pairs show where the levels change: 597 → 184 and 600 → 185, 775 →
		// 239 and 778 → 240, and 907 → 27.99, rounded to 280. Levels therefore start at 185, 240
		// and 280 tenths, each bound belonging to the upper level.
		assertEquals("184 0 偏瘦", scaleDesc(597, user));
		assertEquals("185 1 正常", scaleDesc(600, user));
		assertEquals("239 1 正常", scaleDesc(775, user));
		assertEquals("240 2 超重", scaleDesc(778, user));
		assertEquals("280 3 肥胖", scaleDesc(907, user));
	}

	@Test
	public void urineRecordIsDescribedAsTheMeasuringScreenShowsIt() throws Exception {
		// a record as the analyser sends it (leu 1, ph 2, sg 3, the rest 0), read by the screen's own unpack
		Method unpack = MeasureEmpUiActivity.class.getDeclaredMethod("unpack", String.class);
		unpack.setAccessible(true);
		EmpUi emp = (EmpUi) unpack.invoke(Robolectric.buildActivity(MeasureEmpUiActivity.class).get(),
				"000500009C980BCE04000003");
		Urine urine = new Urine();
		urine.setLeu(emp.getLeu());
		urine.setPh(emp.getPh());
		urine.setSg(emp.getSg());
		urine.setUbg(emp.getUbg());

		TextView tv = new TextView(RuntimeEnvironment.getApplication());
		Utils.setUrineDesc(tv, "leu", urine.getLeu());
		// leu 1 gives the ± grade, drawn in red as an abnormal value.
		assertEquals("弱阳性(±)", tv.getText().toString());
		assertEquals(Color.RED, tv.getCurrentTextColor());
		Utils.setUrineDesc(tv, "ph", urine.getPh());
		// The pH and specific-gravity codes map to display values, ph 2 to 6.5 and sg 3 to 1.015,
		// drawn in black.
		assertEquals("6.5", tv.getText().toString());
		assertEquals(Color.BLACK, tv.getCurrentTextColor());
		Utils.setUrineDesc(tv, "sg", urine.getSg());
		assertEquals("1.015", tv.getText().toString());
		Utils.setUrineDesc(tv, "ubg", urine.getUbg());
		assertEquals("正常", tv.getText().toString());
		// A code outside the known values, 7 for nit, yields the unknown text instead of failing.
		Utils.setUrineDesc(tv, "nit", 7);
		assertEquals("未知", tv.getText().toString());

		// The record fails while leu is positive and passes once leu is 0. Changing ph or sg alone
		// then fails it again, so both codes have limits.
		assertFalse(Utils.isUrineOk(urine));
		urine.setLeu(0);
		assertTrue(Utils.isUrineOk(urine));
		urine.setPh(6); // 8.5
		assertFalse(Utils.isUrineOk(urine));
		urine.setPh(2);
		urine.setSg(0); // 1.000
		assertFalse(Utils.isUrineOk(urine));
	}
}
