/*
 * Lists the parts that can be set on an experience, each tied to one distinct bit so a set of
 * parts fits in a single int mask. Callers test a mask with hasComponent, map a single bit back to
 * its constant, walk the parts in a fixed order that differs from declaration order, and pick out
 * the parts for which needsBulbUpdateOnChange is true.
 */
package com.velnovex.models;

public enum ExperienceComponent {

    /**
     * Bits 0 through 16, one per constant; a mask of 5 holds PlayPause (1) and Duration (4).
     */
    ExperienceComponent_PlayPause( 1 << 0 ),
    ExperienceComponent_MusicTypeSource( 1 << 1 ),
    ExperienceComponent_Duration( 1 << 2 ),
    ExperienceComponent_VelnovexSelection( 1 << 3 ),
    ExperienceComponent_SetTime( 1 << 4 ),
    ExperienceComponent_SetDate( 1 << 5 ),
    ExperienceComponent_ThemeTypeSource( 1 << 6 ),
    ExperienceComponent_Brightness( 1 << 7 ),
    ExperienceComponent_Color( 1<< 8 ),
    ExperienceComponent_SceneSelection( 1 << 9 ),
    ExperienceComponent_SetStartDate( 1 << 10 ),
    ExperienceComponent_SetEndDate( 1 << 11 ),
    ExperienceComponent_SetEndTime( 1 << 12 ),
    ExperienceComponent_SetSensitivity( 1 << 13 ),
    ExperienceComponent_Scores( 1 << 14 ),
    ExperienceComponent_PlayGame( 1<<15),
    ExperienceComponent_AlwaysOn (1<<16);


    private int value;

    ExperienceComponent(int value){
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    /**
     * Matches only an exact single value; a combined mask such as 3 matches no constant and yields
     * null.
     */
    public static ExperienceComponent componentForValue( int val ){
        ExperienceComponent result = null;
        for ( ExperienceComponent component : ExperienceComponent.values()){
            if( component.getValue() == val ){
                result = component;
                break;
            }
        }
        return result;

    }

    /**
     * Same lookup over the ordered array; since every value is unique the result equals
     * componentForValue, only the search order differs.
     */
    public static ExperienceComponent orderedComponentForValue( int val ){
        ExperienceComponent result = null;
        for ( ExperienceComponent component : getOrderedExperienceComponents()){
            if( component.getValue() == val ){
                result = component;
                break;
            }
        }
        return result;

    }

    /**
     * True when every bit of the component is set in the mask: hasComponent(5, Duration) computes
     * 4 & 5 = 4 and returns true.
     */
    public static boolean hasComponent(int value, ExperienceComponent component ) {
        return ((component.getValue() & value) == component.getValue());
    }

    /**
     * Builds a new array on each call holding all 17 constants in this order, so callers may
     * modify it without affecting other callers.
     */
    public static ExperienceComponent[] getOrderedExperienceComponents(){
        return new ExperienceComponent[] {  ExperienceComponent.ExperienceComponent_PlayGame,
                ExperienceComponent.ExperienceComponent_Scores,
                ExperienceComponent.ExperienceComponent_PlayPause,
                ExperienceComponent.ExperienceComponent_MusicTypeSource,
                ExperienceComponent.ExperienceComponent_VelnovexSelection,
                ExperienceComponent.ExperienceComponent_SceneSelection,
                ExperienceComponent.ExperienceComponent_SetStartDate,
                ExperienceComponent.ExperienceComponent_SetEndDate,
                ExperienceComponent.ExperienceComponent_AlwaysOn,
                ExperienceComponent.ExperienceComponent_SetTime,
                ExperienceComponent.ExperienceComponent_SetEndTime,
                ExperienceComponent.ExperienceComponent_SetDate,
                ExperienceComponent.ExperienceComponent_Duration,
                ExperienceComponent.ExperienceComponent_ThemeTypeSource,
                ExperienceComponent.ExperienceComponent_Color,
                ExperienceComponent.ExperienceComponent_Brightness,
                ExperienceComponent.ExperienceComponent_SetSensitivity };
    }

    /**
     * Nine components return true; play control, music source, scores, game, always-on, colour,
     * brightness and sensitivity return false.
     */
    public static boolean needsBulbUpdateOnChange(ExperienceComponent component) {
        switch (component){
            case ExperienceComponent_VelnovexSelection:
            case ExperienceComponent_SceneSelection:
            case ExperienceComponent_SetStartDate:
            case ExperienceComponent_SetEndDate:
            case ExperienceComponent_SetTime:
            case ExperienceComponent_SetEndTime:
            case ExperienceComponent_SetDate:
            case ExperienceComponent_Duration:
            case ExperienceComponent_ThemeTypeSource:
                return true;

            default:
                return false;
        }
    }
}
