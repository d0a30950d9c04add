/*
 * Drives VelnovexMasterManager against StandInLight objects and watches the local broadcasts it
 * sends. setUp grants the Bluetooth permissions, enables the adapter and gives the SDK the same
 * network key that lights are commissioned with. It then registers one receiver for six actions,
 * which collects every intent in order. Each test sets up a group and its lights through the
 * helpers, calls the manager, then idles the main looper so scheduled answers arrive. tearDown
 * removes every light so none of them shows up in the next test's scan.
 */
package com.velnovex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;

import com.velnovex.interfaces.CompletedListener;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.StandInLight;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * VelnovexMasterManager against stand-in lights: the broadcasts the screens listen for, adding a
 * light, reading the lights' state, reset and group commands.
 */
@RunWith(RobolectricTestRunner.class)
public class VelnovexMasterManagerTest {
    /**
     * The same key is given to the SDK in setUp and to each light in knownLight, so the manager
     * treats those lights as belonging to its network.
     */
    private static final int NETWORK_KEY = 0x2A001234;
    /**
     * Written into the Group by knownGroup and expected back in a commissioned light's groupIds.
     */
    private static final int GROUP_ID = 0xA001;

    private VelnovexMasterManager manager;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     * received() searches it in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The network key is set before the shared manager is fetched, so it is already in place
        // when the manager starts.
        VelnovexSDK.sharedManager().setNetworkKey(NETWORK_KEY);
        manager = VelnovexMasterManager.sharedManager();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        for (String action : new String[]{"VELNOVEX_CONNECTED", "VELNOVEX_DISCONNECTED", "VELNOVEX_DISCOVERED_COMMISSIONED",
                "VELNOVEX_DISCOVERED_UNCOMMISSIONED", "STATE_QUERY_COLOR_COMPLETE", "STATE_QUERY_COMPLETE"}) {
            // Every action is registered under the prefix com.velnovex.action. received() adds the
            // same prefix when it looks an action up.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("com.velnovex.action." + action));
        }
    }

    @After
    public void tearDown() {
        StandInLight.removeAll();
    }

    /** A commissioned light in a group GroupManager knows, in range. */
    private StandInLight knownLight(String address, int nodeId, Group group) {
        // The light is commissioned into the group's id before it is brought into range, so a scan
        // sees it as already commissioned.
        StandInLight light = new StandInLight(address);
        light.commission(NETWORK_KEY, nodeId, group.getiLumiGroupID());
        StandInLight.bringIntoRange(light);
        // A model entry with the light's MAC address, node id and group id is added, so the
        // manager can match the light it finds to a light it already knows.
        Velnovex velnovex = new Velnovex();
        velnovex.setMacAddress(light.macAddress);
        velnovex.setNodeId(nodeId);
        velnovex.setGroupId(group.getiLumiGroupID());
        velnovex.setParentGroup(group);
        // Entries are appended, so the order of knownLight calls sets each light's index in the
        // group's array. The reset test relies on this.
        group.getiLumiArray().add(velnovex);
        return light;
    }

    private Group knownGroup() {
        Group group = new Group();
        // The group id is set through the field, and is read back through getiLumiGroupID in
        // knownLight and the tests.
        group.velnoVexGroupID = GROUP_ID;
        // Adding the group to GroupManager's shared list makes it known to the manager.
        GroupManager.sharedManager().getGroups().add(group);
        return group;
    }

    /**
     * Returns the first intent with that action, or null if none arrived. A caller that reads an
     * extra straight away then fails with a NullPointerException rather than an assertion message.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.velnovex.action." + action))
                return intent;
        }
        return null;
    }

    @Test
    public void searchAnnouncesANewLightAndAssignPutsItIntoTheGroup() {
        StandInLight light = new StandInLight("C0:FF:EE:00:00:01");
        StandInLight.bringIntoRange(light);
        // Passing a null listener is accepted here. The result is checked through the broadcast
        // instead.
        manager.startSearch(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent found = received("VELNOVEX_DISCOVERED_UNCOMMISSIONED");
        // An uncommissioned light in range is announced with its address in the mac_address extra.
        assertTrue(Arrays.equals(light.macAddress, found.getByteArrayExtra("mac_address")));

        Group group = knownGroup();
        Velnovex velnovex = new Velnovex();
        velnovex.setMacAddress(found.getByteArrayExtra("mac_address"));
        final boolean[] assigned = {false};
        // assignVelnovex takes an entry that has only a MAC address. The assertions show that it
        // fills in the node id and model number, commissions the light and adds the entry to the
        // group.
        manager.assignVelnovex(velnovex, group, new CompletedListener() {
            @Override
            public void onCompleted(boolean success) {
                assigned[0] = success;
            }
        });
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(assigned[0]);
        assertTrue(light.isCommissioned());
        assertEquals(light.nodeId, velnovex.getNodeId());
        // The light ends up in exactly one group, GROUP_ID.
        assertEquals(Arrays.asList(GROUP_ID), light.groupIds);
        assertTrue(group.getiLumiArray().contains(velnovex));
        assertEquals(light.modelNumber, velnovex.getModelNumber());
    }

    @Test
    public void startConnectsKnownLightsAndRetrieveReadsTheirColour() {
        Group group = knownGroup();
        StandInLight light = knownLight("C0:FF:EE:00:00:02", 0x123, group);
        // The light's first five colour values are R, G, B, W and brightness, here 255, 0, 0, 0,
        // 255.
        System.arraycopy(new int[]{255, 0, 0, 0, 255}, 0, light.color, 0, 5);

        // start connects the known lights, and startRetrieve then queries their state. Each step
        // gets one second of looper time.
        manager.start(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        manager.startRetrieve(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(Arrays.equals(light.macAddress, received("VELNOVEX_CONNECTED").getByteArrayExtra("mac_address")));
        // The velnovex_id extra carries the node id, 0x123. The default of -1 shows up if the
        // extra is missing.
        assertEquals(0x123, received("STATE_QUERY_COLOR_COMPLETE").getIntExtra("velnovex_id", -1));
        assertTrue(received("STATE_QUERY_COMPLETE") != null);
        Velnovex velnovex = group.getiLumiArray().get(0);
        // Red 255 with no green or blue comes back as Color.RED, and brightness 255 becomes
        // 255/255 = 1.0.
        assertEquals(Color.RED, velnovex.getColor());
        assertEquals(1f, velnovex.getBrightness(), 0.01f);
    }

    @Test
    public void groupResetFailsForTheLightThatIsOffAndMarksIt() {
        // The "on" light is at index 0 of the group's array and the "off" light at index 1. The
        // last two assertions depend on this order.
        Group group = knownGroup();
        StandInLight on = knownLight("C0:FF:EE:00:00:04", 0x125, group);
        StandInLight off = knownLight("C0:FF:EE:00:00:05", 0x126, group);
        manager.start(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The light is switched off after start has connected both lights. The extra second lets
        // the SDK notice.
        off.switchOff();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        final Boolean[] result = {null};
        manager.manufacturerReset(group, true, new IsSuccessCallBack() {
            @Override
            public void run(boolean success) {
                result[0] = success;
            }
        });
        // Twenty seconds of looper time leave room for the request to the silent light to give up.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);

        // One light did not answer, so the group reset reports false overall.
        assertEquals(false, result[0]);
        // The light that was still on did reset: it is no longer commissioned.
        assertFalse(on.isCommissioned());
        // Only the entry of the light that was off is marked as a failed reset.
        assertFalse(group.getiLumiArray().get(0).isFailedReset());
        assertTrue(group.getiLumiArray().get(1).isFailedReset());
    }

    @Test
    public void groupColourAndPowerReachTheGroupsLights() {
        Group group = knownGroup();
        StandInLight light = knownLight("C0:FF:EE:00:00:06", 0x127, group);
        manager.start(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Color.BLUE sent with brightness 255 sets the light's third colour value, blue in R G B W
        // Bri order, to 255. The group's entry also records the colour.
        manager.applyColorWithBrightnessToLightsource(group, Color.BLUE, 255);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(255, light.color[2]);
        assertEquals(Color.BLUE, group.getiLumiArray().get(0).getColor());

        // Power is switched off and then on again for the whole group, with one second of looper
        // time after each call.
        manager.turnLightsourceOn(group, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(light.on);
        manager.turnLightsourceOn(group, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(light.on);
    }
}
