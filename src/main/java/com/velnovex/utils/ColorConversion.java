/*
 * Converts between Android packed ARGB ints and the SDK's red, green, blue and white color with
 * brightness. One direction folds white into RGB; the other turns missing saturation into white.
 */
package com.velnovex.utils;

import android.graphics.Color;

import com.velnovex.sdk.VelnovexSDK;

public class ColorConversion {
	
	public static int anadroidColorFromApiColor(VelnovexSDK.VelnovexColor color) {
		int r = color.Red;
		int g = color.Green;
		int b = color.Blue;
		
		// Three quarters of white is added to each channel; for example, White 200 adds 150, so
		// Red 100 becomes 250.
		int w = (int)(color.White * 765 / 1020);
		r += w;
		g += w;
		b += w;
		
		return Color.argb(255, r, g, b);
	}

	public static VelnovexSDK.VelnovexColor apiColorFromAndroidColorWithBrightness(int androidColor, float brightnessPct) {
		int aC = Color.argb(Color.alpha(androidColor), Color.red(androidColor), Color.green(androidColor), Color.blue(androidColor));
		
		float[] hsv = new float[3];
		Color.colorToHSV(aC, hsv);
		// Less saturation means more white: saturation 0.5 gives w 0.5, so pure red yields r 127
		// and white 127, and the input's HSV value is discarded.
		float w = (1 - hsv[1]);
		
		int c = Color.HSVToColor(255, new float[]{hsv[0], 1, 1});
		float rf = Color.red(c) / 255f;
		float gf = Color.green(c) / 255f;
		float bf = Color.blue(c) / 255f;
		
		int r = (int)((1 - w) * rf * 255);
		int g = (int)((1 - w) * gf * 255);
		int b = (int)((1 - w) * bf * 255);
		
		VelnovexSDK.VelnovexColor col = new VelnovexSDK.VelnovexColor(r, g, b, (int)(255 * w), 255);
		int minVal = VelnovexSDK.getBrightnessLowLimitOfColor(col);
		// Maps brightnessPct onto the range above the SDK's low limit: limit 55 and 0.5 give 155.
		int adjustBright = (int)((255 - minVal) * brightnessPct + minVal);
		
		col = new VelnovexSDK.VelnovexColor(r, g, b, (int)(255 * w), adjustBright);
		return col;
	}
	
}
