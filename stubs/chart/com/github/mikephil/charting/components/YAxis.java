// Stand-in for MPAndroidChart 2.x (not available here): a y axis with its range and label count.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

	/** Which y axis scales a data set. */
	public enum AxisDependency {
		LEFT, RIGHT
	}

	private final AxisDependency mAxisDependency;
	protected int mLabelCount = 10;
	protected boolean mForceLabels = false;
	protected boolean mStartAtZero = true;
	protected boolean mCustomAxisMin = false;
	protected boolean mCustomAxisMax = false;
	protected float mAxisMinimum = 0f;
	protected float mAxisMaximum = 0f;

	public YAxis(AxisDependency position) {
		mAxisDependency = position;
	}

	public AxisDependency getAxisDependency() {
		return mAxisDependency;
	}

	public void setLabelCount(int count, boolean force) {
		// Any count is kept here; the library clamps it to 2..25.
		mLabelCount = count;
		mForceLabels = force;
	}

	public int getLabelCount() {
		return mLabelCount;
	}

	public boolean isForceLabelsEnabled() {
		return mForceLabels;
	}

	public void setStartAtZero(boolean startAtZero) {
		mStartAtZero = startAtZero;
	}

	public void setAxisMinValue(float min) {
		mCustomAxisMin = true;
		mAxisMinimum = min;
	}

	public void setAxisMaxValue(float max) {
		mCustomAxisMax = true;
		mAxisMaximum = max;
	}

	/**
	 * The range shown: the fixed bounds where set, else the data's; starting at zero pulls a
	 * minimum at or above zero down to 0, even a fixed one.
	 */
	public float[] range(float dataMin, float dataMax) {
		float min = mCustomAxisMin ? mAxisMinimum : dataMin;
		float max = mCustomAxisMax ? mAxisMaximum : dataMax;
		if (mStartAtZero && min >= 0f) min = 0f;
		if (max <= min) max = min + 1f;
		return new float[] { min, max };
	}
}
