/*
 * Shows one urine test record in detail: onCreate reads the urineId extra, looks the record up
 * through DbHelper, and writes each of its eleven measured items into its own TextView via
 * Utils.setUrineDesc, plus the test time. When no record matches the id, the views keep the text
 * from the layout. Exceptions during setup are caught and logged, and the home item closes the
 * screen.
 */
package com.jalribex.fma.chart;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.Urine;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;

public class UrineActivity extends BaseActivity { 
	private int urineId;
	
	private TextView tvEmpLeuVal;
	private TextView tvEmpNitVal;
	private TextView tvEmpUbgVal;
	private TextView tvEmpProVal;
	private TextView tvEmpPhVal;
	private TextView tvEmpBldVal;
	private TextView tvEmpSgVal;
	private TextView tvEmpKetVal;
	private TextView tvEmpBilVal;
	private TextView tvEmpGluVal;
	private TextView tvEmpVcVal;
	
	private TextView tvTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			setContentView(R.layout.activity_urine);
			
			Utils.setTitleBar(this);
			
			final Intent intent = getIntent();
			// Key written by the urine grid click in RecordActivity; getInt gives 0 if it is
			// missing.
			urineId = intent.getExtras().getInt("urineId");
			
			tvEmpLeuVal= (TextView)findViewById(R.id.tvEmpLeuVal);
			tvEmpNitVal= (TextView)findViewById(R.id.tvEmpNitVal);
			tvEmpUbgVal= (TextView)findViewById(R.id.tvEmpUbgVal);
			tvEmpProVal= (TextView)findViewById(R.id.tvEmpProVal);
			
			tvEmpPhVal= (TextView)findViewById(R.id.tvEmpPhVal);
			tvEmpBldVal= (TextView)findViewById(R.id.tvEmpBldVal);
			tvEmpSgVal= (TextView)findViewById(R.id.tvEmpSgVal);
			tvEmpKetVal= (TextView)findViewById(R.id.tvEmpKetVal);
			
			tvEmpBilVal= (TextView)findViewById(R.id.tvEmpBilVal);
			tvEmpGluVal= (TextView)findViewById(R.id.tvEmpGluVal);
			tvEmpVcVal= (TextView)findViewById(R.id.tvEmpVcVal);
			
			
			tvTime= (TextView)findViewById(R.id.tvTime);
			
			Urine urine = DbHelper.getUrineById(this, urineId);
			
			if(urine != null){
				// Each call pairs the view with the item's key string and that item's value from
				// the record.
				Utils.setUrineDesc(tvEmpLeuVal, "leu", urine.getLeu());
				Utils.setUrineDesc(tvEmpNitVal, "nit", urine.getNit());
				Utils.setUrineDesc(tvEmpUbgVal, "ubg", urine.getUbg());
				Utils.setUrineDesc(tvEmpProVal, "pro", urine.getPro());
				
				Utils.setUrineDesc(tvEmpPhVal, "ph", urine.getPh());
				Utils.setUrineDesc(tvEmpBldVal, "bld", urine.getBld());
				Utils.setUrineDesc(tvEmpSgVal, "sg", urine.getSg());
				Utils.setUrineDesc(tvEmpKetVal, "ket", urine.getKet());
				
				Utils.setUrineDesc(tvEmpBilVal, "bil", urine.getBil());
				Utils.setUrineDesc(tvEmpGluVal, "glu", urine.getGlu());
				Utils.setUrineDesc(tvEmpVcVal, "vc", urine.getVc());
				
				// Keeps the first 16 characters of the stored time, the same span UrineAdapter
				// splits into date and hour:minute; a shorter string throws and is logged by the
				// catch.
				tvTime.setText("检测时间：" + urine.getTime().substring(0, 16));
			}
			
			
		}catch(Exception ex){
			Log.e("UrineActivity", ex.getMessage(), ex);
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
			Log.e("UrineActivity", ex.getMessage(), ex);
		}
	    return super.onOptionsItemSelected(item);
	}
}
