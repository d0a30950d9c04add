package com.velnovex.interfaces;

import com.velnovex.models.Velnovex;

/**
 * A request has two outcomes: an Velnovex on success, a message on failure.
 */
public interface VelnoVexMasterManagerCallback {
    public void successBlock(Velnovex velnovex);

    public void failureBlock(String msg);
}
