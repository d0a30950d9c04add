/*
 * Shows one-time tutorial overlays: a dimmed full-screen layer with a glowing hole over a target
 * view and an instruction image placed next to it. Every showTutorialInView overload ends in the
 * Rect-plus-callback version, filling in highlight true, a 0 dp offset and no callback where they
 * are left out. That method adds a TutorialView to the component's root view, fades it in and
 * stores a "shown" flag in SharedPrefManager, keyed by the drawable ID as a string. Lifting a
 * finger anywhere fades the overlay out, removes it and calls the callback. resetTutorials clears
 * those flags so the listed tutorials can appear again.
 */
package com.velnovex.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnovex.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class TutorialManager {

    /**
     * Shared counters that resetTutorials sets back to 0 together with the shown flags.
     */
    public static int groupsCount = 0;
    public static int colorWheelCount = 0;

    public static void resetTutorials () {
        groupsCount = 0;
        colorWheelCount = 0;

        // The keys are String.valueOf(drawable ID), the same keys showTutorialInView reads and
        // writes. A tutorial whose drawable is not listed here stays marked as shown after a
        // reset.
        SharedPrefManager.sharedManager().setSharedData(String.valueOf(R.drawable.tut_groups_side_menu), false);
        SharedPrefManager.sharedManager().setSharedData(String.valueOf(R.drawable.tut_groups_expand_to_control), false);
        SharedPrefManager.sharedManager().setSharedData(String.valueOf(R.drawable.tut_groups_create_scene), false);
        SharedPrefManager.sharedManager().setSharedData(String.valueOf(R.drawable.tut_groups_long_press_edit), false);
        SharedPrefManager.sharedManager().setSharedData(String.valueOf(R.drawable.tut_groups_open_color_wheel), false);
        SharedPrefManager.sharedManager().setSharedData(String.valueOf(R.drawable.tut_groups_swipe_on_off), false);

        SharedPrefManager.sharedManager().setSharedData(String.valueOf(R.drawable.tut_colorwheel_add_favorite), false);
        SharedPrefManager.sharedManager().setSharedData(String.valueOf(R.drawable.tut_colorwheel_close), false);
        SharedPrefManager.sharedManager().setSharedData(String.valueOf(R.drawable.tut_colorwheel_move_select_color), false);
        SharedPrefManager.sharedManager().setSharedData(String.valueOf(R.drawable.tut_colorwheel_rotate_add_white), false);
        SharedPrefManager.sharedManager().setSharedData(String.valueOf(R.drawable.tut_colorwheel_set_power_on_default), false);
    }

    public static boolean showTutorialInView(int drawableID, View component, Anchor srcAnchor, Anchor dstAnchor) {
        return showTutorialInView(drawableID, component, srcAnchor, dstAnchor, true);
    }

    public static boolean showTutorialInView(int drawableID, View component, Anchor srcAnchor, Anchor dstAnchor, int rectOffsetDP) {
        return showTutorialInView(drawableID, component, srcAnchor, dstAnchor, true, rectOffsetDP, null);
    }

    public static boolean showTutorialInView(int drawableID, View component, Anchor srcAnchor, Anchor dstAnchor, TutorialCallback callback) {
        return showTutorialInView(drawableID, component, srcAnchor, dstAnchor, true, 0, callback);
    }

    public static boolean showTutorialInView(int drawableID, View component, Anchor srcAnchor, Anchor dstAnchor, int rectOffsetDP, TutorialCallback callback) {
        return showTutorialInView(drawableID, component, srcAnchor, dstAnchor, true, rectOffsetDP, callback);
    }

    public static boolean showTutorialInView(int drawableID, View component, Anchor srcAnchor, Anchor dstAnchor, boolean highlight) {
        return showTutorialInView(drawableID, component, srcAnchor, dstAnchor, highlight, null);
    }

    public static boolean showTutorialInView(int drawableID, View component, Anchor srcAnchor, Anchor dstAnchor, boolean highlight, TutorialCallback callback) {
        return showTutorialInView(drawableID, component, srcAnchor, dstAnchor, highlight, 0, callback);
    }

    public static boolean showTutorialInView(int drawableID, View component, Anchor srcAnchor, Anchor dstAnchor, boolean highlight, int rectOffsetDP, TutorialCallback callback) {
        // Only this path checks for null. The Rect overloads call component.getRootView() straight
        // away.
        if (component == null) return false;

        Rect viewRect = new Rect();
        // The rect is in screen coordinates and is shrunk by the dp offset on each side, or grown
        // if the offset is negative. For example, 4 dp at density 2.0 gives 8 px, so a 100x50 view
        // becomes an 84x34 cutout.
        component.getGlobalVisibleRect(viewRect);
        Resources r = component.getContext().getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                rectOffsetDP,
                r.getDisplayMetrics());
        viewRect.inset(px, px);

        return showTutorialInView(drawableID, component, srcAnchor, dstAnchor, viewRect, highlight, callback);
    }

    public static boolean showTutorialInView(int drawableID, View component, Anchor srcAnchor, Anchor dstAnchor, Rect cutoutRect) {
        return showTutorialInView(drawableID, component, srcAnchor, dstAnchor, cutoutRect, true);
    }

    public static boolean showTutorialInView(int drawableID, View component, Anchor srcAnchor, Anchor dstAnchor, Rect cutoutRect, TutorialCallback callback) {
        return showTutorialInView(drawableID, component, srcAnchor, dstAnchor, cutoutRect, true, callback);
    }

    public static boolean showTutorialInView(int drawableID, final View component, Anchor srcAnchor, Anchor dstAnchor, final Rect cutoutRect, boolean highlight) {
        return showTutorialInView(drawableID, component, srcAnchor, dstAnchor, cutoutRect, highlight, null);
    }

    public static boolean showTutorialInView(int drawableID, final View component, Anchor srcAnchor, Anchor dstAnchor, final Rect cutoutRect, boolean highlight, final TutorialCallback callback) {
        // A tutorial that was already shown returns false and adds nothing to the view tree.
        if (SharedPrefManager.sharedManager().getSharedDataBoolean(String.valueOf(drawableID))) return false;

        // The cast assumes that the top of the component's hierarchy is a ViewGroup.
        final ViewGroup rootView = (ViewGroup) component.getRootView();

        final TutorialView tutorialView = new TutorialView(component.getRootView().getContext());
        // Returning true consumes every touch, so nothing under the overlay gets input while it is
        // visible. Only ACTION_UP dismisses it.
        tutorialView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ViewPropertyAnimator.animate(tutorialView).alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            rootView.removeView(tutorialView);
                            if (callback != null) callback.tutorialFinished();
                        }
                    }).start();

                    // Raw screen coordinates are tested against cutoutRect, so a tap inside the
                    // hole also clicks the component. The click fires at once, while the fade-out
                    // is still running.
                    if (cutoutRect.contains((int)event.getRawX(), (int)event.getRawY())) component.performClick();
                }

                return true;
            }
        });
        // The overlay starts transparent so that the fade to alpha 1 near the end has something to
        // animate.
        tutorialView.setAlpha(0);
        tutorialView.highlight = highlight;
        tutorialView.cutoutRect = cutoutRect;
        ImageView imgView = new ImageView(tutorialView.getContext());
        imgView.setImageResource(drawableID);

        // The measured size sets the anchor offsets below, while the layout params use the
        // drawable's intrinsic size.
        imgView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int srcLeftOffset = 0, srcTopOffset = 0, dstLeftOffset = 0, dstTopOffset = 0;

        // srcAnchor picks which point of the image lands on the target point by subtracting part
        // of the image's size. TOP_LEFT and the default case leave both offsets at 0, so the
        // image's top-left corner lands there.
        switch (srcAnchor) {
            case TOP:
                srcLeftOffset -= imgView.getMeasuredWidth() / 2;
                break;
            case BOTTOM:
                srcTopOffset -= imgView.getMeasuredHeight();
                srcLeftOffset -= imgView.getMeasuredWidth() / 2;
                break;
            case LEFT:
                srcTopOffset -= imgView.getMeasuredHeight() / 2;
                break;
            case RIGHT:
                srcTopOffset -= imgView.getMeasuredHeight() / 2;
                srcLeftOffset -= imgView.getMeasuredWidth();
                break;
            case TOP_RIGHT:
                srcLeftOffset -= imgView.getMeasuredWidth();
                break;
            case BOTTOM_RIGHT:
                srcTopOffset -= imgView.getMeasuredHeight();
                srcLeftOffset -= imgView.getMeasuredWidth();
                break;
            case BOTTOM_LEFT:
                srcTopOffset -= imgView.getMeasuredHeight();
                break;
            case CENTER:
                srcTopOffset -= imgView.getMeasuredHeight() / 2;
                srcLeftOffset -= imgView.getMeasuredWidth() / 2;
                break;
            default:
                break;
        }


        // dstAnchor picks the target point on cutoutRect by adding part of the cutout's size to
        // its top-left corner. TOP_LEFT uses that corner as it is.
        switch (dstAnchor) {
            case TOP:
                dstLeftOffset += cutoutRect.width() / 2;
                break;
            case BOTTOM:
                dstTopOffset += cutoutRect.height();
                dstLeftOffset += cutoutRect.width() / 2;
                break;
            case LEFT:
                dstTopOffset += cutoutRect.height() / 2;
                break;
            case RIGHT:
                dstTopOffset += cutoutRect.height() / 2;
                dstLeftOffset += cutoutRect.width();
                break;
            case TOP_RIGHT:
                dstLeftOffset += cutoutRect.width();
                break;
            case BOTTOM_RIGHT:
                dstTopOffset += cutoutRect.height();
                dstLeftOffset += cutoutRect.width();
                break;
            case BOTTOM_LEFT:
                dstTopOffset += cutoutRect.height();
                break;
            case CENTER:
                dstTopOffset += cutoutRect.height() / 2;
                dstLeftOffset += cutoutRect.width() / 2;
                break;
            default:
                break;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imgView.getDrawable().getIntrinsicWidth(), imgView.getDrawable().getIntrinsicHeight());
        // Worked case: the cutout is (100,200)-(300,260), the image is 80x40, src is TOP and dst
        // is BOTTOM. Then srcLeft = -40, dstLeft = 100 and dstTop = 60, giving leftMargin 160 and
        // topMargin 260, so the image hangs centred under the hole. The margins use cutoutRect's
        // coordinates as the overlay's own.
        layoutParams.leftMargin =  cutoutRect.left + srcLeftOffset + dstLeftOffset;
        layoutParams.topMargin = cutoutRect.top + srcTopOffset + dstTopOffset;

        tutorialView.addView(imgView, layoutParams);

        rootView.addView(tutorialView);
        ViewPropertyAnimator.animate(tutorialView).alpha(1).setDuration(200).start();

        // The flag is written when the tutorial is shown, not when it is dismissed, so a tutorial
        // counts as seen as soon as it appears.
        SharedPrefManager.sharedManager().setSharedData(String.valueOf(drawableID), true);

        return true;
    }

    /**
     * Named points on a rectangle. The image's srcAnchor point is placed on the cutout's dstAnchor
     * point.
     */
    public enum Anchor
    {
        TOP,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        LEFT,
        RIGHT,
        CENTER
    }

    /**
     * Called after the fade-out ends and the overlay has been removed from the root view.
     */
    public static interface TutorialCallback {
        public void tutorialFinished();
    }

    /**
     * A full-screen RelativeLayout that paints the dim layer and the highlighted hole before
     * drawing its child image. Both fields must be set before it is drawn, because dispatchDraw
     * logs cutoutRect even when highlight is false.
     */
    private static class TutorialView extends RelativeLayout {
        public Rect cutoutRect;
        public boolean highlight;

        public TutorialView(Context context) {
            super(context);
            this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Software rendering is needed because shape shadow layers draw only in software, and
            // the CLEAR mode has to erase pixels in this view's own layer rather than in the
            // window behind it.
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            Paint backgroundColor = new Paint();
            // Black at alpha 200 of 255, about 78% opaque, over the whole view.
            backgroundColor.setColor(Color.argb(200, 0, 0, 0));
            backgroundColor.setAntiAlias(true);

            Rect clipRect = new Rect();
            clipRect.set(0, 0, this.getRight(), this.getBottom());

            canvas.drawRect(clipRect, backgroundColor);

            // The white-glow rounded rect is drawn first, then the same rect is cleared to
            // transparent, leaving a clear hole with a halo outside it. With highlight false the
            // target stays dimmed like the rest of the screen.
            if (highlight) {
                Paint shadowColor = new Paint();
                shadowColor.setShadowLayer(18.0f, 0.0f, 0.0f, 0xFFFFFFFF);

                final float radius = 8;

                RectF shapeRect = new RectF(this.cutoutRect);
                canvas.drawRoundRect(shapeRect, radius, radius, shadowColor);

                Paint cutoutColor = new Paint();
                cutoutColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                shapeRect = new RectF(this.cutoutRect);
                canvas.drawRoundRect(shapeRect, radius, radius, cutoutColor);
            }

            Log.d("TUTORIAL", "GlobalVisibleRect: " + clipRect.left + ", " + clipRect.top + ", " + clipRect.right + ", " + clipRect.bottom);
            Log.d("TUTORIAL", "CutoutRect: " + cutoutRect.left + ", " + cutoutRect.top + ", " + cutoutRect.right + ", " + cutoutRect.bottom);

            // Children are drawn last, so the tutorial image sits above the dim layer and the
            // hole.
            super.dispatchDraw(canvas);
        }
    }
}
