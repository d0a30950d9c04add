package com.velnovex.models;

/**
 * Representation of a pattern group
 */

public enum PatternGroup {

    /**
     * Declaration order fixes each ordinal, so add new groups at the end.
     */
    PatternGroupDefault, PatternGroupRiseNShine, PatternGroupSimon, PatternGroupSunset, PatternGroupAutoOnOff;
}
