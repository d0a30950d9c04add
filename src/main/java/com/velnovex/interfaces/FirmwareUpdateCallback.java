package com.velnovex.interfaces;

import com.velnovex.models.Velnovex;

/**
 * Events for a firmware update: version lookup, animation and progress control, then the
 * individual update steps and target loading.
 */
public interface FirmwareUpdateCallback {
    // firmware look up methods
    void firmwareUpdateCheckDeviceInfo(Velnovex connectedDevice, VelnoVexMasterManagerCallback callback);
    void firmwareUpdateIsAvaialble(int version);
    void firmwareUpdateVersionMatchConfirmed(byte[] deviceNameBytes, int firmwareVersionMajor, int firmwareVersionMinor, int firmwareVersionBuild);

    // firmware update controls
    void firmwareUpdateWasSuccessful(boolean success, String deviceInfo);
    void firmwareUpdateStartAnimation(String msg);
    void firmwareUpdateStopAnimation(String deviceInfo);
    void firmwareUpdateProgress(int progress);

    // firmware update steps
    void firmwareUpdateStep(int step);
    void firmwareUpdateLoadTarget();
    String firmwareUpdateGetTargetName(byte[] targetData);
}
