// Stand-in for MPAndroidChart 2.x (not available here): the x labels and the line data sets of a chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {
	private final List<String> mXVals;
	private final List<LineDataSet> mDataSets;

	public LineData(List<String> xVals, List<LineDataSet> dataSets) {
		mXVals = xVals != null ? xVals : new ArrayList<String>();
		mDataSets = dataSets != null ? dataSets : new ArrayList<LineDataSet>();
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public int getXValCount() {
		return mXVals.size();
	}

	public List<LineDataSet> getDataSets() {
		return mDataSets;
	}

	public int getDataSetCount() {
		return mDataSets.size();
	}

	public LineDataSet getDataSetByIndex(int index) {
		if (index < 0 || index >= mDataSets.size()) return null;
		return mDataSets.get(index);
	}

	/** Number of entries over all sets. */
	public int getYValCount() {
		int count = 0;
		for (LineDataSet set : mDataSets) {
			count += set.getYVals().size();
		}
		return count;
	}

	/** Sets the value text colour of every set. */
	public void setValueTextColor(int color) {
		for (LineDataSet set : mDataSets) {
			set.setValueTextColor(color);
		}
	}

	/** Sets the value text size of every set. */
	public void setValueTextSize(float size) {
		for (LineDataSet set : mDataSets) {
			set.setValueTextSize(size);
		}
	}
}
