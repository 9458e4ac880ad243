/*
 * Produces a date range for filtering and reports it to a FilterListener as two formatted bounds
 * plus a text label. For FilterType.Custom it shows a dialog with two text fields, each filled
 * from a DatePickerDialog, and the listener fires only when the user confirms and both dates
 * parse. Every other type is computed at once from today's date and passed to the listener
 * synchronously. In both branches the upper bound is one day after the reference date.
 */
package com.jalribex.fma.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.jalribex.fma.R;

import java.util.Calendar;
import java.util.Date;

public final class FilterUtils {

	/**
	 * 选择时间范围
	 * 
	 * @param context
	 * @param filterType
	 * @param listener
	 */
	public static void selDateRange(final Context context, FilterType filterType, final FilterListener listener) {
		Date now = Utils.Now();
		// today is the base for every preset range below; the custom branch uses the picked dates
		// instead.
		final Date today = Utils.toDate0(now);
		if (filterType == FilterType.Custom) {
			// 自定义时间段
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("自定义时间段");
			// 设置对话框的布局
			View view = LayoutInflater.from(context).inflate(R.layout.filter_date_picker, null);
			// The two fields hold the start and end dates as text; they are final so the button
			// and dialog callbacks can read and write them.
			final EditText editFilterDate1 = (EditText) view.findViewById(R.id.editFilterDate1);
			final EditText editFilterDate2 = (EditText) view.findViewById(R.id.editFilterDate2);
			Button btnSelectDate1 = (Button) view.findViewById(R.id.btnSelectDate1);
			btnSelectDate1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker opens on the current date; Calendar.MONTH is zero-based, matching
					// the monthOfYear value DatePickerDialog passes back.
					Calendar c = Calendar.getInstance();

					DatePickerDialog dpd = new DatePickerDialog(context, //
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									try {
										// The picked date goes through Utils.toDate0 and is
										// formatted into the field that the positive button later
										// parses; a failure is only logged and leaves the field
										// unchanged.
										Date date0 = Utils.toDate0(year, monthOfYear, dayOfMonth);
										String str = Utils.formatDate(date0);
										editFilterDate1.setText(str);
									} catch (Exception e) {
										Log.e("FilterUtils", e.getMessage(), e);
									}
								}

							}, //
							c.get(Calendar.YEAR), // 传入年份
							c.get(Calendar.MONTH), // 传入月份
							c.get(Calendar.DAY_OF_MONTH) // 传入天数
							);
					dpd.show();// 显示DatePickerDialog组件
				}
			});
			Button btnSelectDate2 = (Button) view.findViewById(R.id.btnSelectDate2);
			btnSelectDate2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Calendar c = Calendar.getInstance();
					DatePickerDialog dpd = new DatePickerDialog(context, //
							new DatePickerDialog.OnDateSetListener() {

								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									try {
										Date date0 = Utils.toDate0(year, monthOfYear, dayOfMonth);
										String str = Utils.formatDate(date0);
										editFilterDate2.setText(str);
									} catch (Exception e) {
										Log.e("FilterUtils", e.getMessage(), e);
									}
								}
							}, //
							c.get(Calendar.YEAR), // 传入年份
							c.get(Calendar.MONTH), // 传入月份
							c.get(Calendar.DAY_OF_MONTH) // 传入天数
							);
					dpd.show();// 显示DatePickerDialog组件
				}
			});

			builder.setView(view);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// If parsing either field throws, the exception is logged and the listener
						// is not called.
						String str1 = editFilterDate1.getText().toString();
						Date date1 = Utils.toDate(str1);
						String filterDate1 = Utils.formatDateTime(date1);

						String str2 = editFilterDate2.getText().toString();
						Date date2 = Utils.toDate(str2);
						// The end bound is moved one day past the chosen end date, e.g. picking
						// day D gives filterDate2 = D+1, as the preset branch does with today+1;
						// the label below still uses the unshifted date.
						Date date21 = Utils.addDays(date2, 1);
						String filterDate2 = Utils.formatDateTime(date21);

						String desc = Utils.formatDate2(date1, date2);

						listener.onFinish(filterDate1, filterDate2, desc);
					} catch (Exception e) {
						Log.e("FilterUtils", e.getMessage(), e);
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});
			builder.create().show();
		} else {
			// 预设的其它时间段
			String filterDate1 = "", filterDate2 = "", desc = "";
			// With today as day D, LastWeek yields D−7 to D+1 and HalfYear yields six months
			// before D to D+1.
			filterDate2 = Utils.formatDateTime(Utils.addDays(today, 1));

			if (filterType == FilterType.LastWeek) {
				filterDate1 = Utils.formatDateTime(Utils.addDays(today, -7));
				desc = context.getResources().getString(R.string.action_chart_last_week);
			} else if (filterType == FilterType.LastMonth) {
				filterDate1 = Utils.formatDateTime(Utils.addMonths(today, -1));
				desc = context.getResources().getString(R.string.action_chart_last_month);
			} else if (filterType == FilterType.ThreeMonth) {
				filterDate1 = Utils.formatDateTime(Utils.addMonths(today, -3));
				desc = context.getResources().getString(R.string.action_chart_last_month3);
			} else if (filterType == FilterType.HalfYear) {
				filterDate1 = Utils.formatDateTime(Utils.addMonths(today, -6));
				desc = context.getResources().getString(R.string.action_chart_last_half_year);
			}

			// A type matching none of the presets leaves filterDate1 and desc empty, so the
			// listener is skipped; exceptions from the listener are logged rather than passed to
			// the caller.
			if (!Utils.isEmpty(filterDate1) && !Utils.isEmpty(filterDate2) && !Utils.isEmpty(desc)) {
				try {
					listener.onFinish(filterDate1, filterDate2, desc);
				} catch (Exception e) {
					Log.e("FilterUtils", e.getMessage(), e);
				}
			}
		}
	}

}
