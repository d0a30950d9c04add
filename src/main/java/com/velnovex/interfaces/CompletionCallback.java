/*
 * Callback giving a success flag and an ErrorInfo describing any failure.
 */
package com.velnovex.interfaces;

import com.velnovex.models.ErrorInfo;

public interface CompletionCallback {
    public void onCompletion(boolean success, ErrorInfo error);
}
