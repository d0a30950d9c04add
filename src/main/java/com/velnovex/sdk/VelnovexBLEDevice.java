/*
 * Runs the SDK's shared Bluetooth LE central: it scans adverts, turns hello, heartbeat and DFU
 * records into delegate callbacks, connects devices one at a time, discovers their services and
 * routes notifications to VelnovexServiceDelegate or DFUOperationDelegate. Each reported device
 * lives in the static mBLEDevicesByAddress map under its colon-separated address, and connects,
 * discoveries and writes look it up there. Writes go either through one global queue with a single
 * write in flight for all devices, or through per-device queues with one write in flight each.
 * Each GATT completion callback calls checkPendingWriteBuffer to send the next buffered write, and
 * connection callbacks advance the connect and discovery queues.
 */
package com.velnovex.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VelnovexBLEDevice {
    private static final String TAG = "VelnovexBLEDevice";
    /**
     * Created lazily by sharedManager(). The constructor is public, so other instances can exist,
     * but every instance shares the static fields below.
     */
    private static VelnovexBLEDevice sharedManager = null;

    /**
     * Ids of threads that TryLooper has already checked, so Looper.prepare is attempted at most
     * once per thread id.
     */
    private static Set<Long> threadHasCalledLoopFlag = new HashSet();

    /**
     * Static, so every instance sees the same devices. Keys are BluetoothDevice.getAddress()
     * strings. Entries are added by scan results and by the connection and discovery callbacks,
     * and closeAllConnection clears the map.
     */
    private static HashMap<String, velnoVexDevices> mBLEDevicesByAddress = new HashMap<String, velnoVexDevices>();
    /**
     * Addresses whose service discovery waits for the one in progress. tryPendingGattDiscoverQueue
     * takes them one at a time after each onServicesDiscovered.
     */
    private static Queue<String> pendingGattDiscoverQueue = new LinkedList<String>();
    /**
     * Addresses waiting for their turn to connect. tryPendingConnectRequestQueue starts them in
     * arrival order, one per finished attempt.
     */
    private static Queue<String> pendingConnectQueue = new LinkedList<String>();
    /**
     * While false, each connected device starts discovery at once and pendingGattDiscoverQueue is
     * not filled.
     */
    private static boolean queueingGattDiscover = false;
    /**
     * While true, only one GATT connect runs at a time and connectVelnoVex queues the rest.
     */
    private static boolean queueingConnectionRequest = true;
    /**
     * True: writes for all devices share globalWriteRequestQueue and one in-flight slot,
     * globalWriteFlag. False: each device has its own writeRequestQueue and pendingWriteFlag.
     * Changed by enableConcurrencyTransmission and switchConcurrent.
     */
    private static boolean usingGlobalWriteRequestQueue =  true;

    /**
     * Field initializers have already run when this body starts, so the skipRestartBluetooth value
     * set here is kept. initializeBLE creates mHandler, so the calling thread needs a Looper.
     */
    public VelnovexBLEDevice()
    {
        VelnovexLog.iLogWarn(TAG, "Build.BRAND = " + Build.BRAND);
        VelnovexLog.iLogWarn(TAG, "Build.DEVICE = " + Build.DEVICE);
        VelnovexLog.iLogWarn(TAG, "Build.ID = " + Build.ID);
        VelnovexLog.iLogWarn(TAG, "Build.MANUFACTURER = " + Build.MANUFACTURER);
        VelnovexLog.iLogWarn(TAG, "Build.MODEL = " + Build.MODEL);
        VelnovexLog.iLogWarn(TAG, "Build.PRODUCT = " + Build.PRODUCT);
        VelnovexLog.iLogWarn(TAG, "Build.TYPE = " + Build.TYPE);
        VelnovexLog.iLogWarn(TAG, "Build.VERSION.CODENAME = " + Build.VERSION.CODENAME);
        VelnovexLog.iLogWarn(TAG, "Build.VERSION.INCREMENTAL = " + Build.VERSION.INCREMENTAL);
        VelnovexLog.iLogWarn(TAG, "Build.VERSION.RELEASE = " + Build.VERSION.RELEASE);
        VelnovexLog.iLogWarn(TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        // The manufacturer is compared exactly and the model by substring. A match makes
        // restartBluetoothAdapter do nothing for this instance.
        if (Build.MANUFACTURER.equals("samsung") && Build.MODEL.contains("SM-G900"))
        {
            skipRestartBluetooth = true;
        }
        initializeBLE();
        // Both flags start clear, so the first connect and the first discovery run at once instead
        // of being queued.
        pendingGattDiscover = false;
        pendingConnectionFlag = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The platform returns null when LE advertising is not available, and a missing
            // adapter also gives null. isBLEAdvertiserSupported reports which case applies.
            advertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;
            advertisingStartCallback = new AdvertiseCallback() {
                @Override public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                }

                @Override public void onStartFailure(int errorCode) {
                    Log.e("BLE", "Advertising onStartFailure: " + errorCode);
                    super.onStartFailure(errorCode);
                    // A start that fails because advertising is already running stops it, so a
                    // later sendManufacturerBroadcastData call can start again.
                    if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                        advertiser.stopAdvertising(advertisingStartCallback);
                    }
                }
            };
        }
    }

    /**
     * Not synchronized. The first caller creates the instance, and its thread supplies mHandler's
     * Looper, so all posted work later runs on that thread.
     */
    public static VelnovexBLEDevice sharedManager()
    {
        if(sharedManager == null)
        {
            sharedManager = new VelnovexBLEDevice();
        }

        return sharedManager;
    }

    /**
     * macAddress uses the reversed byte order that macStringToBytes produces. Returns false for an
     * unknown address or one without a GATT. True only means the read was issued; the value
     * arrives later through onReadRemoteRssi.
     */
    public boolean readRSSIForMac(byte[] macAddress) {
        boolean result = false;
        String mac = bytesToMacString(macAddress);

        Log.d("TORCH", "Try reading RSSI: " + mac);

        if (mBLEDevicesByAddress.containsKey(mac)) {
            Log.d("TORCH", "Start reading RSSI: " + mac);
            velnoVexDevices device = mBLEDevicesByAddress.get(mac);

            if (device.gatt != null) {
                result = device.gatt.readRemoteRssi();
            }
        }

        return result;
    }

    ///Call this to switch into Concurrent mode
    private void switchConcurrent()
    {
        // Switches to per-device writes only when no global write is in flight and the global
        // queue is empty. Otherwise checkGlobalQueue runs this method again after 50 ms, and keeps
        // doing so until the queue drains.
        synchronized (pendingWriteLock) {
            if (!globalWriteFlag && globalWriteRequestQueue.size() <= 0)
            {
                VelnovexLog.iLogWarn(TAG, "switch Concurrency now");
                usingGlobalWriteRequestQueue = false;
            }
            else
            {
                mHandler.postDelayed(checkGlobalQueue, 50);
            }
        }
    }
    public void enableConcurrencyTransmission(boolean capability)
    {
        // Only a request for concurrency while global mode is on takes the deferred path. Example:
        // capability true in global mode with pendingCapacity false sets pendingCapacity and waits
        // for the queue to drain. Capability false switches to global mode at once.
        if(usingGlobalWriteRequestQueue && capability)
        {
            if(pendingCapacity == capability)
            {
                VelnovexLog.iLogWarn(TAG, "no need switch Concurrency same");
            }
            else
            {
                pendingCapacity = capability;
                switchConcurrent();
            }

        }
        else
        {
            // Immediate switch. Reaching here with capability true means concurrency is already
            // on. With false, global mode turns on without draining any per-device queue.
            usingGlobalWriteRequestQueue = !capability;
        }
    }

    /**
     * Receives discovery, connection, notification and error callbacks. Several callbacks
     * dereference it without a null check, so it must be set before scanning or connecting.
     */
    public void setDelegate(VelnovexServiceDelegate newDelegate)
    {
        delegate = newDelegate;
    }

    /**
     * Receives DFU firmware-version adverts, DFU notifications and disconnects. Every use checks
     * it for null except the onDFUResonse calls in processCharacteristicData.
     */
    public void setBledelegate(DFUOperationDelegate newDelegate)
    {
        bledelegate = newDelegate;
    }

    public boolean isUsingGlobalQueueForAllConnections()
    {
        return usingGlobalWriteRequestQueue;
    }

    /**
     * Returns true whenever the adapter is on, including when a scan was already running. Returns
     * false without an adapter or with Bluetooth off; then no scan starts and no delegate callback
     * is made.
     */
    public boolean startScanProcess()
    {
        boolean started = false;

        if(mBluetoothAdapter != null ) {
            if (mBluetoothAdapter.isEnabled())
            {

                if(mScanning)
                {
                    VelnovexLog.iLogWarn(TAG, "startScanProcess is already  on ");
                }
                else
                {
                    VelnovexLog.iLogWarn(TAG, "startScanProcess is being called");
                    scanLeDevice(true);
                }

                VelnovexLog.iLogDebug(TAG, "startScanProcess is being called   Done ");
                started = true;
            }
        }
        return started;
    }
    /**
     * Stops the scan and counts the calls made while devices are known but none is connected.
     * Example: from 0, three such calls raise retryConnectCount to 3, and the fourth resets it to
     * 0 and logs. Always returns true.
     */
    public boolean stopSearchVelnovex() {
        VelnovexLog.iLogWarn(TAG, "stopSearchVelnovex is called");
        scanLeDevice(false);

        if ((mBLEDevicesByAddress.size() != 0) && notDeviceConnected()) {
            if (retryConnectCount > 2)
            {
                retryConnectCount = 0;
                VelnovexLog.iLogWarn(TAG, "notDeviceConnected");
            }
            else
            {
                retryConnectCount++;
            }
        }

        return true;
    }

    /**
     * Requires a GATT and the API characteristic. A device with only the DFU service therefore
     * reports false here, while notDeviceConnected counts it as connected.
     */
    public boolean isVelnovexConnected(byte[] macAddress)
    {
        velnoVexDevices velnovex = mBLEDevicesByAddress.get(bytesToMacString(macAddress));
        if ((velnovex == null) ||
                ( velnovex.device == null  ) ||
                ( velnovex.gatt == null  ) ||
                ( velnovex.apiChar == null  ))
        {
            return false;
        }

        return true;
    }

    /**
     public:
     For connect the ble device
     **/
    public int connectVelnoVex(byte[] macAddress) {

        String macString = bytesToMacString(macAddress);
        int pendingReuqestSize = 0;
        VelnovexLog.iLogDebug(TAG, "connectVelnoVex " + macString);

        velnoVexDevices velnovex = mBLEDevicesByAddress.get(macString);
        if (velnovex == null ) {
            VelnovexLog.iLogWarn(TAG, "Device not found. connectVelnoVex Unable to connect.");
        }
        else
        {
            // The device lock covers the pendingConnectionRequest check and update. The queue
            // monitor is taken inside it, and connectLEWithMacAddress takes this same reentrant
            // lock again.
            velnovex.lock.lock();
            printBLEDeviceList();
            // A repeated request while this device is queued or connecting does nothing and
            // returns 0.
            if(velnovex.pendingConnectionRequest)
            {
                VelnovexLog.iLogWarn(TAG, " [0] Steps mac " + macString + " already send connect request ");
            }
            else {
                synchronized (pendingConnectQueue)
                {
                    VelnovexLog.iLogInfo(TAG, " pendingConnectQueue.size() = " + pendingConnectQueue.size());
                    // Requests are queued while a connect is in flight or others already wait, so
                    // they start in arrival order. Example: with A connecting, a call for B queues
                    // B and returns 1; a repeat call for B is ignored because its flag is already
                    // set.
                    if (queueingConnectionRequest && (pendingConnectionFlag || (pendingConnectQueue.size() > 0))) {
                        if (pendingConnectQueue.contains(macString)) {
                            VelnovexLog.iLogInfo(TAG, macString + " already save to pendingConnectQueue ");
                        } else {
                            VelnovexLog.iLogInfo(TAG, " [0wait] Steps mac " + macString + " Save to pendingConnectQueue ");
                            // Set on queueing, so a repeated connectVelnoVex is ignored and onLeScan
                            // skips adverts from this mac until the attempt ends.
                            velnovex.pendingConnectionRequest = true;
                            pendingConnectQueue.add(macString);
                            pendingReuqestSize = pendingConnectQueue.size();
                        }
                    } else {
                        VelnovexLog.iLogInfo(TAG, " [0] Steps mac " + macString + " connectLEWithMacAddress ");
                        // Nothing is in flight and nobody waits, so the connect starts now and 0
                        // is returned.
                        connectLEWithMacAddress(macString);
                    }
                }
            }
            velnovex.lock.unlock();
        }
        // 0 means the connect started at once, was already pending, or the address is unknown. A
        // positive value is the queue length after this address was added.
        return pendingReuqestSize;
    }

    /**
     * Releases the GATT through disconnect() and drops this address from the connect queue only
     * when it is at the head. An entry further back stays and is still connected when its turn
     * comes.
     */
    public void disconnectVelnoVex(byte[] macAddress) {

        final String macString = bytesToMacString(macAddress);
        disconnect(macString);
        VelnovexLog.iLogDebug(TAG, "disconnectVelnoVex " + bytesToString(macAddress));
        synchronized (pendingConnectQueue)
        {
            String headString = pendingConnectQueue.peek();
            if (headString != null)
            {
                if(headString.equals(macString))
                {
                    VelnovexLog.iLogDebug(TAG, "[0time out] Steps mac remove from pending queue " + bytesToString(macAddress) );
                    pendingConnectQueue.remove();
                }
            }
            // With nothing left queued, pendingConnectionFlag is cleared so the next
            // connectVelnoVex connects directly.
            if (pendingConnectQueue.size() == 0) {
                pendingConnectionFlag = false;
            }
        }
    }

    /**
     * Drops the buffered writes of the mode now in use only. A write already in flight and its
     * flag are left alone, so its completion callback still advances the now empty queue.
     */
    public void clearPendingAPIBuffer() {
        if(usingGlobalWriteRequestQueue) {
            synchronized (pendingWriteLock){
                globalWriteRequestQueue.clear();
            }
        }
        else
        {
            synchronized (mBLEDevicesByAddress) {
                for(HashMap.Entry<String, velnoVexDevices>entry:mBLEDevicesByAddress.entrySet()) {
                    velnoVexDevices velnovex =  entry.getValue();

                    if(velnovex != null)
                    {
                        velnovex.lock.lock();
                        velnovex.writeRequestQueue.clear();
                        velnovex.lock.unlock();
                    }
                }
            }
        }
    }
    /**
     * Per-device mode: at most one write per device is in flight. A new write is buffered while
     * one is in flight or others wait, which keeps writes in call order. The flag is set only when
     * the platform accepts the write, so a rejected first write leaves the device idle.
     */
    private void concurrentWriteOrBufferWrite(BLEWriteType writeType,velnoVexDevices velnovex, byte[] macAddress, byte[] data)
    {
        velnovex.lock.lock();
        if(velnovex.pendingWriteFlag || (velnovex.writeRequestQueue.size() > 0))
        {
            VelnovexLog.iLogDebug(TAG, writeType + " concurrent buffer write request of " + bytesToString(macAddress));
            pendingWriteRequest newreq = new pendingWriteRequest();
            newreq.macAddrBytes = macAddress;
            // The payload is copied so the caller may reuse its buffer. macAddress is stored as
            // given.
            newreq.dataBytes = data.clone();
            newreq.writeType = writeType;
            boolean result = velnovex.writeRequestQueue.add(newreq);
            if(result)
            {
                VelnovexLog.iLogDebug(TAG, "concurrent buffer request OK size = " + velnovex.writeRequestQueue.size() );
            }
            else
            {
                VelnovexLog.iLogDebug(TAG,  "concurrent buffer request failed");
            }
        }
        else
        {
            if(velnovexWriteToAndroid(writeType,velnovex, data)) {
                velnovex.pendingWriteFlag = true;
            }
        }
        velnovex.lock.unlock();
    }

    /**
     * Global mode: one write in flight across all devices. If the slot is free and nothing waits,
     * the write goes out now, subject to the device-switch pause. In every other case it is
     * appended to globalWriteRequestQueue for checkPendingWriteBuffer to send.
     */
    private void nonConcurrentWriteOrBufferWrite(BLEWriteType writeType,velnoVexDevices velnovex, byte[] macAddress, byte[] data)
    {
        synchronized (pendingWriteLock) {
            VelnovexLog.iLogDebug(TAG,"globalWriteFlag " + globalWriteFlag);
            if(!globalWriteFlag && (globalWriteRequestQueue.size() == 0)) {
                // Set before the write is issued so that other callers see the channel as busy.
                // velnovexWriteToAndroid clears it again if the write cannot be issued.
                globalWriteFlag = true;
                // A switch to a different device is the only case that calls
                // isNeedInsertWaitInterval. The && short-circuits, so writes to the same device
                // never reach that call, which resets bleWriteBlockCount and may post a delayed
                // retry. Example: after four writes in a row to device A (count 4), the first
                // write for B is queued, last_velnovex is cleared and the queue resumes delayInterval
                // ms later. After only three writes to A, B is written at once and the count
                // restarts at 1.
                if(velnovex != null && velnovex.gatt != null && (velnovex != last_velnovex) && (!isNeedInsertWaitInterval(velnovex.gatt, writeType))) {
                    if(velnovexWriteToAndroid(writeType,velnovex, data)) {
                        last_velnovex = velnovex;
                        bleWriteBlockCount++;
                        VelnovexLog.iLogDebug(TAG," bleWriteBlockCount = " + bleWriteBlockCount );
                    }
                    // The write was issued, or it was rejected and velnovexWriteToAndroid's
                    // failure path took over, so the request is not queued as well.
                    return;
                }
                else if(velnovex == last_velnovex)
                {
                    // Same device as the last write: no pause is checked and the block count keeps
                    // growing.
                    if(velnovexWriteToAndroid(writeType,velnovex, data)) {
                        last_velnovex = velnovex;
                        bleWriteBlockCount++;
                        VelnovexLog.iLogDebug(TAG," bleWriteBlockCount = " + bleWriteBlockCount );
                    }
                    return;
                }
                else if(velnovex == null || velnovex.gatt == null)
                {
                    // No usable device. The request is queued below, and this delayed
                    // checkPendingWriteBuffer clears globalWriteFlag and removes it: a missing
                    // device is only logged, and a device without a GATT gets a write attempt that
                    // fails.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkPendingWriteBuffer(null);
                        }
                    }, 50);
                }
            }
            {

                // Reached when the slot was busy, others were waiting, a device switch needed a
                // pause, or there was no GATT. In the pause case globalWriteFlag stays set from
                // above, so later writes also queue until the posted retry clears it.
                VelnovexLog.iLogDebug(TAG,"nonConcurrent buffer write request of " + bytesToString(macAddress));
                pendingWriteRequest newreq = new pendingWriteRequest();
                newreq.macAddrBytes = macAddress;
                newreq.dataBytes = data.clone();
                newreq.writeType = writeType;
                boolean result = globalWriteRequestQueue.add(newreq);

                if(result)
                {
                    VelnovexLog.iLogDebug(TAG,"nonConcurrent buffer request OK size = " + globalWriteRequestQueue.size() + " add data = " + bytesToString(data));
                }
                else
                {
                    VelnovexLog.iLogDebug(TAG,"nonConcurrent buffer request failed");
                }
            }
        }
    }

    /**
     * Runs on the Timer's own thread when no write callback arrived within 5 s. It frees the
     * global slot and sends the next queued request, so one lost callback cannot stall the queue.
     */
    private void onWriteCallBackTimerTask()
    {
        VelnovexLog.iLogError(TAG," onWriteCallBackTimer time out, clear globalWriteFlag" );
        synchronized (pendingWriteLock) {
            globalWriteFlag = false;
            if (onWriteCallBackTimer != null) {
                onWriteCallBackTimer.cancel();
            }
            onWriteCallBackTimer = null;
        }
        checkPendingWriteBuffer(null);
    }

    /**
     * Issues one write of the given kind and reports whether the platform accepted it. In global
     * mode it also arms the 5 s watchdog. If a watchdog is already armed, it is cancelled instead
     * and this write is not issued, which counts as a failure.
     */
    private boolean velnovexWriteToAndroid(BLEWriteType writeType,velnoVexDevices velnovex, byte[] data)
    {
        boolean result = false;
        boolean skip_issue_write = false;

        // The watchdog exists only in global mode; per-device writes are issued without one.
        if(usingGlobalWriteRequestQueue) {
            if (onWriteCallBackTimer != null) {
                onWriteCallBackTimer.cancel();
                onWriteCallBackTimer = null;
                VelnovexLog.iLogError(TAG, " onWriteCallBackTimer reenter " );
                skip_issue_write = true;
            } else {
                onWriteCallBackTimer = new Timer();
                onWriteCallBackTimer.schedule(new TimerTask() {
                    public void run() {
                        VelnovexLog.iLogError(TAG, " onWriteCallBackTimer time out, velnovex name " + velnovex.device.getAddress() + " data " + bytesToString(data));
                        onWriteCallBackTimerTask();
                    }
                }, 5000);
            }
        }

        // BLEWriteType picks the characteristic or descriptor. Each helper takes the device lock
        // and checks its target and the GATT before writing.
        if(!skip_issue_write)
        {
            switch(writeType) {
                case WRITE_TYPE_API_DATA:
                    result = velnovexWriteData(velnovex, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    break;
                case WRITE_TYPE_API_DATA_NO_RESP:
                    result = velnovexWriteData(velnovex, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    break;
                case WRITE_TYPE_FTOA_DATA:
                    result = velnovexWriteFTOAData(velnovex, data);
                    break;
                case WRITE_TYPE_DESCRIPTOR:
                    result = velnovexWriteDescriptor(velnovex, data);
                    break;
                case WRITE_TYPE_DFU_CTRL:
                    result = velnovexWriteDFUCtrl(velnovex,data);
                    break;
                case WRITE_TYPE_DFU_PKT:
                    result = velnovexWriteDFUPkt(velnovex,data);
                    break;
                case WRITE_TYPE_DFU_DESCRIPTOR:
                    result = velnovexWriteDFUDescriptor(velnovex,data);
                    break;
            }
        }
        // On a failure in global mode the watchdog and the slot are released and
        // checkPendingWriteBuffer runs again after 50 ms. The rejected request is not put back, so
        // the next one is tried.
        if(usingGlobalWriteRequestQueue && !result) {

            if (onWriteCallBackTimer != null) {
                onWriteCallBackTimer.cancel();
                onWriteCallBackTimer = null;
            }
            globalWriteFlag = false;
            VelnovexLog.iLogError(TAG, " failed write " + writeType );
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkPendingWriteBuffer(null);
                }
            }, 50);
        }

        return result;
    }
    /**
     * Writes the API characteristic's client configuration descriptor that onServicesDiscovered
     * stored, using the enable value queued there. The characteristic's write type is reset to
     * default first.
     */
    private boolean velnovexWriteDescriptor(velnoVexDevices velnovex, byte[] data) {
        boolean Success = false;
        velnovex.lock.lock();
        if (velnovex.apiDescriptor != null) {
            if(velnovex.apiChar!=null)
                velnovex.apiChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            velnovex.apiDescriptor.setValue(data);
            if (velnovex.gatt != null) {
                if (!velnovex.gatt.writeDescriptor(velnovex.apiDescriptor))
                {
                    VelnovexLog.iLogError(TAG, " writeDescriptor error");
                }
                else
                {
                    VelnovexLog.iLogDebug(TAG, " writeDescriptor ok");
                    Success = true;
                }
            }
            else
            {
                VelnovexLog.iLogError(TAG,"velnovex.gatt is empty");
            }
        } else {
            VelnovexLog.iLogError(TAG,"velnovex.apiDescriptor is empty, name = " + velnovex.device.getName());
        }
        velnovex.lock.unlock();
        return Success;
    }

    /**
     * write_type is applied to apiChar before each write, because writes with and without response
     * share the one characteristic object.
     */
    private boolean velnovexWriteData(velnoVexDevices velnovex, byte[] data, int write_type)
    {
        boolean Success = false;
        velnovex.lock.lock();
        if(velnovex.apiChar != null) {
            velnovex.apiChar.setWriteType(write_type);
            velnovex.apiChar.setValue(data);
            if (velnovex.gatt != null)
            {
                if (!(velnovex.gatt.writeCharacteristic(velnovex.apiChar)))
                {
                    VelnovexLog.iLogError(TAG, " writeCharacteristic error");
                }
                else
                {
                    VelnovexLog.iLogDebug(TAG, velnovex.device.getAddress() + " velnovexWriteData ok, globalWriteFlag =" + globalWriteFlag);
                    Success = true;
                }
            }
            else
            {
                VelnovexLog.iLogError(TAG,"velnovex.gatt is empty");
            }
        } else {
            VelnovexLog.iLogError(TAG,"velnovex.apichar is empty, name = " + velnovex.device.getName());
        }
        velnovex.lock.unlock();
        return Success;
    }

    /**
     * Uses the write type set on oadChar during discovery, write without response.
     */
    private boolean velnovexWriteFTOAData(velnoVexDevices velnovex, byte[] data)
    {
        boolean Success = false;
        velnovex.lock.lock();
        if(velnovex.oadChar != null) {
            velnovex.oadChar.setValue(data);
            if (velnovex.gatt != null)
            {
                if (!(velnovex.gatt.writeCharacteristic(velnovex.oadChar)))
                {
                    VelnovexLog.iLogError(TAG, " writeFTOACharacteristic error");
                }
                else
                {
                    VelnovexLog.iLogDebug(TAG, " velnovexWriteFTOAData ok data = " + VelnovexSDK.bytesToString(data));
                    Success = true;
                }
            }
            else
            {
                VelnovexLog.iLogError(TAG,"velnovex.gatt is empty");
            }
        } else {
            VelnovexLog.iLogError(TAG,"velnovex.oadChar is empty, name = " + velnovex.device.getName());
        }
        velnovex.lock.unlock();
        return Success;
    }

    /**
     * Packet writes are set to write without response on every call.
     */
    private boolean velnovexWriteDFUPkt(velnoVexDevices velnovex, byte[] data)
    {
        boolean Success = false;
        velnovex.lock.lock();
        if (velnovex.dfuPktChar != null) {
            velnovex.dfuPktChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            velnovex.dfuPktChar.setValue(data);
            if (velnovex.gatt != null) {
                if (!(velnovex.gatt.writeCharacteristic(velnovex.dfuPktChar))) {
                    VelnovexLog.iLogError(TAG, " dfuPktChar error");
                } else {
                    VelnovexLog.iLogDebug(TAG, " dfuPktChar ok, globalWriteFlag =" + globalWriteFlag);
                    Success = true;
                }
            } else {
                VelnovexLog.iLogError(TAG, "velnovex.gatt is empty");
            }
        } else {
            VelnovexLog.iLogError(TAG, "velnovex.dfuPktChar is empty, name = " + velnovex.device.getName());
        }
        velnovex.lock.unlock();
        return Success;
    }
    /**
     * Control-point writes keep the characteristic's current write type.
     */
    private boolean velnovexWriteDFUCtrl(velnoVexDevices velnovex, byte[] data)
    {
        boolean Success = false;
        velnovex.lock.lock();
        if( velnovex.dfuCtlChar!= null) {
            velnovex.dfuCtlChar.setValue(data);
            if (velnovex.gatt != null)
            {
                if (!(velnovex.gatt.writeCharacteristic(velnovex.dfuCtlChar)))
                {
                    VelnovexLog.iLogError(TAG, " dfuCtlChar error");
                }
                else
                {
                    VelnovexLog.iLogDebug(TAG, " dfuCtlChar ok, globalWriteFlag =" + globalWriteFlag);
                    Success = true;
                }
            }
            else
            {
                VelnovexLog.iLogError(TAG,"velnovex.gatt is empty");
            }
        } else {
            VelnovexLog.iLogError(TAG,"velnovex.dfuCtlChar is empty, name = " + velnovex.device.getName());
        }
        velnovex.lock.unlock();
        return Success;
    }
    /**
     * Writes the DFU control point's client configuration descriptor found during discovery.
     */
    private boolean velnovexWriteDFUDescriptor(velnoVexDevices velnovex, byte[] data)
    {
        boolean Success = false;
        velnovex.lock.lock();
        if(velnovex.dfuDescriptor != null) {
            velnovex.dfuDescriptor.setValue(data);
            if (velnovex.gatt != null)
            {
                if (!velnovex.gatt.writeDescriptor(velnovex.dfuDescriptor))
                {
                    VelnovexLog.iLogError(TAG, " dfuDescriptor error");
                }
                else
                {
                    VelnovexLog.iLogDebug(TAG, " dfuDescriptor ok");
                    Success = true;
                }
            }
            else
            {
                VelnovexLog.iLogError(TAG,"velnovex.gatt is empty");
            }
        } else {
            VelnovexLog.iLogError(TAG,"velnovex.dfuDescriptor is empty, name = " + velnovex.device.getName());
        }
        velnovex.lock.unlock();
        return Success;
    }

    /**
     * Buffers or sends an API write for a scanned device. An address missing from
     * mBLEDevicesByAddress is only logged. Completion arrives through onCharacteristicWrite.
     */
    public void writeAPIData(byte[] macAddress, byte[] data)
    {
        String macString = bytesToMacString(macAddress);
        velnoVexDevices velnovex = mBLEDevicesByAddress.get(macString);

        if (velnovex != null) {
            if(usingGlobalWriteRequestQueue)
            {
                nonConcurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_API_DATA,velnovex,macAddress, data);
            }
            else
            {
                concurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_API_DATA, velnovex, macAddress, data);
            }
        }
        else
        {
            VelnovexLog.iLogError(TAG,"Did not find velnovex device for the mac");
        }
    }

    /**
     * Same routing as writeAPIData, but the characteristic is written without response.
     */
    public void writeAPIDataWithoutResp(byte[] macAddress, byte[] data) {
        String macString = bytesToMacString(macAddress);
        velnoVexDevices velnovex = mBLEDevicesByAddress.get(macString);

        if (velnovex != null) {
            if(usingGlobalWriteRequestQueue)
            {
                nonConcurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_API_DATA_NO_RESP,velnovex,macAddress, data);
            }
            else
            {
                concurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_API_DATA_NO_RESP, velnovex, macAddress, data);
            }
        }
        else
        {
            VelnovexLog.iLogError(TAG, "Did not find velnovex device for the mac");
        }
    }

    /**
     * Targets the OAD characteristic found during discovery; the mode flag picks global or
     * per-device buffering.
     */
    public void writeFTOAData(byte[] macAddress, byte[] data)
    {
        String macString = bytesToMacString(macAddress);
        velnoVexDevices velnovex = mBLEDevicesByAddress.get(macString);

        if (velnovex != null) {
            if(usingGlobalWriteRequestQueue)
            {
                nonConcurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_FTOA_DATA,velnovex,macAddress, data);
            }
            else
            {
                concurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_FTOA_DATA,velnovex,macAddress,data);
            }
        }
        else
        {
            VelnovexLog.iLogError(TAG,"writeFTOAData: Did not find velnovex device for the mac");
        }
    }

    /**
     * macAddress is used only in the error log. The target is always dfuVelnovex, and the mac passed
     * on is rebuilt from its GATT.
     */
    public void writeDFUPkt(byte[] macAddress,byte[] data)
    {
        velnoVexDevices velnovex = dfuVelnovex;
        // Requires dfuVelnovex with a live GATT; otherwise the packet is dropped with an error
        // log.
        if ((velnovex != null) && (velnovex.gatt != null)) {
            if(usingGlobalWriteRequestQueue)
            {
                nonConcurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DFU_PKT, velnovex, macStringToBytes(velnovex.gatt.getDevice().getAddress()), data);
            }
            else {
                concurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DFU_PKT, velnovex, macStringToBytes(velnovex.gatt.getDevice().getAddress()), data);
            }
        }
        else
        {
            VelnovexLog.iLogError(TAG,"writeDFUPkt: Did not find velnovex device for the mac" + bytesToMacString(macAddress));
        }
    }
    public void writeDFUCtrl(byte[] macAddress, byte[] data)
    {
        velnoVexDevices velnovex = dfuVelnovex;
        // Same target rule as writeDFUPkt: the control-point write goes to dfuVelnovex whatever
        // macAddress holds.
        if ((velnovex != null) && (velnovex.gatt != null)) {
            if(usingGlobalWriteRequestQueue)
            {
                nonConcurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DFU_CTRL, velnovex, macStringToBytes(velnovex.gatt.getDevice().getAddress()), data);
            }
            else {
                concurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DFU_CTRL, velnovex, macStringToBytes(velnovex.gatt.getDevice().getAddress()), data);
            }
        }
        else
        {
            VelnovexLog.iLogError(TAG,"writeDFUCtrl: Did not find velnovex device for the mac " + bytesToMacString(macAddress));
        }
    }

    /**
     * False without an adapter as well as when Bluetooth is off.
     */
    public boolean isBluetoothEnabled()
    {
        if (mBluetoothAdapter == null) {
            return false;
        }

        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Holds the mBLEDevicesByAddress monitor throughout. The device map and the connect and discovery
     * queues are emptied, but globalWriteRequestQueue is kept; only globalWriteFlag is reset, and
     * only in global mode.
     */
    public void closeAllConnection()
    {
        synchronized (mBLEDevicesByAddress) {
            for(HashMap.Entry<String, velnoVexDevices>entry:mBLEDevicesByAddress.entrySet()) {
                velnoVexDevices velnovex =  entry.getValue();
                if(velnovex != null)
                {
                    VelnovexLog.iLogDebug(TAG, " Prepare disconnect device " + entry.getKey());

                    if (velnovex.gatt != null) {
                        VelnovexLog.iLogDebug(TAG, " Close GATT for mac: " + velnovex.device.getAddress());
                        velnovex.gatt.disconnect();
                        // Each GATT is disconnected and closed at once rather than posted as
                        // disconnect() does, because the entries are discarded right after.
                        gatt_close(velnovex.gatt);
                        velnovex.gatt = null;
                    }
                    else
                    {
                        VelnovexLog.iLogDebug(TAG, " Device is not connecte yet");
                    }
                }
            }

            mBLEDevicesByAddress.clear();
            clearPendingReqeustInQueue();
        }
    }

    /**
     * Posts closeAllConnection to mHandler, so it runs after work already posted there, such as
     * pending disconnects and connect attempts.
     */
    public void closeBLE()
    {
        VelnovexLog.iLogDebug(TAG, "closeBLE ....");
        mHandler.post(new Runnable() {
            public void run() {
                closeAllConnection(); } } );
    }

    /**
     * Only the top byte is used, as the network id compared in parseServiceData and
     * parseHelloMessage. Example: 0x2A001234 gives network id 0x2A.
     */
    public void setNetworkKey(int networkKey) {
        ble_device_network_key = networkKey;
    }

    public void initializeBLE()
    {
        // new Handler() binds to the calling thread's Looper and throws without one. Calling
        // initializeBLE again replaces mHandler and the adapter reference.
        mHandler = new Handler();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {

            VelnovexLog.iLogError(TAG, "Unable to obtain a BluetoothAdapter.");
        }
        else {

            boolean isEnabled = mBluetoothAdapter.isEnabled();


            if (isEnabled) {
                // delayInterval is set from the model only when the adapter is on at this moment;
                // otherwise it keeps its default.
                getDelayInterval();

                VelnovexLog.iLogDebug(TAG, "OK with BluetoothAdapter.");
            } else {
                VelnovexLog.iLogDebug(TAG, LogSeperator + " Enable Bluetooth 1 " + LogSeperator);
                // delegate is still null when the constructor calls this, so the callback can only
                // fire on later calls made after setDelegate.
                if (delegate != null) {
                    TryLooper();
                    delegate.bluetoothNotEnabled();
                }
            }
        }
    }

    /**
     * Uses the legacy startLeScan and stopLeScan pair with mLeScanCallback. Any Throwable is
     * caught and printed, and nothing is reported to the caller.
     */
    private void scanLeDevice(final boolean enable)
    {
        try {

            VelnovexLog.iLogDebug(TAG, LogSeperator + " scanLeDevice" + enable+ LogSeperator);

            if(mBluetoothAdapter != null )
            {
                boolean isEnabled = mBluetoothAdapter.isEnabled();

                if (!isEnabled) {
                    VelnovexLog.iLogDebug(TAG, LogSeperator + " Bluetooth adapter not on yet" + LogSeperator);
                    if(delegate != null)
                    {
                        TryLooper();
                        delegate.bluetoothNotEnabled();
                    }
                }
                else {
                    if (enable)
                    {
                        // mScanning is set before the platform call; startScanProcess checks it to
                        // avoid a second start.
                        mScanning = true;
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                    } else {
                        mScanning = false;
                        try {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                        catch (NullPointerException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * True when no entry has a GATT plus either the API or the DFU control characteristic. An
     * empty map also gives true.
     */
    private boolean notDeviceConnected()
    {
        synchronized (mBLEDevicesByAddress) {
            for (Map.Entry<String, velnoVexDevices> entry : mBLEDevicesByAddress.entrySet()) {
                velnoVexDevices item = entry.getValue();
                if (item != null && item.device != null && item.gatt != null
                        && (item.apiChar != null || item.dfuCtlChar != null)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Debug dump of every entry. The device and GATT lines are printed only when device is set.
     */
    private void printBLEDeviceList()
    {
        synchronized (mBLEDevicesByAddress) {
            VelnovexLog.iLogDebug(TAG, "-- printBLEDeviceList:  --");
            for (Map.Entry<String, velnoVexDevices> entry : mBLEDevicesByAddress.entrySet()) {
                velnoVexDevices item = entry.getValue();
                VelnovexLog.iLogDebug(TAG, " addr: " + entry.getKey());
                VelnovexLog.iLogDebug(TAG, " apiChar: " + item.apiChar);
                VelnovexLog.iLogDebug(TAG, " oadChar: " + item.oadChar);
                VelnovexLog.iLogDebug(TAG, " CtlChar: " + item.dfuCtlChar);
                VelnovexLog.iLogDebug(TAG, " PktChar: " + item.dfuPktChar);
                if (item.device != null) {
                    VelnovexLog.iLogDebug(TAG, " device: " + item.device);
                    VelnovexLog.iLogDebug(TAG, " gatt: " + item.gatt);
                } else {
                    VelnovexLog.iLogDebug(TAG, " device: == null");
                }
                VelnovexLog.iLogDebug(TAG, "---");
            }
        }
    }

    /**
     * Called by closeAllConnection under the mBLEDevicesByAddress monitor and by the adapter restart. It
     * does not take the pendingConnectQueue monitor.
     */
    private void clearPendingReqeustInQueue()
    {
        // Queued discovery and connect addresses are dropped without any delegate callback.
        pendingGattDiscoverQueue.clear();
        pendingConnectQueue.clear();
        pendingGattDiscover = false;
        pendingConnectionFlag = false;
        if (usingGlobalWriteRequestQueue) {
            globalWriteFlag = false;
        }
    }

    /**
     * Turns the adapter off, then after 1000 ms clears the queues and turns it back on. Does
     * nothing on the flagged model, without an adapter, or when Bluetooth is already off.
     */
    private void restartBluetoothAdapter()
    {
        if (!skipRestartBluetooth) {
            VelnovexLog.iLogError(TAG, "Restart Bluetooth Adapter");
            if (mBluetoothAdapter != null) {
                boolean isEnabled = mBluetoothAdapter.isEnabled();
                if (isEnabled) {
                    Log.d(TAG, LogSeperator + " Disable Bluetooth" + LogSeperator);
                    mBluetoothAdapter.disable();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, LogSeperator + " Enable Bluetooth " + LogSeperator);
                            clearPendingReqeustInQueue();
                            mBluetoothAdapter.enable();
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Per-device state, one entry per address in mBLEDevicesByAddress. lock guards the write slot, the
     * write queue and the pending-connect flag. The runnable posted by disconnect() clears gatt
     * and the characteristics under the object's monitor instead.
     */
    private class velnoVexDevices {
        /**
         * A ReentrantLock, so a thread that already holds it, such as connectVelnoVex calling
         * connectLEWithMacAddress, can take it again.
         */
        public final Lock lock = new ReentrantLock();

        public BluetoothDevice device;
        public BluetoothGatt gatt;
        public BluetoothGattCharacteristic apiChar;
        public BluetoothGattCharacteristic oadChar;
        public BluetoothGattCharacteristic dfuCtlChar;
        public BluetoothGattCharacteristic dfuPktChar;
        public BluetoothGattCharacteristic dfuVerChar;
        protected BluetoothGattDescriptor apiDescriptor;
        protected BluetoothGattDescriptor dfuDescriptor;

        /**
         * Filled by concurrentWriteOrBufferWrite and drained by checkPendingWriteBuffer in
         * per-device mode. Connected and disconnected events clear it.
         */
        public Queue<pendingWriteRequest> writeRequestQueue = new LinkedList<pendingWriteRequest>();
        /**
         * True while a per-device write has been issued and its completion callback has not
         * arrived yet.
         */
        public boolean pendingWriteFlag;
        /**
         * Set while a connect is queued or in flight. While set, connectVelnoVex ignores repeats
         * and onLeScan ignores this device's adverts. Cleared by discovery, disconnect, a failed
         * connect or the 8002 ms timeout.
         */
        public boolean pendingConnectionRequest = false;
    }

    /**
     * One buffered write. macAddrBytes is in reversed byte order; bytesToString turns it back into
     * the map key when the request is sent.
     */
    private class pendingWriteRequest{
        public byte[]  macAddrBytes;
        public byte[] dataBytes;
        public BLEWriteType writeType;
    }
    /**
     * Chooses which characteristic or descriptor velnovexWriteToAndroid writes, and with which
     * write type.
     */
    private enum BLEWriteType {
        WRITE_TYPE_API_DATA,
        WRITE_TYPE_FTOA_DATA,
        WRITE_TYPE_DESCRIPTOR,
        WRITE_TYPE_DFU_CTRL,
        WRITE_TYPE_DFU_PKT,
        WRITE_TYPE_DFU_DESCRIPTOR,
        WRITE_TYPE_API_DATA_NO_RESP,
    }

    private VelnovexServiceDelegate delegate;
    private DFUOperationDelegate bledelegate;
    /**
     * String forms of the service and characteristic UUIDs, parsed once into the UUID constants
     * below that discovery and processCharacteristicData match against.
     */
    public static String VELNOVEX_API_CHAR_UUID =  "F000F0C1-0451-4000-B000-000000000000";
    public static String VELNOVEX_OAD_CHAR_UUID =  "F000FFC2-0451-4000-B000-000000000000";
    public static String VELNOVEX_SERVICE_UUID =   "F000F0C0-0451-4000-B000-000000000000";
    /**
     * Compared with the 16-bit service_uuid field of service-data adverts in parseServiceData.
     */
    public static int VELNOVEX_SERVICE_UUID_16bit = 0xF0C0;
    public static String LogSeperator = "-----------------------";
    public static final UUID UUID_VELNOVEX_SERVICE = UUID.fromString(VELNOVEX_SERVICE_UUID);
    public static final UUID UUID_VELNOVEX_API_CALL = UUID.fromString(VELNOVEX_API_CHAR_UUID);
    public static final UUID UUID_VELNOVEX_OAD_SERV = UUID.fromString(VELNOVEX_OAD_CHAR_UUID);

    /**
     * DFU service and characteristic UUIDs, matched during discovery and when routing
     * notifications.
     */
    public static String dfuServiceUUIDString = "00001530-1212-EFDE-1523-785FEABCD123";
    public static String dfuControlPointCharacteristicUUIDString = "00001531-1212-EFDE-1523-785FEABCD123";
    public static String dfuPacketCharacteristicUUIDString = "00001532-1212-EFDE-1523-785FEABCD123";
    public static String dfuVersionCharacteritsicUUIDString = "00001534-1212-EFDE-1523-785FEABCD123";

    public static final UUID UUID_DFU_SERVICE = UUID.fromString(dfuServiceUUIDString);
    public static final UUID UUID_DFU_CTRL_CHAR = UUID.fromString(dfuControlPointCharacteristicUUIDString);
    public static final UUID UUID_DFU_PKT_CHAR = UUID.fromString(dfuPacketCharacteristicUUIDString);
    public static final UUID UUID_DFU_VER_CHAR = UUID.fromString(dfuVersionCharacteritsicUUIDString);

    /**
     * The 16-bit number getAssignedNumber must return for a characteristic's first descriptor
     * before notifications are enabled through that descriptor.
     */
    private static final int CLIENT_DESCRIPTOR      = 0x2902;
    private static final byte[] OP_CODE_START_DFU                    	= new byte[] { 0x01, 0x00 };
    private static final byte[] OP_CODE_INIT_DFU_PARAMS_START         	= new byte[] { 0x02, 0x00 };
    private static final byte[] OP_CODE_INIT_DFU_PARAMS_COMPLETE      	= new byte[] { 0x02, 0x01 };
    private static final byte[] OP_CODE_RECEIVE_FIRMWARE_IMAGE        	= new byte[] { 0x03 };
    private static final byte[] OP_CODE_VALIDATE						= new byte[] { 0x04 };
    private static final byte[] OP_CODE_ACTIVATE_AND_RESET				= new byte[] { 0x05 };
    private static final byte[] OP_CODE_RESET                         	= new byte[] { 0x06 };
    private static final byte[] OP_CODE_PACKET_RECEIPT_NOTIF_REQ 		= new byte[] { 0x08, 0x00, 0x00 };
    private static final int OP_CODE_START_DFU_KEY                    	= 0x01;
    private static final int OP_CODE_INIT_DFU_PARAMS_KEY			  	= 0x02;
    private static final int OP_CODE_RECEIVE_FIRMWARE_IMAGE_KEY		  	= 0x03;
    private static final int OP_CODE_VALIDATE_KEY						= 0x04;
    private static final int OP_CODE_ACTIVATE_AND_RESET_KEY				= 0x05;
    private static final int OP_CODE_RESET_KEY						  	= 0x06;
    private static final int OP_CODE_PACKET_RECEIPT_NOTIF_REQ_KEY		= 0x08;
    private static final int OP_CODE_RESPONSE_CODE_KEY                  = 0x10;
    private static final int OP_CODE_PACKET_RECEIPT_NOTIF_KEY			= 0x11;

    public static final int DFU_STATUS_SUCCESS                          = 1;
    public static final int DFU_STATUS_INVALID_STATE                	= 2;
    public static final int DFU_STATUS_NOT_SUPPORTED                	= 3;
    public static final int DFU_STATUS_DATA_SIZE_EXCEEDS_LIMIT          = 4;
    public static final int DFU_STATUS_CRC_ERROR                      = 5;
    public static final int DFU_STATUS_OPERATION_FAILED              = 6;

    public static boolean VELNOVEX_BLE_SCAN_SKIP_NAME_CHECK = true;
    private velnoVexDevices dfuVelnovex;
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;

    /**
     * Always true, so connectGatt always receives mGattCallback.
     */
    final private boolean runGATTCallOnUIThread = true;
    /**
     * Non-null while a global-mode write waits for its callback; its TimerTask fires after 5 s.
     * Cancelled by the write callbacks, by a failed write and by the timeout itself.
     */
    private Timer onWriteCallBackTimer;
    /**
     * Global-mode buffer in arrival order across all devices, read and changed under the
     * pendingWriteLock monitor.
     */
    private Queue<pendingWriteRequest> globalWriteRequestQueue = new LinkedList<pendingWriteRequest>();
    private Lock pendingWriteLock = new ReentrantLock();
    /**
     * True while the one global write slot is taken. Set just before issuing; cleared by
     * checkPendingWriteBuffer, a failed write, the watchdog or clearPendingReqeustInQueue.
     */
    private boolean globalWriteFlag = false;

    /**
     * Key set by setDFURandomKey and compared with the key carried in DFU adverts.
     */
    private int dfuKey = 0;
    private boolean skipRestartBluetooth = false;
    private int ble_device_network_key;

    /**
     * Device that received the latest global-mode write; null at start and after a device-switch
     * pause.
     */
    static velnoVexDevices last_velnovex = null;
    /**
     * Consecutive global-mode writes to last_velnovex. Reset by a device switch, and delayInterval
     * ms after the queue empties.
     */
    static int bleWriteBlockCount = 0;
    /**
     * Pause in ms before the global queue moves on to another device; getDelayInterval changes it
     * for two models.
     */
    static int delayInterval = 800;

    /**
     * Polls switchConcurrent every 50 ms until the global queue has drained.
     */
    Runnable checkGlobalQueue = new Runnable() {
        @Override
        public void run() {
            VelnovexLog.iLogWarn(TAG, "Pending write, switch Concurrency later");
            switchConcurrent();
        }
    };
    /**
     * Last concurrency request taken by enableConcurrencyTransmission; a repeated true while it is
     * already true is only logged.
     */
    private boolean pendingCapacity = false;

    /**
     * True while a discoverServices call is outstanding; cleared at the end of
     * onServicesDiscovered.
     */
    private boolean pendingGattDiscover;
    /**
     * True while a connect runs; connectVelnoVex queues new requests while it is set.
     */
    private boolean pendingConnectionFlag;
    private int retryConnectCount = 0;

    /**
     * Fields pulled from a hello, heartbeat or service-data advert and passed to
     * didDiscoverVelnovex. For service data, model_num carries the routing_entry_amount field.
     */
    private class velnoVexHelloMessage{
        public int model_num;
        public int status = 0;
        public int firmware_ver = 0;
    }
    /**
     * Runs for each advert while scanning. The record is walked as length-type-data structures. A
     * hello structure registers the device and reports it; other manufacturer data may update
     * RSSI, firmware versions or DFU state.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {
                    int deviceType = device.getType();

                    String devName = device.getName();

                    // VELNOVEX_BLE_SCAN_SKIP_NAME_CHECK is true by default, so every advertiser is
                    // parsed. The name filter applies only when it is set to false.
                    if (VELNOVEX_BLE_SCAN_SKIP_NAME_CHECK || ((devName != null) && (devName.contains("Nrdic") || devName.contains("velnoVex") || devName.contains("iDfu"))))
                    {
                        // A device reported as classic or dual-mode is flagged to the delegate and
                        // its record is logged, but parsing continues.
                        if (deviceType != BluetoothDevice.DEVICE_TYPE_UNKNOWN && deviceType != BluetoothDevice.DEVICE_TYPE_LE) {
                            VelnovexLog.iLogError(TAG, devName + " is recognized as wrong type " + deviceType);
                            delegate.bluetoothStackError();
                            printScanRecard(scanRecord);
                        }
                        String devMacAddr = device.getAddress();
                        // Null on a first sighting; an entry is created only when a structure
                        // below matches.
                        velnoVexDevices newDevice  = mBLEDevicesByAddress.get(devMacAddr);

                        if((newDevice != null) && newDevice.pendingConnectionRequest )
                        {
                            Log.e(TAG, " Pending BLE connection request already of " + devMacAddr);
                            return; }

                        // i points at a length byte, and the length counts the type byte plus the
                        // data. Example: bytes 02 01 06 03 FF ... give a structure at 0 with one
                        // data byte; i then becomes 2 and the loop's ++i lands on the next length
                        // byte at 3.
                        for (int i = 0; i < scanRecord.length; ++i)
                        {
                            // & 0xff reads the length as 0 to 255 instead of a negative byte.
                            int optinLength = scanRecord[i] & 0xff;
                            if (i + 1 >= scanRecord.length)
                            {
                                break;
                            }
                            byte optionType = scanRecord[i + 1];
                            byte[] optionData = new byte[1];
                            // Data runs from after the type byte to the end of the structure, cut
                            // at the end of the record. A length of 0 puts the start past the end,
                            // copyOfRange throws, and optionData keeps its 1-byte default.
                            try {
                                optionData = Arrays.copyOfRange(scanRecord, i +2, Math.min(i +optinLength +1, scanRecord.length));
                            } catch (IllegalArgumentException e) {
                                VelnovexLog.iLogDebug(TAG,"Just caught an IllegalArgumentException, scanRecord.length = " +
                                        scanRecord.length + "i = " + i + "optinLength = " + optinLength);
                            }

                            velnoVexHelloMessage newMsg = null;
                            // Manufacturer data is tried as a hello or heartbeat, service data as
                            // the service-data hello; other types give no message.
                            if (optionType == (byte) 0xff) {
                                newMsg = parseHelloMessage(optionData);
                            } else if (optionType == 0x16) {
                                newMsg = parseServiceData(optionData);
                            }

                            if (newMsg != null) {
                                VelnovexLog.iLogDebug(TAG, " Receive Hello Message from MAC address " + devMacAddr);
                                if (newDevice == null) {
                                    newDevice = new velnoVexDevices();
                                    newDevice.device = device;
                                }
                                // Stores a new entry, or puts the existing object back unchanged.
                                synchronized (mBLEDevicesByAddress)
                                {
                                    mBLEDevicesByAddress.put(devMacAddr,newDevice);
                                }

                                // A nameless device gets a prefix chosen by model_num plus the
                                // last three address bytes. macStringToBytes stores the address
                                // reversed, so indexes 2, 1, 0 give those octets in written order.
                                // Example: AA:BB:CC:DD:EE:FF with a model other than 0x41 becomes
                                // "velnoVexDDEEFF".
                                if((devName == null) || (devName.equals("")))
                                {
                                    if (newMsg.model_num == 0x41) {
                                        devName = "Nrdic";
                                    } else {
                                        devName = "velnoVex";
                                    }
                                    byte[] addrByte = macStringToBytes(devMacAddr);
                                    StringBuilder stringBuilder = new StringBuilder();
                                    stringBuilder.append(String.format("%02X%02X%02X", addrByte[2], addrByte[1], addrByte[0]));
                                    devName = devName + stringBuilder.toString();
                                    VelnovexLog.iLogInfo(TAG, " build devName as " + devName);
                                }
                                TryLooper();
                                delegate.didDiscoverVelnovex(macStringToBytes(devMacAddr), devName, rssi, newMsg.status, newMsg.model_num,newMsg.firmware_ver);
                            } else if (optionType == (byte) 0xff) {
                                VelnovexDef.velnoVex_adv_heart_beat_t otherBroadcastMsg = new VelnovexDef.velnoVex_adv_heart_beat_t(optionData);
                                try {
                                    int velnovexID = otherBroadcastMsg.velnovex_id.get();
                                    if (velnovexID == VelnovexDef.VELNOVEX_COMPANY_ID) {
                                        delegate.updateRSSIValue(macStringToBytes(devMacAddr), rssi);
                                    }
                                }
                                catch (IndexOutOfBoundsException e)
                                {
                                    e.printStackTrace();
                                }
                            }


                            final VelnovexDef.velnoVex_adv_heart_beat_t heartBeat = new VelnovexDef.velnoVex_adv_heart_beat_t();

                            // The size check keeps short records from being parsed as heartbeats.
                            // A match passes the firmware versions to VelnovexFTOA without any
                            // network-id check.
                            if ((optionData.length >= heartBeat.size())) {

                                final VelnovexDef.velnoVex_adv_heart_beat_t heartBeatParsed  = new VelnovexDef.velnoVex_adv_heart_beat_t(optionData);
                                final int velnovexID                   = heartBeatParsed.velnovex_id.get();
                                final int msgType                   = heartBeatParsed.msg_type.get();
                                if ((velnovexID == VelnovexDef.VELNOVEX_COMPANY_ID) && (msgType == VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_ROUTE_HEART_BEAT.getValue())) {
                                    VelnovexFTOA.sharedManager().didRecvFirmwareVersion(macStringToBytes(devMacAddr),
                                            heartBeatParsed.firmware_ver.get(),
                                            heartBeatParsed.bootload_ver.get(),
                                            heartBeatParsed.ble_stack_ver.get());
                                }
                            }

                            // check if it is DFU mode advertisement data
                            if (optionType == (byte) 0xff)
                            {
                                new VelnovexDef.velnovex_dfu_manufacture_data_t();
                                final VelnovexDef.velnovex_dfu_manufacture_data_t receivedData = new VelnovexDef.velnovex_dfu_manufacture_data_t(optionData);
                                try {
                                    // Checked only when bledelegate is set. A match registers the
                                    // device so it can be connected later.
                                    if ((receivedData.company_id.get() == 0x0059) && bledelegate != null) {
                                        byte[] mac = VelnovexDef.Unsigned8ArrayToBytes(receivedData.mac_address);
                                        byte[] key = VelnovexDef.Unsigned8ArrayToBytes(receivedData.randomkey8);
                                        // Little-endian assembly of the first four key bytes.
                                        // Example: 78 56 34 12 gives 0x12345678.
                                        int recvKey = (VelnovexSDK.byte2Unsigned(key[0]) + (VelnovexSDK.byte2Unsigned(key[1]) << 8) + (VelnovexSDK.byte2Unsigned(key[2]) << 16) + (VelnovexSDK.byte2Unsigned(key[3]) << 24));

                                        if (newDevice == null) {
                                            newDevice = new velnoVexDevices();
                                            newDevice.device = device;
                                        }

                                        synchronized (mBLEDevicesByAddress)
                                        {
                                            mBLEDevicesByAddress.put(devMacAddr,newDevice);
                                        }

                                        VelnovexLog.iLogDebug("DFU", " Save devcie for MAC address " + devMacAddr + " recvKey " + recvKey + " dfuKey = " + dfuKey);
                                        // Besides dfuKey, one other key value is accepted; a key
                                        // matching neither is logged and ignored.
                                        if (recvKey == dfuKey || recvKey == 0) {

                                            bledelegate.didDiscoverFWVersion(mac,
                                                    receivedData.model_num.get(),
                                                    receivedData.app_ver.get(),
                                                    receivedData.bootloader_ver.get(),
                                                    receivedData.ble_stack_ver.get(),macStringToBytes(devMacAddr));
                                        } else {
                                            VelnovexLog.iLogDebug("DFU", "recv dfu key not for me, my key = " + dfuKey);
                                        }
                                    }
                                }
                                catch (IndexOutOfBoundsException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            // Moves to the last byte of this structure so the loop's ++i reaches
                            // the next length byte. A zero next length marks padding and ends the
                            // walk.
                            i = i + optinLength;
                            if (((i + 1) >= scanRecord.length) || (scanRecord[i+1] == 0))
                            {
                                break;
                            }
                        }
                    }
                }
            };
    /**
     * Handles every GATT opened by connectLEWithMacAddress. Delegate calls here are preceded by
     * TryLooper, which prepares a Looper on the callback thread if it has none.
     */
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    BluetoothDevice device = gatt.getDevice();
                    String addr = device.getAddress();
                    byte[] macAddr = macStringToBytes(addr);

                    VelnovexLog.iLogDebug(TAG, LogSeperator + " mGattCallback " + LogSeperator);

                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // A connected state with an error status is torn down at once: the GATT is
                        // closed, disconnect() posts its cleanup, and the connect flag is dropped.
                        if (status != BluetoothGatt.GATT_SUCCESS)
                        {
                            VelnovexLog.iLogError(TAG, " Connection error status = " + status);
                            gatt.disconnect();
                            gatt_close(gatt);
                            // Only status 133 is reported to the delegate as a disconnect; other
                            // error codes are just logged.
                            if (status == 133) {
                                VelnovexLog.iLogWarn(TAG, " [0 fail] Steps mac " + addr + " Failed to GATT server " + gatt.toString());
                                delegate.didDisConnectVelnovex(macAddr, status);
                            }
                            else
                            {
                                VelnovexLog.iLogError(TAG, " Disconnect for error status = " + status);
                            }
                            // disconnect() clears the connect flag and posts the GATT cleanup;
                            // clearVelnovexConnectFlag clears the same flag again under the map
                            // monitor.
                            disconnect(addr);
                            clearVelnovexConnectFlag(addr);
                        }
                        else {
                            //handle the normal case
                            velnoVexDevices velnovex = mBLEDevicesByAddress.get(addr);
                            // A connection for an address never seen in a scan still gets an entry
                            // holding this GATT.
                            if (velnovex == null) {
                                velnovex = new velnoVexDevices();
                                velnovex.device = device;
                                velnovex.gatt = gatt;
                            } else if (velnovex.gatt != null) {
                                VelnovexLog.iLogError(TAG, " Duplicated discover ?");
                                for (BluetoothDevice dev : mBluetoothAdapter.getBondedDevices()) {
                                    VelnovexLog.iLogError(TAG, " dev = " + dev.toString());
                                }
                            }
                            else
                            {
                                velnovex.gatt = gatt;
                            }

                            synchronized (mBLEDevicesByAddress)
                            {
                                mBLEDevicesByAddress.put(addr,velnovex);
                            }
                            // initialize pending write flag
                            velnovex.lock.lock();
                            // A new connection starts with no write in flight and an empty
                            // per-device queue, dropping anything left from an earlier link.
                            velnovex.pendingWriteFlag = false;
                            velnovex.writeRequestQueue.clear();
                            velnovex.lock.unlock();

                            VelnovexLog.iLogInfo(TAG, " [1] Steps mac " + addr + " Connected to GATT server " + gatt.toString() + " device = " + gatt.getDevice().toString());
                            // With queueing on, only one discovery runs at a time;
                            // tryPendingGattDiscoverQueue picks up the waiting address later.
                            if (queueingGattDiscover && (pendingGattDiscover || (pendingGattDiscoverQueue.size() > 0))) {
                                VelnovexLog.iLogInfo(TAG, " [2wait] Steps mac " + addr + " Save to pendingGattDiscoverQueue :" + gatt.toString());
                                pendingGattDiscoverQueue.add(addr);
                            } else {
                                pendingGattDiscover = true;
                                VelnovexLog.iLogInfo(TAG, " [2] Steps mac " + addr + " discoverServices :" + gatt.toString());
                                gatt.discoverServices();
                                TryLooper();
                                // Devices named "velnovexDfu" are not announced through
                                // didConnectVelnovex.
                                if (!isPeripheralVelnovexDFUDevice(gatt))
                                    delegate.didConnectVelnovex(macAddr);
                            }
                        }
                        // Runs after both success and error. The connect slot is freed and the
                        // next queued address starts connecting without waiting for this device's
                        // discovery.
                        synchronized (pendingConnectQueue)
                        {
                            pendingConnectionFlag = false;
                            tryPendingConnectRequestQueue();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                        // The GATT is closed here at once; disconnect() then posts its own
                        // cleanup, which clears gatt on mHandler.
                        VelnovexLog.iLogWarn(TAG, "[0disc] Steps mac " + addr + " Disconnected from GATT server. Status = " + status);
                        {
                            gatt.disconnect();
                            //added the complete gatt close
                            gatt_close(gatt);

                            disconnect(addr);
                            // The entry is kept but stripped of its characteristics, so
                            // isVelnovexConnected and notDeviceConnected report it as unconnected at
                            // once. disconnect() above clears gatt later on mHandler.
                            velnoVexDevices velnovex = mBLEDevicesByAddress.get(addr);
                            if (velnovex != null) {
                                velnovex.lock.lock();
                                velnovex.apiChar = null;
                                velnovex.oadChar = null;
                                velnovex.dfuCtlChar = null;
                                velnovex.dfuPktChar = null;
                                velnovex.dfuVerChar = null;
                                velnovex.pendingConnectionRequest = false;
                                velnovex.lock.unlock();
                                synchronized (mBLEDevicesByAddress)
                                {
                                    mBLEDevicesByAddress.put(addr,velnovex);
                                }
                            }
                            TryLooper();
                            // The delegate hears of the disconnect before this device's buffered
                            // writes are dropped below.
                            delegate.didDisConnectVelnovex(macAddr, status);
                            if (status == 257)
                            {
                                Log.d(TAG, LogSeperator + " unknown error 257" + LogSeperator);
                            }

                            // drop all pending writes of this device
                            if (velnovex != null) {
                                // Per-device writes still buffered for this device are discarded
                                // without callbacks. Global-queue entries for it stay queued and
                                // are tried later.
                                velnovex.lock.lock();
                                velnovex.pendingWriteFlag = false;
                                velnovex.writeRequestQueue.clear();
                                velnovex.lock.unlock();
                            }
                            if(usingGlobalWriteRequestQueue)
                            {
                                synchronized (pendingWriteLock)
                                {

                                }
                            }
                            // Frees the connect slot so the next queued address can connect.
                            synchronized (pendingConnectQueue)
                            {
                                pendingConnectionFlag = false;
                                tryPendingConnectRequestQueue();
                            }
                            if (bledelegate != null) {
                                bledelegate.onDeviceDisconnected(macAddr);
                            }
                        }
                    }
                    else {
                        VelnovexLog.iLogInfo(TAG, "onConnectionStateChange status = " + newState);
                    }
                }

                // Descriptor writes come from the notification-enable step after discovery. The
                // status is not checked: the watchdog is stopped and the next buffered write is
                // sent.
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    VelnovexLog.iLogInfo(TAG, " setClientConfig onDescriptorWrite status " + status);

                    if(usingGlobalWriteRequestQueue) {
                        synchronized (pendingWriteLock) {
                            if (onWriteCallBackTimer != null) {
                                onWriteCallBackTimer.cancel();
                                onWriteCallBackTimer = null;
                                VelnovexLog.iLogInfo(TAG, " cancel onWriteCallBackTimer ");
                            }
                        }
                    }

                    checkPendingWriteBuffer(gatt);
                }

                // Picks out the API and OAD characteristics of the main service and the DFU
                // characteristics, enables their notifications through queued descriptor writes,
                // and stores them in the map entry. The device is disconnected when none of the
                // required ones is found.
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        VelnovexLog.iLogInfo(TAG, "onServicesDiscovered Success " + gatt.toString());

                        if(gatt != null) {
                            List<BluetoothGattService> servicesList = gatt.getServices();
                            boolean foundService = false;
                            boolean foundCharacteristics = false;
                            BluetoothDevice device = gatt.getDevice();
                            final String addr = device.getAddress();
                            byte[] macAddr = macStringToBytes(addr);

                            VelnovexLog.iLogInfo(TAG, " servicesList.size " + servicesList.size());

                            velnoVexDevices newiLumiDevice = mBLEDevicesByAddress.get(addr);
                            VelnovexLog.iLogInfo(TAG, " [3] Steps mac " + addr + " find velnoVex Service UUID for mac " + addr);

                            // Discovery for an unregistered address creates an entry, and an entry
                            // without a GATT adopts this one.
                            if (newiLumiDevice == null) {
                                newiLumiDevice = new velnoVexDevices();
                                VelnovexLog.iLogError(TAG, " Not found in the list " + addr);
                                newiLumiDevice.gatt = gatt;
                                newiLumiDevice.device = device;
                            } else if (newiLumiDevice.gatt == null) {
                                newiLumiDevice.gatt = gatt;
                            }

                            // Each service is checked against both the main service UUID and the
                            // DFU service UUID.
                            for (BluetoothGattService service : servicesList) {
                                final List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                                if (UUID_VELNOVEX_SERVICE.equals(service.getUuid())) {
                                    foundService = true;
                                    for (BluetoothGattCharacteristic item : chars) {
                                        if (UUID_VELNOVEX_API_CALL.equals(item.getUuid())) {
                                            // Enables notifications on the local side only; the
                                            // device sends them once its client configuration
                                            // descriptor is written below.
                                            gatt.setCharacteristicNotification(item, true);
                                            newiLumiDevice.apiChar = item;
                                            VelnovexLog.iLogWarn(TAG, "found UUID_VELNOVEX_API_CALL");
                                            foundCharacteristics = true;
                                            List<BluetoothGattDescriptor> ListDescriptor = item.getDescriptors();
                                            // Only the first descriptor is checked. A
                                            // characteristic without descriptors makes get(0)
                                            // throw IndexOutOfBoundsException.
                                            BluetoothGattDescriptor tempDescriptor = ListDescriptor.get(0);
                                            int tempID = getAssignedNumber(tempDescriptor.getUuid());
                                            if (tempID == CLIENT_DESCRIPTOR){
                                                newiLumiDevice.lock.lock();
                                                if (UUID_VELNOVEX_SERVICE.equals(service.getUuid()))
                                                {
                                                    newiLumiDevice.apiDescriptor = tempDescriptor;
                                                }
                                                else if (UUID_VELNOVEX_SERVICE.equals(service.getUuid()))
                                                {
                                                    newiLumiDevice.dfuDescriptor = tempDescriptor;
                                                }
                                                // A found API descriptor counts as a complete
                                                // connection, so the 8002 ms connect timeout finds
                                                // the flag clear and does nothing.
                                                newiLumiDevice.pendingConnectionRequest = false;
                                                newiLumiDevice.lock.unlock();

                                                // Indication wins when both properties are set. With
                                                // neither, the value stays two zero bytes, which
                                                // enables neither.
                                                final int properties = item.getProperties();
                                                byte[] notif_indication_type = new byte[2];
                                                if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)  {
                                                    notif_indication_type = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                                                }
                                                else if((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                                                {
                                                    notif_indication_type = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                                                }
                                                // The descriptor write goes through the same
                                                // buffering as data writes, so it is serialized with
                                                // them.
                                                if(usingGlobalWriteRequestQueue)
                                                {
                                                    nonConcurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DESCRIPTOR, newiLumiDevice, macAddr, notif_indication_type);
                                                }
                                                else
                                                {
                                                    concurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DESCRIPTOR, newiLumiDevice, macAddr, notif_indication_type);
                                                }

                                                VelnovexLog.iLogWarn(TAG, " apiDescriptor = " + tempDescriptor.getUuid().toString() + " notif/indicat type " + notif_indication_type);
                                            }

                                        } else if (UUID_VELNOVEX_OAD_SERV.equals(item.getUuid())) {
                                            // The OAD characteristic has notifications enabled
                                            // locally only; no descriptor write is queued for it.
                                            gatt.setCharacteristicNotification(item, true);
                                            newiLumiDevice.oadChar = item;
                                            newiLumiDevice.oadChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                            VelnovexLog.iLogWarn(TAG, "found UUID_VELNOVEX_OAD_SERV ");
                                        }
                                    }
                                }
                                if (UUID_DFU_SERVICE.equals(service.getUuid())) {
                                    foundService = true;
                                    VelnovexLog.iLogWarn(TAG, "found DFU Service, gatt = " + newiLumiDevice.gatt + " pktchar " + newiLumiDevice.dfuPktChar + " Ctlchar" + newiLumiDevice.dfuCtlChar);

                                    // A repeated discovery of an already complete DFU device stops
                                    // here, before the map update, the delegate callback and the
                                    // discovery-queue step at the end.
                                    if (newiLumiDevice.gatt != null && newiLumiDevice.dfuPktChar != null && newiLumiDevice.dfuCtlChar != null) {
                                        VelnovexLog.iLogWarn(TAG, "already found DFU service and char, skip");
                                        return;
                                    }
                                    // The control point drives completion. It clears the connect
                                    // flag and, if its first descriptor is the client descriptor,
                                    // queues the enable write and sets dfuVelnovex.
                                    for (BluetoothGattCharacteristic item : chars) {
                                        VelnovexLog.iLogWarn(TAG, " find DFU characteristics uuid " + item.getUuid());
                                        if (UUID_DFU_CTRL_CHAR.equals(item.getUuid())) {
                                            foundCharacteristics = true;
                                            newiLumiDevice.dfuCtlChar = item;
                                            newiLumiDevice.lock.lock();
                                            newiLumiDevice.pendingConnectionRequest = false;
                                            newiLumiDevice.lock.unlock();
                                            gatt.setCharacteristicNotification(item, true);
                                            List<BluetoothGattDescriptor> ListDescriptor = item.getDescriptors();
                                            BluetoothGattDescriptor tempDescriptor = ListDescriptor.get(0);
                                            int tempID = getAssignedNumber(tempDescriptor.getUuid());
                                            if (tempID == CLIENT_DESCRIPTOR) {
                                                newiLumiDevice.dfuDescriptor = tempDescriptor;

                                                final int properties = item.getProperties();

                                                byte[] notif_indication_type = new byte[2];
                                                if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                                    notif_indication_type = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                                                } else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                                    notif_indication_type = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                                                }
                                                if(usingGlobalWriteRequestQueue)
                                                {
                                                    nonConcurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DFU_DESCRIPTOR, newiLumiDevice, macAddr, notif_indication_type);
                                                }
                                                else
                                                {
                                                    concurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DFU_DESCRIPTOR, newiLumiDevice, macAddr, notif_indication_type);
                                                }

                                                VelnovexLog.iLogWarn(TAG, " dfuDescriptor = " + tempDescriptor.getUuid().toString());
                                                // dfuVelnovex is the only target of writeDFUPkt and
                                                // writeDFUCtrl. It is set only once the control
                                                // point's client descriptor has been found.
                                                dfuVelnovex = newiLumiDevice;
                                            }
                                        } else if (UUID_DFU_PKT_CHAR.equals(item.getUuid())) {
                                            newiLumiDevice.dfuPktChar = item;
                                        } else if (UUID_DFU_VER_CHAR.equals(item.getUuid())) {
                                            newiLumiDevice.dfuVerChar = item;
                                        }
                                    }
                                    // Called for each DFU service found unless the return above
                                    // was taken, even if the control point was missing.
                                    if(bledelegate != null) {
                                        bledelegate.onDeviceConnectedWithVersion();
                                    }
                                }
                            }
                            // Stores the entry with the characteristics found above.
                            synchronized (mBLEDevicesByAddress)
                            {
                                mBLEDevicesByAddress.put(addr,newiLumiDevice);
                            }
                            TryLooper();
                            // Reported even when the check below then disconnects the device.
                            delegate.didDiscoverServiceCharacteristics(macAddr);
                            // foundCharacteristics is set only by the API characteristic or the
                            // DFU control point; the OAD characteristic alone is not enough.
                            if(!foundService || !foundCharacteristics) {
                                VelnovexLog.iLogWarn(TAG, " [4] Steps mac " + addr + " did not find service, disconnect");
                                disconnect(addr);
                            }

                        }
                    }
                    else {
                        VelnovexLog.iLogError(TAG,"[4fail] Steps mac "  + gatt.getDevice().getAddress() + " onServicesDiscovered Error status " + status + " try to disconnect and rediscovery?");

                        String addr = gatt.getDevice().getAddress();
                        disconnect(addr);
                    }

                    // Reached after success and failure alike, so one failed discovery does not
                    // hold up those waiting.
                    pendingGattDiscover = false;
                    tryPendingGattDiscoverQueue();
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {

                }



                // Every notification and indication goes to processCharacteristicData, which
                // routes it by characteristic UUID.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    processCharacteristicData(gatt, characteristic);
                }

                // A failed status is reported to the delegate, but the queue still moves on: the
                // watchdog is cancelled and the next buffered write is sent.
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  final BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    final byte[] data = characteristic.getValue();
                    if(status != BluetoothGatt.GATT_SUCCESS)
                    {
                        byte[] macAddr = getMacAddrFromGatt(gatt);
                        TryLooper();
                        delegate.didWriteValueError(macAddr);
                        VelnovexLog.iLogError(TAG,"onCharacteristicWrite error: " + status);
                    }
                    VelnovexLog.iLogDebug(TAG, "onCharacteristicWrite value: " + bytesToString(data));

                    if(usingGlobalWriteRequestQueue) {
                        synchronized (pendingWriteLock) {
                            if (onWriteCallBackTimer != null) {
                                onWriteCallBackTimer.cancel();
                                onWriteCallBackTimer = null;
                                VelnovexLog.iLogInfo(TAG, " cancel onWriteCallBackTimer ");
                            }
                        }
                    }
                    checkPendingWriteBuffer(gatt);
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    super.onReadRemoteRssi(gatt, rssi, status);

                    Log.d("TORCH", "Did read RSSI: " + gatt.getDevice().getAddress());

                    // Results of readRSSIForMac arrive here asynchronously and go to VelnovexSDK's
                    // rssiDelegate.
                    if (VelnovexSDK.sharedManager().rssiDelegate != null) {
                        VelnovexSDK.sharedManager().rssiDelegate.didUpdateRSSI(macStringToBytes(gatt.getDevice().getAddress()), rssi);
                    }
                }
            };

    /**
     * Delegates to VelnovexSDK.bytesToString; used for logs and to rebuild map keys from reversed
     * address bytes.
     */
    public static String bytesToString(byte[] mac) {
        return VelnovexSDK.bytesToString(mac);
    }

    /**
     * mBLEDevicesByAddress is keyed by BluetoothDevice.getAddress(), so byte-array lookups only succeed
     * when this produces that same string from the reversed bytes.
     */
    private String bytesToMacString(byte[] mac) {
        return VelnovexSDK.bytesToString(mac);
    }

    /**
     * Parses six colon-separated hex octets into an array in reverse order. Example:
     * AA:BB:CC:DD:EE:FF gives FF EE DD CC BB AA. Fewer than six parts throw
     * ArrayIndexOutOfBoundsException, and a non-hex part throws NumberFormatException.
     */
    private byte[] macStringToBytes(String macAddress) {
        String [] macAddressParts = macAddress.split(":");

        // convert hex string to byte values
        byte[] macAddressBytes = new byte[6];
        for(int i = 0; i < 6; i++){
            Integer hex = Integer.parseInt(macAddressParts[i], 16);
            macAddressBytes[5-i] = (byte) hex.intValue();
        }
        return macAddressBytes;
    }

    /**
     * Builds a hello message from a service-data structure whose 16-bit UUID matches
     * VELNOVEX_SERVICE_UUID_16bit. Returns null for other UUIDs, for a filtered network, or when a
     * field read runs past the data.
     */
    private velnoVexHelloMessage parseServiceData(byte[] data)
    {
        velnoVexHelloMessage newMsg = null;
        VelnovexDef.velnoVex_scanresp_servicedata_t helloMsg = new VelnovexDef.velnoVex_scanresp_servicedata_t();
        try {
            helloMsg = new VelnovexDef.velnoVex_scanresp_servicedata_t(data);
            final int service_uuid = helloMsg.service_uuid.get();
            if (service_uuid == VELNOVEX_SERVICE_UUID_16bit)
            {
                // The network filter applies only to records over 12 bytes with firmware_ver of at
                // least 0x0146; shorter records pass unfiltered.
                if (data.length > 12 && helloMsg.firmware_ver.get() >= 0x0146) {
                    // Example: ble_device_network_key 0x2A000000 gives my_network_id 0x2A, so a
                    // record with network id 0x2A or 0xCC is accepted and any other is rejected.
                    int my_network_id = ((ble_device_network_key >> 24) & 0xff);
                    int recv_network_id = helloMsg.network_id.get();
                    if (recv_network_id != my_network_id && recv_network_id != 0xCC)
                    {
                        return newMsg;
                    }
                }
                newMsg = new velnoVexHelloMessage();
                newMsg.status       = helloMsg.status.get();
                newMsg.model_num    = helloMsg.routing_entry_amount.get();
                // Records of 12 bytes or fewer report firmware_ver 0.
                newMsg.firmware_ver = data.length > 12 ? helloMsg.firmware_ver.get() : 0;
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
            newMsg = null;
        }
        return newMsg;
    }
    /**
     * Decodes manufacturer data. Records shorter than the hello struct, or with another company
     * id, give null. A mac-address hello is accepted for any network, a heartbeat only for this
     * network id or 0xCC.
     */
    private velnoVexHelloMessage parseHelloMessage(byte[] data)
    {
        velnoVexHelloMessage newMsg = null;
        VelnovexDef.velnoVex_adv_hello_mac_addr_t helloMsg = new VelnovexDef.velnoVex_adv_hello_mac_addr_t();
        if (data.length >= helloMsg.size())
        {
            VelnovexDef.velnoVex_adv_hello_mac_addr_t parsedHelloMsg  = new VelnovexDef.velnoVex_adv_hello_mac_addr_t(data);
            int velnovexID = parsedHelloMsg.velnovex_id.get();
            int msgType = parsedHelloMsg.msg_type.get();
            if (velnovexID == VelnovexDef.VELNOVEX_COMPANY_ID) {
                if (msgType == VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_MAC_ADDR.getValue())
                {
                    VelnovexLog.iLogWarn(TAG,
                            " Found mac hello message ");
                    newMsg = new velnoVexHelloMessage();
                    newMsg.status       = parsedHelloMsg.status.get();
                    newMsg.model_num    = parsedHelloMsg.model_num.get();
                }
                else if (msgType == VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_ROUTE_HEART_BEAT.getValue())
                {
                    VelnovexLog.iLogWarn(TAG,
                            " Found heartbeat message ");
                    final VelnovexDef.velnoVex_adv_heart_beat_t heartBeat = new VelnovexDef.velnoVex_adv_heart_beat_t();
                    final VelnovexDef.velnoVex_adv_heart_beat_t heartBeatParsed  = new VelnovexDef.velnoVex_adv_heart_beat_t(data);
                    // accept only our own network id or the broadcast id 0xCC
                    int my_network_id = ((ble_device_network_key >> 24) & 0xff);
                    int recv_network_id = heartBeatParsed.network_id.get();
                    if (recv_network_id == my_network_id || recv_network_id == 0xCC)
                    {
                        newMsg = new velnoVexHelloMessage();
                        newMsg.status       = heartBeatParsed.status.get();
                        newMsg.model_num    = heartBeatParsed.model_num.get();
                    }
                }


            }
        }
        return newMsg;
    }
    /**
     * Logs each structure of a scan record with a type name; onLeScan uses it when a device
     * reports an unexpected type.
     */
    private void printScanRecard(byte[] scanRecord)
    {
        for (int i = 0; i < scanRecord.length; ++i) {
            int optinLength = scanRecord[i] & 0xff;
            if (i + 1 >= scanRecord.length) {
                break;
            }
            byte optionType = scanRecord[i + 1];
            String typeString;
            switch (optionType) {
                case (byte) 0xff:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_MANUFACTURER_SPECIFIC";
                    break;
                case 0x16:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_TX_SERVICE_DATA";
                    break;
                case 0x06:
                case 0x07:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_128_BIT_SERVICE_UUID_COMPLETE";
                    break;
                case 0x08:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_LOCAL_NAME_SHORTENED";
                    break;
                case 0x09:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_LOCAL_NAME_COMPLETE";
                    break;
                case 0x0A:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_TX_POWER_LEVEL";
                    break;
                case 0x01:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_FLAGS";
                    break;
                default:
                    typeString = String.valueOf(optionType);
                    break;
            }
            // Includes the length and type bytes. copyOfRange pads with zeros when the stated
            // length runs past the record, so a truncated record does not throw here.
            byte[] optionBytes = Arrays.copyOfRange(scanRecord,i,i+ optinLength+1);
            VelnovexLog.iLogDebug(TAG," optionType =  " + typeString + " data = " + bytesToString(optionBytes));

            // Same step as in onLeScan: move to the structure's last byte and stop at a zero
            // length or the end of the record.
            i = i + optinLength;
            if (((i + 1) >= scanRecord.length) || (scanRecord[i+1] == 0))
            {
                break;
            }
        }
    }

    /**
     * DFU adverts whose key matches this value are reported through didDiscoverFWVersion.
     */
    public void setDFURandomKey(int key) {
        dfuKey = key;
    }

    /**
     * Returns bits 32 to 47 of the UUID, the 16-bit short form of a base-UUID value. Example:
     * 0000ABCD-0000-1000-8000-00805F9B34FB gives 0xABCD.
     */
    private static int getAssignedNumber(UUID uuid) {
        return (int) ((uuid.getMostSignificantBits() & 0x0000FFFF00000000L) >> 32);
    }

    ///////////////////////////////////////////////////////// UTILITY Function /////////////////////////////////////////////////////////

    private byte[] reverseBytes(byte[] data){
        // Returns a new array; data itself is left unchanged.
        byte[] result = new byte[data.length];
        for(int i = 0 ; i < data.length ; ++i){
            result[i] = data[(data.length - 1) - i];
        }
        return result;
    }
    /**
     * Prepares a Looper for the current thread if it has none, once per thread id. Looper.prepare
     * throws when a Looper already exists, which the myLooper check avoids.
     */
    private void TryLooper()
    {
        long thisID = Thread.currentThread().getId();
        Long LongID = thisID;
        if (!threadHasCalledLoopFlag.contains(LongID))
        {
            if (Looper.myLooper() == null) {
                try {
                    // The id is recorded before the attempt, so a thread whose prepare fails is
                    // not tried again.
                    threadHasCalledLoopFlag.add(LongID);
                    Looper.prepare();
                    VelnovexLog.iLogDebug(TAG, " called Looper.prepare() for thread ID:" + LongID.toString());
                } catch (RuntimeException e) {
                    VelnovexLog.iLogDebug(TAG, " failed Looper.prepare() for thread ID:" + LongID.toString());
                    e.printStackTrace();
                }
            } else {
                threadHasCalledLoopFlag.add(LongID);
            }
        }
    }
    /**
     * Clears the connect flag under both the map monitor and the device lock.
     */
    private void clearVelnovexConnectFlag(String macAddr)
    {
        synchronized (mBLEDevicesByAddress)
        {
            velnoVexDevices velnovex = mBLEDevicesByAddress.get(macAddr);
            if (velnovex != null) {
                velnovex.lock.lock();
                velnovex.pendingConnectionRequest = false;
                mBLEDevicesByAddress.put(macAddr,velnovex);
                velnovex.lock.unlock();
            }
        }
    }

    /**
     * close() errors are logged, not thrown, so teardown code keeps going.
     */
    private void gatt_close(BluetoothGatt gatt)
    {
        try {
            gatt.close();
        }
        catch (NullPointerException ex )
        {
            VelnovexLog.iLogDebug(TAG, "  gatt.close catch NullPointerException" + ex);
        }
        catch(RuntimeException e )
        {
            VelnovexLog.iLogDebug(TAG, "  velnovex.gatt.close() error " + e);
            e.printStackTrace();
        }
    }

    /**
     * Sets the device-switch pause from Build.MODEL. Two exact models, compared ignoring case, get
     * 1200 ms and 200 ms; any other model keeps 800.
     */
    private void getDelayInterval()
    {
        VelnovexLog.iLogDebug(TAG, "+" + Build.MODEL + "+");

        if (Build.MODEL.equalsIgnoreCase("Nexus 7"))
            delayInterval = 1200;
        else if (Build.MODEL.equalsIgnoreCase("Nexus 4"))
            delayInterval = 200;

        VelnovexLog.iLogDebug(TAG, "Need add delayInterval = " + delayInterval);
    }
    /**
     * Decides whether to pause before switching to another device. More than three writes in a row
     * to last_velnovex (bleWriteBlockCount > 3) means wait: last_velnovex is cleared and
     * checkPendingWriteBuffer is posted after delayInterval ms (800 by default). The count returns
     * to 0 either way, so the next device starts its own run. gatt is only passed on to that
     * posted call.
     */
    private boolean isNeedInsertWaitInterval(final BluetoothGatt gatt,final BLEWriteType writeType)
    {
        boolean needWait = true;
        if(last_velnovex != null)
            VelnovexLog.iLogDebug(TAG, last_velnovex.device.getName() + " has written " + bleWriteBlockCount + " blocks");

        if(bleWriteBlockCount > 3)
        {
            VelnovexLog.iLogDebug(TAG, " Wait and move to to next velnovex later");
            last_velnovex = null;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkPendingWriteBuffer(gatt);
                }
            }, delayInterval);
            bleWriteBlockCount = 0;
        }
        else
        {
            bleWriteBlockCount = 0;
            needWait = false;
        }
        return needWait;
    }
    /**
     * Called after each write completes, times out or fails, to send the next buffered request. In
     * global mode the head is removed only when it is sent or when its device is missing from
     * mBLEDevicesByAddress. When a device switch needs a pause, the head stays put and
     * isNeedInsertWaitInterval has already posted the retry. In concurrent mode gatt selects the
     * device whose slot is freed, so a null gatt does nothing there.
     */
    private void checkPendingWriteBuffer(BluetoothGatt gatt){

        VelnovexLog.iLogDebug(TAG,"----ready for next pending write");

        if(usingGlobalWriteRequestQueue)
        {
            synchronized (pendingWriteLock) {
                // Called after the previous write completed, failed or timed out, so the slot is
                // freed before the next request is chosen.
                globalWriteFlag = false;
                if(globalWriteRequestQueue.size() > 0)
                {
                    pendingWriteRequest nxtReq = globalWriteRequestQueue.peek();
                    VelnovexLog.iLogDebug(TAG,"----try pending request with size = " + nxtReq.dataBytes.length + " to " + bytesToString(nxtReq.macAddrBytes) + " data =" + bytesToString(nxtReq.dataBytes));
                    // A null last_velnovex, as at start or after a pause, lets the head go out
                    // without the block-count check. A request whose device is missing is removed
                    // and logged, so it cannot hold up the queue.
                    velnoVexDevices velnovex = mBLEDevicesByAddress.get(bytesToString(nxtReq.macAddrBytes));
                    // switching to another device may need a pause first
                    if(velnovex == null || velnovex.gatt == null || last_velnovex == null || velnovex == last_velnovex
                            || !isNeedInsertWaitInterval(velnovex.gatt,nxtReq.writeType))
                    {
                        globalWriteRequestQueue.remove();
                        if (velnovex != null) {
                            if (velnovexWriteToAndroid(nxtReq.writeType, velnovex, nxtReq.dataBytes)) {
                                globalWriteFlag = true;
                                last_velnovex = velnovex;
                                bleWriteBlockCount++;
                                VelnovexLog.iLogDebug(TAG, " bleWriteBlockCount = " + bleWriteBlockCount);
                            }
                        }
                        else
                        {
                            VelnovexLog.iLogError(TAG," pending write request invalid velnovex, addr = " + bytesToString(nxtReq.macAddrBytes));
                        }
                    }
                }
                else
                {
                    // With nothing queued, the block count is zeroed after delayInterval, so
                    // writes that resume after an idle spell start a fresh run.
                    VelnovexLog.iLogDebug(TAG,"----queue empty");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bleWriteBlockCount = 0;
                            VelnovexLog.iLogDebug(TAG, "----clear bleWriteBlockCount");
                        }
                    }, delayInterval);
                }
            }
        }
        else if(gatt != null)
        {
            // Per-device mode: the completed device's slot is freed and its next request, if any,
            // is removed and issued. A rejected write leaves the slot free and the remaining
            // requests queued.
            velnoVexDevices velnovex = mBLEDevicesByAddress.get(gatt.getDevice().getAddress());
            velnovex.lock.lock();
            velnovex.pendingWriteFlag = false;
            VelnovexLog.iLogDebug(TAG," clear pendingWriteFlag ");
            if(!velnovex.writeRequestQueue.isEmpty())
            {
                pendingWriteRequest nxtReq = velnovex.writeRequestQueue.remove();
                VelnovexLog.iLogDebug(TAG,"----try pending request with size = " + nxtReq.dataBytes.length);
                if (velnovexWriteToAndroid(nxtReq.writeType,velnovex, nxtReq.dataBytes))
                {
                    velnovex.pendingWriteFlag = true;
                }
            }
            velnovex.lock.unlock();
        }
    }


    /**
     * Routes a notification by characteristic UUID; null or empty values are dropped. API and OAD
     * data go to the delegate, DFU data to bledelegate.
     */
    private void processCharacteristicData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        final byte[] data = characteristic.getValue();
        byte[] macAddr = getMacAddrFromGatt(gatt);

        if ((data != null) && (data.length > 0)) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for(byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
            VelnovexLog.iLogInfo(TAG, " receive notify data : " + stringBuilder.toString());

            if (UUID_VELNOVEX_API_CALL.equals(characteristic.getUuid())) {
                TryLooper();
                delegate.didReceiveAPIResult(macAddr, data);

            } else if (UUID_VELNOVEX_OAD_SERV.equals(characteristic.getUuid())) {
                TryLooper();
                delegate.didReceiveFTOANotificaiton(macAddr, data);

            } else if (UUID_DFU_CTRL_CHAR.equals(characteristic.getUuid())) {
                TryLooper();
                Log.d("DFU", "Receive notification");

                // Control-point notifications are posted to mHandler, while packet notifications
                // call bledelegate directly on the callback thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bledelegate.onDFUResonse(data);
                    }
                });
            } else if (UUID_DFU_PKT_CHAR.equals(characteristic.getUuid())) {
                TryLooper();
                bledelegate.onDFUResonse(data);
            }
        }
    }

    /**
     * Starts at most one queued discovery. A mac no longer in mBLEDevicesByAddress is dropped.
     */
    private void tryPendingGattDiscoverQueue()
    {
        if(pendingGattDiscoverQueue.size() > 0)
        {
            String macAddrString = pendingGattDiscoverQueue.remove();
            velnoVexDevices velnovex = mBLEDevicesByAddress.get(macAddrString);
            if (velnovex != null) {
                byte[] macAddr = macStringToBytes(macAddrString);

                VelnovexLog.iLogInfo(TAG, " [2] Steps mac " + velnovex.device.getAddress() + " trying pendingGattDiscoverQueue " + velnovex.gatt.toString());

                pendingGattDiscover = true;
                velnovex.gatt.discoverServices();
                TryLooper();
                delegate.didConnectVelnovex(macAddr);
            }
        }
    }

    /**
     * Called with the pendingConnectQueue monitor held. Starts the next queued connect, which sets
     * pendingConnectionFlag again; an address no longer in the map is only logged and leaves the
     * flag clear.
     */
    private void tryPendingConnectRequestQueue()
    {
        if( pendingConnectQueue.size() > 0)
        {
            String macAddrString = pendingConnectQueue.remove();
            if (macAddrString != null)
            {
                VelnovexLog.iLogInfo(TAG, " [0] Steps mac " + macAddrString + " trying tryPendingConnectRequestQueue ");
                connectLEWithMacAddress(macAddrString);
            }
        }
    }

    /**
     * Calls BluetoothGatt's non-public refresh() by reflection to drop the platform's cached
     * services. Any exception, including a null gatt or a missing method, is logged and gives
     * false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        boolean refreshed = false;
        BluetoothGatt localGatt = gatt;
        try {

            Method refreshMethod = localGatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                refreshed = (Boolean) refreshMethod.invoke(localGatt);
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return refreshed;
    }

    /**
     * Marks the device as connecting, then posts connectGatt to mHandler with autoConnect false
     * and a null Context. velnovex.gatt is filled in by onConnectionStateChange, not from
     * connectGatt's return value.
     */
    private void connectLEWithMacAddress(final String address)
    {

        final velnoVexDevices velnovex = mBLEDevicesByAddress.get(address);
        if ( velnovex == null) {
            VelnovexLog.iLogWarn(TAG, "Device not found.  Unable to connect.");
            return;
        }
        else
        {
            // The same flag connectVelnoVex sets when it queues; the timeout below tests it to
            // tell whether the attempt has finished.
            velnovex.lock.lock();
            velnovex.pendingConnectionRequest = true;
            velnovex.lock.unlock();
            synchronized (mBLEDevicesByAddress)
            {
                mBLEDevicesByAddress.put(address,velnovex);
            }
            // Set before the post, so connect requests arriving meanwhile are queued.
            pendingConnectionFlag = true;
            mHandler.post(new Runnable() {
                public void run() {
                    VelnovexLog.iLogDebug(TAG, "Trying to create a new connection." + address);
                    BluetoothGatt mBluetoothGatt = null;
                    // The returned GATT is used only for the cache refresh; results arrive in
                    // mGattCallback.
                    mBluetoothGatt = velnovex.device.connectGatt(null, false, runGATTCallOnUIThread? mGattCallback:null);
                    refreshDeviceCache(mBluetoothGatt);
                }
            } );
            // pendingConnectionRequest is cleared when service discovery finds the client
            // descriptor, by disconnect(), or by a failed connect, but not by the connected event
            // itself. This 8002 ms limit therefore covers a slow service discovery as well as a
            // connect that never calls back. Like connectVelnoVex, it holds the pendingConnectQueue
            // monitor while it moves the queue on.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // give up if the connection callback has not arrived in time

                    synchronized (pendingConnectQueue)
                    {
                        if (velnovex.pendingConnectionRequest)
                        {
                            velnovex.pendingConnectionRequest = false;

                            VelnovexLog.iLogDebug(TAG, "[0fail] Steps mac connectGatt call back did not happn." + address);
                            pendingConnectionFlag = false;
                            if (velnovex.gatt != null) {
                                velnovex.gatt.disconnect();
                                //added the complete gatt close
                                gatt_close(velnovex.gatt);
                                velnovex.gatt = null;
                            }
                            tryPendingConnectRequestQueue();
                        }
                    }

                }
            }, 8002);
        }
        return;
    }

    /**
     * The pending-connect flag is cleared at once, but the GATT disconnect and close are posted to
     * mHandler. gatt and the characteristics stay set until that runs, so isVelnovexConnected can
     * still return true meanwhile. The entry stays in mBLEDevicesByAddress so the device can reconnect
     * without a new scan.
     */
    private void disconnect(final String address)
    {
        velnoVexDevices velnovex = mBLEDevicesByAddress.get(address);
        if (velnovex == null ) {
            VelnovexLog.iLogError(TAG, "Device not found.  Unable to disconnect." + address);
            return;

        }
        else
        {
            velnovex.lock.lock();
            velnovex.pendingConnectionRequest = false;
            velnovex.lock.unlock();
            synchronized (mBLEDevicesByAddress)
            {
                mBLEDevicesByAddress.put(address,velnovex);
            }

            clearVelnovexConnectFlag(address);

            // Captured so the posted task works on this object even if the map entry is replaced
            // before the task runs.
            final velnoVexDevices cmp = velnovex;
            mHandler.post(new Runnable() {
                public void run() {
                    // This is the monitor of the device object, not its lock field, so it does not
                    // exclude code holding velnovex.lock.
                    synchronized (cmp)
                    {
                        if (cmp.gatt != null) {
                            VelnovexLog.iLogDebug(TAG, " call gatt disconnect()" + address);
                            cmp.gatt.disconnect();
                            gatt_close(cmp.gatt);
                            cmp.gatt = null;
                            cmp.apiChar = null;
                            cmp.oadChar = null;
                            cmp.dfuCtlChar = null;
                            cmp.dfuPktChar = null;
                            cmp.dfuVerChar = null;
                        }
                    }

                }
            } );
        }

    }

    /**
     * Address of the GATT's device in reversed byte order, the form passed to delegate callbacks.
     */
    private byte[] getMacAddrFromGatt(BluetoothGatt gatt)
    {
        BluetoothDevice device = gatt.getDevice();
        final String addr = device.getAddress();
        byte[] macAddr = macStringToBytes(addr);
        return macAddr;
    }

    /**
     * Compares the device's name with a fixed string; a null name gives false.
     */
    boolean isPeripheralVelnovexDFUDevice(BluetoothGatt gatt)
    {
        return "velnovexDfu".equals(gatt.getDevice().getName());
    }

    /**
     * Set in the constructor on API 21 and later; null on older versions or without an adapter.
     */
    BluetoothLeAdvertiser advertiser;
    AdvertiseCallback advertisingStartCallback;

    boolean isBLEAdvertiserSupported() {
        return advertiser != null;
    }

    /**
     * Advertises manufacturer_data under VELNOVEX_COMPANY_ID in low-latency mode for 600 ms.
     * advertiser must be non-null, which isBLEAdvertiserSupported reports.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void sendManufacturerBroadcastData(byte[] manufacturer_data, boolean isConnected) {
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).build();

        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(VelnovexDef.VELNOVEX_COMPANY_ID, manufacturer_data)
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();
        advertiser.startAdvertising(settings, data, advertisingStartCallback);

        // The stop is tied to the shared callback rather than to this call, so an earlier call's
        // timer also ends advertising that a later call started within 600 ms.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                advertiser.stopAdvertising(advertisingStartCallback);
            }
        }, 600);
    }



}
