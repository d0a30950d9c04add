/*
 * One light's record on top of velnoVexBase: its device identity, its place in the network and its
 * firmware versions. toDictionary writes these after the base fields and fromDictionary reads them
 * back, with the MAC stored as a list of bytes. The parent group is not saved; Group.addVelnovex
 * sets it, together with the group id, when the group is built or loaded. In lists a light is
 * known by its node id.
 */
package com.velnovex.models;

import com.velnovex.utils.Util;

import java.util.ArrayList;

/**
 * One light: its MAC address, its node id and group id in the network, and its firmware
 * versions.
 */
public class Velnovex extends velnoVexBase {
    /**
     * The setter keeps the caller's array, not a copy.
     */
    private byte[] macAddress;
    private int nodeId;
    private int groupId;
    /**
     * Left out of Java serialisation and of toDictionary, so a loaded light has a parent only once
     * a group adds it.
     */
    private transient Group parentGroup;
    private int modelNumber;
    private int versionNumber;
    private int stackVersionNumber;
    private int bootloaderVersionNumber;
    /**
     * The local flags keep whatever value they have when fromDictionary runs, since it does not
     * touch them.
     */
    @LocalProperty
    private boolean updateAvailable;
    @LocalProperty
    private boolean failedReset;

    public Velnovex() {

    }

    public byte[] getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(byte[] macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * The MAC address as upper-case hex, e.g. "AABBCCDDEEFF"; "" when there is none.
     */
    public String getMacAddressString() {
        return macAddress == null ? "" : Util.bytesToHex(macAddress);
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public Group getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(Group parentGroup) {
        this.parentGroup = parentGroup;
    }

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

    public int getStackVersionNumber() {
        return stackVersionNumber;
    }

    public void setStackVersionNumber(int stackVersionNumber) {
        this.stackVersionNumber = stackVersionNumber;
    }

    public int getBootloaderVersionNumber() {
        return bootloaderVersionNumber;
    }

    public void setBootloaderVersionNumber(int bootloaderVersionNumber) {
        this.bootloaderVersionNumber = bootloaderVersionNumber;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public boolean isFailedReset() {
        return failedReset;
    }

    public void setFailedReset(boolean failedReset) {
        this.failedReset = failedReset;
    }

    @Override
    public long getListId() {
        // Two lights with the same node id look alike to the list.
        return getNodeId();
    }

    @Override
    public Dictionary toDictionary(boolean forCloud) {
        Dictionary dict = super.toDictionary(forCloud);

        ArrayList<Byte> mac = new ArrayList<Byte>();
        // A null MAC is stored as an empty list.
        if (macAddress != null) {
            for (byte b : macAddress) {
                // Boxed byte by byte because putByteArray takes a list of Byte.
                mac.add(b);
            }
        }
        dict.putByteArray("macAddress", mac);
        dict.put("nodeId", getNodeId());
        dict.put("groupId", getGroupId());
        dict.put("modelNumber", getModelNumber());
        dict.put("versionNumber", getVersionNumber());
        dict.put("stackVersionNumber", getStackVersionNumber());
        dict.put("bootloaderVersionNumber", getBootloaderVersionNumber());

        return dict;
    }

    @Override
    public void fromDictionary(Dictionary dict) {
        super.fromDictionary(dict);

        ArrayList<Byte> mac = dict.getByteArray("macAddress");
        // An empty saved list gives a zero-length array, so after a round trip getMacAddress no
        // longer returns null.
        macAddress = new byte[mac.size()];
        for (int i = 0; i < mac.size(); i++) {
            macAddress[i] = mac.get(i);
        }
        nodeId = dict.getInt("nodeId");
        // When the light is loaded inside Group.fromDictionary, this value is then overwritten
        // with the group's id.
        groupId = dict.getInt("groupId");
        modelNumber = dict.getInt("modelNumber");
        versionNumber = dict.getInt("versionNumber");
        stackVersionNumber = dict.getInt("stackVersionNumber");
        bootloaderVersionNumber = dict.getInt("bootloaderVersionNumber");
    }
}
