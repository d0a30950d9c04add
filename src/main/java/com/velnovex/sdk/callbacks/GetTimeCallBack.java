/*
 * Callback that receives a success flag and a time as a java.util.Date.
 */
package com.velnovex.sdk.callbacks;

import java.util.Date;

/**
 * A result whose getTime() is 0 means the light has no such time set.
 */
public interface GetTimeCallBack {
    void Run(boolean Success, Date result);
}
