/*
 * Wraps ParseUser and ParseFacebookUtils in one shared instance. Log-in and sign-up run in the
 * background, and their callbacks funnel through report, which passes a success or an error code
 * and message, tagged with an ACTION_ constant, to whatever listener is set at that moment.
 * Password reset, Facebook linking and sign-out instead answer their own per-call callbacks.
 * Facebook log-in needs FBFinishAuthentication to be fed the activity result before its callback
 * can fire.
 */
package com.velnovex.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.VelnovexApp;
import com.velnovex.interfaces.CompletedListener;
import com.velnovex.interfaces.ParseListener;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Singleton for the user's Parse account: sign-up, log-in (email or Facebook), password reset,
 * sign-out and the choice of backend. Results of log-in and sign-up go to the one listener.
 */
public class ParseManager {
    /**
     * Passed to the listener so that one listener can tell which request finished.
     */
    public static final int ACTION_LOGIN = 1;
    public static final int ACTION_SIGNUP = 2;
    public static final int ACTION_FACEBOOK_LOGIN = 3;

    private static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("public_profile", "email");

    private static ParseManager instance;
    private ParseListener listener;

    public interface LinkUserCallback {
        void complete(boolean completed);
    }

    /**
     * Created on the first call; every caller shares the one instance and its listener.
     */
    public static ParseManager sharedManager() {
        if (instance == null) instance = new ParseManager();
        return instance;
    }

    /**
     * One listener at a time; a new one replaces the last.
     */
    public void setListener(ParseListener listener) {
        this.listener = listener;
    }

    /**
     * An anonymous Parse user counts as no session, even when authenticated.
     */
    public boolean isUserSessionValid() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null && user.isAuthenticated() && !ParseAnonymousUtils.isLinked(user);
    }

    public String getUsername() {
        ParseUser user = ParseUser.getCurrentUser();
        // Without a current user the name is empty rather than null.
        return user != null ? user.getUsername() : "";
    }

    public void loginUser(String username, String password) {
        ParseUser.logInInBackground(username, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                report(ACTION_LOGIN, user, e);
            }
        });
    }

    public void signUpUser(String email, String username, String password) {
        // The new user object is captured so the sign-up callback can report it, since
        // SignUpCallback itself supplies no user.
        final ParseUser user = new ParseUser();
        user.setEmail(email);
        user.setUsername(username);
        user.setPassword(password);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                report(ACTION_SIGNUP, user, e);
            }
        });
    }

    public void requestPasswordReset(String email, final CompletedListener completedListener) {
        ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
            @Override
            public void done(ParseException e) {
                // Any exception maps to false; completedListener must be non-null because it is
                // always called.
                completedListener.onCompleted(e == null);
            }
        });
    }

    /**
     * Logs in with Facebook, then keeps the Facebook id and name on the user ("fbid", "name")
     * for the profile picture and the account menu.
     */
    public void loginWithFB(Activity activity) {
        ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, FACEBOOK_PERMISSIONS, new LogInCallback() {
            @Override
            public void done(final ParseUser user, ParseException e) {
                if (user == null) {
                    // A null user without an exception is reported as a cancelled log-in, with
                    // code OTHER_CAUSE and the localized message.
                    report(ACTION_FACEBOOK_LOGIN, null, e != null ? e : new ParseException(ParseException.OTHER_CAUSE,
                            VelnovexApp.getAppContext().getString(R.string.facebook_login_cancelled)));
                    return;
                }
                GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        // If the Graph call returns no profile, the log-in still succeeds, just
                        // without fbid and name.
                        if (me != null) {
                            user.put("fbid", me.optString("id"));
                            user.put("name", me.optString("name"));
                            user.saveInBackground();
                        }
                        // Reported right after the save starts and without waiting for it, so the
                        // fields may not be stored yet when the listener runs.
                        report(ACTION_FACEBOOK_LOGIN, user, null);
                    }
                }).executeAsync();
            }
        });
    }

    /**
     * Hands the Facebook log-in activity's result on, so loginWithFB or a link can finish.
     */
    public void FBFinishAuthentication(int requestCode, int resultCode, Intent data) {
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isLoggedInFacebook() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null && ParseFacebookUtils.isLinked(user);
    }

    public void linkCurrentUserWithFacebook(final LinkUserCallback callback) {
        final ParseUser user = ParseUser.getCurrentUser();
        // Needs a current user, and passes the main activity to ParseFacebookUtils for the
        // Facebook log-in.
        ParseFacebookUtils.linkWithReadPermissionsInBackground(user, VelnovexApp.getMainActivity(), FACEBOOK_PERMISSIONS, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Both a clean save and a confirmed link are needed for true.
                callback.complete(e == null && ParseFacebookUtils.isLinked(user));
            }
        });
    }

    /**
     * Logs out and forgets the user's configuration in use.
     */
    public void signOut(final SaveCallback callback) {
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                // The configuration is reset even when log-out failed; the callback still receives
                // the exception.
                ConfigManager.sharedManager().reset();
                callback.done(e);
            }
        });
    }

    /**
     * Switches between the prod and the dev backend ("ProdBackend"): logs out and restarts the
     * app, which initializes Parse with the other one.
     */
    public void toggleBackend() {
        Context context = VelnovexApp.getAppContext();
        // A key that was never set reads false, so the first toggle stores true.
        boolean prod = SharedPrefManager.sharedManager().getSharedDataBoolean("ProdBackend");
        // committed at once: the process ends below
        context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("ProdBackend", !prod).commit();
        ParseUser.logOut();
        ConfigManager.sharedManager().reset();

        // The launch activity is started in a new, cleared task before the process exits, so the
        // app comes back up reading the new flag.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Runtime.getRuntime().exit(0);
    }

    private void report(int action, ParseUser user, ParseException e) {
        // With no listener set, the result is dropped silently.
        if (listener == null) return;
        if (e == null)
            listener.onParseActionComplete(action, user);
        else
            listener.onParseActionError(action, e.getCode(), e.getMessage());
    }
}
