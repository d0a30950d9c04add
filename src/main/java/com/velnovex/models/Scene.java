/*
 * Scene shown as a list item, holding an ID, a name and a collection of color settings, and
 * converted to and from a Dictionary. Only the ID, the name and the color settings are written by
 * toDictionary; the group ID and the dirty and on flags exist only at runtime. The list ID, the
 * title and the on state map onto the scene's own fields.
 */
package com.velnovex.models;

import java.util.ArrayList;

import org.json.JSONArray;

public class Scene extends ListItem implements VelnovexSerialization {

    /**
     * Starts at 0, but fromDictionary stores -1 when the key is missing.
     */
    public int sceneID = 0;
    public transient int velnoVexGroupID;
    private String name = "";
    private ColorSettingCollection colorSettings = new ColorSettingCollection();
    private transient boolean isDirty;
    private transient boolean isOn = true;


    public Scene() {

    }

    public Scene(Dictionary dict) {
        fromDictionary(dict);
    }

    public int getSceneID() {
        return sceneID;
    }

    public void setSceneID(int sceneID) {
        this.sceneID = sceneID;
    }

    public int getiLumiGroupID() {
        return velnoVexGroupID;
    }

    public void setiLumiGroupID(int velnoVexGroupID) {
        this.velnoVexGroupID = velnoVexGroupID;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    public ColorSettingCollection getColorSettings() {
        return colorSettings;
    }

    /**
     * This overload wraps the items in a new collection, while the collection overload keeps the
     * caller's object by reference.
     */
    public void setColorSettings(ArrayList<ColorSetting> myColorSettings) {
        colorSettings = new ColorSettingCollection();
        colorSettings.addAll(myColorSettings);
    }

    public void setColorSettings(ColorSettingCollection myColorSettings) {
        colorSettings = myColorSettings;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    @Override
    public long getListId() {
        return getSceneID();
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

    /**
     * Two scenes with the same scene ID count as equal even if they are different objects; any
     * other case falls back to the superclass check.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o.getClass().isAssignableFrom(Scene.class)) {
            Scene scene = (Scene)o;

            if (scene.getSceneID() == getSceneID())
                return true;
        }
        return super.equals(o);
    }

    @Override
    public Dictionary toDictionary(boolean forCloud) {
        Dictionary dict = new Dictionary();

        dict.put("sceneID", getSceneID());
        dict.put("name", getName());

        ArrayList<ColorSetting> arrayOfColorSettings = new ArrayList<>();
        for(ColorSetting cs : colorSettings){
            arrayOfColorSettings.add(cs);
        }

        dict.putArray("colorSettings", arrayOfColorSettings, forCloud);

        return dict;
    }

    @Override
    public void fromDictionary(Dictionary dict) {
        sceneID = dict.getInt("sceneID", -1);
        name = dict.getString("name");
        try {
            colorSettings = new ColorSettingCollection();
            JSONArray jsonArray = dict.getJSONArray("colorSettings");
            ArrayList<ColorSetting> list = new ArrayList<>();

            if (jsonArray != null) {
                int len = jsonArray.length();
                for (int i=0;i<len;i++) {
                    list.add(new ColorSetting(new Dictionary(jsonArray.get(i).toString())));
                }
            }

            Dictionary dictOfColorSettings = new Dictionary();
            dictOfColorSettings.put("settings", list);
            colorSettings.fromDictionary(dictOfColorSettings);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
