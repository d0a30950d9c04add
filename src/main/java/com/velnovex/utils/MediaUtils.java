/*
 * Helpers for routing media-button presses. They decide which key codes count as media buttons and
 * fold play and pause into play/pause. They also list apps whose receivers accept
 * ACTION_MEDIA_BUTTON, minus those hidden in default shared preferences, and deliver a synthetic
 * down-then-up key press to one chosen receiver. Receivers are identified by their class name, the
 * same ID matched against the hidden-apps list.
 */
package com.velnovex.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaUtils {

    public static final String TAG = "MediaButtonRouter";
    /**
     * Minimum SDK level at which isHandlingThroughSoleReceiver returns true.
     */
    public static final int ICS_API_LEVEL = 14;

    public static final String INTENT_ACTION_VIEW_MEDIA_BUTTON_LIST = "com.harleensahni.android.VIEW_MEDIA_LIST";
    public static final String INTENT_ACTION_VIEW_MEDIA_LIST_KEYPRESS = "com.harleensahni.android.VIEW_MEDIA_LIST_KEYPRESS";

    public static final String DISABLE_TTS = "disable_tts";
    public static final String ENABLED_PREF_KEY = "enable_receiver";
    public static final String LAST_MEDIA_BUTTON_RECEIVER = "last_media_button_receiver";
    public static final String TIMEOUT_KEY = "timeout";
    public static final String CONFIRM_ACTION_PREF_KEY = "confirm_action";
    /**
     * Preference holding a comma-separated list of receiver IDs, as produced by
     * getMediaReceiverUniqueID, that getMediaReceivers drops when filterHidden is set.
     */
    public static final String HIDDEN_APPS_KEY = "hidden_apps";
    public static final String CONSERVATIVE_PREF_KEY = "conservative";
    public static final String INTRO_SHOWN_KEY = "intro_shown";

    // Key codes for the media play and pause keys, as defined in KeyEvent.
    public static final int KEYCODE_MEDIA_PLAY = 0x7e;
    public static final int KEYCODE_MEDIA_PAUSE = 0x7f;

    public static ArrayList<String> supportedMusicSources;

    /**
     * Not instantiable; every member is static.
     */
    private MediaUtils() {}

    /**
     * Utility method to check if a key coming from an intent is a media button.
     *
     * @param keyCode key code from the intent
     * @return true if the key code is for a supported media button
     */
    public static boolean isMediaButton(int keyCode) {
    	// Play and pause are compared through the local constants above; the headset hook key also
    	// counts as a media button.
    	return keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
    			|| keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
    			|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
    			|| keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
    			|| keyCode == KeyEvent.KEYCODE_MEDIA_REWIND 
    			|| keyCode == KeyEvent.KEYCODE_MEDIA_STOP
    			|| keyCode == KEYCODE_MEDIA_PLAY
    			|| keyCode == KEYCODE_MEDIA_PAUSE
    			|| keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
    }

    /**
     * Sends a key press (down and up events) as ordered broadcasts to a specific
     * component, optionally launching the corresponding app first.
     *
     * @param context context used to launch the app and send the broadcasts.
     * @param selectedReceiver componentName of the component to launch the intent against.
     * @param launch Should the corresponding app be launched first (if possible).
     * @param keyCode key code to use for the intent.
     * @param cleanUpReceiver result receiver for the ordered broadcasts.
     */
    public static void forwardKeyCodeToComponent(Context context, final ComponentName selectedReceiver, boolean launch, int keyCode, BroadcastReceiver cleanUpReceiver) {
        Intent mediaButtonDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Down and up events carry the same uptime timestamps and a zero repeat count.
        KeyEvent downKe = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        KeyEvent.ACTION_DOWN, keyCode, 0);
        mediaButtonDownIntent.putExtra(Intent.EXTRA_KEY_EVENT, downKe);
        Intent mediaButtonUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent upKe = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                KeyEvent.ACTION_UP, keyCode, 0);
        mediaButtonUpIntent.putExtra(Intent.EXTRA_KEY_EVENT, upKe);
        // Setting the component aims both intents at selectedReceiver alone rather than at every
        // media-button receiver.
        mediaButtonDownIntent.setComponent(selectedReceiver);
        mediaButtonUpIntent.setComponent(selectedReceiver);

        // The launcher activity is started before the key is sent; packages without a launch
        // intent are skipped and still get the key.
        if (launch) {
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(selectedReceiver.getPackageName());
            if (launchIntent != null) {
                context.startActivity(launchIntent);
            }
        }

        // Down is broadcast before up so the receiver sees a full press. cleanUpReceiver is the
        // final receiver of each ordered broadcast, which starts from RESULT_OK with no data or
        // extras.
        context.sendOrderedBroadcast(mediaButtonDownIntent, null, cleanUpReceiver, null, Activity.RESULT_OK, null, null);
        context.sendOrderedBroadcast(mediaButtonUpIntent, null, cleanUpReceiver, null, Activity.RESULT_OK, null, null);

    }

    /**
     * Gets a list of ResolveInfo instances that can be launched to handle this intent.
     *
     * @param packageManager package manager
     * @return a list of ResolveInfo instances that can be launched to handled this
     *         intent
     */
    public static List<ResolveInfo> getMediaReceivers(PackageManager packageManager,
                                                      boolean filterHidden, Context context) {
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Returns every broadcast receiver declared for ACTION_MEDIA_BUTTON, with the matched
        // filter attached because of GET_RESOLVED_FILTER.
        List<ResolveInfo> mediaReceivers = packageManager.queryBroadcastReceivers(mediaButtonIntent, PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);

        if (filterHidden) {
            String hiddenAppsString = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(MediaUtils.HIDDEN_APPS_KEY, "");
            // With nothing saved, the string is empty and split yields a single empty ID;
            // "a.B,c.D" yields a.B and c.D.
            List<String> hiddenIds = Arrays.asList(hiddenAppsString.split(","));

            // Walks from the end so removing index i does not shift entries still to be checked.
            for (int i = mediaReceivers.size() - 1; i >= 0; i--) {
                ResolveInfo mediaReceiverResolveInfo = mediaReceivers.get(i);
                if (hiddenIds.contains(getMediaReceiverUniqueID(mediaReceiverResolveInfo, packageManager))) {
                    mediaReceivers.remove(i);
                }
            }
        }

        return mediaReceivers;
    }

    public static String getMediaReceiverUniqueID(ResolveInfo resolveInfo, PackageManager packageManager) {
        // Only the receiver's class name is used and packageManager is ignored, so receivers in
        // different packages with the same class name share one ID.
        return resolveInfo.activityInfo.name;
    }

    /**
     * Gets an app name to display when launching a specific resolve info.
     * @param resolveInfo resolve info.
     * @param packageManager PackageManager to run query against.
     * @return the app name.
     */
    public static String getAppName(ResolveInfo resolveInfo, PackageManager packageManager) {
        // Shows the owning application's label, not the receiver's own label.
        return resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString();
    }

    public static Drawable getAppIcon(ResolveInfo resolveInfo, PackageManager packageManager) {
        // A null resolve info or activity info yields null instead of an icon.
        return resolveInfo != null && resolveInfo.activityInfo != null 
                ? packageManager.getApplicationIcon(resolveInfo.activityInfo.applicationInfo) 
                : null;
    }
    /**
     * Play and pause key codes are converted to play_pause.
     * @param keyEvent the key event we want to know about.
     * @return the adjusted key code to use.
     */
    public static int getAdjustedKeyCode(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();

        // For example, 0x7e or 0x7f become KEYCODE_MEDIA_PLAY_PAUSE; other codes pass through
        // unchanged.
        if (keyCode == KEYCODE_MEDIA_PLAY || keyCode == KEYCODE_MEDIA_PAUSE) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        }
        return keyCode;
    }

    /**
     * @return true if the API level is at least ICS_API_LEVEL.
     */
    public static boolean isHandlingThroughSoleReceiver() {
        // Compares the running SDK level with 14, ICS_API_LEVEL.
        return android.os.Build.VERSION.SDK_INT >= ICS_API_LEVEL;
    }


}
