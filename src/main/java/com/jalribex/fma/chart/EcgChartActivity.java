/*
 * Shows one stored ECG recording as a line chart. onCreate reads the record id from the "ecgId"
 * extra, styles the chart with initChart, then calls loadData. loadData fetches the record through
 * DbHelper and plots each wave sample against its position. The action-bar home item closes the
 * screen.
 */
package com.jalribex.fma.chart;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.Ecg;
import com.jalribex.fma.entity.EcgWave;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class EcgChartActivity extends BaseActivity {
    
    private LineChart chart;
    /**
     * Id of the Ecg record to plot, set in onCreate before loadData reads it.
     */
    private int ecgId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try{
            setContentView(R.layout.activity_ecg_chart);
            Utils.setTitleBar(this);
            
            Intent intent = getIntent();
            // With no extras this throws, and the exception is logged; the chart is then left
            // without data.
            this.ecgId = intent.getExtras().getInt("ecgId");
            
            chart = (LineChart) findViewById(R.id.chartEcg);
            // Styling runs before loadData so the axes and legend are configured before the data
            // is set.
            initChart();
            loadData();
        }catch(Exception ex){
            Log.e("EcgChartActivity", ex.getMessage(), ex);
        }
    }   

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            switch (item.getItemId()) {
            // The home/up item finishes the activity; any other item goes to the superclass.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
            }
        }catch(Exception ex){
            Log.e("EcgChartActivity", ex.getMessage(), ex);
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Fixes both y axes to 0–255, keeps grid lines on all axes, and hides x labels, which would
     * only be sample numbers.
     */
    private void initChart(){
        // The data set is bound to the left axis, so these bounds set the visible value range of
        // the samples.
        final float MIN_LEFT = 0;
        final float MAX_LEFT = 255;
        
        final float MIN_RIGHT = 0;
        final float MAX_RIGHT = 255;
        /**
         * legend (the data key/description box)
         * */
        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTypeface(Typeface.DEFAULT);
        l.setTextSize(11f);
        l.setTextColor(Color.BLACK);
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        
        /**
         * xAxis
         * */
        XAxis xAxis = chart.getXAxis();
        xAxis.setTypeface(Typeface.DEFAULT);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawLabels(false);//Note: disable: x axis labels
        xAxis.setSpaceBetweenLabels(1);
        
        /**
         *  Left y-Axis
         * */
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setTypeface(Typeface.DEFAULT);
        yAxis.setTextSize(12f);
        yAxis.setTextColor(Color.BLACK);
        yAxis.setAxisMaxValue(MAX_LEFT);
        yAxis.setAxisMinValue(MIN_LEFT);
        yAxis.setStartAtZero(false);
        yAxis.setDrawGridLines(true);
        
        /**
         * Right y-Axis
         * */
        yAxis = chart.getAxisRight();
        yAxis.setTypeface(Typeface.DEFAULT);
        yAxis.setTextSize(12f);
        yAxis.setTextColor(Color.BLACK);
        yAxis.setAxisMaxValue(MAX_RIGHT);
        yAxis.setAxisMinValue(MIN_RIGHT);
        yAxis.setStartAtZero(false);
        yAxis.setDrawGridLines(true);
    }
    
    private void loadData(){
        List<LineDataSet> dss = new ArrayList<LineDataSet>();
        List<String> xVals = new ArrayList<String>();
        
        Ecg ecg = DbHelper.getEcgById(this, this.ecgId);
        // If no record is found, no data is set and the chart stays empty.
        if(ecg != null){
            List<EcgWave> waves = ecg.getWaves();
            // With a null or empty wave list no data set is added, but an empty LineData and the
            // description are still set.
            if(waves != null && waves.size() > 0){
                List<Entry> yValsEcg = new ArrayList<Entry>();
                for(int i = 0; i < waves.size(); i++){
                    EcgWave wave = waves.get(i);
                    // Labels are 1-based while the entry x index i is 0-based, so the sample at
                    // index 0 is labelled "1".
                    xVals.add("" + (i + 1));
                    float t = wave.getData();
                    yValsEcg.add(new Entry(t, i));
                }
                // The Chinese string is the legend text for the single line.
                LineDataSet ldsEcg = new LineDataSet(yValsEcg, "心电");
                ldsEcg.setAxisDependency(YAxis.AxisDependency.LEFT);//选择左边y轴(even start at same value)
                ldsEcg.setColor(Color.BLUE);
                ldsEcg.setDrawValues(false);//不显示数值
                ldsEcg.setDrawFilled(false);//禁用             
                ldsEcg.setDrawCircles(false);//是否在值的地方画圆
                ldsEcg.setDrawCircleHole(false);
                ldsEcg.setDrawHighlightIndicators(false);//disabled: highlight lines
                ldsEcg.setDrawVerticalHighlightIndicator(false);//disabled: highlight vertical lines
                ldsEcg.setLineWidth(1.0f);
                dss.add(ldsEcg);
            }
            LineData data = new LineData(xVals, dss);//orders are important - 第一个dataset会显示在图形的最底层
            // These value text settings have no visible effect here because the data set turns
            // value drawing off.
            data.setValueTextColor(Color.BLUE);  
            data.setValueTextSize(9f);
            chart.setData(data);
            // The record's result text is drawn as the chart description.
            chart.setDescription(ecg.getResultDesc());
        }   
    }
}
