/*
 * Config command kinds, each tied to a fixed integer code that getValue() returns. The codes have
 * gaps (1–7, 32, 33, 48, 64), so ordinal() differs from the code: VELNOVEX_CONFIG_SET_BRIDGE_WIFI
 * has ordinal 7 but code 32.
 */
package com.velnovex.sdk;

enum VelnovexConfigCmdType {
      VELNOVEX_CONFIG_IBEACON_ONLY_MODE        (1)
    , VELNOVEX_CONFIG_ENTER_BOOTLOADER          (2)
    , VELNOVEX_CONFIG_RESTART                  (3)
    , VELNOVEX_CONFIG_DROP_CONNECTION_WITH_MASTER (4)
    , VELNOVEX_CONFIG_DROP_CONNECTION_WITH_SLAVE  (5)
    , VELNOVEX_CONFIG_API_BROADCAST_TIMES         (6)
    , VELNOVEX_CONFIG_EN_CONNECTION_DEBUG (7)
    
    , VELNOVEX_CONFIG_SET_BRIDGE_WIFI        (32)
    , VELNOVEX_CONFIG_SET_BRIDGE_USERID        (33)
    
    , VELNOVEX_CONFIG_SET_MIC_SENSITIVITY (48)
	, VELNOVEX_CONFIG_SET_STRIP  (64)
	
    ;

    private int value;

    private VelnovexConfigCmdType(int value) {
        this.value = value;
    }

    public int getValue() {

        return value;
    }

}
