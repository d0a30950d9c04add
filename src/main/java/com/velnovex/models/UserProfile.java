/*
 * Lazily created single shared instance holding a group list and a scene list. Both lists are null
 * until set and are kept by reference.
 */
package com.velnovex.models;

import java.util.ArrayList;

/**
 * Class to represent user profile
 */
public class UserProfile {

    private static UserProfile instance = null;

    private ArrayList<Object> groupArr;
    private ArrayList<Object> sceneArr;

    /**
     * The first call creates the instance, and later calls return that same object.
     */
    public static UserProfile getInstance() {
        if (instance == null)
            instance = new UserProfile();
        return instance;
    }

    public ArrayList<Object> getGroupArr() {
        return groupArr;
    }

    public void setGroupArr(ArrayList<Object> _groupArr) {
        groupArr = _groupArr;
    }

    public ArrayList<Object> getScenesArr() {
        return sceneArr;
    }

    public void setSceneArr(ArrayList<Object> _sceneArr) {
        sceneArr = _sceneArr;
    }
}
