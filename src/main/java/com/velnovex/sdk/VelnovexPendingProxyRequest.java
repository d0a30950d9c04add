/*
 * A plain holder queued on the proxy peripheral; its public fields are read and changed in place.
 */
package com.velnovex.sdk;

import com.velnovex.sdk.callbacks.GetBytesCallBack;

import java.util.ArrayList;

/**
 * A proxy request waiting for its turn on a connected light: the lights still to answer, the
 * packet for them and the caller's callback.
 */
class VelnovexPendingProxyRequest {
    /**
     * Shrinks as lights answer, and the request leaves the queue once it is empty.
     */
    public ArrayList<byte[]> targetMacs;
    public byte[] packet;
    public GetBytesCallBack callback;

    public VelnovexPendingProxyRequest(ArrayList<byte[]> targetMacs, byte[] packet, GetBytesCallBack callback) {
        this.targetMacs = targetMacs;
        this.packet = packet;
        this.callback = callback;
    }
}
