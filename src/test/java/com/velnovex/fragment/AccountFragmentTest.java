/*
 * Runs the account menu of MainActivity end to end against a live Parse server with two real
 * users. Before each test it grants the app's permissions, stores the first-run flag and creates
 * users bea and alice; without a logIn call the menu shows alice, as the first test asserts.
 * invite saves a ConfigInvite on alice's network, and openAccount builds a new MainActivity, opens
 * the menu and waits for its adapter. click turns a group and child into a flat list position, and
 * openList waits until a screen's rows exist. Parse calls finish off the main thread, so every
 * check after an action goes through AccountTesting's waitFor and waitForDialog, and server state
 * is read back with fresh queries (fromServer).
 */
package com.velnovex.fragment;

import static com.velnovex.AccountTesting.answer;
import static com.velnovex.AccountTesting.find;
import static com.velnovex.AccountTesting.logIn;
import static com.velnovex.AccountTesting.logOut;
import static com.velnovex.AccountTesting.newUser;
import static com.velnovex.AccountTesting.texts;
import static com.velnovex.AccountTesting.waitFor;
import static com.velnovex.AccountTesting.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.activity.LoginActivity;
import com.velnovex.activity.MainActivity;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.models.ConfigInvite;
import com.velnovex.views.UserImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account menu and what it leads to (networks, users, invites, picture, log-out), and invite
 * links, with two users on the local Parse server (server/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountFragmentTest {
    private Application app;
    /**
     * Replaced by openAccount, openInviteLink or a test; accountMenu and openList read it, so one
     * of those must run first.
     */
    private MainActivity activity;
    private ParseUser alice;
    private ParseUser bea;

    @Before
    public void twoUsers() throws ParseException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // Stored before any MainActivity is built, so each activity sees the first run as done.
        SharedPrefManager.sharedManager().setSharedData("FIRST_RUN_DONE_PREF", true);
        bea = newUser("Bea");
        // bea is created first and alice last; the tests expect alice to be the signed-in user
        // afterwards.
        alice = newUser("Alice");
    }

    /**
     * Saves a ConfigInvite for alice's network, whose id comes from her velnoVexConfigClass field.
     * A null user leaves the invitee unset, as for an invite link not yet opened. The public read
     * and write ACL lets whichever user is signed in accept, deny, rename or delete it. save runs
     * synchronously, so the returned invite already has its objectId.
     */
    private ConfigInvite invite(ConfigInvite.InviteStatus status, ParseUser user) throws ParseException {
        ConfigInvite invite = new ConfigInvite();
        invite.setConfigOwner(alice);
        if (user != null) {
            invite.setUser(user);
        }
        invite.setStatus(status);
        invite.setUserNickName("Bea");
        invite.setOwnerNickName("Alice's Network");
        invite.setConfigId(alice.getString("velnoVexConfigClass"));
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);
        invite.setACL(acl);
        invite.save();
        return invite;
    }

    private ConfigInvite fromServer(ConfigInvite invite) throws ParseException {
        // A new query, so assertions see what the server holds, not fields cached on the local
        // object.
        return ParseQuery.getQuery(ConfigInvite.class).get(invite.getObjectId());
    }

    /**
     * Builds a new MainActivity on every call, replacing activity.
     */
    private ExpandableListView openAccount() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return accountMenu();
    }

    private ExpandableListView accountMenu() throws Exception {
        // The menu's adapter is set only after its data loads, so this polls until both the list
        // view and its adapter exist.
        activity.onLeftMenuClicked(Constants.LEFTMENU_ACCOUNT);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.account_menu_listview);
                return menu != null && menu.getExpandableListAdapter() != null;
            }
        });
        return (ExpandableListView) activity.findViewById(R.id.account_menu_listview);
    }

    /**
     * A negative child clicks the group header. performItemClick takes a flat position, so the
     * packed position is converted: with groups 0 to 2 collapsed, group 3's header is at 3 and,
     * once it is expanded, its child 0 is at 4. A child has a flat position only while its group
     * is expanded, so tests click the header first.
     */
    private void click(ExpandableListView menu, int group, int child) {
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        menu.performItemClick(new View(app), menu.getFlatListPosition(packed), 0);
    }

    private ListView openList(int group, final int listId, final int rows) throws Exception {
        click(openAccount(), group, -1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(listId);
                // Waiting for the child count as well as the adapter count ensures the row views
                // are laid out, so getChildAt can be used on them.
                return list != null && list.getAdapter() != null && list.getCount() == rows && list.getChildCount() == rows;
            }
        });
        return (ListView) activity.findViewById(listId);
    }

    /** In edit mode: a row's delete button, then the confirmation it reveals. */
    private void editAndDelete(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.delete_button).performClick();
        // The confirmation view only appears after the delete button is clicked, so the order
        // matters.
        list.getChildAt(row).findViewById(R.id.rightViewItem).performClick();
    }

    @Test
    public void menuShowsTheNameAndPictureOrOffersTheSignUp() throws Exception {
        openAccount();
        String shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Alice") && shown.contains(app.getString(R.string.account_menu_configuration)));
        // The picture view in the menu must be bound to the signed-in user, alice.
        assertEquals(alice.getObjectId(), find(activity.findViewById(R.id.account_menu_listview), UserImageView.class).getUser().getObjectId());

        logOut();
        ExpandableListView menu = openAccount();
        // Signed out, the menu has a single group, and clicking it starts LoginActivity.
        assertEquals(1, menu.getExpandableListAdapter().getGroupCount());
        click(menu, 0, -1);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profilePictureIsUploadedAndShownBack() throws Exception {
        // Group 0 while signed in is the picture row, and it starts a chooser for a result.
        click(openAccount(), 0, -1);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registers the PNG bytes under a content Uri and returns that Uri as the chooser's
        // result, so the app reads a real image; GraphicsMode NATIVE makes compress and decode
        // produce real pixels.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (ParseUser.getCurrentUser().getParseFile("profile_pic") == null) {
                    return false;
                }
                UserImageView view = find(activity.findViewById(R.id.account_menu_listview), UserImageView.class);
                Object shown = ((ImageView) view.getChildAt(1)).getDrawable();
                // Requiring pixel (0, 0) to be magenta proves that the picked image is what is
                // shown, not a placeholder or an empty picture.
                return shown instanceof BitmapDrawable
                        && ((BitmapDrawable) shown).getBitmap().getPixel(0, 0) == Color.MAGENTA;
            }
        });
        assertNotNull(ParseUser.getQuery().get(alice.getObjectId()).getParseFile("profile_pic"));
    }

    @Test
    public void profilePictureChoiceReturningNoPictureSetsNone() throws Exception {
        click(openAccount(), 0, -1);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A result that carries no Uri must leave profile_pic empty, both locally and on the
        // server.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());

        assertNull(ParseUser.getCurrentUser().getParseFile("profile_pic"));
        assertNull(ParseUser.getQuery().get(alice.getObjectId()).getParseFile("profile_pic"));
    }

    @Test
    public void networksListSwitchRenameLeave() throws Exception {
        final ConfigInvite shared = invite(ConfigInvite.InviteStatus.STATUS_ACCEPTED, bea);
        logIn(bea);
        // As bea, the networks list holds two rows: alice's shared network, named by the invite's
        // owner nickname, and her own "My Network".
        final ListView list = openList(1, R.id.configs_listview, 2);
        String shown = texts(list);
        assertTrue(shown, shown.contains("Alice's Network") && shown.contains("My Network") && shown.contains("Allowed"));

        // Clicking row 0 asks to switch, and accepting makes alice's config the current one.
        list.performItemClick(list.getChildAt(0), 0, 0);
        answer(waitForDialog("switch to this network"), true, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alice.getString("velnoVexConfigClass").equals(ConfigManager.sharedManager().getCurrentConfigID());
            }
        });

        // A long click enters edit mode, where the row's title field appears.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildAt(0).findViewById(R.id.title_edit_text).isShown();
            }
        });
        EditText name = (EditText) list.getChildAt(0).findViewById(R.id.title_edit_text);
        name.requestFocus();
        name.setText("Home");
        // Losing focus commits the rename, and the new name is saved as the invite's owner
        // nickname on the server.
        name.clearFocus();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Home".equals(fromServer(shared).getOwnerNickName());
            }
        });

        editAndDelete(list, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 1;
            }
        });
        // Leaving the network deletes the invite from the server, so counting its id gives 0.
        assertEquals(0, ParseQuery.getQuery(ConfigInvite.class).whereEqualTo("objectId", shared.getObjectId()).count());
    }

    @Test
    public void manageUsersListRenameRemove() throws Exception {
        final ConfigInvite shared = invite(ConfigInvite.InviteStatus.STATUS_ACCEPTED, bea);
        // As alice, the users list (group 2) has one row, for bea's accepted invite.
        final ListView list = openList(2, R.id.users_listview, 1);
        String shown = texts(list);
        assertTrue(shown, shown.contains("Bea") && shown.contains("Allowed"));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildAt(0).findViewById(R.id.title_edit_text).isShown();
            }
        });
        EditText name = (EditText) list.getChildAt(0).findViewById(R.id.title_edit_text);
        name.setText("Sister");
        // Here the rename is committed by the keyboard's Done action, and the new name is saved as
        // the invite's user nickname.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Sister".equals(fromServer(shared).getUserNickName());
            }
        });

        editAndDelete(list, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 0;
            }
        });
        // Removing the user deletes the invite from the server.
        assertEquals(0, ParseQuery.getQuery(ConfigInvite.class).whereEqualTo("objectId", shared.getObjectId()).count());
    }

    @Test
    public void inviteByEmailSavesTheInviteAndMailsItsLink() throws Exception {
        ExpandableListView menu = openAccount();
        click(menu, 3, -1);
        // Group 3 is expanded first, because child 0, the email invite, has no flat position until
        // then.
        click(menu, 3, 0);
        answer(waitForDialog("nickname"), true, "Bea");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The chooser is started only after the invite is saved, so the test polls for it
                // before reading the mail body.
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        String body = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // (?s) lets .* cross line breaks in the body; the group keeps the word characters after
        // the invite parameter, which the test uses as the invite's objectId.
        String id = body.replaceAll("(?s).*app\\.html\\?invite=(\\w+).*", "$1");
        ConfigInvite saved = ParseQuery.getQuery(ConfigInvite.class).get(id);
        assertEquals("Bea", saved.getUserNickName());
        assertEquals(ConfigInvite.InviteStatus.STATUS_PENDING_INVITE_ACCEPT, saved.getStatus());
        assertEquals(alice.getObjectId(), saved.getConfigOwner().getObjectId());

        // Returning from the chooser reports the invitation as sent.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        waitForDialog("Your invitation was sent.");
    }

    @Test
    public void inviteWhoseSaveFailsIsNotSent() throws Exception {
        ExpandableListView menu = openAccount();
        // the session ends on the server, so the invite cannot be saved
        HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_app_id_prod));
        logout.setRequestProperty("X-Parse-Client-Key", app.getString(R.string.parse_client_key_prod));
        logout.setRequestProperty("X-Parse-Session-Token", alice.getSessionToken());
        // 200 confirms the session really ended before the invite is attempted.
        assertEquals(200, logout.getResponseCode());

        click(menu, 3, -1);
        click(menu, 3, 0);
        answer(waitForDialog("nickname"), true, "Bea");
        waitForDialog("Failed to send invite.");
        // When the save fails, no share chooser is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void inviteByFacebookNeedsALinkThatIsRefused() throws Exception {
        ExpandableListView menu = openAccount();
        click(menu, 3, -1);
        // Child 1 of the invite group needs alice's account to be linked first; accepting the
        // offer to link ends in the failure dialog.
        click(menu, 3, 1);
        answer(waitForDialog("not linked to a facebook account"), true, null);
        waitForDialog("Failed to link facebook account");
    }

    private void openInviteLink(ConfigInvite invite) throws Exception {
        logIn(bea);
        // Signs in as bea and opens MainActivity with a VIEW intent whose invite parameter holds
        // the invite's objectId, as the mailed link does.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.lightbulbs.example/app.html?invite=" + invite.getObjectId()));
        activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
    }

    /** Accepts the offered invitation and switches to its network. */
    private void acceptAndSwitch(final ConfigInvite invite) throws Exception {
        // Two dialogs in order, accept the invitation and then switch; the wait ends once the
        // current config is alice's and the server shows the invite as accepted.
        answer(waitForDialog("Alice has invited you"), true, null);
        answer(waitForDialog("switch to this configuration"), true, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return alice.getString("velnoVexConfigClass").equals(ConfigManager.sharedManager().getCurrentConfigID())
                        && fromServer(invite).getStatus() == ConfigInvite.InviteStatus.STATUS_ACCEPTED;
            }
        });
    }

    @Test
    public void inviteLinkAcceptedSwitchesToTheNetwork() throws Exception {
        final ConfigInvite invite = invite(ConfigInvite.InviteStatus.STATUS_PENDING_INVITE_ACCEPT, null);
        openInviteLink(invite);
        acceptAndSwitch(invite);
        // Accepting records bea as the invite's user and leaves the owner nickname unchanged.
        assertEquals(bea.getObjectId(), fromServer(invite).getUser().getObjectId());
        assertEquals("Alice's Network", fromServer(invite).getOwnerNickName());
    }

    @Test
    public void inviteLinkOpenedBeforeSigningInIsOfferedOnceSignedIn() throws Exception {
        final ConfigInvite invite = invite(ConfigInvite.InviteStatus.STATUS_PENDING_INVITE_ACCEPT, null);
        logOut();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.lightbulbs.example/app.html?invite=" + invite.getObjectId()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, link).setup();
        activity = main.get();
        // Signed out, the link first asks bea to sign up or log in.
        answer(waitForDialog("You must sign up or log in"), true, null);

        // Signed out, group 0 of the account menu starts the login, and the test takes that intent
        // and pauses and stops the main activity, as when the login screen covers it.
        click(accountMenu(), 0, -1);
        Intent login = shadowOf(activity).getNextStartedActivity();
        main.pause().stop();
        // LoginActivity is built from the exact intent MainActivity started, signs in with bea's
        // credentials, and the wait ends once it finishes.
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        loginActivity.findViewById(R.id.loginview_signinmain).performClick();
        View panel = loginActivity.findViewById(R.id.loginview_signinview);
        ((EditText) panel.findViewById(R.id.email)).setText(bea.getUsername());
        ((EditText) panel.findViewById(R.id.password)).setText("secret");
        panel.findViewById(R.id.login_btn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loginActivity.isFinishing();
            }
        });
        // The result is delivered for the login intent, and then the main activity comes back to
        // the front, after which the pending invite is offered.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        main.restart().start().resume();

        acceptAndSwitch(invite);
        // offered once: no second invitation is left open
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing() && texts(shown.getWindow().getDecorView()).contains("has invited you"));
        }
    }

    @Test
    public void inviteLinkDenied() throws Exception {
        final ConfigInvite invite = invite(ConfigInvite.InviteStatus.STATUS_PENDING_INVITE_ACCEPT, null);
        openInviteLink(invite);
        // Refusing sets the invite to denied, yet still records bea as its user.
        answer(waitForDialog("Alice has invited you"), false, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return fromServer(invite).getStatus() == ConfigInvite.InviteStatus.STATUS_DENIED;
            }
        });
        assertEquals(bea.getObjectId(), fromServer(invite).getUser().getObjectId());
    }

    @Test
    public void logOutOpensTheLogin() throws Exception {
        // Group 4 is log out, which asks for confirmation first.
        click(openAccount(), 4, -1);
        answer(waitForDialog(app.getString(R.string.logout_title)), true, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
            }
        });
        // After logging out there is no current Parse user, and LoginActivity is started.
        assertNull(ParseUser.getCurrentUser());
    }
}
