/*
 * Shows one kind of health record for one user as a line chart, over a date range the user picks
 * from the options menu. onCreate reads userId and chartId from the launching intent's extras and
 * sets up the chart through ChartUtils.initChart. It then filters to the last week straight away.
 * Each menu choice goes through filterData, which asks FilterUtils.selDateRange for a range. When
 * its listener fires, the screen is retitled with chartName and the range text, and the range is
 * handed to ChartUtils.setData.
 */
package com.jalribex.fma.chart;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.github.mikephil.charting.charts.LineChart;
import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.util.ChartUtils;
import com.jalribex.fma.util.FilterListener;
import com.jalribex.fma.util.FilterType;
import com.jalribex.fma.util.FilterUtils;
import com.jalribex.fma.util.Utils;

/**
 * 一种数据的图表（chartId为记录按钮的R.id），时间段从菜单选择
 */
public class ChartActivity extends BaseActivity {
	/**
	 * Id of the user whose records are charted; read once from the intent extras and passed to
	 * every setData call.
	 */
	private int userId;
	/**
	 * R.id of the record button that opened this screen; it picks both the title in chartName and
	 * what ChartUtils sets up and draws.
	 */
	private int chartId;
	private LineChart chart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_chart);

			Utils.setTitleBar(this);

			final Intent intent = getIntent();
			final Bundle bundle = intent.getExtras();
			// If the intent carries no extras, bundle is null and the catch below only logs the
			// failure, so no chart is set up or filled.
			userId = bundle.getInt("userId");
			chartId = bundle.getInt("chartId");

			chart = (LineChart) findViewById(R.id.chartData);
			// 非白色标签：显示X轴标签，可缩放
			ChartUtils.initChart(this, chart, chartId, Color.BLACK);

			// 默认显示近一周
			filterData(FilterType.LastWeek);
		} catch (Exception ex) {
			// Any setup failure is only logged; the activity stays open with whatever was set up
			// before the exception.
			Log.e("ChartActivity", ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.chart, menu);
		} catch (Exception ex) {
			Log.e("ChartActivity", ex.getMessage(), ex);
		}
		// Returns true even if inflation failed, so the framework still treats the menu as shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// The home button closes the screen; each range item re-runs filterData with its own
			// FilterType.
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_chart_last_week:
				filterData(FilterType.LastWeek);
				return true;
			case R.id.action_chart_last_month:
				filterData(FilterType.LastMonth);
				return true;
			case R.id.action_chart_last_month3:
				filterData(FilterType.ThreeMonth);
				return true;
			case R.id.action_chart_last_half_year:
				filterData(FilterType.HalfYear);
				return true;
			case R.id.action_chart_custom:
				filterData(FilterType.Custom);
				return true;
			}
		} catch (Exception ex) {
			Log.e("ChartActivity", ex.getMessage(), ex);
		}
		// Reached for unhandled items or after a caught exception, so the base class gets the
		// item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Nothing is drawn here directly; the chart and title change only inside onFinish, when
	 * FilterUtils reports the chosen range.
	 */
	private void filterData(FilterType filterType) {
		FilterUtils.selDateRange(this, filterType, new FilterListener() {
			@Override
			public void onFinish(String date1, String date2, String desc) {
				Utils.setActivityTitle(ChartActivity.this, chartName() + "（" + desc + "）");//血压（近1周）
				// date1 and date2 go on unchanged as the range bounds, together with the same desc
				// shown in the title.
				ChartUtils.setData(ChartActivity.this, chart, chartId, userId, date1, date2, desc);
			}
		});
	}

	/**
	 * Maps chartId to the name shown in the title. Ids not listed, such as the ECG or urine
	 * buttons, fall back to 数据.
	 */
	private String chartName() {
		switch (chartId) {
		case R.id.btnRecordNib:
			return "血压";
		case R.id.btnRecordHr:
			return "心率";
		case R.id.btnRecordGlu:
			return "血糖";
		case R.id.btnRecordTemp:
			return "体温";
		case R.id.btnRecordSpo2:
			return "血氧";
		case R.id.btnRecordSleep:
			return "睡眠";
		case R.id.btnRecordWake:
			return "运动";
		case R.id.btnRecordWeight:
			return "体重";
		}
		return "数据";
	}
}
