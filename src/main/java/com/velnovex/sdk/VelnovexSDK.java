/*
 * A command for one light goes straight to it when it is connected, or wrapped in a proxy message
 * to a connected light that reaches it; a group command goes through any connected light. Each
 * VelnovexPeripheral, keyed by its MAC as text, holds that light's connection and commissioning
 * state, its known routes, one waiting callback per answer type and a queue of proxy requests.
 * Answers pass through handleAPIResult, which unwraps chunked and proxied answers and completes
 * the callback waiting for that command type on that light. Timeouts and the reach and proxy flows
 * are posted to a handler on the main looper.
 */
package com.velnovex.sdk;

import android.os.Handler;
import android.os.Looper;

import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.GetColorCallBack;
import com.velnovex.sdk.callbacks.GetDevInfoCallBack;
import com.velnovex.sdk.callbacks.GetNumbersCallBack;
import com.velnovex.sdk.callbacks.GetTimeCallBack;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;
import com.velnovex.sdk.callbacks.MacAddressListReachableCallback;
import com.velnovex.sdk.callbacks.SimpleCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * The app's entry to the lights. Wraps VelnovexBLEDevice (scan, connect, writes) and the packet
 * builders, and is the BLE layer's VelnovexServiceDelegate: it keeps one VelnovexPeripheral per
 * light, fills each packet's network key and sequence number, and hands the lights' answers to
 * the callback waiting for them. Devices are named by their MAC, 6 bytes stored reversed.
 * The first sharedManager() call must come from a Looper thread (VelnovexBLEDevice needs one).
 */
public class VelnovexSDK implements VelnovexServiceDelegate {
    private static final String TAG = "VelnovexSDK";

    /**
     * How long an answer from a directly connected light, or from lights reached by proxy, is
     * waited for before its callback fails.
     */
    private static final int VELNOVEX_API_RESP_TIMEOUT_MS = 5000;
    /**
     * Also the deadline for a whole proxy request, counted from when it is written to its proxy.
     */
    private static final int VELNOVEX_PROXY_RESP_TIMEOUT_MS = 10000;
    /**
     * How long tryReachAtBackground waits for one of its lights to connect before it reports
     * failure.
     */
    private static final int VELNOVEX_REACH_TIMEOUT_MS = 10000;
    /**
     * The starting value of proxyAmount: unless setProxyAmount changes it, discovery connects at
     * most 3 lights by itself.
     */
    private static final int VELNOVEX_DEFAULT_PROXY_AMOUNT = 3;
    private static final int VELNOVEX_NORDIC_MODEL_NUM = 0x41;
    /**
     * The bit of a discovered light's status that marks it as commissioned.
     */
    private static final int VELNOVEX_STATUS_COMMISSIONED = 0x01;

    /**
     * The channels are ints, but a light only ever gets the low 8 bits of each.
     */
    public static class VelnovexColor {
        public int Red;
        public int Green;
        public int Blue;
        public int White;
        public int Brightness;

        public VelnovexColor(int r, int g, int b, int w, int brightness) {
            Red = r;
            Green = g;
            Blue = b;
            White = w;
            Brightness = brightness;
        }

        /**
         * R, G, B, W, Brightness, one byte each, as a light's colour entry.
         */
        public byte[] getByteArray() {
            // Each cast keeps only the low byte, so 300 is sent as 44 and 256 as 0.
            return new byte[]{(byte) Red, (byte) Green, (byte) Blue, (byte) White, (byte) Brightness};
        }
    }

    /**
     * White uses the W channel alone, with R, G and B at 0.
     */
    public static final VelnovexColor VELNOVEX_WHITE = new VelnovexColor(0, 0, 0, 255, 255);
    public static final VelnovexColor VELNOVEX_RED = new VelnovexColor(255, 0, 0, 0, 255);

    /**
     * One step of a colour pattern; times in milliseconds.
     */
    public static class color_scheme {
        public VelnovexColor newColor;
        public int sustain_time_msed;
        public int transit_time_msed;
        public byte loopback_index;
        public byte loopback_times;

        public color_scheme(VelnovexColor newColor, int sustain_time_msed, int transit_time_msed, byte loopback_index, byte loopback_times) {
            this.newColor = newColor;
            this.sustain_time_msed = sustain_time_msed;
            this.transit_time_msed = transit_time_msed;
            this.loopback_index = loopback_index;
            this.loopback_times = loopback_times;
        }
    }

    /**
     * A colour the light takes at a local hour and minute of each day.
     */
    public static class CircadianConfig {
        public int hour;
        public int minute;
        public VelnovexColor color;

        public CircadianConfig(int hour, int minute, VelnovexColor color) {
            this.hour = hour;
            this.minute = minute;
            this.color = color;
        }
    }

    public static class StripRGBColor {
        public int Red;
        public int Green;
        public int Blue;
    }

    /**
     * Header at the start of a firmware image: crc, crc_shadow, size, version, model, uid, res
     * (20 bytes). Bytes 4..11 are the short header the light is told before the push.
     */
    public static class img_hdr_t extends VelnovexDef.velnoVex_base {
        /**
         * crc and crc_shadow take bytes 0..3, so image_byte_size, ver and model_num at 4..11 fall
         * where img_hdr_short_t reads them.
         */
        public Unsigned16 crc = new Unsigned16();
        public Unsigned16 crc_shadow = new Unsigned16();
        public Unsigned32 image_byte_size = new Unsigned32();
        public Unsigned16 ver = new Unsigned16();
        public Unsigned16 model_num = new Unsigned16();
        public Unsigned8[] uid = array(new Unsigned8[4]);
        public Unsigned8[] res = array(new Unsigned8[4]);

        public img_hdr_t(byte[] payload) {
            super(payload);
        }
    }

    /**
     * The short header's 8 bytes: size, version and model, in the order img_hdr_t holds them.
     */
    public static class img_hdr_short_t extends VelnovexDef.velnoVex_base {
        public Unsigned32 image_byte_size = new Unsigned32();
        public Unsigned16 ver = new Unsigned16();
        public Unsigned16 model_num = new Unsigned16();

        public img_hdr_short_t() {
        }

        public img_hdr_short_t(byte[] payload) {
            super(payload);
        }
    }

    private static VelnovexSDK sharedManager = null;

    /**
     * Created on the first call. The constructor registers the instance as VelnovexBLEDevice's
     * delegate, so light events arrive here from then on.
     */
    public static VelnovexSDK sharedManager() {
        if (sharedManager == null) {
            sharedManager = new VelnovexSDK();
        }
        return sharedManager;
    }

    /**
     * Read directly by VelnovexBLEDevice when an RSSI reading arrives.
     */
    public VelnovexRSSIDelegate rssiDelegate;

    private VelnovexSDKDelegate delegate;
    private velnoVexDebugDelegate debugDelegate;
    private SimpleCallBack writeValueErrorCallback;
    /**
     * Every timeout and posted flow in this class runs on the main looper through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The key is bytesToString of the MAC. An entry is made the first time a MAC is seen and is
     * never removed, so flags and routes outlive a disconnection unless they are cleared.
     */
    private final HashMap<String, VelnovexPeripheral> peripherals = new HashMap<String, VelnovexPeripheral>();
    private final Random random = new Random();

    /**
     * 0 means none; writeAPIPacket then sends the uncommissioned key.
     */
    private int networkKey = 0;
    private int proxyAmount = VELNOVEX_DEFAULT_PROXY_AMOUNT;
    /**
     * Set by retrieveIlumis and never cleared in this class, so exitSleepMode restarts scanning
     * after every later sleep.
     */
    private boolean isRetrieving = false;
    private boolean isSleeping = false;
    /**
     * While this is set, discovery connects no light on its own; only reach targets still connect.
     */
    private byte[] ftoaMacAddress = null;

    /**
     * The three reach fields are set together by tryReachAtBackground and cleared together by
     * finishReach, so only one reach runs at a time.
     */
    private ArrayList<byte[]> reachMacAddrs = null;
    private GetBytesCallBack reachCallBack = null;
    private Runnable reachTimeout = null;

    /**
     * The last pack-multi payload and the sequence number sent with it.
     */
    private byte[] lastPackMultiData = null;
    private int packMultiSeqNum = 0;

    private VelnovexSDK() {
        VelnovexBLEDevice.sharedManager().setDelegate(this);
    }

    // ---- helpers for bytes

    /**
     * Writes the bytes last to first, "AA:BB:..." style, so a stored (reversed) MAC gives exactly
     * the address BluetoothDevice.getAddress() reports: FF EE DD CC BB AA gives
     * "AA:BB:CC:DD:EE:FF".
     */
    public static String bytesToString(byte[] mac) {
        if (mac == null) {
            // A null MAC prints as "null", so log lines still read.
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = mac.length - 1; i >= 0; i--) {
            builder.append(String.format("%02X", mac[i]));
            if (i > 0) {
                builder.append(':');
            }
        }
        return builder.toString();
    }

    public static int byte2Unsigned(byte b) {
        // Example: the byte 0xF0 gives 240 instead of -16.
        return b & 0xff;
    }

    public static byte LO_UINT16(int value) {
        // Example: 0xA123 gives 0x23 here and 0xA1 from HI_UINT16.
        return (byte) (value & 0xff);
    }

    public static byte HI_UINT16(int value) {
        return (byte) ((value >> 8) & 0xff);
    }

    /**
     * Lights of this model update through the Nordic bootloader (DFU) instead of FTOA.
     */
    public static boolean isNordicPlatform(int modelNumber) {
        return modelNumber == VELNOVEX_NORDIC_MODEL_NUM;
    }

    /**
     * The lowest brightness that still lights the LEDs; the lights accept the whole range.
     */
    public static int getBrightnessLowLimitOfColor(VelnovexColor color) {
        return 0;
    }

    /**
     * A random id in the group range [0xA000, 0xE000); the arguments are not used.
     */
    public static int VELNOVEX_ID_RANDOM_GROUP(int hi, int lo) {
        return VelnovexDef.VELNOVEX_ID_GROUP_START_NUM
                + new Random().nextInt(VelnovexDef.VELNOVEX_ID_GROUP_END_NUM - VelnovexDef.VELNOVEX_ID_GROUP_START_NUM);
    }

    /**
     * A random id in the experience range [0x5000, 0xA000); the arguments are not used.
     */
    public static int VELNOVEX_ID_RANDOM_EXPERIENCE(int hi, int lo) {
        return VelnovexDef.VELNOVEX_ID_EXPERIENCE_START_NUM
                + new Random().nextInt(VelnovexDef.VELNOVEX_ID_EXPERIENCE_END_NUM - VelnovexDef.VELNOVEX_ID_EXPERIENCE_START_NUM);
    }

    // ---- settings

    public void setDelegate(VelnovexSDKDelegate newDelegate) {
        delegate = newDelegate;
    }

    public void setRSSIDelegate(VelnovexRSSIDelegate newDelegate) {
        rssiDelegate = newDelegate;
    }

    public void setDebugDelegate(velnoVexDebugDelegate newDelegate) {
        debugDelegate = newDelegate;
    }

    public void setWriteValueErrorCallback(SimpleCallBack callBack) {
        writeValueErrorCallback = callBack;
    }

    /**
     * 0 until the configuration sets the network's key.
     */
    public int getNetworkKey() {
        return networkKey;
    }

    public void setNetworkKey(int newNetworkKey) {
        networkKey = newNetworkKey;
        // Kept here for writeAPIPacket and handed on to VelnovexBLEDevice as well.
        VelnovexBLEDevice.sharedManager().setNetworkKey(newNetworkKey);
    }

    /**
     * Most lights kept connected at once when connecting to commissioned lights on discovery.
     */
    public void setProxyAmount(int amount) {
        // Checked only when a light is discovered, so lights already connected beyond a lower
        // amount stay connected.
        proxyAmount = amount;
    }

    public boolean isBluetoothEnabled() {
        return VelnovexBLEDevice.sharedManager().isBluetoothEnabled();
    }

    public boolean isVelnovexConnected(byte[] macAddress) {
        return macAddress != null && VelnovexBLEDevice.sharedManager().isVelnovexConnected(macAddress);
    }

    public boolean isSDKConnected() {
        // Counts only lights that already have a peripheral entry.
        return getConnectedPeripheral(null) != null;
    }

    public void closeBLE() {
        VelnovexBLEDevice.sharedManager().closeBLE();
    }

    public void clearPendingAPIBuffer() {
        VelnovexBLEDevice.sharedManager().clearPendingAPIBuffer();
    }

    /**
     * A light already connected is left as it is.
     */
    public void connectVelnovex(byte[] macAddress) {
        if (isVelnovexConnected(macAddress)) {
            return;
        }
        VelnovexBLEDevice.sharedManager().connectVelnoVex(macAddress);
    }

    public void disconnectVelnovex(byte[] macAddress) {
        VelnovexBLEDevice.sharedManager().disconnectVelnoVex(macAddress);
    }

    public void setDonotConnectFlag(byte[] macAddress) {
        // Makes the entry if the MAC was never seen, so the flag is already in place when the
        // light is discovered later.
        getPeripheral(macAddress).doNotReconnect = true;
    }

    public void clearAllDonotConnectFlag() {
        for (VelnovexPeripheral peripheral : peripherals.values()) {
            peripheral.doNotReconnect = false;
        }
    }

    /**
     * Scans, and connects commissioned lights as they are found (up to the proxy amount).
     */
    public void retrieveIlumis() {
        isRetrieving = true;
        // While sleeping, only the flag is set; exitSleepMode then starts the scan.
        if (!isSleeping) {
            VelnovexBLEDevice.sharedManager().startScanProcess();
        }
    }

    public void enterDeepSleepMode() {
        isSleeping = true;
        // Sleeping also leaves FTOA mode, and waking does not restore it.
        ftoaMacAddress = null;
        VelnovexBLEDevice.sharedManager().stopSearchVelnovex();
        // Walks a copy of the entries, so the map may change while lights are being disconnected.
        for (VelnovexPeripheral peripheral : new ArrayList<VelnovexPeripheral>(peripherals.values())) {
            if (isVelnovexConnected(peripheral.macAddress)) {
                disconnectVelnovex(peripheral.macAddress);
            }
        }
    }

    public void exitSleepMode() {
        isSleeping = false;
        if (isRetrieving) {
            VelnovexBLEDevice.sharedManager().startScanProcess();
        }
    }

    /**
     * During a firmware push to macAddress no other light is connected on discovery, until the SDK
     * sleeps or the mode is exited.
     */
    public void enterFTOAMode(byte[] macAddress) {
        ftoaMacAddress = macAddress;
    }

    public void exitFOTAMode() {
        ftoaMacAddress = null;
    }

    /**
     * Wakes the SDK and connects the first of the given lights that is found: Run(true, its MAC)
     * once it is connected, or Run(false, null) when none is within 10 s.
     */
    public void tryReachAtBackground(final ArrayList<byte[]> macAddrArray, final GetBytesCallBack callBack) {
        // Posted, so the callback never runs before this method returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (byte[] mac : macAddrArray) {
                    if (isVelnovexConnected(mac)) {
                        // An already connected light succeeds at once with the caller's own array,
                        // and no scan starts.
                        callBack.Run(true, mac);
                        return;
                    }
                }
                // An earlier reach that is still waiting ends with Run(false, null) before its
                // fields are taken over.
                finishReach(false, null);
                // Copied, so later changes to the caller's list do not change which lights count.
                reachMacAddrs = new ArrayList<byte[]>(macAddrArray);
                reachCallBack = callBack;
                reachTimeout = new Runnable() {
                    @Override
                    public void run() {
                        // The field is nulled first, so finishReach has no timer left to remove.
                        reachTimeout = null;
                        finishReach(false, null);
                    }
                };
                handler.postDelayed(reachTimeout, VELNOVEX_REACH_TIMEOUT_MS);
                // Wakes the SDK even if enterDeepSleepMode ran, so the scan can find the targets.
                isSleeping = false;
                VelnovexBLEDevice.sharedManager().startScanProcess();
                // Lights seen before are asked to connect now; unseen ones connect from
                // didDiscoverVelnovex when the scan finds them.
                for (byte[] mac : macAddrArray) {
                    VelnovexPeripheral peripheral = peripherals.get(bytesToString(mac));
                    if (peripheral != null && !peripheral.doNotReconnect) {
                        connectVelnovex(mac);
                    }
                }
            }
        });
    }

    private void finishReach(boolean success, byte[] macAddress) {
        // The fields are cleared before the callback runs, so a callback that starts a new reach
        // is not undone by this one.
        GetBytesCallBack callBack = reachCallBack;
        reachCallBack = null;
        reachMacAddrs = null;
        if (reachTimeout != null) {
            handler.removeCallbacks(reachTimeout);
            reachTimeout = null;
        }
        if (callBack != null) {
            callBack.Run(success, macAddress);
        }
    }

    private byte[] findMac(ArrayList<byte[]> list, byte[] macAddress) {
        if (list != null) {
            for (byte[] mac : list) {
                // Matches by content and returns the list's own array, so callers get back the
                // instance they passed in.
                if (Arrays.equals(mac, macAddress)) {
                    return mac;
                }
            }
        }
        return null;
    }

    // ---- commands to one light

    public void turnOn(byte[] macAddress) {
        // These commands wait for no answer, and a light that cannot be reached only logs a
        // warning.
        sendAPIRequest(macAddress, VelnovexPacking.turnOn());
    }

    public void turnOff(byte[] macAddress) {
        sendAPIRequest(macAddress, VelnovexPacking.turnOff());
    }

    public void setColor(byte[] macAddress, VelnovexColor color) {
        sendAPIRequest(macAddress, VelnovexPacking.setColor(color));
    }

    public void setDefaultColor(byte[] macAddress, VelnovexColor color) {
        sendAPIRequest(macAddress, VelnovexPacking.setDefaultColor(color));
    }

    public void setBrightness(byte[] macAddress, int brightness) {
        sendAPIRequest(macAddress, VelnovexPacking.setBrightness(brightness));
    }

    public void setCandleModeWithColor(byte[] macAddress, VelnovexColor color) {
        sendAPIRequest(macAddress, VelnovexPacking.setCandleModeWithColor(color));
    }

    /**
     * repeatTimes -1 or 255 blinks until the next command.
     */
    public void blinkWithColor(byte[] macAddress, VelnovexColor color, float intervalInSecond, int repeatTimes) {
        sendAPIRequest(macAddress, VelnovexPacking.blinkWithColor(color, intervalInSecond, repeatTimes));
    }

    public void setColorWithResp(byte[] macAddress, VelnovexColor color, IsSuccessCallBack callBack) {
        // The with-resp commands file callBack on the target's peripheral under the packet's
        // command type. A second request of the same type to the same light fails the first one's
        // callback at once.
        sendAPIRequestWithResp(macAddress, VelnovexPacking.setColorWithResp(color), callBack);
    }

    public void blinkWithColorWithResp(byte[] macAddress, VelnovexColor color, float intervalInSecond, int repeatTimes, IsSuccessCallBack callBack) {
        sendAPIRequestWithResp(macAddress, VelnovexPacking.blinkWithColorWithResp(color, intervalInSecond, repeatTimes), callBack);
    }

    public void changeGroupID(byte[] macAddress, int oldGroupID, int newGroupID, IsSuccessCallBack callBack) {
        sendAPIRequestWithResp(macAddress, VelnovexPacking.changeGroupID(oldGroupID, newGroupID), callBack);
    }

    /**
     * Run(ok, time of the next alarm); a Date of 0 means no alarm is set.
     */
    public void getNextAlarmTime(byte[] macAddress, GetTimeCallBack callBack) {
        sendAPIRequestWithResp(macAddress, VelnovexPacking.getNextAlarmTime(), callBack);
    }

    public void getDeviceInfo(byte[] macAddress, GetDevInfoCallBack callBack) {
        sendAPIRequestWithResp(macAddress, VelnovexPacking.getDeviceInfo(), callBack);
    }

    public void getColor(byte[] macAddress, GetColorCallBack callBack) {
        sendAPIRequestWithResp(macAddress, VelnovexPacking.getColor(), callBack);
    }

    /**
     * Gives the light the network key, its group and its node id. From then on it answers only to
     * that key.
     */
    public void commissionWithId(byte[] macAddress, int newNetworkKey, int groupID, int nodeID, IsSuccessCallBack callBack) {
        // The light is not commissioned yet, so writeAPIPacket still sends the uncommissioned key.
        // newNetworkKey travels in the payload, and an ok answer marks the peripheral
        // commissioned.
        sendAPIRequestWithResp(macAddress, VelnovexPacking.commissionWithId(newNetworkKey, groupID, nodeID), callBack);
    }

    /**
     * Clears all the light's user data; it is uncommissioned afterwards.
     */
    public void manufacturerReset(byte[] macAddress, IsSuccessCallBack callBack) {
        // An ok answer marks the peripheral uncommissioned, so the next write uses the
        // uncommissioned key.
        sendAPIRequestWithResp(macAddress, VelnovexPacking.manufacturerReset(), callBack);
    }

    public void readRSSIForMacAddress(byte[] macAddress) {
        VelnovexBLEDevice.sharedManager().readRSSIForMac(macAddress);
    }

    /**
     * Sends CONFIG enter-bootloader with a fresh random key, which the bootloader's advert then
     * carries so that this phone recognises it.
     */
    public void enterDFUMode(byte[] macAddress) {
        // nextInt(Integer.MAX_VALUE - 1) + 1 lies in 1..Integer.MAX_VALUE - 1, so the key is never
        // 0.
        int dfuKey = random.nextInt(Integer.MAX_VALUE - 1) + 1;
        // Set before the packet goes out, so the BLE layer already holds the key when the
        // bootloader advertises.
        VelnovexBLEDevice.sharedManager().setDFURandomKey(dfuKey);
        sendAPIRequest(macAddress, VelnovexPacking.enterDFUMode(dfuKey));
    }

    /**
     * Tells the light the image about to be pushed (the 8-byte short header). Run(authorized,
     * block to resume from, connection interval in ms).
     */
    public void sendFimwareHeaderByMAC(byte[] macAddress, byte[] shortHeader, GetNumbersCallBack callBack) {
        VelnovexPacking.gatt_velnovex_ftoa_img_info_t msgPayload = new VelnovexPacking.gatt_velnovex_ftoa_img_info_t();
        // The message type decides the callback slot, and the answer is then decoded as the resume
        // block and the connection interval.
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_FTOA_PUSH_IMG_INFO);
        img_hdr_short_t header = new img_hdr_short_t(shortHeader);
        msgPayload.img_info.image_byte_size.set(header.image_byte_size.get());
        msgPayload.img_info.ver.set(header.ver.get());
        msgPayload.img_info.model_num.set(header.model_num.get());
        sendAPIRequestWithResp(macAddress, VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer()), callBack);
    }

    // ---- commands to a group

    public void turnOnGroup(int groupID) {
        // Group commands wait for no answer.
        sendGroupRequest(groupID, VelnovexPacking.turnOn());
    }

    public void turnOffGroup(int groupID) {
        sendGroupRequest(groupID, VelnovexPacking.turnOff());
    }

    public void turnOnGroupWithDelay(int groupID, int delayInSecond, int transitInSecond) {
        // The delay and transit times go to the packer in seconds.
        sendGroupRequest(groupID, VelnovexPacking.turnOn(delayInSecond, transitInSecond));
    }

    public void turnOffGroupWithDelay(int groupID, int delayInSecond, int transitInSecond) {
        sendGroupRequest(groupID, VelnovexPacking.turnOff(delayInSecond, transitInSecond));
    }

    public void setColor(VelnovexColor color, int groupID) {
        sendGroupRequest(groupID, VelnovexPacking.setColor(color));
    }

    public void setCandleModeWithColor(VelnovexColor color, int groupID) {
        sendGroupRequest(groupID, VelnovexPacking.setCandleModeWithColor(color));
    }

    public void blinkWithColor(VelnovexColor color, float intervalInSecond, int repeatTimes, int groupID) {
        sendGroupRequest(groupID, VelnovexPacking.blinkWithColor(color, intervalInSecond, repeatTimes));
    }

    /**
     * A group command goes to one connected light, which runs it if it is in the group and
     * passes it on to the rest of the mesh. Nothing is sent while no light is connected.
     */
    private void sendGroupRequest(int groupID, byte[] packet) {
        // Which connected light carries the command depends on the map's iteration order.
        VelnovexPeripheral peripheral = getConnectedPeripheral(null);
        if (peripheral == null) {
            VelnovexLog.iLogWarn(TAG, "no connected light for group " + groupID);
            return;
        }
        // The inner command loses its common header; writeAPIPacket fills the outer proxy packet's
        // key and sequence number.
        byte[] proxy = VelnovexPacking.apiProxyByGroup(groupID, VelnovexPacking.removeAPICommonHeader(packet), true);
        writeAPIPacket(peripheral, proxy);
    }

    /**
     * cmds[i] (without the common header) is for groupIDs[i]. All go in one group pack-multi
     * advert that a connected light injects into the mesh: entries of the group id (LE16) and the
     * command, each padded to the longest command. Returns false when no light is connected or
     * the entries do not fit one advert; the caller then sends them in smaller batches. Repeating
     * the same batch keeps its sequence number, so the lights run it once.
     */
    public boolean setMultiPackedGroupCmd(ArrayList<Integer> groupIDs, ArrayList<byte[]> cmds) {
        // Empty or mismatched lists send nothing and return false.
        if (groupIDs.size() < 1 || groupIDs.size() != cmds.size()) {
            return false;
        }
        VelnovexPeripheral peripheral = getConnectedPeripheral(null);
        if (peripheral == null) {
            return false;
        }
        int cmdSize = 0;
        for (byte[] cmd : cmds) {
            cmdSize = Math.max(cmdSize, cmd.length);
        }
        // Example: commands of 3, 5 and 4 bytes give cmdSize 5, entries of 7 bytes and 21 bytes in
        // all. The shorter commands end in zero padding.
        byte[] data = new byte[(cmdSize + 2) * cmds.size()];
        // An oversized batch sends nothing and leaves the sequence number as it was.
        if (data.length > VelnovexDef.VELNOVEX_ADV_API_ID_PACKMULTI_PAYLOAD_SIZE) {
            return false;
        }
        for (int i = 0; i < cmds.size(); i++) {
            int offset = i * (cmdSize + 2);
            // The group id goes low byte first: 0xA123 is written as 23 A1.
            data[offset] = LO_UINT16(groupIDs.get(i));
            data[offset + 1] = HI_UINT16(groupIDs.get(i));
            System.arraycopy(cmds.get(i), 0, data, offset + 2, cmds.get(i).length);
        }
        // The first call always advances the number, since lastPackMultiData starts as null; after
        // that, only changed content advances it.
        if (!Arrays.equals(data, lastPackMultiData)) {
            lastPackMultiData = data;
            packMultiSeqNum++;
        }
        byte[] advert = VelnovexPacking.buildBLEAdvManufacturerOption(VelnovexPacking.buildAdvGroupPackMulti(data, cmdSize, packMultiSeqNum));
        writeAPIPacket(peripheral, VelnovexPacking.injectAdvertisementPacket(advert));
        return true;
    }

    // ---- reachability and proxy

    /**
     * True when every light is connected or on a connected light's route list.
     */
    public boolean isMACAddrListReachable(ArrayList<byte[]> macAddrArray) {
        // Uses known state only and sends nothing; an empty list gives true.
        for (byte[] mac : macAddrArray) {
            if (findRoutePeripheral(mac) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks a connected light about each light not known to be reachable, one at a time.
     * completion(all reachable, the unreachable ones, as the very arrays of the given list).
     */
    public void isMACAddrListReachable(final ArrayList<byte[]> macAddrArray, final MacAddressListReachableCallback callBack) {
        // Copied, so changes to the caller's list after this call do not change the walk.
        final ArrayList<byte[]> unknown = new ArrayList<byte[]>();
        for (byte[] mac : macAddrArray) {
            unknown.add(mac);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkReachable(unknown, 0, new ArrayList<byte[]>(), callBack);
            }
        });
    }

    private void checkReachable(final ArrayList<byte[]> macAddrArray, final int index, final ArrayList<byte[]> unreachable, final MacAddressListReachableCallback callBack) {
        // Each step runs only after the previous light's answer or timeout, so at most one check
        // is in flight.
        if (index >= macAddrArray.size()) {
            callBack.completion(unreachable.isEmpty(), unreachable);
            return;
        }
        final byte[] mac = macAddrArray.get(index);
        // The connected light is picked again at every step, so a disconnect part way through is
        // noticed.
        final VelnovexPeripheral peripheral = getConnectedPeripheral(null);
        // A light that is already connected or on a route is passed over without traffic.
        if (findRoutePeripheral(mac) != null) {
            checkReachable(macAddrArray, index + 1, unreachable, callBack);
        } else if (peripheral == null) {
            unreachable.add(mac);
            checkReachable(macAddrArray, index + 1, unreachable, callBack);
        } else {
            ArrayList<byte[]> list = new ArrayList<byte[]>();
            list.add(mac);
            // The callback waits under the check-reachable type on the asking light, so a missing
            // answer fails it after VELNOVEX_API_RESP_TIMEOUT_MS.
            sendRequestWithResp(peripheral, VelnovexPacking.isMACAddrListReachable(list), new IsSuccessCallBack() {
                @Override
                public void run(boolean isSuccess) {
                    if (isSuccess) {
                        velnoVexRouteResult route = new velnoVexRouteResult();
                        route.macAddress = mac;
                        route.ownAddress = peripheral.macAddress;
                        // The route stays on the asking light until that light disconnects or a
                        // proxy error for this target removes it, so later commands to mac go
                        // through it.
                        peripheral.routeInfoList.put(bytesToString(mac), route);
                    } else {
                        unreachable.add(mac);
                    }
                    checkReachable(macAddrArray, index + 1, unreachable, callBack);
                }
            });
        }
    }

    /**
     * Sends the packet to each light through a proxy message, by way of the light itself when it
     * is connected and otherwise of a connected light that reaches it. Run(ok, mac) comes once
     * for every target, with the target's own array as result; a target nobody reaches, or that
     * does not answer in time, gets Run(false, mac).
     */
    public void sendProxyAPIRequestByMACArray(final ArrayList<byte[]> macAddrArray, final byte[] packet, final GetBytesCallBack callBack) {
        // Copied before posting, so the caller's list may change afterwards.
        final ArrayList<byte[]> targets = new ArrayList<byte[]>(macAddrArray);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Targets are grouped by the light that will carry them, so each proxy gets one
                // request holding all of its targets.
                HashMap<VelnovexPeripheral, ArrayList<byte[]>> byProxy = new HashMap<VelnovexPeripheral, ArrayList<byte[]>>();
                for (byte[] mac : targets) {
                    VelnovexPeripheral proxy = findRoutePeripheral(mac);
                    if (proxy == null) {
                        // A target with no known route is tried through any connected light.
                        proxy = getConnectedPeripheral(null);
                    }
                    if (proxy == null) {
                        // With no light connected at all, the target fails at once.
                        callBack.Run(false, mac);
                        continue;
                    }
                    if (!byProxy.containsKey(proxy)) {
                        byProxy.put(proxy, new ArrayList<byte[]>());
                    }
                    byProxy.get(proxy).add(mac);
                }
                for (VelnovexPeripheral proxy : byProxy.keySet()) {
                    proxy.pendingRequestQueue.add(new VelnovexPendingProxyRequest(byProxy.get(proxy), packet, callBack));
                    // A proxy whose callback field is set is busy with an earlier request; the new
                    // request is sent when that one ends.
                    if (proxy._sendProxyAPIByMacArrayCallback == null) {
                        sendNextProxyRequest(proxy);
                    }
                }
            }
        });
    }

    private void sendNextProxyRequest(final VelnovexPeripheral proxy) {
        if (proxy.pendingRequestQueue.isEmpty()) {
            return;
        }
        // The head stays queued until every target has answered or failed; the fields below mark
        // it as in flight.
        final VelnovexPendingProxyRequest request = proxy.pendingRequestQueue.get(0);
        proxy._sendProxyAPIByMacArrayCallback = request.callback;
        proxy.isExpectingProxyAPIResponse = request.targetMacs.size();
        proxy.wait_resp_api_type = VelnovexApiCmdType.VELNOVEX_API_CMD_PROXY_MSG;
        proxy.proxy_msg_time_out = System.currentTimeMillis() + VELNOVEX_PROXY_RESP_TIMEOUT_MS;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Compared by identity, so the timer fails only the request it was started for and
                // does nothing if that request already ended.
                if (!proxy.pendingRequestQueue.isEmpty() && proxy.pendingRequestQueue.get(0) == request) {
                    failProxyRequest(proxy);
                }
            }
        }, VELNOVEX_PROXY_RESP_TIMEOUT_MS);
        // One proxy message carries every target of the request.
        writeAPIPacket(proxy, VelnovexPacking.apiProxyByMAC(request.targetMacs, request.packet));
    }

    /**
     * Fails every light the current proxy request still waits for, then moves on to the next.
     */
    private void failProxyRequest(VelnovexPeripheral proxy) {
        if (proxy.pendingRequestQueue.isEmpty()) {
            return;
        }
        VelnovexPendingProxyRequest request = proxy.pendingRequestQueue.get(0);
        // Each answer removes one target, so the loop ends. Removing the last target also dequeues
        // the request and starts the next one.
        while (!request.targetMacs.isEmpty()) {
            answerProxyRequest(proxy, request.targetMacs.get(0), false);
        }
    }

    private void answerProxyRequest(VelnovexPeripheral proxy, byte[] macAddress, boolean success) {
        if (proxy.pendingRequestQueue.isEmpty()) {
            return;
        }
        VelnovexPendingProxyRequest request = proxy.pendingRequestQueue.get(0);
        byte[] target = findMac(request.targetMacs, macAddress);
        // An answer for a MAC that the head request does not hold is ignored.
        if (target == null) {
            return;
        }
        request.targetMacs.remove(target);
        proxy.isExpectingProxyAPIResponse = request.targetMacs.size();
        if (request.targetMacs.isEmpty()) {
            // Dequeued and marked idle before the callback runs, so the count and the busy marker
            // are already current inside it.
            proxy.pendingRequestQueue.remove(0);
            proxy._sendProxyAPIByMacArrayCallback = null;
        }
        request.callback.Run(success, target);
        // The next queued request goes out only once this one has ended.
        if (proxy._sendProxyAPIByMacArrayCallback == null) {
            sendNextProxyRequest(proxy);
        }
    }

    // ---- sending

    private VelnovexPeripheral getPeripheral(byte[] macAddress) {
        String key = bytesToString(macAddress);
        VelnovexPeripheral peripheral = peripherals.get(key);
        if (peripheral == null) {
            peripheral = new VelnovexPeripheral();
            // macAddress must not be null: bytesToString would give "null", but clone would throw.
            // The clone means later changes to the caller's array leave the entry as it is.
            peripheral.macAddress = macAddress.clone();
            peripherals.put(key, peripheral);
        }
        return peripheral;
    }

    /**
     * A connected light other than except, or null.
     */
    private VelnovexPeripheral getConnectedPeripheral(VelnovexPeripheral except) {
        for (VelnovexPeripheral peripheral : peripherals.values()) {
            // HashMap order decides which connected light comes first, and that order is not
            // fixed.
            if (peripheral != except && isVelnovexConnected(peripheral.macAddress)) {
                return peripheral;
            }
        }
        return null;
    }

    /**
     * The light itself when connected, else a connected light that lists it as a route.
     */
    private VelnovexPeripheral findRoutePeripheral(byte[] macAddress) {
        if (isVelnovexConnected(macAddress)) {
            return getPeripheral(macAddress);
        }
        String key = bytesToString(macAddress);
        for (VelnovexPeripheral peripheral : peripherals.values()) {
            // A route counts only while the light that holds it is itself connected.
            if (peripheral.routeInfoList.containsKey(key) && isVelnovexConnected(peripheral.macAddress)) {
                return peripheral;
            }
        }
        return null;
    }

    /**
     * To the light directly when it is connected, else wrapped in a proxy message to a connected
     * light that reaches it.
     */
    private void sendAPIRequest(byte[] macAddress, byte[] packet) {
        if (macAddress == null) {
            return;
        }
        if (isVelnovexConnected(macAddress)) {
            writeAPIPacket(getPeripheral(macAddress), packet);
            return;
        }
        VelnovexPeripheral proxy = findRoutePeripheral(macAddress);
        if (proxy == null) {
            // Without a route, any connected light is tried, since the mesh may still carry the
            // packet on.
            proxy = getConnectedPeripheral(null);
        }
        if (proxy == null) {
            VelnovexLog.iLogWarn(TAG, "no route to " + bytesToString(macAddress));
            return;
        }
        ArrayList<byte[]> targets = new ArrayList<byte[]>();
        targets.add(macAddress);
        writeAPIPacket(proxy, VelnovexPacking.apiProxyByMAC(targets, packet));
    }

    /**
     * As sendAPIRequest, with callBack waiting for the light's answer of the packet's type. The
     * callback fails at once when the light cannot be reached, and after a timeout.
     */
    private void sendAPIRequestWithResp(byte[] macAddress, byte[] packet, Object callBack) {
        // && binds tighter than ||, so the callback fails at once for a null MAC, or when the
        // light has no route and no light is connected at all.
        if (macAddress == null || findRoutePeripheral(macAddress) == null && getConnectedPeripheral(null) == null) {
            completeCallBack(typeOf(packet), callBack, false, null);
            return;
        }
        // Filed on the target's own peripheral before sending, so an answer that arrives at once,
        // whether direct or unwrapped from a proxy answer, finds it.
        registerCallBack(getPeripheral(macAddress), packet, callBack);
        sendAPIRequest(macAddress, packet);
    }

    private void sendRequestWithResp(VelnovexPeripheral peripheral, byte[] packet, Object callBack) {
        // Written to this peripheral as it is, with no routing.
        registerCallBack(peripheral, packet, callBack);
        writeAPIPacket(peripheral, packet);
    }

    private void registerCallBack(final VelnovexPeripheral peripheral, byte[] packet, final Object callBack) {
        final VelnovexApiCmdType type = typeOf(packet);
        // Only one callback per answer type per light: an earlier one is failed before it is
        // replaced.
        Object previous = takeCallBack(peripheral, type, null);
        if (previous != null) {
            completeCallBack(type, previous, false, null);
        }
        // The expected type is noted even when no callback is given.
        peripheral.wait_resp_api_type = type;
        if (callBack == null) {
            return;
        }
        putCallBack(peripheral, type, callBack);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With callBack passed as expected, this timer fails only its own callback. If the
                // answer came or a newer request replaced it, nothing happens.
                Object pending = takeCallBack(peripheral, type, callBack);
                if (pending != null) {
                    VelnovexLog.iLogWarn(TAG, "no answer for " + type + " from " + bytesToString(peripheral.macAddress));
                    completeCallBack(type, pending, false, null);
                }
            }
        }, VELNOVEX_API_RESP_TIMEOUT_MS);
    }

    private static VelnovexApiCmdType typeOf(byte[] packet) {
        // Byte 5 is the command type, read as a VelnovexApiCmdType position.
        return VelnovexApiCmdType.values()[packet[5] & 0xff];
    }

    /**
     * Fills the network key (the uncommissioned key for a light not yet commissioned) and the
     * light's next even sequence number, then writes.
     */
    private void writeAPIPacket(VelnovexPeripheral peripheral, byte[] packet) {
        // Cloned, so the caller's packet, which may go to several lights, keeps its bytes.
        byte[] data = packet.clone();
        // The key follows the light the bytes are written to, which for a proxied command is the
        // proxy and not the target.
        int key = (peripheral.isCommissioned && networkKey != 0) ? networkKey : VelnovexDef.NETWORK_KEY_UNCOMMISSIONED;
        // Little-endian: the key 0x11223344 is written as 44 33 22 11.
        data[0] = (byte) key;
        data[1] = (byte) (key >> 8);
        data[2] = (byte) (key >> 16);
        data[3] = (byte) (key >> 24);
        // Steps by 2 and wraps within the even values 0..254: after 254 comes 256 & 0xfe = 0.
        peripheral.api_seq_num_even = (peripheral.api_seq_num_even + 2) & 0xfe;
        data[4] = (byte) peripheral.api_seq_num_even;
        VelnovexBLEDevice.sharedManager().writeAPIData(peripheral.macAddress, data);
    }

    // ---- pending callbacks, one field of VelnovexPeripheral per answer type

    /**
     * Takes the callback waiting for type off the peripheral; with expected set, only if it is
     * that one.
     */
    private static Object takeCallBack(VelnovexPeripheral p, VelnovexApiCmdType type, Object expected) {
        Object callBack;
        switch (type) {
            case VELNOVEX_API_CMD_SET_COLOR_NEED_RESP: callBack = p._setColorWithRespCallBack; break;
            case VELNOVEX_API_CMD_BLINK_WITH_COLOR_NEED_RESP: callBack = p._blinkWithRespCallBack; break;
            case VELNOVEX_API_CMD_CHANGE_GROUP_ID: callBack = p._ChangeGroupIdCallBack; break;
            case VELNOVEX_API_CMD_GET_NEXT_ALARM_TIME: callBack = p._getAlarmTimeCallBack; break;
            case VELNOVEX_API_CMD_FTOA_PUSH_IMG_INFO: callBack = p._sendFTOAHeaderCallBack; break;
            case VELNOVEX_API_CHECK_REACHABLE: callBack = p._CheckReachableCallBack; break;
            case VELNOVEX_API_CMD_COMMISSION_WITH_ID: callBack = p._CommissionCallBack; break;
            case VELNOVEX_API_CMD_CLEAR_ALL_USER_DATA: callBack = p._resetCallBack; break;
            case VELNOVEX_API_CMD_GET_DEVICE_INFO: callBack = p._getDeviceInfoHandler; break;
            case VELNOVEX_API_GET_BULB_COLOR: callBack = p._getColoCallBack; break;
            // Types without a slot have no callback to take, so their answers complete nothing.
            default: return null;
        }
        // On a mismatch the slot is left as it is.
        if (callBack == null || (expected != null && callBack != expected)) {
            return null;
        }
        // The slot is cleared before returning, so each callback runs at most once.
        putCallBack(p, type, null);
        return callBack;
    }

    private static void putCallBack(VelnovexPeripheral p, VelnovexApiCmdType type, Object callBack) {
        switch (type) {
            // The cast must suit the type: a callback of the wrong kind for its command throws
            // ClassCastException here.
            case VELNOVEX_API_CMD_SET_COLOR_NEED_RESP: p._setColorWithRespCallBack = (IsSuccessCallBack) callBack; break;
            case VELNOVEX_API_CMD_BLINK_WITH_COLOR_NEED_RESP: p._blinkWithRespCallBack = (IsSuccessCallBack) callBack; break;
            case VELNOVEX_API_CMD_CHANGE_GROUP_ID: p._ChangeGroupIdCallBack = (IsSuccessCallBack) callBack; break;
            case VELNOVEX_API_CMD_GET_NEXT_ALARM_TIME: p._getAlarmTimeCallBack = (GetTimeCallBack) callBack; break;
            case VELNOVEX_API_CMD_FTOA_PUSH_IMG_INFO: p._sendFTOAHeaderCallBack = (GetNumbersCallBack) callBack; break;
            case VELNOVEX_API_CHECK_REACHABLE: p._CheckReachableCallBack = (IsSuccessCallBack) callBack; break;
            case VELNOVEX_API_CMD_COMMISSION_WITH_ID: p._CommissionCallBack = (IsSuccessCallBack) callBack; break;
            case VELNOVEX_API_CMD_CLEAR_ALL_USER_DATA: p._resetCallBack = (IsSuccessCallBack) callBack; break;
            case VELNOVEX_API_CMD_GET_DEVICE_INFO: p._getDeviceInfoHandler = (GetDevInfoCallBack) callBack; break;
            case VELNOVEX_API_GET_BULB_COLOR: p._getColoCallBack = (GetColorCallBack) callBack; break;
            default: break;
        }
    }

    /**
     * Runs the callback with the answer's payload; a failed or missing answer gives it false.
     */
    private static void completeCallBack(VelnovexApiCmdType type, Object callBack, boolean success, byte[] payload) {
        if (callBack == null) {
            return;
        }
        switch (type) {
            case VELNOVEX_API_CMD_GET_NEXT_ALARM_TIME: {
                long seconds = 0;
                // The answer holds seconds in four little-endian bytes: 10 27 00 00 is 10000 s,
                // passed to Date in milliseconds. A failed answer also gives Date(0).
                if (success && payload.length >= 4) {
                    seconds = (payload[0] & 0xffL) | (payload[1] & 0xffL) << 8 | (payload[2] & 0xffL) << 16 | (payload[3] & 0xffL) << 24;
                }
                ((GetTimeCallBack) callBack).Run(success, new Date(seconds * 1000));
                break;
            }
            case VELNOVEX_API_CMD_FTOA_PUSH_IMG_INFO: {
                // Only the length is checked, so a refused header answer of 8 or more bytes still
                // passes its numbers, with success false.
                if (payload != null && payload.length >= 8) {
                    VelnovexDef.gatt_velnovex_ftoa_resume_response_t resp = new VelnovexDef.gatt_velnovex_ftoa_resume_response_t(payload);
                    ((GetNumbersCallBack) callBack).Run(success, resp.resume_expected_block_num.get(), resp.connection_interval_msecond.get());
                } else {
                    ((GetNumbersCallBack) callBack).Run(false, 0, 0);
                }
                break;
            }
            case VELNOVEX_API_CMD_GET_DEVICE_INFO: {
                if (success && payload.length >= 10) {
                    VelnovexDef.device_info_t_internal info = new VelnovexDef.device_info_t_internal(payload);
                    ((GetDevInfoCallBack) callBack).Run(true, info.firmware_ver.get(), info.bootloader_ver.get(),
                            info.commission_status.get(), info.model_number.get(),
                            info.reset_reason.get(), info.ble_stack_ver.get());
                } else {
                    ((GetDevInfoCallBack) callBack).Run(false, 0, 0, 0, 0, 0, 0);
                }
                break;
            }
            case VELNOVEX_API_GET_BULB_COLOR: {
                if (success && payload.length >= 5) {
                    ((GetColorCallBack) callBack).Run(true, new VelnovexColor(payload[0] & 0xff, payload[1] & 0xff,
                            payload[2] & 0xff, payload[3] & 0xff, payload[4] & 0xff));
                } else {
                    ((GetColorCallBack) callBack).Run(false, null);
                }
                break;
            }
            default:
                ((IsSuccessCallBack) callBack).run(success);
                break;
        }
    }

    private void failAllPending(VelnovexPeripheral peripheral) {
        for (VelnovexApiCmdType type : VelnovexApiCmdType.values()) {
            // Every type is tried, so each callback filed on this light fails exactly once.
            Object callBack = takeCallBack(peripheral, type, null);
            if (callBack != null) {
                completeCallBack(type, callBack, false, null);
            }
        }
        // Each pass fails the head request's remaining targets, until the queue is empty.
        while (!peripheral.pendingRequestQueue.isEmpty()) {
            failProxyRequest(peripheral);
        }
    }

    // ---- answers from the lights

    /**
     * A direct answer is TT ST lenLE16 payload. A proxy answer carries the MAC of the light that
     * ran the command and that light's own answer, or the MAC of a light nobody reached. Answers
     * over 20 bytes come in NOTIF_RESP blocks and are gathered first.
     */
    private void handleAPIResult(VelnovexPeripheral peripheral, byte[] value) {
        // Answers under 2 bytes, or whose type or status byte lies past its enum, are logged and
        // dropped.
        if (value.length < 2 || (value[0] & 0xff) >= VelnovexApiCmdType.values().length
                || (value[1] & 0xff) >= VelnovexApiStatus.values().length) {
            VelnovexLog.iLogError(TAG, "bad answer " + bytesToString(value));
            return;
        }
        VelnovexApiCmdType type = VelnovexApiCmdType.values()[value[0] & 0xff];
        VelnovexApiStatus status = VelnovexApiStatus.values()[value[1] & 0xff];

        if (type == VelnovexApiCmdType.VELNOVEX_API_CMD_NOTIF_RESP_BLOCK || type == VelnovexApiCmdType.VELNOVEX_API_CMD_NOTIF_RESP_LAST) {
            // The chunk header is read from the first 20 bytes, padded with zeros when the block
            // is shorter. Its payload_size is the whole answer's length, and the data starts at
            // byte 4.
            VelnovexDef.velnovex_resp_chunk_t chunk = new VelnovexDef.velnovex_resp_chunk_t(Arrays.copyOf(value, 20));
            int total = chunk.payload_size.get();
            // Takes the least of the bytes present, the chunk size and what the total still lacks:
            // with 25 of 30 bytes gathered, at most 5 more are taken.
            int size = Math.min(value.length - 4, Math.min(VelnovexDef.VELNOVEX_RESP_CHUNK_SIZE, total - peripheral.chunkedResp.length));
            // A negative size, which arises when more than the total is already gathered, appends
            // nothing.
            byte[] gathered = Arrays.copyOf(peripheral.chunkedResp, peripheral.chunkedResp.length + Math.max(size, 0));
            System.arraycopy(value, 4, gathered, peripheral.chunkedResp.length, Math.max(size, 0));
            peripheral.chunkedResp = gathered;
            if (type == VelnovexApiCmdType.VELNOVEX_API_CMD_NOTIF_RESP_LAST) {
                // Reset before recursing, so the gathered answer is read afresh by its own TT ST
                // len header.
                peripheral.chunkedResp = new byte[]{};
                handleAPIResult(peripheral, gathered);
            }
            return;
        }

        if (type == VelnovexApiCmdType.VELNOVEX_API_CMD_PROXY_MSG) {
            if ((status == VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_ALL_TARGET_UNREACHABLE
                    || status == VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_TTL_TIMEOUT
                    || status == VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_RETRY_TIMEOUT) && value.length >= 14) {
                // Bytes 8..13 hold the target's MAC. Its route is dropped, it fails in this
                // proxy's queue, and every callback filed on its peripheral fails too.
                byte[] dst = Arrays.copyOfRange(value, 8, 14);
                peripheral.routeInfoList.remove(bytesToString(dst));
                answerProxyRequest(peripheral, dst, false);
                failAllPending(getPeripheral(dst));
            } else if (value.length >= 10) {
                // A 10-byte result header comes first, then the responder's own answer, cut to
                // payload_size.
                VelnovexDef.velnovex_api_call_proxy_exec_result_response_t resp = new VelnovexDef.velnovex_api_call_proxy_exec_result_response_t(Arrays.copyOf(value, 10));
                byte[] responder = VelnovexDef.Unsigned8ArrayToBytes(resp.responder_addr);
                byte[] inner = Arrays.copyOfRange(value, 10, Math.min(value.length, 10 + resp.payload_size.get()));
                // Ok needs a good outer status and an inner status byte of 0. An inner answer
                // under 2 bytes is judged on the outer status alone.
                boolean ok = (status == VelnovexApiStatus.VELNOVEX_API_CMD_OK || status == VelnovexApiStatus.VELNOVEX_API_PROXY_CMD_OK)
                        && (inner.length < 2 || inner[1] == 0);
                answerProxyRequest(peripheral, responder, ok);
                if (inner.length >= 4) {
                    // An inner answer of 4 bytes or more is handled as if the responder had sent
                    // it directly, which completes the callbacks filed on it.
                    handleAPIResult(getPeripheral(responder), inner);
                }
            }
            return;
        }

        if (type == VelnovexApiCmdType.VELNOVEX_API_DIM_STATUS_REPORT) {
            // Only logged; nothing waits for a dim status.
            VelnovexLog.iLogInfo(TAG, "dim status " + status + " from " + bytesToString(peripheral.macAddress));
            return;
        }

        byte[] payload = new byte[]{};
        if (value.length >= 4) {
            // Example: 05 00 03 00 AA BB CC gives size 3 and payload AA BB CC. A size larger than
            // the bytes received is cut to what arrived.
            int size = (value[2] & 0xff) | (value[3] & 0xff) << 8;
            payload = Arrays.copyOfRange(value, 4, Math.min(value.length, 4 + size));
        }
        // The commissioned flag follows the answers, so writeAPIPacket picks the right key from
        // the next write on.
        if (type == VelnovexApiCmdType.VELNOVEX_API_CMD_COMMISSION_WITH_ID && status == VelnovexApiStatus.VELNOVEX_API_CMD_OK) {
            peripheral.isCommissioned = true;
        } else if (type == VelnovexApiCmdType.VELNOVEX_API_CMD_CLEAR_ALL_USER_DATA && status == VelnovexApiStatus.VELNOVEX_API_CMD_OK) {
            peripheral.isCommissioned = false;
        }
        if (peripheral.wait_resp_api_type == type) {
            peripheral.wait_resp_api_type = null;
        }
        // The FTOA header answer also counts authorization success as ok.
        boolean ok = status == VelnovexApiStatus.VELNOVEX_API_CMD_OK
                || (type == VelnovexApiCmdType.VELNOVEX_API_CMD_FTOA_PUSH_IMG_INFO && status == VelnovexApiStatus.VELNOVEX_API_RESPONSE_FTOA_AUTHORIZATION_SUCCESS);
        if (!ok) {
            VelnovexLog.iLogWarn(TAG, type + " answered " + VelnovexApiType.get_velnoVex_API_ERROR_STRING(status));
        }
        // With no callback waiting, completeCallBack returns at once.
        completeCallBack(type, takeCallBack(peripheral, type, null), ok, payload);
    }

    // ---- VelnovexServiceDelegate

    /**
     * VelnovexBLEDevice passes (mac, name, rssi, status, model, firmware) in these slots.
     */
    @Override
    public void didDiscoverVelnovex(byte[] macAddress, String name, int rssi, int status, int modelNumber, int firmwareVersion) {
        VelnovexPeripheral peripheral = getPeripheral(macAddress);
        peripheral.name = name;
        peripheral.modelNumber = modelNumber;
        // Read again from every advert, so writeAPIPacket picks its key from the light's latest
        // state.
        peripheral.isCommissioned = (status & VELNOVEX_STATUS_COMMISSIONED) != 0;
        // 0 keeps the last firmware version known.
        if (firmwareVersion != 0) {
            peripheral.firmware_ver = firmwareVersion;
        }
        peripheral.calcuateAverageRSSI(rssi);

        if (delegate != null) {
            delegate.didFindiLumi(macAddress, peripheral.isCommissioned, rssi);
        }

        boolean connected = isVelnovexConnected(macAddress);
        // A reach target connects regardless of sleep, FTOA mode or the proxy amount.
        if (!connected && findMac(reachMacAddrs, macAddress) != null && !peripheral.doNotReconnect) {
            connectVelnovex(macAddress);
        } else if (!connected && isRetrieving && !isSleeping && ftoaMacAddress == null
                && peripheral.isCommissioned && !peripheral.doNotReconnect && connectedCount() < proxyAmount) {
            connectVelnovex(macAddress);
        }
        updateDebugLabel();
    }

    private int connectedCount() {
        int count = 0;
        for (VelnovexPeripheral peripheral : peripherals.values()) {
            if (isVelnovexConnected(peripheral.macAddress)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void didConnectVelnovex(byte[] macAddress) {
        getPeripheral(macAddress).isAlreadyConnected = true;
        updateDebugLabel();
    }

    /**
     * The light is usable once its API characteristic is found: it is then announced.
     */
    @Override
    public void didDiscoverServiceCharacteristics(byte[] macAddress) {
        VelnovexPeripheral peripheral = getPeripheral(macAddress);
        // A late report for a light that is already gone is ignored.
        if (!isVelnovexConnected(macAddress)) {
            return;
        }
        peripheral.isRemoteNode = false;
        // 0 hops marks a direct connection.
        peripheral.hops = 0;
        if (delegate != null) {
            delegate.didConnectediLumi(macAddress);
        }
        byte[] reached = findMac(reachMacAddrs, macAddress);
        if (reached != null) {
            // The reach completes with the caller's own array for this light.
            finishReach(true, reached);
        }
        updateDebugLabel();
    }

    /**
     * Every answer still awaited from or through the light fails.
     */
    @Override
    public void didDisConnectVelnovex(byte[] macAddress, int reason) {
        VelnovexPeripheral peripheral = getPeripheral(macAddress);
        peripheral.isAlreadyConnected = false;
        peripheral.isRemoteNode = true;
        // Routes through this light are forgotten, and a half-gathered chunked answer is dropped.
        peripheral.routeInfoList.clear();
        peripheral.chunkedResp = new byte[]{};
        // Fails the callbacks filed on this light and its proxy queue. Callbacks filed on lights
        // it was reaching for fail later by timeout.
        failAllPending(peripheral);
        if (delegate != null) {
            delegate.didDisconnectediLumi(macAddress);
        }
        updateDebugLabel();
    }

    @Override
    public void didReceiveAPIResult(byte[] macAddress, byte[] value) {
        handleAPIResult(getPeripheral(macAddress), value);
    }

    /**
     * FFC2 carries the FTOA status: CRC ok or error at the end, otherwise the block the light
     * expects next.
     */
    @Override
    public void didReceiveFTOANotificaiton(byte[] macAddress, byte[] value) {
        // Needs 4 bytes and a known status byte; anything else is dropped.
        if (value.length < 4 || (value[1] & 0xff) >= VelnovexApiStatus.values().length) {
            return;
        }
        VelnovexDef.velnovex_api_oad_blk_num_response_t resp = new VelnovexDef.velnovex_api_oad_blk_num_response_t(Arrays.copyOf(value, 4));
        VelnovexApiStatus status = VelnovexApiStatus.values()[value[1] & 0xff];
        if (status == VelnovexApiStatus.VELNOVEX_API_FTOA_CRC_OK) {
            VelnovexFTOA.sharedManager().setTargetCRCResult(macAddress, true);
        } else if (status == VelnovexApiStatus.VELNOVEX_API_FTOA_CRC_ERROR) {
            VelnovexFTOA.sharedManager().setTargetCRCResult(macAddress, false);
        } else {
            // Any other status passes the block number on as the block to send from.
            VelnovexFTOA.sharedManager().setReTransmitBlockNum(macAddress, resp.block_number.get());
        }
    }

    @Override
    public void didWriteValueError(byte[] macAddress) {
        if (writeValueErrorCallback != null) {
            writeValueErrorCallback.Run();
        }
    }

    @Override
    public void bluetoothNotEnabled() {
        if (delegate != null) {
            delegate.bluetoothNotEnabled();
        }
    }

    @Override
    public void bluetoothStackError() {
        if (delegate != null) {
            delegate.bluetoothStackError();
        }
    }

    @Override
    public void didFindOtherController(int controller_id) {
        VelnovexLog.iLogInfo(TAG, "other controller " + controller_id);
    }

    @Override
    public void updateRSSIValue(byte[] macAddress, int RSSI) {
        getPeripheral(macAddress).calcuateAverageRSSI(RSSI);
    }

    // ---- debug

    /**
     * RSSI, hops and firmware of the light, for the QA build's list.
     */
    public String getDebugLabel(byte[] macAddress) {
        VelnovexPeripheral peripheral = peripherals.get(bytesToString(macAddress));
        // Looks up without creating, so an unknown MAC gives "" and leaves the map unchanged.
        if (peripheral == null) {
            return "";
        }
        // Example: RSSI -60, 2 hops and firmware 0x0102 on a connected light give "RSSI -60 hops 2
        // fw 0102 connected".
        return String.format("RSSI %d hops %d fw %04X%s", peripheral.RSSI, peripheral.hops, peripheral.firmware_ver,
                isVelnovexConnected(macAddress) ? " connected" : "");
    }

    private void updateDebugLabel() {
        if (debugDelegate != null) {
            debugDelegate.updateDebugLabel();
        }
    }
}
