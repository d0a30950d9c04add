/*
 * Callback reporting only whether an asynchronous operation succeeded.
 */
package com.velnovex.interfaces;

public interface CompletedListener {
    public void onCompleted(boolean success);
}
