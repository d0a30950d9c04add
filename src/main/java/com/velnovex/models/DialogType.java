/*
 * Defines integer codes that identify which kind of dialog to show, numbered 1 through 19.
 */
package com.velnovex.models;

/**
 * Plain int constants rather than an enum, so code comparing or switching on them relies on each
 * value staying distinct; a new kind needs an unused number such as 20.
 */
public class DialogType {
    public static final int ERROR = 1;
    public static final int TEXT_MESSAGE = 2;
    public static final int ILUMIS_LEFT_UNPAIRED = 3;
    public static final int UPDATE_VELNOVEX_REMINDER = 4;
    public static final int COULD_NOT_PAIR = 5;
    public static final int UPDATE_VELNOVEX_DONE = 6;
    public static final int DELETE_VELNOVEX = 7;
    public static final int DELETE_VELNOVEX_FAILED = 8;
    public static final int REMOVE_VELNOVEX = 9;
    public static final int NETWORK_DOWN = 10;
    public static final int PWD_RESET = 11;
    public static final int PWD_RESET_FAILED = 12;
    public static final int BLUETOOTH_OFF = 13;
    public static final int RISE_N_SHINE_MSG = 14;
    public static final int RISE_N_SHINE_ERROR_MSG = 15;
    public static final int COULD_NOT_CONNECT = 16;
    public static final int LOG_OUT = 17;
    public static final int INVALID_SIGNUP = 18;
    public static final int NO_TELEPHONY = 19;

}
