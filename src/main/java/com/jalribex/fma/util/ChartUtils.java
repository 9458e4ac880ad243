/*
 * Sets up and fills MPAndroidChart line charts of health records, with one chart kind chosen by
 * the view id passed as chartId. initChart styles the chart, legend and both Y axes, and picks a
 * fixed value range for that id. setData queries DbHelper for one user's records between two date
 * strings and turns each record into an x label and one or two points. It then attaches the
 * resulting LineDataSets and redraws. Both methods switch on the same ids, so plotted values land
 * in the chosen range only when both get the same chartId.
 */
package com.jalribex.fma.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jalribex.fma.R;
import com.jalribex.fma.chart.IntegerValueFormatter;
import com.jalribex.fma.chart.MyMarkerView;
import com.jalribex.fma.chart.OneDecimalValueFormatter;
import com.jalribex.fma.entity.BandActivity;
import com.jalribex.fma.entity.Glu;
import com.jalribex.fma.entity.Nib;
import com.jalribex.fma.entity.Scale;
import com.jalribex.fma.entity.SpO2;
import com.jalribex.fma.entity.Temp;

import java.util.ArrayList;
import java.util.List;

public class ChartUtils {
	/**
	 * Semi-transparent light grey (alpha 88 in the AARRGGBB string) used for the chart border,
	 * axis lines and the left-axis grid.
	 */
	private static int GRID_COLOR = Color.parseColor("#88d2d2d2");
	/**
	 * Colour of the first series in every chart, and of the only series in single-series charts.
	 */
	private static int LINE_COLOR1 = Color.parseColor("#DDDF0D");
	/**
	 * Colour of the second series, used only by the blood-pressure and sleep charts.
	 */
	private static int LINE_COLOR2 = Color.parseColor("#F4BEFF");
	/**
	 * Alpha is 00, so value labels drawn over points are fully transparent even though setData
	 * still sets their text size.
	 */
	private static int VALUE_COLOR = Color.parseColor("#00333333");

	/**
	 * Styles the chart for one chart kind. lblColor also acts as a mode switch: white gives a
	 * compact look with zoom off, no X labels and three Y labels, and any other colour keeps zoom
	 * and draws X labels.
	 */
	public static void initChart(Context context, LineChart chart, int chartId, int lblColor) {
		chart.setDrawGridBackground(false);
		chart.setDescriptionColor(lblColor);
		if (lblColor == Color.WHITE) {
			chart.setScaleXEnabled(false);
			chart.setScaleYEnabled(false);
		}
		
		// Attaches a marker view built from custom_marker_view, which the library shows when a
		// point is highlighted.
		MyMarkerView mv = new MyMarkerView(context, R.layout.custom_marker_view, chart);
		chart.setMarkerView(mv);
		
		chart.setNoDataText("没有数据");
		
		// The 34 to 42 default applies to any chartId the switch does not list. Left and right
		// ranges are equal in every case, so a series looks the same whichever axis it depends on.
		float MIN_LEFT = 34f;
		float MAX_LEFT = 42f;
		float MIN_RIGHT = 34f;
		float MAX_RIGHT = 42f;
		switch (chartId) {
		// The blood-pressure, pulse and ECG ids share 0 to 255.
		case R.id.btnRecordNib: {
			MIN_LEFT = 0f;
			MAX_LEFT = 255f;
			MIN_RIGHT = 0f;
			MAX_RIGHT = 255f;
			break;
		}
		case R.id.btnRecordHr: {
			MIN_LEFT = 0f;
			MAX_LEFT = 255f;
			MIN_RIGHT = 0f;
			MAX_RIGHT = 255f;
			break;
		}
		// A range of 0 to 30 fits glucose after setData's division by ten.
		case R.id.btnRecordGlu: {
			MIN_LEFT = 0f;
			MAX_LEFT = 30f;
			MIN_RIGHT = 0f;
			MAX_RIGHT = 30f;
			break;
		}
		// A range of 30 to 45 fits temperature after setData turns tenths into degrees.
		case R.id.btnRecordTemp: {
			MIN_LEFT = 30f;
			MAX_LEFT = 45f;
			MIN_RIGHT = 30f;
			MAX_RIGHT = 45f;
			break;
		}
		case R.id.btnRecordSpo2: {
			MIN_LEFT = 0f;
			MAX_LEFT = 127f;
			MIN_RIGHT = 0f;
			MAX_RIGHT = 127f;
			break;
		}
		// A range of 0 to 24 matches the hours setData derives from minutes.
		case R.id.btnRecordSleep: {
			MIN_LEFT = 0f;
			MAX_LEFT = 24f;
			MIN_RIGHT = 0f;
			MAX_RIGHT = 24f;
			break;
		}
		// Daily step totals are allowed up to 100000.
		case R.id.btnRecordWake: {
			MIN_LEFT = 0f;
			MAX_LEFT = 100000;
			MIN_RIGHT = 0f;
			MAX_RIGHT = 100000f;
			break;
		}
		// A range of 0 to 200 fits weight after setData's division by ten, e.g. stored 652 plots
		// at 65.2.
		case R.id.btnRecordWeight: {
			MIN_LEFT = 0f;
			MAX_LEFT = 200f;
			MIN_RIGHT = 0f;
			MAX_RIGHT = 200f;
			break;
		}
		case R.id.btnRecordEcg: {
			MIN_LEFT = 0f;
			MAX_LEFT = 255f;
			MIN_RIGHT = 0f;
			MAX_RIGHT = 255f;
			break;
		}
		}

		chart.setDrawBorders(true);
		chart.setBorderColor(GRID_COLOR);
		chart.setBorderWidth(0.5f);

		// Legend entries use the line form, sit below the chart on the left and take the label
		// colour.
		Legend l = chart.getLegend();
		// modify the legend ...
		l.setForm(Legend.LegendForm.LINE);
		l.setTypeface(Typeface.DEFAULT);
		l.setTextSize(11f);
		l.setTextColor(lblColor);
		l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

		// 设置X轴
		XAxis xAxis = chart.getXAxis();
		// In white (compact) mode the X labels are hidden; otherwise they get a 5-unit gap from
		// the plot.
		if (lblColor == Color.WHITE) {
			xAxis.setDrawLabels(false);
		} else {
			xAxis.setYOffset(5f);//额外的Y偏移量
		}
		xAxis.setTypeface(Typeface.DEFAULT);//设置字型
		xAxis.setTextSize(12f);//设置字体大小
		xAxis.setTextColor(lblColor);//设置字体颜色
		xAxis.setDrawGridLines(false);//是否在图表中显示网格线，默认true
		xAxis.setDrawAxisLine(false);//是否绘制轴线，默认true
		xAxis.setSpaceBetweenLabels(1);
		
		// 设置左边Y轴
		YAxis yAxis = chart.getAxisLeft();
		yAxis.setTypeface(Typeface.DEFAULT);
		// Compact mode uses smaller text and about three labels; false lets the library adjust the
		// count instead of forcing it.
		if (lblColor == Color.WHITE) {
			yAxis.setXOffset(11f);//额外的X偏移量
			yAxis.setTextSize(11f);
			yAxis.setLabelCount(3, false);
		} else {
			yAxis.setXOffset(12f);//额外的X偏移量
			yAxis.setTextSize(12f);
		}
		yAxis.setTextColor(lblColor);
		yAxis.setAxisLineColor(GRID_COLOR);
		yAxis.setGridColor(GRID_COLOR);
		yAxis.setAxisLineWidth(0.5f);
		yAxis.setGridLineWidth(0.5f);
		// Fixed range from the switch above. The -1 placeholder from setData lies below every
		// minimum chosen there.
		yAxis.setAxisMaxValue(MAX_LEFT);
		yAxis.setAxisMinValue(MIN_LEFT);
		yAxis.setStartAtZero(false);
		
		// Grid lines come from the left axis only; the right axis turns its own off below.
		yAxis.setDrawGridLines(true);
		yAxis.setDrawAxisLine(false);

		// 设置右边Y轴
		yAxis = chart.getAxisRight();
		yAxis.setDrawLabels(true);
		yAxis.setTypeface(Typeface.DEFAULT);
		if (lblColor == Color.WHITE) {
			yAxis.setXOffset(11f);//额外的X偏移量
			yAxis.setTextSize(11f);
			yAxis.setLabelCount(3, false);
		} else {
			yAxis.setXOffset(12f);//额外的X偏移量
			yAxis.setTextSize(12f);
		}
		yAxis.setTextColor(lblColor);
		yAxis.setAxisLineColor(GRID_COLOR);
		yAxis.setGridColor(GRID_COLOR);
		yAxis.setAxisLineWidth(0.5f);
		yAxis.setGridLineWidth(0.5f);
		yAxis.setAxisMaxValue(MAX_RIGHT);
		yAxis.setAxisMinValue(MIN_RIGHT);
		yAxis.setStartAtZero(false);

		yAxis.setDrawGridLines(false);
		yAxis.setDrawAxisLine(false);
	}
	
	/**
	 * Loads the records for chartId between filterDate1 and filterDate2 for userId, plots them and
	 * returns them cast to List<T>. The caller must pick T to match the entity of that id: Nib for
	 * blood pressure and pulse, BandActivity for steps and sleep, and SpO2, Glu, Temp or Scale
	 * otherwise. A mismatch surfaces as a ClassCastException on first element use. It returns null
	 * when the query gives null or an empty list, or for an id with no case here.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> setData(Context context, LineChart chart, int chartId, int userId, String filterDate1, String filterDate2, String desc) {
		List<T> items = null;
		
		List<LineDataSet> dss = new ArrayList<LineDataSet>();
		LineDataSet ds1;
		LineDataSet ds2;
		// One label per record, shared by all series. Each entry's x is an index into this list,
		// so labels and entries must grow in step.
		List<String> xVals = new ArrayList<String>();
		
		switch (chartId) {
		case R.id.btnRecordNib: {
			// Each record gives two points at the same index i, systolic and diastolic, both on
			// the left axis.
			List<Nib> nibs = DbHelper.findNibsByUserId(context, userId, filterDate1, filterDate2);
			List<Entry> yValsSys = new ArrayList<Entry>();
			List<Entry> yValsDia = new ArrayList<Entry>();
			
			if (nibs != null && nibs.size() > 0) {
				items = (List<T>) nibs;
				
				for (int i = 0; i < nibs.size(); i++) {
					Nib nib = nibs.get(i);
					// Characters 5 to 9 of the timestamp, which for a yyyy-MM-dd string is the
					// MM-dd part. A timestamp shorter than ten characters throws
					// StringIndexOutOfBoundsException.
					xVals.add(nib.getEndTime().substring(5, 10));
					
					float sys = nib.getSys();
					float dia = nib.getDia();
					yValsSys.add(new Entry(sys, i));
					yValsDia.add(new Entry(dia, i));
				}
			} else {
				
				// Placeholder when nothing matched: one blank label and points at -1, below every
				// axis minimum initChart sets. The chart then holds data but shows no point in
				// range, and items stays null.
				xVals.add("");
				yValsSys.add(new Entry(-1f, 0));
				yValsDia.add(new Entry(-1f, 0));
			}

			ds1 = new LineDataSet(yValsSys, "收缩压mmHg");
			ds1.setAxisDependency(YAxis.AxisDependency.LEFT);
			ds1.setValueFormatter(new IntegerValueFormatter());
			ds1.setColor(LINE_COLOR1);
			ds1.setCircleColor(LINE_COLOR1);
			ds1.setLineWidth(2f);
			ds1.setCircleSize(3f);
			ds1.setFillAlpha(65);
			ds1.setFillColor(LINE_COLOR1);
			ds1.setValueTextColor(VALUE_COLOR);
			ds1.setHighLightColor(Color.rgb(244, 117, 117));
			ds1.setDrawCircleHole(false);// 节点画成实心
			dss.add(ds1);
			
			ds2 = new LineDataSet(yValsDia, "舒张压mmHg");
			ds2.setAxisDependency(YAxis.AxisDependency.LEFT);
			ds2.setValueFormatter(new IntegerValueFormatter());
			ds2.setColor(LINE_COLOR2);
			ds2.setCircleColor(LINE_COLOR2);
			ds2.setLineWidth(2f);
			ds2.setCircleSize(3f);
			ds2.setFillAlpha(65);
			ds2.setFillColor(LINE_COLOR2);
			ds2.setValueTextColor(VALUE_COLOR);
			ds2.setHighLightColor(Color.rgb(244, 117, 117));
			ds2.setDrawCircleHole(false);// 节点画成实心
			dss.add(ds2);
			break;
		}
		case R.id.btnRecordHr: {
			// Pulse comes from the same blood-pressure records and is plotted alone on the right
			// axis.
			List<Nib> nibs = DbHelper.findNibsByUserId(context, userId, filterDate1, filterDate2);
			
			List<Entry> yValsPulse = new ArrayList<Entry>();

			if (nibs != null && nibs.size() > 0) {
				items = (List<T>) nibs;
				
				for (int i = 0; i < nibs.size(); i++) {
					Nib nib = nibs.get(i);
					xVals.add(nib.getEndTime().substring(5, 10));
					
					float pulse = nib.getPulse();
					yValsPulse.add(new Entry(pulse, i));
				}
			} else {
				xVals.add("");
				yValsPulse.add(new Entry(-1f, 0));
			}
			
			ds1 = new LineDataSet(yValsPulse, "脉率bpm");
			ds1.setAxisDependency(YAxis.AxisDependency.RIGHT);
			ds1.setValueFormatter(new IntegerValueFormatter());
			ds1.setColor(LINE_COLOR1);
			ds1.setCircleColor(LINE_COLOR1);
			ds1.setLineWidth(2f);
			ds1.setCircleSize(3f);
			ds1.setFillAlpha(65);
			ds1.setFillColor(LINE_COLOR1);
			ds1.setValueTextColor(VALUE_COLOR);
			ds1.setHighLightColor(Color.rgb(244, 117, 117));
			ds1.setDrawCircleHole(false);// 节点画成实心
			dss.add(ds1);
			
			break;
		}

		case R.id.btnRecordSpo2: {
			List<SpO2> spo2s = DbHelper.findSpO2sByUserId(context, userId, filterDate1, filterDate2);
			List<Entry> yValsSpO2 = new ArrayList<Entry>();
			
			if (spo2s != null && spo2s.size() > 0) {
				items = (List<T>) spo2s;
				
				for (int i = 0; i < spo2s.size(); i++) {
					SpO2 spo2 = spo2s.get(i);
					xVals.add(spo2.getTime().substring(5, 10));
					float val = spo2.getSpo2();
					yValsSpO2.add(new Entry(val, i));
				}
			} else {
				xVals.add("");
				yValsSpO2.add(new Entry(-1f, 0));
			}
			
			ds1 = new LineDataSet(yValsSpO2, "血氧饱和度%");
			ds1.setAxisDependency(YAxis.AxisDependency.LEFT);
			ds1.setValueFormatter(new IntegerValueFormatter());
			ds1.setColor(LINE_COLOR1);
			ds1.setCircleColor(LINE_COLOR1);
			ds1.setLineWidth(2f);
			ds1.setCircleSize(3f);
			ds1.setFillAlpha(65);
			ds1.setFillColor(LINE_COLOR1);
			ds1.setValueTextColor(VALUE_COLOR);
			ds1.setHighLightColor(Color.rgb(244, 117, 117));
			ds1.setDrawCircleHole(false);// 节点画成实心
			dss.add(ds1);
			
			break;
		}
		case R.id.btnRecordWake: {
			// Each grouped record gives one point from getSteps(), plotted on the right axis.
			List<BandActivity> steps = DbHelper.groupBandActivityStepsByUserId(context, userId, filterDate1, filterDate2);
			List<Entry> yValsSteps = new ArrayList<Entry>();
			
			if (steps != null && steps.size() > 0) {
				items = (List<T>) steps;
				
				for (int i = 0; i < steps.size(); i++) {
					BandActivity ba = steps.get(i);
					xVals.add(ba.getEndTime().substring(5, 10));
					
					float step = ba.getSteps();
					yValsSteps.add(new Entry(step, i));
				}
			} else {
				xVals.add("");
				yValsSteps.add(new Entry(-1f, 0));
			}
			
			ds1 = new LineDataSet(yValsSteps, "运动 步/天");
			ds1.setAxisDependency(YAxis.AxisDependency.RIGHT);
			ds1.setValueFormatter(new IntegerValueFormatter());
			ds1.setColor(LINE_COLOR1);
			ds1.setCircleColor(LINE_COLOR1);
			ds1.setLineWidth(2f);
			ds1.setCircleSize(3f);
			ds1.setFillAlpha(65);
			ds1.setFillColor(LINE_COLOR1);
			ds1.setValueTextColor(VALUE_COLOR);
			ds1.setHighLightColor(Color.rgb(244, 117, 117));
			ds1.setDrawCircleHole(false);// 节点画成实心
			dss.add(ds1);
			
			break;
		}
		case R.id.btnRecordSleep: {
			List<BandActivity> sleeps = DbHelper.groupBandActivitySleepsByUserId(context, userId, filterDate1, filterDate2);
			List<Entry> yValsSleeps = new ArrayList<Entry>();
			List<Entry> yValsSleeps1 = new ArrayList<Entry>();
			
			if (sleeps != null && sleeps.size() > 0) {
				items = (List<T>) sleeps;
				
				for (int i = 0; i < sleeps.size(); i++) {
					BandActivity ba = sleeps.get(i);
					xVals.add(ba.getEndTime().substring(5, 10));
					
					// Both values are minutes turned into hours, e.g. 450 becomes 7.5. The second
					// series reads getSteps() the same way and uses the left axis.
					float duration = ba.getDuration() / 60f;
					float duration1 = ba.getSteps() / 60f;
					yValsSleeps.add(new Entry(duration, i));
					yValsSleeps1.add(new Entry(duration1, i));
				}
			} else {
				xVals.add("");
				yValsSleeps.add(new Entry(-1f, 0));
				yValsSleeps1.add(new Entry(-1f, 0));
			}
			
			ds1 = new LineDataSet(yValsSleeps, "睡眠 小时/天");
			ds1.setAxisDependency(YAxis.AxisDependency.RIGHT);
			// One decimal suits fractional hours.
			ds1.setValueFormatter(new OneDecimalValueFormatter());
			ds1.setColor(LINE_COLOR1);
			ds1.setCircleColor(LINE_COLOR1);
			ds1.setLineWidth(2f);
			ds1.setCircleSize(3f);
			ds1.setFillAlpha(65);
			ds1.setFillColor(LINE_COLOR1);
			ds1.setValueTextColor(VALUE_COLOR);
			ds1.setHighLightColor(Color.rgb(244, 117, 117));
			ds1.setDrawCircleHole(false);// 节点画成实心
			dss.add(ds1);
			
			ds2 = new LineDataSet(yValsSleeps1, "深睡 小时/天");
			ds2.setAxisDependency(YAxis.AxisDependency.LEFT);
			ds2.setValueFormatter(new OneDecimalValueFormatter());
			ds2.setColor(LINE_COLOR2);
			ds2.setCircleColor(LINE_COLOR2);
			ds2.setLineWidth(2f);
			ds2.setCircleSize(3f);
			ds2.setFillAlpha(65);
			ds2.setFillColor(LINE_COLOR2);
			ds2.setValueTextColor(VALUE_COLOR);
			ds2.setHighLightColor(Color.rgb(244, 117, 117));
			ds2.setDrawCircleHole(false);// 节点画成实心
			dss.add(ds2);
			break;
		}
		case R.id.btnRecordGlu: {
			List<Glu> glus = DbHelper.findGlusByUserId(context, userId, filterDate1, filterDate2);
			List<Entry> yValsGlu = new ArrayList<Entry>();
			
			if (glus != null && glus.size() > 0) {
				items = (List<T>) glus;
				
				for (int i = 0; i < glus.size(); i++) {
					Glu glu = glus.get(i);
					xVals.add(glu.getTime().substring(5, 10));
					// The stored value is scaled by ten, so 56 gives 5.6, shown with one decimal
					// by OneDecimalValueFormatter.
					float t = glu.getGlu() / 10f;
					yValsGlu.add(new Entry(t, i));
				}
			} else {
				xVals.add("");
				yValsGlu.add(new Entry(-1f, 0));
			}
			
			// No per-set value text colour is set here; the LineData call below sets it for every
			// set anyway.
			ds1 = new LineDataSet(yValsGlu, "血糖mol/L ");
			ds1.setAxisDependency(YAxis.AxisDependency.LEFT);
			ds1.setValueFormatter(new OneDecimalValueFormatter());
			ds1.setColor(LINE_COLOR1);
			ds1.setCircleColor(LINE_COLOR1);
			ds1.setLineWidth(2f);
			ds1.setCircleSize(3f);
			ds1.setFillAlpha(65);
			ds1.setFillColor(LINE_COLOR1);
			ds1.setHighLightColor(Color.rgb(244, 117, 117));
			ds1.setDrawCircleHole(false);// 节点画成实心
			dss.add(ds1);
			break;
		}
		case R.id.btnRecordTemp: {
			List<Temp> temps = DbHelper.findTempsByUserId(context, userId, filterDate1, filterDate2);
			List<Entry> yValsTemp = new ArrayList<Entry>();
			
			if (temps != null && temps.size() > 0) {
				items = (List<T>) temps;
				for (int i = 0; i < temps.size(); i++) {
					Temp temp = temps.get(i);
					xVals.add(temp.getTime().substring(5, 10));
					// Tenths into degrees, e.g. stored 365 becomes 36.5.
					float t = temp.getTemp() / 10f;
					yValsTemp.add(new Entry(t, i));
				}
			} else {
				xVals.add("");
				yValsTemp.add(new Entry(-1f, 0));
			}
			
			ds1 = new LineDataSet(yValsTemp, "体温℃");
			ds1.setAxisDependency(YAxis.AxisDependency.LEFT);
			ds1.setValueFormatter(new OneDecimalValueFormatter());
			ds1.setColor(LINE_COLOR1);
			ds1.setCircleColor(LINE_COLOR1);
			ds1.setLineWidth(2f);
			ds1.setCircleSize(3f);
			ds1.setFillAlpha(65);
			ds1.setFillColor(LINE_COLOR1);
			ds1.setHighLightColor(Color.rgb(244, 117, 117));
			ds1.setDrawCircleHole(false);// 节点画成实心
			dss.add(ds1);
			break;
		}
		case R.id.btnRecordWeight: {
			List<Scale> scales = DbHelper.findScalesByUserId(context, userId, filterDate1, filterDate2, false);
			List<Entry> yValsScale = new ArrayList<Entry>();
			
			if (scales != null && scales.size() > 0) {
				items = (List<T>) scales;
				
				for (int i = 0; i < scales.size(); i++) {
					Scale scale = scales.get(i);
					xVals.add(scale.getTime().substring(5, 10));
					float weight = scale.getWeight() / 10f;
					yValsScale.add(new Entry(weight, i));
				}
			} else {
				xVals.add("");
				yValsScale.add(new Entry(-1f, 0));
			}
			
			ds1 = new LineDataSet(yValsScale, "体重 公斤");
			ds1.setAxisDependency(YAxis.AxisDependency.RIGHT);
			ds1.setValueFormatter(new OneDecimalValueFormatter());
			ds1.setColor(LINE_COLOR1);
			ds1.setCircleColor(LINE_COLOR1);
			ds1.setLineWidth(2f);
			ds1.setCircleSize(3f);
			ds1.setFillAlpha(65);
			ds1.setFillColor(LINE_COLOR1);
			ds1.setValueTextColor(VALUE_COLOR);
			ds1.setHighLightColor(Color.rgb(244, 117, 117));
			ds1.setDrawCircleHole(false);// 节点画成实心
			dss.add(ds1);
			break;
		}
		}
		
		// Combines the shared labels with all sets. For an id with no case above, both lists are
		// empty.
		LineData data = new LineData(xVals, dss);
		// Applies the transparent value colour and the 9-unit text size to every set at once.
		data.setValueTextColor(VALUE_COLOR);
		data.setValueTextSize(9f);

		// add data
		chart.setData(data);
		
		chart.setDescription(desc);

		// Redraws so the new data and description show at once.
		chart.invalidate();
		return items;
	}
}
