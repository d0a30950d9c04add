/*
 * Moves the configuration between the managers, a JSON cache file in the app's files directory and
 * a Parse Configuration object. loadConfiguration reads the cache, then for a signed-in, reachable
 * user fetches on one background thread and applies the result on the main thread. A missing
 * configuration is created in the cloud from the current state. Saving writes the cache first and
 * then, once the object exists on Parse, the cloud copy; loads and cache writes end with a local
 * broadcast.
 */
package com.velnovex.manager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.velnovex.VelnovexApp;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.models.Configuration;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.utils.Util;

import org.joda.time.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton that keeps the current configuration: in a cache file on the device and, for a
 * signed-in user, as a Configuration object on Parse. Loading hands the stored state to the
 * managers; saving collects it from them. Each step ends with a local broadcast.
 */
public class ConfigManager {
    private static final String LOG_TAG = "ConfigManager";

    public static final String ACTION_LOADED_FROM_CLOUD = "com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD";
    public static final String ACTION_LOADED_FROM_CACHE = "com.velnovex.action.CONFIGURATION_LOADED_FROM_CACHE";
    public static final String ACTION_SAVED_TO_CACHE = "com.velnovex.action.CONFIGURATION_SAVED_TO_CACHE";
    public static final String CACHE_FILE = "configuration.json";

    private static ConfigManager instance;

    /** True while more than one device shares the configuration. */
    public boolean sharedAccount;
    /** True while a load from the cloud runs. */
    public boolean loadingCloudData;

    private Configuration configuration;
    /** objectId of the configuration in use: the user's own or, after a switch, another's. */
    private String currentConfigID;
    /**
     * A single thread, so queued cloud loads run one after another and never side by side.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ConfigManager sharedManager() {
        if (instance == null) instance = new ConfigManager();
        return instance;
    }

    /**
     * Never null: before anything is loaded it is a new, unsaved configuration.
     */
    public Configuration getConfiguration() {
        // A new Configuration has no objectId, which saveConfiguration and the ACL, timestamp and
        // delete methods treat as not yet on Parse.
        if (configuration == null) configuration = new Configuration();
        return configuration;
    }

    public String getCurrentConfigID() {
        return currentConfigID;
    }

    /**
     * Switches to another network (a configuration shared with this user) and loads it.
     */
    public void setCurrentConfigIDAndReload(String configID) {
        // Set before loading, because loadConfiguration captures currentConfigID as the first id
        // it looks up.
        currentConfigID = configID;
        ExperienceManager.sharedManager().reset();
        loadConfiguration();
    }

    /**
     * Loads the cache first in this process, and without a user or a network only that. With
     * both, loads the configuration in use from Parse (the user's own one is made from the current
     * state if there is none yet), writes it to the cache and sends
     * CONFIGURATION_LOADED_FROM_CLOUD, also when Parse fails (the cache is loaded then).
     */
    public void loadConfiguration() {
        final ParseUser user = ParseUser.getCurrentUser();
        boolean online = user != null && ReachabilityManager.checkReachability();
        // The cache is read when nothing has been loaded in this process yet or when the cloud
        // cannot be used; while online, an already loaded configuration is not overwritten from
        // the cache.
        if (configuration == null || !online)
            loadConfigFromCache();
        // When a cloud load is already running, this call returns after the cache step. Only one
        // cloud load runs at a time, and finishCloudLoad clears loadingCloudData.
        if (!online || loadingCloudData)
            return;

        loadingCloudData = true;
        // Captured now, on the calling thread, so a later switch does not change what this load
        // looks up.
        final String switchedID = currentConfigID;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Configuration config = null;
                boolean created = false;
                ParseException error = null;
                try {
                    String ownID = user.getString("velnoVexConfigClass");
                    // The switched-to id is tried first, then the user's own id from
                    // velnoVexConfigClass. For example, if the switched-to configuration is gone,
                    // find returns null and the user's own one loads instead.
                    if (switchedID != null)
                        config = find(switchedID);
                    if (config == null && ownID != null && !ownID.isEmpty())
                        config = find(ownID);
                    // When neither id is found, a new configuration owned by the user is prepared,
                    // readable and writable only by that user; createInCloud saves it later.
                    if (config == null) {
                        config = new Configuration();
                        config.setiLumiConfigOwner(user);
                        config.setACL(new ParseACL(user));
                        created = true;
                    }
                } catch (ParseException e) {
                    // Any other Parse failure skips the creation branch, so a failed lookup never
                    // leads to a second configuration.
                    error = e;
                }
                final Configuration loaded = config;
                final boolean isNew = created;
                final ParseException loadError = error;
                // The results are copied into finals and applied on the main thread, so the fields
                // and broadcasts change there.
                VelnovexApp.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadError != null) {
                            Log.e(LOG_TAG, "loadConfiguration: " + loadError.getMessage());
                            // On error the cache is reloaded and ACTION_LOADED_FROM_CLOUD is still
                            // sent, carrying the cached state.
                            loadConfigFromCache();
                            finishCloudLoad();
                            return;
                        }
                        configuration = loaded;
                        if (isNew) {
                            // The new object has no id yet. createInCloud sets the id and sends
                            // the broadcast after saving, so this path returns without finishing
                            // here.
                            createInCloud(user);
                            return;
                        }
                        currentConfigID = loaded.getObjectId();
                        // Applies the dictionary stored in the Parse object to the managers,
                        // before saveConfigToCache writes their state to the cache.
                        loaded.fromDictionary(loaded.getDictionary());
                        saveConfigToCache();
                        finishCloudLoad();
                    }
                });
            }
        });
    }

    /** The configuration with this id, or null if there is none the user may read. */
    private Configuration find(String configID) throws ParseException {
        try {
            return ParseQuery.getQuery(Configuration.class).get(configID);
        } catch (ParseException e) {
            // Only not-found maps to null; other errors reach the caller's catch.
            if (e.getCode() == ParseException.OBJECT_NOT_FOUND)
                return null;
            throw e;
        }
    }

    /** Saves the new configuration with the current state and links the user to it. */
    private void createInCloud(final ParseUser user) {
        final Configuration config = configuration;
        // The current state is packed into the object before its first save.
        fillForCloud(config);
        config.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // After a successful save, the new objectId becomes the one in use and is
                    // stored on the user, so the next load finds it as the user's own.
                    currentConfigID = config.getObjectId();
                    user.put("velnoVexConfigClass", config.getObjectId());
                    user.saveInBackground();
                } else {
                    Log.e(LOG_TAG, "createInCloud: " + e.getMessage());
                }
                // Also runs on failure: the cache is written and the load ends, leaving a
                // configuration without an id.
                saveConfigToCache();
                finishCloudLoad();
            }
        });
    }

    private void finishCloudLoad() {
        loadingCloudData = false;
        sendBroadcast(ACTION_LOADED_FROM_CLOUD);
    }

    /**
     * Hands the cached configuration, if there is one, to the managers and sends
     * CONFIGURATION_LOADED_FROM_CACHE.
     */
    public void loadConfigFromCache() {
        Dictionary dict = readCache();
        if (dict != null) {
            // A cache without configID gives a new, unsaved configuration. With a configID, the
            // configuration points at that Parse id, so later saves update that object.
            currentConfigID = dict.has("configID") ? dict.getString("configID") : null;
            configuration = currentConfigID != null
                    ? Configuration.createWithoutData(Configuration.class, currentConfigID) : new Configuration();
            configuration.fromDictionary(dict);
        }
        sendBroadcast(ACTION_LOADED_FROM_CACHE);
    }

    /**
     * Writes the current state to the cache and sends CONFIGURATION_SAVED_TO_CACHE (the managers
     * clear their dirty flags on it).
     */
    public void saveConfigToCache() {
        Dictionary dict = getConfiguration().toDictionary(false, true);
        // The id goes into the cache so the next loadConfigFromCache rebuilds a configuration
        // pointing at the same Parse object.
        if (currentConfigID != null)
            dict.put("configID", currentConfigID);
        try (FileOutputStream out = new FileOutputStream(cacheFile())) {
            out.write(dict.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only logged, and the saved broadcast is still sent.
            Log.e(LOG_TAG, "saveConfigToCache: " + e.getMessage());
        }
        sendBroadcast(ACTION_SAVED_TO_CACHE);
    }

    /**
     * Saves to the cache and, when the configuration is on Parse and a user is signed in, to the
     * cloud. The callback may be null.
     */
    public void saveConfiguration(final CompletionCallback callback) {
        saveConfigToCache();
        Configuration config = getConfiguration();
        // Without a user, or before the object exists on Parse, the cache save alone counts as
        // success.
        if (ParseUser.getCurrentUser() == null || config.getObjectId() == null) {
            if (callback != null) callback.onCompletion(true, null);
            return;
        }
        fillForCloud(config);
        config.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null)
                    Log.e(LOG_TAG, "saveConfiguration: " + e.getMessage());
                // The callback gets success with no error, or failure with the Parse message and
                // code.
                if (callback != null)
                    callback.onCompletion(e == null, e == null ? null : new ErrorInfo(e.getMessage(), e.getCode(), null));
            }
        });
    }

    private void fillForCloud(Configuration config) {
        config.putDictionary(config.toDictionary(true, false));
        // The bulbs field holds every configured light's MAC in hex, comma-separated in group
        // order. For example, two lights give "<hex1>,<hex2>" and no lights give an empty string.
        StringBuilder macs = new StringBuilder();
        for (Velnovex velnovex : GroupManager.sharedManager().allIlumis()) {
            if (macs.length() > 0) macs.append(',');
            macs.append(Util.bytesToHex(velnovex.getMacAddress()));
        }
        config.setBulbs(macs.toString());
    }

    /**
     * Lets anyone read and write the configuration, so that the users it is shared with can.
     */
    public void setConfigACLPermissionsToPublic() {
        Configuration config = getConfiguration();
        if (config.getObjectId() == null) return;
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);
        config.setACL(acl);
        config.saveInBackground();
    }

    /**
     * Stamps the configuration as changed by the given user, so the other devices sharing it
     * reload.
     */
    public void setRealtimeConfigUpdatedAt(DateTime time, String userObjectId) {
        Configuration config = getConfiguration();
        if (config.getObjectId() == null) return;
        config.put("realtimeConfigUpdatedAt", time.toDate());
        config.put("realtimeConfigUpdatedBy", userObjectId);
        config.saveInBackground();
    }

    /**
     * Deletes the configuration in use from Parse (and the user's link to it, if it is the
     * user's own) and empties the groups, scenes and experiences.
     */
    public void deleteConfig() {
        Configuration config = getConfiguration();
        ParseUser user = ParseUser.getCurrentUser();
        if (config.getObjectId() != null) {
            // The user's link is removed only when the deleted configuration is the user's own; a
            // network switched to from another user leaves the link alone.
            if (user != null && config.getObjectId().equals(user.getString("velnoVexConfigClass"))) {
                user.remove("velnoVexConfigClass");
                user.saveInBackground();
            }
            config.deleteInBackground();
        }
        // Local state is emptied whether or not the configuration existed on Parse.
        GroupManager.sharedManager().setGroups(new ArrayList<Group>());
        SceneManager.sharedManager().reset();
        ExperienceManager.sharedManager().reset();
        reset();
    }

    /**
     * Forgets which configuration is in use (on sign-out); the managers keep their state.
     */
    public void reset() {
        configuration = null;
        currentConfigID = null;
        // The cache is rewritten at once, without a configID, so a restart does not bring back the
        // forgotten configuration's id.
        saveConfigToCache();
    }

    private Dictionary readCache() {
        File file = cacheFile();
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return new Dictionary(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(LOG_TAG, "readCache: " + e.getMessage());
            return null;
        }
    }

    private File cacheFile() {
        // Relies on VelnovexApp.onCreate having run, since it takes the app context from there.
        return new File(VelnovexApp.getAppContext().getFilesDir(), CACHE_FILE);
    }

    private void sendBroadcast(String action) {
        Context context = VelnovexApp.getAppContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
