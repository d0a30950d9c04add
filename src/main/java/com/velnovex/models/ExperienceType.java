/*
 * Maps experience kinds to integer codes, with a static map built once from all constants so
 * get(int) finds a kind by its code.
 */
package com.velnovex.models;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ExperienceType {
    ExperienceType_Unknown(-1),
    ExperienceType_MusicSync(0),
    ExperienceType_NightLight(3),
    ExperienceType_Torch(4),
    ExperienceType_Circadian(5),
    ExperienceType_RiseNShine(6),
    ExperienceType_Vacation(7),
    ExperienceType_SceneScheduler(8),
    ExperienceType_Simon(9),
    ExperienceType_Sunset(10),
    ExperienceType_Effects(11),
    ExperienceType_AutoOnoff(12)
    ;

    private int value;

    private static final Map<Integer, ExperienceType> lookup = new HashMap<Integer, ExperienceType>();

    static {
        for (ExperienceType e : EnumSet.allOf(ExperienceType.class))
            lookup.put(e.getValue(), e);
    }

    ExperienceType(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for codes with no constant, such as 1 or 2; -1 gives ExperienceType_Unknown.
     */
    public static ExperienceType get(int type) {
        return lookup.get(type);
    }


    /**
     * Loops over every constant, so any non-null type gives true and only null gives false.
     */
    public static boolean isExperienceTypeSupported(ExperienceType type){
        boolean isSupported = false;
        for( ExperienceType expType : ExperienceType.values()){
            if(expType == type){
                isSupported = true;
                break;
            }
        }
        return isSupported;
    }


}
