package com.velnovex.sdk;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;

public class VelnovexPackingTest {

    /**
     * gatt_velnovex_set_color_t on a plain JVM: key (4) and sequence (1) left 0 for the SDK,
     * SET_COLOR = 0, then R G B W Bri, reserved 0 and DEFAULT_COLOR_DAY = 0.
     */
    @Test
    public void setColorPacketBytes() {
        byte[] packet = VelnovexPacking.setColor(new VelnovexSDK.VelnovexColor(0x11, 0x22, 0x33, 0x44, 0xF5));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0x11, 0x22, 0x33, 0x44, (byte) 0xF5, 0, 0}, packet);
    }

    /**
     * A daily alarm goes out in GMT (hour, minute, weekdays after the header and the alarm and
     * action indexes): its weekdays move with it when GMT is on the next or the previous day.
     */
    @Test
    public void dailyAlarmWeekdaysFollowTheGmtDay() {
        TimeZone local = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
            // Saturday 22:00 is Sunday 03:00 GMT, Monday 09:00 stays Monday 14:00
            assertArrayEquals(new byte[]{0x03, 0x00, 1}, Arrays.copyOfRange(VelnovexPacking.setDailyAlarm(1, 22, 0, 1 << 6, 1), 8, 11));
            assertArrayEquals(new byte[]{0x14, 0x00, 1 << 1}, Arrays.copyOfRange(VelnovexPacking.setDailyAlarm(1, 9, 0, 1 << 1, 1), 8, 11));
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
            // Sunday and Monday 02:30 are Saturday and Sunday 17:30 GMT
            assertArrayEquals(new byte[]{0x17, 0x30, 1 << 6 | 1}, Arrays.copyOfRange(VelnovexPacking.setDailyAlarm(1, 2, 30, 1 | 1 << 1, 1), 8, 11));
        } finally {
            TimeZone.setDefault(local);
        }
    }
}
