/*
 * Callbacks given to a listener during a DFU operation: connection, disconnection, raw responses,
 * discovered hardware and firmware versions, and errors.
 */
package com.velnovex.sdk;

public interface DFUOperationDelegate {
    void onDeviceConnectedWithVersion();

    void onDeviceDisconnected(byte[] mac);

    void onDFUResonse(byte[] data);

    void didDiscoverFWVersion(byte[] address, int nidentifierOfExpectedVersionPacket, int hwVersion, int fwVersion, int major, byte[] data);

    void onError(String message);
}
