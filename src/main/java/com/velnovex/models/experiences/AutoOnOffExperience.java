/*
 * Sets up an auto on/off schedule as a variant of RiseNShineExperience. The constructor takes its
 * theme and name from string resources, and the overrides change only the type, class name,
 * description, icon, pattern group and ending action.
 */
package com.velnovex.models.experiences;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.PatternGroup;
import com.velnovex.sdk.VelnovexPacking;

/**
 * <p/>
 * This class represents an Auto On/Off Experience on the velnoVex.
 */
public class AutoOnOffExperience extends RiseNShineExperience {

    public AutoOnOffExperience() {
        super();
        this.setTheme(VelnovexApp.getAppContext().getResources().getString(R.string.auto_on_theme_name));
        this.setName(VelnovexApp.getAppContext().getResources().getString(R.string.auto_onoff_name));
    }

    @Override
    public ExperienceType getExperienceType() {
        return  ExperienceType.ExperienceType_AutoOnoff;
    }

    @Override
    public String getClassName() {
        return "AutoOnOffExperience";
    }

    @Override
    public String getTypeDescription() {
        return VelnovexApp.getAppContext().getResources().getString(R.string.auto_onoff_description);
    }

    @Override
    public int getIconResourceID() {
        return R.drawable.sunset_icon;
    }

    @Override
    public PatternGroup getPatternGroup() {
        return PatternGroup.PatternGroupAutoOnOff;
    }

    /**
     * The ending action packs a turn-off command, so this experience ends by switching the lights
     * off.
     */
    @Override
    public byte[] getEndingActionData() {
        return VelnovexPacking.turnOff();
    }

}
