/*
 * Renders patient names as list rows, with a marker image shown only on the selected row. The
 * selected position is plain state set from outside through setSelectedIndex; the adapter does not
 * refresh itself, so the caller must notify it afterwards, as the patient screen does.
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
import com.jalribex.fma.entity.User;

import java.util.List;

public class SelectUserAdapter extends ArrayAdapter<User> {
	private int resourceId;
	/**
	 * -1 marks no row, since no position equals it.
	 */
	private int selectedIndex = -1;

	public SelectUserAdapter(Context context, int resource,
			List<User> objects) {
		super(context, resource, objects);

		try {
			resourceId = resource;
		} catch (Exception ex) {
			Log.e("SelectUserAdapter", ex.getMessage(), ex);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		try {
			User user = getItem(position);

			ViewHolder viewHolder;

			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				view = LayoutInflater.from(getContext()).inflate(resourceId, null);
				viewHolder = new ViewHolder();
				viewHolder.imgItem = (ImageView) view.findViewById(R.id.imgItem);
				viewHolder.tvItem = (TextView) view.findViewById(R.id.tvItem);
				view.setTag(viewHolder);
			}
			else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.tvItem.setText(user.getName());

			// INVISIBLE rather than GONE keeps the marker's space in the row, so rows keep the
			// same layout when the selection moves.
			if (position == selectedIndex) {
				viewHolder.imgItem.setVisibility(View.VISIBLE);
			} else {
				viewHolder.imgItem.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {
			Log.e("SelectUserAdapter", ex.getMessage(), ex);
		}

		return view;
	}

	/**
	 * No bounds check; an index outside the list simply marks no row.
	 */
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public class ViewHolder {
		TextView tvItem;
		ImageView imgItem;
    }
}
