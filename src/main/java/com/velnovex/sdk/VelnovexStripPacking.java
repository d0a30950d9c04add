/*
 * Converts LED strip operations into payloads ready to send, with one static method per operation
 * and no shared state, so the methods can be called in any order. Each result depends only on the
 * arguments. Integers are narrowed by Java casts to short or byte before they reach struct fields.
 * Booleans become 0 or 1, and the random builder folds three booleans into one bit mask. Color
 * values are read from the Red, Green and Blue fields of VelnovexSDK.StripRGBColor, so a null
 * color throws NullPointerException before any bytes are built.
 */
package com.velnovex.sdk;

/**
 * Builds the byte payload for each strip command. Every builder starts from a fresh
 * gatt_velnovex_strip_cmd_t and tags it as VELNOVEX_API_CMD_STRIP. It writes the strip index and one
 * command code, then fills only the member of cmd that matches that code. The struct's buffer is
 * returned as a byte array through extracByteArrayFromByteBuffer.
 */
public class VelnovexStripPacking {
    /**
     * Packs a single-pixel color write. Interval and position go in as full ints, while the strip
     * index and each color channel are narrowed to short, so a stripID of 65537 is stored as 1.
     */
    public static byte[] VelnovexStripSetPixel(int stripID, VelnovexSDK.StripRGBColor color, int position, int interval) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short)stripID);
        msgPayload.cmd.set_pixel_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_SET_PIXEL_COLOR);
        // The short cast narrows but does not clamp: a channel value of 300 passes the cast
        // unchanged, while 70000 becomes 4464, so this method applies no 0..255 limit.
        msgPayload.cmd.set_pixel_cmd.color.red.set((short)color.Red);
        msgPayload.cmd.set_pixel_cmd.color.green.set((short)color.Green);
        msgPayload.cmd.set_pixel_cmd.color.blue.set((short)color.Blue);
        msgPayload.cmd.set_pixel_cmd.interval.set(interval);
        msgPayload.cmd.set_pixel_cmd.position.set(position);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }     //!< Set led strip pixel color
    /**
     * Sets the whole strip to one color with the same header as the pixel builder, but fills
     * set_cmd and writes no position or interval, so the code alone marks the whole strip.
     */
    public static byte[] VelnovexStripSetColor(int stripID, VelnovexSDK.StripRGBColor color) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short)stripID);
        msgPayload.cmd.set_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_SET_STRIP_COLOR);
        msgPayload.cmd.set_cmd.color.red.set((short)color.Red);
        msgPayload.cmd.set_cmd.color.green.set((short)color.Green);
        msgPayload.cmd.set_cmd.color.blue.set((short)color.Blue);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }     //!< Similar to set color, use strip instead of pixel
    /**
     * Fills a range. The random flag maps to ColorProperty 1, or 0 when false, which is the same
     * encoding used for the same-named field in the fill-repeat and gradient builders.
     */
    public static byte[] VelnovexStripFillColor(int stripID, VelnovexSDK.StripRGBColor color, int startPosition, int endPosition, boolean random) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short)stripID);
        msgPayload.cmd.fill_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_FILL_COLOR);
        msgPayload.cmd.fill_cmd.color.red.set((short)color.Red);
        msgPayload.cmd.fill_cmd.color.green.set((short)color.Green);
        msgPayload.cmd.fill_cmd.color.blue.set((short)color.Blue);
        msgPayload.cmd.fill_cmd.start_position.set(startPosition);
        msgPayload.cmd.fill_cmd.end_position.set(endPosition);
        msgPayload.cmd.fill_cmd.ColorProperty.set((short)(random ? 1 : 0));

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }     //!< Fill color from start position to end position
    /**
     * Builds a repeating fill. startPosition is written to the field named position, and length
     * and interval are passed through as ints without range checks here.
     */
    public static byte[] VelnovexStripFillRepeat(int stripID, VelnovexSDK.StripRGBColor color, int startPosition, int length, int interval, boolean random) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short) stripID);
        msgPayload.cmd.fill_repeat_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_FILL_REPEAT);
        msgPayload.cmd.fill_repeat_cmd.color.red.set((short)color.Red);
        msgPayload.cmd.fill_repeat_cmd.color.green.set((short)color.Green);
        msgPayload.cmd.fill_repeat_cmd.color.blue.set((short)color.Blue);
        msgPayload.cmd.fill_repeat_cmd.position.set(startPosition);
        msgPayload.cmd.fill_repeat_cmd.length.set(length);
        msgPayload.cmd.fill_repeat_cmd.interval.set(interval);
        msgPayload.cmd.fill_repeat_cmd.ColorProperty.set((short)(random ? 1 : 0));

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }       //!< Repeatedly fill color from start position with given length and interval
    /**
     * Only start_color is written from the single color argument; the start and end bounds are
     * passed on without being ordered or checked.
     */
    public static byte[] VelnovexStripFillGradient(int stripID, VelnovexSDK.StripRGBColor color, int startPosition, int endPosition, boolean random) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short) stripID);
        msgPayload.cmd.fill_gradient_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_FILL_GRADIENT);
        msgPayload.cmd.fill_gradient_cmd.start_color.red.set((short)color.Red);
        msgPayload.cmd.fill_gradient_cmd.start_color.green.set((short)color.Green);
        msgPayload.cmd.fill_gradient_cmd.start_color.blue.set((short)color.Blue);
        msgPayload.cmd.fill_gradient_cmd.start_position.set(startPosition);
        msgPayload.cmd.fill_gradient_cmd.end_position.set(endPosition);
        msgPayload.cmd.fill_gradient_cmd.ColorProperty.set((short)(random ? 1 : 0));

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }        //!< Fill gradient color from start position to end position
    /**
     * Reversal carries no color, only the range bounds after the code. The bounds are not ordered
     * or validated here, so swapped values are sent as passed.
     */
    public static byte[] VelnovexStripReverse(int stripID, int startPosition, int endPosition) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short) stripID);
        msgPayload.cmd.reverse_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_REVERSE);
        msgPayload.cmd.reverse_cmd.start_position.set(startPosition);
        msgPayload.cmd.reverse_cmd.end_position.set(endPosition);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }   //!< Reverse color from start position to end position
    /**
     * Copy packs source position, destination position and length. This method does not check
     * overlap between the source and destination ranges, or whether they fit the strip.
     */
    public static byte[] VelnovexStripCopy(int stripID, int fromPosition, int toPosition, int length) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short) stripID);
        msgPayload.cmd.copy_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_COPY);
        msgPayload.cmd.copy_cmd.from_position.set(fromPosition);
        msgPayload.cmd.copy_cmd.to_position.set(toPosition);
        msgPayload.cmd.copy_cmd.length.set(length);


        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }         //!< Copy color from a position to another position
    /**
     * shift_direction and shift_mode arrive as int and are narrowed to short. Their allowed values
     * are not defined in this class, so callers must pass codes the receiver understands.
     */
    public static byte[] VelnovexStripShift(int stripID, int startPosition, int endPosition, int length, int shift_direction, int shift_mode) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short) stripID);
        msgPayload.cmd.shift_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_SHIFT);
        msgPayload.cmd.shift_cmd.start_position.set(startPosition);
        msgPayload.cmd.shift_cmd.end_position.set(endPosition);
        msgPayload.cmd.shift_cmd.length.set(length);
        msgPayload.cmd.shift_cmd.shift_direction.set((short) shift_direction);
        msgPayload.cmd.shift_cmd.shift_mode.set((short) shift_mode);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }    //!< Shift color between start position and end position
    /**
     * Spread carries only a start position after the command code.
     */
    public static byte[] VelnovexStripSpread(int stripID, int startPosition) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short) stripID);
        msgPayload.cmd.spread_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_SPREAD);
        msgPayload.cmd.spread_cmd.start_position.set(startPosition);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }         //!< Spread color from start position
    /**
     * Collapse is written through the spread_cmd member with the COLLAPSE code, so its payload
     * uses the same field layout as a spread command, with only the code differing.
     */
    public static byte[] VelnovexStripCollapse(int stripID, int startPosition) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short) stripID);
        msgPayload.cmd.spread_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_COLLAPSE);
        msgPayload.cmd.spread_cmd.start_position.set(startPosition);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }
    /**
     * The blinds interval goes into pixel_interval, and direction and mode are narrowed to short
     * in the same way as the shift builder's fields.
     */
    public static byte[] VelnovexStripBlinds(int stripID, int interval, int direction, int mode) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short)stripID);
        msgPayload.cmd.blinds_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_BLINDS);
        msgPayload.cmd.blinds_cmd.pixel_interval.set(interval);
        msgPayload.cmd.blinds_cmd.shift_direction.set((short) direction);
        msgPayload.cmd.blinds_cmd.shift_mode.set((short) mode);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }
    /**
     * Percentage is cast to short without clamping, so 150 or -10 reach the field unchanged by
     * this method.
     */
    public static byte[] VelnovexStripBrightness(int stripID, int startPosition, int endPosition, int percentage) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short)stripID);
        msgPayload.cmd.brigtness_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_BRIGHTNESS_PERCENT);
        msgPayload.cmd.brigtness_cmd.start_position.set(startPosition);
        msgPayload.cmd.brigtness_cmd.end_position.set(endPosition);
        msgPayload.cmd.brigtness_cmd.percentage.set((short) percentage);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    } //!< Adjust brightness of an area by percentage
    /**
     * colorMask is narrowed to short. Which mask bits select which channels is not defined in this
     * class.
     */
    public static byte[] VelnovexStripDim(int stripID, int startPosition, int endPosition, int dim, int colorMask) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short)stripID);
        msgPayload.cmd.dim_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_BRIGHTNESS_DIM);
        msgPayload.cmd.dim_cmd.start_position.set(startPosition);
        msgPayload.cmd.dim_cmd.end_position.set(endPosition);
        // The byte cast keeps only the low 8 bits: 200 becomes -56 as a Java byte, with the same
        // bit pattern 0xC8, and 300 becomes 44.
        msgPayload.cmd.dim_cmd.dim_value.set((byte) dim);
        msgPayload.cmd.dim_cmd.color_bit_mask.set((short)colorMask);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }   //!< Adjust color brightness of an area by a dim value
    /**
     * Stop takes no arguments beyond the strip index, so only the command code is written, through
     * cmd_header.
     */
    public static byte[] VelnovexStripStop(int stripID) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short)stripID);
        msgPayload.cmd.cmd_header.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_STOP);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }   //!< Stop strip command
    /**
     * Same shape as stop, differing only in the code written through cmd_header.
     */
    public static byte[] VelnovexStripClear(int stripID) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short)stripID);
        msgPayload.cmd.cmd_header.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_CLEAR);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }  //!< Clear strip
    /**
     * repeat_times and millisecond_interval are stored as ints without checks, so a zero or
     * negative count is passed on as is.
     */
    public static byte[] VelnovexStripRepeat(int stripID, int repeat_times, int millisecond_interval) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short) stripID);
        msgPayload.cmd.repeat_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_REPEAT);
        msgPayload.cmd.repeat_cmd.repeat_times.set(repeat_times);
        msgPayload.cmd.repeat_cmd.millisecond_interval.set(millisecond_interval);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }   //!< Repeat a given number of times at a millisecond interval
    /**
     * The color, pixel interval and flag mask are all written under random_cmd.config rather than
     * directly under random_cmd.
     */
    public static byte[] VelnovexStripRandom(int stripID, VelnovexSDK.StripRGBColor color, int interval, boolean random_brightness,
                                          boolean random_interval, boolean random_color) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short) stripID);
        msgPayload.cmd.random_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_RANDOM);
        msgPayload.cmd.random_cmd.config.color.red.set((short)color.Red);
        msgPayload.cmd.random_cmd.config.color.green.set((short)color.Green);
        msgPayload.cmd.random_cmd.config.color.blue.set((short)color.Blue);

        // Bit flags: 1 = brightness, 2 = interval, 4 = color
        byte random_flag = 0;
        // Plain assignment works here because random_flag is still 0. The later flags are ORed in,
        // so brightness plus color gives 1 | 4 = 5, and all three give 7.
        if (random_brightness) random_flag = 1;
        if (random_interval) random_flag |= 2;
        if (random_color) random_flag |= 4;


        msgPayload.cmd.random_cmd.config.pixel_interval.set(interval);
        // The byte mask is widened to short. Its value is at most 7, so it stays non-negative.
        msgPayload.cmd.random_cmd.config.random_flag.set((short)random_flag);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }
    /**
     * The white value already arrives as a short and is written without a cast, so, unlike the
     * other builders, no narrowing happens for this argument.
     */
    public static byte[] VelnovexStripWhiteBackground(int stripID, short whiteValue) {
        VelnovexStripDef.gatt_velnovex_strip_cmd_t msgPayload = new VelnovexStripDef.gatt_velnovex_strip_cmd_t();
        msgPayload.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_STRIP);
        msgPayload.interface_idx.set((short) stripID);
        msgPayload.cmd.white_cmd.cmd.set(VelnovexStripDef.led_strip_cmd_enum.LED_STRIP_CMD_BACKGROUND_WHITE);
        msgPayload.cmd.white_cmd.white.set(whiteValue);

        return VelnovexPacking.extracByteArrayFromByteBuffer(msgPayload.getByteBuffer());
    }   //!< Add a white background
}
