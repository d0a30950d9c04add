/*
 * Tests ParseManager and ConfigManager against a running Parse server. Each test starts Parse
 * again on Robolectric's new Application. It installs a ParseListener that records the last
 * completion or error in result, and registers a receiver that logs ConfigManager's local
 * broadcasts. All calls are asynchronous: a test clears the slot it watches, starts the call, then
 * await() pumps the main looper until the callback has filled the slot.
 */
package com.velnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseException;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.velnovex.interfaces.CompletedListener;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.interfaces.ParseListener;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.ParseManager;
import com.velnovex.manager.SceneManager;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The account and configuration jobs against the local Parse server (server/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class ParseBackendTest {
    /**
     * Every sign-up and login here uses this password, so a login with the correct password
     * succeeds.
     */
    private static final String PASSWORD = "s3cret-pw";

    private Application app;
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Slot 0 holds "complete" or "error", and slots 1 and 2 hold the code and message of the last
     * error. The listener never clears them, so a test resets slot 0 before each call.
     */
    private final Object[] result = new Object[3];

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action is kept; a repeated broadcast adds a duplicate, which contains()
            // does not mind.
            broadcasts.add(intent.getAction());
        }
    };

    private final ParseListener listener = new ParseListener() {
        @Override
        public void onParseActionComplete(int typeId, Object object) {
            result[0] = "complete";
        }

        @Override
        public void onParseActionError(int typeId, int errorCode, String msg) {
            result[0] = "error";
            result[1] = errorCode;
            result[2] = msg;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // ACCESS_NETWORK_STATE is granted before Parse starts again here.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Parse stays initialized with an earlier test's Application: start it again on this one
        ParseTestAccess.destroyIfInitialized();
        // 20 ms instead of the default first delay keeps retried 5xx answers from slowing the
        // tests.
        ParseTestAccess.setInitialRetryDelayMillis(20);
        // Has to follow destroyIfInitialized, because a second initialize on a live Parse throws.
        VelnovexApp.initializeParse(app);
        // Replaces any listener the shared ParseManager had, so results land in this test's array.
        ParseManager.sharedManager().setListener(listener);
        IntentFilter filter = new IntentFilter(ConfigManager.ACTION_LOADED_FROM_CLOUD);
        filter.addAction(ConfigManager.ACTION_LOADED_FROM_CACHE);
        filter.addAction(ConfigManager.ACTION_SAVED_TO_CACHE);
        // Registered before any load, so no broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Stops this instance's receiver from collecting broadcasts after its test has ended.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Leaves no signed-in user for the next test.
        if (ParseUser.getCurrentUser() != null) ParseUser.logOut();
    }

    /** Runs posted work until the condition holds (the SDK posts its callbacks to the main looper). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // 15 s of wall-clock time covers the round trips to the local server.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // Fails the test instead of looping forever when a callback never comes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idle() runs only tasks that are already due. Posts from network threads arrive
            // between rounds, which is why the loop sleeps briefly.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private String signUp() throws Exception {
        // An 8-character slice of a random UUID keeps the email unique across runs on the same
        // server.
        String email = "user_" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        result[0] = null;
        // The same email is passed as the first two arguments.
        ParseManager.sharedManager().signUpUser(email, email, PASSWORD);
        await(() -> result[0] != null);
        assertEquals("complete", result[0]);
        return email;
    }

    @Test
    public void signUpLogOutLogInAndPasswordReset() throws Exception {
        String email = signUp();
        assertTrue(ParseManager.sharedManager().isUserSessionValid());
        assertEquals(email, ParseManager.sharedManager().getUsername());

        // Single-element arrays let the anonymous callback write values that the test thread then
        // reads.
        final ParseException[] signedOut = {null};
        final boolean[] done = {false};
        ParseManager.sharedManager().signOut(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                signedOut[0] = e;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        assertNull(signedOut[0]);
        assertFalse(ParseManager.sharedManager().isUserSessionValid());

        result[0] = null;
        ParseManager.sharedManager().loginUser(email, "wrong-password");
        await(() -> result[0] != null);
        assertEquals("error", result[0]);
        // A wrong password comes back as OBJECT_NOT_FOUND with the server's message, not with a
        // code of its own.
        assertEquals(ParseException.OBJECT_NOT_FOUND, result[1]);
        assertEquals("Invalid username/password.", result[2]);

        result[0] = null;
        ParseManager.sharedManager().loginUser(email, PASSWORD);
        await(() -> result[0] != null);
        assertEquals("complete", result[0]);
        assertTrue(ParseManager.sharedManager().isUserSessionValid());

        // Index 0 is for the known email and index 1 for an unknown one. Both requests run at
        // once, and the wait needs both answers.
        final Boolean[] reset = {null, null};
        ParseManager.sharedManager().requestPasswordReset(email, new CompletedListener() {
            @Override
            public void onCompleted(boolean success) {
                reset[0] = success;
            }
        });
        ParseManager.sharedManager().requestPasswordReset("nobody_" + email, new CompletedListener() {
            @Override
            public void onCompleted(boolean success) {
                reset[1] = success;
            }
        });
        await(() -> reset[0] != null && reset[1] != null);
        assertTrue(reset[0]);
        // A reset for an email with no account reports failure instead of succeeding silently.
        assertFalse(reset[1]);
    }

    @Test
    public void configurationComesBackFromCacheAndCloud() throws Exception {
        // The managers start empty, so the loaded configuration is the only content.
        clearManagers();
        signUp();
        ConfigManager configManager = ConfigManager.sharedManager();
        // For a new user, the load from the cloud must give a configuration ID, and that ID must
        // equal the one stored in the user's velnoVexConfigClass.
        configManager.loadConfiguration();
        await(() -> broadcasts.contains(ConfigManager.ACTION_LOADED_FROM_CLOUD));
        String configID = configManager.getCurrentConfigID();
        assertNotNull(configID);
        assertEquals(configID, ParseUser.getCurrentUser().getString("velnoVexConfigClass"));

        Group first = GroupManager.sharedManager().createNewGroup();
        Velnovex light = new Velnovex();
        light.setMacAddress(new byte[]{1, 2, 3, 4, 5, 6});
        light.setName("Desk");
        first.addVelnovex(0, light);
        GroupManager.sharedManager().getGroups().add(first);
        // Two groups (the first holding one named light), a scene and an effects experience give
        // content of each kind to compare after every round trip.
        GroupManager.sharedManager().getGroups().add(GroupManager.sharedManager().createNewGroup());
        SceneManager.sharedManager().createNewScene();
        ExperienceManager.sharedManager().createNewExperienceOfType(ExperienceType.ExperienceType_Effects, true);
        // A string snapshot of the configuration; every later load must give exactly this text.
        String saved = configManager.getConfiguration().toDictionary(false, true).toString();

        // Cleared so that the cache broadcast checked below can only come from this save.
        broadcasts.clear();
        final Boolean[] cloudSaved = {null};
        configManager.saveConfiguration(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, ErrorInfo error) {
                cloudSaved[0] = success;
            }
        });
        await(() -> cloudSaved[0] != null);
        assertTrue(cloudSaved[0]);
        // A successful cloud save also writes the local cache.
        assertTrue(broadcasts.contains(ConfigManager.ACTION_SAVED_TO_CACHE));

        // After the managers are emptied, a load from the cache alone must rebuild the same
        // configuration, including both groups.
        clearManagers();
        configManager.loadConfigFromCache();
        // One idle runs what the cache load posted; there is no network wait here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.contains(ConfigManager.ACTION_LOADED_FROM_CACHE));
        assertEquals(saved, configManager.getConfiguration().toDictionary(false, true).toString());
        assertEquals(2, GroupManager.sharedManager().getGroups().size());

        clearManagers();
        configManager.reset();
        // With the cache file gone, the next load is checked to come from the cloud. assertTrue
        // also confirms that the file existed.
        assertTrue(new File(app.getFilesDir(), ConfigManager.CACHE_FILE).delete());
        broadcasts.clear();
        configManager.loadConfiguration();
        await(() -> broadcasts.contains(ConfigManager.ACTION_LOADED_FROM_CLOUD));
        // The cloud copy must keep both the ID and the content saved above.
        assertEquals(configID, configManager.getCurrentConfigID());
        assertEquals(saved, configManager.getConfiguration().toDictionary(false, true).toString());
    }

    /**
     * Empties the group, scene and experience managers, so whatever they hold afterwards comes
     * from the next load.
     */
    private static void clearManagers() {
        GroupManager.sharedManager().setGroups(new ArrayList<Group>());
        SceneManager.sharedManager().setScenes(null);
        ExperienceManager.sharedManager().reset();
    }
}
