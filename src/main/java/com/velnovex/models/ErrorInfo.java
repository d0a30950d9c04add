/*
 * A value holder filled once by its constructor and read through getters.
 */
package com.velnovex.models;

import java.util.Map;

/**
 * What went wrong with an operation, handed to CompletionCallback.onCompletion: a message, a code
 * and extra values keyed by name (e.g. the MAC addresses that failed).
 */
public class ErrorInfo {
    private String message;
    private int errorCode;
    private Map<String, Object> userInfo;

    public ErrorInfo(String message, int errorCode, Map<String, Object> userInfo) {
        this.message = message;
        this.errorCode = errorCode;
        this.userInfo = userInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Map<String, Object> getUserInfo() {
        // Returns the very map given to the constructor, not a copy, and null if null was given.
        return userInfo;
    }
}
