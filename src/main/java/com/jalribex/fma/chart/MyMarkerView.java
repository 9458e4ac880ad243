/*
 * Marker popup for a LineChart highlight. For a line entry it shows the x label of the highlighted
 * column on one line and, on the next, every data set's formatted y value at that column joined by
 * "/". For a candle entry it shows only the high value. The offsets centre the popup horizontally
 * above the selected point.
 */
package com.jalribex.fma.chart;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.jalribex.fma.R;

public class MyMarkerView extends MarkerView {
	/**
	 * Kept so the marker can read the x labels and all data sets, not only the highlighted entry.
	 */
	private LineChart chart;
	private TextView tvMarkerContent;

	public MyMarkerView(Context context, int layoutResource,LineChart chart) {
		super(context, layoutResource);
		this.chart=chart;
		tvMarkerContent =(TextView) findViewById(R.id.tvMarkerContent);
	}

	// callbacks every time the MarkerView is redrawn, can be used to update the
	// content (user-interface)
	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		if(!(e instanceof CandleEntry)){
			int dsIndex = highlight.getDataSetIndex();
			int xIndex = highlight.getXIndex();
			LineData ld = chart.getData();
			// Labels are taken from the x-axis values by the highlighted column index.
			String lbl = chart.getXAxis().getValues().get(xIndex);
			//根椐高亮列xIndex获取各线数据
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<ld.getDataSetCount();i++){
				LineDataSet lds = (LineDataSet) ld.getDataSetByIndex(i);
				// Each data set is read at the same column; two sets with values 120 and 80 give
				// "120/80" once formatted.
				float val = lds.getYValForXIndex(xIndex);
				// Every set's formatter receives the highlighted entry and its data-set index, not
				// those of the set being read.
				String ldsVal = lds.getValueFormatter().getFormattedValue(val, e, dsIndex, null);
				if(sb.length()>0)sb.append("/");
				sb.append(ldsVal);
			}
			// "\r\n" puts the label on the first line and the values on the second.
			tvMarkerContent.setText(lbl+"\r\n"+sb.toString());
		}else{
			CandleEntry ce = (CandleEntry)e;
			tvMarkerContent.setText(""+ce.getHigh());
		}
	}

	@Override
	public int getXOffset(float xpos) {
		// this will center the marker-view horizontally
		return -(getWidth() / 2);
	}

	@Override
	public int getYOffset(float ypos) {
		// this will cause the marker-view to be above the selected value
		return -getHeight();
	}
}
