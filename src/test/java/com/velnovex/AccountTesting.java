/*
 * Helpers for account tests that go through the real Parse server and the app's own dialogs. The
 * user helpers always sign out first and reset ConfigManager, so the previous user's network is
 * not carried over. waitFor drives Robolectric's main looper while it polls a condition.
 * waitForDialog, answer, texts and find read and operate the view tree of the latest dialog.
 */
package com.velnovex;

import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.velnovex.manager.ConfigManager;
import com.velnovex.models.Configuration;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * For the account tests against the local Parse server (server/start.sh): users, and the app's
 * dialogs as a user sees them.
 */
public final class AccountTesting {
    private AccountTesting() {
    }

    /** A new user with a network of its own (a Configuration on the server); signed in afterwards. */
    public static ParseUser newUser(String name) throws ParseException {
        logOut();
        ParseUser user = new ParseUser();
        String email = name.toLowerCase() + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        // logIn depends on this fixed password, so the two must stay the same.
        user.setPassword("secret");
        user.put("name", name);
        user.signUp();
        // The Configuration is saved after sign-up so that it has an owner and an object ID. That
        // ID is then stored on the user, which needs a second save of the user.
        Configuration config = new Configuration();
        config.setiLumiConfigOwner(user);
        config.save();
        user.put("velnoVexConfigClass", config.getObjectId());
        user.save();
        return user;
    }

    /** Signs out as ParseManager.signOut does: the network in use is forgotten. */
    public static void logOut() {
        ParseUser.logOut();
        ConfigManager.sharedManager().reset();
    }

    public static void logIn(ParseUser user) throws ParseException {
        logOut();
        ParseUser.logIn(user.getUsername(), "secret");
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, because the looper idling below moves only the
        // simulated clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round moves the main looper 100 ms of simulated time forward and runs the posts
            // due in that window. The sleep then lets background threads, such as network replies,
            // post their results.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Waits for a shown dialog whose texts contain the given text, and returns it. */
    public static Dialog waitForDialog(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Only the latest dialog is checked, so matching text in an older dialog is
                // ignored.
                return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
            }
        });
        // This asks for the latest dialog again, so a dialog that appeared after the check passed
        // is the one returned.
        return ShadowDialog.getLatestDialog();
    }

    /** Answers a VelnovexDialog, typing the text first if it asks for one. */
    public static void answer(Dialog dialog, boolean ok, String typed) {
        if (typed != null) {
            // Takes the first shown EditText in depth-first order; if there is none, find returns
            // null and setText throws.
            EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
            input.setText(typed);
        }
        dialog.findViewById(ok ? R.id.basedialog_ok : R.id.basedialog_cancel).performClick();
        // Runs what the click posted to the main looper, so its effects are visible when this
        // method returns.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins the text of every shown TextView, one per line, in depth-first order. Subclasses such
     * as Button and EditText count as TextViews.
     */
    public static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            b.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                b.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /**
     * Depth-first search for the first shown view of the given type. A matching root is returned
     * before its children are searched, and null means nothing matched.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
