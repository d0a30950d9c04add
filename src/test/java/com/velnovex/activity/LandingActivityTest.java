/*
 * Checks the two ways out of LandingActivity. Skipping finishes it at once with RESULT_OK. Signing
 * in opens LoginActivity for a result, and the landing screen finishes with RESULT_OK only when
 * that result is RESULT_OK. setUp builds a fresh activity for each test, so clicks and results
 * never carry over.
 */
package com.velnovex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.velnovex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The first-run screen: going on without an account, or signing in first.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {
    private LandingActivity landing;

    @Before
    public void setUp() {
        // Permissions are granted before the build because setup() takes the activity through
        // create, start and resume in one call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
    }

    @Test
    public void goingOnWithoutAnAccountEndsTheFirstRun() {
        landing.findViewById(R.id.landing_skip).performClick();

        assertTrue(landing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(landing).getResultCode());
    }

    @Test
    public void signInOpensLoginAndOnlyACompletedSignInEndsTheFirstRun() {
        landing.findViewById(R.id.landing_signin).performClick();
        ShadowActivity.IntentForResult login = shadowOf(landing).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // A cancelled login must leave the landing screen open so the user can choose again. The
        // same started intent is then answered with RESULT_OK.
        shadowOf(landing).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertFalse(landing.isFinishing());
        shadowOf(landing).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        assertTrue(landing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(landing).getResultCode());
    }
}
