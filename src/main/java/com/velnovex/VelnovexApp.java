/*
 * Holds process-wide state for the rest of the app. onCreate records the application context and
 * pixel density, registers the Parse subclasses, picks the backend once, and then initializes the
 * scene, experience, swatch and extension managers with that context. Static helpers let any class
 * reach that context and the activity last passed to setMainActivity. They also let it post, delay
 * or cancel work on a Handler bound to the main looper.
 */
package com.velnovex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.parse.Parse;
import com.parse.ParseObject;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.manager.ExtensionsManager;
import com.velnovex.manager.SceneManager;
import com.velnovex.manager.SwatchManager;
import com.velnovex.models.ConfigInvite;
import com.velnovex.models.Configuration;
import com.velnovex.models.FirmwareModel;

import java.lang.ref.WeakReference;

/**
 * The application: keeps the application context and the activity in front, and runs work on the
 * main thread for the classes that have no view of their own.
 */
public class VelnovexApp extends Application {

    private static Context appContext;
    /**
     * Held weakly so a finished activity is not kept alive here; getMainActivity returns null once
     * it is collected or before any activity registers.
     */
    private static WeakReference<Activity> mainActivity = new WeakReference<>(null);
    /**
     * Bound to the main looper when the class loads, so posts made from any thread run on the UI
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static boolean parseInitialized;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Rounded to a whole factor, e.g. a density of 1.5 gives 2 and 2.75 gives 3.
        Constants.dip = Math.round(getResources().getDisplayMetrics().density);

        // Subclasses are registered before Parse.initialize so that queries return these model
        // types.
        ParseObject.registerSubclass(FirmwareModel.class);
        ParseObject.registerSubclass(Configuration.class);
        ParseObject.registerSubclass(ConfigInvite.class);
        // Parse keeps its state for the whole process and may be initialized only once
        if (!parseInitialized) {
            initializeParse(this);
            parseInitialized = true;
        }

        // the managers ConfigManager loads the configuration into
        SceneManager.sharedManager().init(appContext);
        ExperienceManager.sharedManager().init(appContext);
        SwatchManager.sharedManager().init(appContext);
        ExtensionsManager.sharedManager().init(appContext);
    }

    /**
     * Parse with the prod or the dev backend, as the "ProdBackend" preference says; until it is
     * set, BuildConfig.DEV_BACKEND decides.
     */
    static void initializeParse(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        // The first run stores the build's default; after that the stored flag wins, so a change
        // of backend survives restarts. The default of true passed to getBoolean is not reached,
        // because the key exists by then.
        if (!prefs.contains("ProdBackend"))
            prefs.edit().putBoolean("ProdBackend", !BuildConfig.DEV_BACKEND).apply();
        boolean prod = prefs.getBoolean("ProdBackend", true);
        Parse.initialize(new Parse.Configuration.Builder(context)
                .server(context.getString(prod ? R.string.parse_server_prod : R.string.parse_server_dev))
                .applicationId(context.getString(prod ? R.string.parse_app_id_prod : R.string.parse_app_id_dev))
                .clientKey(context.getString(prod ? R.string.parse_client_key_prod : R.string.parse_client_key_dev))
                .build());
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getMainActivity() {
        return mainActivity.get();
    }

    public static void setMainActivity(Activity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void runOnMainThread(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void cancelRunnable(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }
}
