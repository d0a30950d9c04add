/*
 * Callback set for a firmware update flow: lookup methods check device info and report how many
 * devices need an update, control methods report animations, progress and the final result, and
 * step methods advance steps and ask for the target and its name by MAC address.
 */
package com.velnovex.interfaces;

import com.velnovex.models.Velnovex;

public interface FirmwareUpdateCallback {
    // firmware look up methods
    void firmwareUpdateCheckDeviceInfo(Velnovex connectedDevice, VelnoVexMasterManagerCallback callback);
    void firmwareUpdateIsAvaialble(int velnovexAmountNeedUpdte);
    void firmwareUpdateVersionMatchConfirmed(byte[] macAddress, int firmwareVersion, int stackFirmwareVersion, int bootmanagerVersion);

    // firmware update controls
    void firmwareUpdateWasSuccessful(boolean success, String reason);
    void firmwareUpdateStartAnimation(String stateName);
    void firmwareUpdateStopAnimation(String stateName);
    void firmwareUpdateProgress(int progress);

    // firmware update steps
    void firmwareUpdateStep(int step);
    void firmwareUpdateLoadTarget();
    String firmwareUpdateGetTargetName(byte[] macAddress);
}
