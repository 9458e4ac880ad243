// Stand-in for MPAndroidChart 2.x (not available here): a layout the chart draws at the highlighted entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class MarkerView extends RelativeLayout {

	/** Inflates the given layout into this view, so subclasses can look up its views at once. */
	public MarkerView(Context context, int layoutResource) {
		super(context);
		View inflated = LayoutInflater.from(getContext()).inflate(layoutResource, this);
		inflated.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		measureAndLayout();
	}

	/** Called before each draw with the highlighted entry. */
	public abstract void refreshContent(Entry e, Highlight highlight);

	/** Horizontal shift from the entry's position to the marker's left edge. */
	public abstract int getXOffset(float xpos);

	/** Vertical shift from the entry's position to the marker's top edge. */
	public abstract int getYOffset(float ypos);

	/** Sizes the marker to its content. */
	public void measureAndLayout() {
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	/** Draws the marker with the entry at (posx, posy). */
	public void draw(Canvas canvas, float posx, float posy) {
		posx += getXOffset(posx);
		posy += getYOffset(posy);
		canvas.save();
		canvas.translate(posx, posy);
		draw(canvas);
		canvas.restore();
	}
}
