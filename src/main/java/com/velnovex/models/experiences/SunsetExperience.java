package com.velnovex.models.experiences;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.PatternGroup;
import com.velnovex.sdk.VelnovexPacking;

/**
 * Same behaviour as RiseNShineExperience, but with sunset patterns and lights turned off at the
 * end.
 */
public class SunsetExperience extends RiseNShineExperience
{
    /**
     * Constructor for SunsetExperience
     */
    public SunsetExperience()
    {
        // Set default name
        setName(VelnovexApp.getAppContext().getResources().getString(R.string.sunset_name));
    }

    //Inherited getter for ENUM
    public ExperienceType getExperienceType() { return ExperienceType.ExperienceType_Sunset; }

    //Inherited getter for class name
    public String getClassName() { return "SunsetExperience"; }

    //Inherited getter for type_description
    public String getTypeDescription() { return VelnovexApp.getAppContext().getResources().getString(R.string.sunset_description); }

    //inherited getter for icon
    public int getIconResourceID() { return R.drawable.sunset_icon; }

    /*
     * Pattern Group to use
     */
    public PatternGroup getPatternGroup() { return PatternGroup.PatternGroupSunset; }

    /*
     * Ending action turns the lights off
     */
    public byte[] getEndingActionData()
    {
        // Ends the sequence with the lights off rather than left lit.
        return VelnovexPacking.turnOff();
    }
}
