// Stand-in for MPAndroidChart 2.x (not available here): the x axis, one label per x index under the plot.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class XAxis extends AxisBase {
	protected List<String> mValues = new ArrayList<String>();
	protected int mSpaceBetweenLabels;

	/** Free space between two labels, in characters; labels that would crowd are skipped. */
	public void setSpaceBetweenLabels(int spaceCharacters) {
		mSpaceBetweenLabels = spaceCharacters;
	}

	public int getSpaceBetweenLabels() {
		return mSpaceBetweenLabels;
	}

	/** The x labels of the chart's current data. */
	public List<String> getValues() {
		return mValues;
	}

	public void setValues(List<String> values) {
		mValues = values != null ? values : new ArrayList<String>();
	}
}
