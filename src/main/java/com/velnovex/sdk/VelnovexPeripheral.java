/*
 * Holds the state of one BLE peripheral: its identity, connection and commissioning flags,
 * firmware versions, and one pending callback field for each kind of API request. It also holds a
 * queue of pending proxy requests, timers for proxy retry, pending connect and service discovery,
 * and a buffer for chunked responses. It keeps a running RSSI average as well. Every field is
 * public and has no accessor, so any holder of the object reads and writes it directly.
 */
package com.velnovex.sdk;

import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.GetColorCallBack;
import com.velnovex.sdk.callbacks.GetDevInfoCallBack;
import com.velnovex.sdk.callbacks.GetGroupIDsCallBack;
import com.velnovex.sdk.callbacks.GetNumberCallBack;
import com.velnovex.sdk.callbacks.GetNumbersCallBack;
import com.velnovex.sdk.callbacks.GetTempVoltageCallBack;
import com.velnovex.sdk.callbacks.GetTimeCallBack;
import com.velnovex.sdk.callbacks.GetiBeaconUUIDCallBack;
import com.velnovex.sdk.callbacks.GetiBeanconNumberCallBack;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class VelnovexPeripheral {

    public boolean isAlreadyConnected;
    public boolean isProxyNodeSendingConnectionBasedMsg;
    public String name;
    public int velnoVexType;
    public int modelNumber;
    public long lastCommissionStatsTimeStamp;
    public long proxy_msg_time_out;
    public int hops;
    public byte[] macAddress;
    public HashMap<String, velnoVexRouteResult> routeInfoList = new HashMap<String, velnoVexRouteResult>();
    public final Lock lock = new ReentrantLock();
    public boolean isRemoteNode = true;
    public boolean doNotReconnect = false;
    public boolean isCommissioned;
    public int RSSI;
    public int firmware_ver;
    public int bootloader_ver;
    public int ble_stack_ver;

    public GetiBeanconNumberCallBack _getiBeaconNumberCallBack;
    public GetiBeaconUUIDCallBack _getiBeaconUUIDCallBack;
    public IsSuccessCallBack _setiBeaconModeCallBack;
    public IsSuccessCallBack _setiBeaconInfoCallBack;

    public boolean isGotDevInfo = false;
    public GetDevInfoCallBack _getDeviceInfoHandler;
    public GetNumberCallBack _getHardwareTypeHandler;
    public IsSuccessCallBack _generalSuccessCallBack;
    public GetTempVoltageCallBack _getTempVoltage;


    public GetColorCallBack _getColoCallBack;
    public IsSuccessCallBack _setColorWithRespCallBack;
    public GetTimeCallBack _getDateTimeCallBack;
    public IsSuccessCallBack _setDateTimeCallBack;

    public GetTimeCallBack _getAlarmTimeCallBack;
    public IsSuccessCallBack _setDailyAlarmCallBack;
    public GetBytesCallBack _getAlarmDataCallBack;
    public IsSuccessCallBack _deleteAlarmCallBack;
    public IsSuccessCallBack _setCalendarEventCallBack;


    public GetBytesCallBack _sendProxyAPIByMacArrayCallback;
    public GetGroupIDsCallBack _getGroupIDCallbBack;
    public IsSuccessCallBack _setGroupCallBack;
    public IsSuccessCallBack _ChangeGroupIdCallBack;
    public IsSuccessCallBack _delGroupIDCallBack;
    public IsSuccessCallBack _delAllGroupIDCallBack;
    public IsSuccessCallBack _setActionDataCallBack;
    public IsSuccessCallBack _setDefaultActionCallBack;
    public IsSuccessCallBack _consolidatedAPISuccessCallBack;
    public GetNumberCallBack _getNodeIDCallbBack;
    public GetNumbersCallBack _sendFTOAHeaderCallBack;
    public IsSuccessCallBack _CommissionCallBack;
    public IsSuccessCallBack _resetCallBack;
    public IsSuccessCallBack _CheckReachableCallBack;
    public IsSuccessCallBack _setNodeIDCallBack;
    public IsSuccessCallBack _blinkWithRespCallBack;

    public VelnovexApiCmdType wait_resp_api_type;
    private static final int VELNOVEX_RSSI_CALCULATE_SAMPLE_SIZE = 10;
    private static final int VELNOVEX_RSSI_VALID_SAMPLE_SIZE = 2;
    /**
     * Masking with 0xfe clears the low bit and drops everything above eight bits, so the start
     * value is even and between 0 and 254; a random value ending in 0x37 gives 0x36, which is 54.
     */
    public int api_seq_num_even = (new Random()).nextInt() & 0xfe;

    /**
     * The synchronized wrapper makes single calls such as add and remove thread-safe. Iterating
     * the list still needs a synchronized block on the list itself.
     */
    public List<VelnovexPendingProxyRequest> pendingRequestQueue = Collections.synchronizedList(new ArrayList<VelnovexPendingProxyRequest>());
    public int isExpectingProxyAPIResponse = 0;
    public int bluetoothStackErrorCount = 0;

    public int routingEntryAmount = 0;
    public boolean treeMeshEnabled = false;
    public Timer proxyRetryTimer = new Timer();
    public Timer pendingConnectTimer = null;
    public Timer discoverServiceTimer = new Timer();
    public ArrayList<Integer> rssiSamples = new ArrayList<Integer>();

    /**
     * Starts as an empty array rather than null, so code can read its length before any chunk
     * arrives.
     */
    public byte[] chunkedResp = new byte[] {};
    public VelnovexSDK.VelnovexColor colorStatus = null;

    public VelnovexPeripheral() {}

    /**
     * RSSI is first updated on the third valid reading, since the list must hold more than two
     * samples. The average uses integer division, which truncates toward zero: -60, -61 and -63
     * sum to -184, and -184 / 3 gives -61.
     */
    public void calcuateAverageRSSI(int newRSSI) {
        // 127 marks an unavailable RSSI reading
        if (newRSSI != 127) {

            rssiSamples.add(newRSSI);
            int accumulateRSSI = 0;
            if (rssiSamples.size() > VELNOVEX_RSSI_VALID_SAMPLE_SIZE) {
                for (int samle : rssiSamples) {
                    accumulateRSSI = accumulateRSSI + samle;
                }
                RSSI = accumulateRSSI / rssiSamples.size();

                // The oldest sample is removed only after averaging. When a new reading brings the
                // list to eleven, the average covers all eleven, then the list drops back to ten.
                if (rssiSamples.size() > VELNOVEX_RSSI_CALCULATE_SAMPLE_SIZE) {
                    rssiSamples.remove(0);
                }
            }
        }
    }
}
