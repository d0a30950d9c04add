/*
 * One-method listener; implementers refresh whatever shows the debug text when it is called.
 */
package com.velnovex.sdk;

/**
 * Told when a light's debug text (VelnovexSDK.getDebugLabel) may have changed.
 */
public interface velnoVexDebugDelegate {
    void updateDebugLabel();
}
