package com.velnovex.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.VelnovexApp;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.CompletedListener;
import com.velnovex.interfaces.VelnoVexMasterManagerCallback;
import com.velnovex.models.ColorSetting;
import com.velnovex.models.ColorSettingCollection;
import com.velnovex.models.Group;
import com.velnovex.models.Scene;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import com.velnovex.sdk.callbacks.GetColorCallBack;
import com.velnovex.sdk.callbacks.GetDevInfoCallBack;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;
import com.velnovex.utils.ColorConversion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * The app's side of the SDK: it is VelnovexSDK's delegate and turns the SDK's events into the
 * local broadcasts the screens listen for (com.velnovex.action.VELNOVEX_CONNECTED, _DISCONNECTED,
 * _DISCOVERED_COMMISSIONED, _DISCOVERED_UNCOMMISSIONED with extra "mac_address", and
 * STATE_QUERY_COLOR_COMPLETE with extra "velnovex_id" and STATE_QUERY_COMPLETE). It also applies
 * colours and power to bulbs and groups, commissions and resets bulbs and keeps one saved state for
 * previews.
 */
public class VelnovexMasterManager implements VelnovexSDKDelegate {
    private static final String LOG_TAG = "VelnovexMasterManager";
    private static VelnovexMasterManager instance;

    private static final int MAX_CONNECTION_ALLOWED = 4;

    /**
     * Node ids are handed out in 0x0100..0x3FFF, below the experience and group ranges.
     */
    private static final int NODE_ID_START = 0x0100;
    private static final int NODE_ID_END = 0x4000;

    /**
     * Network key of uncommissioned bulbs; a generated key must differ from it.
     */
    private static final int NETWORK_KEY_UNCOMMISSIONED = 0xCCDDEEFF;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private boolean started = false;
    private boolean sleeping = false;
    private boolean searching = false;

    /**
     * Uncommissioned bulbs found while searching, announced once they are connected.
     */
    private final Set<String> pendingUncommissioned = new HashSet<>();

    private int pendingColorQueries = 0;
    private Scene savedState;

    /**
     * Sleep waits Constants.DELAY_TILL_SLEEP, so a short screen-off keeps the connections.
     */
    private final Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            // A firmware update needs its connection; the screen going off must not drop it.
            if (FirmwareManager.sharedManager().isUpdating())
                return;
            Log.d(LOG_TAG, "enter sleep mode");
            sleeping = true;
            pendingUncommissioned.clear();
            VelnovexSDK.sharedManager().enterDeepSleepMode();
        }
    };

    public static VelnovexMasterManager sharedManager() {
        if (instance == null) instance = new VelnovexMasterManager();
        return instance;
    }

    /**
     * Sets the network key, takes the SDK's delegate and starts finding and connecting the known
     * bulbs. Without Bluetooth nothing starts; MainActivity shows the alert.
     */
    public void start(Activity activity) {
        takeDelegate();
        VelnovexSDK.sharedManager().setNetworkKey(networkKey());
        VelnovexSDK.sharedManager().setProxyAmount(getMaxConnectionAllowed());

        if (!VelnovexSDK.sharedManager().isBluetoothEnabled()) {
            Log.w(LOG_TAG, "start: bluetooth is off");
            return;
        }
        started = true;
        if (!sleeping)
            VelnovexSDK.sharedManager().retrieveIlumis();
    }

    public void enterSleepMode() {
        handler.removeCallbacks(sleepRunnable);
        handler.postDelayed(sleepRunnable, Constants.DELAY_TILL_SLEEP);
    }

    public void exitSleepMode() {
        handler.removeCallbacks(sleepRunnable);
        if (sleeping) {
            Log.d(LOG_TAG, "exit sleep mode");
            sleeping = false;
            VelnovexSDK.sharedManager().exitSleepMode();
            if (started)
                VelnovexSDK.sharedManager().retrieveIlumis();
        }
    }

    public int getMaxConnectionAllowed() {
        return MAX_CONNECTION_ALLOWED;
    }

    public int velnovexCount() {
        return GroupManager.sharedManager().allIlumis().size();
    }

    public void showBluetoothAlert() {
        VelnovexDialog.showAlertDialog(R.id.Dialog_Bluetooth_Message, R.string.dialog_title_enable_bluetooth, R.string.bluetooth_alert_message);
    }

    /**
     * Reads colour and brightness of every connected bulb into its model. Each answer sends
     * STATE_QUERY_COLOR_COMPLETE with the bulb's node id, the last one STATE_QUERY_COMPLETE. Bulbs
     * that connect later are read when they connect.
     */
    public void startRetrieve(Activity activity) {
        takeDelegate();
        VelnovexSDK.sharedManager().retrieveIlumis();

        ArrayList<Velnovex> connected = new ArrayList<>();
        for (Velnovex velnovex : GroupManager.sharedManager().allIlumis()) {
            if (VelnovexSDK.sharedManager().isVelnovexConnected(velnovex.getMacAddress()))
                connected.add(velnovex);
        }
        if (connected.isEmpty()) {
            broadcast(new Intent("com.velnovex.action.STATE_QUERY_COMPLETE"));
            return;
        }
        for (Velnovex velnovex : connected)
            queryColor(velnovex);
    }

    private void queryColor(final Velnovex velnovex) {
        pendingColorQueries++;
        VelnovexSDK.sharedManager().getColor(velnovex.getMacAddress(), new GetColorCallBack() {
            @Override
            public void Run(final boolean Success, final VelnovexSDK.VelnovexColor color) {
                VelnovexApp.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Success && color != null) {
                            // Brightness 0 is off: the model keeps its default colour then.
                            if (color.Brightness > 0)
                                velnovex.setColor(ColorConversion.anadroidColorFromApiColor(color));
                            velnovex.setBrightness(color.Brightness / 255f);

                            Intent intent = new Intent("com.velnovex.action.STATE_QUERY_COLOR_COMPLETE");
                            intent.putExtra("velnovex_id", velnovex.getNodeId());
                            broadcast(intent);
                        }
                        pendingColorQueries--;
                        if (pendingColorQueries <= 0) {
                            pendingColorQueries = 0;
                            broadcast(new Intent("com.velnovex.action.STATE_QUERY_COMPLETE"));
                        }
                    }
                });
            }
        });
    }

    /**
     * While searching, commissioned bulbs are announced as found and uncommissioned ones once they
     * are connected, so the setup screen can talk to them at once.
     */
    public void startSearch(Activity activity) {
        takeDelegate();
        searching = true;
        VelnovexSDK.sharedManager().retrieveIlumis();
    }

    public void stopSearch() {
        searching = false;
        pendingUncommissioned.clear();
    }

    /**
     * Commissions the bulb into this network (its key set first) with a new node id and the group's
     * id, then adds it to the group. The listener may be called off the main thread.
     */
    public void assignVelnovex(final Velnovex velnovex, final Group group, final CompletedListener listener) {
        final int nodeId = newNodeId();
        final int groupId = group.getiLumiGroupID();

        VelnovexSDK.sharedManager().setNetworkKey(networkKey());
        VelnovexSDK.sharedManager().commissionWithId(velnovex.getMacAddress(), groupId, nodeId, new IsSuccessCallBack() {
            @Override
            public void run(boolean success) {
                Log.d(LOG_TAG, "commission " + velnovex.getMacAddressString() + " node " + nodeId + " group " + groupId + ": " + success);
                if (success) {
                    velnovex.setNodeId(nodeId);
                    velnovex.setGroupId(groupId);
                    velnovex.setParentGroup(group);
                    if (!group.getiLumiArray().contains(velnovex))
                        group.getiLumiArray().add(velnovex);
                }
                if (listener != null)
                    listener.onCompleted(success);

                // Model and firmware versions are read for the firmware update check.
                if (success)
                    updateDeviceInfoForVelnovex(velnovex, null);
            }
        });
    }

    /**
     * Resets a bulb, or every bulb of a group, to factory state. Each bulb's isFailedReset tells
     * its result; the callback gets false if any failed. With disconnect, reset bulbs are
     * disconnected, since they left this network.
     */
    public void manufacturerReset(Object lightSource, final boolean disconnect, final IsSuccessCallBack callback) {
        final ArrayList<Velnovex> targets = new ArrayList<>();
        if (lightSource instanceof Group)
            targets.addAll(((Group) lightSource).getiLumiArray());
        else
            targets.add((Velnovex) lightSource);

        if (targets.isEmpty()) {
            callback.run(true);
            return;
        }

        final int[] remaining = {targets.size()};
        final boolean[] allReset = {true};
        for (final Velnovex velnovex : targets) {
            velnovex.setFailedReset(false);
            VelnovexSDK.sharedManager().manufacturerReset(velnovex.getMacAddress(), new IsSuccessCallBack() {
                @Override
                public void run(boolean success) {
                    Log.d(LOG_TAG, "reset " + velnovex.getMacAddressString() + ": " + success);
                    velnovex.setFailedReset(!success);
                    if (success && disconnect)
                        VelnovexSDK.sharedManager().disconnectVelnovex(velnovex.getMacAddress());

                    synchronized (remaining) {
                        allReset[0] &= success;
                        remaining[0]--;
                        if (remaining[0] == 0)
                            callback.run(allReset[0]);
                    }
                }
            });
        }
    }

    /**
     * brightness is 0..255; 0 turns the light off. A group's bulbs take the colour in their models
     * too.
     */
    public void applyColorWithBrightnessToLightsource(Object lightSource, int color, int brightness) {
        if (lightSource instanceof Group) {
            Group group = (Group) lightSource;
            if (brightness == 0)
                VelnovexSDK.sharedManager().turnOffGroup(group.getiLumiGroupID());
            else
                VelnovexSDK.sharedManager().setColor(ColorConversion.apiColorFromAndroidColorWithBrightness(color, brightness / 255f), group.getiLumiGroupID());

            for (Velnovex velnovex : group.getiLumiArray()) {
                velnovex.setColor(color);
                velnovex.setBrightness(brightness / 255f);
            }
        } else if (lightSource instanceof Velnovex) {
            Velnovex velnovex = (Velnovex) lightSource;
            if (brightness == 0)
                VelnovexSDK.sharedManager().turnOff(velnovex.getMacAddress());
            else
                VelnovexSDK.sharedManager().setColor(velnovex.getMacAddress(), ColorConversion.apiColorFromAndroidColorWithBrightness(color, brightness / 255f));
        }
    }

    public void turnLightsourceOn(Object lightSource, boolean on) {
        turnLightsourceOn(lightSource, on, false);
    }

    /**
     * With withCurrentColor, turning on sends the model's current colour and brightness (callers
     * reset it to the default first) instead of a plain on. A group's bulbs follow in their models.
     */
    public void turnLightsourceOn(Object lightSource, boolean on, boolean withCurrentColor) {
        if (lightSource instanceof Group) {
            Group group = (Group) lightSource;
            for (Velnovex velnovex : group.getiLumiArray())
                velnovex.setOn(on);

            if (on && withCurrentColor)
                applyColorWithBrightnessToLightsource(group, group.getColor(), (int) (group.getBrightness() * 255));
            else if (on)
                VelnovexSDK.sharedManager().turnOnGroup(group.getiLumiGroupID());
            else
                VelnovexSDK.sharedManager().turnOffGroup(group.getiLumiGroupID());
        } else if (lightSource instanceof Velnovex) {
            Velnovex velnovex = (Velnovex) lightSource;
            if (on && withCurrentColor)
                applyColorWithBrightnessToLightsource(velnovex, velnovex.getColor(), (int) (velnovex.getBrightness() * 255));
            else if (on)
                VelnovexSDK.sharedManager().turnOn(velnovex.getMacAddress());
            else
                VelnovexSDK.sharedManager().turnOff(velnovex.getMacAddress());
        }
    }

    /**
     * Applies each included setting to its group or bulb and to its model.
     */
    public void applyColorSettings(ColorSettingCollection settings) {
        for (ColorSetting setting : settings) {
            if (!setting.isIncluded())
                continue;
            Object lightSource = getLightSourceBySourceId(setting.getObjectId(), setting.getObjectType());
            if (lightSource == null)
                continue;

            int brightness = (int) (setting.getBrightness() * 255);
            applyColorWithBrightnessToLightsource(lightSource, setting.getColor(), brightness);
            if (lightSource instanceof Group) {
                ((Group) lightSource).setColor(setting.getColor());
                ((Group) lightSource).setBrightness(setting.getBrightness());
            } else {
                ((Velnovex) lightSource).setColor(setting.getColor());
                ((Velnovex) lightSource).setBrightness(setting.getBrightness());
            }
        }
    }

    /**
     * type is Constants.IGROUP ("iGroup") or Constants.VELNOVEX ("velnoVex"), as in ColorSetting.
     */
    public Object getLightSourceBySourceId(int sourceId, String type) {
        if (Constants.IGROUP.equals(type))
            return GroupManager.sharedManager().getGroupByiLumiGroupID(sourceId);
        return GroupManager.sharedManager().getiLumiByNodeID(sourceId);
    }

    public Scene getCurrentState() {
        return SceneManager.sharedManager().createTempSnapshot();
    }

    public void saveState() {
        savedState = getCurrentState();
    }

    public void restoreState() {
        if (savedState != null) {
            applyColorSettings(savedState.getColorSettings());
            savedState = null;
        }
    }

    public boolean hasSavedState() {
        return savedState != null;
    }

    public void updateFirmwareAvailableFromCloud() {
        for (Velnovex velnovex : GroupManager.sharedManager().allIlumis()) {
            if (VelnovexSDK.isNordicPlatform(velnovex.getModelNumber())) {
                velnovex.setUpdateAvailable(FirmwareManager.sharedManager().isUpdateAvailableForNordicModel(velnovex.getModelNumber(),
                        velnovex.getVersionNumber(), velnovex.getBootloaderVersionNumber(), velnovex.getStackVersionNumber()));
            } else {
                velnovex.setUpdateAvailable(FirmwareManager.sharedManager().isUpdateAvailableForModel(velnovex.getModelNumber(), velnovex.getVersionNumber()));
            }
        }
    }

    /**
     * Reads model and firmware versions from the bulb into its model; the callback (may be null)
     * runs on the main thread.
     */
    public void updateDeviceInfoForVelnovex(final Velnovex velnovex, final VelnoVexMasterManagerCallback callback) {
        VelnovexSDK.sharedManager().getDeviceInfo(velnovex.getMacAddress(), new GetDevInfoCallBack() {
            @Override
            public void Run(final boolean Success, final int firmwareVersion, final int bootloaderVersion, boolean isCommissioned, final int modelNumber, int resetReason, final int bleStackVersion) {
                VelnovexApp.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Success) {
                            GroupManager.sharedManager().updateModelAndVersionForVelnovex(velnovex, modelNumber, firmwareVersion, bleStackVersion, bootloaderVersion);
                            if (callback != null)
                                callback.successBlock(velnovex);
                        } else if (callback != null) {
                            callback.failureBlock("Unable to read the device info of " + velnovex.getName());
                        }
                    }
                });
            }
        });
    }

    /*
     * VelnovexSDKDelegate
     */

    @Override
    public void didFindiLumi(byte[] macAddress, boolean isCommissioned, int rssi) {
        boolean connected = VelnovexSDK.sharedManager().isVelnovexConnected(macAddress);

        if (isCommissioned) {
            if (searching) {
                Intent intent = new Intent("com.velnovex.action.VELNOVEX_DISCOVERED_COMMISSIONED");
                intent.putExtra("mac_address", macAddress);
                broadcast(intent);
            }
            // Known bulbs are connected, up to the connection allowance, while awake.
            if (started && !sleeping && !connected && GroupManager.sharedManager().getVelnoVexByMacAddress(macAddress) != null
                    && connectedCount() < getMaxConnectionAllowed()) {
                VelnovexSDK.sharedManager().connectVelnovex(macAddress);
            }
        } else if (searching && !sleeping) {
            if (connected) {
                announceUncommissioned(macAddress);
            } else if (pendingUncommissioned.add(VelnovexSDK.bytesToString(macAddress))) {
                VelnovexSDK.sharedManager().connectVelnovex(macAddress);
            }
        }
    }

    @Override
    public void didConnectediLumi(byte[] macAddress) {
        Log.d(LOG_TAG, "connected " + VelnovexSDK.bytesToString(macAddress));
        Intent intent = new Intent("com.velnovex.action.VELNOVEX_CONNECTED");
        intent.putExtra("mac_address", macAddress);
        broadcast(intent);

        if (pendingUncommissioned.remove(VelnovexSDK.bytesToString(macAddress)) && searching) {
            announceUncommissioned(macAddress);
        }

        final Velnovex velnovex = GroupManager.sharedManager().getVelnoVexByMacAddress(macAddress);
        if (velnovex != null) {
            VelnovexApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    queryColor(velnovex);
                }
            });
        }
    }

    @Override
    public void didDisconnectediLumi(byte[] macAddress) {
        Log.d(LOG_TAG, "disconnected " + VelnovexSDK.bytesToString(macAddress));
        pendingUncommissioned.remove(VelnovexSDK.bytesToString(macAddress));
        Intent intent = new Intent("com.velnovex.action.VELNOVEX_DISCONNECTED");
        intent.putExtra("mac_address", macAddress);
        broadcast(intent);
    }

    @Override
    public void bluetoothNotEnabled() {
        Log.w(LOG_TAG, "bluetooth not enabled");
        VelnovexApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showBluetoothAlert();
            }
        });
    }

    @Override
    public void bluetoothStackError() {
        Log.e(LOG_TAG, "bluetooth stack error");
    }

    private void announceUncommissioned(byte[] macAddress) {
        Intent intent = new Intent("com.velnovex.action.VELNOVEX_DISCOVERED_UNCOMMISSIONED");
        intent.putExtra("mac_address", macAddress);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(VelnovexApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * FirmwareManager takes the delegate during an update and clears it after; it is taken back
     * here, never during an update.
     */
    private void takeDelegate() {
        if (!FirmwareManager.sharedManager().isUpdating())
            VelnovexSDK.sharedManager().setDelegate(this);
    }

    private int connectedCount() {
        int count = 0;
        for (Velnovex velnovex : GroupManager.sharedManager().allIlumis()) {
            if (VelnovexSDK.sharedManager().isVelnovexConnected(velnovex.getMacAddress()))
                count++;
        }
        return count;
    }

    /**
     * The SDK's key, else the one kept in the preferences, else a new random one, which is kept.
     */
    private int networkKey() {
        int key = VelnovexSDK.sharedManager().getNetworkKey();
        if (key == 0)
            key = SharedPrefManager.sharedManager().getSharedDataInt(Constants.ILUMIGLOBALNETWORKKEY);
        while (key == 0 || key == NETWORK_KEY_UNCOMMISSIONED || ((key >>> 24) & 0xFF) == 0xCC)
            key = random.nextInt();
        SharedPrefManager.sharedManager().setSharedData(Constants.ILUMIGLOBALNETWORKKEY, key);
        return key;
    }

    private int newNodeId() {
        int nodeId;
        do {
            nodeId = NODE_ID_START + random.nextInt(NODE_ID_END - NODE_ID_START);
        } while (GroupManager.sharedManager().getiLumiByNodeID(nodeId) != null);
        return nodeId;
    }
}
