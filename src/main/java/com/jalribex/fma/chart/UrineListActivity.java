/*
 * Shows the current user's stored urine records for a chosen date range in two switchable views: a
 * grid, and a list whose first row is a header placeholder. onCreate wires up the views and toggle
 * buttons, reads userId from the launching intent and loads a one-week range. filterData asks
 * FilterUtils for a range, and its callback queries DbHelper, replaces `items` and rebuilds both
 * adapters from it. Tapping a grid cell or a list row maps the position back into `items` and
 * opens UrineActivity for that record. onClick makes each group of toggle buttons act like radio
 * buttons.
 */
package com.jalribex.fma.chart;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.Urine;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.FilterListener;
import com.jalribex.fma.util.FilterType;
import com.jalribex.fma.util.FilterUtils;
import com.jalribex.fma.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 尿酸数据列表
 */
public class UrineListActivity<T> extends BaseActivity implements View.OnClickListener {
	private ListView lvData;

	// 用户ID
	private int userId;
	private GridView gvList;
	private ToggleButton btnViewTable;
	private ToggleButton btnViewGrid;
	private ToggleButton btnFilterLastWeek;
	private ToggleButton btnFilterLastMonth;
	private ToggleButton btnFilterLastMonth3;
	/**
	 * Latest query result, shared by both click handlers: grid position N is items[N], list
	 * position N is items[N-1] because of the header row.
	 */
	private List<Urine> items;
	/**
	 * Header placeholder followed by every element of items; reused and cleared on each filter
	 * change.
	 */
	private List<T> dataItems;

	// 适配器
	private UrineAdapter adapter = null;
	private DataAdapter<T> dataAdapter = null;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_urine_list);
		    Utils.setTitleBar(this);
			lvData = (ListView) findViewById(R.id.lvData);
			// The list adapter is fed dataItems, not items, so its row count is always one more
			// than the record count.
			dataAdapter = new DataAdapter<T>(this, R.layout.data_item_val, R.id.btnRecordUrine);
			lvData.setAdapter(dataAdapter);
			
			// 初始化视图
			btnViewTable = (ToggleButton) findViewById(R.id.btnViewTable);
			btnViewGrid = (ToggleButton) findViewById(R.id.btnViewGrid);
			btnFilterLastWeek = (ToggleButton) findViewById(R.id.btnFilterLastWeek);
			btnFilterLastMonth = (ToggleButton) findViewById(R.id.btnFilterLastMonth);
			btnFilterLastMonth3 = (ToggleButton) findViewById(R.id.btnFilterLastMonth3);

			btnViewTable.setOnClickListener(this);
			btnViewGrid.setOnClickListener(this);
			btnFilterLastWeek.setOnClickListener(this);
			btnFilterLastMonth.setOnClickListener(this);
			btnFilterLastMonth3.setOnClickListener(this);

			// 用户ID
			Intent intent = this.getIntent();
			// The launching intent must carry a "userId" extra; if the extras are missing, the
			// exception lands in the outer catch and the grid, click listeners and initial query
			// below are never set up.
			userId = intent.getExtras().getInt("userId");

			// 初始化数据
			gvList = (GridView) findViewById(R.id.gvList);
			adapter = new UrineAdapter(this, R.layout.urine_item);
			gvList.setAdapter(adapter);
			gvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The grid adapter holds items with no header, so the position indexes
						// items directly.
						Urine item = items.get(position);
						
						// 显示行数据
						showRow(item);
					} catch (Exception ex) {
						Log.e("UrineListActivity", ex.getMessage(), ex);
					}
				}
			});
			
			lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// 第一行为表头
					if (position > 0) {
						try {
							// Example: tapping list row 3 opens items[2]; row 0 is the header and
							// is ignored.
							Urine item = items.get(position - 1);
							
							// 显示行数据
							showRow(item);
						} catch (Exception ex) {
							Log.e("UrineListActivity", ex.getMessage(), ex);
						}
					}
				}
			});

			// 查询数据
			filterData(FilterType.LastWeek);
		} catch (Exception ex) {
			Log.e("UrineListActivity", ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			 switch (item.getItemId())
		     {
		        // The action-bar home button closes this screen; every other menu id falls through
		        // to the superclass.
		        case android.R.id.home:
		           finish();
		           return true;
		     }
		}
		catch (Exception ex) {
			Log.e("UrineListActivity", ex.getMessage(), ex);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 显示行数据
	 * @param item 行数据
	 */
	private void showRow(Urine item) {
		Intent intent = new Intent(this, UrineActivity.class);
		Bundle bundle = new Bundle();
		// Only the record id is passed on, so the next screen works from the stored record rather
		// than this in-memory copy.
		bundle.putInt("urineId", item.getId());
		intent.putExtras(bundle);

		// 启动尿酸数据活动
		startActivity(intent);
	}
	
	/**
	 * 选择数据
	 * 
	 * @param filterType 时间过滤类型
	 */
	private void filterData(FilterType filterType) {
		// All loading happens inside onFinish, so items and both adapters change only when
		// FilterUtils calls back with the begin and end strings and a description for the title.
		FilterUtils.selDateRange(this, filterType, new FilterListener() {
			public void onFinish(String begin, String end, String desc) {
				// 标题
				Utils.setActivityTitle(UrineListActivity.this, "尿酸数据（" + desc + "）");
				items = DbHelper.findUrinesByUserId(UrineListActivity.this, userId, begin,end);
				
				// An empty list stands in for a null query result, so the click handlers and
				// addAll below never see null.
				if (items == null) {
					items = new ArrayList<Urine>();
				}
				
				// 清空Grid数据
				if (adapter != null && adapter.getCount() > 0) {
					adapter.clear();
				}
				
				// 绑定Grid数据
				adapter.addAll(items);

				// 数据处理
				if (dataItems == null) {
					dataItems = new ArrayList<T>();
				} else {
					dataItems.clear();
				}

				// 清空数据列表内容
				if (dataAdapter != null && dataAdapter.getCount() > 0) {
					dataAdapter.clear();
				}

				// 头部一行
				dataItems.add(0, (T) new Urine());
				// Both casts are unchecked; with T erased at run time, dataItems simply holds
				// Urine objects.
				dataItems.addAll((List<T>) items);

				// 绑定数据列表数据
				if (dataItems != null && dataAdapter != null) {
					dataAdapter.addAll(dataItems);
					dataAdapter.notifyDataSetChanged();
					// Redraws the list at once only while it is on screen; the hidden view picks
					// up the change from notifyDataSetChanged when shown.
					if (lvData.getVisibility() == View.VISIBLE) {
						lvData.invalidate();
					}
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				// This button shows lvData and hides gvList. btnViewGrid does the reverse.
				case R.id.btnViewTable :   // 表格显示
					// A ToggleButton flips its own state before onClick runs, so checking it again
					// here keeps a selected button on when it is tapped a second time.
					if (!btnViewTable.isChecked()) {
						btnViewTable.setChecked(true);
					}
					
					if (btnViewGrid.isChecked()) {
						btnViewGrid.setChecked(false);
					}
					
					if (lvData.getVisibility() != View.VISIBLE) {
						lvData.setVisibility(View.VISIBLE);
					}
					
					if (gvList.getVisibility() == View.VISIBLE) {
						// INVISIBLE keeps the hidden view's layout space, so switching views does
						// not shift the buttons.
						gvList.setVisibility(View.INVISIBLE);
					}
					break;
				case R.id.btnViewGrid :      // 网格显示			
					if (btnViewTable.isChecked()) {
						btnViewTable.setChecked(false);
					}
					
					if (!btnViewGrid.isChecked()) {
						btnViewGrid.setChecked(true);
					}
					
					if (lvData.getVisibility() == View.VISIBLE) {
						lvData.setVisibility(View.INVISIBLE);
					}
					
					if (gvList.getVisibility() != View.VISIBLE) {
						gvList.setVisibility(View.VISIBLE);
					}
					break;
				// Each filter button checks itself, unchecks the other two and re-runs the query,
				// even when its range is already selected.
				case R.id.btnFilterLastWeek :      // 近一周
					if (!btnFilterLastWeek.isChecked()) {
						btnFilterLastWeek.setChecked(true);
					}
					
					if (btnFilterLastMonth.isChecked()) {
						btnFilterLastMonth.setChecked(false);
					}
					
					if (btnFilterLastMonth3.isChecked()) {
						btnFilterLastMonth3.setChecked(false);
					}
					filterData(FilterType.LastWeek);
					break;
				case R.id.btnFilterLastMonth :      // 近一个月
					if (btnFilterLastWeek.isChecked()) {
						btnFilterLastWeek.setChecked(false);
					}
					
					if (!btnFilterLastMonth.isChecked()) {
						btnFilterLastMonth.setChecked(true);
					}
					
					if (btnFilterLastMonth3.isChecked()) {
						btnFilterLastMonth3.setChecked(false);
					}
					filterData(FilterType.LastMonth);
					break;
				case R.id.btnFilterLastMonth3 :      // 近三个月
					if (btnFilterLastWeek.isChecked()) {
						btnFilterLastWeek.setChecked(false);
					}
					
					if (btnFilterLastMonth.isChecked()) {
						btnFilterLastMonth.setChecked(false);
					}
					
					if (!btnFilterLastMonth3.isChecked()) {
						btnFilterLastMonth3.setChecked(true);
					}
					filterData(FilterType.ThreeMonth);
					break;
			}
		} catch (Exception ex) {
			Log.e("UrineListActivity", ex.getMessage(), ex);
		}
	}
}
