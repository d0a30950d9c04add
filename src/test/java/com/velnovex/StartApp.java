package com.velnovex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovex.sdk.StandInLight;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on the Robolectric host: `mvn -B -q test -Dtest=StartApp`. It plays the system and
 * the user and no more: starts the launcher activity named by the manifest, answers each dialog with
 * its positive button, grants the permissions asked for, switches location and Bluetooth on when the
 * app asks to, brings a stand-in light into range, follows each activity the app starts, and writes what every screen shows to
 * target/start/ (its texts, and a PNG).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final int MAX_STEPS = 12;
    private final File out = new File("target/start");
    private int screens;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // A new light, not yet set up, is switched on near the phone.
        StandInLight.bringIntoRange(new StandInLight("C4:BE:84:00:00:01"));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = build(launch);
        Dialog answered = null;
        for (int step = 0; step < MAX_STEPS && controller != null; step++) {
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            Activity activity = controller.get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean dialogShowing = dialog != null && dialog.isShowing() && dialog != answered;
            write(activity, dialogShowing ? dialog : null);

            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                controller = build(next);
                continue;
            }
            if (next != null && android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.getAction())) {
                // The user turns location on in the system settings and comes back.
                shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                        .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                controller.pause().stop().restart().start().resume();
                continue;
            }
            String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                    : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            if (asked != null && activity.checkSelfPermission(asked[0]) != PackageManager.PERMISSION_GRANTED) {
                // The user grants every permission the system dialog asks for.
                shadowOf(app).grantPermissions(asked);
                int[] granted = new int[asked.length];
                activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
                continue;
            }
            if (dialogShowing && dialog instanceof AlertDialog) {
                answered = dialog;
                boolean bluetoothWasOff = !BluetoothAdapter.getDefaultAdapter().isEnabled();
                ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                if (bluetoothWasOff && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // The system reports the adapter on, as it does after enable().
                    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
                }
                continue;
            }
            if (activity.isFinishing()) {
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> build(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private void write(Activity activity, Dialog dialog) throws Exception {
        String name = String.format("%02d-%s%s", ++screens, activity.getClass().getSimpleName(), dialog != null ? "-dialog" : "");
        StringBuilder texts = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        collect(root, texts);
        if (dialog != null) {
            texts.append("--- dialog ---\n");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        try (PrintWriter w = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            w.print(texts);
        }
        View shot = dialog != null ? dialog.getWindow().getDecorView() : root;
        if (shot.getWidth() > 0 && shot.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            if (dialog != null) {
                canvas.translate((root.getWidth() - shot.getWidth()) / 2f, (root.getHeight() - shot.getHeight()) / 2f);
                shot.draw(canvas);
            }
            try (OutputStream os = new FileOutputStream(new File(out, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }
        System.out.println("screen " + name + "\n" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
