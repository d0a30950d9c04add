package com.velnovex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.velnovex.activity.MainActivity;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.StandInLight;
import com.velnovex.sdk.VelnovexBLEDevice;
import com.velnovex.sdk.VelnovexSDK;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * For tests through the screens: the app set up with one commissioned stand-in light in one
 * group, started at MainActivity.
 */
public class LitApp {
    /**
     * The same key is given to the light's commissioning and to the SDK.
     */
    public static final int KEY = 0x2A001234;
    public final StandInLight light = new StandInLight("C0:FF:EE:00:00:01");
    public final Group group = new Group();
    public MainActivity activity;
    public ActivityController<MainActivity> controller;

    public LitApp() throws Exception {
        // Clears whatever an earlier LitApp or test left in the static singletons before new state
        // is built on them.
        close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The node ID 0x101 and group ID 0xA001 here are the same values given to the bulb and the
        // group below.
        light.commission(KEY, 0x101, 0xA001);
        StandInLight.bringIntoRange(light);
        VelnovexSDK.sharedManager().setNetworkKey(KEY);
        group.velnoVexGroupID = 0xA001;
        group.setName("Living");
        Velnovex bulb = new Velnovex();
        bulb.setNodeId(0x101);
        bulb.setMacAddress(light.macAddress);
        group.addVelnovex(0, bulb);
        // Arrays.asList returns a fixed-size list, so it is wrapped in an ArrayList that the app
        // can add to or remove from.
        GroupManager.sharedManager().setGroups(new ArrayList<Group>(Arrays.asList(group)));
        SharedPrefManager.sharedManager().setSharedData("FIRST_RUN_DONE_PREF", true);
        SharedPrefManager.sharedManager().setSharedData("SETUP_DONE_KEY", true);
    }

    /**
     * Saves what the test set up as the configuration and starts the app on it.
     */
    public LitApp start() {
        // Runs before the activity is built, so the saved configuration already exists when
        // MainActivity starts.
        ConfigManager.sharedManager().saveConfigToCache();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Three seconds of simulated time let the activity's posted and delayed startup work run
        // before the test goes on.
        idle(3000);
        return this;
    }

    /**
     * Takes the lights away and drops the Bluetooth side's singletons, so that the next test
     * (this class's or another's) starts them afresh.
     */
    public static void close() throws Exception {
        StandInLight.removeAll();
        // Connections are closed while the instance still exists; the loop below then discards the
        // instance.
        VelnovexBLEDevice.sharedManager().closeAllConnection();
        for (Class<?> type : new Class<?>[]{VelnovexBLEDevice.class, VelnovexSDK.class, VelnovexMasterManager.class})
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && (field.getType() == type || field.getName().equals("last_velnovex"))) {
                    field.setAccessible(true);
                    field.set(null, null);
                } else if (field.getName().equals("bleWriteBlockCount")) {
                    field.setAccessible(true);
                    field.setInt(null, 0);
                }
    }

    public static void idle(long ms) {
        // Moves the main looper's simulated clock ms forward and runs every task due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
