/*
 * There is only one constant, so the byte sent is always 0.
 */
package com.velnovex.sdk;

/**
 * Sent as the color_type byte of the colour packets; the ordinal is the byte on the wire.
 */
enum VelnovexDefaultColorType {
    DEFAULT_COLOR_DAY
}
