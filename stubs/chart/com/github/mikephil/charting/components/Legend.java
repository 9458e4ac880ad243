// Stand-in for MPAndroidChart 2.x (not available here): the legend's form and place.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

	public enum LegendForm {
		SQUARE, LINE
	}

	public enum LegendPosition {
		BELOW_CHART_LEFT
	}

	private LegendForm mShape = LegendForm.SQUARE;
	private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;
	private float mFormSize = dp(8f);
	private float mFormToTextSpace = dp(5f);
	private float mXEntrySpace = dp(6f);

	public Legend() {
		mXOffset = dp(5f);
		mYOffset = dp(4f);
	}

	public void setForm(LegendForm shape) {
		mShape = shape;
	}

	public LegendForm getForm() {
		return mShape;
	}

	/** The only place the app asks for, where the legend is drawn. */
	public void setPosition(LegendPosition pos) {
		mPosition = pos;
	}

	public float getFormSize() {
		return mFormSize;
	}

	public float getFormToTextSpace() {
		return mFormToTextSpace;
	}

	public float getXEntrySpace() {
		return mXEntrySpace;
	}
}
