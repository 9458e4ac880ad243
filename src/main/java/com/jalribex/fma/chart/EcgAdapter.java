/*
 * Renders each Ecg record as one grid cell of styled text. The given layout is inflated only when
 * no recycled view is passed in, and its TextView is cached in a ViewHolder stored as the view's
 * tag. Each cell shows the end date in bold, then the hour and minute, then the result
 * description, which is coloured red when the result code is positive. Any exception is logged
 * rather than thrown.
 */
package com.jalribex.fma.chart;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalribex.fma.R;
import com.jalribex.fma.entity.Ecg;

public class EcgAdapter extends ArrayAdapter<Ecg> {
	
	/**
	 * Layout inflated for new cells; it must contain the tvEcgInfo TextView.
	 */
	private int resourceId = 0;
	
	public EcgAdapter(Context context, int resource) {
		super(context, resource);
		try{
			this.resourceId = resource;
		}catch(Exception ex){
			Log.e("EcgAdapter", ex.getMessage(), ex);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		try{
			Ecg item = getItem(position);
			ViewHolder viewHolder = null;
			if(convertView == null){
				view = LayoutInflater.from(getContext()).inflate(resourceId, null);
				viewHolder = new ViewHolder();
				// Caching the lookup in the tag lets recycled views skip findViewById on later
				// calls.
				viewHolder.tvEcgInfo = (TextView) view.findViewById(R.id.tvEcgInfo);
				view.setTag(viewHolder);
			}else{
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			//format: yyyy-MM-dd HH:mm:ss
			String time = item.getEndTime();
			// Characters 0–9 are the date and 11–15 are hours and minutes, skipping the space at
			// index 10 and the seconds; a shorter string throws and is logged.
			String ymd = time.substring(0,10);
			String hm = time.substring(11,16);
			
			String res = item.getResultDesc();
			String msg = "<b>" + ymd + "</b><br>" + hm + "<br>";
			// Only a positive result code is highlighted; zero or negative codes render in the
			// default colour.
			if(item.getResult() > 0){
				msg += "<font color='#ff0000'>" + res + "</font>";
			}else{
				msg += res;
			}
			viewHolder.tvEcgInfo.setText(Html.fromHtml(msg));
			
		}catch(Exception ex){
			Log.e("EcgAdapter", ex.getMessage(), ex);
		}
		return view;
	}
	
	class ViewHolder{
		TextView tvEcgInfo;
	}
}
