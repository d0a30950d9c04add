package com.velnovex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.FirmwareManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.StandInLight;
import com.velnovex.sdk.VelnovexSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The firmware update screen against the local Parse server (server/start.sh, then
 * server/seed-firmware.sh: approved 0x0151 firmware for models 0x21 and 0x41) and a stand-in light
 * running 0x0150, known to the app in a group and connected as MainActivity leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {
    /**
     * The same key is given to each light's commissioning and to the SDK.
     */
    private static final int NETWORK_KEY = 0x2A001234;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Group group = new Group();
    private StandInLight light;
    private Velnovex bulb;
    private FirmwareUpdateActivity activity;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Cuts the firmware manager's wait to 1 s. The field is static, so the value outlasts the
        // test.
        FirmwareManager.DELAY_OF_CHECK_NEW_FIRMWARE_AFTER_BOOT_IN_SECOND = 1;
        // Every light added below is commissioned into this group ID.
        group.velnoVexGroupID = 0xA001;
        // the screen animates without end: its frames run only as the clock moves on
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Resets firmware state and removes the lights, so the next test starts with neither.
        FirmwareManager.sharedManager().reset();
        StandInLight.removeAll();
    }

    /**
     * A light commissioned into the app's network and known in its group.
     */
    private StandInLight addLight(String address, int model, int version, String name) {
        StandInLight newLight = new StandInLight(address);
        newLight.modelNumber = model;
        newLight.firmwareVersion = version;
        // Node IDs count up from 0x101 by the number of lights already in the group: the first
        // light gets 0x101, the second 0x102.
        newLight.commission(NETWORK_KEY, 0x101 + group.getiLumiArray().size(), group.velnoVexGroupID);
        StandInLight.bringIntoRange(newLight);
        Velnovex velnovex = new Velnovex();
        velnovex.setMacAddress(newLight.macAddress);
        velnovex.setName(name);
        // Stores the model and version as the app knows them. A caller can later change the
        // returned light's own fields, so the app's view and the light can differ.
        GroupManager.sharedManager().updateModelAndVersionForVelnovex(velnovex, model, version, newLight.bleStackVersion, newLight.bootloaderVersion);
        group.addVelnovex(group.getiLumiArray().size(), velnovex);
        // The first light added becomes light and bulb, which the single-light tests check.
        if (light == null) {
            light = newLight;
            bulb = velnovex;
        }
        return newLight;
    }

    /**
     * The lights connected by VelnovexMasterManager, as MainActivity leaves them.
     */
    private void connect() throws Exception {
        ArrayList<Group> groups = new ArrayList<Group>();
        groups.add(group);
        // The group is handed to the app only now, after all its lights were added.
        GroupManager.sharedManager().setGroups(groups);
        VelnovexSDK.sharedManager().setNetworkKey(NETWORK_KEY);
        // Connection runs in the background. The wait below ends once every light in the group is
        // connected, or after 10 s, without failing.
        VelnovexMasterManager.sharedManager().start(null);
        runUntil(() -> {
            for (Velnovex velnovex : group.getiLumiArray()) {
                if (!VelnovexSDK.sharedManager().isVelnovexConnected(velnovex.getMacAddress())) {
                    return false;
                }
            }
            return true;
        }, 10);
    }

    private void lightInGroup(int model, int version) throws Exception {
        addLight(model == 0x41 ? "C0:FF:EE:00:20:01" : "C0:FF:EE:00:10:01", model, version, "Desk");
        connect();
    }

    /**
     * As after the Groups screen started the firmware manager: the cloud check is done.
     */
    private void cloudChecked() throws Exception {
        // Only touches the singleton. The wait ends once the CloudFirmwareVersions preference has
        // content, or after 15 s.
        FirmwareManager.sharedManager();
        runUntil(() -> SharedPrefManager.sharedManager().getSharedDataString("CloudFirmwareVersions").length() > 0, 15);
    }

    private void openAndUpdate() {
        activity = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
        // Clicks confirm right after setup, without waiting for anything the activity posted.
        activity.findViewById(R.id.firmware_basedialog_ok).performClick();
    }

    private static void runUntil(Callable<Boolean> done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Stops on the condition or at the deadline and never fails; the assertions after a call
        // report a timeout.
        while (!done.call() && System.currentTimeMillis() < end) {
            // 20 ms of simulated time per round. With the Choreographer paused in setUp, animation
            // frames run only as this clock moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Visibility is checked on each TextView alone, not on its parents, so text under a hidden
        // group is still read.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            // '|' joins the texts so a whole dialog can be compared as one string, for example
            // title|message|No|Yes|.
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewerApprovedVersionIsOffered() throws Exception {
        lightInGroup(0x21, 0x0150);
        activity = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
        // No confirm click is made here; the test only waits up to 15 s for any dialog.
        runUntil(() -> dialogTexts().length() > 0, 15);

        assertEquals("New firmware|" + app.getString(R.string.update_firmware_msg, "1") + "|No|Yes|", dialogTexts());
    }

    @Test
    public void updatesALightOverFtoa() throws Exception {
        lightInGroup(0x21, 0x0150);
        cloudChecked();
        // Counts ACTION_SAVED_TO_CACHE broadcasts; exactly one is expected after the update.
        final int[] saved = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved[0]++;
            }
        }, new IntentFilter(ConfigManager.ACTION_SAVED_TO_CACHE));
        openAndUpdate();
        // The mesh update layout becoming visible is taken as the end of the update.
        runUntil(() -> activity.findViewById(R.id.mesh_update_layout).getVisibility() == View.VISIBLE, 60);

        assertEquals(app.getString(R.string.mesh_update_info, "Desk"), text(R.id.meshupdate_info_txt));
        assertEquals(0x0151, light.firmwareVersion);
        assertEquals(0x0151, bulb.getVersionNumber());
        assertEquals(1, saved[0]);
    }

    @Test
    public void updatesANordicLightThroughDfu() throws Exception {
        lightInGroup(0x41, 0x0150);
        cloudChecked();
        openAndUpdate();
        runUntil(() -> activity.findViewById(R.id.mesh_update_layout).getVisibility() == View.VISIBLE, 60);

        assertEquals(app.getString(R.string.mesh_update_info, "Desk"), text(R.id.meshupdate_info_txt));
        assertEquals(0x0151, light.firmwareVersion);
        assertEquals(0x0151, bulb.getVersionNumber());
    }

    @Test
    public void aLightGoneMidUpdateEndsInRetryOrCancel() throws Exception {
        lightInGroup(0x21, 0x0150);
        cloudChecked();
        openAndUpdate();
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.update_progressbar);
        // Waits until step 2 shows and the bar has reached at least 20, so the light drops out in
        // the middle of the transfer.
        runUntil(() -> text(R.id.stepcount_tv).equals("2") && bar.getProgress() >= 20, 30);
        // The light goes away without any answer; the screen has to notice the lost connection by
        // itself.
        light.switchOff();
        runUntil(() -> dialogTexts().length() > 0, 60);

        assertEquals("Update stopped|" + app.getString(R.string.fw_update_lost_connection, "Desk") + "|Cancel|Retry|", dialogTexts());
        // The light keeps its old version, because the transfer never finished.
        assertEquals(0x0150, light.firmwareVersion);
    }

    @Test
    public void theBackArrowDoesNotStopARunningUpdate() throws Exception {
        lightInGroup(0x21, 0x0150);
        cloudChecked();
        openAndUpdate();
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.update_progressbar);
        runUntil(() -> text(R.id.stepcount_tv).equals("2") && bar.getProgress() >= 20, 30);
        // Back is pressed in the middle of the update, and the same completion as an uninterrupted
        // update is still expected.
        activity.findViewById(R.id.back_btn).performClick();
        runUntil(() -> activity.findViewById(R.id.mesh_update_layout).getVisibility() == View.VISIBLE, 60);

        assertEquals(app.getString(R.string.mesh_update_info, "Desk"), text(R.id.meshupdate_info_txt));
        assertEquals(0x0151, light.firmwareVersion);
    }

    @Test
    public void noUpdateAvailableSaysSo() throws Exception {
        // The light already runs 0x0151, so there is nothing newer to install.
        lightInGroup(0x21, 0x0151);
        cloudChecked();
        openAndUpdate();
        runUntil(() -> dialogTexts().length() > 0, 10);

        assertEquals("Update stopped|" + app.getString(R.string.fw_update_no_update_available) + "|Cancel|Retry|", dialogTexts());
    }

    @Test
    public void withSeveralLightsAFailureIsShownAndNotRetriedOnTheSameLight() throws Exception {
        // the app takes this light for model 0x21; the light refuses the image as not its model
        addLight("C0:FF:EE:00:10:01", 0x21, 0x0150, "Desk").modelNumber = 0x22;
        // Hall is a regular model 0x21 light. The dialog must name Desk, which means Desk's
        // failure is the one reported.
        addLight("C0:FF:EE:00:10:05", 0x21, 0x0150, "Hall");
        connect();
        cloudChecked();
        openAndUpdate();
        runUntil(() -> dialogTexts().length() > 0, 20);
        // Runs 2 more seconds with no condition, so a dialog that changes afterwards, such as one
        // from a retry, fails the check.
        runUntil(() -> false, 2);

        assertEquals("Update stopped|" + app.getString(R.string.fw_update_authorization_fail, "Desk") + "|Cancel|Retry|", dialogTexts());
    }

    @Test
    public void withSeveralLightsEachIsUpdatedInTurn() throws Exception {
        // Two lights, one of each model, on different older versions; both must end on 0x0151.
        StandInLight ftoa = addLight("C0:FF:EE:00:10:01", 0x21, 0x0149, "Desk");
        StandInLight dfu = addLight("C0:FF:EE:00:20:01", 0x41, 0x0147, "Hall");
        connect();
        cloudChecked();
        openAndUpdate();
        runUntil(() -> activity.findViewById(R.id.mesh_update_layout).getVisibility() == View.VISIBLE, 120);

        // each light runs the version that the server's image carries
        assertEquals(0x0151, ftoa.firmwareVersion);
        assertEquals(0x0151, dfu.firmwareVersion);
        // With more than one light, the message carries a count, "2 ilumis", instead of a light's
        // name.
        assertEquals(app.getString(R.string.mesh_update_info, "2 ilumis"), text(R.id.meshupdate_info_txt));
        // Empties the groups and reloads them from the cache, to check that the new versions were
        // saved and not only held in memory.
        GroupManager.sharedManager().setGroups(new ArrayList<Group>());
        ConfigManager.sharedManager().loadConfigFromCache();
        // Gives the cache load up to 2 s to restore the groups before they are read.
        runUntil(() -> GroupManager.sharedManager().getVelnoVexByMacAddress(dfu.macAddress) != null, 2);
        assertEquals(0x0151, GroupManager.sharedManager().getVelnoVexByMacAddress(ftoa.macAddress).getVersionNumber());
        assertEquals(0x0151, GroupManager.sharedManager().getVelnoVexByMacAddress(dfu.macAddress).getVersionNumber());
    }
}
