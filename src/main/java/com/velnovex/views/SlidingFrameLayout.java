/*
 * Lets a frame layout's horizontal position be read and set as a fraction of the display width,
 * through a getter and setter pair named for xFraction. The width is read once, at construction,
 * from the default display of the view's context, which is cast to Activity.
 */
package com.velnovex.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

public class SlidingFrameLayout extends FrameLayout {

	private int screenWidth = 0;

	public SlidingFrameLayout(Context context) {
		super(context);
		discoverWidth();
	}

	public SlidingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		discoverWidth();
	}

	private void discoverWidth() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
	}

	public float getXFraction() {
		// With a width of 1080 and an x of 540 this gives 0.5, and an unknown width of 0 gives 0
		// instead of a division by zero.
		return screenWidth == 0 ? 0 : getX() / screenWidth;
	}

	public void setXFraction(float xFraction) {
		// For example, a fraction of -1 on a width of 1080 sets x to -1080, one full screen to the
		// left.
		setX(screenWidth > 0 ? (xFraction * screenWidth) : 0);
	}

}
