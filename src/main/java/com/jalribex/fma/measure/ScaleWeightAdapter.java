/*
 * Renders weight-scale records as list rows showing the time, the weight and a BMI line. The
 * adapter is created without a list, so records must be added through ArrayAdapter's add methods
 * before anything shows. Rows reuse recycled views through a ViewHolder kept in the view's tag.
 */
package com.jalribex.fma.measure;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalribex.fma.R;
import com.jalribex.fma.entity.Scale;

import java.text.DecimalFormat;

public class ScaleWeightAdapter extends ArrayAdapter<Scale> {
	private int resourceId;

	public ScaleWeightAdapter(Context context, int resource) {
		super(context, resource);

		try {
			resourceId = resource;
		} catch (Exception ex) {
			Log.e("ScaleWeightAdapter", ex.getMessage(), ex);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		try {
			Scale scale = getItem(position);

			ViewHolder viewHolder;

			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				view = LayoutInflater.from(getContext()).inflate(resourceId, null);
				viewHolder = new ViewHolder();
				viewHolder.tvScaleWeightTime = (TextView) view.findViewById(R.id.tvScaleWeightTime);
				viewHolder.tvScaleWeightData = (TextView) view.findViewById(R.id.tvScaleWeightData);
				viewHolder.tvScaleWeightDesc = (TextView) view.findViewById(R.id.tvScaleWeightDesc);
				view.setTag(viewHolder);
			}
			else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}

			// One decimal place and no grouping separators.
			DecimalFormat df = new DecimalFormat("###0.0");
			// Weight and BMI are stored in tenths: a stored weight of 652 shows as "65.2" and a
			// BMI of 215 as "21.5".
			String weight = df.format(scale.getWeight()/10.0);
			String bmi = df.format(scale.getBmi()/10.0);
			String desc = scale.getResultDesc();

			// Keeps the first 16 characters of the stored time; a shorter string throws, the catch
			// logs it, and this row's texts are not updated.
			viewHolder.tvScaleWeightTime.setText(scale.getTime().substring(0, 16));
			viewHolder.tvScaleWeightData.setText(weight);
			// No space between the label and the number, so a BMI of 215 starts the line as
			// "BMI21.5 " followed by the description.
			viewHolder.tvScaleWeightDesc.setText("BMI" + bmi + " " + desc);
		} catch (Exception ex) {
			Log.e("ScaleWeightAdapter", ex.getMessage(), ex);
		}

		// Stays null if getItem fails before a view is assigned.
		return view;
	}

	class ViewHolder {
		TextView tvScaleWeightTime;
		TextView tvScaleWeightData;
		TextView tvScaleWeightDesc;
    }
}
