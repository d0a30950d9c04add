/*
 * Moves a user's whole network between the app's singleton managers and a Parse object in two
 * steps. toDictionary gathers the managers' state, and fromDictionary hands a dictionary back to
 * them, replacing what they hold. putDictionary and getDictionary copy the same keys into and out
 * of this object's fields. A save is therefore toDictionary then putDictionary, and a load is
 * getDictionary then fromDictionary. A network key of 0 means none throughout.
 */
package com.velnovex.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velnovex.Constants;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.manager.ExtensionsManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.SceneManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.manager.SwatchManager;
import com.velnovex.models.Extensions.Extension;
import com.velnovex.models.experiences.Experience;
import com.velnovex.sdk.VelnovexSDK;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Parse class "Configuration": one user's network (groups and their lights, scenes,
 * experiences, swatches, extensions and the network key). The user's field
 * "velnoVexConfigClass" holds its objectId. In the cloud each part of the dictionary is a field
 * of its own; "velnoVexConfigBulbs" lists the lights' MACs in hex so a light can be traced to its
 * configuration.
 */
@ParseClassName("Configuration")
public class Configuration extends ParseObject {

    /**
     * The array-valued fields, copied one by one; "networkKey" is an int and is handled apart.
     */
    private static final String[] KEYS = {"groups", "scenes", "experiences", "extensions", "swatches"};

    public ParseUser getiLumiConfigOwner() {
        return getParseUser("velnoVexConfigOwner");
    }

    public void setiLumiConfigOwner(ParseUser owner) {
        put("velnoVexConfigOwner", owner);
    }

    /**
     * The managers' current state. forCloud goes to the groups, scenes and extensions, local to
     * the experiences (local-only parts such as a music source).
     */
    public Dictionary toDictionary(boolean forCloud, boolean local) {
        Dictionary dict = new Dictionary();
        dict.putArray("groups", GroupManager.sharedManager().getGroups(), forCloud);
        dict.putArray("scenes", SceneManager.sharedManager().getScenes(), forCloud);
        dict.putArray("experiences", ExperienceManager.sharedManager().getExperiencesForCurrentNetwork(), local);
        dict.putArray("extensions", ExtensionsManager.sharedManager().extensions(), forCloud);
        dict.putStringArray("swatches", SwatchManager.sharedManager().getSwatchesAsStringArray());

        // When the SDK holds no key yet (0), the key saved in shared preferences is used, so a
        // save made before any load still carries the key.
        int networkKey = VelnovexSDK.sharedManager().getNetworkKey();
        if (networkKey == 0)
            networkKey = SharedPrefManager.sharedManager().getSharedDataInt(Constants.ILUMIGLOBALNETWORKKEY);
        dict.put("networkKey", networkKey);
        return dict;
    }

    /**
     * Hands a stored dictionary to the managers.
     */
    public void fromDictionary(Dictionary dict) {
        // The managers get new lists copied from the dictionary's.
        GroupManager.sharedManager().setGroups(new ArrayList<>(dict.getArray("groups", Group.class)));
        SceneManager.sharedManager().setScenes(new ArrayList<>(dict.getArray("scenes", Scene.class)));

        ArrayList<Experience> experiences = new ArrayList<>();
        // Experiences and extensions are rebuilt item by item. An item that fails to parse, or
        // that createFromMap turns into null, is dropped, and the rest still load.
        for (Dictionary item : dictionaries(dict, "experiences")) {
            Experience experience = Experience.createFromMap(item);
            if (experience != null)
                experiences.add(experience);
        }
        ExperienceManager.sharedManager().setExperiences(experiences);

        ArrayList<Extension> extensions = new ArrayList<>();
        for (Dictionary item : dictionaries(dict, "extensions")) {
            Extension extension = Extension.createFromMap(item);
            if (extension != null)
                extensions.add(extension);
        }
        // setExtensions merges into the current list, which extensions() creates
        ExtensionsManager.sharedManager().extensions();
        ExtensionsManager.sharedManager().setExtensions(extensions);

        SwatchManager.sharedManager().setSwatches(new ArrayList<>(dict.getStringArray("swatches")));

        int networkKey = dict.getInt("networkKey");
        // A stored 0 leaves both the SDK's key and the saved key as they were.
        if (networkKey != 0) {
            VelnovexSDK.sharedManager().setNetworkKey(networkKey);
            SharedPrefManager.sharedManager().setSharedData(Constants.ILUMIGLOBALNETWORKKEY, networkKey);
        }
    }

    /**
     * Stores a dictionary from toDictionary in this object's fields.
     */
    public void putDictionary(Dictionary dict) {
        for (String key : KEYS) {
            // A key missing from dict is not written, so the field keeps its earlier value rather
            // than being cleared.
            if (dict.has(key))
                put(key, dict.get(key));
        }
        put("networkKey", dict.getInt("networkKey"));
    }

    /**
     * The dictionary stored in this object's fields.
     */
    public Dictionary getDictionary() {
        Dictionary dict = new Dictionary();
        for (String key : KEYS) {
            // A field that is unset or is not an array comes back null and is left out of the
            // dictionary.
            JSONArray array = getJSONArray(key);
            if (array != null)
                dict.put(key, array);
        }
        dict.put("networkKey", getInt("networkKey"));
        return dict;
    }

    public void setBulbs(String macs) {
        put("velnoVexConfigBulbs", macs);
    }

    private static ArrayList<Dictionary> dictionaries(Dictionary dict, String key) {
        ArrayList<Dictionary> list = new ArrayList<>();
        // A missing or non-array key gives an empty list.
        JSONArray array = dict.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                // Each element is parsed again from its JSON text into a Dictionary of its own; an
                // element that fails is logged and skipped.
                list.add(new Dictionary(array.get(i).toString()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }
}
