/*
 * Formats chart values as whole numbers through a DecimalFormat with pattern 0, ignoring the
 * entry, data set and viewport arguments; with the default half-even rounding, 72.5 shows as 72
 * and 73.5 as 74.
 */
package com.jalribex.fma.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * 数值显示为整数（血压、脉率、血氧、步数）
 */
public class IntegerValueFormatter implements ValueFormatter {
	private DecimalFormat mFormat;

	public IntegerValueFormatter() {
		mFormat = new DecimalFormat("0");
	}

	@Override
	public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
		return mFormat.format(value);
	}
}
