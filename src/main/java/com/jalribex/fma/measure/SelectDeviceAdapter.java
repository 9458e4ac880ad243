/*
 * Binds device entries to grid cells that show the device name and an icon looked up by a resource
 * name built from the device address. An ImageLoader created in the constructor loads the icons;
 * clearEx releases it and empties the adapter, and the device screen calls it from onDestroy.
 */
package com.jalribex.fma.measure;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalribex.fma.R;
import com.jalribex.fma.entity.Device;
import com.jalribex.fma.util.ImageLoader;

import java.util.List;

public class SelectDeviceAdapter extends ArrayAdapter<Device> {
	private int resourceId;
	private ImageLoader imageLoader;

	public SelectDeviceAdapter(Context context, int resource,
			List<Device> objects, int imageMaxWidth, int imageMaxHeight) {
		super(context, resource, objects);

		try {
			resourceId = resource;
			// The size bounds are passed straight through; the device screen passes 0 and 0.
			imageLoader = new ImageLoader(context, imageMaxWidth, imageMaxHeight, false);
		} catch (Exception ex) {
			Log.e("SelectDeviceAdapter", ex.getMessage(), ex);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		try {
			Device device = getItem(position);

			ViewHolder vhr;
			if (convertView == null) {
				view = LayoutInflater.from(getContext()).inflate(resourceId,
						null);
				vhr = new ViewHolder();
				vhr.tvItem = (TextView) view.findViewById(R.id.tvItem);
				vhr.imgItem = (ImageView) view.findViewById(R.id.imgItem);
				view.setTag(vhr);
			} else {
				view = convertView;
				vhr = (ViewHolder) view.getTag();
			}

			String name = device.getName();
			String address = device.getAddress();
			vhr.tvItem.setText(name);
			// Lowercases the address, turns hyphens into underscores and prefixes "d_"; an address
			// "AB-12" would give "d_ab_12".
			String resName = "d_" + address.toLowerCase().replace("-", "_");
			imageLoader.loadRes(vhr.imgItem, resName);
		} catch (Exception ex) {
			Log.e("SelectDeviceAdapter", ex.getMessage(), ex);
		}

		return view;
	}

	/**
	 * Releases the loader's resources, then removes all items; ArrayAdapter keeps the list it was
	 * given, so clear also empties the caller's device list.
	 */
	public void clearEx() {
		try {
			if (imageLoader != null) {
				imageLoader.clearEx();
			}
			
			clear();
		} catch (Exception ex) {
			Log.e("SelectDeviceAdapter", ex.getMessage(), ex);
		}
	}

	class ViewHolder {
		TextView tvItem;
		ImageView imgItem;
	}
}
