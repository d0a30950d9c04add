/*
 * Describes how one group or light should look in a scene: the target's ID and type tag, a colour
 * kept as a six-digit hex string, a brightness and an included flag. It serializes to and from a
 * Dictionary with the keys objectId, objectType, color, brightness and included. sceneGroup is
 * transient and is never written.
 */
package com.velnovex.models;

import android.graphics.Color;
import android.util.Log;

import com.velnovex.utils.Util;

public class ColorSetting implements VelnovexSerialization {
    private int objectId;
    private String objectType;
    /**
     * It stays null until setColor, getColor or fromDictionary sets it. toDictionary leaves out
     * "color" while it is null or empty.
     */
    private String colorString = null;

    private float brightness = 1f;

    private transient Scene sceneGroup;

    private boolean included;

    public ColorSetting() {
        init();
    }

    public ColorSetting(Dictionary dict) {
        fromDictionary(dict);
    }

    /**
     * Matches the exact class, so anything not exactly Group is cast to Velnovex and typed "velnoVex".
     */
    public ColorSetting(Object obj) {
        init();
        this.objectType = obj.getClass().equals(Group.class) ? "iGroup" : "velnoVex";

        if (this.objectType.equals("iGroup")) {
            this.objectId = ((Group) obj).getiLumiGroupID();
        } else {
            this.objectId = ((Velnovex) obj).getNodeId();
        }
    }

    public Scene getSceneGroup() {
        return sceneGroup;
    }

    public void setSceneGroup(Scene sceneGroup) {
        this.sceneGroup = sceneGroup;
    }

    private void init() {
        this.included = true;
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(Float brightness) {
        this.brightness = brightness;
    }

    public int getColor() {
        // Reading the colour with no string set stores "FFFFFF", so white is saved from then on,
        // and a later toDictionary includes the color key.
        if (this.colorString == null) this.colorString = "FFFFFF";
        return Color.parseColor("#" + colorString);
    }

    public void setColor(int color) {
        // The first character of Util.toHexString's result is dropped before the string is stored.
        this.colorString = Util.toHexString(color).substring(1);
        Log.d("COLOR_SETTING", "Set Color: " + color + " Hex String: " + this.colorString);
    }

    public String getColorString () {
        return this.colorString;
    }

    @Override
    public Dictionary toDictionary(boolean isForServer) {
        Dictionary dict = new Dictionary();

        dict.put("objectId", this.getObjectId());
        dict.put("objectType", this.getObjectType());

        if (this.colorString != null && this.colorString.length() > 0) {
            // The colour goes through parse and format again, with any '#' removed, rather than
            // copying colorString as it is.
            dict.put("color", Util.toHexString(this.getColor()).replace("#", ""));
        }

        dict.put("brightness", this.getBrightness());
        dict.put("included", this.isIncluded());

        return dict;
    }

    @Override
    public void fromDictionary(Dictionary dict) {
        // This reads back exactly the keys toDictionary writes. A dictionary without "color"
        // leaves colorString as whatever getString returns for a missing key.
        this.objectId = dict.getInt("objectId");
        this.objectType = dict.getString("objectType");
        this.colorString = dict.getString("color");
        this.brightness = dict.getFloat("brightness");
        this.included = dict.getBoolean("included");
    }
}
