/*
 * Lets the signed-in user pick one of the people linked to their account and one of three fixed
 * device types, then opens the matching measuring screen for that person. The signed-in id comes
 * from the default SharedPreferences; with none stored, the lists are left without adapters. The
 * choice is kept in selectUserId, which defaults to the first loaded user. It is passed as the
 * userId extra to the measuring screen and to the history screen in the menu. A measuring screen
 * that returns RESULT_OK makes this screen return RESULT_OK too.
 */
package com.jalribex.fma.measure;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.chart.RecordActivity;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.Const;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MeasureStartActivity extends BaseActivity {
	private final static String TAG = "MeasureStartActivity";
	
	private SharedPreferences pref;
	private int loginUserId;
	private List<User> users;
	private List<Device> devices;
	/**
	 * Stays -1 until a user is chosen or loaded. Device clicks and the history menu item do
	 * nothing while it is not positive.
	 */
	private int selectUserId = -1;
	
	private SelectUserAdapter userAdapter = null;
	private SelectDeviceAdapter deviceAdapter = null;
	
	private ListView lvSelectUser;
	private GridView gvSelectDevice;
	
	/**
	 * Request codes that onActivityResult matches.
	 */
	private static int REQ_ADD_USER = 1;
	private static int REQ_MEASURE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			setContentView(R.layout.activity_measure_start);
			
			Utils.setTitleBar(this);
			
			lvSelectUser = (ListView)findViewById(R.id.lvSelectUser);
			gvSelectDevice = (GridView)findViewById(R.id.gvSelectDevice);
			
			setResult(RESULT_CANCELED);
			
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			loginUserId = pref.getInt("userId", 0);
			
			if(loginUserId > 0){
				//绑定用户列表
				loadUsers();
				//设备列表
				initDevices();
				
				deviceAdapter = new SelectDeviceAdapter(this, 
						R.layout.select_device_item, 
						devices, 
						0,
						0);
				gvSelectDevice.setAdapter(deviceAdapter);
				
				lvSelectUser.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try{
							if(users.size() > 0){
								User user = users.get(position);
								
								selectUserId = user.getId();
								
								// The adapter is told the tapped row so that the redrawn list
								// highlights it.
								userAdapter.setSelectedIndex(position);
								userAdapter.notifyDataSetInvalidated();
							}
						}catch(Exception ex){
							Log.e(TAG, ex.getMessage(), ex);
						}
					}
				});
				
				gvSelectDevice.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The device address holds a Const type value, not a hardware address. It
						// picks the activity, and a device that matches none of the three starts
						// nothing.
						if(devices.size() > 0 && selectUserId > 0){
							Device device = devices.get(position);
							
							Intent intent = null;
							if(device.getAddress().equals(Const.DEVICE_PC304)){
								intent = new Intent(MeasureStartActivity.this, MeasurePC304Activity.class);
							}
							else if(device.getAddress().equals(Const.DEVICE_DNURSE)){
								intent = new Intent(MeasureStartActivity.this, MeasureDnurseActivity.class);
							}
							else if(device.getAddress().equals(Const.DEVICE_EMP_UI)){
								intent = new Intent(MeasureStartActivity.this, MeasureEmpUiActivity.class);
							}
							
							if(intent != null){
								//传递参数
								Bundle b = new Bundle();
								b.putInt("userId", selectUserId);
								intent.putExtras(b);
								
								//启动子页面
								startActivityForResult(intent, REQ_MEASURE);
							}
						}
					}
				});
			}
		}
		catch(Exception ex){
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try{
			// clearEx is the adapter's own clearing method, called only while the adapter holds
			// items.
			if(deviceAdapter.getCount() > 0){
				deviceAdapter.clearEx();
			}
		}catch(Exception ex){
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try{
			getMenuInflater().inflate(R.menu.measure_start, menu);
		}catch(Exception ex){
			Log.e(TAG, ex.getMessage(), ex);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		try{
			switch(item.getItemId()){
			case android.R.id.home:
				finish();
				break;
			case R.id.action_measure_record:	
				if(selectUserId > 0){
					//打开历史记录
					Intent intent = new Intent(MeasureStartActivity.this, RecordActivity.class);
					
					Bundle b = new Bundle();
					b.putInt("userId", selectUserId);
					intent.putExtras(b);
					
					startActivity(intent);
				}
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
			}
		}catch(Exception ex){
			Log.e(TAG, ex.getMessage(), ex);
		}
		
		return ret;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			// Reloading after a user is added also resets the selection to the first user.
			if(requestCode == REQ_ADD_USER){
				if(resultCode == RESULT_OK){
					loadUsers();
				}
			}
			else if(requestCode == REQ_MEASURE){
				if(resultCode == RESULT_OK){
					// Passes the success of a measurement on to this screen's caller.
					setResult(RESULT_OK);
				}
			}
		}catch(Exception ex){
			Log.e(TAG, ex.getMessage(), ex);
		}
    }
	
	/**
	 * Rebuilds the adapter on each call. With at least one user, the first is highlighted and
	 * selected; otherwise selectUserId keeps its last value.
	 */
	private void loadUsers(){		
		users = DbHelper.findUsersByUserId(this, loginUserId);
		userAdapter = new SelectUserAdapter(this, R.layout.select_user_item, users);
		
		if(users.size() > 0){
			userAdapter.setSelectedIndex(0);
			
			User user = users.get(0);
			selectUserId = user.getId();
		}
		
		lvSelectUser.setAdapter(userAdapter);
	}
	
	/**
	 * Builds the three selectable devices in a fixed order. The address field carries the Const
	 * value that the grid click handler compares.
	 */
	private void initDevices(){
		//绑定设备
		devices = new ArrayList<Device>();
		Device device = new Device();
		device.setName("PC-304");
		device.setAddress(Const.DEVICE_PC304);
		devices.add(device);
		
		device = new Device();
		device.setName("糖护士");
		device.setAddress(Const.DEVICE_DNURSE);
		devices.add(device);
		
		device = new Device();
		device.setName("尿液仪");
		device.setAddress(Const.DEVICE_EMP_UI);
		devices.add(device);
	}
}
