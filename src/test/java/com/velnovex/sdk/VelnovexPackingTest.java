/*
 * Checks the bytes of a set-colour packet built by VelnovexPacking, and needs no Android runtime.
 */
package com.velnovex.sdk;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class VelnovexPackingTest {

    /**
     * gatt_velnovex_set_color_t on a plain JVM: key (4) and sequence (1) left 0 for the SDK,
     * SET_COLOR = 0, then R G B W Bri, reserved 0 and DEFAULT_COLOR_DAY = 0.
     */
    @Test
    public void setColorPacketBytes() {
        byte[] packet = VelnovexPacking.setColor(new VelnovexSDK.VelnovexColor(0x11, 0x22, 0x33, 0x44, 0xF5));
        // Thirteen bytes in all. The five channel values sit at indexes 6 to 10 in the order they
        // were passed.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0x11, 0x22, 0x33, 0x44, (byte) 0xF5, 0, 0}, packet);
    }
}
