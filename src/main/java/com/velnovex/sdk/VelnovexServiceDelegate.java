package com.velnovex.sdk;

/**
 * Package-private callbacks from the BLE service layer. They report discovery with name, status,
 * model and firmware, and connects and disconnects with a reason. They also carry API and FTOA
 * payloads, write errors, service discovery, RSSI updates and other controllers found.
 */
interface VelnovexServiceDelegate {
    void didDiscoverVelnovex(byte[] macAddress, String name, int rssi, int status, int modelNumber, int firmwareVersion);

    void didConnectVelnovex(byte[] macAddress);

    void didDisConnectVelnovex(byte[] macAddress, int reason);

    void didReceiveAPIResult(byte[] macAddress, byte[] value);

    void didReceiveFTOANotificaiton(byte[] macAddress, byte[] value);

    void didWriteValueError(byte[] macAddress);

    void bluetoothNotEnabled();

    void didDiscoverServiceCharacteristics(byte[] macAddress);

    void bluetoothStackError();
    void didFindOtherController(int controller_id);
    void updateRSSIValue(byte[] macAddress,int RSSI);
}
