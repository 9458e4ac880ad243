// Stand-in for MPAndroidChart 2.x (not available here): text style and offsets shared by axes and legend.
package com.github.mikephil.charting.components;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;

public abstract class ComponentBase {
	protected boolean mEnabled = true;
	protected float mXOffset = dp(8f);
	protected float mYOffset = dp(8f);
	protected Typeface mTypeface = null;
	/**
	 * 0 until set in this stub; MPAndroidChart components start at 10 dp.
	 */
	protected float mTextSize;
	protected int mTextColor = Color.BLACK;

	/** Sizes are given in dp, as in the library, and kept in pixels. */
	static float dp(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	public void setXOffset(float xOffset) {
		mXOffset = dp(xOffset);
	}

	public void setYOffset(float yOffset) {
		mYOffset = dp(yOffset);
	}

	public void setTypeface(Typeface tf) {
		mTypeface = tf;
	}

	public void setTextSize(float size) {
		mTextSize = dp(size);
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public float getXOffset() {
		return mXOffset;
	}

	public float getYOffset() {
		return mYOffset;
	}

	public Typeface getTypeface() {
		return mTypeface;
	}

	public float getTextSize() {
		return mTextSize;
	}

	public int getTextColor() {
		return mTextColor;
	}
}
