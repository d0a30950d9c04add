/*
 * Checks the what's-new flow that MainActivity starts against a StandInSplashServer. Each check
 * reads the server's update file; when its time is newer, the pages are downloaded and
 * NewSplashActivity is started with them. The server counts every path it serves. The tests use
 * those counts both to tell when a check has happened and to see which images were fetched.
 * Downloads run on their own threads, so waitForCheck mixes real sleeps with idling the main
 * looper.
 */
package com.velnovex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.web.StandInSplashServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What's new: MainActivity asks http://splash.example (the stand-in server) for its update time
 * and pages, shows them once, and not again until the server's date changes.
 */
@RunWith(RobolectricTestRunner.class)
public class NewSplashActivityTest {
    private StandInSplashServer server;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        SharedPrefManager.sharedManager().setSharedData(Constants.FIRST_RUN_DONE_PREF, true);
        // Each test gets its own server, stopped in tearDown, so served counts never carry over.
        server = StandInSplashServer.start(1600000000L, 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the main looper while the check's downloads run on their threads, until MainActivity
     * has read the server's date `checks` times in all and has had a second to act on it.
     */
    private void waitForCheck(int checks) throws InterruptedException {
        // Gives up after 200 tries of 20 ms each, about four seconds of real time, then carries on
        // so the assertions report the failure.
        for (int i = 0; i < 200 && server.served("/android_updated.txt") < checks; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // This second loop always runs: 20 steps, each sleeping 20 ms and advancing the looper 100
        // ms, so results posted by the download threads reach MainActivity.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void restart(ActivityController<MainActivity> main) {
        // restart() runs onStart as well
        main.pause().stop().restart().resume();
    }

    @Test
    public void thePagesShowOnceAndAgainWhenTheServerDateChanges() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForCheck(1);
        // On the first check the pages are fetched and NewSplashActivity is started.
        Intent shown = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NewSplashActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(1, server.served("/android_img2.png"));
        assertEquals(1, server.served("/android_img3.png"));

        // The started intent is passed on, so the splash screen gets what MainActivity downloaded.
        NewSplashActivity splash = Robolectric.buildActivity(NewSplashActivity.class, shown).setup().get();
        ImageView page = (ImageView) splash.findViewById(R.id.newsplash_imageView);
        assertEquals(90, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        Button button = (Button) splash.findViewById(R.id.newsplash_button);
        assertEquals("Continue", button.getText().toString());
        // The first click moves on and, after a second on the looper, the button reads Dismiss.
        // The second click closes the screen.
        button.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Dismiss", button.getText().toString());
        button.performClick();
        assertTrue(splash.isFinishing());

        // the same date: nothing new
        restart(main);
        waitForCheck(2);
        // With the same server date nothing is started, and img1 has still been served just once.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(1, server.served("/android_img1.png"));

        // a later date: shown again
        long shownAt = SharedPrefManager.sharedManager().getSharedDataLong("velnovex_new_splash_last_updated");
        // The stored value is divided by 1000 and moved 3600 later before it goes to the server,
        // so the server's date is newer than the one MainActivity kept.
        server.setUpdated(shownAt / 1000 + 3600);
        restart(main);
        waitForCheck(3);
        assertNotNull(shadowOf(main.get()).getNextStartedActivity());
        // The third check starts the screen again and fetches img1 a second time.
        assertEquals(2, server.served("/android_img1.png"));
    }

    @Test
    public void aStartWithNoPagesDownloadedClosesTheScreen() throws Exception {
        server.setImageCount(0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForCheck(1);
        assertEquals(1, server.served("/android_img1.png"));
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Built without an intent, NewSplashActivity has no pages and finishes during setup.
        NewSplashActivity splash = Robolectric.buildActivity(NewSplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
    }
}
