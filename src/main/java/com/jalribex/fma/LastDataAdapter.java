/*
 * Turns a list of LastData readings into list rows. Each row shows the type name, value and level
 * name, the time, a description, a status icon and a type icon. getView reuses recycled rows
 * through a ViewHolder kept as the view's tag, and loads both icons by resource name through an
 * ImageLoader built in the constructor. clearEx clears that loader and empties the adapter.
 */
package com.jalribex.fma;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalribex.fma.entity.LastData;
import com.jalribex.fma.util.ImageLoader;

import java.util.List;

public class LastDataAdapter extends ArrayAdapter<LastData> {

	private static String TAG = "LastDataAdapter";
	
	/**
	 * Layout inflated for every row that has no recycled view.
	 */
	private int resourceId;
	
	private ImageLoader il;

	public LastDataAdapter(Context context, int textViewResourceId,
			List<LastData> objects) {
		super(context, textViewResourceId, objects);
		try {
			resourceId = textViewResourceId;
			il = new ImageLoader(context, 0, 0, false);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		try {
			LastData obj = getItem(position);
			
			ViewHolder vhr;
			// Inflates only when no recycled row is offered; the holder keeps the five child views
			// so reused rows skip findViewById.
			if (null == convertView) {
				view = LayoutInflater.from(getContext()).inflate(
						resourceId, null);
				vhr = new ViewHolder();
				vhr.imgLastDataStatus = (ImageView) view.findViewById(R.id.imgLastDataStatus);
				vhr.imgLastDataDevice = (ImageView) view.findViewById(R.id.imgLastDataDevice);
				vhr.tvLastDataVal = (TextView) view.findViewById(R.id.tvLastDataVal);				
				vhr.tvLastDataTime = (TextView) view.findViewById(R.id.tvLastDataTime);
				vhr.tvLastDataDesc = (TextView) view.findViewById(R.id.tvLastDataDesc);
				view.setTag(vhr);
			} else {
				view = convertView;
				vhr = (ViewHolder) view.getTag();
			}
			
			String type = obj.getType();
			String name = obj.getTypeName();
			String level = String.valueOf(obj.getLevel());
			String levelName = obj.getLevelName();
			String val = obj.getValue();
			String remark = obj.getDesc();
			String time = obj.getTime();
			
			// With name "A", value "120" and level name "B" the row reads "A：120，B", using the
			// full-width separators.
			vhr.tvLastDataVal.setText(name + "：" + val + "，" + levelName);
			vhr.tvLastDataTime.setText(time);
			vhr.tvLastDataDesc.setText(remark);
			String statusResName = "last_data_status";
			// Level 1 gives the icon name "last_data_status0"; every other level gives
			// "last_data_status2".
			if (level.equals("1")) {
				statusResName += "0";
			} else {
				statusResName += "2";
			}
			
			il.loadRes(vhr.imgLastDataStatus, statusResName);
			// The device icon name is built from the type, so type "x" loads "last_data_x".
			String deviceResName = "last_data_" + type;
			il.loadRes(vhr.imgLastDataDevice, deviceResName);
			
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		
		return view;
	}
	
	class ViewHolder {
		ImageView imgLastDataStatus;
		ImageView imgLastDataDevice;
		TextView tvLastDataVal;
		TextView tvLastDataTime;
		TextView tvLastDataDesc;
	}
	
	/**
	 * Clears the image loader's state if it exists, then removes every item from the adapter.
	 */
	public void clearEx() {
		try {
			if (il != null) {
				il.clearEx();
			}
			clear();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
}
