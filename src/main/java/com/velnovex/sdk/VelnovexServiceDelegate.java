package com.velnovex.sdk;

/**
 * Package-private; reports device events keyed by MAC bytes, plus Bluetooth adapter and stack
 * state.
 */
interface VelnovexServiceDelegate {
    void didDiscoverVelnovex(byte[] macAddress, String name, int velnoVexType, int modelNumber, int hops, int rssi);

    void didConnectVelnovex(byte[] macAddress);

    void didDisConnectVelnovex(byte[] didConnectVelnovex, int reason);

    void didReceiveAPIResult(byte[] macAddress, byte[] value);

    void didReceiveFTOANotificaiton(byte[] macAddress, byte[] value);

    void didWriteValueError(byte[] macAddress);

    void bluetoothNotEnabled();

    void didDiscoverServiceCharacteristics(byte[] macAddress);

    void bluetoothStackError();
    void didFindOtherController(int controller_id);
    /**
     * Carries a per-device RSSI reading for the given MAC.
     */
    void updateRSSIValue(byte[] macAddress,int RSSI);
}
