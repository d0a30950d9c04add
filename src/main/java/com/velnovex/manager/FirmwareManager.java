/*
 * Runs over-the-air firmware updates for connected Velnovex lights, one device at a time, as a
 * state machine: select candidate, download firmware, update, restart, await confirmation,
 * confirmed, and reset. The list of approved firmware records comes from Parse and is split into a
 * newest-version-per-model map for non-Nordic models and a component list for Nordic models.
 * Non-Nordic devices receive 18-byte block packets through VelnovexFTOA, paced by Timers and by
 * block confirmations from the device. Nordic devices are switched into DFU mode and fed their
 * stack, bootloader and app files through control and packet writes, each step driven by the
 * device's responses. SDK callbacks, Parse callbacks and Timer threads all share activeRecipient,
 * currentVelnovex, the timers and several flags, so the order of events is enforced by state and
 * flag checks. mContext and mListener are used without null checks in many paths, so setContext
 * and setCallback must be called before an update starts.
 */
package com.velnovex.manager;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.velnovex.R;
import com.velnovex.interfaces.FirmwareUpdateCallback;
import com.velnovex.interfaces.VelnoVexMasterManagerCallback;
import com.velnovex.models.FirmwareModel;
import com.velnovex.models.FirmwareRecipient;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.DFUOperationDelegate;
import com.velnovex.sdk.VelnovexBLEDevice;
import com.velnovex.sdk.VelnovexFTOA;
import com.velnovex.sdk.VelnovexFTOADelegate;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import com.velnovex.sdk.callbacks.GetNumbersCallBack;
import com.velnovex.sdk.callbacks.SimpleCallBack;
import com.velnovex.utils.Util;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ProgressCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three delegate interfaces so that discovery, connect and disconnect events, block
 * confirmations, CRC results and DFU responses all arrive on this one instance. The BLE delegate
 * is registered in init. The SDK and FTOA delegates are attached when a transfer starts and are
 * detached in reset and after the last block is sent.
 */
public class FirmwareManager implements VelnovexSDKDelegate, VelnovexFTOADelegate, DFUOperationDelegate {
    /**
     * The Parse class and column names shared by every query. Only records whose approved column
     * is true are fetched, they are matched on modelNumber, and their versionNumber is compared
     * with the version the device reports.
     */
    public static final String VELNOVEX_BULB_FIRMWARE_PARSE_CLASSNAME = "velnoVexBulbFirmware";
    public static final String VELNOVEX_BULB_FIRMWARE_PARSE_VERSION_KEY = "versionNumber";
    public static final String VELNOVEX_BULB_FIRMWARE_PARSE_MODNUM_KEY = "modelNumber";
    public static final String VELNOVEX_BULB_FIRMWARE_PARSE_APPROVE_KEY = "approved";

    // Shared preference keys
    private static final String CLOUDFIRMWAREVERSIONS = "CloudFirmwareVersions";
    /**
     * Both keys store Unix time in seconds, not milliseconds. Each is compared against the
     * matching INTERVAL_* constant, which is also in seconds.
     */
    private static final String LASTCHECKFORCLOUDFIRMWAREVERSION = "LastCheckForCloudFirmwareVersion";
    private static final String LASTREMINDERTHATFIRMWAREISAVAILABLE = "LastReminderThatFirmwareIsAvailable";
    private static final String LOG_TAG = "FirmwareManager";
    /**
     * Threshold for is_send_blocks_wait_enabled. Devices whose version is above this value, apart
     * from 1024, send blocks in bursts and wait for the device's block confirmation instead of
     * self-timed single blocks.
     */
    private static int FW_UPDATE_SEND_WAIT_VER = 364;
    public static long DELAY_OF_CHECK_NEW_FIRMWARE_AFTER_BOOT_IN_SECOND = 10;
    /**
     * 60 * 60 * 24 * 7 = 604800 seconds, which is one week between cloud version checks.
     */
    public static float INTERVAL_TO_CHECK_CLOUD_FIRMWAR_VER_IN_SECOND = 60.0f * 60.0f  * 24.0f * 7.0f;
    /**
     * 60 * 60 * 24 = 86400 seconds, which is one day between update reminders.
     */
    public static float INTERVAL_TO_REMINDER_FIRMWARE_UPDATE_IN_SECOND = 60.0f * 60.0f * 24.0f * 1.0f;
    /**
     * How long a lost connection or write error may last before the active transfer is abandoned.
     * It is converted to 30000 ms where it is scheduled.
     */
    public static float INTERVAL_AFTER_DISCONNECT_TIMEOUT_IN_SECOND = 30.0f;
    /**
     * Milliseconds between FTOA block ticks, and also the delay before the first tick.
     * programmingTimerTick doubles it to 130 ms while fewer than 20 blocks have been sent.
     */
    public static long VELNOVEX_FIRMWARE_UPDATE_PACKET_TIME = 65;
    public static float VELNOVEX_RESET_NUMBER_OF_SECONDS = 25.0f;
    public static int VELNOVEX_RESET_NUMBER_OF_SAMPLES = (int) (VELNOVEX_RESET_NUMBER_OF_SECONDS * 2.0f);
    /**
     * awaitConfirmation checks the device info once per call, 3 s apart. With a value of 5, five
     * checks are made and the sixth call gives up, roughly 15 s after entering the await state.
     */
    public static int VELNOVEX_AWAITING_CONFIRMATION_MAX_RETRIES = 5;
    public static final int HAL_FLASH_WORD_SIZE = 2;
    /**
     * Burst size for devices that wait for confirmations. A burst always ends on a multiple of 16
     * blocks, so the device's confirmations line up with these boundaries.
     */
    public static final int OAD_BLOCK_SIZE = 16;
    private static final int BLOCKS_PER_INTERVAL = 1;
    /**
     * Cap on lostConnectionRetryTime, which write errors and disconnects both increase. Reaching
     * 20 abandons the transfer at once instead of waiting for the 30 s disconnect timeout.
     */
    private static final int VELNOVEX_FW_UPDATE_RETRY_TIMES = 20;
    /**
     * Number of DFU packets writeNextPacket sends per receipt notification. With 20-byte packets,
     * one burst carries at most 200 bytes.
     */
    public static int PACKETS_NOTIFICATION_INTERVAL = 10;
    /**
     * Size of a DFU data packet in bytes. processFWImageData splits the image by this size and
     * writeNextPacket copies slices of it.
     */
    public static int PACKET_SIZE = 20;
    /**
     * Status values compared with the third byte of a DFU response in the process*ResponseStatus
     * methods. Only DFU_STATUS_SUCCESS and DFU_STATUS_NOT_SUPPORTED are checked by name; any other
     * value falls into the failure branches.
     */
    public final static int DFU_STATUS_SUCCESS = 1;
    public final static int DFU_STATUS_INVALID_STATE = 2;
    public final static int DFU_STATUS_NOT_SUPPORTED = 3;
    public final static int DFU_STATUS_DATA_SIZE_EXCEEDS_LIMIT = 4;
    public final static int DFU_STATUS_CRC_ERROR = 5;
    public final static int DFU_STATUS_OPERATION_FAILED = 6;
    /**
     * Requested-code values matched against the second byte of a DFU response in
     * processRequestedCode. The last two keys are matched against the first byte in onDFUResonse
     * and tell a command response apart from a packet receipt notification.
     */
    private static final int OP_CODE_START_DFU_KEY = 0x01;
    private static final int OP_CODE_INIT_DFU_PARAMS_KEY = 0x02;
    private static final int OP_CODE_RECEIVE_FIRMWARE_IMAGE_KEY = 0x03;
    private static final int OP_CODE_VALIDATE_KEY = 0x04;
    private static final int OP_CODE_ACTIVATE_AND_RESET_KEY = 0x05;
    private static final int OP_CODE_RESET_KEY = 0x06;
    private static final int OP_CODE_PACKET_RECEIPT_NOTIF_REQ_KEY = 0x08;
    private static final int OP_CODE_RESPONSE_CODE_KEY = 0x10;
    private static final int OP_CODE_PACKET_RECEIPT_NOTIF_KEY = 0x11;
    /**
     * Command payloads written to the DFU control point. They are sent in this order: start, init
     * start, init data, init complete, receipt request, receive image, validate, and activate and
     * reset; RESET is sent only on failure.
     */
    private static final byte[] OP_CODE_START_DFU = new byte[]{0x01, 0x00};
    private static final byte[] OP_CODE_INIT_DFU_PARAMS_START = new byte[]{0x02, 0x00};
    private static final byte[] OP_CODE_INIT_DFU_PARAMS_COMPLETE = new byte[]{0x02, 0x01};
    private static final byte[] OP_CODE_RECEIVE_FIRMWARE_IMAGE = new byte[]{0x03};
    private static final byte[] OP_CODE_VALIDATE = new byte[]{0x04};
    private static final byte[] OP_CODE_ACTIVATE_AND_RESET = new byte[]{0x05};
    private static final byte[] OP_CODE_RESET = new byte[]{0x06};
    /**
     * The 10 in this payload and PACKETS_NOTIFICATION_INTERVAL are separate literals.
     * writeNextPacket sends PACKETS_NOTIFICATION_INTERVAL packets for every receipt notification
     * that processPacketNotification handles.
     */
    private static final byte[] OP_CODE_PACKET_RECEIPT_NOTIF_REQ = new byte[]{0x08, 10, 0x00};
    /**
     * Singleton created and initialised on the first call to sharedManager.
     */
    private static FirmwareManager instance = null;

    /**
     * Newest cloud version for each non-Nordic model, keyed by the model number as a string. It is
     * restored from shared preferences in init, overwritten by parseCloudObject and read by
     * isUpdateAvailableForModel.
     */
    private JSONObject versionsForModelsDictionary = new JSONObject();
    /**
     * Downloaded non-Nordic firmware for each model number string. When an entry is present,
     * getNewestFirmwareForiLumi skips the network completely. reset does not clear it.
     */
    private HashMap<String, FirmwareModel> firmwareDataForModelsDictionary = new HashMap<>();

    /**
     * Every recipient built by getNewFirmwareRecipientForModel is appended here. Nothing in this
     * class removes entries from it.
     */
    private ArrayList<FirmwareRecipient> firmwareRecipients;
    /**
     * The recipient whose transfer is running. A non-null value means isUpdating returns true, and
     * most delegate callbacks do nothing while it is null. It is cleared by reset, onError,
     * disconnectTimeoutTimerTask and a reconnect after a lost connection.
     */
    private FirmwareRecipient activeRecipient;
    /**
     * Recipients that arrive while another one is active are queued here by
     * updateFirmwareDataForRecipient.
     */
    private ArrayList<FirmwareRecipient> waitingRecipients;
    private FirmwareUpdateCallback mListener;
    private List<FirmwareModel> firmwareList;
    /**
     * Version the device must report after the update for it to count as confirmed. Non-Nordic
     * downloads set it to the cloud record's version. Nordic downloads set it to the chosen app
     * version, or keep the device's current one.
     */
    protected int targetVersionNumber;
    private Timer refreshTimer;
    /**
     * Time of the availability check in seconds. It is saved as the last reminder time only when
     * an update is confirmed.
     */
    private long lastPresentDialogTime;
    private Context mContext;
    private FW_UPDATE_STATE current_state;
    /**
     * When true, download, update and await confirmation are simulated with 300 ms progress timers
     * that end in failure messages, and no device traffic takes place.
     */
    private boolean isDummyMode;
    /**
     * Set when a disconnect or write error happens while retries remain. It allows
     * FW_STATE_UPDATE_VELNOVEX to transition to itself, and it makes didConnectediLumi restart the
     * transfer when the same device returns.
     */
    private boolean lostConnectionDuringUpate;
    /**
     * Set just before enterDFUMode is sent so that the request goes out only once. While it is
     * set, the device's expected disconnect is ignored. onDeviceConnectedWithVersion and reset
     * clear it.
     */
    boolean waitVelnovexEnterDFUMode;
    private int lostConnectionRetryTime;
    /**
     * Prevents performDFU from starting a second transfer for the same file. It is cleared after a
     * file validates, on a disconnect during the update state, and in reset.
     */
    boolean isPerformDFUCalled;
    /**
     * Ensures startSendingImageData opens the image stream once per file. initParameters clears it
     * for each new file.
     */
    boolean isSendingImageStarted;
    /**
     * Count of awaitConfirmation calls since the await state was entered. It is a float so that
     * dividing it by the retry cap gives a fraction directly.
     */
    private float  awaitingConfirmationRetryCount;
    /**
     * Tick counter shared by the dummy-mode timers and the non-Nordic restart timer. Each of them
     * resets it to 0 before scheduling.
     */
    private int waitRestartCounter;
    /**
     * Retry timer for awaitConfirmation. It is replaced on every attempt and cancelled when a
     * version match is confirmed.
     */
    Timer AWait_timer;

    byte []  binFileData;
    byte [] iDFUMacAddr;
    /**
     * Byte length of the Nordic file being sent. writeNextPacket uses it as the denominator of the
     * per-file percentage.
     */
    int     binFileSize;
    /**
     * Sum of the image lengths of all prepared Nordic files, and the bytes of them already
     * validated. onTransferPercentage combines the two into one overall progress figure.
     */
    int     totalNordicImageByteSize;
    int     finishedNordicImageByteSize;
    /**
     * True once a device found already in DFU mode has been adopted as the candidate. Writes then
     * go to iDFUMacAddr, and selection skips straight to the download.
     */
    boolean isVelnovexAlreadyDFUMode;
    /**
     * Guards against duplicate receive-image and validate responses, so that validation and the
     * move to the next file happen only once per file.
     */
    boolean hasReceivedFWConfirm;
    boolean hasReceivedCRCConfirm;
    /**
     * The single DFU watchdog. setDFUTimeoutTimer always replaces it, and it calls
     * waitDFUModeTimeout when it fires.
     */
    Timer   waitDFUTimer;

    /**
     * Cursor through the current Nordic file, measured in PACKET_SIZE packets, and the byte count
     * of the final packet, which is 1 to 20.
     */
    int     writingPacketNumber;
    int     numberOfPackets;
    int     bytesInLastPacket;
    private Timer velnovexResetTimer;
    private Timer disconnectTimeoutTimer;
    /**
     * Reused for three delayed starts: the first FTOA tick, the restart after a reconnect, and
     * performDFU after a DFU-mode connection.
     */
    Timer   ftoaStartTimer ;
    Timer   ftoaTickTimer;
    Timer   TryOtherCandidatTimer;
    Timer   SDKWeekupTimer;
    private Timer   waitCRCResultTimer;

    /**
     * Start and end of the block transfer, used only for log output.
     */
    Date startFTOA;
    Date endFTOA;

    ArrayList<byte []>   otherCandidate = new ArrayList<>();
    Velnovex  iDFUVelnovex ;
    private Velnovex  currentVelnovex;
    /**
     * Candidates for an update. selectCandidate and getAmountOfVelnovexNeedFirmwareUpdate iterate
     * it in list order.
     */
    ArrayList<Velnovex> updateTargets = new ArrayList<>();
    /**
     * Nordic files still waiting to be sent. getFimrwareModelFromNodicPrepare removes them one at
     * a time, stack and bootloader first.
     */
    ArrayList<FirmwareModel> nordicFirmwarePrepare ;
    /**
     * Model, component type and version of each Nordic record from the cloud. parseCloudObject
     * appends to it without clearing it first.
     */
    ArrayList<nordicFirmware> nordicFirmwareInfoCloud ;

    /**
     * Serialises changes to a recipient's block index between programmingTimerTick and
     * didRecvTargetBlkNumConfirmation, so a rewind cannot interleave with a burst.
     */
    private Lock updateiBlockLock = new ReentrantLock();

    /**
     * connectedCount holds the number of devices needing an update at selection time, and more
     * than one leads to another round. totoalUpdateSuccessCount sums successes across rounds until
     * they are reported.
     */
    public int     connectedCount = 0;
    public int     totoalUpdateSuccessCount = 0;
    /**
     * Count of Nordic image and init downloads completed for the current device. It is compared
     * against twice the number of prepared records.
     */
    int     SuccessCount;

    private TimerTask ftoaTicker = new TimerTask() {
        @Override
        public void run() {
            programmingTimerTick();
        }
    };

    /**
     * The first call constructs the instance and runs init, which also starts the delayed cloud
     * check. Later calls return the same object.
     */
    public static FirmwareManager sharedManager() {
        if (FirmwareManager.instance == null) {
            FirmwareManager.instance = new FirmwareManager();
            FirmwareManager.instance.init();
        }
        return (FirmwareManager.instance);
    }

    /**
     * Sets up the queues, restores the cached cloud versions, schedules a one-shot cloud refresh
     * and registers as the BLE device delegate. The state starts at FW_STATE_INITIALIZING, from
     * which a selection is allowed.
     */
    private void init() {
        firmwareRecipients = new ArrayList();
        activeRecipient = null;
        waitingRecipients = new ArrayList();
        firmwareDataForModelsDictionary = new HashMap<String, FirmwareModel>();
        String versionsJSON = SharedPrefManager.sharedManager().getSharedDataString(FirmwareManager.CLOUDFIRMWAREVERSIONS);
        // If nothing is stored, or the stored text does not parse as JSON, the empty object
        // created with the field is kept.
        if ((versionsJSON != null) && (versionsJSON.length() > 0)) {
            try {
                versionsForModelsDictionary = new JSONObject(versionsJSON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshTimer = new Timer();
        // The task cancels its own timer, so the refresh runs only once: 10 s * 1000 = 10000 ms
        // after the first sharedManager call.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshTimer.cancel();
                refreshVelnovexFirmwareVersions();
            }
        }, (int) (FirmwareManager.DELAY_OF_CHECK_NEW_FIRMWARE_AFTER_BOOT_IN_SECOND * 1000));

        current_state  = FW_UPDATE_STATE.FW_STATE_INITIALIZING;
        isDummyMode    = false;
        lostConnectionDuringUpate = false;
        lostConnectionRetryTime = 0;
        ftoaTickTimer = null;
        disconnectTimeoutTimer = null;
        nordicFirmwareInfoCloud = new ArrayList<>();
        nordicFirmwarePrepare = new ArrayList<>();
        isVelnovexAlreadyDFUMode = false;
        // Registering here routes discovery, connection and disconnection events to this class
        // before any update has started.
        VelnovexBLEDevice.sharedManager().setBledelegate(this);
        SuccessCount = 0;
    }

    /**
     * Keeps a reference to the caller's list itself, so later changes the caller makes to it are
     * seen by the next count or selection.
     */
    public void setPotentialUpdateTargets (ArrayList<Velnovex> targets) {
        updateTargets = targets;
    }

    /**
     * Runs the listener's load-target hook before anything else. It then stores the current time
     * in seconds as the last check and queries all approved cloud records. parseCloudObject then
     * performs the availability check.
     */
    protected void refreshVelnovexFirmwareVersions() {
        long lastCheckSeconds = SharedPrefManager.sharedManager().getSharedDataLong(FirmwareManager.LASTCHECKFORCLOUDFIRMWAREVERSION);
        long rightNow = new Date().getTime() / 1000;
        boolean isCheckNeeded = (rightNow - lastCheckSeconds) < FirmwareManager.INTERVAL_TO_CHECK_CLOUD_FIRMWAR_VER_IN_SECOND ? false : true;
        isCheckNeeded = true;

        if (mListener != null) {
            mListener.firmwareUpdateLoadTarget();
        }

        if (isCheckNeeded) {
            SharedPrefManager.sharedManager().setSharedData(FirmwareManager.LASTCHECKFORCLOUDFIRMWAREVERSION, rightNow);
            getAllCloudFirmwareInfo();
        } else {
            tryWhetherNewFirmwareAvailable();
        }
    }

    /**
     * Counts the connected devices that are behind the cloud and tells the listener when there is
     * at least one. Dummy mode always reports one.
     */
    private void tryWhetherNewFirmwareAvailable() {
        long lastReminderTime = SharedPrefManager.sharedManager().getSharedDataLong(FirmwareManager.LASTREMINDERTHATFIRMWAREISAVAILABLE);
        boolean presentDialog = true;

        // This timestamp is persisted only in updateConfirmed, so the reminder time moves forward
        // only after an update succeeds.
        lastPresentDialogTime = new Date().getTime() / 1000;
        presentDialog = (lastPresentDialogTime - lastReminderTime) < FirmwareManager.INTERVAL_TO_REMINDER_FIRMWARE_UPDATE_IN_SECOND ? false : true;
        presentDialog = true;

        if (presentDialog) {
            int ilumisNeedingUpdates = getAmountOfVelnovexNeedFirmwareUpdate();
            if (isDummyMode) {
                ilumisNeedingUpdates = 1;
            }
            if (ilumisNeedingUpdates != 0) {
                if (mListener != null) {
                    mListener.firmwareUpdateIsAvaialble(ilumisNeedingUpdates);
                }
            }
        }
    }

    /**
     * A target counts only if it is connected and reports a positive model number and version.
     * Nordic models are compared with the component list, and other models with the per-model
     * version map. If any Nordic target is met while the component list is empty, the method
     * returns 0 for the whole set, even when earlier targets were already counted.
     */
    public int getAmountOfVelnovexNeedFirmwareUpdate() {
        int currentCount = 0;
        ArrayList<Velnovex> ilumis = updateTargets;

        for (Velnovex velnovex : ilumis) {
            if (VelnovexSDK.isNordicPlatform(velnovex.getModelNumber())) {
                if ( nordicFirmwareInfoCloud.size() == 0 )
                    return 0 ;

                if (velnovex.getModelNumber() > 0 && velnovex.getVersionNumber() > 0) {
                    if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(velnovex.getMacAddress())) {
                        if (isUpdateAvailableForNordicModel(velnovex.getModelNumber(), velnovex.getVersionNumber(), velnovex.getBootloaderVersionNumber(), velnovex.getStackVersionNumber())) {
                            currentCount++;
                        }
                    }
                }
            }
            else {
                if (versionsForModelsDictionary == null)
                    return 0 ;

                if(velnovex.getModelNumber() > 0 && velnovex.getVersionNumber() > 0){
                    if(VelnovexBLEDevice.sharedManager().isVelnovexConnected(velnovex.getMacAddress())) {
                        if (isUpdateAvailableForModel(velnovex.getModelNumber(), velnovex.getVersionNumber())) {
                            currentCount++;
                        }
                    }
                }
            }
        }

        return  currentCount;
    }

    /**
     * Returns the manager to FW_STATE_INITIALIZING. It drops the recipient and candidate, detaches
     * the SDK and FTOA delegates, and cancels the DFU watchdog, the restart timer and the await
     * timer. totoalUpdateSuccessCount and lostConnectionRetryTime are left as they are;
     * wasSuccessful updates the success count after calling this.
     */
    public void  reset(){
        Log.w(LOG_TAG, " reset called");
        current_state  = FW_UPDATE_STATE.FW_STATE_INITIALIZING;
        activeRecipient = null;
        currentVelnovex = null;
        VelnovexSDK.sharedManager().setDelegate(null);
        VelnovexFTOA.sharedManager().setDelegate(null);
        isVelnovexAlreadyDFUMode  = false;
        waitVelnovexEnterDFUMode = false;
        setDFUTimeoutTimer(0);
        iDFUVelnovex = null;
        nordicFirmwarePrepare.clear();
        totalNordicImageByteSize = 0 ;
        finishedNordicImageByteSize = 0;
        isPerformDFUCalled  = false;
        isSendingImageStarted =  false;
        hasReceivedCRCConfirm = false;
        hasReceivedFWConfirm = false;

        if (velnovexResetTimer != null) {
            velnovexResetTimer.cancel();
            velnovexResetTimer = null;
        }
        if( AWait_timer != null ) {
            AWait_timer.cancel();
            AWait_timer = null;
        }
    }

    /**
     * Called after the state has already been set to FM_STATE_SELECT_CANDIDATE, so its own
     * transitions to DOWNLOAD pass the predecessor check. Without a device already in DFU mode, it
     * takes the first target in list order that is connected and flagged isUpdateAvailable.
     * maxRSSI is only logged and does not affect the choice.
     */
    public void selectCandidate(){
        // A device already in DFU mode needs no selection; its firmware is downloaded directly.
        if( isVelnovexAlreadyDFUMode == true  ) {
            stateMachineTransition(FW_UPDATE_STATE.FW_STATE_DOWNLOAD_FIRMWARE);
            return ;
        }

        if (mListener != null) {
            mListener.firmwareUpdateStep(0);
            mListener.firmwareUpdateProgress(0);
        }

        ArrayList<Velnovex> allVelnovex = updateTargets;

        connectedCount = 0;
        connectedCount = getAmountOfVelnovexNeedFirmwareUpdate() ;
        Log.w(LOG_TAG, " connectedCount" + connectedCount );
        if( connectedCount > 0 ) {
            int maxRSSI = Integer.MIN_VALUE;
            currentVelnovex = null;
            for (Velnovex velnovex : allVelnovex) {
                Log.w(LOG_TAG, " current FTOA ilumis are name = " + velnovex.getName() + " obj = " + velnovex );
                if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(velnovex.getMacAddress())
                && velnovex.isUpdateAvailable()) {
                    currentVelnovex = velnovex;
                    break;
                }
                else
                    Log.w(LOG_TAG," not valid FTOA candidate since connected = " + VelnovexSDK.sharedManager().isVelnovexConnected(velnovex.getMacAddress()) + " isUpdateAvailable() = " + velnovex.isUpdateAvailable() + " name = " + velnovex.getName() );

            }

            if (currentVelnovex != null) {
                Log.w(LOG_TAG, " Found the best RSSI during FTOA "  + " RSSI= " + maxRSSI + " name = " + currentVelnovex.getName()) ;
                stateMachineTransition(FW_UPDATE_STATE.FW_STATE_DOWNLOAD_FIRMWARE);
            } else {
                wasSuccessful(false, mContext.getResources().getString(R.string.fw_update_no_update_available));
            }
        } else {
            // Nothing counted as needing an update. Either a DFU-mode device continues, or the
            // result is reported as no update available when targets exist, or as no connection
            // when the list is empty.
            Log.w(LOG_TAG + " DFU", " iDFUVelnovex= " + iDFUVelnovex + " isVelnovexAlreadyDFUMode = " + isVelnovexAlreadyDFUMode );
            if( iDFUVelnovex != null && isVelnovexAlreadyDFUMode == true ) {
                stateMachineTransition(FW_UPDATE_STATE.FW_STATE_DOWNLOAD_FIRMWARE);
            }
            else if( allVelnovex != null && allVelnovex.size() != 0 ) {
                wasSuccessful(false, mContext.getResources().getString(R.string.fw_update_no_update_available));
            }
            else {
                wasSuccessful(false, mContext.getResources().getString(R.string.fw_update_noconnection));
            }
        }
    }

    /**
     * Ends one device's attempt. It disconnects a DFU-mode device after a success, resets through
     * FW_STATE_RESET and counts the success. After a success with more than one device pending,
     * the SDK sleeps, wakes after 5 s and selects again after 10 s. In every other case the
     * accumulated result goes to the listener, and the do-not-connect flags are cleared.
     */
    public void wasSuccessful(boolean success, String reason) {
        Log.w(LOG_TAG, "last velnovex update ok/failed because " + reason);
        if(success && isVelnovexAlreadyDFUMode == true ){
            // This must run before the RESET transition, because reset sets iDFUVelnovex to null.
            VelnovexSDK.sharedManager().disconnectVelnovex(iDFUVelnovex.getMacAddress());
        }

        // The state is now FW_STATE_RESET, which is the predecessor the delayed candidate
        // selection below requires.
        stateMachineTransition(FW_UPDATE_STATE.FW_STATE_RESET);

        if (success) {
            totoalUpdateSuccessCount ++;
        }

        // Only a success moves on to the next velnovex; a failure is reported, as selecting again
        // would pick the same velnovex.
        if (success && connectedCount > 1) {
            Log.w(LOG_TAG, " enterDeepSleepMode ");
            VelnovexSDK.sharedManager().enterDeepSleepMode();

            if (success) {
                SDKWeekupTimer = new Timer();
                SDKWeekupTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.w(LOG_TAG, " exitSleepMode ");
                        VelnovexSDK.sharedManager().exitSleepMode();
                    }
                }, 5000);

                TryOtherCandidatTimer = new Timer();
                TryOtherCandidatTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.w(LOG_TAG, " Try next candidate ");
                        stateMachineTransition(FW_UPDATE_STATE.FM_STATE_SELECT_CANDIDATE);
                    }
                }, 10000);
            }
        } else {
            if (mListener != null) {

                // Once at least one device has succeeded, the run is reported as a success. For
                // example, two successes followed by a failure report success with the reason "2
                // ilumis". A single success keeps the device name as its reason.
                if (totoalUpdateSuccessCount >= 1) {
                    if (!success) {
                        success = true;
                        reason = "" + String.format("%d ilumis", totoalUpdateSuccessCount);
                    } else if (totoalUpdateSuccessCount > 1) {
                        reason = "" + String.format("%d ilumis", totoalUpdateSuccessCount);
                    }
                }

                mListener.firmwareUpdateWasSuccessful(success, reason);
                // The count is cleared only when a listener received it. Without a listener,
                // successes keep accumulating.
                totoalUpdateSuccessCount = 0 ;
                VelnovexSDK.sharedManager().clearAllDonotConnectFlag();
            }
        }
    }

    public boolean isUpdating(){
        return (activeRecipient != null);
    }

    /**
     * Returns true if any cloud record for the model is newer than the matching component on the
     * device. For example, a stack record with version 3 against a device stack at version 2 is
     * true, whatever the app version is.
     */
    public boolean isUpdateAvailableForNordicModel(int modelNumber_, int versionNumber_, int bootloaderVerNumber_, int stackVerNumber_)
    {
        boolean updateAvailable = false;
        if (nordicFirmwareInfoCloud != null) {
            for (nordicFirmware fwInfo : nordicFirmwareInfoCloud) {
                if( fwInfo.modelNumber == modelNumber_ ){
                    if( fwInfo.fimwareType ==  NordicFirmwareType.NordicFirmwareTypeStack.getValue() && fwInfo.versionNumber > stackVerNumber_ ){
                        updateAvailable = true;
                        break ;
                    }
                    if( fwInfo.fimwareType ==  NordicFirmwareType.NordicFirmwareTypeBootloader.getValue() && fwInfo.versionNumber > bootloaderVerNumber_ ){
                        updateAvailable = true;
                        break ;
                    }
                    if( fwInfo.fimwareType ==  NordicFirmwareType.NordicFirmwareTypeApp.getValue() && fwInfo.versionNumber > versionNumber_ ){
                        updateAvailable = true;
                        break ;
                    }
                }
            }
        }
        return updateAvailable;
    }

    /**
     * optInt returns 0 for a missing or non-numeric entry, so only a positive cloud version can
     * count. For example, with the cloud entry "12": 7, a device on version 5 is true and a device
     * on version 7 is false.
     */
    public boolean isUpdateAvailableForModel(int modelNumber, int versionNumber) {
        boolean updateAvailable = false;

        if (versionsForModelsDictionary != null) {
            String modelString = "" + modelNumber;
            int cloudVersionNumber = -1;
            try {

                if (versionsForModelsDictionary.optInt(modelString) > 0) {
                    cloudVersionNumber = versionsForModelsDictionary.getInt(modelString);
                }

                if ((cloudVersionNumber != -1) && (cloudVersionNumber != 0) && (versionNumber < cloudVersionNumber)) {
                    updateAvailable = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return updateAvailable;
    }

    /**
     * Fired by waitDFUTimer. It fails the active recipient with the DFU timeout message and does
     * nothing when no recipient exists yet. onCompletion then runs the failure path of the update
     * callback.
     */
    private void waitDFUModeTimeout(){
        if( activeRecipient != null) {
            final FirmwareRecipient recipient = activeRecipient;
            setDFUTimeoutTimer(0);
            String errorInfo = String.format(mContext.getResources().getString(R.string.fw_update_dfu_time_out), currentVelnovex.getName());
            recipient.getCallBackListener().onCompletion(false, errorInfo);
        }
    }

    /**
     * Step 1. In dummy mode, a 300 ms timer moves progress through 10% to 90% and then fails with
     * a "no new firmware" message after 10 ticks. Otherwise, Nordic models fetch all newer
     * component files and other models fetch or reuse a single image.
     */
    public void downloadFirmware(){
        if (mListener != null) {
            mListener.firmwareUpdateStep(1);
            mListener.firmwareUpdateProgress(0);
        }
        if (isDummyMode) {
            final int timerPeriod = 10;
            final Timer progressTimer = new Timer();
            waitRestartCounter = 0;
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    waitRestartCounter++;
                    if(waitRestartCounter >= timerPeriod) {
                        Looper.prepare();
                        progressTimer.cancel();
                        mListener.firmwareUpdateProgress(0);
                        String description = String.format(mContext.getResources().getString(R.string.fw_update_no_new_fw_found), currentVelnovex.getName());
                        wasSuccessful(false,description);
                        errorMsgCount = 0;
                    }else {
                        mListener.firmwareUpdateProgress((int) ((waitRestartCounter/(float)timerPeriod)*100));
                    }
                }
            }, 300, 300);
        }
        else
        {
            if (VelnovexSDK.isNordicPlatform(currentVelnovex.getModelNumber()))
            {
                // On success, the transition to FW_STATE_UPDATE_VELNOVEX runs first. It sets the
                // active recipient and already calls enterDFUMode, setting
                // waitVelnovexEnterDFUMode. The block below then replaces the 5004 ms watchdog
                // with 10001 ms and does not send a second DFU-mode request.
                getNewestFirmwareForNordiciLumi(currentVelnovex, new NewFirmwareUpdateCallback() {
                    public void success(FirmwareModel firmware) {
                        stateMachineTransition(FW_UPDATE_STATE.FW_STATE_UPDATE_VELNOVEX);

                        // FW data are prepared, start to enter DFU mode
                        if (isVelnovexAlreadyDFUMode == false) {
                            setDFUTimeoutTimer(10001); // waiting latest version number, 10 sec timeout

                            if (waitVelnovexEnterDFUMode == false) {
                                waitVelnovexEnterDFUMode = true;
                                VelnovexSDK.sharedManager().enterDFUMode(currentVelnovex.getMacAddress()) ;
                            }
                        }
                    }
                    public void progressBlock(int percentage) {
                        if (mListener != null) {
                            mListener.firmwareUpdateProgress(percentage);
                        }
                    }
                    public void failure(String error) {
                        wasSuccessful(false, error);
                    }
                });
            } else {
                callGetNewestFirmwareForiLumi();
            }
        }
    }

    /**
     * Stores the cloud record's version as the target before moving to the update state.
     * awaitConfirmation and didRecvFirmwareVersion compare the device's reported version against
     * this value.
     */
    private void callGetNewestFirmwareForiLumi() {
        getNewestFirmwareForiLumi(currentVelnovex, new NewFirmwareUpdateCallback() {
            public void success(FirmwareModel firmware) {
                targetVersionNumber =  firmware.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_VERSION_KEY);

                stateMachineTransition(FW_UPDATE_STATE.FW_STATE_UPDATE_VELNOVEX);
            }
            public void progressBlock(int percentage) {
                if (mListener != null) {
                    mListener.firmwareUpdateProgress(percentage);
                }
            }
            public void failure(String error) {
                wasSuccessful(false, error);
            }
        });
    }

    public String getCandidateName(){
        String targetName = null;

        if (currentVelnovex != null) {
            targetName = currentVelnovex.getName();
        }
        return targetName;
    }


    /**
     * Used only by the dummy update. It selects which of seven failure messages to show and rises
     * by one per run. continueNextState moves on to the restart step once it reaches 7.
     */
    private int errorMsgCount;
    /**
     * Step 2, which also starts the "updateVelnovex" animation. The dummy run takes 8 ticks of 300
     * ms, 2.4 s in total, and then fails with the message for the current errorMsgCount. For
     * example, a count of 2 gives the image error, and 6 or more gives the CRC error.
     */
    public void updateVelnovex() {
        if (mListener != null) {
            mListener.firmwareUpdateStep(2);
            mListener.firmwareUpdateProgress(0);
            mListener.firmwareUpdateStartAnimation("updateVelnovex");
        }

        if (isDummyMode) {
            final int timerPeriod = 8;
            final Timer progressTimer = new Timer();
            waitRestartCounter = 0;
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    waitRestartCounter++;
                    if(waitRestartCounter >= timerPeriod) {
                        Looper.prepare();
                        progressTimer.cancel();
                        String description = null;
                        switch (errorMsgCount){
                            case 0: description = String.format(mContext.getResources().getString(R.string.fw_update_getdevice_info_error), currentVelnovex.getName());
                                wasSuccessful(false, description);
                                break;
                            case 1: description = String.format(mContext.getResources().getString(R.string.fw_update_authorization_fail), currentVelnovex.getName());
                                wasSuccessful(false, description);
                                break;
                            case 2: description = String.format(mContext.getResources().getString(R.string.fw_update_image_error), currentVelnovex.getName());
                                wasSuccessful(false, description);
                                break;
                            case 3: description = String.format(mContext.getResources().getString(R.string.fw_update_ble_write_error), currentVelnovex.getName());
                                wasSuccessful(false, description);
                                break;
                            case 4: description = String.format(mContext.getResources().getString(R.string.fw_update_lost_connection), currentVelnovex.getName());
                                wasSuccessful(false, description);
                                break;
                            case 5: description = String.format(mContext.getResources().getString(R.string.fw_update_crc_timeout), currentVelnovex.getName());
                                wasSuccessful(false, description);
                                break;
                            default: description = String.format(mContext.getResources().getString(R.string.fw_update_crc_error), currentVelnovex.getName());
                                wasSuccessful(false, description);
                                break;
                        }
                        errorMsgCount++;
                    }else {
                        mListener.firmwareUpdateProgress((int) ((waitRestartCounter/(float)timerPeriod)*100));
                    }
                }
            }, 300, 300);
        } else {
            callUpdateFirmwareDataForiLumi();
        }
    }

    /**
     * The transfer callback decides the next state. Success moves to FW_STATE_RESTART_VELNOVEX,
     * which is valid because the current state is FW_STATE_UPDATE_VELNOVEX; failure ends the
     * attempt.
     */
    private void callUpdateFirmwareDataForiLumi() {
        updateFirmwareDataForiLumi(currentVelnovex, currentVelnovex.getModelNumber(), currentVelnovex.getVersionNumber(), new CallBackWithProgress() {
            public void onCompletion(boolean success, String error) {
                if (success) {
                    Log.w(LOG_TAG, " Transfer firmware done, lostConnectionRetryTime = " + lostConnectionRetryTime);
                    stateMachineTransition(FW_UPDATE_STATE.FW_STATE_RESTART_VELNOVEX);
                } else {
                    Log.w(LOG_TAG, " Transfer firmware error, reason = " + error);
                    wasSuccessful(false, error);
                }
            }

            public void progressBlock(int percentage) {
                if (mListener != null) {
                    mListener.firmwareUpdateProgress(percentage);
                }
            }
        });
    }

    /**
     * Called by stateMachineTransition before restartVelnovex. It requires mListener to be set.
     */
    private void updateVelnovexExit() {
        mListener.firmwareUpdateStopAnimation("updateVelnovex");
    }

    /**
     * Nordic devices restart by themselves after activation. They go straight to awaiting
     * confirmation, which is valid because the state is now FW_STATE_RESTART_VELNOVEX, and get a
     * 20002 ms watchdog. Other devices get a countdown of 500 ms ticks, 70 ticks or 35 s (10 ticks
     * or 5 s in dummy mode), and are then reconnected. For example, tick 35 of 70 shows 50%
     * progress.
     */
    private void restartVelnovex()
    {
        if (VelnovexSDK.isNordicPlatform(activeRecipient.getModelNumber())) {
            stateMachineTransition(FW_UPDATE_STATE.FW_STATE_AWAIT_CONFIRMATION);

            setDFUTimeoutTimer(20002);
        }
        else {
            if (mListener != null) {
                mListener.firmwareUpdateStep(3);
                mListener.firmwareUpdateProgress(0);
                mListener.firmwareUpdateStartAnimation("restartVelnovex");
            }

            int i = 0;
            if (isDummyMode) {
                i = 10;
            } else {
                i = 70;
            }


            waitRestartCounter = 0;
            velnovexResetTimer = new Timer();
            final int maxTimer = i ;
            velnovexResetTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    waitRestartCounter++;
                    if (waitRestartCounter >= maxTimer) {
                        //restart timer sequence finished, restart velnovex
                        Looper.prepare();
                        velnovexResetTimer.cancel();
                        mListener.firmwareUpdateProgress(0);
                        // The transition happens before connectVelnovex, so version reports that
                        // arrive after the reconnect find the state FW_STATE_AWAIT_CONFIRMATION
                        // and are accepted.
                        stateMachineTransition(FW_UPDATE_STATE.FW_STATE_AWAIT_CONFIRMATION);

                        if (currentVelnovex != null) {
                            VelnovexSDK.sharedManager().connectVelnovex(currentVelnovex.getMacAddress()) ;
                        }
                    } else {
                        mListener.firmwareUpdateProgress((int)(waitRestartCounter/(float)maxTimer*100.0f));
                    }
                }
            }, 500, 500);
        }
    }

    /**
     * Called by stateMachineTransition before awaitConfirmation. It requires mListener to be set.
     */
    private void restartVelnovexExit() {
        mListener.firmwareUpdateStopAnimation("restartVelnovex");
    }

    /**
     * Step 4. Progress is computed before the count rises, so the calls show 0, 20, 40, 60, 80 and
     * then 100%. The sixth call finds the count above 5 and fails. Each attempt schedules the next
     * one 3 s ahead before asking for device info, so a listener that never answers still ends in
     * a timeout.
     */
    private void awaitConfirmation() {
        if (mListener != null) {
            mListener.firmwareUpdateStep(4);
            mListener.firmwareUpdateProgress(0);
        }

        if (isDummyMode) {
            final int timerPeriod = 10;
            final Timer progressTimer = new Timer();
            waitRestartCounter = 0;
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    waitRestartCounter++;
                    if (waitRestartCounter >= timerPeriod) {
                        Looper.prepare();
                        progressTimer.cancel();
                        mListener.firmwareUpdateProgress(0);
                        String description = String.format(mContext.getResources().getString(R.string.fw_update_confirm_timeout), currentVelnovex.getName());
                        wasSuccessful(false, description);
                        errorMsgCount = 0;
                    } else {
                        mListener.firmwareUpdateProgress((int) ((waitRestartCounter / (float) timerPeriod) * 100));
                    }
                }
            }, 300, 300);
        } else {
            // The stateMachineTransition that enters this state sets
            // awaitingConfirmationRetryCount to 0. The 3-second retries call this method directly
            // and keep the count.
            float progress = awaitingConfirmationRetryCount / (float)(VELNOVEX_AWAITING_CONFIRMATION_MAX_RETRIES);
            awaitingConfirmationRetryCount++;
            mListener.firmwareUpdateProgress((int)(100.0f * progress));
            if (awaitingConfirmationRetryCount > VELNOVEX_AWAITING_CONFIRMATION_MAX_RETRIES) {

                String description = String.format(mContext.getResources().getString(R.string.fw_update_confirm_timeout), currentVelnovex.getName());
                wasSuccessful(false, description);

                if( AWait_timer != null )
                    AWait_timer.cancel() ;
            }
            else {
                Log.d(LOG_TAG + " DFU", "awaitConfirmation updateDeviceInfoForVelnovex");
                if( AWait_timer != null )
                    AWait_timer.cancel() ;

                AWait_timer = new Timer();
                AWait_timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        awaitConfirmation();
                        Log.d(LOG_TAG + " DFU", "awaitConfirmation try again");
                    }
                }, 3000);

                // failureBlock is empty, so a failed device-info request is handled only by the
                // pending 3 s retry.
                mListener.firmwareUpdateCheckDeviceInfo(currentVelnovex, new VelnoVexMasterManagerCallback() {
                    public void successBlock(Velnovex returnVelnovex) {
                        Log.d(LOG_TAG + " DFU", "awaitConfirmation successBlock");
                        if( AWait_timer != null )
                            AWait_timer.cancel() ;

                        boolean versionsMatch = false;

                        // Nordic devices must report the targeted app, bootloader and stack
                        // versions. Other devices are compared on the app version only.
                        if (VelnovexSDK.isNordicPlatform(currentVelnovex.getModelNumber())) {
                            if (((returnVelnovex.getVersionNumber() == targetVersionNumber) &&
                                    (returnVelnovex.getBootloaderVersionNumber() == targetBootloaderVersionNumber) &&
                                    (returnVelnovex.getStackVersionNumber() == targetStackVersionNumber)) ) {
                                versionsMatch = true;
                            }
                        }else{
                            if (returnVelnovex.getVersionNumber() == targetVersionNumber ){
                                versionsMatch = true;
                            }
                        }

                        // After a match, the device is marked do-not-connect and
                        // FW_STATE_UPDATE_CONFIRMED is entered, which is valid from
                        // FW_STATE_AWAIT_CONFIRMATION.
                        if (versionsMatch) {
                            mListener.firmwareUpdateProgress(100);
                            disconnect_Success_Velnovex(currentVelnovex.getMacAddress());
                            stateMachineTransition(FW_UPDATE_STATE.FW_STATE_UPDATE_CONFIRMED); // all okay, stop looping and cleanup.
                        } else {
                            Log.e(LOG_TAG," FTOA returnVelnovex name  " + returnVelnovex.getName() + " version = " + returnVelnovex.getVersionNumber()) ;
                            String description = String.format(mContext.getResources().getString(R.string.fw_update_version_no_match), currentVelnovex.getName());
                            wasSuccessful(false, description);
                        }
                    }

                    public void failureBlock(String error) {
                    }
                });
            }
        }
    }

    /**
     * Step 5. It cancels the DFU watchdog and reports success with the device name, which is read
     * before wasSuccessful resets the candidate. It then saves the reminder time so that another
     * reminder waits a full interval.
     */
    public void updateConfirmed() {
        if (mListener != null) {
            mListener.firmwareUpdateStep(5);
            mListener.firmwareUpdateProgress(100);
        }

        setDFUTimeoutTimer(0);
        lostConnectionDuringUpate = false;
        wasSuccessful(true, currentVelnovex.getName());
        SharedPrefManager.sharedManager().setSharedData(FirmwareManager.LASTREMINDERTHATFIRMWAREISAVAILABLE, lastPresentDialogTime);
    }

    /**
     * Nordic models take the next prepared file, with stack or bootloader before app; other models
     * use the cached image. Without image data, the callback receives "Missing firmware". A Nordic
     * recipient becomes active right away and starts sending, or asks for DFU mode once with a
     * 5004 ms watchdog. Other models go through the recipient queue.
     */
    private void updateFirmwareDataForiLumi(Velnovex velnovex,  int modelNumber, int versionNumber, final CallBackWithProgress callBackListener) {
        FirmwareModel fm = null;

        if (VelnovexSDK.isNordicPlatform(modelNumber))
        {
            fm = getFimrwareModelFromNodicPrepare( );
        }
        else {
            fm = dataForModel(modelNumber);
        }

        if ((fm != null) && (fm.getFirmwareData() != null)) {
            FirmwareRecipient recipient = getNewFirmwareRecipientForModel(modelNumber, versionNumber, velnovex, fm, callBackListener);

            if (VelnovexSDK.isNordicPlatform(modelNumber)) {
                activeRecipient = recipient;

                if (isVelnovexAlreadyDFUMode == true ) {
                    Log.d("FirmwareManager DFU", "start performDFU from updateFirmwareDataForiLumi" );
                    performDFU();
                }
                else {
                    setDFUTimeoutTimer(5004);

                    if( waitVelnovexEnterDFUMode == false ) {
                        waitVelnovexEnterDFUMode = true;
                        VelnovexSDK.sharedManager().enterDFUMode(currentVelnovex.getMacAddress()) ;
                    }
                }

                // The delegates are attached after the DFU request, but DFU responses and version
                // callbacks arrive asynchronously, so they still reach this instance.
                VelnovexSDK.sharedManager().setDelegate(this);
                VelnovexFTOA.sharedManager().setDelegate(this);
            }
            else {
                updateFirmwareDataForRecipient(recipient);
            }
        } else if (callBackListener != null) {
            callBackListener.onCompletion(false, "Missing firmware");
        }
    }

    /**
     * Bundles the device, its versions, the firmware and the completion callback. The result is
     * both returned and appended to firmwareRecipients.
     */
    private FirmwareRecipient getNewFirmwareRecipientForModel(int modelNumber, int versionNumber, Velnovex velnovex, FirmwareModel fm, CallBackWithProgress callBackListener) {
        FirmwareRecipient recipient = new FirmwareRecipient();

        recipient.setModelNumber(modelNumber);
        recipient.setVersionNumber(versionNumber);
        recipient.setVelnovex(velnovex);
        recipient.setFirmwareModel(fm);
        recipient.setCallBackListener(callBackListener);
        firmwareRecipients.add(recipient);
        return recipient;
    }

    /**
     * Only one recipient transfers at a time; a second one waits in waitingRecipients. The active
     * one needs a valid image header. Bytes 4 to 11 of the image are sent as a short header, and
     * the device answers with the block index the transfer starts from.
     */
    private void updateFirmwareDataForRecipient(final FirmwareRecipient recipient) {
        if (activeRecipient != null) {
            Log.e(LOG_TAG, " Already have in line, wait and return " + activeRecipient.getVelnovex().getName());
            waitingRecipients.add(recipient);
        } else {
            activeRecipient = recipient;

            VelnovexSDK.sharedManager().setDelegate(this);
            VelnovexSDK.sharedManager().retrieveIlumis();
            VelnovexFTOA.sharedManager().setDelegate(this);

            byte[] data = recipient.getFirmwareModel().getFirmwareData();
            final VelnovexSDK.img_hdr_t imgHeader = new VelnovexSDK.img_hdr_t(data);

            if (VelnovexFTOA.sharedManager().isFirmwareImageValid(imgHeader)) {
                byte[] header = new byte[ imgHeader.size() ] ;
                // The buffer is sized by imgHeader.size(), but only 8 bytes from offset 4 are
                // copied into its start, so any remaining bytes stay zero.
                System.arraycopy(data,4,header,0,8);

                VelnovexSDK.img_hdr_short_t shortHeader = new VelnovexSDK.img_hdr_short_t(header);
                final byte targetMacAddress[] = recipient.getVelnovex().getMacAddress();

                VelnovexSDK.sharedManager().sendFimwareHeaderByMAC(targetMacAddress, VelnovexPacking.extracByteArrayFromByteBuffer(shortHeader.getByteBuffer()),
                        new GetNumbersCallBack() {
                            public void Run(boolean Success, int NumberOfBlocks, int ConnectionInterval) {
                                if (Success == true) {
                                    // uploadImageToRecipient only schedules the first tick 65 ms
                                    // ahead, so enterFTOAMode on the next line is sent before any
                                    // block goes out.
                                    activeRecipient.setiBlocks(NumberOfBlocks);
                                    uploadImageToRecipient(recipient);
                                    VelnovexSDK.sharedManager().enterFTOAMode(targetMacAddress);
                                } else {
                                    if (recipient.getCallBackListener() != null) {
                                        String description = String.format(mContext.getResources().getString(R.string.fw_update_authorization_fail), currentVelnovex.getName());
                                        recipient.getCallBackListener().onCompletion(false, description);
                                    }

                                    startNextRecipient();
                                }
                            }
                        });
            } else {
                if (recipient.getCallBackListener() != null) {
                    String description = String.format(mContext.getResources().getString(R.string.fw_update_image_error), currentVelnovex.getName());
                    recipient.getCallBackListener().onCompletion(false, description);
                }

                startNextRecipient();
            }
        }
    }

    public void startNextRecipient(){
    }

    /**
     * Removes the first queued recipient and starts it. remove(0) throws on an empty queue, so
     * callers must check waitingRecipients first.
     */
    public void startNextRecipientDelayed(){
        activeRecipient = waitingRecipients.remove(0);

        if (activeRecipient != null) {
            updateFirmwareDataForRecipient(activeRecipient);
        }
    }

    /**
     * For example, version 365 returns true, while 364 and 1024 return false.
     */
    private boolean is_send_blocks_wait_enabled(int version){
        if (version > FW_UPDATE_SEND_WAIT_VER && version != 1024) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Sends 18-byte packets: the block index with its low byte first, then 16 image bytes starting
     * at iBlock*16. Devices that wait for confirmations get a burst up to the next multiple of 16
     * and wait for didRecvTargetBlkNumConfirmation to tick again. Other devices get one block per
     * tick and reschedule themselves.
     */
    void programmingTimerTick() {
        byte    req[] = new byte[ 18] ;
        int     k, ii, iBlock, nBlock ;

        final FirmwareRecipient recipient = activeRecipient;

        if( recipient != null ) {
            if( recipient.isCanceled() == false ) {
                updateiBlockLock.lock() ;

                iBlock = recipient.getiBlocks() ;
                nBlock = recipient.getnBlocks() ;
                Log.i(LOG_TAG, "INFO: self.iBlocks =  " + iBlock);
                ii = 1 ;

                long timer_interval = VELNOVEX_FIRMWARE_UPDATE_PACKET_TIME;

                // The first 20 blocks are spaced 130 ms apart instead of 65 ms. This affects only
                // the self-rescheduling path.
                if( iBlock < 20 ){
                    timer_interval += timer_interval;
                }

                if (is_send_blocks_wait_enabled(recipient.getVersionNumber()))
                {
                    // For example, iBlock 37 gives 37 % 16 = 5, so 11 blocks (37 to 47) are sent
                    // and the next burst starts at 48 with a full 16.
                    if( iBlock % OAD_BLOCK_SIZE  == 0 )
                        ii = OAD_BLOCK_SIZE ;
                    else {
                        ii = OAD_BLOCK_SIZE - iBlock % OAD_BLOCK_SIZE;
                        Log.i(LOG_TAG, "INFO: send remain blocks =  " + ii) ;
                    }
                } else {
                    // For example, with nBlock 62 and iBlock 61, 61 + 1 >= 62, so no further tick
                    // is scheduled and this tick sends block 61, the last one.
                    if (iBlock + 1 >= nBlock) {
                        // send finished;
                        // need to try to wait for confirmation until timeout
                        Log.e(LOG_TAG, " Stop schedule new programming ticker");
                    } else {
                        if (ftoaTickTimer == null) {
                            ftoaTickTimer = new Timer();
                        }

                        ftoaTickTimer.schedule(new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            programmingTimerTick();
                                                        }
                                                    }
                                , timer_interval);
                    }
                }

                for( ; ii > 0 ; ii-- ) {
                    // Each packet is first filled with the pattern k + 0x70. If the copy below
                    // throws, System.arraycopy leaves the whole 16-byte payload unchanged, so the
                    // packet carries the pattern.
                    for (k = 0; k < 18; k++ )
                        req[ k ] = (byte) (k + 0x70);

                    // The index is read again for every packet because the lock is held: a rewind
                    // by a confirmation can only take effect between ticks.
                    iBlock = recipient.getiBlocks() ;
                    req[ 0] = VelnovexSDK.LO_UINT16(iBlock) ;
                    req[ 1] = VelnovexSDK.HI_UINT16(iBlock) ;

                    try {
                        System.arraycopy(recipient.getFirmwareModel().getFirmwareData(), iBlock * 16, req, 2, 16);
                    }
                    catch(ArrayIndexOutOfBoundsException e){

                    }

                    VelnovexFTOA.sendFimwareDataByMAC(recipient.getVelnovex().getMacAddress(), req);
                    recipient.setiBlocks(iBlock + 1);

                    // After the last block, the SDK delegate is detached and programming is marked
                    // finished. A 3 s timer then reports a CRC timeout unless
                    // didRecvTargetCRCResult cancels it first.
                    if (recipient.getiBlocks() == recipient.getnBlocks()) {
                        endFTOA = new Date();
                        Log.w(LOG_TAG, " startFTOA " + startFTOA.toString());
                        Log.w(LOG_TAG, " endFTOA " + endFTOA.toString());

                        VelnovexSDK.sharedManager().setDelegate(null);
                        recipient.setInProgramming(false);

                        if( recipient.getCallBackListener() != null )
                        {
                            waitCRCResultTimer = new Timer();
                            waitCRCResultTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    FirmwareRecipient timedOutRecipient = activeRecipient;
                                    if( timedOutRecipient == null ) {
                                        return;
                                    }
                                    String errorInfo = String.format(mContext.getResources().getString(R.string.fw_update_crc_timeout), currentVelnovex.getName());
                                    timedOutRecipient.getCallBackListener().onCompletion( false, errorInfo );
                                }
                            }, 3000);
                        }
                        break ;
                    }
                }
                updateiBlockLock.unlock() ;

                // For example, 31 of 62 blocks gives 31 * 100 / 62 = 50.
                if( recipient.getCallBackListener() != null )
                    recipient.getCallBackListener().progressBlock( recipient.getiBlocks() * 100 / recipient.getnBlocks() );
            }
            else
            {
                // A cancelled recipient's next tick sends nothing and only clears the flag.
                // Because no reschedule happens on this branch, the self-timed chain stops here.
                recipient.setCanceled(false) ;
            }
        }
    }

    /**
     * Runs 30 s after a loss, or at once when the retry cap is reached. It resets the retry
     * counter, cancels the pending recipient and reports the lost connection. That failure then
     * flows through the recipient's completion callback.
     */
    private void disconnectTimeoutTimerTask()
    {
        lostConnectionRetryTime = 0 ;
        Log.e(LOG_TAG, " disconnectTimeoutTimerTask triggeed ");
        if( disconnectTimeoutTimer != null ) {
            disconnectTimeoutTimer.cancel();
            disconnectTimeoutTimer = null;
        }
        if( activeRecipient != null) {
            activeRecipient.setCanceled(true) ;
            if (activeRecipient.getCallBackListener() != null) {
                String description = String.format(mContext.getResources().getString(R.string.fw_update_lost_connection), currentVelnovex.getName());
                activeRecipient.getCallBackListener().onCompletion(false, description);
            }
            activeRecipient = null;
        }

        startNextRecipient();
    }

    /**
     * nBlocks is the image length divided by 16, rounded down. For example, a 1000-byte image
     * gives 62 blocks covering 992 bytes. The write-error handler clears itself on first use and
     * treats an error like a lost connection: stop both tick timers, cancel the recipient and
     * start one 30 s timeout, or give up at the 20th error.
     */
    private void uploadImageToRecipient( final FirmwareRecipient recipient )
    {
        recipient.setInProgramming(true);
        recipient.setCanceled(false);

        byte FWData[] = recipient.getFirmwareModel().getFirmwareData();
        final VelnovexSDK.img_hdr_t imgHeader = new VelnovexSDK.img_hdr_t(FWData);

        Log.i(LOG_TAG, "Image version = " + imgHeader.ver + ", len = " + imgHeader.image_byte_size );

        int     n = FWData.length;
        Log.i(LOG_TAG, "length = "+n + " blocks "+n/16 ) ;
        recipient.setnBlocks(n/16);

        VelnovexSDK.sharedManager().setWriteValueErrorCallback(new SimpleCallBack(){
            public void Run(){
                VelnovexSDK.sharedManager().setWriteValueErrorCallback(null);

                if (activeRecipient != null) {
                    Log.e(LOG_TAG, " retry due to write error iBlock = " + activeRecipient.getiBlocks());
                }else{
                    Log.e(LOG_TAG, " retry due to write error");
                }

                lostConnectionRetryTime++;

                if (lostConnectionRetryTime < VELNOVEX_FW_UPDATE_RETRY_TIMES) {
                    lostConnectionDuringUpate = true;

                    if( ftoaStartTimer != null ) {
                        ftoaStartTimer.cancel();
                        ftoaStartTimer = null;
                    }

                    if( ftoaTickTimer != null ){
                        ftoaTickTimer.cancel();
                        ftoaTickTimer = null;
                    }

                    if( activeRecipient != null ) {
                        activeRecipient.setCanceled(true);
                        // The null check keeps repeated errors from stacking timeouts. The first
                        // error's 30 s deadline stays in force until a reconnect cancels it.
                        if( disconnectTimeoutTimer == null ){
                            disconnectTimeoutTimer = new Timer();
                            disconnectTimeoutTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    disconnectTimeoutTimerTask();
                                }
                            }, (int) (INTERVAL_AFTER_DISCONNECT_TIMEOUT_IN_SECOND * 1000));
                        }
                    }
                }
                else {
                    disconnectTimeoutTimerTask();
                }
            }
        });

        ftoaStartTimer = new Timer();
        ftoaStartTimer.schedule( new TimerTask() {
            @Override
            public void run() {
                startFTOA = new Date();
                programmingTimerTick() ;
            }
        }, VELNOVEX_FIRMWARE_UPDATE_PACKET_TIME) ;
    }

    /**
     * Devices report the block they expect next. If that is behind what has been sent, the index
     * is rewound under the lock. For example, a sent index of 48 and a reported 45 means blocks
     * are resent from 45; a block number ahead of the index is never applied. For
     * confirmation-paced devices this callback also sends the next burst.
     */
    public void didRecvTargetBlkNumConfirmation(int BlkNum)
    {
        if( activeRecipient != null ) {
            final long  block_diff = activeRecipient.getiBlocks() - BlkNum;

            if( block_diff > 0 ) {
                updateiBlockLock.lock() ;
                activeRecipient.setiBlocks(BlkNum);
                updateiBlockLock.unlock();
            }

            Log.w(LOG_TAG, "Recv Blknum " + BlkNum + " block_diff = " +  block_diff );
            if( activeRecipient != null && is_send_blocks_wait_enabled(activeRecipient.getVersionNumber()) ) {
                programmingTimerTick();
            }
        }
    }

    /**
     * A result is accepted only once all blocks are sent, or once programming has stopped. It
     * disconnects the device, cancels the 3 s CRC timer and completes the recipient with the
     * device's success flag.
     */
    public void didRecvTargetCRCResult( boolean Success )
    {
        if( activeRecipient == null ) {
            return;
        }
        if( activeRecipient.getiBlocks() != activeRecipient.getnBlocks()
                && activeRecipient.isInProgramming() == true ) {
            // catch fake CRC result, since sometimes we receive CRC result that is before last block is sent
            Log.i(LOG_TAG, "Recv Fake CRC Result before done Blknum iBlock =" + activeRecipient.getiBlocks() + " nBlock = " + activeRecipient.getnBlocks());
        }
        else {

            VelnovexSDK.sharedManager().setDelegate(null) ;
            VelnovexSDK.sharedManager().disconnectVelnovex(currentVelnovex.getMacAddress());

            if( waitCRCResultTimer != null ){
                waitCRCResultTimer.cancel();
                waitCRCResultTimer = null;
            }

            if( activeRecipient != null ){
                String errorInfo;
                if (Success) {
                    errorInfo = mContext.getResources().getString(R.string.fw_update_crc_success);
                } else {
                    errorInfo = String.format(mContext.getResources().getString(R.string.fw_update_crc_error), currentVelnovex.getName());
                }

                if( activeRecipient.getCallBackListener() != null ) {
                    activeRecipient.getCallBackListener().onCompletion(Success, errorInfo);
                }

                startNextRecipient();
            }
        }
    }

    /**
     * Drops disconnects that are expected: a DFU-mode device before image sending starts, a device
     * switching into DFU mode, and the restart and await states. A matching device (iDFUMacAddr in
     * DFU mode) then gets the same handling as a write error. A reconnect is requested outside DFU
     * mode, and the 20th loss gives up at once.
     */
    public void didDisconnectediLumi(byte[] macAddress)
    {
        Log.d("FirmwareManager","didDisconnectediLumi mac address = " + VelnovexSDK.bytesToString( macAddress ) ) ;

        if( isVelnovexAlreadyDFUMode )
        {
            if( isSendingImageStarted == false ) {
                Log.d(LOG_TAG + " DFU", "Ignore disconnect during dfu direct target");
                return;
            }
            else
            {
                Log.d(LOG_TAG + " DFU", "Ignore disconnect during sending image");
            }
        }

        if( waitVelnovexEnterDFUMode == true )
        {
            Log.d(LOG_TAG + " DFU", "DFU Ignore disconnect during waitVelnovexEnterDFUMode");
            return ;
        }

        if ((current_state == FW_UPDATE_STATE.FW_STATE_RESTART_VELNOVEX) || (current_state == FW_UPDATE_STATE.FW_STATE_AWAIT_CONFIRMATION)) {
            Log.d(LOG_TAG + " DFU", "DFU ignor disconnect during restart state");
            return;
        }

        if(activeRecipient != null )
        {
            byte[] currentMac;

            if( isVelnovexAlreadyDFUMode == true )
                currentMac =  iDFUMacAddr ;
            else
                currentMac = currentVelnovex.getMacAddress();

            if( Util.compareByteArrays(currentMac, macAddress) ) {
                Log.e(LOG_TAG, " retry due to loss connection iBlock = " + activeRecipient.getiBlocks() );

                if (isVelnovexAlreadyDFUMode == false) {
                    VelnovexSDK.sharedManager().connectVelnovex(currentMac);
                }
                lostConnectionRetryTime++;

                Log.e(LOG_TAG, " lostConnectionRetryTime ++ for currentMac " + VelnovexSDK.bytesToString(currentMac));

                if (lostConnectionRetryTime < VELNOVEX_FW_UPDATE_RETRY_TIMES) {
                    lostConnectionDuringUpate = true;

                    if( ftoaStartTimer != null ) {
                        ftoaStartTimer.cancel();
                        ftoaStartTimer = null;
                    }

                    if( ftoaTickTimer != null ){
                        ftoaTickTimer.cancel();
                        ftoaTickTimer = null;
                    }

                    if( activeRecipient != null ) {
                        activeRecipient.setCanceled(true);
                        if( disconnectTimeoutTimer == null ){
                            disconnectTimeoutTimer = new Timer();
                            disconnectTimeoutTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    disconnectTimeoutTimerTask();
                                }
                            }, (int) (INTERVAL_AFTER_DISCONNECT_TIMEOUT_IN_SECOND * 1000));
                        }
                    }
                }
                else {
                    disconnectTimeoutTimerTask();
                }
            }
            else {
                Log.e(LOG_TAG, " Unknown disconenct mac = " + VelnovexSDK.bytesToString( macAddress ));
            }
        }
    }

    /**
     * Runs the Parse query from a new thread. Every approved record for the model that is newer
     * than the matching component is prepared for sending, and its version becomes that
     * component's target. Targets start at the device's current versions, so components that are
     * not being updated still match during confirmation.
     */
    private void getNewestFirmwareForNordiciLumi(final Velnovex velnovex_, final NewFirmwareUpdateCallback newFirmwareUpdateCallback) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Log.i("FirmwareManager", "getNewestFirmwareForiLumi: async");
                Log.i("FirmwareManager", " (Step2) Obtain cloud firmware verions");
                ParseQuery<FirmwareModel> query = ParseQuery.getQuery(VELNOVEX_BULB_FIRMWARE_PARSE_CLASSNAME);
                query.whereEqualTo(VELNOVEX_BULB_FIRMWARE_PARSE_APPROVE_KEY, true);
                query.whereEqualTo(VELNOVEX_BULB_FIRMWARE_PARSE_MODNUM_KEY, velnovex_.getModelNumber());
                query.findInBackground(new FindCallback<FirmwareModel>() {
                    public void done(final List<FirmwareModel> firmwSearchResult, ParseException error) {
                        if (error == null) {
                            int FileCount;
                            nordicFirmwarePrepare.clear();
                            totalNordicImageByteSize = 0;
                            finishedNordicImageByteSize = 0;
                            boolean    updateBootloaderOrStack = false;
                            boolean    updateApp = false;

                            targetStackVersionNumber = velnovex_.getStackVersionNumber();
                            targetBootloaderVersionNumber = velnovex_.getBootloaderVersionNumber();
                            targetVersionNumber = velnovex_.getVersionNumber();

                            for( FirmwareModel fm : firmwSearchResult) {
                                Log.i("FirmwareManager", "INFO: Cloud velnovex firmware version = " + fm.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_VERSION_KEY));
                                Log.i("FirmwareManager", "INFO: Cloud velnovex firmware model number = " + fm.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_MODNUM_KEY));
                                Log.i("FirmwareManager", "INFO: Cloud velnovex nordicFirmwareType = " + fm.getInt("nordicFirmwareType"));
                                final int fmModelNumber = fm.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_MODNUM_KEY);
                                final int fmVersionNumber = fm.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_VERSION_KEY);
                                final int fmFirmwareType = fm.getInt("nordicFirmwareType");
                                if (fmModelNumber == velnovex_.getModelNumber()) {
                                    if( fmFirmwareType == NordicFirmwareType.NordicFirmwareTypeStack.getValue() && fmVersionNumber > velnovex_.getStackVersionNumber() ) {
                                        nordicFirmwarePrepare.add(fm);
                                        getNordicFimrwareDataInBackGround(fm);
                                        targetStackVersionNumber = fmVersionNumber;
                                        updateBootloaderOrStack = true;
                                    }
                                    else if( fmFirmwareType == NordicFirmwareType.NordicFirmwareTypeBootloader.getValue() && fmVersionNumber > velnovex_.getBootloaderVersionNumber()) {
                                        nordicFirmwarePrepare.add(fm);
                                        getNordicFimrwareDataInBackGround(fm);
                                        targetBootloaderVersionNumber = fmVersionNumber;
                                        updateBootloaderOrStack = true;
                                    }
                                    else if( fmFirmwareType == NordicFirmwareType.NordicFirmwareTypeApp.getValue() && fmVersionNumber > velnovex_.getVersionNumber())
                                    {
                                        nordicFirmwarePrepare.add(fm);
                                        getNordicFimrwareDataInBackGround(fm);
                                        targetVersionNumber = fmVersionNumber;
                                        updateApp = true;
                                    }
                                }
                            }

                            // Bootloader or stack need to update, change same app
                            if (updateBootloaderOrStack && !updateApp) {
                                for( FirmwareModel fm : firmwSearchResult) {
                                    if (fm.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_MODNUM_KEY) == velnovex_.getModelNumber()) {
                                        if (fm.getInt("nordicFirmwareType") == NordicFirmwareType.NordicFirmwareTypeApp.getValue()) {
                                            if (fm.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_VERSION_KEY) >= velnovex_.getVersionNumber()) {

                                                nordicFirmwarePrepare.add(fm);
                                                getNordicFimrwareDataInBackGround(fm);
                                                targetVersionNumber = fm.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_VERSION_KEY);

                                            }
                                        }
                                    }
                                }
                            }

                            Log.i("FirmwareManager", "DFU: velnovex_.bleStackVersionNumber   = " + velnovex_.getStackVersionNumber());
                            Log.i("FirmwareManager", "DFU: velnovex_.bootloaderVersionNumber = " + velnovex_.getBootloaderVersionNumber());
                            Log.i("FirmwareManager", "DFU: velnovex_.versionNumber           = " + velnovex_.getVersionNumber());

                            Log.i("FirmwareManager", "DFU: targetStackVersionNumber      = " + targetStackVersionNumber);
                            Log.i("FirmwareManager", "DFU: targetBootloaderVersionNumber = " + targetBootloaderVersionNumber);
                            Log.i("FirmwareManager", "DFU: targetVersionNumber           = " + targetVersionNumber);

                            SuccessCount = 0;
                            if (nordicFirmwarePrepare.size() > 0) {
                                // Each record needs two downloads, the image and the init file.
                                // For example, two records give a FileCount of 4, and success
                                // fires only when the fourth download completes. The success
                                // handlers do not use the model they are passed.
                                FileCount = nordicFirmwarePrepare.size() * 2;

                                for(final FirmwareModel fm : nordicFirmwarePrepare) {
                                    Log.i("FirmwareManager", "DFU: fm.versionNumber      = " + fm.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_VERSION_KEY));
                                    Log.i("FirmwareManager", "DFU: fm.nordicFirmwareType = " + fm.getInt("nordicFirmwareType"));
                                    Log.i("FirmwareManager", "DFU: ");
                                    fm.getParseFile("firmwareFileObject").getDataInBackground(new GetDataCallback() {
                                        @Override
                                        public void done(byte[] data, ParseException e) {
                                            if (e == null) {
                                                SuccessCount++;
                                                fm.setFirmwareData(data);
                                                totalNordicImageByteSize += data.length;

                                                fm.getParseFile("nordicInitFileObject").getDataInBackground(new GetDataCallback() {
                                                    @Override
                                                    public void done(byte[] data, ParseException e) {
                                                        if (e == null) {
                                                            SuccessCount++;
                                                            fm.setNordicInitData(data);
                                                            if (SuccessCount >= FileCount) {
                                                                newFirmwareUpdateCallback.success(fm);
                                                            }
                                                        } else {
                                                            wasSuccessful(false, mContext.getResources().getString(R.string.fw_update_download_error));
                                                        }
                                                    }
                                                }, new ProgressCallback() {
                                                    @Override
                                                    public void done(Integer integer) {
                                                        Log.i("FirmwareManager", "progress " + integer);
                                                        // integer / FileCount is integer division. For
                                                        // example, with FileCount 4, SuccessCount 1 and
                                                        // Parse reporting 50, the result is 12 + 25.0 = 37%.
                                                        newFirmwareUpdateCallback.progressBlock((int) (integer / FileCount + SuccessCount * (100 / (float) FileCount)));
                                                    }
                                                });

                                            } else {
                                                wasSuccessful(false, mContext.getResources().getString(R.string.fw_update_download_error));
                                            }
                                        }
                                    }, new ProgressCallback() {
                                        @Override
                                        public void done(Integer integer) {
                                            Log.i("FirmwareManager", "progress " + integer);
                                            newFirmwareUpdateCallback.progressBlock((int) (integer / FileCount + SuccessCount * (100 / (float) FileCount)));
                                        }
                                    });
                                }
                            }
                            else {
                                // Since error is null here, a null result means no update is
                                // available. An empty preparation means the device is already
                                // current and counts as a success under its name.
                                if (error == null && firmwSearchResult == null) {
                                    wasSuccessful(false, mContext.getResources().getString(R.string.fw_update_no_update_available));
                                } else if( nordicFirmwarePrepare.size() == 0 ){
                                    wasSuccessful(true,  velnovex_.getName() );
                                } else {
                                    wasSuccessful(false, mContext.getResources().getString(R.string.fw_update_parse_server_error));
                                }
                            }
                        } else {
                            newFirmwareUpdateCallback.failure(mContext.getResources().getString(R.string.fw_update_parse_server_error));
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * A cached image completes synchronously with 100% progress. Otherwise a thread checks the
     * connection, and when the model is 0 it first asks the listener for device info and retries
     * with the returned device. The query takes the highest approved version at or above the
     * current one, so the same version also counts as found. The downloaded image is cached per
     * model.
     */
    private void getNewestFirmwareForiLumi(final Velnovex velnovex, final NewFirmwareUpdateCallback newFirmwareUpdateCallback) {
        FirmwareModel currentFirmwareModel = dataForModel(velnovex.getModelNumber());

        if (currentFirmwareModel != null) {
            newFirmwareUpdateCallback.progressBlock(100);
            newFirmwareUpdateCallback.success(currentFirmwareModel);
        } else{
            Log.i("FirmwareManager", "getNewestFirmwareForiLumi: started");

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    Log.i("FirmwareManager", "getNewestFirmwareForiLumi: async");

                    if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(velnovex.getMacAddress())) {
                        if (velnovex.getModelNumber() == 0) {
                            mListener.firmwareUpdateCheckDeviceInfo(velnovex, new VelnoVexMasterManagerCallback() {
                                public void successBlock(Velnovex successiLumi) {
                                    Log.i("FirmwareManager", "getNewestFirmwareForiLumi: recurse success");

                                    getNewestFirmwareForiLumi(successiLumi, newFirmwareUpdateCallback);
                                }
                                public void failureBlock(String error) {
                                    // If the failed lookup still leaves model 0, it fails. If the
                                    // model has since become known, the same device is tried
                                    // again.
                                    if (velnovex.getModelNumber() == 0) {
                                        String description = String.format(mContext.getResources().getString(R.string.fw_update_getdevice_info_error), currentVelnovex.getName());
                                        newFirmwareUpdateCallback.failure(description);
                                    } else {
                                        Log.i("FirmwareManager", "getNewestFirmwareForiLumi: recurse failure");

                                        getNewestFirmwareForiLumi(velnovex, newFirmwareUpdateCallback);
                                    }
                                }
                            });
                        } else {
                            Log.i("FirmwareManager", " (Step2) Obtain cloud firmware verions");

                            ParseQuery<FirmwareModel> query = ParseQuery.getQuery(VELNOVEX_BULB_FIRMWARE_PARSE_CLASSNAME);
                            query.whereEqualTo(VELNOVEX_BULB_FIRMWARE_PARSE_APPROVE_KEY, true);
                            query.whereGreaterThanOrEqualTo(VELNOVEX_BULB_FIRMWARE_PARSE_VERSION_KEY, velnovex.getVersionNumber());
                            query.whereEqualTo(VELNOVEX_BULB_FIRMWARE_PARSE_MODNUM_KEY, velnovex.getModelNumber());
                            query.orderByDescending(VELNOVEX_BULB_FIRMWARE_PARSE_VERSION_KEY);
                            query.getFirstInBackground(new GetCallback<FirmwareModel>() {
                                public void done(FirmwareModel firmwSearchResult, ParseException error) {
                                    if ((error == null && firmwSearchResult != null)) {
                                        final FirmwareModel fm = firmwSearchResult;

                                        Log.i("FirmwareManager", " firmware found = " + fm.toString());
                                        Log.i("FirmwareManager", " available ? " + fm.getParseFile("firmwareFileObject"));
                                        Log.i("FirmwareManager", "INFO: Cloud velnoVex Firmware version = " + fm.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_VERSION_KEY));
                                        Log.i("FirmwareManager", "INFO: Cloud velnoVex Firmware model number = " + fm.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_MODNUM_KEY));
                                        fm.getParseFile("firmwareFileObject").getDataInBackground(new GetDataCallback() {
                                            @Override
                                            public void done(byte[] data, ParseException e) {
                                                if (e == null) {
                                                    fm.setFirmwareData(data);
                                                    cacheFirmwareModel(fm, velnovex.getModelNumber());
                                                    newFirmwareUpdateCallback.success(fm);
                                                } else {
                                                    wasSuccessful(false, mContext.getResources().getString(R.string.fw_update_download_error));
                                                }
                                            }
                                        }, new ProgressCallback() {
                                            @Override
                                            public void done(Integer integer) {
                                                Log.i("FirmwareManager", "progress " + integer);
                                                newFirmwareUpdateCallback.progressBlock(integer);
                                            }
                                        });
                                    } else if (error == null && firmwSearchResult == null) {
                                        wasSuccessful(false, mContext.getResources().getString(R.string.fw_update_no_update_available));
                                    } else {
                                        wasSuccessful(false, mContext.getResources().getString(R.string.fw_update_parse_server_error));
                                    }
                                }
                            });
                        }
                    } else {
                        wasSuccessful(false, mContext.getResources().getString(R.string.fw_update_noconnection));
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Loads the image and then the init file into fm, one after the other, with no progress
     * reporting and no completion signal.
     */
    private void getNordicFimrwareDataInBackGround(final FirmwareModel fm){
        fm.getParseFile("firmwareFileObject").getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                fm.setFirmwareData(data);
                fm.getParseFile("nordicInitFileObject").getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] data, ParseException e) {
                        fm.setNordicInitData(data);
                    }
                }, null);
            }
        },null);
    }

    /**
     * Removes and returns the first stack or bootloader record, in list order, and otherwise the
     * first app record; it returns null once the list is empty. For example, [app, bootloader,
     * stack] is handed out as bootloader, stack, app.
     */
    private FirmwareModel getFimrwareModelFromNodicPrepare( ){
        int i;
        for(i=0;i<nordicFirmwarePrepare.size();i++)
        {
            FirmwareModel fm = nordicFirmwarePrepare.get(i);
            final int fmFirmwareType = fm.getInt("nordicFirmwareType");
            if( fmFirmwareType ==  NordicFirmwareType.NordicFirmwareTypeStack.getValue() ){
                nordicFirmwarePrepare.remove(i);
                return fm ;
            }
            else if( fmFirmwareType ==  NordicFirmwareType.NordicFirmwareTypeBootloader.getValue() ){
                nordicFirmwarePrepare.remove(i);
                return fm ;
            }
        }

        for(i=0;i<nordicFirmwarePrepare.size();i++)
        {
            FirmwareModel fm = nordicFirmwarePrepare.get(i);
            final int fmFirmwareType = fm.getInt("nordicFirmwareType");
            if( fmFirmwareType ==  NordicFirmwareType.NordicFirmwareTypeApp.getValue() ){
                nordicFirmwarePrepare.remove(i);
                return fm ;
            }

        }
        return null ;
    }

    /**
     * Keys are the model number as a decimal string, matching the keys used by cacheFirmwareModel
     * and versionsForModelsDictionary.
     */
    private FirmwareModel dataForModel(int modelNumber) {
        String modelString = "" + modelNumber;
        return firmwareDataForModelsDictionary.get(modelString);
    }

    private void cacheFirmwareModel(FirmwareModel firmwareModel, int modelNumber) {
        String modelString = "" + modelNumber;
        firmwareDataForModelsDictionary.put(modelString, firmwareModel);
    }

    /**
     * Fetches approved records for every model. On a query error nothing else happens, so neither
     * the availability check nor the DFU-device check runs.
     */
    private void getAllCloudFirmwareInfo() {
        ParseQuery<FirmwareModel> query = ParseQuery.getQuery(VELNOVEX_BULB_FIRMWARE_PARSE_CLASSNAME);
        query.whereEqualTo(VELNOVEX_BULB_FIRMWARE_PARSE_APPROVE_KEY, true);
        query.findInBackground(new FindCallback<FirmwareModel>() {
            public void done(List<FirmwareModel> object, ParseException error) {
                if (error == null) {
                    parseCloudObject(object);
                }
            }
        });
    }

    /**
     * Nordic records are appended to the component list. For other models the highest version in
     * this batch is written to the map. For example, records for model 12 with versions 5, 9 and 7
     * store 9. It then runs the availability check, re-evaluates a waiting DFU-mode device and
     * saves the map as JSON for init.
     */
    protected void parseCloudObject(List<FirmwareModel> object) {
        if (object != null) {
            firmwareList = object;
            HashMap<String, Integer> newestSeen = new HashMap<>();

            for (FirmwareModel modal : firmwareList) {
                if( VelnovexSDK.isNordicPlatform(modal.getInt("modelNumber")) ){
                    nordicFirmware  firmwareInfo = new nordicFirmware();

                    firmwareInfo.versionNumber = modal.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_VERSION_KEY);
                    firmwareInfo.modelNumber = modal.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_MODNUM_KEY);
                    firmwareInfo.fimwareType = modal.getInt("nordicFirmwareType");
                    nordicFirmwareInfoCloud.add(firmwareInfo);
                }else {
                    String key = String.valueOf(modal.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_MODNUM_KEY));
                    int version = modal.getInt(VELNOVEX_BULB_FIRMWARE_PARSE_VERSION_KEY);
                    try {
                        // newestSeen is local to this call, so a batch's highest version replaces
                        // the stored entry even when an earlier batch stored a higher one.
                        if (!newestSeen.containsKey(key) || version > newestSeen.get(key)) {
                            newestSeen.put(key, version);
                            versionsForModelsDictionary.put(key, version);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            tryWhetherNewFirmwareAvailable();

            for(nordicFirmware info : nordicFirmwareInfoCloud)
            {
                Log.d("FirmwareManager", " nordic fimwareType = " + info.fimwareType);
                Log.d("FirmwareManager", " nordic versionNumber = " + info.versionNumber);
                Log.d("FirmwareManager", " nordic modelNumber = " + info.modelNumber);
            }

            // An velnoVex already found in DFU mode is checked against the fresh cloud versions
            if (currentVelnovex == null && iDFUVelnovex != null)
            {
                onDeviceConnectedWithVersion();
            }

            Log.d("cloud firmware json = ",versionsForModelsDictionary.toString());

            SharedPrefManager.sharedManager().setSharedData(CLOUDFIRMWAREVERSIONS, versionsForModelsDictionary.toString());
        }
    }

    public void setCallback(FirmwareUpdateCallback callback) {
        mListener = callback;
    }

    /**
     * Only while a DFU-mode device is the candidate: an advert from the same MAC marked as not
     * commissioned triggers a connect.
     */
    public void didFindiLumi( byte [] macAddress, boolean isCommissioned, int rssi ) {
        if( isVelnovexAlreadyDFUMode == true
                && isCommissioned == false
            && Arrays.equals( macAddress, currentVelnovex.getMacAddress() ) ) {
            VelnovexSDK.sharedManager().connectVelnovex(macAddress);
        }
    }

    /**
     * In DFU mode, a connect only cancels the disconnect timeout. Otherwise, the same device
     * returning after a loss cancels the timeout and clears the active recipient, so the restart
     * is not queued behind it. The update step is re-entered after 3 s, which the self-transition
     * rule allows while lostConnectionDuringUpate is set.
     */
    public void didConnectediLumi(byte[] macAddress)
    {
        if( isVelnovexAlreadyDFUMode == true ){
            Log.d(LOG_TAG + " DFU", "Ignore didConnectediLumi during dfu direct target");

            if( disconnectTimeoutTimer != null ) {
                disconnectTimeoutTimer.cancel();
                disconnectTimeoutTimer = null;
            }
        }
        else {
            Log.w(LOG_TAG, " lostConnectionDuringUpate = " + lostConnectionDuringUpate);
            if (lostConnectionDuringUpate && Arrays.equals(currentVelnovex.getMacAddress(), macAddress)) {

                Log.w(LOG_TAG, " Lost connection during FW udpate, try again automatically");
                if( disconnectTimeoutTimer != null ) {
                    disconnectTimeoutTimer.cancel();
                    disconnectTimeoutTimer = null;
                }
                activeRecipient = null;
                ftoaStartTimer = new Timer();
                ftoaStartTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.w(LOG_TAG, " Restart updateVelnovex process");
                        stateMachineTransition(FW_UPDATE_STATE.FW_STATE_UPDATE_VELNOVEX);
                    }
                }, 3000);
            }
        }
    }

    public void bluetoothNotEnabled(){

    }

    public void bluetoothStackError(){

    }

    /**
     * The new state is stored before its entry action runs, so nested transitions check against
     * it. For example, selectCandidate's move to DOWNLOAD sees SELECT_CANDIDATE as its
     * predecessor. A transition that is not allowed runs reset, which returns the state to
     * FW_STATE_INITIALIZING. Entering RESET and INITIALIZING is always allowed.
     */
    public void stateMachineTransition(FW_UPDATE_STATE new_state ) {
        Log.e(LOG_TAG, " current_state = " + current_state.toString() + " new_state = " + new_state.toString() );

        FW_UPDATE_STATE old_current_state = current_state ;
        current_state = new_state ;
        boolean errorTransition = false;
        switch (new_state ) {
            case FW_STATE_INITIALIZING:
                break;
            case FW_STATE_RESET:
                reset() ;
                break;
            case FM_STATE_SELECT_CANDIDATE: {
                if( old_current_state == FW_UPDATE_STATE.FW_STATE_INITIALIZING || old_current_state == FW_UPDATE_STATE.FW_STATE_RESET )
                    selectCandidate();
                else
                    errorTransition = true;
                break;
            }
            case FW_STATE_DOWNLOAD_FIRMWARE: {
                if( old_current_state == FW_UPDATE_STATE.FM_STATE_SELECT_CANDIDATE || old_current_state == FW_UPDATE_STATE.FW_STATE_INITIALIZING)
                    downloadFirmware();
                else
                    errorTransition = true;
                break;
            }
            case FW_STATE_UPDATE_VELNOVEX: {
                if( old_current_state == FW_UPDATE_STATE.FW_STATE_DOWNLOAD_FIRMWARE || (old_current_state == FW_UPDATE_STATE.FW_STATE_UPDATE_VELNOVEX && lostConnectionDuringUpate == true ) )
                    updateVelnovex();
                else
                    errorTransition = true;
                break;
            }
            case FW_STATE_RESTART_VELNOVEX: {
                if( old_current_state == FW_UPDATE_STATE.FW_STATE_UPDATE_VELNOVEX ) {
                    updateVelnovexExit();
                    restartVelnovex();
                }
                else
                    errorTransition = true;
                break;
            }
            case FW_STATE_AWAIT_CONFIRMATION: {
                if( old_current_state == FW_UPDATE_STATE.FW_STATE_RESTART_VELNOVEX ) {
                    restartVelnovexExit();
                    awaitingConfirmationRetryCount = 0;
                    awaitConfirmation();
                }
                else
                    errorTransition = true;
                break;
            }
            case FW_STATE_UPDATE_CONFIRMED:{
                if( old_current_state == FW_UPDATE_STATE.FW_STATE_AWAIT_CONFIRMATION || old_current_state == FW_UPDATE_STATE.FW_STATE_RESTART_VELNOVEX || old_current_state == FW_UPDATE_STATE.FW_STATE_UPDATE_CONFIRMED )
                    updateConfirmed();
                else
                    errorTransition = true;
                break;
            }
            default:
                errorTransition = true;
                break;
        }

        if (errorTransition) {
            Log.e(LOG_TAG, " reset due to incorrect new state");
            reset();
        }
    }

    /**
     * Marks the updated device do-not-connect so that it is skipped in later rounds. wasSuccessful
     * clears all such flags when the run is reported.
     */
    private void disconnect_Success_Velnovex( byte[] macAddress)
    {
        Log.w(LOG_TAG, " disconnect_Success_Velnovex ");

        VelnovexSDK.sharedManager().setDonotConnectFlag( macAddress );
    }

    public void setDummyMode(boolean newValue) {
        isDummyMode = newValue;
    }

    /**
     * Steps the machine one state forward by hand. In the update state it reruns updateVelnovex
     * until seven dummy failures have run, then moves on to restart.
     */
    public void continueNextState() {
        switch (current_state) {
            case FW_STATE_INITIALIZING:
                stateMachineTransition(FW_UPDATE_STATE.FM_STATE_SELECT_CANDIDATE);
                break;
            case FW_STATE_RESET:
                stateMachineTransition(FW_UPDATE_STATE.FM_STATE_SELECT_CANDIDATE);
                break;
            case FM_STATE_SELECT_CANDIDATE:
                stateMachineTransition(FW_UPDATE_STATE.FW_STATE_DOWNLOAD_FIRMWARE);
                break;
            case FW_STATE_DOWNLOAD_FIRMWARE:
                stateMachineTransition(FW_UPDATE_STATE.FW_STATE_UPDATE_VELNOVEX);
                break;
            case FW_STATE_UPDATE_VELNOVEX:
                if (errorMsgCount == 7) {
                    stateMachineTransition(FW_UPDATE_STATE.FW_STATE_RESTART_VELNOVEX);
                }
                else {
                    updateVelnovex();
                }
                break;
            case FW_STATE_RESTART_VELNOVEX:
                stateMachineTransition(FW_UPDATE_STATE.FW_STATE_AWAIT_CONFIRMATION);
                break;
            case FW_STATE_AWAIT_CONFIRMATION:
                stateMachineTransition(FW_UPDATE_STATE.FW_STATE_UPDATE_CONFIRMED);
                break;
            case FW_STATE_UPDATE_CONFIRMED:
                stateMachineTransition(FW_UPDATE_STATE.FW_STATE_RESET);
                break;
            default:
                break;
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Version reports count only in the restart and await states. Nordic devices need a matching
     * MAC plus matching app, bootloader and stack versions. Other devices need only the MAC and
     * the app version, and their stored version is updated with updateAvailable cleared. A match
     * confirms the update and stops the restart and await timers.
     */
    public void didRecvFirmwareVersion( byte[] macAddress,  int firmware_ver, int bootloader_ver, int ble_stack_ver )
    {
        boolean versionsMatch = false;

        if( current_state == FW_UPDATE_STATE.FW_STATE_AWAIT_CONFIRMATION ||
                current_state == FW_UPDATE_STATE.FW_STATE_RESTART_VELNOVEX ) {

            Log.w(LOG_TAG, " cuurentVelnovex mac " + VelnovexSDK.bytesToString(currentVelnovex.getMacAddress()));
            Log.w(LOG_TAG, " macAddress   mac " + VelnovexSDK.bytesToString(macAddress));
            Log.w(LOG_TAG, " modelnumber " + currentVelnovex.getModelNumber());
            Log.w(LOG_TAG, " firmware_ver " + firmware_ver);
            Log.w(LOG_TAG, " targetVersionNumber " + targetVersionNumber);

            // Nordic targets must match app, bootloader and stack versions; others only the app version
            if (currentVelnovex != null && VelnovexSDK.isNordicPlatform(currentVelnovex.getModelNumber())
                    && Arrays.equals(macAddress, currentVelnovex.getMacAddress()) ) {
                if (((firmware_ver == targetVersionNumber) &&
                        (bootloader_ver == targetBootloaderVersionNumber) &&
                        (ble_stack_ver == targetStackVersionNumber))) {
                    versionsMatch = true;
                }
                if (versionsMatch) {
                    mListener.firmwareUpdateVersionMatchConfirmed(macAddress, firmware_ver, ble_stack_ver, bootloader_ver);
                    mListener.firmwareUpdateProgress(100);
                    disconnect_Success_Velnovex(currentVelnovex.getMacAddress());
                    stateMachineTransition(FW_UPDATE_STATE.FW_STATE_UPDATE_CONFIRMED); // all okay, stop looping and cleanup.

                    if (velnovexResetTimer != null) {
                        velnovexResetTimer.cancel();
                        velnovexResetTimer = null;
                    }

                    if (AWait_timer != null) {
                        AWait_timer.cancel();
                        AWait_timer = null;
                    }
                }
            }
            else {
                if( Arrays.equals(macAddress, currentVelnovex.getMacAddress()) && firmware_ver == targetVersionNumber ){
                    Log.w(LOG_TAG, " FTOA confirmed new version from adv  " + firmware_ver);
                    Log.w(LOG_TAG, " currentVelnovex obj =  " + currentVelnovex );
                    currentVelnovex.setVersionNumber( firmware_ver );
                    currentVelnovex.setUpdateAvailable( false );
                    mListener.firmwareUpdateVersionMatchConfirmed( macAddress, firmware_ver, ble_stack_ver, bootloader_ver );
                    mListener.firmwareUpdateProgress(100);
                    disconnect_Success_Velnovex(currentVelnovex.getMacAddress());
                    stateMachineTransition(FW_UPDATE_STATE.FW_STATE_UPDATE_CONFIRMED); // all okay, stop looping and cleanup.

                    if( velnovexResetTimer != null ) {
                        velnovexResetTimer.cancel();
                        velnovexResetTimer = null;
                    }

                    if( AWait_timer != null ) {
                        AWait_timer.cancel();
                        AWait_timer = null;
                    }
                }
            }
        }
        else {
            Log.w(LOG_TAG, " FTOA recv version from adv  " + firmware_ver + " but no in correct state " + current_state );
        }
    }

    /**
     * Bootloader and stack versions expected after a Nordic update. They start at the device's
     * current values in getNewestFirmwareForNordiciLumi.
     */
    int targetBootloaderVersionNumber;
    int targetStackVersionNumber;


    /**
     * Weights each file by its share of the total bytes. For example, with 100000 bytes in total,
     * 30000 already finished, a 50000-byte current file and 40% through it, the result is 40 * 0.5
     * + 30 = 50. The 20 s watchdog restarts on every packet, so it measures silence and not the
     * total duration.
     */
    private void onTransferPercentage(int percentage)
    {
        if( activeRecipient != null ) {
            float finishedPercentage = finishedNordicImageByteSize * 1.0f / totalNordicImageByteSize;
            float thisFilePercentage = activeRecipient.getFirmwareModel().getFirmwareData().length * 1.0f / totalNordicImageByteSize;

            Log.d(LOG_TAG, "onTransferPercentage " + percentage + " " + thisFilePercentage + " " + finishedPercentage);
            mListener.firmwareUpdateProgress((int) (percentage * thisFilePercentage + 100 * finishedPercentage));

            setDFUTimeoutTimer(20000);
        }
    }

    /**
     * Adds the validated file's size to the finished bytes and switches the recipient to the next
     * prepared file. With none left, the recipient completes with true. Otherwise a 5003 ms
     * watchdog waits for the device to come back. Clearing isPerformDFUCalled lets the next
     * performDFU send the new file.
     */
    private void onSuccessfulFileTranferred()
    {
        finishedNordicImageByteSize +=  activeRecipient.getFirmwareModel().getFirmwareData().length ;
        activeRecipient.setFirmwareModel( getFimrwareModelFromNodicPrepare() );

        if( activeRecipient.getFirmwareModel() == null )
        {
            String errorInfo = String.format(mContext.getResources().getString(R.string.fw_update_crc_error), currentVelnovex.getName());

            activeRecipient.getCallBackListener().onCompletion( true, errorInfo );
        }
        else {
            Log.d(LOG_TAG + " DFU", "Move to next file");

            setDFUTimeoutTimer(5003);
        }

        isPerformDFUCalled = false ;

    }

    /**
     * The first report creates the DFU-mode device from the reported versions, stores its DFU-mode
     * MAC, connects, and asks the listener for a display name. Later reports only reconnect when
     * the same DFU-mode MAC is not connected. The name is set only when a listener exists.
     */
    public void didDiscoverFWVersion(byte[] macAddress, int model_num, int firmware_ver, int bootloader_ver, int ble_stack_ver, byte [] dfuModeMacAddr)
    {
        if( iDFUVelnovex != null ) {
            Log.d(LOG_TAG + " DFU", "iDFUVelnovex already valid, isVelnovexAlreadyDFUMode = " + isVelnovexAlreadyDFUMode  );

            if (Arrays.equals(iDFUMacAddr, dfuModeMacAddr) && !VelnovexBLEDevice.sharedManager().isVelnovexConnected(dfuModeMacAddr)){
                VelnovexBLEDevice.sharedManager().connectVelnoVex(dfuModeMacAddr);
            }
        }
        else {
            Log.d(LOG_TAG + " DFU", "didDiscoverFWVersion " + VelnovexSDK.bytesToString(macAddress) + " isVelnovexAlreadyDFUMode = " + isVelnovexAlreadyDFUMode );

            iDFUVelnovex = new Velnovex();
            iDFUVelnovex.setMacAddress(macAddress);
            iDFUVelnovex.setModelNumber(model_num);
            iDFUVelnovex.setVersionNumber(firmware_ver);
            iDFUVelnovex.setBootloaderVersionNumber(bootloader_ver);
            iDFUVelnovex.setStackVersionNumber(ble_stack_ver);
            iDFUMacAddr = dfuModeMacAddr;

            VelnovexBLEDevice.sharedManager().connectVelnoVex(dfuModeMacAddr);

            if (mListener != null) {
                String targetName = mListener.firmwareUpdateGetTargetName(macAddress);

                if (targetName != null) {
                    iDFUVelnovex.setName(targetName);
                } else {
                    iDFUVelnovex.setName("One velnovex");
                }
            }
        }
    }

    /**
     * A response has the layout [response code, requested code, status]. 0x10 answers a command
     * and is dispatched by the requested code. 0x11 is a receipt notification that sends the next
     * burst. Responses shorter than 3 bytes, or arriving with no recipient, are dropped.
     */
    public void onDFUResonse(byte[] data)
    {
        if( activeRecipient != null ) {
            if (data == null || data.length < 3) {
                Log.e(LOG_TAG + " DFU", "DFU response too short");
                return;
            }

            final DFUResponse dfuResponse = new DFUResponse();
            dfuResponse.responseCode = data[0];
            dfuResponse.requestedCode = data[1];
            dfuResponse.responseStatus = data[2];

            if (dfuResponse.responseCode == OP_CODE_RESPONSE_CODE_KEY) {
                processRequestedCode(dfuResponse);
            } else if (dfuResponse.responseCode == OP_CODE_PACKET_RECEIPT_NOTIF_KEY) {
                processPacketNotification();
            }
        }
    }

    /**
     * Completes the active recipient with the CRC-timeout message and clears it. That clears the
     * recipient before the DFU state machine's follow-up calls run.
     */
    public void onError(String errorMessage)
    {
        Log.d( LOG_TAG, "DFU OnError "  + errorMessage ) ;

        if( activeRecipient != null )
        {
            String errorInfo = String.format(mContext.getResources().getString(R.string.fw_update_crc_timeout), currentVelnovex.getName());

            activeRecipient.getCallBackListener().onCompletion( false, errorInfo );
            activeRecipient = null;
        }
    }

    /**
     * Once the image stream is open, the start watchdog and any disconnect timeout are cancelled.
     * Packet progress then restarts the 20 s watchdog.
     */
    private void onDFUStarted()
    {
        setDFUTimeoutTimer(0);

        if( disconnectTimeoutTimer != null ) {
            disconnectTimeoutTimer.cancel();
            disconnectTimeoutTimer = null;
        }
    }

    /**
     * A disconnect of the candidate during the update step allows performDFU again, so the next
     * connection can restart the file.
     */
    public void onDeviceDisconnected(byte[] macAddress)
    {
        Log.d(LOG_TAG + " DFU", "device disconnected " + VelnovexSDK.bytesToString(macAddress) );

        if( activeRecipient != null && currentVelnovex != null )
        {
            if( Util.compareByteArrays(currentVelnovex.getMacAddress(), macAddress)
            && current_state == FW_UPDATE_STATE.FW_STATE_UPDATE_VELNOVEX ) {
                isPerformDFUCalled = false ;
            }
        }
    }

    /**
     * A DFU-mode device connected with no candidate is adopted when the cloud list has something
     * newer, and the listener is told about one update. Otherwise, once a recipient with image
     * data exists (or outside DFU mode), performDFU runs 500 ms later; its own flag keeps this
     * from being repeated.
     */
    public void onDeviceConnectedWithVersion()
    {
        Log.d(LOG_TAG + " DFU", "onDeviceConnectedWithVersion currentlumi = " + currentVelnovex + " isVelnovexAlreadyDFUMode " + isVelnovexAlreadyDFUMode);
        waitVelnovexEnterDFUMode = false ;

        if (currentVelnovex == null && isVelnovexAlreadyDFUMode == false )
        {
            Log.d(LOG_TAG + " DFU", "onDeviceConnectedWithVersion , iDFUVelnovex = " + iDFUVelnovex );

            if( iDFUVelnovex != null ){
                if (isUpdateAvailableForNordicModel(iDFUVelnovex.getModelNumber(), iDFUVelnovex.getVersionNumber(), iDFUVelnovex.getBootloaderVersionNumber(), iDFUVelnovex.getStackVersionNumber()) ) {

                    currentVelnovex = iDFUVelnovex ;
                    isVelnovexAlreadyDFUMode  = true;
                    Log.d(LOG_TAG + " DFU", "set isVelnovexAlreadyDFUMode" );

                    if( mListener != null )
                        mListener.firmwareUpdateIsAvaialble( 1 );
                }
                else {
                    Log.d(LOG_TAG + " DFU", "onDeviceConnectedWithVersion no update available" );
                }
            }
        }
        else {
            if (isVelnovexAlreadyDFUMode == true &&
                    (nordicFirmwarePrepare == null
                            || activeRecipient == null
                            || activeRecipient.getFirmwareModel() == null
                            || activeRecipient.getFirmwareModel().getFirmwareData() == null)) {

                Log.d(LOG_TAG + " DFU", "nordicFirmwarePrepare or activeRecipient not ready");
                return;
            }

            ftoaStartTimer = new Timer();
            ftoaStartTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(LOG_TAG + " DFU", "start performDFU from onDeviceConnectedWithVersion" );
                    performDFU();
                }
            },500) ;
        }
    }

    private void initParameters(){
        isSendingImageStarted = false ;
    }

    /**
     * Sent after the start command succeeds: init start, the init data on the packet
     * characteristic, then init complete. The device's init response then opens the image stream.
     */
    private void sendInitPacketData(byte[] fileData)
    {
        Log.d(LOG_TAG + " DFU", "sendInitPacketData"  );

        VelnovexBLEDevice.sharedManager().writeDFUCtrl( iDFUMacAddr, OP_CODE_INIT_DFU_PARAMS_START );
        VelnovexBLEDevice.sharedManager().writeDFUPkt( iDFUMacAddr, fileData );
        VelnovexBLEDevice.sharedManager().writeDFUCtrl( iDFUMacAddr, OP_CODE_INIT_DFU_PARAMS_COMPLETE );
    }

    private void enablePacketNotification()
    {
        VelnovexBLEDevice.sharedManager().writeDFUCtrl( iDFUMacAddr, OP_CODE_PACKET_RECEIPT_NOTIF_REQ );
    }

    private void receiveFirmwareImage()
    {
        VelnovexBLEDevice.sharedManager().writeDFUCtrl( iDFUMacAddr, OP_CODE_RECEIVE_FIRMWARE_IMAGE );
    }

    private void validateFirmware()
    {
        VelnovexBLEDevice.sharedManager().writeDFUCtrl( iDFUMacAddr, OP_CODE_VALIDATE );
    }


    private void activateAndReset()
    {
        VelnovexBLEDevice.sharedManager().writeDFUCtrl( iDFUMacAddr, OP_CODE_ACTIVATE_AND_RESET );
    }

    private void resetSystem()
    {
        if( currentVelnovex != null ) {
            VelnovexBLEDevice.sharedManager().writeDFUCtrl( iDFUMacAddr, OP_CODE_RESET );
        }
    }

    /**
     * Runs once per file. It asks for receipt notifications, announces the image, sends the first
     * burst, and then cancels the start timeouts. Each following burst is triggered by a receipt
     * notification.
     */
    private void startSendingImageData()
    {
        if( isSendingImageStarted == false ) {
            isSendingImageStarted = true ;

            enablePacketNotification();
            receiveFirmwareImage();
            writeNextPacket();
            onDFUStarted();
        }
    }

    /**
     * Sends up to PACKETS_NOTIFICATION_INTERVAL full packets. It ends the burst early with the
     * shorter last packet. For example, a 1005-byte file is 51 packets: bursts send packets 0 to
     * 49 and a later notification sends packet 50 with 5 bytes.
     */
    private void writeNextPacket() {
        int j;
        byte[] requestData;

        if( activeRecipient == null || activeRecipient.getFirmwareModel() == null ){
            Log.e(LOG_TAG + " DFU", " activeRecipient or getFirmwareModel is null");
        }

        for (j = 0; j < PACKETS_NOTIFICATION_INTERVAL; j++) {
            if( writingPacketNumber <= numberOfPackets - 2) {     // don't send last packet upper part in the for loop
                Log.d(LOG_TAG + " DFU", "writing packet number  ..." + (writingPacketNumber + 1));
                requestData = new byte[PACKET_SIZE];
                System.arraycopy(activeRecipient.getFirmwareModel().getFirmwareData(), writingPacketNumber * PACKET_SIZE, requestData, 0, PACKET_SIZE);
                VelnovexBLEDevice.sharedManager().writeDFUPkt( iDFUMacAddr, requestData );

                final int percentage =  (int) (writingPacketNumber * PACKET_SIZE * 100.0f / binFileSize);

                onTransferPercentage(percentage);

                writingPacketNumber++;
            }
            else {     // it's the last packet
                requestData = new byte[bytesInLastPacket];
                System.arraycopy(activeRecipient.getFirmwareModel().getFirmwareData(), writingPacketNumber * PACKET_SIZE, requestData, 0, bytesInLastPacket);
                VelnovexBLEDevice.sharedManager().writeDFUPkt( iDFUMacAddr, requestData );
                writingPacketNumber++;
                break;
            }
        }
    }

    /**
     * Resets the per-file flag, splits the image, sends the start command and writes the size. The
     * init data goes out later, when the device accepts the start.
     */
    private void performDFUOnDataWithMetaData(byte[] firmwareData, int firmwareType, byte[] initData)
    {
        Log.d(LOG_TAG + " DFU", "performDFUOnDataWithMetaData"  );
        // Save all parameters
        initParameters();
        processFWImageData(firmwareData);

        // Send command to start the dfu operation
        startDFU(firmwareType);
        writeFileSize(firmwareData.length);
    }

    /**
     * For example, 1005 bytes gives ceil(50.25) = 51 packets with 1005 % 20 = 5 bytes in the last
     * one. 1000 bytes gives 50 packets, and the remainder 0 becomes a full 20-byte last packet.
     */
    private void processFWImageData(byte[] fileData)
    {
        // Given dfu parameters are processed
        numberOfPackets = (int) Math.ceil((double) fileData.length / PACKET_SIZE);

        bytesInLastPacket = fileData.length % PACKET_SIZE;
        if (bytesInLastPacket == 0) {
            bytesInLastPacket = PACKET_SIZE;
        }

        writingPacketNumber = 0;
        binFileSize = fileData.length;
        binFileData = fileData;
    }

    /**
     * The second byte is the record's nordicFirmwareType (1, 2 or 4), read from the active
     * recipient rather than from the parameter.
     */
    private void startDFU(int firmwareType)
    {
        int fwType = activeRecipient.getFirmwareModel().getInt("nordicFirmwareType");
        byte[] dfuStartCmd = new byte[2];
        dfuStartCmd[0] = 0x01;
        dfuStartCmd[1] = (byte)fwType ;
        VelnovexBLEDevice.sharedManager().writeDFUCtrl( iDFUMacAddr, dfuStartCmd );
    }

    /**
     * Writes 12 bytes with one 4-byte little-endian size slot per component type: offset 0 for
     * type 1, offset 4 for type 2 and offset 8 for type 4. For example, an app of 0x00012345 bytes
     * puts 45 23 01 00 at bytes 8 to 11. Any other type sends all zeros.
     */
    private void writeFileSize(int firmwareSize)
    {
        byte[] fileSizeCollection = new byte[12];

        // Little-endian size in the 4-byte slot of the stack, bootloader or app image
        switch (activeRecipient.getFirmwareModel().getInt("nordicFirmwareType")) {
            case 0x01:
                fileSizeCollection[3] = (byte)((firmwareSize >> 24) & 0xFF);
                fileSizeCollection[2] = (byte)((firmwareSize >> 16) & 0xFF);
                fileSizeCollection[1] = (byte)((firmwareSize >> 8) & 0xFF);
                fileSizeCollection[0] = (byte)(firmwareSize & 0xFF);
                break;
            case 0x02:
                fileSizeCollection[7] = (byte)((firmwareSize >> 24) & 0xFF);
                fileSizeCollection[6] = (byte)((firmwareSize >> 16) & 0xFF);
                fileSizeCollection[5] = (byte)((firmwareSize >> 8) & 0xFF);
                fileSizeCollection[4] = (byte)(firmwareSize & 0xFF);
                break;
            case 0x04:
                fileSizeCollection[11] = (byte)((firmwareSize >> 24) & 0xFF);
                fileSizeCollection[10] = (byte)((firmwareSize >> 16) & 0xFF);
                fileSizeCollection[9] = (byte)((firmwareSize >> 8) & 0xFF);
                fileSizeCollection[8] = (byte)(firmwareSize & 0xFF);
                break;
            default:
                break;
        }
        VelnovexBLEDevice.sharedManager().writeDFUPkt( iDFUMacAddr, fileSizeCollection );
    }

    /**
     * Starts the current file at most once until a validation or a disconnect clears the flag, and
     * sets a 10 s watchdog for the start sequence. The duplicate-response flags are reset so the
     * new file's responses are all accepted.
     */
    private void performDFU() {

        if( isPerformDFUCalled == false ) {
            isPerformDFUCalled = true ;

            setDFUTimeoutTimer( 10000 ) ;

            if (activeRecipient != null) {
                Log.w(LOG_TAG + " DFU", "fimware Model     = " + activeRecipient.getFirmwareModel());
                Log.w(LOG_TAG + " DFU", "getFirmwareData  len = " + activeRecipient.getFirmwareModel().getFirmwareData().length);
                Log.w(LOG_TAG + " DFU", "getNordicInitData len = " + activeRecipient.getFirmwareModel().getNordicInitData().length);
                hasReceivedFWConfirm = false ;
                hasReceivedCRCConfirm = false ;
                performDFUOnDataWithMetaData(activeRecipient.getFirmwareModel().getFirmwareData(), activeRecipient.getFirmwareModel().getInt("nordicFirmwareType"), activeRecipient.getFirmwareModel().getNordicInitData());
            }
        }
        else {
            Log.w(LOG_TAG + " DFU", "performDFU already started");
        }
    }

    /**
     * The responses form a chain: start success sends the init packet, init success opens the
     * image, image received starts validation, and validation success activates the image and
     * moves on to the next file.
     */
    private void processRequestedCode(final DFUResponse dfuResponse) {
        Log.d(LOG_TAG + " DFU", "processsRequestedCode");
        switch (dfuResponse.requestedCode) {
            case OP_CODE_START_DFU_KEY: {
                Log.d(LOG_TAG + " DFU", "Requested code is StartDFU now processing response status");
                processStartDFUResponseStatus(dfuResponse);
                break;
            }
            case OP_CODE_INIT_DFU_PARAMS_KEY: {
                Log.d(LOG_TAG + " DFU", "Requested code is Initialize DFU Parameters now processing response status");
                processInitPacketResponseStatus(dfuResponse);
                break;
            }
            case OP_CODE_RECEIVE_FIRMWARE_IMAGE_KEY: {
                Log.d(LOG_TAG + " DFU", "Requested code is Receive Firmware Image now processing response status");
                processReceiveFirmwareResponseStatus(dfuResponse);
                break;
            }
            case OP_CODE_VALIDATE_KEY: {
                Log.d(LOG_TAG + " DFU", "Requested code is Validate Firmware now processing response status");
                processValidateFirmwareResponseStatus(dfuResponse);
                break;
            }
            default: {
                Log.e(LOG_TAG + " DFU", "invalid Requested code in DFU Response " + dfuResponse.requestedCode);
                break;
            }
        }
    }

    /**
     * Any status other than success fails the recipient and sends the reset command to the device.
     */
    private void processStartDFUResponseStatus(final DFUResponse dfuResponse) {
        switch (dfuResponse.responseStatus) {
            case DFU_STATUS_SUCCESS: {
                Log.d(LOG_TAG + " DFU", "successfully received startDFU notification");
                sendInitPacketData(activeRecipient.getFirmwareModel().getNordicInitData());
                break;
            }
            case DFU_STATUS_NOT_SUPPORTED: {
                Log.d(LOG_TAG + " DFU", "Operation not supported");
                final String errorMessage = "Error on StartDFU";
                onError(errorMessage);
                resetSystem();
                break;
            }
            default: {
                onError("StartDFU failed, Error Status");
                resetSystem();
                break;
            }
        }
    }

    private void processInitPacketResponseStatus(final DFUResponse dfuResponse) {
        if (dfuResponse.responseStatus == DFU_STATUS_SUCCESS) {
            Log.d(LOG_TAG + " DFU", "successfully received initPacket notification");
            startSendingImageData();
        } else {
            Log.d(LOG_TAG + " DFU", "unsuccessfull initPacket notification %d" + dfuResponse.responseStatus );
            final String errorMessage = "Error on Init Packet";
            onError(errorMessage);
            resetSystem();
        }
    }

    /**
     * Only the first successful receive-image response starts validation. Repeated responses are
     * logged and ignored.
     */
    private void processReceiveFirmwareResponseStatus(final DFUResponse dfuResponse) {
        if( hasReceivedFWConfirm == true ){
            Log.d(LOG_TAG + " DFU", "Skip Duplicated FW Recieved Resp")   ;
        }
        else {
            if (dfuResponse.responseStatus == DFU_STATUS_SUCCESS) {
                hasReceivedFWConfirm = true ;
                Log.d(LOG_TAG + " DFU", "successfully received notification for whole File transfer");
                validateFirmware();
            } else {
                final String errorMessage = "Error on Receive Firmware Image";
                onError(errorMessage);
                resetSystem();
            }
        }
    }

    /**
     * Validation success sends activate-and-reset, then advances to the next prepared file or
     * completes the recipient. Repeated confirmations are ignored.
     */
    private void processValidateFirmwareResponseStatus(final DFUResponse dfuResponse) {
        Log.d(LOG_TAG + " DFU", "processValidateFirmwareResponseStatus");
        if( hasReceivedCRCConfirm == true ){
            Log.d(LOG_TAG + " DFU", "Skip Duplicated FW CRC Confirm") ;
        }
        else {
            if (dfuResponse.responseStatus == DFU_STATUS_SUCCESS) {
                hasReceivedCRCConfirm = true ;
                Log.d(LOG_TAG + " DFU", "succesfully received notification for ValidateFirmware");
                activateAndReset();
                onSuccessfulFileTranferred();
            } else {
                Log.d(LOG_TAG + " DFU", "Firmware validate failed, Error Status: " + dfuResponse.responseStatus);
                final String errorMessage = "Error on Validate Firmware Request";
                onError(errorMessage);
                resetSystem();
            }
        }
    }

    /**
     * Notifications that arrive after the last packet has been written are ignored.
     */
    private void processPacketNotification() {
        if (writingPacketNumber < numberOfPackets) {
            writeNextPacket();
        }
    }

    /**
     * Keeps at most one watchdog. Any positive value replaces the pending one, and 0 only cancels
     * it.
     */
    private void setDFUTimeoutTimer( int millisecond ){
        if( waitDFUTimer != null ){
            waitDFUTimer.cancel();
            waitDFUTimer = null;
        }

        if( millisecond > 0 ) {
            waitDFUTimer = new Timer();
            waitDFUTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    waitDFUModeTimeout();
                }
            }, millisecond);
            Log.d(LOG_TAG + " DFU", " Timer set " + millisecond ) ;
        }
        else
            Log.d(LOG_TAG + " DFU", " Timer Cancelled" ) ;
    }

    /**
     * Transitions compare the enum constants themselves; the numeric values 1 to 8 are exposed
     * through getValue.
     */
    public enum FW_UPDATE_STATE{
        FW_STATE_INITIALIZING(1),
        FW_STATE_RESET(2),
        FM_STATE_SELECT_CANDIDATE(3),
        FW_STATE_DOWNLOAD_FIRMWARE(4),
        FW_STATE_UPDATE_VELNOVEX(5),
        FW_STATE_RESTART_VELNOVEX(6),
        FW_STATE_AWAIT_CONFIRMATION(7),
        FW_STATE_UPDATE_CONFIRMED(8);

        private int value;

        FW_UPDATE_STATE(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Download result used between downloadFirmware and the two fetch methods. success fires once
     * the firmware data is ready to send.
     */
    private interface NewFirmwareUpdateCallback {
        void progressBlock(int percentage);
        void failure(String error);
        void success(FirmwareModel firmware);
    }

    /**
     * Per-recipient result of a block transfer or DFU file sequence. onCompletion decides whether
     * the machine restarts the device or ends the attempt.
     */
    public interface CallBackWithProgress {
        void onCompletion(boolean success, String error);
        void progressBlock(int percentage);
    }

    /**
     * Model, component type and version of one Nordic cloud record, kept so that
     * isUpdateAvailableForNordicModel can compare them without the full record.
     */
    private class nordicFirmware{
        int fimwareType;
        int versionNumber ;
        int modelNumber ;
    }

    /**
     * These values are compared with the record's nordicFirmwareType column. They also pick the
     * byte sent in startDFU and the size slot used in writeFileSize.
     */
    public enum NordicFirmwareType {
        NordicFirmwareTypeStack(1),
        NordicFirmwareTypeBootloader(2),
        NordicFirmwareTypeApp(4);

        private int value;

        NordicFirmwareType(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The first three bytes of a DFU response, as read in onDFUResonse.
     */
    private class DFUResponse{
        public byte responseCode;
        public byte requestedCode;
        public byte responseStatus;
    }
}
