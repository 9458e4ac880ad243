// Stand-in for MPAndroidChart 2.x (not available here): the chart's content area inside the view.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
	private final RectF mContentRect = new RectF();

	public RectF getContentRect() {
		return mContentRect;
	}

	public void setContentRect(float left, float top, float right, float bottom) {
		mContentRect.set(left, top, right, bottom);
	}
}
