// Stand-in for MPAndroidChart 2.x (not available here): one line's entries, label and look.
package com.github.mikephil.charting.data;

import android.content.res.Resources;
import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one line's entries and look as plain fields; unlike the library's data set, it works out
 * no minimum or maximum of its values and starts with no colours set.
 */
public class LineDataSet {
	private final List<Entry> mYVals;
	private final String mLabel;
	private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
	private ValueFormatter mValueFormatter;
	private int mColor;
	private int mCircleColor;
	private float mLineWidth;
	private float mCircleSize = dp(4f);
	private int mFillAlpha;
	private int mFillColor;
	private int mValueTextColor = Color.BLACK;
	private float mValueTextSize;
	private int mHighLightColor;
	private boolean mDrawCircleHole = true;
	private boolean mDrawValues = true;
	private boolean mDrawFilled = false;
	private boolean mDrawCircles = true;
	private boolean mDrawHorizontalHighlight = true;
	private boolean mDrawVerticalHighlight = true;

	static float dp(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	public LineDataSet(List<Entry> yVals, String label) {
		mYVals = yVals != null ? yVals : new ArrayList<Entry>();
		mLabel = label;
	}

	public List<Entry> getYVals() {
		return mYVals;
	}

	public String getLabel() {
		return mLabel;
	}

	/** The entry at this x index, or null. */
	public Entry getEntryForXIndex(int xIndex) {
		// Only an exact x index matches here, giving null otherwise, unlike the library, which
		// searches by bisection and returns the entry nearest the index.
		for (Entry e : mYVals) {
			if (e.getXIndex() == xIndex) return e;
		}
		return null;
	}

	/** The y value at this x index, NaN when the set has none there. */
	public float getYValForXIndex(int xIndex) {
		Entry e = getEntryForXIndex(xIndex);
		return e != null ? e.getVal() : Float.NaN;
	}

	public void setAxisDependency(YAxis.AxisDependency dependency) {
		mAxisDependency = dependency;
	}

	public YAxis.AxisDependency getAxisDependency() {
		return mAxisDependency;
	}

	public void setValueFormatter(ValueFormatter f) {
		mValueFormatter = f;
	}

	/** The set's formatter; the app gives one to every set whose values are drawn. */
	public ValueFormatter getValueFormatter() {
		return mValueFormatter;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setCircleColor(int color) {
		mCircleColor = color;
	}

	public int getCircleColor() {
		return mCircleColor;
	}

	public void setLineWidth(float width) {
		// The width is turned into pixels without the library's clamp to 0.2 to 10 dp.
		mLineWidth = dp(width);
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setCircleSize(float size) {
		mCircleSize = dp(size);
	}

	public float getCircleSize() {
		return mCircleSize;
	}

	public void setFillAlpha(int alpha) {
		mFillAlpha = alpha;
	}

	public int getFillAlpha() {
		return mFillAlpha;
	}

	public void setFillColor(int color) {
		mFillColor = color;
	}

	public int getFillColor() {
		return mFillColor;
	}

	public void setValueTextColor(int color) {
		mValueTextColor = color;
	}

	public int getValueTextColor() {
		return mValueTextColor;
	}

	public void setValueTextSize(float size) {
		mValueTextSize = dp(size);
	}

	public float getValueTextSize() {
		return mValueTextSize;
	}

	public void setHighLightColor(int color) {
		mHighLightColor = color;
	}

	public int getHighLightColor() {
		return mHighLightColor;
	}

	public void setDrawCircleHole(boolean enabled) {
		mDrawCircleHole = enabled;
	}

	public boolean isDrawCircleHoleEnabled() {
		return mDrawCircleHole;
	}

	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}

	public boolean isDrawValuesEnabled() {
		return mDrawValues;
	}

	public void setDrawFilled(boolean filled) {
		mDrawFilled = filled;
	}

	public boolean isDrawFilledEnabled() {
		return mDrawFilled;
	}

	public void setDrawCircles(boolean enabled) {
		mDrawCircles = enabled;
	}

	public boolean isDrawCirclesEnabled() {
		return mDrawCircles;
	}

	/** Turns both highlight lines on or off. */
	public void setDrawHighlightIndicators(boolean enabled) {
		mDrawVerticalHighlight = enabled;
		mDrawHorizontalHighlight = enabled;
	}

	public void setDrawVerticalHighlightIndicator(boolean enabled) {
		mDrawVerticalHighlight = enabled;
	}

	public boolean isVerticalHighlightIndicatorEnabled() {
		return mDrawVerticalHighlight;
	}

	public boolean isHorizontalHighlightIndicatorEnabled() {
		return mDrawHorizontalHighlight;
	}
}
