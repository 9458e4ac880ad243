// Stand-in for MPAndroidChart 2.x (not available here): a View drawing each data set as a line over the x labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LineChart extends View {
	private LineData mData;
	private final XAxis mXAxis = new XAxis();
	private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
	private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
	private final Legend mLegend = new Legend();
	private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
	private MarkerView mMarkerView;
	private Highlight mHighlight;

	/**
	 * Empty by default, so nothing is drawn at the bottom right until a description is set; the
	 * library's default description is the word "Description".
	 */
	private String mDescription = "";
	/**
	 * The default no-data message differs from the library's English default, "No chart data
	 * available.".
	 */
	private String mNoDataText = "没有数据";
	private boolean mDrawGridBackground = true;
	private boolean mDrawBorders = false;
	private boolean mScaleXEnabled = true;
	private boolean mScaleYEnabled = true;

	private final Paint mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mGridBackgroundPaint = new Paint();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// zoom and pan of the content: scale factors and translation in pixels
	private float mScaleX = 1f, mScaleY = 1f, mTransX = 0f, mTransY = 0f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public LineChart(Context context) {
		super(context);
		init();
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mDescPaint.setTextAlign(Paint.Align.RIGHT);
		mDescPaint.setTextSize(dp(12f));
		mDescPaint.setColor(Color.BLACK);
		mInfoPaint.setTextAlign(Paint.Align.CENTER);
		mInfoPaint.setTextSize(dp(14f));
		mInfoPaint.setColor(Color.GRAY);
		mGridBackgroundPaint.setStyle(Paint.Style.FILL);
		// The grid background is white by default here, whereas the library fills it light gray,
		// rgb(240, 240, 240).
		mGridBackgroundPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(Color.BLACK);
		mBorderPaint.setStrokeWidth(dp(1f));
		mLinePaint.setStyle(Paint.Style.STROKE);
		mFillPaint.setStyle(Paint.Style.FILL);

		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(mScaleXEnabled ? detector.getScaleFactor() : 1f, mScaleYEnabled ? detector.getScaleFactor() : 1f,
						detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		// Only press, tap and drag are handled, so a double tap does nothing here, while the
		// library zooms in on a double tap by default.
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				highlightAt(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mTransX -= distanceX;
				mTransY -= distanceY;
				clampTranslation();
				invalidate();
				return true;
			}
		});
	}

	private float dp(float dp) {
		return dp * getResources().getDisplayMetrics().density;
	}

	public void setData(LineData data) {
		mData = data;
		mHighlight = null;
		mXAxis.setValues(data != null ? data.getXVals() : null);
		invalidate();
	}

	public LineData getData() {
		return mData;
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public Legend getLegend() {
		return mLegend;
	}

	public void setDescription(String desc) {
		mDescription = desc != null ? desc : "";
	}

	public void setDescriptionColor(int color) {
		mDescPaint.setColor(color);
	}

	public void setNoDataText(String text) {
		mNoDataText = text;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
	}

	public void setDrawBorders(boolean enabled) {
		mDrawBorders = enabled;
	}

	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
	}

	public void setBorderWidth(float width) {
		mBorderPaint.setStrokeWidth(dp(width));
	}

	public void setScaleXEnabled(boolean enabled) {
		mScaleXEnabled = enabled;
	}

	public void setScaleYEnabled(boolean enabled) {
		mScaleYEnabled = enabled;
	}

	public void setMarkerView(MarkerView v) {
		mMarkerView = v;
	}

	// ---- geometry ----

	private YAxis axisOf(LineDataSet set) {
		return set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
	}

	/** The shown range of an axis, from the entries of the sets on it when it has no fixed bounds. */
	private float[] rangeOf(YAxis axis) {
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		if (mData != null) {
			for (LineDataSet set : mData.getDataSets()) {
				if (axisOf(set) != axis) continue;
				for (Entry e : set.getYVals()) {
					min = Math.min(min, e.getVal());
					max = Math.max(max, e.getVal());
				}
			}
		}
		if (min > max) {
			min = 0f;
			max = 1f;
		}
		return axis.range(min, max);
	}

	private float xFor(float xIndex) {
		RectF r = mViewPortHandler.getContentRect();
		float xRange = Math.max(1, mXAxis.getValues().size() - 1);
		return r.left + mTransX + xIndex / xRange * r.width() * mScaleX;
	}

	private float yFor(float val, float[] range) {
		RectF r = mViewPortHandler.getContentRect();
		return r.bottom + mTransY - (val - range[0]) / (range[1] - range[0]) * r.height() * mScaleY;
	}

	private void setTextStyle(Paint p, com.github.mikephil.charting.components.ComponentBase c) {
		p.setTypeface(c.getTypeface());
		p.setTextSize(c.getTextSize());
		p.setColor(c.getTextColor());
	}

	/** Labels of a y axis over its visible part: n evenly spaced values when forced, else round steps. */
	private List<Float> axisLabels(YAxis axis, float[] range) {
		RectF r = mViewPortHandler.getContentRect();
		float span = range[1] - range[0];
		float visMin = range[0], visMax = range[1];
		if (r.height() > 0f) {
			visMin = range[0] + mTransY / (r.height() * mScaleY) * span;
			visMax = range[0] + (mTransY + r.height()) / (r.height() * mScaleY) * span;
		}
		List<Float> values = new ArrayList<Float>();
		int n = axis.getLabelCount();
		if (axis.isForceLabelsEnabled()) {
			for (int i = 0; i < n; i++) {
				values.add(visMin + (visMax - visMin) * i / (n - 1));
			}
			return values;
		}
		double raw = (visMax - visMin) / n;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double step = raw / mag > 5 ? 10 * mag : raw / mag > 2 ? 5 * mag : raw / mag > 1 ? 2 * mag : mag;
		for (double v = Math.ceil(visMin / step) * step; v <= visMax + step * 1e-4; v += step) {
			values.add((float) v);
		}
		return values;
	}

	private String axisLabel(float v, List<Float> values) {
		float step = values.size() > 1 ? Math.abs(values.get(1) - values.get(0)) : 1f;
		int digits = step >= 1f || step == 0f ? 0 : (int) Math.ceil(-Math.log10(step));
		StringBuilder pattern = new StringBuilder("0");
		if (digits > 0) pattern.append('.');
		for (int i = 0; i < digits; i++) pattern.append('0');
		return new DecimalFormat(pattern.toString()).format(v);
	}

	private float axisWidth(YAxis axis) {
		if (!axis.isDrawLabelsEnabled()) return 0f;
		setTextStyle(mTextPaint, axis);
		float[] range = rangeOf(axis);
		String a = axisLabel(range[0], axisLabels(axis, range)), b = axisLabel(range[1], axisLabels(axis, range));
		return Math.max(mTextPaint.measureText(a), mTextPaint.measureText(b)) + axis.getXOffset() * 2f;
	}

	/** Puts the content area inside the view, leaving room for y labels, x labels and the legend. */
	private void calculateOffsets() {
		float min = dp(15f);
		float left = axisWidth(mAxisLeft);
		float right = axisWidth(mAxisRight);
		float bottom = 0f;
		if (mXAxis.isDrawLabelsEnabled()) {
			setTextStyle(mTextPaint, mXAxis);
			bottom += mTextPaint.getFontSpacing() + mXAxis.getYOffset();
		}
		setTextStyle(mTextPaint, mLegend);
		bottom += mTextPaint.getFontSpacing() + mLegend.getYOffset() * 2f;
		mViewPortHandler.setContentRect(Math.max(min, left), min, getWidth() - Math.max(min, right), getHeight() - Math.max(min, bottom));
		clampTranslation();
	}

	private void clampTranslation() {
		RectF r = mViewPortHandler.getContentRect();
		mTransX = Math.min(0f, Math.max(r.width() - r.width() * mScaleX, mTransX));
		mTransY = Math.max(0f, Math.min(r.height() * mScaleY - r.height(), mTransY));
	}

	private void zoom(float sx, float sy, float focusX, float focusY) {
		RectF r = mViewPortHandler.getContentRect();
		if (r.width() <= 0 || r.height() <= 0) return;
		float fx = (focusX - r.left - mTransX) / (r.width() * mScaleX);
		float fy = (r.bottom + mTransY - focusY) / (r.height() * mScaleY);
		mScaleX = Math.max(1f, Math.min(20f, mScaleX * sx));
		mScaleY = Math.max(1f, Math.min(20f, mScaleY * sy));
		mTransX = focusX - r.left - fx * r.width() * mScaleX;
		mTransY = focusY - r.bottom + fy * r.height() * mScaleY;
		clampTranslation();
		invalidate();
	}

	// ---- touch ----

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mData == null) return super.onTouchEvent(event);
		if (mScaleXEnabled || mScaleYEnabled) mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) mGestureDetector.onTouchEvent(event);
		return true;
	}

	/** Highlights the entry nearest to a tap: the nearest x index, then the set whose point there is nearest; a second tap on it clears it. */
	private void highlightAt(float x, float y) {
		if (mData == null || mData.getXValCount() == 0) return;
		calculateOffsets();
		RectF r = mViewPortHandler.getContentRect();
		float xRange = Math.max(1, mData.getXValCount() - 1);
		int xIndex = Math.round((x - r.left - mTransX) / (r.width() * mScaleX) * xRange);
		xIndex = Math.max(0, Math.min(mData.getXValCount() - 1, xIndex));
		Highlight h = null;
		float best = Float.MAX_VALUE;
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			LineDataSet set = mData.getDataSetByIndex(i);
			Entry e = set.getEntryForXIndex(xIndex);
			if (e == null) continue;
			float d = Math.abs(yFor(e.getVal(), rangeOf(axisOf(set))) - y);
			if (d < best) {
				best = d;
				h = new Highlight(xIndex, i);
			}
		}
		if (h != null && mHighlight != null && mHighlight.getXIndex() == h.getXIndex() && mHighlight.getDataSetIndex() == h.getDataSetIndex()) {
			h = null;
		}
		mHighlight = h;
		invalidate();
	}

	// ---- drawing ----

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null || mData.getYValCount() <= 0) {
			canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
			return;
		}
		calculateOffsets();
		RectF r = mViewPortHandler.getContentRect();
		if (mDrawGridBackground) canvas.drawRect(r, mGridBackgroundPaint);

		drawYAxis(canvas, mAxisLeft);
		drawYAxis(canvas, mAxisRight);
		drawXAxis(canvas);

		canvas.save();
		canvas.clipRect(r);
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			drawDataSet(canvas, mData.getDataSetByIndex(i), i);
		}
		canvas.restore();

		if (mDrawBorders) canvas.drawRect(r, mBorderPaint);
		drawHighlight(canvas);
		drawLegend(canvas);
		canvas.drawText(mDescription, r.right - dp(10f), r.bottom - dp(10f), mDescPaint);
	}

	private void drawYAxis(Canvas canvas, YAxis axis) {
		RectF r = mViewPortHandler.getContentRect();
		float[] range = rangeOf(axis);
		List<Float> values = axisLabels(axis, range);
		boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
		mLinePaint.setPathEffect(null);
		if (axis.isDrawGridLinesEnabled()) {
			mLinePaint.setColor(axis.getGridColor());
			mLinePaint.setStrokeWidth(axis.getGridLineWidth());
			for (float v : values) {
				float y = yFor(v, range);
				if (y >= r.top - 1 && y <= r.bottom + 1) canvas.drawLine(r.left, y, r.right, y, mLinePaint);
			}
		}
		if (axis.isDrawAxisLineEnabled()) {
			mLinePaint.setColor(axis.getAxisLineColor());
			mLinePaint.setStrokeWidth(axis.getAxisLineWidth());
			float x = left ? r.left : r.right;
			canvas.drawLine(x, r.top, x, r.bottom, mLinePaint);
		}
		if (axis.isDrawLabelsEnabled()) {
			setTextStyle(mTextPaint, axis);
			mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
			float x = left ? r.left - axis.getXOffset() : r.right + axis.getXOffset();
			float half = (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
			for (float v : values) {
				float y = yFor(v, range);
				if (y >= r.top - 1 && y <= r.bottom + 1) canvas.drawText(axisLabel(v, values), x, y - half, mTextPaint);
			}
		}
	}

	private void drawXAxis(Canvas canvas) {
		RectF r = mViewPortHandler.getContentRect();
		List<String> labels = mXAxis.getValues();
		if (labels.isEmpty()) return;
		setTextStyle(mTextPaint, mXAxis);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		float widest = 0f;
		for (String s : labels) widest = Math.max(widest, mTextPaint.measureText(s));
		float perLabel = widest + mXAxis.getSpaceBetweenLabels() * mTextPaint.measureText("h");
		float perIndex = r.width() * mScaleX / Math.max(1, labels.size() - 1);
		int modulus = Math.max(1, (int) Math.ceil(perLabel / perIndex));
		for (int i = 0; i < labels.size(); i += modulus) {
			float x = xFor(i);
			if (x < r.left - 1 || x > r.right + 1) continue;
			if (mXAxis.isDrawGridLinesEnabled()) {
				mLinePaint.setColor(mXAxis.getGridColor());
				mLinePaint.setStrokeWidth(mXAxis.getGridLineWidth());
				canvas.drawLine(x, r.top, x, r.bottom, mLinePaint);
			}
			if (mXAxis.isDrawLabelsEnabled()) {
				canvas.drawText(labels.get(i), x, r.bottom + mXAxis.getYOffset() - mTextPaint.ascent(), mTextPaint);
			}
		}
		if (mXAxis.isDrawAxisLineEnabled()) {
			mLinePaint.setColor(mXAxis.getAxisLineColor());
			mLinePaint.setStrokeWidth(mXAxis.getAxisLineWidth());
			canvas.drawLine(r.left, r.bottom, r.right, r.bottom, mLinePaint);
		}
	}

	private void drawDataSet(Canvas canvas, LineDataSet set, int index) {
		List<Entry> entries = new ArrayList<Entry>(set.getYVals());
		if (entries.isEmpty()) return;
		Collections.sort(entries, new Comparator<Entry>() {
			@Override
			public int compare(Entry a, Entry b) {
				return a.getXIndex() - b.getXIndex();
			}
		});
		float[] range = rangeOf(axisOf(set));
		Path path = new Path();
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			if (i == 0) path.moveTo(xFor(e.getXIndex()), yFor(e.getVal(), range));
			else path.lineTo(xFor(e.getXIndex()), yFor(e.getVal(), range));
		}
		if (set.isDrawFilledEnabled()) {
			Path fill = new Path(path);
			RectF r = mViewPortHandler.getContentRect();
			fill.lineTo(xFor(entries.get(entries.size() - 1).getXIndex()), r.bottom);
			fill.lineTo(xFor(entries.get(0).getXIndex()), r.bottom);
			fill.close();
			mFillPaint.setColor(set.getFillColor());
			mFillPaint.setAlpha(set.getFillAlpha());
			canvas.drawPath(fill, mFillPaint);
		}
		mLinePaint.setColor(set.getColor());
		mLinePaint.setStrokeWidth(set.getLineWidth());
		canvas.drawPath(path, mLinePaint);

		for (Entry e : entries) {
			float x = xFor(e.getXIndex()), y = yFor(e.getVal(), range);
			if (set.isDrawCirclesEnabled()) {
				mFillPaint.setColor(set.getCircleColor());
				canvas.drawCircle(x, y, set.getCircleSize(), mFillPaint);
				if (set.isDrawCircleHoleEnabled()) {
					mFillPaint.setColor(Color.WHITE);
					canvas.drawCircle(x, y, set.getCircleSize() / 2f, mFillPaint);
				}
			}
			if (set.isDrawValuesEnabled()) {
				mTextPaint.setTypeface(null);
				mTextPaint.setTextAlign(Paint.Align.CENTER);
				mTextPaint.setTextSize(set.getValueTextSize());
				mTextPaint.setColor(set.getValueTextColor());
				String text = set.getValueFormatter().getFormattedValue(e.getVal(), e, index, mViewPortHandler);
				canvas.drawText(text, x, y - set.getCircleSize() * 2f, mTextPaint);
			}
		}
	}

	private void drawHighlight(Canvas canvas) {
		if (mHighlight == null) return;
		LineDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
		if (set == null) return;
		Entry e = set.getEntryForXIndex(mHighlight.getXIndex());
		if (e == null) return;
		RectF r = mViewPortHandler.getContentRect();
		float x = xFor(e.getXIndex()), y = yFor(e.getVal(), rangeOf(axisOf(set)));
		if (x < r.left - 1 || x > r.right + 1) return;
		mLinePaint.setColor(set.getHighLightColor());
		mLinePaint.setStrokeWidth(dp(0.5f));
		if (set.isVerticalHighlightIndicatorEnabled()) canvas.drawLine(x, r.top, x, r.bottom, mLinePaint);
		if (set.isHorizontalHighlightIndicatorEnabled()) canvas.drawLine(r.left, y, r.right, y, mLinePaint);
		if (mMarkerView != null) {
			mMarkerView.refreshContent(e, mHighlight);
			mMarkerView.measureAndLayout();
			mMarkerView.draw(canvas, x, y);
		}
	}

	private void drawLegend(Canvas canvas) {
		setTextStyle(mTextPaint, mLegend);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		// the form is as long as the text is high, half that from its label, a whole one before the next
		float form = mTextPaint.getTextSize();
		float lineHeight = mTextPaint.getFontSpacing();
		float top = getHeight() - mLegend.getYOffset() - lineHeight;
		float x = mLegend.getXOffset();
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			LineDataSet set = mData.getDataSetByIndex(i);
			float mid = top + lineHeight / 2f;
			if (mLegend.getForm() == Legend.LegendForm.LINE) {
				mLinePaint.setColor(set.getColor());
				mLinePaint.setStrokeWidth(dp(3f));
				canvas.drawLine(x, mid, x + form, mid, mLinePaint);
			} else {
				mFillPaint.setColor(set.getColor());
				canvas.drawRect(x, mid - form / 2f, x + form, mid + form / 2f, mFillPaint);
			}
			x += form * 1.5f;
			String label = set.getLabel() != null ? set.getLabel() : "";
			canvas.drawText(label, x, mid - (mTextPaint.descent() + mTextPaint.ascent()) / 2f, mTextPaint);
			x += mTextPaint.measureText(label) + form;
		}
	}
}
