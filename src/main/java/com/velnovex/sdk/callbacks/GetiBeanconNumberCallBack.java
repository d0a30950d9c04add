/*
 * Callback that receives a success flag and a major and minor number pair.
 */
package com.velnovex.sdk.callbacks;

public interface GetiBeanconNumberCallBack {
    void Run(boolean Success, int major, int minor);
}
