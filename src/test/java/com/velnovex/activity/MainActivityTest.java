/*
 * Runs MainActivity under Robolectric with Bluetooth on and the first-run and setup flags set,
 * using StandInLight devices for the lights. One test traces the power cycle: it advances the main
 * looper in fixed steps and reads the light's connection after each. The other replays a first
 * run, from the landing result through the drawer. Time passes only when ShadowLooper is idled, so
 * every expectation about delays rests on the lengths passed to idleMainLooper.
 */
package com.velnovex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.fragment.SettingsFragment;
import com.velnovex.fragment.SetupFragment;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * MainActivity: its first screen after the first-run landing, the drawer, and its power handling
 * (screen-off puts VelnovexMasterManager to sleep, start wakes it).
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
        // Both flags are set before every build. The first-run test turns FIRST_RUN_DONE_PREF off
        // again to reach the landing screen.
        SharedPrefManager.sharedManager().setSharedData("FIRST_RUN_DONE_PREF", true);
        SharedPrefManager.sharedManager().setSharedData("SETUP_DONE_KEY", true);
    }

    @After
    public void tearDown() {
        // StandInLight keeps its lights through static state, so they are cleared after each test
        // and the next test won't find them in range.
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
        // At 4 s after screen-off the light is still connected. After 2 s more, 6 s in all and
        // past the 5 s delay, the link has dropped.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(light.isConnected());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(light.isConnected());

        // Going back through restart and start wakes the manager, and 2 s of looper time is given
        // for the reconnect.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(light.isConnected());
    }

    @Test
    public void firstRunLandsThenShowsAddVelnovexAndTheDrawerOpensItsScreens() {
        SharedPrefManager.sharedManager().setSharedData("FIRST_RUN_DONE_PREF", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ShadowActivity.IntentForResult landing = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LandingActivity.class.getName(), landing.intent.getComponent().getClassName());
        // Even a cancelled landing result ends the first run, as the FIRST_RUN_DONE_PREF check
        // below confirms.
        shadowOf(main).receiveResult(landing.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // no lights yet: Add Velnovex
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_content) instanceof SetupFragment);
        assertTrue(SharedPrefManager.sharedManager().getSharedDataBoolean("FIRST_RUN_DONE_PREF"));

        // The home item opens the drawer, but the drawer slides in over time, so frames are drawn
        // before isSlidingMenuOpen is checked.
        shadowOf(main).clickMenuItem(android.R.id.home);
        drawFrames(main);
        assertTrue(main.isSlidingMenuOpen());
        View leftMenu = main.findViewById(R.id.left_drawer);
        // Drawer entries are found by tag, not id. Settings replaces the content fragment and
        // closes the drawer.
        leftMenu.findViewWithTag(Constants.LEFTMENU_SETTINGS).performClick();
        drawFrames(main);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_content) instanceof SettingsFragment);
        assertFalse(main.isSlidingMenuOpen());
    }

    /** The drawer slides as the screen is drawn, frame by frame. */
    private static void drawFrames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the view must already be laid out by setup().
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms come to 960 ms of looper time, and each frame is drawn so the slide
        // can advance.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }
}
