/*
 * Callback receiving a success flag plus CPU temperature, board temperature and backup-battery
 * voltage integers.
 */
package com.velnovex.sdk.callbacks;

public interface GetTempVoltageCallBack {
    void Run(boolean Success, int cpuTempCelsius, int boardTempCelsius, int backupBatteryVoltageX10);
}
