/*
 * Sends Parse push broadcasts carrying com.parse.Data JSON to a running MainActivity and reads the
 * result off two StandInLight devices. setUp resets the app's singletons by reflection and
 * commissions one light per group. It hands the matching Group models to GroupManager and only
 * then builds MainActivity, so the activity starts with both lights known. Each push idles the
 * looper three seconds so the command reaches the light before the asserts read on, mode and
 * color.
 */
package com.velnovex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.velnovex.Constants;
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
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Remote control (IFTTT): a Parse push with com.parse.Data {verb, bulb or group, color} reaches
 * MainActivity's push receiver and drives the lights, connected or asleep.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private static final int KEY = 0x2A001234;
    private static final int GROUP_A = 0xA001;
    private static final int GROUP_B = 0xA002;

    private StandInLight lightA;
    private StandInLight lightB;

    @Before
    public void setUp() throws Exception {
        // the app's singletons outlive a test: each test starts them afresh, with no light connected
        VelnovexBLEDevice.sharedManager().closeAllConnection();
        // Clears every static, non-final field whose type is the class itself, plus last_velnovex
        // and bleWriteBlockCount. Int fields are set to 0 and all others to null, so each of these
        // singletons starts empty in this test.
        for (String singleton : new String[]{"com.velnovex.sdk.VelnovexBLEDevice", "com.velnovex.sdk.VelnovexSDK",
                "com.velnovex.manager.VelnovexMasterManager", "com.velnovex.manager.ConfigManager",
                "android.support.v4.content.LocalBroadcastManager"}) {
            Class<?> type = Class.forName(singleton);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && (field.getType() == type || field.getName().equals("last_velnovex") || field.getName().equals("bleWriteBlockCount"))) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == int.class ? (Object) 0 : null);
                }
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SharedPrefManager.sharedManager().setSharedData(Constants.FIRST_RUN_DONE_PREF, true);
        SharedPrefManager.sharedManager().setSharedData(Constants.ILUMIGLOBALNETWORKKEY, KEY);

        ArrayList<Group> groups = new ArrayList<Group>();
        lightA = addLight(groups, "C0:FF:EE:00:00:01", 0x101, GROUP_A);
        lightB = addLight(groups, "C0:FF:EE:00:00:02", 0x102, GROUP_B);
        // The groups are set before MainActivity is built below, so it finds them at start.
        GroupManager.sharedManager().setGroups(groups);

        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    /**
     * Each light gets its own node id and its own group, so group pushes and bulb pushes can be
     * told apart. The model bulb copies the light's MAC address and node id so commands for it
     * address that light.
     */
    private static StandInLight addLight(ArrayList<Group> groups, String address, int node, int groupId) {
        StandInLight light = new StandInLight(address);
        light.commission(KEY, node, groupId);
        StandInLight.bringIntoRange(light);
        Group group = new Group();
        group.velnoVexGroupID = groupId;
        group.setDefaultColor(0xFFFFFFFF, 1f);
        Velnovex bulb = new Velnovex();
        bulb.setMacAddress(light.macAddress);
        bulb.setNodeId(node);
        bulb.setDefaultColor(0xFFFFFFFF, 1f);
        group.addVelnovex(0, bulb);
        groups.add(group);
        return light;
    }

    @After
    public void tearDown() {
        StandInLight.removeAll();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private static void push(String data) {
        // The broadcast goes through the application, and the looper is then idled so
        // MainActivity's receiver and the light writes can finish.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data));
        idle();
    }

    @Test
    public void aPushDrivesALightAGroupAndAllGroupsWhileConnected() {
        assertTrue(lightA.isConnected() || lightB.isConnected());
        // Turning group A off must leave light B on, which shows that the group id picks out
        // lights.
        push("{\"verb\":\"lights_off\",\"group\":\"" + GROUP_A + "\"}");
        assertFalse(lightA.on);
        assertTrue(lightB.on);

        // 0x101 is lightA's node id, so this bulb push reaches only it.
        push("{\"verb\":\"lights_on\",\"bulb\":\"" + 0x101 + "\"}");
        assertTrue(lightA.on);

        // Group 65535 reaches both lights. The color "00FF00" gives 0, 255, 0 in the first three
        // entries, one entry per hex pair.
        push("{\"verb\":\"lights_on\",\"group\":\"65535\",\"color\":\"00FF00\"}");
        assertArrayEquals(new int[]{0, 255, 0, 0, 255}, lightA.color);
        assertArrayEquals(new int[]{0, 255, 0, 0, 255}, lightB.color);

        push("{\"verb\":\"lights_on\",\"bulb\":\"" + 0x102 + "\",\"color\":\"FF0000\"}");
        assertArrayEquals(new int[]{255, 0, 0, 0, 255}, lightB.color);
        // Setting light B red leaves A's earlier green in place.
        assertArrayEquals(new int[]{0, 255, 0, 0, 255}, lightA.color);
    }

    @Test
    public void aPushWakesTheLightsWhileAsleepAndLetsThemSleepAgain() {
        VelnovexMasterManager.sharedManager().enterSleepMode();
        // Idling one second past DELAY_TILL_SLEEP lets the delayed sleep run, so the SDK is
        // disconnected before the push arrives.
        ShadowLooper.idleMainLooper(Constants.DELAY_TILL_SLEEP + 1000, TimeUnit.MILLISECONDS);
        assertFalse(VelnovexSDK.sharedManager().isSDKConnected());

        push("{\"verb\":\"blink_lights\",\"bulb\":\"" + 0x102 + "\",\"color\":\"0000FF\"}");
        // The push still reaches B while asleep: B blinks in blue, while A stays in "color" mode.
        assertEquals("blink", lightB.mode);
        assertArrayEquals(new int[]{0, 0, 255, 0, 255}, lightB.color);
        assertEquals("color", lightA.mode);

        // After the same delay again the SDK is disconnected, so waking for the push did not keep
        // the lights awake.
        ShadowLooper.idleMainLooper(Constants.DELAY_TILL_SLEEP + 1000, TimeUnit.MILLISECONDS);
        assertFalse(VelnovexSDK.sharedManager().isSDKConnected());
    }
}
