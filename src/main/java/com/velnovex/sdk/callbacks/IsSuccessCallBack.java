/*
 * Callback with one boolean telling whether an operation succeeded; its method is lower-case run.
 */
package com.velnovex.sdk.callbacks;

public interface IsSuccessCallBack {
    void run(boolean isSuccess);
}
