/*
 * Reports whether every listed MAC address was reachable, and which ones were not.
 */
package com.velnovex.sdk.callbacks;

import java.util.ArrayList;

/**
 * unreachableMacAddrs holds the very arrays of the list that was asked about.
 */
public interface MacAddressListReachableCallback {
    void completion(boolean allreachable, ArrayList<byte[]> unreachableMacAddrs);
}
