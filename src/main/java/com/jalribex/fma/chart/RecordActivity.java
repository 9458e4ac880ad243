/*
 * Builds a per-user record screen: on creation it reads the userId extra, wires ten buttons and
 * eight line charts, then calls showData once to fill every chart and the short ECG and urine
 * grids. Each chart is keyed by its button's view id. onClick passes that same id as chartId when
 * it opens ChartActivity for the full chart, while the ECG and urine buttons open list screens for
 * the user instead. Grid clicks find the record by position in ecgItems or urineItems, so those
 * fields must hold exactly what was added to the adapters. Errors in every callback are caught and
 * logged, not thrown.
 */
package com.jalribex.fma.chart;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.Ecg;
import com.jalribex.fma.entity.Urine;
import com.jalribex.fma.util.ChartUtils;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;

import java.util.List;

/**
 * Serves as the click listener for all ten record buttons; each grid gets its own anonymous item
 * listener instead.
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Read from the launching intent and forwarded to every chart query and to every screen this
	 * activity opens.
	 */
	private int userId;
	private LineChart chartNib;
	private LineChart chartHr;
	private LineChart chartGlu;
	private LineChart chartTemp;
	private LineChart chartSpo2;
	
	private LineChart chartWake;
	private LineChart chartSleep;
	private LineChart chartWeight;
	
	private Button btnRecordTemp; //体温
	private Button btnRecordGlu; //血糖
	private Button btnRecordSpo2; //血氧
	
	private Button btnRecordNib; //无创
	private Button btnRecordEcg; //心电
	private Button btnRecordUrine;	//尿常规
	private Button btnRecordHr; //心率
	
	private Button btnRecordWake;//清醒时间比例
	private Button btnRecordSleep;//浅睡时间比例
	private Button btnRecordWeight;//体重
	
	private GridView gvEcgList;
	/**
	 * Holds the ECG records currently in the grid, in adapter order; item clicks index into it by
	 * position, so it must change together with the adapter contents.
	 */
	private List<Ecg> ecgItems;
	private EcgAdapter ecgAdapter = null;
	private TextView tvEcgNoData;
	
	private GridView gvUrineList;
	/**
	 * Same role as ecgItems for the urine grid: clicked positions are looked up here.
	 */
	private List<Urine> urineItems;
	private UrineAdapter urineAdapter = null;
	private TextView tvUrineNoData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any exception below, including a launch with no extras bundle, is logged and ends setup
		// early, leaving the later views unwired.
		try{
			setContentView(R.layout.activity_record);
			
			Utils.setTitleBar(this);
			
			final Intent intent = getIntent(); 
			final Bundle bundle = intent.getExtras(); 
			
			// Bundle.getInt returns 0 when the key is absent.
			userId = bundle.getInt("userId");
			
			btnRecordTemp = (Button) findViewById(R.id.btnRecordTemp); 
			btnRecordGlu = (Button) findViewById(R.id.btnRecordGlu); 
			btnRecordSpo2 = (Button) findViewById(R.id.btnRecordSpo2);
			
			btnRecordNib = (Button) findViewById(R.id.btnRecordNib);  
			btnRecordEcg = (Button) findViewById(R.id.btnRecordEcg); 
			btnRecordUrine = (Button) findViewById(R.id.btnRecordUrine);
			btnRecordHr = (Button) findViewById(R.id.btnRecordHr); 
			
			btnRecordSleep = (Button) findViewById(R.id.btnRecordSleep);
			btnRecordWake = (Button) findViewById(R.id.btnRecordWake);
			btnRecordWeight = (Button) findViewById(R.id.btnRecordWeight); 
			
			// Every button routes to onClick, which dispatches on the clicked view's id.
			btnRecordTemp.setOnClickListener(this); 
			btnRecordGlu.setOnClickListener(this); 
			btnRecordSpo2.setOnClickListener(this); 
			btnRecordNib.setOnClickListener(this); 
			btnRecordEcg.setOnClickListener(this); 
			btnRecordUrine.setOnClickListener(this); 
			btnRecordHr.setOnClickListener(this); 
			
			btnRecordSleep.setOnClickListener(this);
			btnRecordWake.setOnClickListener(this);
			btnRecordWeight.setOnClickListener(this);
			
			chartNib = (LineChart)findViewById(R.id.chartNib);  
			chartHr = (LineChart)findViewById(R.id.chartHr); 
			chartGlu = (LineChart)findViewById(R.id.chartGlu);
			chartTemp= (LineChart)findViewById(R.id.chartTemp);  
			chartSpo2 = (LineChart)findViewById(R.id.chartSpo2); 
			
			chartSleep = (LineChart)findViewById(R.id.chartSleep);  
			chartWake = (LineChart)findViewById(R.id.chartWake);  
			chartWeight= (LineChart)findViewById(R.id.chartWeight); 
			
			tvEcgNoData= (TextView)findViewById(R.id.tvEcgNoData);
			gvEcgList = (GridView)findViewById(R.id.gvEcgList);
			// The adapter starts empty; showData fills it with at most three records.
			ecgAdapter = new EcgAdapter(this, R.layout.ecg_item);
			gvEcgList.setAdapter(ecgAdapter);
			
			gvEcgList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				 @Override
		         public void onItemClick(AdapterView<?> parent, View view,
		                    int position, long id) {
					 try{
						 // The position maps straight into ecgItems because showData adds that
						 // same list to the adapter in the same order.
						 Ecg ecg = ecgItems.get(position);
						 
						 Intent intent = new Intent(RecordActivity.this, EcgChartActivity.class);
							
						 Bundle bundle = new Bundle();   
						 // Only the record id is passed, under the key ecgId.
						 bundle.putInt("ecgId", ecg.getId());
						 
						 intent.putExtras(bundle);  
						 startActivity(intent); 
					 }catch(Exception ex){
						 Log.e("RecordActivity", ex.getMessage(), ex);
					 }
				 }
				 
			});
			
			tvUrineNoData= (TextView)findViewById(R.id.tvUrineNoData);
			gvUrineList = (GridView)findViewById(R.id.gvUrineList);
			urineAdapter = new UrineAdapter(this, R.layout.urine_item);
			gvUrineList.setAdapter(urineAdapter);
			
			gvUrineList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				 @Override
		         public void onItemClick(AdapterView<?> parent, View view,
		                    int position, long id) {
					 try{
						 Urine urine = urineItems.get(position);
						 
						 // UrineActivity reads urineId from these extras and loads that record
						 // from DbHelper itself.
						 Intent intent = new Intent(RecordActivity.this, UrineActivity.class);
							
						 Bundle bundle = new Bundle();   
						 bundle.putInt("urineId", urine.getId());
						 
						 intent.putExtras(bundle);  
						 startActivity(intent); 
					 }catch(Exception ex){
						 Log.e("RecordActivity", ex.getMessage(), ex);
					 }
				 }
				 
			});
			
			
			//显示近期数据
			showData("","", "近期");
		}catch(Exception ex){
			Log.e("RecordActivity", ex.getMessage(), ex);
		}
	}
	
	/**
	 * The title-bar home item closes the screen; any other item goes to the superclass.
	 */
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {  
		try{
	        switch (item.getItemId()) {
	            case android.R.id.home:
	                finish();
	                return true;
	        }
		}catch(Exception ex){
			Log.e("RecordActivity", ex.getMessage(), ex);
		}
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		try{
			// The eight chart buttons share one case by falling through, so each sends its own
			// view id as chartId, the same key showData gives ChartUtils for that chart.
			switch (v.getId()) {
			case R.id.btnRecordNib:
			case R.id.btnRecordHr:
			case R.id.btnRecordGlu:
			case R.id.btnRecordTemp:
			case R.id.btnRecordSpo2:
				
			case R.id.btnRecordSleep:
			case R.id.btnRecordWake:
			case R.id.btnRecordWeight:
				Intent intentChart = new Intent(this, ChartActivity.class);
				
				Bundle bundleChart = new Bundle();   
				bundleChart.putInt("userId", userId);
				bundleChart.putInt("chartId", v.getId());
				
				intentChart.putExtras(bundleChart);  
				startActivity(intentChart); 
				break;
			// The ECG and urine buttons open list screens that receive only the userId.
			case R.id.btnRecordEcg:
				Intent intentRecordEcg = new Intent(this, EcgListActivity.class);
				
				Bundle bundleRecordEcg = new Bundle();   
				bundleRecordEcg.putInt("userId", userId);
				
				intentRecordEcg.putExtras(bundleRecordEcg);  
				startActivity(intentRecordEcg); 
				break;
			case R.id.btnRecordUrine:
				Intent intentRecordUrine = new Intent(this, UrineListActivity.class);
				
				Bundle bundleRecordUrine = new Bundle();   
				bundleRecordUrine.putInt("userId", userId);
				
				intentRecordUrine.putExtras(bundleRecordUrine);  
				startActivity(intentRecordUrine); 
				break;
		 }
		}catch(Exception ex){
			Log.e("RecordActivity", ex.getMessage(), ex);
		}
	}

	/**
	 * Fills all eight charts and both grids for one time range, passing beginTime and endTime on
	 * to ChartUtils and DbHelper; desc is the label given to the charts. onCreate calls it once
	 * with empty bounds and the recent-data label.
	 */
	private void showData(String beginTime, String endTime, String desc){
		// Each chart is initialised before setData fills it, with the button id naming which
		// measurement to plot.
		ChartUtils.initChart(this, chartNib, R.id.btnRecordNib, Color.WHITE);
    	ChartUtils.setData(this, chartNib, R.id.btnRecordNib, userId, beginTime, endTime, desc); 
    	
    	ChartUtils.initChart(this, chartHr, R.id.btnRecordHr, Color.WHITE);
    	ChartUtils.setData(this, chartHr, R.id.btnRecordHr, userId, beginTime, endTime, desc); 
    	
    	ChartUtils.initChart(this, chartGlu, R.id.btnRecordGlu, Color.WHITE);
    	ChartUtils.setData(this, chartGlu, R.id.btnRecordGlu, userId, beginTime, endTime, desc); 
    	
    	ChartUtils.initChart(this, chartTemp, R.id.btnRecordTemp, Color.WHITE);
    	ChartUtils.setData(this, chartTemp, R.id.btnRecordTemp, userId, "", "", desc); 
    	
    	ChartUtils.initChart(this, chartSpo2, R.id.btnRecordSpo2, Color.WHITE);
    	ChartUtils.setData(this, chartSpo2, R.id.btnRecordSpo2, userId, beginTime, endTime, desc); 
    	
    	ChartUtils.initChart(this, chartSleep, R.id.btnRecordSleep, Color.WHITE);
    	ChartUtils.setData(this, chartSleep, R.id.btnRecordSleep, userId, beginTime, endTime, desc); 
    	
    	ChartUtils.initChart(this, chartWake, R.id.btnRecordWake, Color.WHITE);
    	ChartUtils.setData(this, chartWake, R.id.btnRecordWake, userId, beginTime, endTime, desc); 
    	
    	ChartUtils.initChart(this, chartWeight, R.id.btnRecordWeight, Color.WHITE);
    	ChartUtils.setData(this, chartWeight, R.id.btnRecordWeight, userId, beginTime, endTime, desc); 
    	
    	//心电
    	ecgItems = DbHelper.findEcgsByUserId(this, userId, beginTime,endTime);
		
		// A null or empty result swaps the grid for its no-data label.
		if(ecgItems != null && ecgItems.size() > 0) {
			// The list is ascending, so its last three records are the newest.
			if(ecgItems.size() > 3)
				ecgItems = ecgItems.subList(ecgItems.size() - 3, ecgItems.size());
			
			// With five records, subList(2, 5) keeps indices 2, 3 and 4; because ecgItems now
			// refers to that sublist, grid clicks index the same three items the adapter holds.
			ecgAdapter.addAll(ecgItems);
		}else{
			gvEcgList.setVisibility(View.GONE);
			tvEcgNoData.setVisibility(View.VISIBLE);
		}
		
		//尿常规
		urineItems= DbHelper.findUrinesByUserId(this, userId, beginTime,endTime);
		
		if(urineItems != null && urineItems.size() > 0) {
			// Only the newest three urine records are shown, in the order DbHelper returns them.
			if(urineItems.size() > 3)
				urineItems = urineItems.subList(urineItems.size() - 3, urineItems.size());
			
			// Same trimming as the ECG grid: eight records become subList(5, 8), the last three.
			urineAdapter.addAll(urineItems);
		}else{
			// With no urine records the grid is hidden and its no-data label shown.
			gvUrineList.setVisibility(View.GONE);
			tvUrineNoData.setVisibility(View.VISIBLE);
		}
		
	}
	
	
}
