/*
 * One-method callback that hands back a success flag and a colour value.
 */
package com.velnovex.sdk.callbacks;

import com.velnovex.sdk.VelnovexSDK;

public interface GetColorCallBack {
    void Run(boolean Success, VelnovexSDK.VelnovexColor result);
}
