/*
 * Drives SplashScreenActivity under Robolectric through its three start-up checks (the permission
 * explanation, the GPS prompt and the Bluetooth prompt) and asserts what each answer leads to: the
 * next check, a settings screen, MainActivity, or the splash finishing. The @Before method turns
 * GPS off, so the GPS check always has something to ask. dialogShowing and click both idle the
 * main looper, so whatever a step posts has run before the next assertion. The tests expect the
 * checks in the order permissions, GPS, Bluetooth. To reach a later check directly, they grant the
 * permissions or enable GPS before building the activity.
 */
package com.velnovex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.velnovex.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * The five permissions the splash is expected to request together; the first test checks that
     * the request has this array's length, 5. Granting all of them lets a new splash skip the
     * permission dialog.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    /**
     * Robolectric's application for the running test; permissions and provider states set on it
     * stay for the whole test, which lets cancelOnEachCheckClosesTheApp move from one check to the
     * next with fresh activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void locationOff() {
        // Runs before every test, so the GPS dialog appears unless a test turns the provider back
        // on itself.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /**
     * Idles first because the dialog may be posted rather than shown at once. Fails the test if no
     * dialog was shown, it is not showing or its message differs, and otherwise returns it for
     * click.
     */
    private AlertDialog dialogShowing(String message) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * which is a DialogInterface button constant such as Dialog.BUTTON_POSITIVE; idling afterwards
     * lets the handler's posted work, such as the next dialog or finish, run before the caller
     * asserts.
     */
    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startGoesThroughPermissionsGpsAndBluetoothToMainActivity() {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SplashScreenActivity splash = controller.get();

        click(dialogShowing(app.getString(R.string.explain_permission_purpose)), Dialog.BUTTON_POSITIVE);
        // OK on the explanation must request all five permissions in a single request.
        assertEquals(PERMISSIONS.length, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Robolectric does not answer the request, so the test grants the permissions and then
        // delivers the result itself, reusing the last request's code; a new int array holds
        // zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every permission reads as granted.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, PERMISSIONS, new int[PERMISSIONS.length]);

        click(dialogShowing(app.getString(R.string.ask_to_enable_gps)), Dialog.BUTTON_POSITIVE);
        // OK on the GPS dialog sends the user to the system location settings rather than enabling
        // GPS itself.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Enables GPS and then takes the activity through pause, stop, restart, start and resume,
        // as when the user comes back from settings, so the splash checks GPS again and moves on
        // to Bluetooth.
        controller.pause().stop().restart().start().resume();

        click(dialogShowing(app.getString(R.string.ask_to_enable_bluetooth)), Dialog.BUTTON_POSITIVE);
        // OK on the Bluetooth dialog turns the adapter on directly instead of opening a settings
        // screen.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The test sends the STATE_ON broadcast itself, so the splash sees Bluetooth come on, then
        // advances the looper by 3 seconds so any delayed start of MainActivity runs.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Reaching MainActivity also finishes the splash, so Back does not return to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void cancelOnEachCheckClosesTheApp() {
        // Nothing is granted yet, so the first dialog is the permission explanation.
        SplashScreenActivity permissions = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        click(dialogShowing(app.getString(R.string.explain_permission_purpose)), Dialog.BUTTON_NEGATIVE);
        assertTrue(permissions.isFinishing());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // With permissions granted and GPS still off, a new splash starts at the GPS dialog.
        SplashScreenActivity gps = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        click(dialogShowing(app.getString(R.string.ask_to_enable_gps)), Dialog.BUTTON_NEGATIVE);
        assertTrue(gps.isFinishing());

        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS enabled as well, a new splash goes straight to the Bluetooth dialog.
        SplashScreenActivity bluetooth = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        click(dialogShowing(app.getString(R.string.ask_to_enable_bluetooth)), Dialog.BUTTON_NEGATIVE);
        assertTrue(bluetooth.isFinishing());
        // Cancelling must leave the adapter off.
        assertTrue(!BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void okOnTheBluetoothDialogWithoutBluetoothClosesTheApp() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With Bluetooth reported as unsupported, the splash still reaches the Bluetooth dialog,
        // and OK must finish it rather than leave it waiting.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        click(dialogShowing(app.getString(R.string.ask_to_enable_bluetooth)), Dialog.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
    }
}
