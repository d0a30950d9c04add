/*
 * Callback that receives a success flag plus a block count and a connection interval.
 */
package com.velnovex.sdk.callbacks;

public interface GetNumbersCallBack {
    void Run(boolean Success, int NumberOfBlocks, int ConnectionInterval);
}
