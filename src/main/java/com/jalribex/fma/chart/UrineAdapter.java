/*
 * Renders each urine record as one grid cell of HTML text: the date in bold, the hour and minute
 * below it, then a verdict from Utils.isUrineOk, shown in red when the record is abnormal.
 * RecordActivity creates it empty and fills it with addAll, and getView recycles cells through a
 * ViewHolder kept in each view's tag.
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
import com.jalribex.fma.entity.Urine;
import com.jalribex.fma.util.Utils;

public class UrineAdapter extends ArrayAdapter<Urine> {
	/**
	 * Layout inflated for each new cell; it must contain a TextView with id tvUrineInfo.
	 */
	private int resourceId;
	
	public UrineAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		
		try{
			resourceId = textViewResourceId;
		}catch(Exception ex){
			Log.e("UrineAdapter", ex.getMessage(), ex);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder viewHolder = null;
		
		try{
			Urine urine = getItem(position);
			// A new cell is inflated only when the grid offers no recycled view; otherwise the
			// holder from the tag spares another findViewById.
			if (convertView == null) {
				view = LayoutInflater.from(getContext()).inflate(resourceId, null);
				viewHolder = new ViewHolder();
				viewHolder.tvUrineInfo = (TextView) view.findViewById(R.id.tvUrineInfo);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			
			String time = urine.getTime();
			// Characters 0 to 9 are the day part and 11 to 15 the hour and minute, skipping the
			// separator at index 10; a time shorter than 16 characters throws, and the cell is
			// logged instead of filled.
			String ymd = time.substring(0, 10);
			String hm = time.substring(11, 16);
			
			String resultDesc = "正常";
			boolean isOk = Utils.isUrineOk(urine);
			if(!isOk)
				resultDesc="有异常";
			
			// The br tags split the cell into three lines, and only the verdict line changes
			// colour.
			String html = "<b>" + ymd + "</b><br>" + hm +"<br>";
			
			if(!isOk)
				html += "<font color='#ff0000'>" + resultDesc + "</font>";
			else
				html += resultDesc;
			
			viewHolder.tvUrineInfo.setText(Html.fromHtml(html));
		}catch(Exception ex){
			Log.e("UrineAdapter", ex.getMessage(), ex);
		}
		return view;
	}
	
	/**
	 * Cached in each cell view's tag so a recycled cell reuses its looked-up TextView.
	 */
	class ViewHolder {
		TextView tvUrineInfo;
	}

}
