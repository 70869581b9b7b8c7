package com.taobao.av.ui.view.recordline;

import android.graphics.drawable.Drawable;

public interface ChartAdapter {

	/**
	 * @return the number of segments in this bar chart
	 */
	int getCount();
	
	/**
	 * Per-segment value for a key, such as the segment's weight; segmentIndex is in [0,
	 * getCount()).
	 */
	float getFloat(int segmentIndex, int key);
	
	/**
	 * Chart-wide value for a key, such as the weight sum that segment weights are scaled against.
	 */
	float getFloat(int key);
	
	/**
	 * 
	 * @param segmentIndex [0,getCount())
	 * @return drawable for this segment
	 */
	Drawable getDrawable(int segmentIndex);
	
	/**
	 * Implementation of {@link ChartAdapter} whose methods all throw
	 * {@link UnsupportedOperationException}
	 *
	 */
	class Stub implements ChartAdapter {

		@Override
		public int getCount() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public float getFloat(int segmentIndex, int key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Drawable getDrawable(int segmentIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		public float getFloat(int key) {
			throw new UnsupportedOperationException();
		}
		
	}
}
