/*
 * Draws a round multi-button pad as one image whose drawable level marks the pressed slice.
 * setTheme picks the drawable and the level count. Each measure pass then rebuilds one pie-slice
 * path per button from the measured size. Touch down and move hit-test those paths and set the
 * level to slice index plus one, with 0 as idle. Touch up reports the slice index, or -1 on a
 * miss, to the listener and resets to idle. Paths exist only after a theme with a known name has
 * been set before measuring.
 */
package com.velnovex.views;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.velnovex.R;

import java.util.ArrayList;

public class SimonButton extends ImageView {

	/**
	 * Levels including the idle one, so there is one slice fewer than this; it stays 0 until
	 * setTheme gets "easy", "medium" or "hard".
	 */
	int imageCount = 0;
	ArrayList<Path> buttonPaths = new ArrayList<Path>();
	private OnButtonClickListener buttonClickListener;

	public SimonButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimonButton(Context context) {
		super(context);
	}

	public OnButtonClickListener getButtonClickListener() {
		return buttonClickListener;
	}

	public void setButtonClickListener(OnButtonClickListener buttonClickListener) {
		this.buttonClickListener = buttonClickListener;
	}

	public void setTheme(String theme) {
		if (theme.equalsIgnoreCase("easy")) {
			imageCount = 4;
			setImageResource(R.drawable.simon_easy);
		} else if (theme.equalsIgnoreCase("medium")) {
			imageCount = 5;
			setImageResource(R.drawable.simon_medium);
		} else if (theme.equalsIgnoreCase("hard")) {
			imageCount = 7;
			setImageResource(R.drawable.simon_hard);
		}

		setImageLevel(0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Slice geometry depends on the measured size, so it is rebuilt on every measure.
		calcPaths();
	}

	// Builds one pie-slice path per button; the first image level is the idle state.
	private void calcPaths() {
		buttonPaths.clear();
		float offset = 10;
		float cx = getMeasuredWidth() / 2;
		float cy = getMeasuredHeight() / 2;
		// The radius is half the width less 20 pixels, matching the 20-pixel inset of the arc
		// rectangle below, so the straight edges meet the arc.
		float r = cx - offset * 2;
		int startAngle = 180;
		int segmentCount = imageCount - 1;
		// With three slices the first edge starts at 150 degrees; for example easy has 4 levels,
		// giving 3 slices of 120 degrees: 150-270, 270-390 and 390-510.
		if (segmentCount == 3) {
			startAngle = 150;
		}
		for (int i = 0; i < segmentCount; i++) {
			Path path = new Path();
			path.moveTo(cx, cy);
			double angle = Math.toRadians(startAngle);
			double x = cx + r * Math.cos(angle);
			double y = cy + r * Math.sin(angle);
			path.lineTo((float) x, (float) y);
			float oldStartAngle = startAngle;
			// Hard has 7 levels, giving 6 slices of 60 degrees from 180: 180-240, 240-300, and so
			// on; angles run clockwise because screen y grows downward.
			startAngle += 360 / segmentCount;
			RectF rect = new RectF();
			rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
			rect.inset(offset * 2, offset * 2);
			path.addArc(rect, oldStartAngle, 360 / segmentCount);
			path.lineTo(cx, cy);
			buttonPaths.add(path);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = true;

		// When disabled, touches go to the plain ImageView handling.
		if (this.isEnabled() == false) {
			consumed = super.onTouchEvent(event);
		} else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Point touchPoint = new Point((int) event.getX(),
						(int) event.getY());
				detectButtonForLocation(touchPoint);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Point touchPoint = new Point((int) event.getX(),
						(int) event.getY());
				detectButtonForLocation(touchPoint);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Point touchPoint = new Point((int) event.getX(),
						(int) event.getY());
				// This is -1 when the release lands outside every slice, and the listener receives
				// it unchanged.
				int buttonIndex = buttonIndexForLocation(touchPoint);
				if (buttonClickListener != null) {
					buttonClickListener.onButtonClickedAtIndex(buttonIndex);
				}
				setImageLevel(0);
			} else {
				consumed = super.onTouchEvent(event);
			}
		}
		return consumed;
	}

	/**
	 * Turns each path into a Region clipped to the path's bounds and returns the index of the
	 * first slice, in build order, that contains the point, or -1 if none does.
	 */
	private int buttonIndexForLocation(Point p) {
		int index = 0;
		for (Path path : buttonPaths) {
			RectF rectF = new RectF();
			path.computeBounds(rectF, true);
			Region r = new Region();
			r.setPath(
					path,
					new Region((int) rectF.left, (int) rectF.top,
							(int) rectF.right, (int) rectF.bottom));
			if (r.contains(p.x, p.y)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	private void detectButtonForLocation(Point p) {
		// Adding one maps a slice index to its image level, and a miss gives -1 + 1 = 0, the idle
		// level.
		int buttonIndex = buttonIndexForLocation(p) + 1;
		setImageLevel(buttonIndex);
	}

	public static interface OnButtonClickListener {
		void onButtonClickedAtIndex(int buttonIndex);
	}

}
