/*
 * Drives the app from its launcher activity as a scripted user would, keeping its own back stack
 * of activity controllers. Each step idles the main looper for 3 s and then acts on one thing, in
 * this priority order: a started in-package activity, a finishing activity, a location-settings
 * request, an ungranted permission request, an unanswered AlertDialog, or an unchanged screen. An
 * unchanged screen means going back, or stopping when only the root is left. startedBy runs
 * alongside the stack so a finishing activity's result reaches the one below it, and write()
 * records every distinct screen.
 */
package com.velnovex;

import static org.robolectric.Shadows.shadowOf;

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
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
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

    /**
     * Caps the walk at 20 rounds, so a loop of dialogs or activities cannot run forever.
     */
    private static final int MAX_STEPS = 20;
    private final File out = new File("target/start");
    /**
     * Running count that numbers the output files; write() gives a number back when a screen
     * repeats.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // A new light, not yet set up, is switched on near the phone.
        StandInLight.bringIntoRange(new StandInLight("C4:BE:84:00:00:01"));
        // Starts from the launcher intent in the manifest, not from a named class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        Deque<ShadowActivity.IntentForResult> startedBy = new ArrayDeque<>();
        stack.push(build(launch));
        // The dialog last clicked, kept so it is not answered again if it is still reported as
        // showing.
        Dialog answered = null;
        String lastScreen = null;
        for (int step = 0; step < MAX_STEPS && !stack.isEmpty(); step++) {
            // Three simulated seconds let the current screen's posted and delayed work finish
            // before it is inspected.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            ActivityController<? extends Activity> controller = stack.peek();
            Activity activity = controller.get();
            // Takes the next started intent off the queue. An intent for another package, such as
            // system settings, is handled further down.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            // Only in-package components are built; the null check skips implicit intents.
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                if (activity.isFinishing()) {
                    // It hands over to the activity it started.
                    stack.pop();
                    // poll instead of pop, because startedBy is empty for the launcher activity:
                    // poll then returns null where pop would throw.
                    startedBy.poll();
                } else {
                    // It goes to the background beneath the one it started.
                    controller.pause().stop();
                }
                // The started intent is pushed onto startedBy as the new activity is pushed onto
                // the stack, so its request code and result can be matched when it finishes.
                stack.push(build(next.intent));
                startedBy.push(next);
                continue;
            }
            if (activity.isFinishing()) {
                // Back in the activity below, with the result of the one that finished.
                stack.pop();
                // startedBy is empty when the launcher activity itself finishes.
                ShadowActivity.IntentForResult by = startedBy.isEmpty() ? null : startedBy.pop();
                if (!stack.isEmpty()) {
                    // restart() runs onStart as well; the result comes before onResume.
                    stack.peek().restart();
                    // A request code below 0 marks a plain startActivity, which gets no result.
                    if (by != null && by.requestCode >= 0) {
                        shadowOf(stack.peek().get()).receiveResult(by.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    stack.peek().resume();
                }
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean dialogShowing = dialog != null && dialog.isShowing() && dialog != answered;
            String screen = write(activity, dialogShowing ? dialog : null, lastScreen);
            // false when nothing new appeared since the last round; this drives the go-back
            // decision at the end of the step.
            boolean changed = !screen.equals(lastScreen);
            lastScreen = screen;

            // System settings are not built as an activity; the user's action there is simulated
            // instead.
            if (next != null && android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.intent.getAction())) {
                // The user turns location on in the system settings and comes back.
                shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                        .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                // Runs a full cycle from pause back to resume, so the activity's onStart and
                // onResume run again with location on.
                controller.pause().stop().restart().start().resume();
                continue;
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Only the first requested permission is checked. If it is already granted, the
            // request counts as answered.
            if (request != null && activity.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                // The user grants every permission the system dialog asks for.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every entry
                // reports granted.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                continue;
            }
            if (dialogShowing && dialog instanceof AlertDialog) {
                answered = dialog;
                // Read before the click, so a click that turns Bluetooth on can be told apart from
                // Bluetooth that was already on.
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
            if (!changed) {
                // With only the launcher left, an unchanged screen ends the walk.
                if (stack.size() == 1) {
                    break;
                }
                // Nothing more happens on this screen: the user goes back.
                activity.onBackPressed();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> build(Intent intent) throws ClassNotFoundException {
        // Loads the class named by the intent's component; only explicit intents reach this point.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate and resume, and makes the activity visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Writes the screen unless it shows the same as the last one written; returns what it shows.
     */
    private String write(Activity activity, Dialog dialog, String lastScreen) throws Exception {
        // The counter is raised first, so files start at 01; for example, the third screen,
        // MainActivity with a dialog, becomes 03-MainActivity-dialog.
        String name = String.format("%02d-%s%s", ++screens, activity.getClass().getSimpleName(), dialog != null ? "-dialog" : "");
        StringBuilder texts = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        collect(root, texts);
        if (dialog != null) {
            texts.append("--- dialog ---\n");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        // The compared string starts with the class name, so the same texts on another activity
        // still count as a new screen.
        String screen = activity.getClass().getSimpleName() + "\n" + texts;
        if (screen.equals(lastScreen)) {
            // Gives back the number taken above, so file numbers stay consecutive.
            screens--;
            return screen;
        }
        try (PrintWriter w = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            w.print(texts);
        }
        View shot = dialog != null ? dialog.getWindow().getDecorView() : root;
        // A view that has not been laid out has zero size and gets no picture, though its text
        // file is still written.
        if (shot.getWidth() > 0 && shot.getHeight() > 0) {
            // The bitmap always has the activity's size, even for a dialog, which is drawn over
            // the activity.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            if (dialog != null) {
                // Centres the dialog over the activity, where a floating dialog sits.
                canvas.translate((root.getWidth() - shot.getWidth()) / 2f, (root.getHeight() - shot.getHeight()) / 2f);
                shot.draw(canvas);
            }
            try (OutputStream os = new FileOutputStream(new File(out, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }
        System.out.println("screen " + name + "\n" + texts);
        return screen;
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels do not change the screen.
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
