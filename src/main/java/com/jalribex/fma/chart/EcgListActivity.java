/*
 * Lists a user's ECG records for a chosen date range in two switchable views: a GridView filled
 * through EcgAdapter and a ListView table filled through DataAdapter, whose first row is a header.
 * filterData asks FilterUtils for a range; its callback reloads items from DbHelper and refills
 * both adapters. The items list is shared with both click handlers, which map a position to a
 * record and open EcgChartActivity with that record's id. The toggle buttons act as two radio
 * groups, one for the view mode and one for the range, and the first load uses the last-week
 * range.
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
import com.jalribex.fma.entity.Ecg;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.FilterListener;
import com.jalribex.fma.util.FilterType;
import com.jalribex.fma.util.FilterUtils;
import com.jalribex.fma.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class EcgListActivity<T> extends BaseActivity implements View.OnClickListener {
    
    /**
     * Records of the current range. Grid position p maps to items[p], and table position p maps to
     * items[p - 1].
     */
    private List<Ecg> items;
    /**
     * Table rows: a blank Ecg header at index 0 followed by items. T is only a cast target, and
     * every element is an Ecg.
     */
    private List<T> dataItems;
    /**
     * User whose records are queried, read from the "userId" extra.
     */
    private int userId;
    private GridView gvList;
    private EcgAdapter adapter = null;
    private DataAdapter<T> dataAdapter = null;
    
    private ListView lvData;
    private ToggleButton btnViewTable;
    private ToggleButton btnViewGrid;
    private ToggleButton btnFilterLastWeek;
    private ToggleButton btnFilterLastMonth;
    private ToggleButton btnFilterLastMonth3;
    
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setContentView(R.layout.activity_ecg_list);
            Utils.setTitleBar(this);
            
            lvData = (ListView) findViewById(R.id.lvData);
            dataAdapter = new DataAdapter<T>(this, R.layout.data_item_val, R.id.btnRecordEcg);
            lvData.setAdapter(dataAdapter);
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
            
            
            Intent intent = getIntent();
            // This must be read before the first filterData call below, because the callback
            // queries with userId.
            this.userId = intent.getExtras().getInt("userId");
            
            gvList = (GridView) findViewById(R.id.gvList);
            adapter = new EcgAdapter(this, R.layout.ecg_item);
            gvList.setAdapter(adapter);
            gvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try{
                        // Grid positions have no header, so they index items directly.
                        Ecg item = items.get(position);
                        showEcgLine(item);
                    }catch(Exception ex){
                        Log.e("EcgListActivity", ex.getMessage(), ex);
                    }
                }
            });
            
            lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position 0 is the header row
                    if(position > 0){
                        try{
                            // The one-row header offset is removed so table row 1 maps to the
                            // first record.
                            Ecg item = items.get(position - 1);
                            showEcgLine(item);
                        }catch(Exception ex){
                            Log.e("EcgListActivity", ex.getMessage(), ex);
                        }
                    }
                }
            });
            
            filterData(FilterType.LastWeek);
        }catch(Exception ex){
            Log.e("EcgListActivity", ex.getMessage(), ex);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
            }
        }catch(Exception ex){
            Log.e("EcgListActivity", ex.getMessage(), ex);
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void showEcgLine(Ecg item){
        Intent intent = new Intent(this, EcgChartActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("ecgId", item.getId());
        intent.putExtras(bundle);
        startActivity(intent);
    }
    
    /**
     * FilterUtils hands the callback the two range bounds and a description. The callback replaces
     * items, rebuilds dataItems, and refills both adapters from them.
     */
    private void filterData(final FilterType filterType){
        FilterUtils.selDateRange(this, filterType, new FilterListener() {
            @Override
            public void onFinish(String date1, String date2, String desc) {
                // The title shows the range description in parentheses and changes with each
                // filter.
                Utils.setActivityTitle(EcgListActivity.this, "心电数据（" + desc + "）");//心电数据（近1个月）

                items = DbHelper.findEcgsByUserId(EcgListActivity.this, userId, date1, date2);
                // A null result is treated as empty so addAll and the click lookups work on an
                // empty list.
                if(items == null)items = new ArrayList<Ecg>();
                // adapter is created in onCreate before the first filterData call, so it is set
                // here; it is cleared only when it holds rows.
                if(adapter != null && adapter.getCount() > 0){
                    adapter.clear();
                }
                adapter.addAll(items);
                
                // dataItems is created on the first load and cleared and reused on later loads.
                if(dataItems == null){
                    dataItems = new ArrayList<T>();
                }else{
                    dataItems.clear();
                }
                if(dataAdapter != null && dataAdapter.getCount() > 0){
                    dataAdapter.clear();
                }
                //加一个表头
                Ecg ecg = new Ecg();
                @SuppressWarnings("unchecked")
                final T t = (T) ecg;
                dataItems.add(0, t);
                @SuppressWarnings("unchecked")
                final List<T> list = (List<T>) items;
                dataItems.addAll(list);
                if(dataItems!=null && dataAdapter != null){
                    dataAdapter.addAll(dataItems);
                    dataAdapter.notifyDataSetChanged();
                    
                    // Only the visible table is redrawn here; the grid relies on ArrayAdapter's
                    // own change notification from addAll.
                    if(lvData.getVisibility() == View.VISIBLE){
                        lvData.invalidate();
                    }
                }
            }
        });
    }
    
    
    /**
     * 通过按钮启用开关功能
     */
    @Override
    public void onClick(View v) {
        // A ToggleButton flips its state before onClick runs. A click on an already-checked button
        // unchecks it, so each case re-checks the clicked button and unchecks its siblings, which
        // keeps exactly one button per group checked.
        try{
            switch (v.getId()) {
                // 网格视图
                case R.id.btnViewGrid:
                    if(btnViewTable.isChecked()){
                        btnViewTable.setChecked(false);
                    }
                    if(!btnViewGrid.isChecked()){
                        btnViewGrid.setChecked(true);
                    }
                    if(lvData.getVisibility()== View.VISIBLE){
                        // INVISIBLE rather than GONE keeps the hidden view's layout space.
                        lvData.setVisibility(View.INVISIBLE);
                    }
                    if(gvList.getVisibility()!= View.VISIBLE){
                        gvList.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.btnViewTable:
                    if(!btnViewTable.isChecked()){
                        btnViewTable.setChecked(true);
                    }
                    if(btnViewGrid.isChecked()){
                        btnViewGrid.setChecked(false);
                    }
                    if(lvData.getVisibility()!= View.VISIBLE){
                        lvData.setVisibility(View.VISIBLE);
                    }
                    if(gvList.getVisibility() == View.VISIBLE){
                        gvList.setVisibility(View.INVISIBLE);
                    }
                    break;
                case R.id.btnFilterLastWeek:
                    if(!btnFilterLastWeek.isChecked()){
                        btnFilterLastWeek.setChecked(true);
                    }
                    if(btnFilterLastMonth.isChecked()){
                        btnFilterLastMonth.setChecked(false);
                    }
                    if(btnFilterLastMonth3.isChecked()){
                        btnFilterLastMonth3.setChecked(false);
                    }
                    // The query reruns on every range click, even when that range is already
                    // shown.
                    filterData(FilterType.LastWeek);
                    break;
                case R.id.btnFilterLastMonth:
                    if(btnFilterLastWeek.isChecked()){
                        btnFilterLastWeek.setChecked(false);
                    }
                    if(!btnFilterLastMonth.isChecked()){
                        btnFilterLastMonth.setChecked(true);
                    }
                    if(btnFilterLastMonth3.isChecked()){
                        btnFilterLastMonth3.setChecked(false);
                    }
                    filterData(FilterType.LastMonth);
                    break;
                case R.id.btnFilterLastMonth3:
                    if(btnFilterLastWeek.isChecked()){
                        btnFilterLastWeek.setChecked(false);
                    }
                    if(btnFilterLastMonth.isChecked()){
                        btnFilterLastMonth.setChecked(false);
                    }
                    if(!btnFilterLastMonth3.isChecked()){
                        btnFilterLastMonth3.setChecked(true);
                    }
                    filterData(FilterType.ThreeMonth);
                    break;
            }
        }catch(Exception ex){
            Log.e("EcgListActivity", ex.getMessage(), ex);
        }
    }
}
