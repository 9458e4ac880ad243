/*
 * Shows a grid of seven fixed measuring devices for one user and opens the matching measuring
 * screen when a device is tapped. onCreate reads the user id from the launching intent's extras,
 * fills the list in initDevices and hands that same list to SelectDeviceAdapter, whose clearEx is
 * called again in onDestroy. The screen starts out reporting RESULT_CANCELED and switches to
 * RESULT_OK only when a measuring screen it launched comes back with OK, so its caller learns
 * whether a measurement was taken.
 */
package com.jalribex.fma.measure;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jalribex.fma.BaseActivity;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.util.Const;
import com.jalribex.fma.util.Utils;

import java.util.ArrayList;
import java.util.List;

// 开始测量-选择设备
public class MeasureStartDeviceActivity extends BaseActivity {
	/**
	 * Request code shared by every measuring screen started here; onActivityResult compares
	 * against it to recognise their results.
	 */
	private static int REQ_MEASURE = 1;

	private GridView gvSelectDevice;
	/**
	 * Stays -1 until read from the extras; the grid is built only when the value is positive.
	 */
	private int userId = -1;
	private List<Device> devices; 
	private SelectDeviceAdapter deviceAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.activity_measure_start_device);

			Utils.setTitleBar(this);
			gvSelectDevice = (GridView) findViewById(R.id.gvSelectDevice);

			// Default result, so leaving through back or the Up arrow reports cancel unless
			// onActivityResult later replaces it with RESULT_OK.
			setResult(RESULT_CANCELED);

			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			// If the key is absent getInt yields 0, which fails the check below and leaves the
			// grid without an adapter or click handling.
			userId = bundle.getInt("userId");
			
			// 初始化设备选择界面
			if (userId > 0) {
				initDevices();
				// The adapter is built over this same devices list, so a grid position is also an
				// index into devices in the click handler.
				deviceAdapter = new SelectDeviceAdapter(this,
						R.layout.select_device_item, devices, 0, 0);
				gvSelectDevice.setAdapter(deviceAdapter);
				
				gvSelectDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (devices.size() > 0 && userId > 0) {
							Device device = devices.get(position);

							Intent intent = null;
							// Dispatch is by address, not by position, so the order of these
							// checks need not match initDevices; for example DEVICE_MI1S opens
							// MeasureMiBandActivity. An address matching none of them leaves
							// intent null and nothing starts.
							if (device.getAddress().equals(Const.DEVICE_PC304)) {
								intent = new Intent(MeasureStartDeviceActivity.this,
										MeasurePC304Activity.class);
								
							} else if (device.getAddress().equals(Const.DEVICE_DNURSE)) {
								intent = new Intent(MeasureStartDeviceActivity.this,
										MeasureDnurseActivity.class);
								
							} else if (device.getAddress().equals(Const.DEVICE_EMP_UI)) {
								intent = new Intent(MeasureStartDeviceActivity.this,
										MeasureEmpUiActivity.class);
								
							} else if (device.getAddress().equals(Const.DEVICE_MI1S)) {
								intent = new Intent(MeasureStartDeviceActivity.this,
										MeasureMiBandActivity.class);
								
							} else if (device.getAddress().equals(Const.DEVICE_MISCALE)) {
								intent = new Intent(MeasureStartDeviceActivity.this,
										MeasureMiScaleActivity.class);
								
							}else if (device.getAddress().equals(Const.DEVICE_BIOBPM)) {
								intent = new Intent(MeasureStartDeviceActivity.this,
										MeasureBioNibActivity.class);
								
							}else if (device.getAddress().equals(Const.DEVICE_BIOGLU)) {
								intent = new Intent(MeasureStartDeviceActivity.this,
										MeasureBioGluActivity.class);
								
							}

							if (intent != null ) {
								Bundle bundle = new Bundle();
								// The measuring screen receives the same "userId" key this screen
								// read, so the id passes unchanged down the chain.
								bundle.putInt("userId", userId);
								intent.putExtras(bundle);
								startActivityForResult(intent, REQ_MEASURE);
							}
						}
					}
				});
			}
		} catch (Exception ex) {
			// Any setup failure is only logged; the screen stays open with whatever was set up
			// before the exception.
			Log.e("MeasureStartDeviceActivity", ex.getMessage(), ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// 释放imageloader的资源
			if (deviceAdapter.getCount() > 0) {
				deviceAdapter.clearEx();
			}
		} catch (Exception ex) {
			Log.e("MeasureStartDeviceActivity", ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			// The Up arrow closes the screen, leaving whichever result is currently set.
			case android.R.id.home:
				finish();
				return true;
			}
		} catch (Exception ex) {
			Log.e("MeasureStartDeviceActivity", ex.getMessage(), ex);
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == REQ_MEASURE) {
				// Only OK is passed upward; a canceled measurement leaves the earlier result, so
				// one successful measurement keeps RESULT_OK even if later ones are canceled.
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
				}
			}
		} catch (Exception ex) {
			Log.e("MeasureStartDeviceActivity", ex.getMessage(), ex);
		}
	}
	
	// 初始化设备选择界面
	private void initDevices() {
		// Insertion order here is the order of cells in the grid.
		devices = new ArrayList<Device>();
		
		Device device = null;

		device = new Device();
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

		device = new Device();
		device.setName("体重秤");
		device.setAddress(Const.DEVICE_MISCALE);
		devices.add(device);

		device = new Device();
		device.setName("手环");
		device.setAddress(Const.DEVICE_MI1S);
		devices.add(device);

		device = new Device();
		device.setName("血压计");
		device.setAddress(Const.DEVICE_BIOBPM);
		devices.add(device);

		device = new Device();
		device.setName("血糖仪");
		device.setAddress(Const.DEVICE_BIOGLU);
		devices.add(device);
	}
}
