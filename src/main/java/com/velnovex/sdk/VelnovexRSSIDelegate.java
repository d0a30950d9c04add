/*
 * One callback that carries a light's MAC and its RSSI reading.
 */
package com.velnovex.sdk;

/**
 * Receives the RSSI read on demand through VelnovexSDK.readRSSIForMacAddress.
 */
public interface VelnovexRSSIDelegate {
    void didUpdateRSSI(byte[] macAddress, int RSSI);
}
