/*
 * Holds the process-wide list of scenes, gives each scene a unique random ID and a unique display
 * name, and builds new scenes by capturing the current color setting of every group from
 * GroupManager. The single instance comes from sharedManager(). init must run first so the
 * receiver for the configuration-saved broadcast is registered; that broadcast clears the
 * manager's dirty flag and every scene's. Edits set the dirty flag, and isDirty also reports dirty
 * scenes, so callers can tell when saveDataToCache should push the configuration through
 * ConfigManager.
 */
package com.velnovex.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velnovex.interfaces.SceneCompletionCallBack;
import com.velnovex.models.ColorSetting;
import com.velnovex.models.ColorSettingCollection;
import com.velnovex.models.Group;
import com.velnovex.models.Scene;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.Util;

import java.util.ArrayList;

public class SceneManager {
    private static SceneManager instance;
    private String LOGTAG = this.getClass().getSimpleName();

    private Context context;
    private ArrayList<Scene> scenes = new ArrayList<Scene>();
    /**
     * Manager-level change flag. isDirty() combines it with each scene's own flag, and the
     * broadcast receiver clears both.
     */
    private boolean isDirty;
    private boolean hasNewScenes;

    public boolean isHasNewScenes() {
        return hasNewScenes;
    }

    public void setHasNewScenes(boolean hasNewScenes) {
        this.hasNewScenes = hasNewScenes;
    }

    public static SceneManager sharedManager() {
        if (instance == null) instance = new SceneManager();
        return instance;
    }

    /**
     * Stores the context, which LocalBroadcastManager needs, and registers broadcastReceiver.
     * Until this runs, no save broadcast clears the dirty flags.
     */
    public void init(Context context) {
        this.context = context;
        // register listener
        LocalBroadcastManager.getInstance(this.context).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.CONFIGURATION_SAVED_TO_CACHE"));
    }

    public void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }

    /**
     * Returns true when the manager flag is set; otherwise it scans the scenes and returns true at
     * the first dirty one. Example: with the flag false and scenes [clean, dirty], the result is
     * true and the flag itself stays false.
     */
    public boolean isDirty() {
        if (!isDirty){
            for (Scene scene : scenes) {
                if (scene.isDirty()) {
                    return true;
                }
            }
        }

        return isDirty;
    }

    /**
     * Color settings of all scenes.
     */

    public ArrayList<ColorSetting> allColorSettings() {
        // Flattens every scene's color settings into one new list in scene order. No scenes gives
        // an empty list.
        ArrayList<ColorSetting> colorSettingsArr = new ArrayList<>();

        for (Scene scene : scenes) {
            colorSettingsArr.addAll(scene.getColorSettings());
        }

        return colorSettingsArr;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes through either reference are
     * shared. Null becomes a fresh empty list.
     */
    public void setScenes(ArrayList<Scene> sceneList) {
        if (sceneList == null) {
            scenes = new ArrayList<Scene>();
        }
        else {
            scenes = sceneList;

            for (Scene scene : scenes) {
                Log.d("SCENES", "SceneIDBefore: "+scene.getSceneID());
                // A zero ID marks a scene that has none. The replacement is checked against
                // this.scenes, which already holds every incoming scene.
                if (scene.getSceneID() == 0) {
                    // Scenes without an ID get a new one
                    scene.setSceneID(getSceneIDForScenes(this.scenes));
                }

                for (ColorSetting colorSetting : scene.getColorSettings()) {
                    colorSetting.setSceneGroup(scene);
                }


                Log.d("SCENES", "SceneID: "+scene.getSceneID());
            }
        }
    }


    public ArrayList<Scene> getScenes() {
        return scenes;
    }

    public Scene addNewScene() {
        Scene scene = createNewScene();
        return scene;
    }


    /**
     * Sets the manager dirty even when creation fails. The scene is named "Scene" or "Scene N" and
     * gets a random ID not used by the current scenes.
     */
    public Scene createNewScene() {
        isDirty = true;
        Scene scene = new Scene();

        scene.setName(getFirstAvailableNameForScene(scene, ""));
        scene.setSceneID(getSceneID());

        // A null name means no numbered candidate was free, so the scene is discarded and never
        // added.
        if (scene.getName() == null) {
            Log.e(LOGTAG, "Unable to create new scene; could not find available name");
            scene = null;
        } else {
            scenes.add(scene);
            Log.d(LOGTAG, "Scene created; scene=" + scene);
        }

        return scene;
    }

    /**
     * Returns the trimmed name when no other scene uses it. Otherwise it strips trailing numbers
     * and tries "base 1", "base 2" and so on. Example: with scenes "Scene" and "Scene 1", an empty
     * name falls back to "Scene", which is taken, so the result is "Scene 2".
     */
    private String getFirstAvailableNameForScene(Scene scene, String name) {
        String baseName = name;
        String newName;

        baseName = Util.trimWhiteSpaces(baseName);

        if (baseName == null || baseName.length() == 0) {
            baseName = "Scene";
        }

        if (!entryExistsForScene(scene, baseName)) {
            newName = baseName;
        } else {
            baseName = Util.trimWhiteSpaces(Util.trimNumbersAtEnd(baseName));
            newName = null;

            // Append increasing numbers until a name is found that no other scene uses
            for (int i = 1; i < Integer.MAX_VALUE; i++) {
                String tempName = baseName + " " + i;

                if (!entryExistsForScene(scene, tempName)) {
                    newName = tempName;
                    break;
                }
            }
        }


        return newName;
    }

    /**
     * Compares scenes by identity, so the scene being named is never counted against itself. A
     * null or empty name counts as taken.
     */
    private boolean entryExistsForScene(Scene scene, String name) {
        boolean exists = false;

        if (name != null && name.length() != 0) {
            for (Scene theScene : scenes) {
                if (theScene != scene) {
                    if (theScene.getName().equals(name)) {
                        exists = true;
                        break;
                    }
                }
            }
        }
        else {
            exists = true;
        }

        return exists;
    }

    private void addScene(Scene scene) {
        isDirty = true;

        if (scene.getName() == null) {
            Log.e(LOGTAG, "Unable to add new scene; could not find available name");
        } else {
            scenes.add(scene);
        }
    }

    /**
     * Empties the list in place, so a caller holding the list from getScenes sees it cleared too.
     * The dirty flag is set so isDirty reports the change.
     */
    public void reset() {
        isDirty = true;
        scenes.clear();
    }

    public void saveDataToCache() {
        ConfigManager.sharedManager().saveConfigToCache();
    }

    private int getSceneID() {
        return getSceneIDForScenes(scenes);
    }

    private int generateSceneID() {
        return VelnovexSDK.VELNOVEX_ID_RANDOM_GROUP(0, 0);
    }


    private boolean sceneIDExists(int sceneID, ArrayList<Scene> scenesList) {
        boolean exists = false;

        for (Scene s : scenesList) {
            if (s.getSceneID() == sceneID) {
                exists = true;
                break;
            }
        }

        return exists;
    }


    /**
     * Draws random IDs until one is absent from scenesList. After 10000 extra draws it stops and
     * returns the last candidate, whether or not that ID is unused.
     */
    public int getSceneIDForScenes(ArrayList<Scene> scenesList) {
        int sceneID = generateSceneID();
        int tries = 0;

        while (tries < 10000 && sceneIDExists(sceneID, scenesList)) {
            sceneID = generateSceneID();
            tries++;
        }

        return sceneID;
    }


    /**
     * Builds a scene from the current group colors but, unlike createSnapShot, does not add it to
     * scenes or touch the dirty flag. Its name and ID are still chosen to avoid the current
     * scenes.
     */
    public Scene createTempSnapshot() {
        Scene scene = new Scene();

        scene.setName(getFirstAvailableNameForScene(scene, ""));
        scene.setSceneID(getSceneID());


        // Perform snapshot
        ColorSettingCollection settings = new ColorSettingCollection();
        ArrayList<Group> groupsArray = GroupManager.sharedManager().getGroups();

        for (Group group : groupsArray) {
            // Records a setting for the group and applies updateColorSettingForGroupBasedOnIlumis
            // to it. Only then is the setting read back and tied to the scene.
            settings.setColorSettingForLightSource(group);
            settings.updateColorSettingForGroupBasedOnIlumis(group);

            ColorSetting setting = settings.colorSettingForLightSource(group);
            setting.setSceneGroup(scene);
        }

        scene.setColorSettings(settings);

        Log.d(LOGTAG, "Snapshot created; scene color settings=" + scene.getColorSettings());

        return scene;
    }

    public void createSnapShot(final SceneCompletionCallBack callback) {
        // The scene is created and added on the caller's thread, so it sits in scenes with no
        // color settings until the worker finishes. The callback then runs on the worker thread,
        // not on the caller's.
        final Scene scene = createNewScene();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Perform snapshot
                ColorSettingCollection settings = new ColorSettingCollection();
                ArrayList<Group> groupsArray = GroupManager.sharedManager().getGroups();

                for (Group group : groupsArray) {
                    settings.setColorSettingForLightSource(group);
                    settings.updateColorSettingForGroupBasedOnIlumis(group);

                    ColorSetting setting = settings.colorSettingForLightSource(group);
                    setting.setSceneGroup(scene);
                }

                scene.setColorSettings(settings);


                Log.d(LOGTAG, "Snapshot created; scene color settings=" + scene.getColorSettings());

                if (callback != null) {
                    callback.onSceneCompletion(scene);
                }
            }
        });

        thread.start();
    }


    /**
     * Removes the light source's setting from every scene and marks the manager dirty.
     */
    public void removeLightSource(Object lightSource) {
        isDirty = true;

        for (Scene scene : scenes) {
            scene.getColorSettings().removeColorSettingForLightSource(lightSource);
        }
    }

    /**
     * Message Receiver
     */

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On the save broadcast, clears the manager flag and each current scene's flag, so
            // isDirty returns false until the next edit.
            if (intent.getAction().equals("com.velnovex.action.CONFIGURATION_SAVED_TO_CACHE")) {
                isDirty = false;

                for (Scene scene : scenes) {
                    scene.setDirty(false);
                }
            }
        }
    };


}
