/*
 * Drives LoginActivity's sign-up, sign-in, forgot-password and no-account panels through their
 * buttons, then waits on what the app does in the background. Each test starts signed out with an
 * empty group list and types into a panel's fields with fill. After a click, it either answers the
 * dialog that appears or waits for the activity to finish and checks its result code. Accounts
 * come from AccountTesting, and ParseUser.getCurrentUser() shows who ended up signed in.
 */
package com.velnovex.activity;

import static com.velnovex.AccountTesting.answer;
import static com.velnovex.AccountTesting.logOut;
import static com.velnovex.AccountTesting.newUser;
import static com.velnovex.AccountTesting.waitFor;
import static com.velnovex.AccountTesting.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.parse.ParseUser;
import com.velnovex.R;
import com.velnovex.manager.GroupManager;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-up, sign-in, forgot password and going on without an account, against the local Parse
 * server (server/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Application app;
    private LoginActivity activity;

    @Before
    public void openLogin() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // A leftover user or leftover lights would change which dialogs appear, as the
        // loss-of-settings test shows, so both are cleared before the build.
        logOut();
        GroupManager.sharedManager().setGroups(new ArrayList<Group>());
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Both panels hold views with the same ids, so each lookup goes through the panel view first.
     * A null verify leaves the verify field untouched, which is how the sign-in panel is filled.
     */
    private void fill(int panel, String email, String password, String verify) {
        ((EditText) activity.findViewById(panel).findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(panel).findViewById(R.id.password)).setText(password);
        if (verify != null) {
            ((EditText) activity.findViewById(panel).findViewById(R.id.verifypwd)).setText(verify);
        }
    }

    /**
     * Polls with waitFor until the activity is finishing, then compares its result code, so a test
     * passes only once LoginActivity has closed.
     */
    private void waitForResult(final int result) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(result, shadowOf(activity).getResultCode());
    }

    @Test
    public void signUpMakesTheAccountAndItsNetwork() throws Exception {
        // System.nanoTime() gives each run a new email, so repeated runs against the same server
        // don't hit an existing account.
        String email = "new" + System.nanoTime() + "@example.com";
        activity.findViewById(R.id.loginview_signupmain).performClick();
        fill(R.id.loginview_signupview, email, "secret", "secret");
        activity.findViewById(R.id.loginview_signupview).findViewById(R.id.createaccount_btn).performClick();

        waitForResult(Activity.RESULT_OK);
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        // The account's network is written after the activity has already returned, so the test
        // polls for the velnoVexConfigClass field instead of reading it once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ParseUser.getCurrentUser().getString("velnoVexConfigClass") != null;
            }
        });
    }

    @Test
    public void signInRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
        ParseUser user = newUser("Sam");
        logOut();
        activity.findViewById(R.id.loginview_signinmain).performClick();
        fill(R.id.loginview_signinview, user.getUsername(), "", null);
        activity.findViewById(R.id.loginview_signinview).findViewById(R.id.login_btn).performClick();
        // An empty password brings up the login_invalid string. The wrong password below is
        // matched against a literal message rather than a resource.
        answer(waitForDialog(app.getString(R.string.login_invalid)), true, null);

        fill(R.id.loginview_signinview, user.getUsername(), "wrong", null);
        activity.findViewById(R.id.loginview_signinview).findViewById(R.id.login_btn).performClick();
        answer(waitForDialog("Invalid username/password."), true, null);
        // Neither failed attempt may leave a user signed in.
        assertEquals(null, ParseUser.getCurrentUser());
    }

    @Test
    public void signInWithLightsOnThePhoneWarnsFirst() throws Exception {
        ParseUser user = newUser("Lou");
        logOut();
        Group group = new Group();
        group.addVelnovex(0, new Velnovex());
        ArrayList<Group> groups = new ArrayList<Group>();
        groups.add(group);
        // One group holding one light makes the phone look set up. That is what brings up
        // loss_of_settings_warning, formatted with the username, before sign-in goes on.
        GroupManager.sharedManager().setGroups(groups);

        activity.findViewById(R.id.loginview_signinmain).performClick();
        fill(R.id.loginview_signinview, user.getUsername(), "secret", null);
        activity.findViewById(R.id.loginview_signinview).findViewById(R.id.login_btn).performClick();
        answer(waitForDialog(String.format(app.getString(R.string.loss_of_settings_warning), user.getUsername())), true, null);

        waitForResult(Activity.RESULT_OK);
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void forgotPasswordNeedsTheEmailThenSendsTheReset() throws Exception {
        ParseUser user = newUser("Kim");
        logOut();
        activity.findViewById(R.id.loginview_signinmain).performClick();
        fill(R.id.loginview_signinview, "", "", null);
        // With an empty email field, btn_laterbtn only shows login_please_enter_email. Once the
        // account's email is filled in, it leads to login_password_reset_success, which the test
        // waits for but leaves open.
        activity.findViewById(R.id.loginview_signinview).findViewById(R.id.btn_laterbtn).performClick();
        answer(waitForDialog(app.getString(R.string.login_please_enter_email)), true, null);

        fill(R.id.loginview_signinview, user.getEmail(), "", null);
        activity.findViewById(R.id.loginview_signinview).findViewById(R.id.btn_laterbtn).performClick();
        waitForDialog(app.getString(R.string.login_password_reset_success));
    }

    @Test
    public void goingOnWithoutAnAccountCancels() throws Exception {
        activity.findViewById(R.id.loginview_signupmain).performClick();
        activity.findViewById(R.id.loginview_donebtn).performClick();
        // Accepting no_account_warning ends the screen with RESULT_CANCELED and no current user.
        answer(waitForDialog(app.getString(R.string.no_account_warning)), true, null);

        waitForResult(Activity.RESULT_CANCELED);
        assertTrue(ParseUser.getCurrentUser() == null);
    }
}
