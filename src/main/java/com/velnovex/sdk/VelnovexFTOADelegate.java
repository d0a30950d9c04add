/*
 * Reports the confirmed block number, the final CRC result, and a light's firmware, bootloader and
 * stack versions.
 */
package com.velnovex.sdk;

/**
 * Receives the light's answers during a firmware push (VelnovexFTOA forwards them).
 */
public interface VelnovexFTOADelegate {
    void didRecvTargetBlkNumConfirmation(int blockNum);

    void didRecvTargetCRCResult(boolean Success);

    void didRecvFirmwareVersion(byte[] macAddress, int firmware_ver, int bootloader_ver, int ble_stack_ver);
}
