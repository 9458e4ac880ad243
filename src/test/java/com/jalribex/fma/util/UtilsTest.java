package com.jalribex.fma.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import com.jalribex.fma.entity.Urine;
import com.jalribex.fma.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	// the scale screen: weight in 0.1 kg, the user's height (170 when unset) -> BMI in tenths and its label
	private static String scaleDesc(int weight, User user) {
		int bmi = Utils.calcUserBmi(weight, Utils.getUserHeight(user));
		return bmi + " " + Utils.getBmiLevel(bmi) + " " + Utils.getBmiLevelDesc(bmi);
	}

	@Test
	public void bmiLevelsFollowTheBoundaries() {
		User user = new User();
		assertEquals("242 2 超重", scaleDesc(700, user));
		user.setHeight(180);
		assertEquals("184 0 偏瘦", scaleDesc(597, user));
		assertEquals("185 1 正常", scaleDesc(600, user));
		assertEquals("239 1 正常", scaleDesc(775, user));
		assertEquals("240 2 超重", scaleDesc(778, user));
		assertEquals("280 3 肥胖", scaleDesc(907, user));
	}

	@Test
	public void urineRecordIsDescribedAsTheMeasuringScreenShowsIt() {
		// the record part of a reply as MeasureEmpUiActivity.unpack reads it: leu 1, ph 2, sg 3, the rest 0
		String bits = Utils.bytesToBinString(Utils.hexStringToBytes("000500009C980BCE04000003"), false);
		assertEquals("0000000000000101", bits.substring(0, 16));
		Urine urine = new Urine();
		urine.setLeu(Integer.parseInt(bits.substring(48 + 2, 48 + 5), 2));
		urine.setPh(Integer.parseInt(bits.substring(64 + 4, 64 + 7), 2));
		urine.setSg(Integer.parseInt(bits.substring(80 + 13), 2));
		urine.setUbg(0);

		TextView tv = new TextView(RuntimeEnvironment.getApplication());
		Utils.setUrineDesc(tv, "leu", urine.getLeu());
		assertEquals("弱阳性(±)", tv.getText().toString());
		assertEquals(Color.RED, tv.getCurrentTextColor());
		Utils.setUrineDesc(tv, "ph", urine.getPh());
		assertEquals("6.5", tv.getText().toString());
		assertEquals(Color.BLACK, tv.getCurrentTextColor());
		Utils.setUrineDesc(tv, "sg", urine.getSg());
		assertEquals("1.015", tv.getText().toString());
		Utils.setUrineDesc(tv, "ubg", urine.getUbg());
		assertEquals("正常", tv.getText().toString());
		Utils.setUrineDesc(tv, "nit", 7);
		assertEquals("未知", tv.getText().toString());

		assertFalse(Utils.isUrineOk(urine));
		urine.setLeu(0);
		assertTrue(Utils.isUrineOk(urine));
		urine.setPh(6); // 8.5
		assertFalse(Utils.isUrineOk(urine));
		urine.setPh(2);
		urine.setSg(0); // 1.000
		assertFalse(Utils.isUrineOk(urine));
	}

	@Test
	public void urineCommandCarriesLengthAndChecksum() {
		// built as MeasureEmpUiActivity.sendCommand builds the read-single command
		String cmdStr = "0x00 0x08 0x04";
		cmdStr = Utils.intToHexString(cmdStr.split(" ").length + 1, true) + " " + cmdStr;
		cmdStr = "0x93 0x8e " + cmdStr + " " + Utils.calcCheckSum(cmdStr);
		byte[] expected = { (byte) 0x93, (byte) 0x8e, 0x04, 0x00, 0x08, 0x04, 0x10 };
		assertArrayEquals(expected, Utils.hexStringToBytes(Utils.hexStringTrim(cmdStr)));
		assertEquals("0x01", Utils.calcCheckSum("0xff 0x02")); // the low byte of the sum
	}
}
