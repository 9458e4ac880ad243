/*
 * Adapts records to table rows for a list: position 0 is always drawn as a header from titles(),
 * and each later position shows one record, with columns chosen by chartId. Because of this, the
 * item stored at position 0 is never displayed. getView inflates the row layout once per recycled
 * view and caches its time cell and eleven value cells in a ViewHolder kept as the view's tag. For
 * each row it builds a string array, fills the time cell from index 0, shows as many value cells
 * as the array has further entries and hides the rest. Urine data rows let Utils.setUrineDesc
 * render each cell from the raw integer in urineValue, matched by index to URINE_KEYS.
 */
package com.jalribex.fma.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalribex.fma.R;
import com.jalribex.fma.entity.Ecg;
import com.jalribex.fma.entity.Urine;
import com.jalribex.fma.util.Utils;

/**
 * 表格显示的数据行：第一行为表头，其余各行为一条记录，列由chartId（R.id.btnRecordEcg或btnRecordUrine）决定
 */
public class DataAdapter<T> extends ArrayAdapter<T> {
	private static String TAG = "DataAdapter";

	// 值的列
	private static final int[] VAL_IDS = { R.id.tvDataVal1, R.id.tvDataVal2, R.id.tvDataVal3, R.id.tvDataVal4,
			R.id.tvDataVal5, R.id.tvDataVal6, R.id.tvDataVal7, R.id.tvDataVal8, R.id.tvDataVal9, R.id.tvDataVal10,
			R.id.tvDataVal11 };

	// 尿常规各项（与Utils.setUrineDesc的key对应）
	private static final String[] URINE_KEYS = { "leu", "nit", "ubg", "pro", "ph", "bld", "sg", "ket", "bil", "glu", "vc" };

	/**
	 * Layout inflated for each new row; it must contain tvDataTime and all eleven tvDataVal ids,
	 * because getView styles every one of those cells.
	 */
	private int resourceId;
	/**
	 * R.id of the record button; it picks the header titles, the row values and whether urine
	 * rendering is used.
	 */
	private int chartId;

	public DataAdapter(Context context, int resource, int chartId) {
		super(context, resource);
		try {
			this.resourceId = resource;
			this.chartId = chartId;
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stays null if inflation throws, and then null is what the list receives.
		View view = null;
		try {
			ViewHolder vhr;
			if (convertView == null) {
				// Inflated with a null parent, so the layout's root is not given layout params
				// from the list.
				view = LayoutInflater.from(getContext()).inflate(resourceId, null);
				vhr = new ViewHolder();
				vhr.tvDataTime = (TextView) view.findViewById(R.id.tvDataTime);
				vhr.tvDataVals = new TextView[VAL_IDS.length];
				for (int i = 0; i < VAL_IDS.length; i++) {
					vhr.tvDataVals[i] = (TextView) view.findViewById(VAL_IDS[i]);
				}
				view.setTag(vhr);
			} else {
				view = convertView;
				vhr = (ViewHolder) view.getTag();
			}

			// 第一行为表头
			boolean header = position == 0;
			// For urine rows, values() leaves every entry after the time null. The array length
			// still drives visibility while setUrineDesc supplies the text.
			String[] vals = header ? titles() : values(getItem(position));
			vhr.tvDataTime.setText(vals[0]);
			vhr.tvDataTime.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
			for (int i = 0; i < VAL_IDS.length; i++) {
				TextView tv = vhr.tvDataVals[i];
				// Color and typeface are reset on every call because a recycled view may still
				// carry the settings of the row it showed before.
				tv.setTextColor(Color.BLACK);
				tv.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
				// Cell i shows entry i+1. ECG has 3 entries, so cells 0 and 1 show 心率 and 结果 and
				// cells 2 to 10 are hidden; urine has 12 and fills all 11.
				if (i + 1 < vals.length) {
					tv.setVisibility(View.VISIBLE);
					// Header rows keep plain text titles even for urine; only data rows go through
					// setUrineDesc, with the key at the same index.
					if (!header && chartId == R.id.btnRecordUrine) {
						Utils.setUrineDesc(tv, URINE_KEYS[i], urineValue((Urine) getItem(position), i));
					} else {
						tv.setText(vals[i + 1]);
					}
				} else {
					tv.setVisibility(View.GONE);
				}
			}
			// The header gets a light grey background; data rows are set back to transparent since
			// views are reused.
			view.setBackgroundColor(header ? Color.parseColor("#e0e0e0") : Color.TRANSPARENT);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return view;
	}

	/**
	 * 表头
	 */
	private String[] titles() {
		// The time column is always first; an unknown chartId gets only 时间, so every value cell is
		// hidden in the header.
		switch (chartId) {
		case R.id.btnRecordEcg:
			return new String[] { "时间", "心率", "结果" };
		case R.id.btnRecordUrine:
			return new String[] { "时间", "白细胞", "亚硝酸盐", "尿胆原", "蛋白质", "酸碱度", "潜血", "比重", "酮体", "胆红素", "葡萄糖", "维生素C" };
		}
		return new String[] { "时间" };
	}

	/**
	 * 一条记录的各列（尿常规的各项由Utils.setUrineDesc显示）
	 */
	private String[] values(T item) {
		// Must return the same length as titles() for the same chartId, because getView uses each
		// array's length on its own to show or hide cells.
		switch (chartId) {
		case R.id.btnRecordEcg: {
			Ecg ecg = (Ecg) item;
			// The item must be an Ecg when chartId is the ECG button; a failed cast is caught and
			// logged in getView, and the row is left half filled.
			return new String[] { shortTime(ecg.getEndTime()), "" + ecg.getHr(), ecg.getResultDesc() };
		}
		case R.id.btnRecordUrine: {
			Urine urine = (Urine) item;
			// The length is URINE_KEYS plus one so all 11 urine cells become visible; the entries
			// after the time stay null because getView never reads them for urine data rows.
			String[] vals = new String[URINE_KEYS.length + 1];
			vals[0] = shortTime(urine.getTime());
			return vals;
		}
		}
		// Other chartIds show a blank time cell and no values.
		return new String[] { "" };
	}

	/**
	 * The order must match URINE_KEYS and the urine titles, so index i picks the same test in all
	 * three: i = 4 gives ph and 酸碱度.
	 */
	private int urineValue(Urine urine, int i) {
		int[] vals = { urine.getLeu(), urine.getNit(), urine.getUbg(), urine.getPro(), urine.getPh(), urine.getBld(),
				urine.getSg(), urine.getKet(), urine.getBil(), urine.getGlu(), urine.getVc() };
		return vals[i];
	}

	// yyyy-MM-dd HH:mm:ss -> MM-dd HH:mm
	private String shortTime(String time) {
		// Keeps characters 5 to 15, dropping the year and the seconds; null, or anything shorter
		// than 16 characters, is returned unchanged.
		if (time != null && time.length() >= 16)
			return time.substring(5, 16);
		return time;
	}

	/**
	 * Cached on each row view through setTag, so findViewById runs only when a row is first
	 * inflated.
	 */
	class ViewHolder {
		TextView tvDataTime;
		TextView[] tvDataVals;
	}
}
