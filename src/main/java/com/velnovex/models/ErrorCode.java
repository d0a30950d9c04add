/*
 * Holds one shared integer error code, 100, as a static final int.
 */
package com.velnovex.models;

public class ErrorCode {
    public final static int FIRMWAREERROR_NO_NEW_FIRMWARE = 100;
}
