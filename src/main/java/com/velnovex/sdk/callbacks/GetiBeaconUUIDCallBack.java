/*
 * Callback that receives a success flag and a single UUID result.
 */
package com.velnovex.sdk.callbacks;

import java.util.UUID;

public interface GetiBeaconUUIDCallBack {
    void Run(boolean Success, UUID result);
}
