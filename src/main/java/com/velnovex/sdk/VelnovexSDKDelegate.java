package com.velnovex.sdk;

/**
 * Callbacks an app implements to hear about device discovery, connection changes, Bluetooth being
 * off, and stack errors.
 */
public interface VelnovexSDKDelegate {

    void didFindiLumi(byte[] macAddress, boolean isCommissioned, int rssi);

    void didConnectediLumi(byte[] macAddress);

    void didDisconnectediLumi(byte[] macAddress);

    void bluetoothNotEnabled();

    void bluetoothStackError();
}
