/*
 * Callback that receives a success flag and six device-information integers in one call.
 */
package com.velnovex.sdk.callbacks;

public interface GetDevInfoCallBack {
    void Run(boolean Success, int firmwareVersion, int bootloaderVersion, int commissionStatus, int modelNumber, int resetReason, int bleStackVersion);
}
