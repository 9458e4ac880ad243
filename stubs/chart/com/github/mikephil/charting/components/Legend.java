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

	public void setForm(LegendForm shape) {
		mShape = shape;
	}

	public LegendForm getForm() {
		return mShape;
	}

	/** The only place the app asks for, where the legend is always drawn; nothing to keep. */
	public void setPosition(LegendPosition pos) {
	}
}
