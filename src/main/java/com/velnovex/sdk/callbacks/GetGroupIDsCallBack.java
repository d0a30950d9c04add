/*
 * Callback that receives a success flag and a list of group IDs.
 */
package com.velnovex.sdk.callbacks;

import java.util.ArrayList;

public interface GetGroupIDsCallBack {
    void Run(boolean Success, ArrayList<Integer> groupIDs);
}
