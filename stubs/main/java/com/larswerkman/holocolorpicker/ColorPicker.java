// Stand-in for com.larswerkman.holocolorpicker.ColorPicker in the modified form the app calls (the
// served HoloColorPicker lacks the white wheel, the saturation knob and these members): a hue ring
// with a draggable pointer; with the white wheel on, turning the centre knob mixes white into the hue.
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ColorPicker extends View {

	public interface OnColorChangedListener {
		/** changedByTouch is true when the user moved the pointer or turned the knob. */
		void onColorChanged(int color, boolean changedByTouch);
	}

	/** Hues clockwise from 3 o'clock. */
	private static final int[] COLORS = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
			0xFFFFFF00, 0xFFFF0000 };

	private final Paint mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPointerColor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** White laid over the hue in the centre; its alpha is the share of white (0-255). */
	private final Paint mColorBrighnessPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mColorWheelRectangle = new RectF();

	private final float mColorWheelThickness;
	private final float mPreferredColorWheelRadius;
	private final float mColorPointerRadius;
	public float mColorPointerHaloRadius;
	/** Distance from the view's top-left corner to the wheel's centre. */
	public float mTranslationOffset;
	private float mColorWheelRadius;
	private float mColorCenterRadius;

	/** Pointer position relative to the wheel's centre. */
	public float[] pointerWithinPickerPostition = new float[2];

	/** Pointer angle in radians, clockwise from 3 o'clock. */
	private float mAngle;
	private int mColor;
	private boolean whiteWheel;
	private ImageView saturationKnob;

	private boolean mUserIsMovingPointer;
	private boolean mUserIsTurningKnob;
	private float mKnobTouchAngle;

	private OnColorChangedListener onColorChangedListener;

	public ColorPicker(Context context) {
		this(context, null);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		mColorWheelThickness = 8 * density;
		mPreferredColorWheelRadius = 124 * density;
		mColorPointerRadius = 14 * density;
		mColorPointerHaloRadius = 18 * density;

		mColorWheelPaint.setShader(new SweepGradient(0, 0, COLORS, null));
		mColorWheelPaint.setStyle(Paint.Style.STROKE);
		mColorWheelPaint.setStrokeWidth(mColorWheelThickness);
		mPointerHaloPaint.setColor(Color.BLACK);
		mPointerHaloPaint.setAlpha(0x50);
		mColorBrighnessPaint.setColor(Color.WHITE);
		mColorBrighnessPaint.setAlpha(0);
		setColor(Color.RED);
	}

	/** Turns on mixing white into the hue with the saturation knob. */
	public void setWhiteBrighnessWheel() {
		whiteWheel = true;
		updateColor();
		invalidate();
	}

	/** The knob drawn over the centre; it turns with the share of white. */
	public void addSaturationKnob(ImageView knob) {
		saturationKnob = knob;
		updateKnob();
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		onColorChangedListener = listener;
	}

	public int getColor() {
		return mColor;
	}

	/** Moves the pointer to the colour's hue and the knob to its share of white; tells no listener. */
	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		mAngle = (float) Math.toRadians((360 - hsv[0]) % 360);
		mColorBrighnessPaint.setAlpha(Math.round((1 - hsv[1]) * 255));
		updateColor();
		updateKnob();
		invalidate();
	}

	public float getAngle() {
		return mAngle;
	}

	public Paint getColorBrighnessPaint() {
		return mColorBrighnessPaint;
	}

	private int hueColor() {
		float hue = (360 - (float) Math.toDegrees(mAngle)) % 360;
		if (hue < 0) {
			hue += 360;
		}
		return Color.HSVToColor(new float[] { hue, 1, 1 });
	}

	private void updateColor() {
		int hue = hueColor();
		mCenterPaint.setColor(hue);
		mPointerColor.setColor(hue);
		if (whiteWheel) {
			// The hue mixed with white by the white paint's alpha, as the centre shows it.
			float white = mColorBrighnessPaint.getAlpha() / 255f;
			mColor = Color.rgb(Math.round(Color.red(hue) + (255 - Color.red(hue)) * white),
					Math.round(Color.green(hue) + (255 - Color.green(hue)) * white),
					Math.round(Color.blue(hue) + (255 - Color.blue(hue)) * white));
		} else {
			mColor = hue;
		}
		pointerWithinPickerPostition[0] = (float) (mColorWheelRadius * Math.cos(mAngle));
		pointerWithinPickerPostition[1] = (float) (mColorWheelRadius * Math.sin(mAngle));
	}

	private void updateKnob() {
		if (saturationKnob != null) {
			saturationKnob.setRotation(mColorBrighnessPaint.getAlpha() * 360f / 255f);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int intrinsicSize = (int) (2 * (mPreferredColorWheelRadius + mColorPointerHaloRadius));
		int width = resolveSize(intrinsicSize, widthMeasureSpec);
		int height = resolveSize(intrinsicSize, heightMeasureSpec);
		int min = Math.min(width, height);
		setMeasuredDimension(min, min);
		mTranslationOffset = min * 0.5f;
		mColorWheelRadius = Math.max(mTranslationOffset - mColorPointerHaloRadius, 0);
		mColorCenterRadius = mColorWheelRadius * 54 / 124;
		mColorWheelRectangle.set(-mColorWheelRadius, -mColorWheelRadius, mColorWheelRadius, mColorWheelRadius);
		updateColor();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.translate(mTranslationOffset, mTranslationOffset);
		canvas.drawOval(mColorWheelRectangle, mColorWheelPaint);
		canvas.drawCircle(0, 0, mColorCenterRadius, mCenterPaint);
		if (whiteWheel) {
			canvas.drawCircle(0, 0, mColorCenterRadius, mColorBrighnessPaint);
		}
		float x = pointerWithinPickerPostition[0];
		float y = pointerWithinPickerPostition[1];
		canvas.drawCircle(x, y, mColorPointerHaloRadius, mPointerHaloPaint);
		canvas.drawCircle(x, y, mColorPointerRadius, mPointerColor);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - mTranslationOffset;
		float y = event.getY() - mTranslationOffset;
		float distance = (float) Math.hypot(x, y);
		float angle = (float) Math.atan2(y, x);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (distance >= mColorWheelRadius - mColorPointerHaloRadius
					&& distance <= mColorWheelRadius + mColorPointerHaloRadius) {
				mUserIsMovingPointer = true;
				movePointer(angle);
			} else if (whiteWheel && distance <= mColorCenterRadius) {
				mUserIsTurningKnob = true;
				mKnobTouchAngle = angle;
			} else {
				return super.onTouchEvent(event);
			}
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mUserIsMovingPointer) {
				movePointer(angle);
			} else if (mUserIsTurningKnob) {
				// One full turn clockwise goes from no white to all white.
				double delta = angle - mKnobTouchAngle;
				if (delta > Math.PI) {
					delta -= 2 * Math.PI;
				} else if (delta < -Math.PI) {
					delta += 2 * Math.PI;
				}
				mKnobTouchAngle = angle;
				int alpha = (int) Math.round(mColorBrighnessPaint.getAlpha() + delta / (2 * Math.PI) * 255);
				mColorBrighnessPaint.setAlpha(Math.max(0, Math.min(255, alpha)));
				updateColor();
				updateKnob();
				invalidate();
				notifyColorChanged();
			} else {
				return super.onTouchEvent(event);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean handled = mUserIsMovingPointer || mUserIsTurningKnob;
			mUserIsMovingPointer = false;
			mUserIsTurningKnob = false;
			return handled || super.onTouchEvent(event);
		default:
			return super.onTouchEvent(event);
		}
	}

	private void movePointer(float angle) {
		mAngle = angle < 0 ? (float) (angle + 2 * Math.PI) : angle;
		updateColor();
		invalidate();
		notifyColorChanged();
	}

	private void notifyColorChanged() {
		if (onColorChangedListener != null) {
			onColorChangedListener.onColorChanged(mColor, true);
		}
	}
}
