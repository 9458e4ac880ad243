/*
 * Binds BandHeartRate items to rows built from the layout id given to the constructor, showing the
 * first 16 characters of each item's time and its heart-rate value. getView reuses a recycled row
 * when one is passed in and keeps that row's two TextViews in a ViewHolder stored as the row's
 * tag, so findViewById runs only when a row is first inflated.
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
import com.jalribex.fma.entity.BandHeartRate;

public class HeartRateAdapter extends ArrayAdapter<BandHeartRate> {

    /**
     * Layout inflated for each new row; it must contain tvHeartRateTime and tvHeartRateData.
     */
    private int resourceId;

    public HeartRateAdapter(Context context, int resourceId) {
        super(context, resourceId);
        try {
            this.resourceId = resourceId;
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        try {

            BandHeartRate hr = getItem(position);
            ViewHolder viewHolder = null;

            if (convertView == null) {

                // A null parent means the row's root layout params are not taken from the list.
                view = LayoutInflater.from(getContext()).inflate(resourceId, null);
                viewHolder = new ViewHolder();

                viewHolder.tvHeartRateTime = (TextView) view.findViewById(R.id.tvHeartRateTime);
                viewHolder.tvHeartRateData = (TextView) view.findViewById(R.id.tvHeartRateData);
                view.setTag(viewHolder);

            }
            else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            // Keeps only the first 16 characters of the time text; a shorter string throws, and
            // the catch below logs it.
            viewHolder.tvHeartRateTime.setText(hr.getTime().substring(0,16));
            // Concatenating with an empty string hands setText a String, so it never resolves to
            // the int resource-id overload.
            viewHolder.tvHeartRateData.setText("" + hr.getHr());
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
        }

        return view;
    }


    class ViewHolder {
        TextView tvHeartRateTime;
        TextView tvHeartRateData;
    }

}
