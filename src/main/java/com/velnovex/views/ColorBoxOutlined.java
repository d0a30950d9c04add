/*
 * Draws an outline on top of everything the layout itself paints. The constructor sets up the
 * paint once, and every onDraw reuses it after the normal drawing.
 */
package com.velnovex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.RelativeLayout;

/**
 * A color swatch box: its background is the plain swatch color (read back as a ColorDrawable) and
 * a thin outline is drawn over it so pale swatches stay visible. As a RelativeLayout it can hold
 * the centered delete badge.
 */
public class ColorBoxOutlined extends RelativeLayout {

	/**
	 * ARGB black with alpha 0x80, so the outline is about half opaque.
	 */
	private static final int OUTLINE_COLOR = 0x80000000;

	private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float outlineWidth;

	public ColorBoxOutlined(Context context) {
		super(context);
		// Density is pixels per dp, so the outline is 1 dp wide; e.g. 3 px on a density-3 screen.
		outlineWidth = context.getResources().getDisplayMetrics().density;
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(outlineWidth);
		outlinePaint.setColor(OUTLINE_COLOR);
		// A layout skips onDraw unless told otherwise.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A stroke is centred on its path, so an inset of half the width keeps the whole line
		// inside the view; e.g. width 3 gives an inset of 1.5.
		float inset = outlineWidth / 2;
		canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, outlinePaint);
	}
}
