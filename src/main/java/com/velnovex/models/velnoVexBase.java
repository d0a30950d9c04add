/*
 * Light item with a name, a preset color stored as a hex string and a preset brightness. The
 * current color and brightness are runtime values, and toDictionary never writes them. The on
 * state is derived from brightness alone, and dropping to zero brightness resets the current color
 * to the preset.
 */
package com.velnovex.models;

import android.graphics.Color;

import com.velnovex.utils.Util;

public class velnoVexBase extends ListItem implements VelnovexSerialization {

    private String name;
    private String preset;
    private float presetBrightness;
    /**
     * setOn writes this field, but isOn() reads brightness instead.
     */
    private boolean isOn;
    @LocalProperty
    private float brightness;
    @LocalProperty
    private int color;
    private int pulseColor;

    public velnoVexBase() {

    }

    public velnoVexBase(Dictionary dict) {
        fromDictionary(dict);
    }

    public String getName() {
        return this.name;
    }
    public void setName(String _name) {
        this.name = _name;
    }

    public String getPreset() {
        return preset;
    }

    public void setPreset(String _preset) {
        preset = _preset;
    }

    public float getPresetBrightness() {
        return presetBrightness;
    }

    public void setPresetBrightness(float _presetBrightness) {
        presetBrightness = _presetBrightness;
    }


    public int getPulseColor() {
        return this.pulseColor;
    }

    public void setPulseColor(int mPulseColor) {
        this.pulseColor = mPulseColor;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int c) {
        color = c;
    }

    public float getBrightness() {
        return brightness;
    }

    /**
     * Moving from a positive brightness to 0 resets the current color to the preset first.
     */
    public void setBrightness(float b) {

        if (b == 0 && brightness > 0)
            setCurrentColorToDefault();

        brightness = b;
    }

    public boolean isOn() {
        return getBrightness() != 0;
    }

    /**
     * Sets brightness to presetBrightness or 0, so switching on with a preset brightness of 0
     * still leaves isOn() false.
     */
    public void setOn(boolean onOff) {
        isOn = onOff;

        setCurrentColorToDefault();
        setBrightness(onOff ? presetBrightness : 0);
    }

    public void setDefaultColor(int c, float b) {
        setPreset(Util.toHexString(c).replace("#", ""));
        setPresetBrightness(b);
    }

    /**
     * A null preset is replaced with "#FFFFFF" and stored back. Stripping the '#' and adding it
     * again lets both "FF0000" and "#FF0000" parse.
     */
    public int getDefaultColor() {

        if (preset == null) {
            preset = "#FFFFFF";
        }
        String pre = preset.replace("#", "");

        return Color.parseColor("#"+pre);
    }

    /**
     * Alpha is brightness times 255, truncated, so 0.5 gives 127, while RGB come from the current
     * color.
     */
    public int getCurrentColorWithBrightness() {
        return Color.argb((int)(brightness * 255), Color.red(this.getColor()), Color.green(this.getColor()), Color.blue(this.getColor()));
    }

    public void setCurrentColorToDefault() {
        setColor(getDefaultColor());
    }

    @Override
    public long getListId() {
        return 0;
    }

    @Override
    public String getListTitle() {
        return getName();
    }

    @Override
    public void setListTitle(String title) {
        setName(title);
    }

    @Override
    public boolean isListItemOn() {
        return isOn();
    }

    @Override
    public Dictionary toDictionary(boolean forCloud) {
        Dictionary dict = new Dictionary();

        dict.put("name", getName());

        // An empty or missing preset is replaced with white at full brightness on this object
        // before writing.
        if (getPreset() == null || getPreset().length() < 1) {
            setDefaultColor(Color.WHITE, 1.f);
        }

        dict.put("preset", getPreset());
        dict.put("presetBrightness", getPresetBrightness());

        return dict;
    }

    @Override
    public void fromDictionary(Dictionary dict) {
        setName(dict.getString("name"));
        setPreset(dict.getString("preset"));
        // A missing presetBrightness defaults to 1.
        setPresetBrightness(dict.getFloat("presetBrightness", 1.f));
    }

}
