// Stand-in for MPAndroidChart 2.x (not available here): an entry with high, low, open and close.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {
	private float mShadowHigh;

	public CandleEntry(int xIndex, float shadowH, float shadowL, float open, float close) {
		super((shadowH + shadowL) / 2f, xIndex);
		// Low, open and close are not kept here, unlike the library.
		mShadowHigh = shadowH;
	}

	public float getHigh() {
		return mShadowHigh;
	}
}
