/*
 * Puts the app into the state of a returning user before each subclass test runs, then launches
 * MainActivity. First it clears static state left by earlier tests: it resets singletons by
 * reflection and unregisters broadcast receivers owned by old screens. Then it grants permissions,
 * enables Bluetooth, stores the network key, commissions a StandInLight with the same key, node
 * and group, and registers a matching Group model. The group list must be set before MainActivity
 * is built so the first screen shows it. Subclasses drive the main looper and dialogs through
 * idle, idleUntil and answer.
 */
package com.velnovex.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.activity.MainActivity;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.manager.TutorialManager;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.StandInLight;
import com.velnovex.sdk.VelnovexBLEDevice;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app started as a user who set it up before starts it: permissions granted, Bluetooth on, one
 * group "Living room" holding one light, the stand-in light in range, MainActivity showing Groups.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class StartedWithALight {
    /**
     * Commissioned into the light and also stored as the app's network key, so the light and the
     * app share one key.
     */
    protected static final int KEY = 0x2A001234;
    /**
     * Used both as the group id commissioned into the light and as the Group model's id, so group
     * commands from the app address this light.
     */
    protected static final int GROUP = 0xA001;

    protected StandInLight light;
    protected Group group;
    protected Velnovex bulb;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // the app's singletons and static state outlive a test: each test starts them afresh,
        // as a new process would, with no light connected
        VelnovexBLEDevice.sharedManager().closeAllConnection();
        // Static fields reset by name, besides any field whose type is the class itself.
        List<String> state = Arrays.asList("last_velnovex", "bleWriteBlockCount", "lastClickTimeStamp");
        for (String singleton : new String[]{"com.velnovex.sdk.VelnovexBLEDevice", "com.velnovex.sdk.VelnovexSDK",
                "com.velnovex.manager.VelnovexMasterManager", "com.velnovex.manager.ConfigManager",
                "com.velnovex.adapter.ReorderExpandableListViewAdapter"}) {
            Class<?> type = Class.forName(singleton);
            for (Field field : type.getDeclaredFields()) {
                // Only static non-final fields are touched: either a singleton instance of the
                // class's own type, or one of the named counters and timestamps.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && (field.getType() == type || state.contains(field.getName()))) {
                    field.setAccessible(true);
                    // An int field gets 0, a long gets 0L, and anything else gets null. For
                    // example, bleWriteBlockCount, if an int, becomes 0, and a singleton field
                    // becomes null so its next sharedManager() call starts anew.
                    field.set(null, field.getType() == int.class ? (Object) 0 : field.getType() == long.class ? (Object) 0L : null);
                }
            }
        }
        // screens other tests left alive would still hear the app's broadcasts
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        // The keys are copied first because unregisterReceiver removes entries from the map being
        // walked.
        for (Object receiver : new ArrayList<Object>(((Map<?, ?>) receivers.get(broadcasts)).keySet())) {
            Class<?> owner = receiver.getClass().getEnclosingClass();
            // Only receivers declared inside a platform Fragment or a View are dropped; receivers
            // of other enclosing classes, and top-level ones with no enclosing class, stay
            // registered.
            if (owner != null && (android.app.Fragment.class.isAssignableFrom(owner) || View.class.isAssignableFrom(owner))) {
                broadcasts.unregisterReceiver((BroadcastReceiver) receiver);
            }
        }
        TutorialManager.groupsCount = 0;
        TutorialManager.colorWheelCount = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With first run marked done and the key stored, MainActivity starts as for a user who
        // finished setup.
        SharedPrefManager.sharedManager().setSharedData(Constants.FIRST_RUN_DONE_PREF, true);
        SharedPrefManager.sharedManager().setSharedData(Constants.ILUMIGLOBALNETWORKKEY, KEY);

        light = new StandInLight("C0:FF:EE:00:00:01");
        // Node 0x101 here must equal the model's node id set below.
        light.commission(KEY, 0x101, GROUP);
        StandInLight.bringIntoRange(light);
        group = new Group();
        group.velnoVexGroupID = GROUP;
        group.setName("Living room");
        group.setDefaultColor(0xFFFFFFFF, 1f);
        group.setColor(0xFF0000FF);
        bulb = new Velnovex();
        // The model is tied to the light by its MAC address.
        bulb.setMacAddress(light.macAddress);
        bulb.setNodeId(0x101);
        bulb.setName("Lamp");
        bulb.setDefaultColor(0xFFFFFFFF, 1f);
        group.addVelnovex(0, bulb);
        ArrayList<Group> groups = new ArrayList<Group>();
        groups.add(group);
        GroupManager.sharedManager().setGroups(groups);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the activity's start-up tasks run before a test begins.
        idle();
    }

    @After
    public void tearDown() {
        // Takes every light out of range, so the next test starts with none.
        StandInLight.removeAll();
    }

    protected static void idle() {
        // Runs everything due on the main looper within the next 3 seconds of looper time.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /** Lets the main thread run on, also while the app's own threads work, until done. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of idling plus a 20 ms sleep, about 2 s of real time. It does not
        // fail on timeout; the caller's assertions must catch that.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the other threads posted just before done turned true.
        idle();
    }

    protected static void answer(boolean ok) {
        // Expects a dialog to have been shown; clicks its OK button for true and its cancel button
        // for false.
        ShadowDialog.getLatestDialog().findViewById(ok ? R.id.basedialog_ok : R.id.basedialog_cancel).performClick();
        idle();
    }
}
