package com.velnovex.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.velnovex.manager.SharedPrefManager;
import com.velnovex.sdk.StandInLight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * MainActivity's power handling: screen-off puts VelnovexMasterManager to sleep, start wakes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int NETWORK_KEY = 0x2A001234;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SharedPrefManager.sharedManager().setSharedData("FIRST_RUN_DONE_PREF", true);
        SharedPrefManager.sharedManager().setSharedData("SETUP_DONE_KEY", true);
    }

    @After
    public void tearDown() {
        StandInLight.removeAll();
    }

    @Test
    public void screenOffPutsTheManagerToSleepAndStartWakesIt() {
        StandInLight light = new StandInLight("C0:FF:EE:00:01:01");
        light.commission(NETWORK_KEY, 0x101, 0xA001);
        SharedPrefManager.sharedManager().setSharedData("velnoVexGlobalNetworkKey", NETWORK_KEY);
        StandInLight.bringIntoRange(light);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(light.isConnected());

        // sleep comes after Constants.DELAY_TILL_SLEEP (5 s), so a short screen-off keeps the lights
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(light.isConnected());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(light.isConnected());

        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(light.isConnected());
    }
}
