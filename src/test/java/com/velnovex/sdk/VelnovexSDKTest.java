/*
 * Drives VelnovexSDK against StandInLight objects: scanning, connecting, colour and power
 * commands, group commands, proxy requests to lights out of direct reach, alarm time, and
 * PackedCommandQueue runs where a light goes dark halfway. setUp records what the SDK's delegate
 * reports in found and connected, keyed by address text, and tearDown removes every light. Each
 * SDK call is followed by looper time, because the lights answer on the main looper. Most tests
 * first scan, then connect one light through connect(), and work through that light.
 */
package com.velnovex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.velnovex.models.ErrorInfo;
import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.GetTimeCallBack;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;
import com.velnovex.utils.PackedCommandQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VelnovexSDKTest {
    private static final int NETWORK_KEY = 0x2A001234;
    private static final int GROUP_A = 0xA001;
    private static final int GROUP_B = 0xA002;

    private VelnovexSDK sdk;
    /**
     * Holds the commissioned flag each scanned light was reported with, keyed by its address text.
     */
    private final HashMap<String, Boolean> found = new HashMap<String, Boolean>();
    /**
     * didConnectediLumi adds an address and didDisconnectediLumi removes it, so the list holds the
     * lights currently connected.
     */
    private final List<String> connected = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sdk = VelnovexSDK.sharedManager();
        sdk.setNetworkKey(NETWORK_KEY);
        sdk.setDelegate(new VelnovexSDKDelegate() {
            public void didFindiLumi(byte[] macAddress, boolean isCommissioned, int rssi) {
                found.put(VelnovexSDK.bytesToString(macAddress), isCommissioned);
            }

            public void didConnectediLumi(byte[] macAddress) {
                connected.add(VelnovexSDK.bytesToString(macAddress));
            }

            public void didDisconnectediLumi(byte[] macAddress) {
                connected.remove(VelnovexSDK.bytesToString(macAddress));
            }

            public void bluetoothNotEnabled() {
            }

            public void bluetoothStackError() {
            }
        });
    }

    @After
    public void tearDown() {
        StandInLight.removeAll();
    }

    /**
     * A group of 0 leaves the light uncommissioned. Otherwise its node id is 0x100 plus the signed
     * first MAC byte. A first byte of 0xC0 is -64 as a Java byte, which gives 0x100 - 64 = 192.
     */
    private StandInLight light(String address, int group) {
        StandInLight light = new StandInLight(address);
        if (group != 0) {
            light.commission(NETWORK_KEY, 0x100 + light.macAddress[0], group);
        }
        StandInLight.bringIntoRange(light);
        return light;
    }

    /**
     * Half a second of the main looper: lights answer 50 ms after a request.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The scan has to run before connectVelnovex. The assertion stops the test early if the
     * connection did not happen.
     */
    private void connect(StandInLight light) {
        sdk.retrieveIlumis();
        idle();
        sdk.connectVelnovex(light.macAddress);
        idle();
        assertTrue(sdk.isVelnovexConnected(light.macAddress));
    }

    @Test
    public void scanFindsLightsAndConnectsTheCommissionedOnes() {
        StandInLight fresh = light("C0:FF:EE:00:00:01", 0);
        StandInLight lamp = light("C0:FF:EE:00:00:02", GROUP_A);

        sdk.retrieveIlumis();
        idle();

        // The uncommissioned light is reported as found but uncommissioned.
        assertEquals(false, found.get("C0:FF:EE:00:00:01"));
        assertEquals(true, found.get("C0:FF:EE:00:00:02"));
        // Only the commissioned light is connected by the scan on its own. The uncommissioned one
        // is found but not connected.
        assertEquals(Arrays.asList("C0:FF:EE:00:00:02"), connected);
        assertTrue(lamp.isConnected());
        assertFalse(fresh.isConnected());
    }

    @Test
    public void connectedLightTakesColourOnOffAndBlink() {
        StandInLight fresh = light("C0:FF:EE:00:00:01", 0);
        connect(fresh);
        assertEquals(Arrays.asList("C0:FF:EE:00:00:01"), connected);

        final List<Boolean> answers = new ArrayList<Boolean>();
        // The callback should run once with true, after the light has taken the five values in R G
        // B W Bri order.
        sdk.setColorWithResp(fresh.macAddress, new VelnovexSDK.VelnovexColor(10, 20, 30, 40, 50), new IsSuccessCallBack() {
            public void run(boolean isSuccess) {
                answers.add(isSuccess);
            }
        });
        idle();
        assertEquals(Arrays.asList(true), answers);
        assertArrayEquals(new int[]{10, 20, 30, 40, 50}, fresh.color);

        sdk.turnOff(fresh.macAddress);
        idle();
        assertFalse(fresh.on);
        sdk.turnOn(fresh.macAddress);
        idle();
        assertTrue(fresh.on);

        // A repeat of -1 reaches the light as 255, and VELNOVEX_RED arrives as 255, 0, 0, 0, 255.
        sdk.blinkWithColor(fresh.macAddress, VelnovexSDK.VELNOVEX_RED, 0.5f, -1);
        idle();
        assertEquals("blink", fresh.mode);
        assertEquals(255, fresh.blinkRepeat);
        assertArrayEquals(new int[]{255, 0, 0, 0, 255}, fresh.color);
    }

    @Test
    public void groupCommandReachesOnlyThatGroup() {
        StandInLight lamp = light("C0:FF:EE:00:00:02", GROUP_A);
        StandInLight other = light("C0:FF:EE:00:00:03", GROUP_B);
        StandInLight far = light("C0:FF:EE:00:00:04", GROUP_A);
        // This light belongs to GROUP_A but is out of direct reach. The group colour must still
        // reach it through the connected lamp.
        far.inDirectReach = false;
        connect(lamp);

        sdk.setColor(new VelnovexSDK.VelnovexColor(1, 2, 3, 4, 5), GROUP_A);
        idle();
        assertArrayEquals(new int[]{1, 2, 3, 4, 5}, lamp.color);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5}, far.color);
        // The GROUP_B light keeps the colour values it had before, 0, 0, 0, 255, 255.
        assertArrayEquals(new int[]{0, 0, 0, 255, 255}, other.color);

        ArrayList<Integer> groups = new ArrayList<Integer>(Arrays.asList(GROUP_B));
        ArrayList<byte[]> cmds = new ArrayList<byte[]>();
        // setMultiPackedGroupCmd takes commands with the API common header removed, so the header
        // is stripped from the turnOff packet first.
        cmds.add(VelnovexPacking.removeAPICommonHeader(VelnovexPacking.turnOff()));
        assertTrue(sdk.setMultiPackedGroupCmd(groups, cmds));
        idle();
        // Only the GROUP_B light switches off. Both GROUP_A lights stay on.
        assertFalse(other.on);
        assertTrue(lamp.on);
        assertTrue(far.on);
    }

    @Test
    public void nextAlarmTimeComesFromTheLight() {
        StandInLight lamp = light("C0:FF:EE:00:00:02", GROUP_A);
        connect(lamp);
        final List<Date> times = new ArrayList<Date>();
        GetTimeCallBack callBack = new GetTimeCallBack() {
            public void Run(boolean Success, Date result) {
                assertTrue(Success);
                times.add(result);
            }
        };
        // No alarm is set yet, so the first answer is expected to be the Date at time 0.
        sdk.getNextAlarmTime(lamp.macAddress, callBack);
        idle();

        Calendar alarm = Calendar.getInstance();
        // Calendar.add rolls over to the next day when two hours from now is past midnight.
        alarm.add(Calendar.HOUR_OF_DAY, 2);
        ArrayList<byte[]> target = new ArrayList<byte[]>();
        target.add(lamp.macAddress);
        // Alarm 1 is set at that hour and minute with day mask 0x7F, which sets all seven day
        // bits. The response is ignored.
        sdk.sendProxyAPIRequestByMACArray(target, VelnovexPacking.setDailyAlarm(1, alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE), 0x7F, 1), (Success, result) -> { });
        idle();
        sdk.getNextAlarmTime(lamp.macAddress, callBack);
        idle();

        assertEquals(2, times.size());
        assertEquals(0, times.get(0).getTime());
        // The expected time drops seconds and milliseconds. For example, a current time of
        // 10:17:42.500 gives an alarm at 12:17:00.000.
        alarm.set(Calendar.SECOND, 0);
        alarm.set(Calendar.MILLISECOND, 0);
        assertEquals(alarm.getTimeInMillis(), times.get(1).getTime());
    }

    @Test
    public void proxyRequestToOutOfReachLightAnswersOnceWithItsMac() {
        StandInLight lamp = light("C0:FF:EE:00:00:02", GROUP_A);
        StandInLight far = light("C0:FF:EE:00:00:04", GROUP_A);
        far.inDirectReach = false;
        connect(lamp);

        final List<Boolean> reachable = new ArrayList<Boolean>();
        final ArrayList<byte[]> target = new ArrayList<byte[]>();
        // A clone is passed, so the light's own address array stays as it was for the comparison
        // at 729.
        target.add(far.macAddress.clone());
        sdk.isMACAddrListReachable(target, (allreachable, unreachableMacAddrs) -> reachable.add(allreachable));
        idle();
        // The light is counted as reachable even though it is out of direct reach.
        assertEquals(Arrays.asList(true), reachable);

        final List<byte[]> answers = new ArrayList<byte[]>();
        sdk.sendProxyAPIRequestByMACArray(target, VelnovexPacking.turnOff(), new GetBytesCallBack() {
            public void Run(boolean Success, byte[] result) {
                assertTrue(Success);
                answers.add(result);
            }
        });
        // Twenty seconds of looper time would show any repeated answer. Exactly one answer is
        // expected, carrying the far light's MAC address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertEquals(1, answers.size());
        assertArrayEquals(far.macAddress, answers.get(0));
        assertFalse(far.on);
        // The far light was switched off through the proxy without ever being connected directly.
        assertFalse(far.isConnected());
    }

    @Test
    public void lightSwitchedOffMidwayFailsThePendingCallback() {
        StandInLight lamp = light("C0:FF:EE:00:00:02", GROUP_A);
        connect(lamp);

        final List<Boolean> answers = new ArrayList<Boolean>();
        sdk.setColorWithResp(lamp.macAddress, VelnovexSDK.VELNOVEX_RED, answers::add);
        // idle() without a duration runs only tasks that are already due. The colour is applied,
        // but the answer, which comes 50 ms later, is still pending when the light goes off.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{255, 0, 0, 0, 255}, lamp.color);
        lamp.switchOff();
        idle();
        // The pending callback gets false, and the delegate reports the disconnect, which empties
        // connected.
        assertEquals(Arrays.asList(false), answers);
        assertEquals(new ArrayList<String>(), connected);
    }

    @Test
    public void packedCommandQueueReportsLightsSwitchedOffMidwayAsFailed() throws Exception {
        StandInLight lamp = light("C0:FF:EE:00:00:02", GROUP_A);
        StandInLight far = light("C0:FF:EE:00:00:04", GROUP_A);
        far.inDirectReach = false;
        connect(lamp);

        PackedCommandQueue queue = newQueue();
        // A single command goes to both lights. The far light can only be reached through the
        // lamp.
        queue.addCommand(new ArrayList<byte[]>(Arrays.asList(lamp.macAddress, far.macAddress)), VelnovexPacking.turnOff());
        // the connected lamp is served first: it goes dark when the command runs, before it answers
        List<ErrorInfo> errors = runSwitchingOffMidway(queue, lamp);

        // The queue ends with one error of the failed-alarms kind. Its user info lists both MAC
        // addresses, because losing the lamp also cut off the far light.
        assertEquals(1, errors.size());
        assertEquals(PackedCommandQueue.FAILED_ALARMS_ERROR_CODE, errors.get(0).getErrorCode());
        ArrayList<byte[]> failed = (ArrayList<byte[]>) errors.get(0).getUserInfo().get(PackedCommandQueue.FAILED_MAC_ADDRESSES_ARRAY_KEY);
        assertEquals(2, failed.size());
        // The far light never received the command, so it stays on.
        assertTrue(far.on);
    }

    @Test
    public void packedCommandQueueFinishesWhenALightInTwoMergedCommandsStopsAnswering() throws Exception {
        StandInLight lamp = light("C0:FF:EE:00:00:02", GROUP_A);
        connect(lamp);

        PackedCommandQueue queue = newQueue();
        queue.addCommand(new ArrayList<byte[]>(Arrays.asList(lamp.macAddress)), VelnovexPacking.turnOff());
        // The same command is added twice for one light. After the light stops answering, the
        // queue must still finish, with a single error.
        queue.addCommand(new ArrayList<byte[]>(Arrays.asList(lamp.macAddress)), VelnovexPacking.turnOff());
        List<ErrorInfo> errors = runSwitchingOffMidway(queue, lamp);

        assertEquals(1, errors.size());
        assertEquals(PackedCommandQueue.FAILED_ALARMS_ERROR_CODE, errors.get(0).getErrorCode());
    }

    private static PackedCommandQueue newQueue() {
        PackedCommandQueue queue = new PackedCommandQueue("Setting Schedule", "Wake up", PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeLeaveOut);
        // showDialog is turned off, so no dialog is shown while the queue runs in these tests.
        queue.showDialog = false;
        return queue;
    }

    /** Starts the queue, switches the lamp off once its command has darkened it, and waits for the queue's answer. */
    private static List<ErrorInfo> runSwitchingOffMidway(PackedCommandQueue queue, StandInLight lamp) throws InterruptedException {
        final List<ErrorInfo> errors = new ArrayList<ErrorInfo>();
        // A successful finish adds null, so an empty list means the queue has not finished yet.
        queue.start((success, error) -> errors.add(success ? null : error));
        // Polls in 5 ms steps of looper time until the command has darkened the lamp, at most 1000
        // times. The real 2 ms sleep between steps gives the queue's own work time to move on.
        for (int i = 0; i < 1000 && lamp.on; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(2);
        }
        lamp.switchOff();
        // well before the queue's own 18 s timeout
        for (int i = 0; i < 50 && errors.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
        return errors;
    }
}
