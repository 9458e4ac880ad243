/*
 * Formats chart values with exactly one decimal place through a DecimalFormat with pattern 0.0,
 * ignoring the other arguments; 36.25 shows as 36.2 under the default half-even rounding, and 7
 * shows as 7.0.
 */
package com.jalribex.fma.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * 数值显示一位小数（血糖、体温、体重、睡眠小时）
 */
public class OneDecimalValueFormatter implements ValueFormatter {
	private DecimalFormat mFormat;

	public OneDecimalValueFormatter() {
		mFormat = new DecimalFormat("0.0");
	}

	@Override
	public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
		return mFormat.format(value);
	}
}
