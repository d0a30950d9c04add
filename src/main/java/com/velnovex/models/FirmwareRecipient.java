/*
 * Holds one bulb's firmware transfer state as plain fields. The class sends and checks nothing, so
 * each field means what its users write into it.
 */
package com.velnovex.models;

import com.velnovex.manager.FirmwareManager;

/**
 * One bulb waiting for, or receiving, a firmware image in FirmwareManager. iBlocks is the next
 * block to send and nBlocks the image's block count; versionNumber is the firmware the bulb runs
 * now.
 */
public class FirmwareRecipient {

    /**
     * Kept alongside the light's own model number; the two are set separately.
     */
    private int modelNumber;
    private int versionNumber;
    private Velnovex velnovex;
    private FirmwareModel firmwareModel;
    /**
     * Receives the progress of this recipient's transfer.
     */
    private FirmwareManager.CallBackWithProgress callBackListener;
    /**
     * With iBlocks 50 and nBlocks 200, blocks 0..49 have gone out and a quarter of the image is
     * sent.
     */
    private int iBlocks;
    private int nBlocks;
    /**
     * Only a flag: setting it stops nothing by itself.
     */
    private boolean canceled;
    /**
     * Only a flag, set and read by the users of this class.
     */
    private boolean inProgramming;

    public int getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(int modelNumber) {
        this.modelNumber = modelNumber;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public Velnovex getVelnovex() {
        return velnovex;
    }

    public void setVelnovex(Velnovex velnovex) {
        this.velnovex = velnovex;
    }

    public FirmwareModel getFirmwareModel() {
        return firmwareModel;
    }

    public void setFirmwareModel(FirmwareModel firmwareModel) {
        this.firmwareModel = firmwareModel;
    }

    public FirmwareManager.CallBackWithProgress getCallBackListener() {
        return callBackListener;
    }

    public void setCallBackListener(FirmwareManager.CallBackWithProgress callBackListener) {
        this.callBackListener = callBackListener;
    }

    public int getiBlocks() {
        return iBlocks;
    }

    public void setiBlocks(int iBlocks) {
        this.iBlocks = iBlocks;
    }

    public int getnBlocks() {
        return nBlocks;
    }

    public void setnBlocks(int nBlocks) {
        this.nBlocks = nBlocks;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isInProgramming() {
        return inProgramming;
    }

    public void setInProgramming(boolean inProgramming) {
        this.inProgramming = inProgramming;
    }
}
