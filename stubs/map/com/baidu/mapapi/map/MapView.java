/*
 * Stand-in for the map SDK's MapView, which can't be had here. It draws no tiles: a plain
 * background, with each marker it is given placed around the centre by its offset in x (east) and
 * y (north), at a fixed scale.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MapView extends FrameLayout {

	// pixels per degree
	private static final double SCALE = 5000;
	private double centerX, centerY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE3EBD5);
	}

	public void setCenter(double x, double y) {
		centerX = x;
		centerY = y;
		requestLayout();
	}

	/**
	 * Adds a marker drawn with the given drawable at x, y.
	 */
	public ImageView addMarker(double x, double y, int drawableId) {
		ImageView marker = new ImageView(getContext());
		marker.setImageResource(drawableId);
		marker.setTag(new double[] { x, y });
		addView(marker, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		return marker;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			double[] at = (double[]) child.getTag();
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int cx = (right - left) / 2 + (int) ((at[0] - centerX) * SCALE);
			int cy = (bottom - top) / 2 - (int) ((at[1] - centerY) * SCALE);
			child.layout(cx - w / 2, cy - h, cx + w - w / 2, cy);
		}
	}
}
