/*
 * Holds one colour step for the SDK: an Android colour int, a brightness, and a step duration and
 * transition duration in seconds. The constructor taking two doubles takes both durations
 * directly. The bpm constructors derive the duration from beats per minute and leave the
 * transition at 0. toColorScheme turns the step into a VelnovexSDK.color_scheme, with the colour
 * and brightness merged by ColorConversion and the durations in milliseconds.
 */
package com.velnovex.models;

import android.graphics.Color;

import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.ColorConversion;

public class ColorScheme {
    /**
     * This is computed only by the constructors. The setters for color and brightness leave it
     * unchanged.
     */
    private int colorBrightnessHash;

    private int color = 0;
    private float brightness;
    private Integer colorIndex;
    private double duration;
    private double bpmDuration;
    private double transitionDuration;

    public ColorScheme(int color, float brightness, double transitionDuration, double duration) {
        this.color = color;
        this.brightness = brightness;
        this.duration = duration;
        this.transitionDuration = transitionDuration;
        // In this constructor bpmDuration copies the duration in seconds, while the bpm
        // constructors store the raw bpm there.
        this.bpmDuration = duration;

        updateColorBrightnessHash();
    }

    /**
     * Duration is 60 divided by bpm, so 120 bpm gives 0.5. bpmDuration keeps the raw bpm and
     * transitionDuration stays 0.
     */
    public ColorScheme(int color, float brightness, int effect, double bpm) {
        this.color = color;
        this.brightness = brightness;

        this.duration = 60 / bpm;

        // TODO Effect
        this.bpmDuration = bpm;
        updateColorBrightnessHash();
    }

    public ColorScheme(int color, int effect, double bpm) {
        this.color = color;
        this.brightness = 1;

        // Duration is 60 / bpm seconds, and brightness is fixed at 1.
        this.duration = 60 / bpm;

        // TODO Effect
        this.bpmDuration = bpm;
        updateColorBrightnessHash();
    }

    private void updateColorBrightnessHash() {
        colorBrightnessHash = 0;

        // Only positive colour ints get a hash. Zero and any int with the top bit set, which
        // includes every colour with alpha of 0x80 or more, leave it at 0.
        if (color > 0) {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            r = r << 24;
            g = g << 16;
            b = b << 8;

            int bright = (int) (brightness * 0xFF);

            // The channels are packed as r<<24 | g<<16 | b<<8 | brightness*255. For example,
            // 0x00FF8040 at brightness 0.5 gives 0xFF80407F. Red at 0x80 or more makes the result
            // negative.
            colorBrightnessHash = r + b + g + bright;
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getBpmDuration() {
        return bpmDuration;
    }

    public void setBpmDuration(double bpmDuration) {
        this.bpmDuration = bpmDuration;
    }

    public double getTransitionDuration() {
        return transitionDuration;
    }

    public void setTransitionDuration(double transitionDuration) {
        this.transitionDuration = transitionDuration;
    }

    public Integer getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(Integer colorIndex) {
        this.colorIndex = colorIndex;
    }

    public int getColorBrightnessHash() {
        return colorBrightnessHash;
    }

    public void setColorBrightnessHash(int colorBrightnessHash) {
        this.colorBrightnessHash = colorBrightnessHash;
    }

    public VelnovexSDK.color_scheme toColorScheme() {
        VelnovexSDK.VelnovexColor miniColor = ColorConversion.apiColorFromAndroidColorWithBrightness(getColor(), getBrightness());
        // Seconds become whole milliseconds, truncated: a duration of 0.5 becomes 500. The two
        // trailing bytes are always 0.
        VelnovexSDK.color_scheme scheme = new VelnovexSDK.color_scheme(miniColor, (int) (getDuration() * 1000), (int) (getTransitionDuration() * 1000), (byte) 0, (byte) 0);
        return scheme;
    }
}
