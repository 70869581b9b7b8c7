/*
 * Builds one orange TextView per tag and lays the tags out left to right, starting a new row when
 * the next one would overflow. onMeasure and onLayout walk the children with the same wrap rule
 * and the same gap, so the measured height is the height laid out. The listener is read at click
 * time, so it can be set before or after setTags.
 */
package com.alibaba.sdk.android.msf.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Tags in rows, wrapping at the right edge (the worker's skills). A click on a tag goes to the
 * OnTagClickListener with the tag's text.
 */
public class TagGroup extends ViewGroup {

	public interface OnTagClickListener {
		void onTagClick(String tag);
	}

	private OnTagClickListener onTagClickListener;
	private final int gap;

	public TagGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 6dp in pixels, used between tags and, doubled, as each tag's side padding.
		gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		onTagClickListener = listener;
	}

	public void setTags(String... tags) {
		// Replaces rather than appends, so calling this again shows only the new tags.
		removeAllViews();
		for (final String tag : tags) {
			TextView view = new TextView(getContext());
			view.setText(tag);
			view.setTextColor(Color.WHITE);
			view.setBackgroundColor(Color.rgb(0xff, 0x66, 0x00));
			view.setPadding(gap * 2, gap, gap * 2, gap);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onTagClickListener != null) {
						onTagClickListener.onTagClick(tag);
					}
				}
			});
			addView(view);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// The x > 0 test keeps a tag wider than the row on a row of its own instead of
			// wrapping forever. For example, with width 300, gap 6 and tags 120 wide, the first
			// two end at x 252; the third would reach 372, so it starts a new row.
			if (x > 0 && x + child.getMeasuredWidth() > width) {
				x = 0;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth() + gap;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// The height is every finished row plus its gap, plus the last row; with no children it is
		// 0.
		setMeasuredDimension(width, resolveSize(y + rowHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Must match the rule in onMeasure, using the width actually given, or tags land in
			// different rows than were measured.
			if (x > 0 && x + child.getMeasuredWidth() > r - l) {
				x = 0;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + gap;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
	}
}
