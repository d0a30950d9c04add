package com.velnovex.models;

/**
 * representation of a pattern speed
 */

public enum PatternSpeed {

    /**
     * Listed from fastest to slowest, so reordering changes the ordinals.
     */
    kSpeedSuperFast, kSpeedVeryFast, kSpeedFast, kSpeedNormal, kSpeedSlow;
}
