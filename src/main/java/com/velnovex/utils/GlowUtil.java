/*
 * Makes views pulse by animating their background between transparent and faint white. One
 * animator per view is kept in a static map so later calls can test, stop or stop all pulses. A
 * view counts as glowing only while its animator is running.
 */
package com.velnovex.utils;

import android.graphics.Color;
import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GlowUtil {

	/**
	 * Keyed by view; holds a strong reference to each view until its glow is stopped.
	 */
	private static Map<View, ObjectAnimator> glowingViews = new HashMap<View, ObjectAnimator>();
	
	public static void startViewGlowing(View glowView) {
		if (glowView == null || isViewGlowing(glowView)) return;
		
		// The animator sets backgroundColor through the view's setter on each frame, using the
		// evaluator below to turn the animated 0 to 75 value into a color.
		ObjectAnimator glowAnim = ObjectAnimator.ofObject(glowView, "backgroundColor", new TypeEvaluator() {
			@Override
			public Object evaluate(float fraction, Object startValue, Object endValue) {
				int start = (Integer)startValue;
				int end = (Integer)endValue;
				
				int delta = end - start;
				// With start 0 and end 75 this gives alpha 75 × fraction over full white, for
				// example about 37 at fraction 0.5.
				int currentColor = (int) (start + end * fraction / 1.0);
				return Color.argb(currentColor, 255, 255, 255);
			}
		}, 0, 75);
		
		glowAnim.setDuration(500);
		// Repeating forever in reverse makes the 500 ms fade run up and down continuously.
		glowAnim.setRepeatCount(ValueAnimator.INFINITE);
		glowAnim.setRepeatMode(ValueAnimator.REVERSE);
		
		glowAnim.start();
		glowingViews.put(glowView, glowAnim);
	}
	
	public static void stopGlowingView(View glowView) {
		if (glowView == null || !isViewGlowing(glowView)) return;
		ObjectAnimator oldGlowAnim = glowingViews.get(glowView);
		oldGlowAnim.cancel();
		// Cancelling leaves the last frame's color, so the background is reset to fully
		// transparent.
		glowView.setBackgroundColor(Color.argb(0, 255, 255, 255));
		glowingViews.remove(glowView);
	}
	
	public static void stopGlowingAllViews() {
		// Iterates a copy because stopGlowingView removes entries from the map.
		for (View glowView : new ArrayList<View>(glowingViews.keySet())) {
			stopGlowingView(glowView);
		}
	}
	
	public static boolean isViewGlowing(View glowView) {
		// An entry whose animator has stopped counts as not glowing, so startViewGlowing will
		// replace it.
		if (glowView != null && glowingViews.containsKey(glowView)) {
			ObjectAnimator oldGlowAnim = glowingViews.get(glowView);
			if (oldGlowAnim != null)
				return oldGlowAnim.isRunning();
		} 
		return false;
	}
	
}
