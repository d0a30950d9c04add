/*
 * Hosts the app's main screen and ties the lighting SDK's sleep and wake to the screen and app
 * lifecycle. Screen-off broadcasts and leaving the app put the master manager into sleep mode and
 * record a timestamp. onResume uses that timestamp, the setup flag and the network state to decide
 * whether to reload the configuration from the cloud; a one-shot local receiver then starts the
 * master when the load finishes. Push messages carry a verb plus a bulb or group id and are turned
 * into SDK light commands, waking the SDK in the background first if it is not connected.
 */
package com.velnovex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.velnovex.models.RequestCode;
import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.manager.AccountManager;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.manager.MusicManager;
import com.velnovex.manager.ParseManager;
import com.velnovex.manager.ReachabilityManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.utils.ColorConversion;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseACBActivity {
    private static final String LOG_TAG = "MainActivity";
    /**
     * Holds the most recently created instance; it is assigned in onCreate so that other code can
     * reach the activity through the static accessor.
     */
    private static MainActivity sharedActivity;

    public static MainActivity sharedActivity() {
        return sharedActivity;
    }

    /**
     * Callback for a single pending startActivityWithResultHandler call; onActivityResult invokes
     * it once and then drops it.
     */
    public interface ActivityResultHandler {
        void handleResult(int requestCode, int resultCode, Intent data);
    }

    private Handler handler = new Handler();

    private ActivityResultHandler activityResultHandler;
    /**
     * Time the screen went off or the user left the app, in epoch milliseconds; 0 means nothing is
     * pending, and onResume reads it and resets it.
     */
    private long backgroundTime = 0;
    private boolean isDeviceActive = false;

    private boolean realtimeObserversSet = false;
    private boolean initialCloudLoadDone = false; // Indicates whether loading config from cloud after launch is done.

    private MainActivity.CustomPushReceiver myCustomPushReceiver = new MainActivity.CustomPushReceiver();
    private MainActivity.sleepTracerReceiver msleepTracerReceiver = new MainActivity.sleepTracerReceiver();

    private void unregisterLoadReceiver() {
        if(broadcastReceiverForConfigLoad != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverForConfigLoad);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        // Screen-off sends the SDK to sleep and records the time, while screen-on only wakes it,
        // so the elapsed time is measured later in onResume.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                prepareForUserInactivity();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                prepareForUserActivity();
            }
        }
    };

    /**
     * This broadcast receiver handles the configuration-loaded-from-cloud intent which is sent after
     * {@link com.velnovex.manager.ConfigManager#loadConfiguration()} completes.
     * It marks the initial cloud load as done and starts the local Velnovex master once,
     * if the SDK is not connected yet.
     */
    private BroadcastReceiver broadcastReceiverForConfigLoad = new BroadcastReceiver() {
        private boolean firstRun = true;

        // This receiver is registered only in onResume, just before loadConfiguration, and
        // unregisters itself on the first matching broadcast, so each refresh is handled once;
        // firstRun stays false afterwards, so the master is started here at most once per activity
        // instance.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD")) {
                initialCloudLoadDone = true;
                unregisterLoadReceiver();
                VelnovexDialog.dismissDialog(R.id.Dialog_Config_Load);
                if (firstRun && !VelnovexSDK.sharedManager().isSDKConnected()) {
                    VelnovexMasterManager.sharedManager().start(MainActivity.this);
                    firstRun = false;
                }
            }
        }
    };

    /**
     * Fires when the user leaves the app, for example by pressing Home; this takes the same sleep
     * path as screen-off, so onResume can later measure how long the app was away.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        prepareForUserInactivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedActivity = this;

        // All three receivers share this screen on/off filter, and each one registered here is
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(broadcastReceiver, intentFilter);
        registerReceiver(msleepTracerReceiver, intentFilter);
        registerReceiver(myCustomPushReceiver, intentFilter);
        Boolean firstRunDone = SharedPrefManager.sharedManager().getSharedDataBoolean("FIRST_RUN_DONE_PREF");
        // On the first launch the landing flow runs and its result, handled under
        // RequestCode.LANDING in onActivityResult, sets the flag and chooses the first menu; later
        // launches open the groups menu straight away.
        if (!firstRunDone) {
            // Launch landers for the first time.
            Intent intent = new Intent(this, LandingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

            startActivityForResult(intent, RequestCode.LANDING);
        } else {
            onLeftMenuClicked(Constants.LEFTMENU_GROUPS);
        }


        try {
            // Runs "logcat -c", which clears the device log buffer; if the process cannot be
            // started, the error is only printed.
            Runtime.getRuntime().exec("logcat -c ");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Wakes the SDK on every start, which is the counterpart of the sleep entered on
        // screen-off or when leaving the app.
        prepareForUserActivity();

        // init music service
        MusicManager.sharedManager().init();

        // check if we have new splash content
        NewSplashActivity.checkForNewSplashContent(new NewSplashActivity.NewSplashCheckCallback() {
            @Override
            public void newSplashCheckFinished(boolean showSplash) {
                if (showSplash) {
                    // The splash screen opens one second after the check reports new content,
                    // posted on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent in = new Intent(getApplicationContext(), NewSplashActivity.class);
                            MainActivity.this.startActivity(in);
                        }
                    }, 1000);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Music is released only when the activity is really finishing, so a stop caused by going
        // to the background keeps it alive.
        if (isFinishing()) {
            MusicManager.sharedManager().release();
        }
    }

    /**
     * Collects every known device MAC, asks the SDK to reach them in the background, and blinks
     * whatever it returns red, with 0.3f and 3 passed to blinkWithColor.
     */
    private void testScanInBackground() {

        ArrayList<Velnovex> allVelnovex = GroupManager.sharedManager().allIlumis();
        ArrayList<byte[]> macArray = new ArrayList<>();

        for (Velnovex temp : allVelnovex) {
            macArray.add(temp.getMacAddress());
        }

        VelnovexSDK.sharedManager().tryReachAtBackground(macArray, new GetBytesCallBack() {
            @Override
            public void Run(boolean Success, byte[] result) {

                VelnovexSDK.sharedManager().blinkWithColor(result, VelnovexSDK.VELNOVEX_RED, 0.3f, 3);
            }
        });
    }

    /**
     * backgroundTime is stamped before the master sleeps, so onResume can tell how long the app
     * was inactive.
     */
    private void prepareForUserInactivity() {
        backgroundTime = System.currentTimeMillis();
        VelnovexMasterManager.sharedManager().enterSleepMode();
    }

    private void prepareForUserActivity() {
        VelnovexMasterManager.sharedManager().exitSleepMode();
    }

    /*
    * #velnovex cloud
    * Set Proxy count based on # of active accounts and #of ilumis
    * */
    public void setMaxProxyAmount(DataSnapshot devices) {

        // With no active-device list, or an empty one, this device gets the full maximum number of
        // connections.
        if (devices == null || (devices != null && !devices.hasChildren())) {
            VelnovexSDK.sharedManager().setProxyAmount(VelnovexMasterManager.sharedManager().getMaxConnectionAllowed());
            if (isDeviceActive) {
            }
        } else {
            float activeDeviceCount = devices.getChildrenCount();
            // With two or more active devices, the lights are split among them. For example, 7
            // lights over 3 devices gives 2.33, and the leftover 7 % 3 = 1 adds 1 for the
            // configuration owner, so the owner gets (int) 3.33 = 3 and the others get 2.
            if (activeDeviceCount > 1) {
                float velnovexCount = VelnovexMasterManager.sharedManager().velnovexCount();
                float maxProxyCount = velnovexCount / activeDeviceCount;

                //If proxy count is below one, 1
                if (maxProxyCount < 1) {
                    // For example, 2 lights over 3 devices gives 0.67, which is raised to 1; the
                    // leftover 2 % 3 = 2 still gives the owner 2.
                    maxProxyCount = 1.0f;
                }
                // If the proxy count exceeds standard count then assign staandard count of device
                else if (maxProxyCount > VelnovexMasterManager.sharedManager().getMaxConnectionAllowed())
                    maxProxyCount = VelnovexMasterManager.sharedManager().getMaxConnectionAllowed();

                // If there is left over ilumis
                float velnovexLeftOverCount = velnovexCount % activeDeviceCount;
                // The extra slot is added after the upper clamp, so the owner can end up one above
                // getMaxConnectionAllowed.
                if (velnovexLeftOverCount > 0) {
                    // If this device is primary then update proxy count by 1
                    if (ConfigManager.sharedManager().getConfiguration().getiLumiConfigOwner().getObjectId()
                            .equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                        maxProxyCount = maxProxyCount + 1;
                    }
                }
                // The float is truncated by the cast, and sharedAccount records that the account
                // spans several active devices.
                VelnovexSDK.sharedManager().setProxyAmount((int) maxProxyCount);
                ConfigManager.sharedManager().sharedAccount = true;
            } else {
                // Exactly one active device keeps the full maximum and clears the shared-account
                // flag.
                VelnovexSDK.sharedManager().setProxyAmount(VelnovexMasterManager.sharedManager().getMaxConnectionAllowed());
                ConfigManager.sharedManager().sharedAccount = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // enable handling of invites
        Intent intent = getIntent();
        // An ACTION_VIEW launch carries an invite id in its "invite" query parameter, which is
        // passed to the account manager; if the parameter is absent, getQueryParameter yields
        // null.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String val = uri.getQueryParameter("invite");
                AccountManager.sharedManager().handleOpenInviteWithInviteID(val);

                Log.d("INTENT_REC", "val = " + val);
            }
        }

        // check if there is any devices was added to devices data manager class, for some reason
        if (GroupManager.sharedManager().allIlumis().size() > 0) {
            SharedPrefManager.sharedManager().setSharedData("SETUP_DONE_KEY", true);

        }

        Boolean setUpDone = SharedPrefManager.sharedManager().getSharedDataBoolean("SETUP_DONE_KEY");
        long timeDifference = 0;

        // Measure time amount between screen ON/OFF to avoid
        // 'mass' data refreshing if there is too few time passed from switching off the screen
        if (backgroundTime > 0) {
            timeDifference = System.currentTimeMillis() - backgroundTime;
            backgroundTime = 0;
        }

        // The cloud path needs setup done, network reachability, a valid session and no load
        // already running; if any of these is missing, the else branch loads the configuration
        // without waiting for a broadcast.
        if (setUpDone && ReachabilityManager.checkReachability() && ParseManager.sharedManager().isUserSessionValid() &&
                !ConfigManager.sharedManager().loadingCloudData) {

            // Short absences skip the reload once the first cloud load has finished; the receiver
            // is registered before loadConfiguration so its completion broadcast is not missed.
            if (timeDifference > Constants.TIME_FOR_CONFIG_REFERSH || !initialCloudLoadDone) { //work around to avoid very frequent data set changes
                LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiverForConfigLoad,
                        new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD"));
                ConfigManager.sharedManager().loadConfiguration();

            }
        } else {
            // When setup is done the master starts directly here, because no load-complete
            // broadcast will be received to start it.
            ConfigManager.sharedManager().loadConfiguration();

            if (setUpDone)
                VelnovexMasterManager.sharedManager().start(this);

            // alert user that phone's Bluetooth hardware should be enabled in order to work with devices
            if (!VelnovexSDK.sharedManager().isBluetoothEnabled()) {
                VelnovexMasterManager.sharedManager().showBluetoothAlert();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the same receivers registered in onCreate, plus the config-load receiver,
        // before the BLE connection is closed.
        unregisterLoadReceiver();
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(msleepTracerReceiver);
        unregisterReceiver(myCustomPushReceiver);

        VelnovexSDK.sharedManager().closeBLE();
    }

    /**
     * Only one handler is kept: a second call before the result arrives replaces the first, and
     * the handler receives whatever request code comes back next.
     */
    public void startActivityWithResultHandler(Intent intent, ActivityResultHandler handler, int request_code) {
        activityResultHandler = handler;
        startActivityForResult(intent, request_code);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account manager's callback manager gets the first chance at every result; when it
        // reports the result as consumed, no further handling happens.
        if (AccountManager.sharedManager().getCallbackManager().onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // A stored handler takes every result, including LANDING, and is cleared after one use.
        if (activityResultHandler != null) {
            activityResultHandler.handleResult(requestCode, resultCode, data);
            activityResultHandler = null;
        } else {

            switch (requestCode) {
                case RequestCode.LANDING:

                    // Marks the first run as done, then opens the groups menu if devices already
                    // exist, or the add-device menu otherwise.
                    SharedPrefManager.sharedManager().setSharedData("FIRST_RUN_DONE_PREF", true);
                    // After first run navugate to devices sleep activity.
                    if ( VelnovexMasterManager.sharedManager().velnovexCount() > 0) {
                        onLeftMenuClicked(Constants.LEFTMENU_GROUPS);
                    } else {
                        onLeftMenuClicked(Constants.LEFTMENU_ADD_VELNOVEX);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static class sleepTracerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each action matched here only logs; with the screen on/off filter used at
            // registration in onCreate, those are the actions this receiver is given.
            String action = intent.getAction();
            if (action.equals("com.urbandroid.sleep.alarmclock.ALARM_ALERT_START")) {//alarm started
                Log.d("SleepTrack", " action = " + action);
            } else if (action.equals("com.urbandroid.sleep.alarmclock.ALARM_ALERT_DISMISS")) // alarm dismiss
            {
                Log.d("SleepTrack", " action = " + action);
            } else if (action.equals("com.urbandroid.sleep.alarmclock.SLEEP_TRACKING_STARTED")) {
                // sleep tracking started (alarm not necessarily fired)
                Log.d("SleepTrack", " action = " + action);
            } else if (action.equals("com.urbandroid.sleep.alarmclock.SLEEP_TRACKING_STOPPED")) {
                // sleep tracking stopped (alarm not necessarily dismissed)
                Log.d("SleepTrack", " action = " + action);
            } else if (action.equals("com.urbandroid.sleep.alarmclock.ALARM_SNOOZE_CLICKED_ACTION")) {
                Log.d("SleepTrack", " action = " + action);
                // alarm snoozed
            } else if (action.equals("com.urbandroid.sleep.alarmclock.TIME_TO_BED_ALARM_ALERT")) {
                Log.d("SleepTrack", " action = " + action);
                // Bed time alarm started;
            } else if (action.equals("com.urbandroid.sleep.alarmclock.AUTO_START_SLEEP_TRACK")) {
                Log.d("SleepTrack", " action = " + action);
                // auto start of sleep track with pause start (towards alarm)
            } else if (action.equals("com.urbandroid.sleep.ACTION_LULLABY_STOP_PLAYBACK")) {
                // used for example with Sleep as Android - Llullaby feature
                Log.d("SleepTrack", " action = " + action);
            }
        }
    }

    /**
     * Turns push payloads into light commands; the JSON sits in the "com.parse.Data" extra, and
     * parsePushJson does the dispatch.
     */
    public static class CustomPushReceiver extends ParsePushBroadcastReceiver {

        private final String TAG = CustomPushReceiver.class.getSimpleName();
        private Intent parseIntent;

        @Override
        protected void onPushReceive(Context context, Intent intent) {
            super.onPushReceive(context, intent);

            if (intent == null) return;
            try {
                // A payload that is not valid JSON is only logged and dropped.
                JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
                Log.e(TAG, "Push received: " + json);
                parseIntent = intent;
                parsePushJson(context, json);
            } catch (JSONException e) {
                Log.e(TAG, "Push message json exception: " + e.getMessage());
            }
        }

        private void showNotificationMessage(Context context, String title, String message, Intent intent) {
        }

        /**
         * Applies verb to one bulb or to groups. The color is a hex string without "#", so for
         * example "FF0000" is parsed as #FF0000 at brightness 1.0; without a color, or with one
         * that fails to parse, the color stays white.
         */
        private void IFTTTAction(int bulbID, int groupID, final String color, String verb) {

            VelnovexSDK.VelnovexColor velnovexColor = VelnovexSDK.VELNOVEX_WHITE;
            if (color != null) {
                try {
                    velnovexColor = ColorConversion.apiColorFromAndroidColorWithBrightness(Color.parseColor("#" + color), 1.0f);
                    Log.e(TAG, "IFTTT color = " + Color.parseColor("#" + color));
                    Log.e(TAG, "velnovexColor =  Color: " + velnovexColor.Red + "|" + velnovexColor.Green + "|" + velnovexColor.Blue + "|" + velnovexColor.White + "|" + velnovexColor.Brightness);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Incorrect color value string " + e.getMessage());
                }
            }

            // A positive bulb id takes precedence over any group id; only the first device whose
            // node id matches is acted on.
            if (bulbID > 0) { //if only bulb control - not group
                for (Velnovex i : GroupManager.sharedManager().allIlumis()) {
                    if (i.getNodeId() == bulbID) {

                        if (verb.equals("lights_on")) { //NOTE: had to be  verb.equals... instead simple: verb=="lights..." because we have different object's address in verb and string value
                            if (color == null)
                                VelnovexSDK.sharedManager().turnOn(i.getMacAddress());
                            else
                                VelnovexSDK.sharedManager().setColor(i.getMacAddress(), velnovexColor);
                        } else if (verb.equals("lights_off")) {
                            VelnovexSDK.sharedManager().turnOff(i.getMacAddress());
                        } else if (verb.equals("blink_lights")) {
                            // Blinking with no color sent uses the bulb's own current color.
                            if (color == null) {
                                velnovexColor = ColorConversion.apiColorFromAndroidColorWithBrightness(i.getColor(), 1.0f);
                            }
                            VelnovexSDK.sharedManager().blinkWithColor(i.getMacAddress(), velnovexColor, 0.5f, 3);
                        }
                        break;
                    }
                }
            } else if (groupID > 0) { //bulb id == 0 when sending group id
                for (Group g : GroupManager.sharedManager().getGroups()) { //NOTE: probably we should use Group object and provide group id (set zero if need all)


                    // Group id 65535 applies the verb to every group, and any other value applies
                    // it only to the group whose id matches.
                    if (g.velnoVexGroupID == groupID || groupID == 65535) { //if group - send action only to it, if group id is 65535 - for all groups
                        if (verb.equals("lights_on")) {
                            if (color == null)
                                VelnovexSDK.sharedManager().turnOnGroup(g.velnoVexGroupID);
                            else
                                VelnovexSDK.sharedManager().setColor(velnovexColor, g.velnoVexGroupID);
                        } else if (verb.equals("lights_off")) {
                            VelnovexSDK.sharedManager().turnOffGroup(g.velnoVexGroupID);
                        } else if (verb.equals("blink_lights")) {
                            // With no color sent, velnovexColor is reassigned for each group, so
                            // each group blinks in its own color.
                            if (color == null)
                                velnovexColor = ColorConversion.apiColorFromAndroidColorWithBrightness(g.getColor(), 1.0f);
                            VelnovexSDK.sharedManager().blinkWithColor(velnovexColor, 0.5f, 3, g.velnoVexGroupID);
                        }
                    }
                }
            }
        }

        private void parsePushJson(Context context, JSONObject json) {
            String verb;
            // These defaults make a missing bulb or group key parse as 0, meaning none.
            String bulb_str = "0"; //init as zero to prevent crash when no bulb
            String group_str = "0"; //init as zero to prevent crash when no group
            String color = null;

            try {
                // The verb is required; a payload without it is dropped before any id is read.
                verb = json.getString("verb");
            } catch (JSONException e) {
                Log.d(TAG, "Push message json exception: " + e.getMessage());
                return;
            }

            try {
                bulb_str = json.getString("bulb");
            } catch (JSONException e) {
                Log.d(TAG, "Push message json exception: " + e.getMessage());
            }

            try {
                group_str = json.getString("group");
            } catch (JSONException e) {
                Log.d(TAG, "Push message json exception: " + e.getMessage());
            }

            int bulbID = Integer.parseInt(bulb_str);
            int groupID = Integer.parseInt(group_str);

            // With neither id set there is no target, so the push is ignored and color is never
            // read.
            if (bulbID == 0 && groupID == 0) //if no bulb id and group id found - return and nothing will happen
                return;

            if (bulbID != 0 || groupID != 0) { //if bulb or group id different to zero

                try {
                    color = json.getString("color");
                } catch (JSONException e) {
                    Log.d(TAG, "Push message json exception: " + e.getMessage());
                }

                // A connected SDK acts at once. Otherwise the network key is loaded from the
                // cached configuration if it is still 0, every known device is reached in the
                // background, and only then is the action run and the SDK put back to sleep.
                if (VelnovexSDK.sharedManager().isSDKConnected())
                    IFTTTAction(bulbID, groupID, color, verb);
                else {
                    // when App is not running we can get the Network Key from present Configuration.
                    if (VelnovexSDK.sharedManager().getNetworkKey() == 0) {
                        Log.d(TAG, "Load network key for IFTTT when App is not running");
                        ConfigManager.sharedManager().loadConfigFromCache();
                    }

                    ArrayList<Velnovex> allVelnovex = GroupManager.sharedManager().allIlumis();
                    ArrayList<byte[]> macArray = new ArrayList<>();

                    for (Velnovex temp : allVelnovex) {
                        macArray.add(temp.getMacAddress());
                    }

                    // The color is copied into a final local variable because it is reassigned
                    // above and the callback can capture only effectively final locals.
                    final String finalColor = color; //new variable to use this variable in callBack function
                    VelnovexSDK.sharedManager().tryReachAtBackground(macArray, new GetBytesCallBack() {
                        @Override
                        public void Run(boolean Success, byte[] result) {
                            IFTTTAction(bulbID, groupID, finalColor, verb);
                            Log.d(TAG, "After IFTTT put sdk in sleep");
                            VelnovexMasterManager.sharedManager().enterSleepMode();
                        }
                    });
                }
            }
        }
    }
}
