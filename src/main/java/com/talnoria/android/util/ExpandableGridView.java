/*
 * Lets a grid report the full height of all its rows when expanded, by measuring against a very
 * large AT_MOST height instead of the parent's limit, while it measures normally otherwise.
 */
package com.talnoria.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once expanded, is as tall as all its rows, so it can sit inside a scrolling
 * layout without scrolling itself.
 */
public class ExpandableGridView extends GridView {

	private boolean expanded = false;

	public ExpandableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		// Does not request a layout itself; the change applies at the next measure pass.
		this.expanded = expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// The largest height a measure spec can carry, so every row is measured and counted.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
