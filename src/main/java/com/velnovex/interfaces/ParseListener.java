/*
 * Reports a typed action's result object, or its error code and message.
 */
package com.velnovex.interfaces;

public interface ParseListener {
    void onParseActionComplete(int typeId, Object object);
    void onParseActionError(int typeId, int errorCode, String msg);
}
