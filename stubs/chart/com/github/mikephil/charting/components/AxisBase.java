// Stand-in for MPAndroidChart 2.x (not available here): grid, axis line and label switches of an axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase extends ComponentBase {
	protected int mGridColor = Color.LTGRAY;
	protected float mGridLineWidth; // 0: a hairline
	protected int mAxisLineColor = Color.DKGRAY;
	/**
	 * Both line widths start at 0 in this stub; MPAndroidChart starts them at 1.
	 */
	protected float mAxisLineWidth;
	protected boolean mDrawGridLines = true;
	protected boolean mDrawAxisLine = true;
	protected boolean mDrawLabels = true;

	public void setDrawGridLines(boolean enabled) {
		mDrawGridLines = enabled;
	}

	public void setDrawAxisLine(boolean enabled) {
		mDrawAxisLine = enabled;
	}

	public void setDrawLabels(boolean enabled) {
		mDrawLabels = enabled;
	}

	public void setGridColor(int color) {
		mGridColor = color;
	}

	public void setGridLineWidth(float width) {
		mGridLineWidth = dp(width);
	}

	public void setAxisLineColor(int color) {
		mAxisLineColor = color;
	}

	public void setAxisLineWidth(float width) {
		mAxisLineWidth = dp(width);
	}

	public boolean isDrawGridLinesEnabled() {
		return mDrawGridLines;
	}

	public boolean isDrawAxisLineEnabled() {
		return mDrawAxisLine;
	}

	public boolean isDrawLabelsEnabled() {
		return mDrawLabels;
	}

	public int getGridColor() {
		return mGridColor;
	}

	public float getGridLineWidth() {
		return mGridLineWidth;
	}

	public int getAxisLineColor() {
		return mAxisLineColor;
	}

	public float getAxisLineWidth() {
		return mAxisLineWidth;
	}
}
