/*
 * Keeps at most one ColorSetting per light source in a plain list, found by a linear scan over the
 * object id and object type that ColorSetting derives from the source. The lookup with create is
 * the only place entries are added, and the group-level setters reach a group's lights through it.
 * updateColorSettingForGroupBasedOnIlumis works the other way and derives a group's entry from its
 * lights' entries. The whole list is saved and loaded as one "settings" array through Dictionary.
 */
package com.velnovex.models;

import com.velnovex.manager.GroupManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The colour settings of a scene or light selection, at most one per group ("iGroup", by group
 * id) and per light ("velnoVex", by node id).
 */
public class ColorSettingCollection extends ArrayList<ColorSetting> implements VelnovexSerialization {

    public ColorSettingCollection() {

    }

    /**
     * The setting for a Group or Velnovex, or null if there is none.
     */
    public ColorSetting colorSettingForLightSource(Object lightSource) {
        // Passes create as false, so a plain lookup never adds to the list.
        return colorSettingForLightSource(lightSource, false);
    }

    /**
     * With create, a missing setting is added (included, white, full brightness) and returned.
     */
    public ColorSetting colorSettingForLightSource(Object lightSource, boolean create) {
        // A null source gives null even when create is true, so callers of the create form must
        // still allow for null.
        if (lightSource == null)
            return null;

        // The probe is built the same way the stored entries were, so ids and types compare like
        // for like. When nothing matches and create is set, this same object becomes the new
        // entry.
        ColorSetting key = new ColorSetting(lightSource);
        for (ColorSetting setting : this) {
            // Both id and type must match, so a group and a light that share a number keep
            // separate entries.
            if (setting.getObjectId() == key.getObjectId() && key.getObjectType().equals(setting.getObjectType()))
                return setting;
        }

        if (create) {
            add(key);
            return key;
        }
        return null;
    }

    /**
     * Sets the light source's setting (and, for a group, its lights' settings) from their current
     * colour and brightness; 0 brightness when off.
     */
    public void setColorSettingForLightSource(Object lightSource) {
        setColorSettingForLightSource(lightSource, true);
    }

    /**
     * As above; withIlumis false leaves a group's lights alone.
     */
    public void setColorSettingForLightSource(Object lightSource, boolean withIlumis) {
        // lightSource must be a non-null velnoVexBase: any other type fails the cast, and null
        // passes the cast but leaves setting null below.
        velnoVexBase base = (velnoVexBase) lightSource;
        ColorSetting setting = colorSettingForLightSource(lightSource, true);
        setting.setColor(base.getColor());
        setting.setBrightness(base.getBrightness());

        // The recursive call passes false, so a light never fans out again. Each light's entry is
        // created if it is missing, as the group's was.
        if (withIlumis && lightSource instanceof Group) {
            for (Velnovex velnovex : ((Group) lightSource).getiLumiArray()) {
                setColorSettingForLightSource(velnovex, false);
            }
        }
    }

    public boolean includedForLightSource(Object lightSource) {
        ColorSetting setting = colorSettingForLightSource(lightSource);
        // A source with no entry counts as not included.
        return setting != null && setting.isIncluded();
    }

    /**
     * Includes or excludes the light source, and for a group all of its lights too.
     */
    public void setIncludedForLightSource(Object lightSource, boolean included) {
        // The create form records an exclusion even for a source that had no entry yet.
        colorSettingForLightSource(lightSource, true).setIncluded(included);

        if (lightSource instanceof Group) {
            for (Velnovex velnovex : ((Group) lightSource).getiLumiArray()) {
                colorSettingForLightSource(velnovex, true).setIncluded(included);
            }
        }
    }

    public void removeColorSettingForLightSource(Object lightSource) {
        ColorSetting setting = colorSettingForLightSource(lightSource);
        // Removes only the source's own entry; a group's lights keep theirs.
        if (setting != null)
            remove(setting);
    }

    /**
     * How many lights of the group have a setting here (only included ones with includedOnly).
     */
    public int velnovexCountForGroupId(int groupId, boolean includedOnly) {
        int count = 0;
        // The group comes from GroupManager by its group id, and an id it does not know gives 0.
        Group group = GroupManager.sharedManager().getGroupByiLumiGroupID(groupId);
        if (group == null)
            return count;

        for (Velnovex velnovex : group.getiLumiArray()) {
            ColorSetting setting = colorSettingForLightSource(velnovex);
            // Example: a group of three lights, two with entries and one of those included, gives
            // 1 with includedOnly and 2 without.
            if (setting != null && (!includedOnly || setting.isIncluded()))
                count++;
        }
        return count;
    }

    /**
     * Makes the group's setting follow its lights: a light without a setting gets one from its
     * current state; the group is included when any of its lights is, and takes the colour and
     * brightness of its brightest included light.
     */
    public void updateColorSettingForGroupBasedOnIlumis(Group group) {
        // With no lights, the group's entry is neither created nor changed.
        if (group == null || group.getiLumiArray().isEmpty())
            return;

        ColorSetting groupSetting = colorSettingForLightSource(group, true);
        ColorSetting brightest = null;
        for (Velnovex velnovex : group.getiLumiArray()) {
            ColorSetting setting = colorSettingForLightSource(velnovex);
            if (setting == null) {
                // Fills the missing entry from the light's current state without fanning out, so
                // the lookup on the next line finds it.
                setColorSettingForLightSource(velnovex, false);
                setting = colorSettingForLightSource(velnovex);
            }
            // A strict greater-than keeps the first of equally bright lights: brightness 40, 80,
            // 80 picks the second light.
            if (setting.isIncluded() && (brightest == null || setting.getBrightness() > brightest.getBrightness()))
                brightest = setting;
        }

        // With no included light, the group is excluded but keeps the colour and brightness it
        // had.
        groupSetting.setIncluded(brightest != null);
        if (brightest != null) {
            groupSetting.setColor(brightest.getColor());
            groupSetting.setBrightness(brightest.getBrightness());
        }
    }

    @Override
    public Dictionary toDictionary(boolean forCloud) {
        Dictionary dict = new Dictionary();
        dict.putArray("settings", this, forCloud);
        return dict;
    }

    /**
     * "settings" holds either the ColorSetting objects themselves or their JSON array.
     */
    @Override
    public void fromDictionary(Dictionary dict) {
        // Cleared first, so loading replaces the list instead of adding to it.
        clear();
        Object settings = dict.get("settings");
        if (settings instanceof List) {
            for (Object setting : (List<?>) settings) {
                // Each element is cast, so a list holding anything but ColorSetting throws. A
                // missing or other-typed "settings" leaves the list empty.
                add((ColorSetting) setting);
            }
        } else if (settings instanceof JSONArray) {
            addAll(dict.getArray("settings", ColorSetting.class));
        }
    }
}
