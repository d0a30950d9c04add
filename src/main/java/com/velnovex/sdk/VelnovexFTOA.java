/*
 * Relays firmware-update traffic between the BLE layer and an app-supplied delegate through a
 * lazily created shared instance. Firmware data is written only when the target MAC is connected.
 * Incoming block-number, CRC-result and version events are passed on to the delegate when one is
 * set. Image headers can be checked before an update starts.
 */
package com.velnovex.sdk;

import android.util.Log;

public class VelnovexFTOA {
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static VelnovexFTOA sharedManager() {
        if (sharedManager == null) {
            sharedManager = new VelnovexFTOA();
        }
        return sharedManager;
    }

    private static VelnovexFTOA sharedManager = null;

    private VelnovexFTOADelegate FTOAdelegate;

    public void setDelegate(VelnovexFTOADelegate newDelegate) {
        FTOAdelegate = newDelegate;
    }

    /**
     * Static, so it goes straight to the BLE device singleton and needs no delegate; data for a
     * MAC that is not connected is dropped without any signal.
     */
    public static void sendFimwareDataByMAC(byte[] macAddress, byte[] data) {
        if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(macAddress)) {
            VelnovexBLEDevice.sharedManager().writeFTOAData(macAddress, data);
        }
    }

    /**
     * This and the two methods below do nothing when no delegate is set, so events that arrive
     * before setDelegate are lost.
     */
    public void setReTransmitBlockNum(byte[] macAddres, int blockNum) {
        if (FTOAdelegate != null) {
            FTOAdelegate.didRecvTargetBlkNumConfirmation(blockNum);
        }
    }

    public void setTargetCRCResult(byte[] macAddres, boolean Success) {
        if (FTOAdelegate != null) {
            FTOAdelegate.didRecvTargetCRCResult(Success);
        }
    }

    public void didRecvFirmwareVersion(byte[] macAddress, int firmware_ver, int bootloader_ver, int ble_stack_ver) {
        if (FTOAdelegate != null) {
            Log.i("FTOA", "didRecvFirmwareVersion");
            FTOAdelegate.didRecvFirmwareVersion(macAddress, firmware_ver, bootloader_ver, ble_stack_ver);
        }
    }

    /**
     * Checks run in order and only the first failure is logged: crc_shadow must be exactly 0xFFFF,
     * image_byte_size may equal MAX_OAD_FIRMWARE_BYTE_SIZE but not exceed it, and ver must be
     * nonzero.
     */
    public boolean isFirmwareImageValid(VelnovexSDK.img_hdr_t header) {
        if (header.crc_shadow.get() != 0xFFFF) {
            Log.i("FTOA", "Incorrect CRC values");
        } else if (header.image_byte_size.get() > VelnovexDef.MAX_OAD_FIRMWARE_BYTE_SIZE) {
            Log.i("FTOA", "Image size is too big");
        } else if (header.ver.get() == 0) {
            Log.i("FTOA", "Invalid version number");
        } else {
            return true;
        }
        return false;
    }
}
