/*
 * Argument-free callback; Run signals that something happened without passing any data.
 */
package com.velnovex.sdk.callbacks;

public interface SimpleCallBack {
    void Run();
}
