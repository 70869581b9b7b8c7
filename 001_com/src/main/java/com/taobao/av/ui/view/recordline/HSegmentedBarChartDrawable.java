package com.taobao.av.ui.view.recordline;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the shape of a segmented bar chart. Supposed to give the weight for each segment
 * so that to compute the length of chart and then each segment length. Also, each segment
 * will be drawing with a drawable. 
 */
public class HSegmentedBarChartDrawable extends Drawable {

	/**
	 * Keys for ChartAdapter.getFloat: the chart-wide weight sum and each segment's weight.
	 */
	public static final int KEY_WEIGHT_SUM = 0;
	public static final int KEY_WEIGHT = 2;

	public HSegmentedBarChartDrawable() {
	}

	private ChartAdapter _Adapter;
	
	public void setAdapter(ChartAdapter mAdapter) {
		this._Adapter = mAdapter;
	}

	private final Rect _Rect = new Rect();
	
	public float getDrawableWidth() {
		Rect rect = getBounds();
		// Pixels per unit weight. E.g. width 600 and sum 15000 give 0.04, so a weight of 3000
		// spans 120 px.
		float w2px = rect.width() / this._Adapter.getFloat(KEY_WEIGHT_SUM);
		float from = rect.left;
		final int count = this._Adapter.getCount();
		for (int i=0 ; i<count ; i++) {
			float weight = this._Adapter.getFloat(i, KEY_WEIGHT);
			float to = from + (w2px*weight);
			if (to != from) {
				from = to;
			}
		}
		// The end of the last segment is kept within 0 and the bounds width.
		if (from <= 0) 
			from = 0;
		else if (from >= rect.width())
			from = rect.width();
		return from;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect rect = getBounds();
		float w2px = rect.width() / this._Adapter.getFloat(KEY_WEIGHT_SUM);
		float from = rect.left;
		final int count = this._Adapter.getCount();
		for (int i=0 ; i<count ; i++) {
			float weight = this._Adapter.getFloat(i, KEY_WEIGHT);
			float to = from + (w2px*weight);
			// Edges are truncated to whole pixels.
			this._Rect.set((int)from, rect.top, (int)to, rect.bottom);
			// Zero-width segments are skipped, and their drawable is never requested.
			if (to != from) {
				final Drawable drawable = this._Adapter.getDrawable(i);
				drawable.setBounds(this._Rect);
				drawable.draw(canvas);
				from = to;
			}
		}
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

}
