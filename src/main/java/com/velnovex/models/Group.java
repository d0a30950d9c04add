/*
 * A light source that holds an ordered list of lights and a group id. Adding a light ties the
 * light back to the group. Loading rebuilds the list the same way, so each loaded light's parent
 * and group id follow the group it was loaded into.
 */
package com.velnovex.models;

import java.util.ArrayList;

/**
 * A group of lights; the lights share its group id on the device.
 */
public class Group extends velnoVexBase {
    /**
     * Assigning this field directly leaves the group id of lights already added unchanged; only
     * addVelnovex stamps the id on a light.
     */
    public int velnoVexGroupID;
    /**
     * The getters hand out this list itself, so changes made through them change the group.
     */
    private ArrayList<Velnovex> velnovexes = new ArrayList<Velnovex>();
    /**
     * Setup screen only: the row is showing its name editor.
     */
    @LocalProperty
    public boolean isAddMode;
    @LocalProperty
    private boolean header;

    public Group() {

    }

    public int getiLumiGroupID() {
        return velnoVexGroupID;
    }

    /**
     * The live list of this group's lights.
     */
    public ArrayList<Velnovex> getiLumiArray() {
        return velnovexes;
    }

    @Override
    public ArrayList<Velnovex> getListChildren() {
        return velnovexes;
    }

    public void addListChild(int index, Velnovex velnovex) {
        addVelnovex(index, velnovex);
    }

    public void removeListChild(Velnovex velnovex) {
        // The removed light keeps its parent group and its group id.
        velnovexes.remove(velnovex);
    }

    /**
     * Inserts the light at index and makes this group its parent, with this group's id.
     */
    public void addVelnovex(int index, Velnovex velnovex) {
        // index must lie between 0 and the list size, or add throws IndexOutOfBoundsException.
        velnovexes.add(index, velnovex);
        velnovex.setParentGroup(this);
        velnovex.setGroupId(velnoVexGroupID);
    }

    public void setAddMode(boolean addMode) {
        isAddMode = addMode;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    /**
     * The group's colour with its brightness as the alpha channel.
     */
    public int getColorWithBrightness() {
        return getCurrentColorWithBrightness();
    }

    @Override
    public long getListId() {
        return getiLumiGroupID();
    }

    @Override
    public Dictionary toDictionary(boolean forCloud) {
        Dictionary dict = super.toDictionary(forCloud);

        // Stored as "groupID", while each light stores its own as "groupId".
        dict.put("groupID", getiLumiGroupID());
        dict.putArray("velnovexes", velnovexes, forCloud);

        return dict;
    }

    @Override
    public void fromDictionary(Dictionary dict) {
        super.fromDictionary(dict);

        velnoVexGroupID = dict.getInt("groupID");
        // A fresh list is filled one light at a time at the end, which keeps the saved order. Each
        // light's parent and group id are reset, overriding the "groupId" the light read from its
        // own dictionary.
        velnovexes = new ArrayList<Velnovex>();
        for (Velnovex velnovex : dict.getArray("velnovexes", Velnovex.class)) {
            addVelnovex(velnovexes.size(), velnovex);
        }
    }
}
