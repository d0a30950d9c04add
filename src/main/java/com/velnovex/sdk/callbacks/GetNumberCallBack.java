/*
 * Callback that receives a success flag and a single integer result.
 */
package com.velnovex.sdk.callbacks;

public interface GetNumberCallBack {
    void Run(boolean Success, int result);
}
