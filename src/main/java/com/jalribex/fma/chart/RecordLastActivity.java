/*
 * Shows a user's latest data as a list: onCreate reads the userId extra, asks DbHelper for that
 * user's LastData rows and, when the result is not null, binds them through LastDataAdapter to the
 * ListView. A null result leaves the list without any adapter. Exceptions during setup are logged,
 * not thrown, and the title-bar home item closes the screen.
 */
package com.jalribex.fma.chart;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.LastDataAdapter;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.LastData;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;

import java.util.List;

public class RecordLastActivity extends BaseActivity { 
	private ListView lvLastData;
	private List<LastData> items;
	private LastDataAdapter adapter = null;
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			setContentView(R.layout.activity_record_last);
			
			Utils.setTitleBar(this);
			
			final Intent intent = getIntent();
			// A launch without extras throws here, and setup stops at the catch below.
			userId = intent.getExtras().getInt("userId");
			
			lvLastData = (ListView)findViewById(R.id.lvLastData);
			
			
			items = DbHelper.findLastDatasByUserId(this, userId);
			// An empty list still gets an adapter, so the ListView just shows no rows.
			if(items != null){
				adapter = new LastDataAdapter(this, R.layout.last_data_item, items);
				lvLastData.setAdapter(adapter);
			}
			
		}catch(Exception ex){
			Log.e("RecordLastActivity", ex.getMessage(), ex);
		}
	}
	
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		try{
	        switch (item.getItemId()) {
	            case android.R.id.home:
	                finish();
	                return true;
	        }
		}catch(Exception ex){
			Log.e("RecordLastActivity", ex.getMessage(), ex);
		}
	    return super.onOptionsItemSelected(item);
	}
}
