/*
 * One-method callback receiving a success flag and a raw byte reply.
 */
package com.velnovex.sdk.callbacks;

/**
 * Result of a request answered with bytes; for proxy and reach requests result is the MAC of the
 * light that answered.
 */
public interface GetBytesCallBack {
    void Run(boolean Success, byte[] result);
}
