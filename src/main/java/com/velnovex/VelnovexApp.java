package com.velnovex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * The application: keeps the application context and the activity in front, and runs work on the
 * main thread for the classes that have no view of their own.
 */
public class VelnovexApp extends Application {

    private static Context appContext;
    private static WeakReference<Activity> mainActivity = new WeakReference<>(null);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Constants.dip = Math.round(getResources().getDisplayMetrics().density);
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
