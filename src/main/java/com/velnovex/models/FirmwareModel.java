package com.velnovex.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse class "velnoVexBulbFirmware". The byte-array fields are plain Java fields, not Parse keys.
 */
@ParseClassName("velnoVexBulbFirmware")
public class FirmwareModel extends ParseObject {

    public byte[] getFirmwareData() {
        return this.firmwareData;
    }

    public void setFirmwareData(byte[] value) {
        this.firmwareData = value;
    }
    private byte[] firmwareData;

    public byte[] nordicInitData;

    public byte[] getNordicInitData() {
        return nordicInitData;
    }

    public void setNordicInitData(byte[] firmwareData) {
        this.nordicInitData = firmwareData;
    }
}
