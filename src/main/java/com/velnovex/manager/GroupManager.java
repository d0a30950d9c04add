/*
 * Owns the configuration's group list and looks up groups and lights by group id, node id or MAC.
 * Each lookup is a linear scan in list order that returns the first match or null. New groups get
 * a random id, redrawn while another group has it, and a name no other group uses; the dirty flag
 * marks changes to be saved.
 */
package com.velnovex.manager;

import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The groups of the current configuration and their lights.
 */
public class GroupManager {
    private static GroupManager instance;

    private ArrayList<Group> groups = new ArrayList<Group>();
    private boolean isDirty;

    public static GroupManager sharedManager() {
        if (instance == null) instance = new GroupManager();
        return instance;
    }

    /**
     * The live list; callers add to it and reorder it.
     */
    public ArrayList<Group> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<Group> groupList) {
        // null is stored as an empty list, so the loops here never see a null list.
        groups = groupList == null ? new ArrayList<Group>() : groupList;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }

    /**
     * All lights of all groups, in group order, in a new list.
     */
    public ArrayList<Velnovex> allIlumis() {
        // Built fresh on each call, so callers can change it without touching the groups; the node
        // and MAC lookups rebuild it every time.
        ArrayList<Velnovex> all = new ArrayList<Velnovex>();
        for (Group group : groups) {
            all.addAll(group.getiLumiArray());
        }
        return all;
    }

    public Group getGroupByiLumiGroupID(int groupID) {
        for (Group group : groups) {
            if (group.getiLumiGroupID() == groupID)
                return group;
        }
        return null;
    }

    public Velnovex getiLumiByNodeID(int nodeID) {
        for (Velnovex velnovex : allIlumis()) {
            if (velnovex.getNodeId() == nodeID)
                return velnovex;
        }
        return null;
    }

    public Velnovex getVelnoVexByMacAddress(byte[] macAddress) {
        for (Velnovex velnovex : allIlumis()) {
            if (Arrays.equals(velnovex.getMacAddress(), macAddress))
                return velnovex;
        }
        return null;
    }

    /**
     * A new empty group with an id and a name no other group has. It is not added to the groups.
     */
    public Group createNewGroup() {
        Group group = new Group();
        group.velnoVexGroupID = getGroupID();
        // The empty name falls back to "Group", so as created groups are added they get "Group",
        // then "Group 1", then "Group 2".
        group.setName(getFirstAvailableNameForGroup(group, ""));
        return group;
    }

    /**
     * The name itself if no other group has it; else its base (trailing numbers dropped) with the
     * first free number, e.g. "Group 1". A blank name stands for "Group".
     */
    public String getFirstAvailableNameForGroup(Group group, String name) {
        String baseName = Util.trimWhiteSpaces(name);

        if (baseName == null || baseName.length() == 0) {
            baseName = "Group";
        }

        // The group itself is skipped in the check, so renaming a group to its own name leaves the
        // name unchanged.
        if (!entryExistsForGroup(group, baseName)) {
            return baseName;
        }

        // Numbering starts from the trimmed base. For example, with "Kitchen 2" taken by another
        // group and "Kitchen 1" free, asking for "Kitchen 2" gives "Kitchen 1".
        baseName = Util.trimWhiteSpaces(Util.trimNumbersAtEnd(baseName));
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            String tempName = baseName + " " + i;
            if (!entryExistsForGroup(group, tempName)) {
                return tempName;
            }
        }
        return null;
    }

    /**
     * Updates the firmware details of the light and of the configured light with its MAC.
     */
    public void updateModelAndVersionForVelnovex(Velnovex velnovex, int model, int version, int stackVersion, int bootloaderVersion) {
        Velnovex known = getVelnoVexByMacAddress(velnovex.getMacAddress());
        // The passed light and the configured one can be different objects for the same MAC, so
        // both get the details; a missing configured light is skipped.
        for (Velnovex v : new Velnovex[] {velnovex, known}) {
            if (v != null) {
                v.setModelNumber(model);
                v.setVersionNumber(version);
                v.setStackVersionNumber(stackVersion);
                v.setBootloaderVersionNumber(bootloaderVersion);
            }
        }
        // Marked dirty even when no configured light matched.
        isDirty = true;
    }

    private boolean entryExistsForGroup(Group group, String name) {
        for (Group theGroup : groups) {
            // Groups are compared by reference, so the group being named never clashes with
            // itself.
            if (theGroup != group && name.equals(theGroup.getName()))
                return true;
        }
        return false;
    }

    private int getGroupID() {
        int groupID = generateGroupID();
        int tries = 0;

        // A candidate is redrawn while another group already has it, at most 10000 times; the last
        // candidate is returned either way.
        while (tries < 10000 && getGroupByiLumiGroupID(groupID) != null) {
            groupID = generateGroupID();
            tries++;
        }

        return groupID;
    }

    private int generateGroupID() {
        return VelnovexSDK.VELNOVEX_ID_RANDOM_GROUP(0, 0);
    }
}
