package com.velnovex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.velnovex.R;
import com.velnovex.interfaces.FirmwareUpdateCallback;
import com.velnovex.interfaces.VelnoVexMasterManagerCallback;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.StandInLight;
import com.velnovex.sdk.VelnovexBLEDevice;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.callbacks.GetDevInfoCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Firmware updates against the local Parse server (server/start.sh, then server/seed-firmware.sh: an
 * approved 0x0151 image for model 0x21 and a 0x0151 Nordic app for model 0x41) and stand-in lights
 * running 0x0150. The listener does what FirmwareUpdateActivity's does.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareManagerTest {
    private static final int NETWORK_KEY = 0x2A001234;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Group group = new Group();
    private StandInLight light;
    private Velnovex bulb;
    private volatile int failures;
    private volatile int lightsToUpdate = -1;
    private volatile Boolean success;
    private volatile String reason;
    private volatile int step = -1;
    private volatile int progress;

    private final FirmwareUpdateCallback listener = new FirmwareUpdateCallback() {
        public void firmwareUpdateCheckDeviceInfo(final Velnovex velnovex, final VelnoVexMasterManagerCallback callback) {
            VelnovexSDK.sharedManager().getDeviceInfo(velnovex.getMacAddress(), new GetDevInfoCallBack() {
                public void Run(boolean ok, int fw, int bl, int commissioned, int model, int resetReason, int stack) {
                    if (ok) {
                        GroupManager.sharedManager().updateModelAndVersionForVelnovex(velnovex, model, fw, stack, bl);
                        callback.successBlock(velnovex);
                    } else {
                        callback.failureBlock("no device info");
                    }
                }
            });
        }

        public void firmwareUpdateIsAvaialble(int count) {
            lightsToUpdate = count;
        }

        public void firmwareUpdateVersionMatchConfirmed(byte[] mac, int version, int stack, int bootloader) {
            Velnovex velnovex = GroupManager.sharedManager().getVelnoVexByMacAddress(mac);
            GroupManager.sharedManager().updateModelAndVersionForVelnovex(velnovex, velnovex.getModelNumber(), version, stack, bootloader);
        }

        public void firmwareUpdateWasSuccessful(boolean ok, String why) {
            failures += ok ? 0 : 1;
            reason = why;
            success = ok;
        }

        public void firmwareUpdateStartAnimation(String msg) {
        }

        public void firmwareUpdateStopAnimation(String msg) {
        }

        public void firmwareUpdateProgress(int percent) {
            progress = percent;
        }

        public void firmwareUpdateStep(int newStep) {
            step = newStep;
            progress = 0;
        }

        public void firmwareUpdateLoadTarget() {
            FirmwareManager.sharedManager().setPotentialUpdateTargets(GroupManager.sharedManager().allIlumis());
        }

        public String firmwareUpdateGetTargetName(byte[] mac) {
            Velnovex velnovex = GroupManager.sharedManager().getVelnoVexByMacAddress(mac);
            return velnovex == null ? null : velnovex.getName();
        }
    };

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        VelnovexBLEDevice.sharedManager().closeAllConnection();
        // the layers are singletons: each test starts them afresh
        String[][] fields = {{"last_velnovex", null}, {"sharedManager", null}, {"bleWriteBlockCount", "0"}};
        for (String[] name : fields) {
            Field field = VelnovexBLEDevice.class.getDeclaredField(name[0]);
            field.setAccessible(true);
            field.set(null, name[1] == null ? null : Integer.valueOf(name[1]));
        }
        for (Class<?> singleton : new Class<?>[]{VelnovexSDK.class, FirmwareManager.class}) {
            Field field = singleton.getDeclaredField(singleton == FirmwareManager.class ? "instance" : "sharedManager");
            field.setAccessible(true);
            field.set(null, null);
        }
        VelnovexSDK.sharedManager().setNetworkKey(NETWORK_KEY);
        FirmwareManager.DELAY_OF_CHECK_NEW_FIRMWARE_AFTER_BOOT_IN_SECOND = 1;
        group.velnoVexGroupID = 0xA001;
    }

    @After
    public void tearDown() {
        FirmwareManager.sharedManager().reset();
        StandInLight.removeAll();
    }

    /**
     * A commissioned light, in the group the app knows.
     */
    private StandInLight addLight(String address, int model, int version, String name) {
        StandInLight newLight = new StandInLight(address);
        newLight.modelNumber = model;
        newLight.firmwareVersion = version;
        newLight.commission(NETWORK_KEY, 0x101 + group.getiLumiArray().size(), group.velnoVexGroupID);
        StandInLight.bringIntoRange(newLight);
        Velnovex velnovex = new Velnovex();
        velnovex.setMacAddress(newLight.macAddress);
        velnovex.setName(name);
        GroupManager.sharedManager().updateModelAndVersionForVelnovex(velnovex, model, version, newLight.bleStackVersion, newLight.bootloaderVersion);
        group.addVelnovex(group.getiLumiArray().size(), velnovex);
        if (light == null) {
            light = newLight;
            bulb = velnovex;
        }
        return newLight;
    }

    /**
     * The lights connected, and the manager started as the app starts it; returns once the cloud
     * check has prompted or found nothing.
     */
    private void start() throws Exception {
        ArrayList<Group> groups = new ArrayList<Group>();
        groups.add(group);
        GroupManager.sharedManager().setGroups(groups);
        VelnovexSDK.sharedManager().retrieveIlumis();
        runUntil(() -> {
            for (Velnovex velnovex : group.getiLumiArray()) {
                if (!VelnovexSDK.sharedManager().isVelnovexConnected(velnovex.getMacAddress())) {
                    return false;
                }
            }
            return true;
        }, 10);
        FirmwareManager.sharedManager().setCallback(listener);
        runUntil(() -> SharedPrefManager.sharedManager().getSharedDataString("CloudFirmwareVersions").length() > 0, 15);
    }

    private void startWithLight(int model, int version) throws Exception {
        addLight(model == 0x41 ? "C0:FF:EE:00:20:01" : "C0:FF:EE:00:10:01", model, version, "Desk");
        start();
    }

    /**
     * What the Update button of FirmwareUpdateActivity starts, after its onCreate.
     */
    private void update() throws Exception {
        for (Velnovex velnovex : group.getiLumiArray()) {
            velnovex.setUpdateAvailable(VelnovexSDK.isNordicPlatform(velnovex.getModelNumber())
                    ? FirmwareManager.sharedManager().isUpdateAvailableForNordicModel(velnovex.getModelNumber(), velnovex.getVersionNumber(), velnovex.getBootloaderVersionNumber(), velnovex.getStackVersionNumber())
                    : FirmwareManager.sharedManager().isUpdateAvailableForModel(velnovex.getModelNumber(), velnovex.getVersionNumber()));
        }
        FirmwareManager.sharedManager().setContext(context);
        FirmwareManager.sharedManager().setDummyMode(false);
        FirmwareManager.sharedManager().stateMachineTransition(FirmwareManager.FW_UPDATE_STATE.FM_STATE_SELECT_CANDIDATE);
    }

    /**
     * Runs the main looper (the lights, Parse's callbacks) while the manager's timers run in real
     * time.
     */
    private static void runUntil(Callable<Boolean> done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    @Test
    public void aNewerApprovedVersionIsFoundAndOffered() throws Exception {
        startWithLight(0x21, 0x0150);

        assertEquals(1, lightsToUpdate);
    }

    @Test
    public void updatesALightOverFtoaAndConfirmsItsNewVersion() throws Exception {
        startWithLight(0x21, 0x0150);
        update();
        runUntil(() -> success != null, 60);

        assertEquals("Desk", reason);
        assertEquals(true, success);
        assertEquals(0x0151, light.firmwareVersion);
        assertEquals(0x0151, bulb.getVersionNumber());
    }

    @Test
    public void updatesANordicLightThroughItsDfuBootloader() throws Exception {
        startWithLight(0x41, 0x0150);
        assertEquals(1, lightsToUpdate);
        update();
        runUntil(() -> success != null, 60);

        assertEquals(true, success);
        assertEquals(0x0151, light.firmwareVersion);
        assertEquals(0x0151, bulb.getVersionNumber());
        assertEquals(0x0102, bulb.getBootloaderVersionNumber());
    }

    @Test
    public void aLightSwitchedOffMidUpdateStopsItWithTheReason() throws Exception {
        startWithLight(0x21, 0x0150);
        update();
        // a fifth of the blocks are in
        runUntil(() -> step == 2 && progress >= 20, 30);
        light.switchOff();
        runUntil(() -> success != null, 60);

        assertEquals(false, success);
        assertEquals(context.getString(R.string.fw_update_lost_connection, "Desk"), reason);
        assertEquals(0x0150, light.firmwareVersion);
    }

    @Test
    public void lightsUpToDateAreNotOfferedAnUpdateAndAreToldSo() throws Exception {
        startWithLight(0x21, 0x0151);
        update();
        runUntil(() -> success != null, 5);

        assertEquals(-1, lightsToUpdate);
        assertEquals(false, success);
        assertEquals(context.getString(R.string.fw_update_no_update_available), reason);
    }

    @Test
    public void withSeveralLightsAFailureIsReportedAndNotRetriedOnTheSameLight() throws Exception {
        // the app believes this light is model 0x21; the light refuses the image as not its model
        addLight("C0:FF:EE:00:10:01", 0x21, 0x0150, "Desk").modelNumber = 0x22;
        addLight("C0:FF:EE:00:10:05", 0x21, 0x0150, "Hall");
        start();
        assertEquals(2, lightsToUpdate);
        update();
        runUntil(() -> success != null, 20);
        runUntil(() -> false, 2);

        assertEquals(1, failures);
        assertEquals(context.getString(R.string.fw_update_authorization_fail, "Desk"), reason);
    }
}
