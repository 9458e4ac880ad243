/*
 * Tests the record screens against rows written straight into the local database for one user,
 * with no portal involved. Every stored time is built from today's midnight, so the week, month
 * and three-month filters select the same rows whatever day the tests run. The helpers write rows,
 * start a screen with userId and chartId extras, and drain the main looper. Others read a chart's
 * y values, build a grid or list cell from its adapter, and tap a row to get the screen it starts.
 */
package com.jalribex.fma.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.jalribex.fma.R;
import com.jalribex.fma.entity.Ecg;
import com.jalribex.fma.entity.EcgWave;
import com.jalribex.fma.entity.Glu;
import com.jalribex.fma.entity.LastData;
import com.jalribex.fma.entity.Nib;
import com.jalribex.fma.entity.Urine;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordScreensTest {
	/**
	 * Every row and every screen in these tests uses this user id.
	 */
	private static final int USER = 7;
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Today's date truncated by Utils.toDate0, taken once per test instance.
	 */
	private final Date today = Utils.toDate0(Utils.Now());

	// today's midnight moved by days and minutes, as stored times are written
	private String at(int days, int minutes) {
		// The long multiplier keeps large minute counts from overflowing int. at(-1, 480) is 08:00
		// yesterday; negative minutes fall into the day before, so at(-7, -1) is 23:59 of day -8.
		return Utils.formatDateTime(new Date(Utils.addDays(today, days).getTime() + minutes * 60000L));
	}

	/**
	 * Begin and end are the same time; sys and dia feed the pressure chart and pulse the
	 * heart-rate chart.
	 */
	private void nib(String time, int sys, int dia, int pulse) {
		Nib n = new Nib();
		n.setUserId(USER);
		n.setBeginTime(time);
		n.setEndTime(time);
		n.setSys(sys);
		n.setDia(dia);
		n.setPulse(pulse);
		DbHelper.setNib(ctx, n);
	}

	/**
	 * Each wave value becomes one EcgWave in order. The id read after setEcg is what the tests
	 * match against a tapped intent.
	 */
	private int ecg(String time, String desc, int... waves) {
		Ecg e = new Ecg();
		e.setUserId(USER);
		e.setBeginTime(time);
		e.setEndTime(time);
		e.setResultDesc(desc);
		List<EcgWave> list = new ArrayList<EcgWave>();
		for (int w : waves) {
			EcgWave wave = new EcgWave();
			wave.setData(w);
			list.add(wave);
		}
		e.setWaves(list);
		DbHelper.setEcg(ctx, e);
		return e.getId();
	}

	/**
	 * sg is fixed at 3, which the urine screen shows as 1.015; leu varies per call.
	 */
	private int urine(String time, int leu) {
		Urine u = new Urine();
		u.setUserId(USER);
		u.setLeu(leu);
		u.setSg(3);
		u.setTime(time);
		DbHelper.setUrine(ctx, u);
		return u.getId();
	}

	private static <A extends Activity> A start(Class<A> cls, Intent intent) {
		A a = Robolectric.buildActivity(cls, intent).setup().get();
		// Draining the looper lets the work a screen posts during setup finish before the asserts.
		idle();
		return a;
	}

	private static <A extends Activity> A start(Class<A> cls, int userId, int chartId) {
		// Passing 0 as chartId is for screens that ignore it.
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("userId", userId).putExtra("chartId", chartId));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the y values of one data set; for the pressure chart, set 0 is systolic and set 1
	 * diastolic.
	 */
	private static List<Float> values(View chart, int set) {
		List<Float> vals = new ArrayList<Float>();
		for (Entry e : ((LineChart) chart).getData().getDataSetByIndex(set).getYVals())
			vals.add(e.getVal());
		return vals;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static View cell(Activity a, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(listId);
		// Builds a fresh view from the adapter with no recycled view, so the cell shows what the
		// adapter would render at that position.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a cell or row and returns the screen it starts. */
	private static Intent tap(Activity a, int listId, int position) {
		((AdapterView<?>) a.findViewById(listId)).performItemClick(null, position, 0);
		// getNextStartedActivity gives null when the tap started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void summaryChartsAndNewestGridsOpenTheirRecords() {
		nib(at(-3, 480), 120, 80, 70);
		// Points come oldest first, so the second pressure point is day -1 with 130/85.
		nib(at(-1, 480), 130, 85, 75);
		Glu g = new Glu();
		g.setUserId(USER);
		// Blood sugar is stored in tenths: 56 charts as 5.6.
		g.setGlu(56);
		g.setTime(at(-1, 600));
		DbHelper.setGlu(ctx, g);
		int newestEcg = 0, newestUrine = 0;
		// Days -5 to -1 are written in that order, so the last ids kept are the day -1 records.
		// Only the day -1 urine has leu 2; the rest have 0.
		for (int i = 5; i >= 1; i--) {
			newestEcg = ecg(at(-i, 600), "心电" + i, 100 + i, 120, 90);
			newestUrine = urine(at(-i, 700), i == 1 ? 2 : 0);
		}
		RecordActivity a = start(RecordActivity.class, USER, 0);

		assertEquals(Arrays.asList(120f, 130f), values(a.findViewById(R.id.chartNib), 0));
		assertEquals(Arrays.asList(80f, 85f), values(a.findViewById(R.id.chartNib), 1));
		// X labels are the MM-dd part of the stored time, substring 5 to 10.
		assertEquals(at(-1, 0).substring(5, 10), ((LineChart) a.findViewById(R.id.chartNib)).getXAxis().getValues().get(1));
		assertEquals(Arrays.asList(75f), values(a.findViewById(R.id.chartHr), 0).subList(1, 2));
		assertEquals(5.6f, values(a.findViewById(R.id.chartGlu), 0).get(0), 0.001f);
		// no temperatures: one point under the axis
		assertEquals(Arrays.asList(-1f), values(a.findViewById(R.id.chartTemp), 0));

		// the grids hold the newest three of the last ten, oldest first
		assertEquals(3, ((AdapterView<?>) a.findViewById(R.id.gvEcgList)).getCount());
		// Of the five ECGs the grid keeps days -3, -2 and -1, so cell 0 is day -3 and cell 2 day
		// -1.
		assertTrue(text(cell(a, R.id.gvEcgList, 0), R.id.tvEcgInfo).endsWith("心电3"));
		assertTrue(text(cell(a, R.id.gvEcgList, 2), R.id.tvEcgInfo).endsWith("心电1"));
		assertEquals(3, ((AdapterView<?>) a.findViewById(R.id.gvUrineList)).getCount());
		// Cell 1 is the day -2 urine with leu 0.
		assertTrue(text(cell(a, R.id.gvUrineList, 1), R.id.tvUrineInfo).endsWith("正常"));
		assertTrue(text(cell(a, R.id.gvUrineList, 2), R.id.tvUrineInfo).startsWith(at(-1, 0).substring(0, 10)));
		assertTrue(text(cell(a, R.id.gvUrineList, 2), R.id.tvUrineInfo).endsWith("有异常"));

		// the newest ECG opens its wave chart
		Intent ecgIntent = tap(a, R.id.gvEcgList, 2);
		assertEquals(newestEcg, ecgIntent.getIntExtra("ecgId", 0));
		EcgChartActivity ec = start(EcgChartActivity.class, ecgIntent);
		// The day -1 ECG was stored with waves 101, 120 and 90.
		assertEquals(Arrays.asList(101f, 120f, 90f), values(ec.findViewById(R.id.chartEcg), 0));

		// the newest urine record shows its descriptions
		Intent urineIntent = tap(a, R.id.gvUrineList, 2);
		assertEquals(newestUrine, urineIntent.getIntExtra("urineId", 0));
		UrineActivity ua = start(UrineActivity.class, urineIntent);
		View root = ua.getWindow().getDecorView();
		assertEquals("阳性(+1)", text(root, R.id.tvEmpLeuVal));
		assertEquals("阴性(-)", text(root, R.id.tvEmpNitVal));
		assertEquals("1.015", text(root, R.id.tvEmpSgVal));
		// The time is shown after a label and cut to minutes, substring 0 to 16.
		assertEquals("检测时间：" + at(-1, 700).substring(0, 16), text(root, R.id.tvTime));
	}

	@Test
	public void withoutRecordsTheGridsShowNoDataAndTheLastDataListIsBlank() {
		RecordActivity a = start(RecordActivity.class, USER, 0);
		// With no rows, each grid is GONE and its no-data label shows instead.
		assertEquals(View.GONE, a.findViewById(R.id.gvEcgList).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvEcgNoData).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.gvUrineList).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvUrineNoData).getVisibility());
		RecordLastActivity last = start(RecordLastActivity.class, USER, 0);
		// The last-data screen sets no adapter at all when nothing is stored.
		assertNull(((AdapterView<?>) last.findViewById(R.id.lvLastData)).getAdapter());
	}

	@Test
	public void lastDataListShowsStoredLastData() {
		// Columns: type, type name, level, level name, value, description.
		String[][] rows = { { "bp", "血压", "1", "正常", "120/80", "血压正常" }, { "bg", "血糖", "2", "偏高", "7.8", "请控制饮食" } };
		for (String[] r : rows) {
			LastData d = new LastData();
			d.setUserId(USER);
			d.setType(r[0]);
			d.setTypeName(r[1]);
			d.setLevel(Integer.parseInt(r[2]));
			d.setLevelName(r[3]);
			d.setValue(r[4]);
			d.setDesc(r[5]);
			d.setTime(at(-1, 480));
			DbHelper.setLastData(ctx, d);
		}
		RecordLastActivity a = start(RecordLastActivity.class, USER, 0);
		assertEquals(2, ((AdapterView<?>) a.findViewById(R.id.lvLastData)).getCount());
		View row = cell(a, R.id.lvLastData, 1);
		// Runs anything the adapter posted while building the row before the row is read.
		idle();
		// The value line joins the type name, value and level name.
		assertEquals("血糖：7.8，偏高", text(row, R.id.tvLastDataVal));
		assertEquals(at(-1, 480), text(row, R.id.tvLastDataTime));
		assertEquals("请控制饮食", text(row, R.id.tvLastDataDesc));
		assertTrue(((ImageView) row.findViewById(R.id.imgLastDataStatus)).getDrawable() != null);
		assertTrue(((ImageView) row.findViewById(R.id.imgLastDataDevice)).getDrawable() != null);
	}

	@Test
	public void chartOverAChosenPeriodHoldsJustThatPeriod() {
		nib(at(0, 480), 121, 81, 71);
		nib(at(-7, 0), 122, 82, 72); // first minute of the week
		nib(at(-7, -1), 123, 83, 73); // last minute before it
		nib(at(-20, 480), 124, 84, 74);
		nib(at(-100, 480), 125, 85, 75);
		ChartActivity a = start(ChartActivity.class, USER, R.id.btnRecordNib);
		View chart = a.findViewById(R.id.chartData);
		// The default week starts at midnight of day -7: 122 at day -7 00:00 is in, 123 at day -8
		// 23:59 is out.
		assertEquals(Arrays.asList(122f, 121f), values(chart, 0));
		assertEquals("血压（近1周）", a.getTitle().toString());

		shadowOf(a).clickMenuItem(R.id.action_chart_last_month);
		// The month takes in days -20 and -8 but not day -100.
		assertEquals(Arrays.asList(124f, 123f, 122f, 121f), values(chart, 0));
		assertEquals(Arrays.asList(84f, 83f, 82f, 81f), values(chart, 1));
		assertEquals("血压（近1个月）", a.getTitle().toString());

		// a custom range left blank changes nothing
		shadowOf(a).clickMenuItem(R.id.action_chart_custom);
		// Confirming with both dates blank leaves the chart and the title as they were.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(4, values(chart, 0).size());
		assertEquals("血压（近1个月）", a.getTitle().toString());

		// custom range from day -20 to day -8, both days included; the start is picked in the date picker
		shadowOf(a).clickMenuItem(R.id.action_chart_custom);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The start date comes from the date picker; the end date is typed into its field as
		// yyyy-MM-dd.
		dialog.findViewById(R.id.btnSelectDate1).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.setTime(Utils.addDays(today, -20));
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((TextView) dialog.findViewById(R.id.editFilterDate2)).setText(at(-8, 0).substring(0, 10));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The end day counts through its last minute: 123 at day -8 23:59 is in, 122 at day -7
		// 00:00 is out, and 124 at day -20 is in.
		assertEquals(Arrays.asList(124f, 123f), values(chart, 0));
		assertEquals("血压（" + at(-20, 0).substring(0, 10) + "至" + at(-8, 0).substring(0, 10) + "）", a.getTitle().toString());

		// The home (up) item finishes the chart screen.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void periodTogglesChangeTheEcgAndUrineLists() {
		int oldestEcg = 0, oldestUrine = 0;
		// One ECG and one urine record each on days -60, -20 and -2; the week, month and
		// three-month filters should show 1, 2 and 3 of them.
		for (int d : new int[] { -60, -20, -2 }) {
			int e = ecg(at(d, 600), "心电" + d, 100);
			int u = urine(at(d, 600), 0);
			if (d == -60) {
				oldestEcg = e;
				oldestUrine = u;
			}
		}
		checkList(EcgListActivity.class, "心电数据", "ecgId", oldestEcg);
		checkList(UrineListActivity.class, "尿酸数据", "urineId", oldestUrine);
	}

	/**
	 * Both list screens share the same view ids, so one check serves both.
	 */
	private void checkList(Class<? extends Activity> cls, String name, String idKey, int oldestId) {
		Activity a = start(cls, USER, 0);
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gvList);
		assertEquals(1, grid.getCount());
		assertEquals(name + "（近1周）", a.getTitle().toString());

		a.findViewById(R.id.btnFilterLastMonth).performClick();
		assertEquals(2, grid.getCount());
		assertFalse(((CompoundButton) a.findViewById(R.id.btnFilterLastWeek)).isChecked());
		assertTrue(((CompoundButton) a.findViewById(R.id.btnFilterLastMonth)).isChecked());

		a.findViewById(R.id.btnFilterLastMonth3).performClick();
		assertEquals(3, grid.getCount());
		assertEquals(name + "（近3个月）", a.getTitle().toString());

		// the table: a header row, then the records
		a.findViewById(R.id.btnViewTable).performClick();
		AdapterView<?> table = (AdapterView<?>) a.findViewById(R.id.lvData);
		assertEquals(View.VISIBLE, table.getVisibility());
		// The hidden view is INVISIBLE, not GONE, while the other one shows.
		assertEquals(View.INVISIBLE, grid.getVisibility());
		assertTrue(((CompoundButton) a.findViewById(R.id.btnViewTable)).isChecked());
		assertFalse(((CompoundButton) a.findViewById(R.id.btnViewGrid)).isChecked());
		// Four rows: the header plus the three records of the three-month period.
		assertEquals(4, table.getCount());
		assertEquals("时间", text(cell(a, R.id.lvData, 0), R.id.tvDataTime));
		// Row 1 is the oldest record, day -60, shown as MM-dd HH:mm.
		assertEquals(at(-60, 600).substring(5, 16), text(cell(a, R.id.lvData, 1), R.id.tvDataTime));
		// Tapping row 1, past the header, opens the oldest record's id.
		assertEquals(oldestId, tap(a, R.id.lvData, 1).getIntExtra(idKey, 0));

		a.findViewById(R.id.btnViewGrid).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.INVISIBLE, table.getVisibility());
	}
}
