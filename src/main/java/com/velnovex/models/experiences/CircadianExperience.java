/*
 * Runs a fixed daily color schedule on the selected devices. turnOn lets the inherited checks
 * decide first. It then either builds six time and color points and sends them in one circadian
 * packet, or sends a packet that stops the schedule. Both paths report through ExperienceUtils
 * with the queue's success and error. getColorForCurrentTime picks, from the local clock alone,
 * the color of whichever of the same six periods is current. No fields beyond the inherited ones
 * are stored, because the schedule is rebuilt from the constants at each start.
 */
package com.velnovex.models.experiences;

import android.graphics.Color;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.ExperienceType;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.ColorConversion;
import com.velnovex.utils.PackedCommandQueue;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CircadianExperience extends velnoVexSelectionExperience {

    private static final String LOG_TAG = "CircadianExperience";

    /**
     * Six schedule colors, each named for the time its period begins.
     * startCircadianForMacAddrArray and getColorForCurrentTime pair them with the same start
     * times, so both must change together.
     */
    public static final int CIRCADIAN_COLOR_5_30_AM = Color.parseColor("#8281FF");
    public static final int CIRCADIAN_COLOR_11_AM = Color.parseColor("#D7EFFF");
    public static final int CIRCADIAN_COLOR_2_PM = Color.parseColor("#D8FFAA");
    public static final int CIRCADIAN_COLOR_5_PM = Color.parseColor("#BAFF4D");
    public static final int CIRCADIAN_COLOR_8_PM = Color.parseColor("#FEFF0E");
    public static final int CIRCADIAN_COLOR_10_PM = Color.parseColor("#FFA700");

    public CircadianExperience() {
        super();
        this.setName(VelnovexApp.getAppContext().getResources().getString(R.string.circadian_name));
    }

    /**
     * Builds the experience from stored data only, so the name comes from the dictionary rather
     * than from resources as in the no-argument constructor.
     */
    public CircadianExperience(Dictionary map) {
        fromDictionary(map);
    }

    @Override
    public ExperienceType getExperienceType() {
        return ExperienceType.ExperienceType_Circadian;
    }

    @Override
    public String getClassName() {
        return "CircadianExperience";
    }

    @Override
    public String getTypeDescription() {
        return VelnovexApp.getAppContext().getResources().getString(R.string.circadian_description);
    }

    @Override
    public boolean isGroupsOnly() {
        return false;
    }

    @Override
    public int getIconResourceID() {
        return R.drawable.icon_circadian;
    }

    @Override
    public int getExperienceComponents() {
        // This replaces the inherited components with the velnoVex selection alone, where other
        // experiences OR their flags onto super.
        return ExperienceComponent.ExperienceComponent_VelnovexSelection.getValue();
    }

    @Override
    public int getRequiredFirmwareVersion() {
        return 355;
    }

    @Override
    public boolean turnOn(final boolean on, final List<byte[]> macAddrArray, boolean showDialog, final CompletionCallback completion) {

        // When the inherited turnOn refuses, nothing is sent to the devices and false is returned.
        if (!super.turnOn(on, macAddrArray, showDialog, completion)) {
            return false;
        }

        if (on) {
            startCircadianForMacAddrArray(macAddrArray, completion);
        } else {
            stopCircadianForMacAddrArray(macAddrArray, completion);
        }

        return true;
    }

    private void startCircadianForMacAddrArray(final List<byte[]> macAddrArray, final CompletionCallback completion) {
        ArrayList<VelnovexSDK.CircadianConfig> circadianArray = new ArrayList<>();

        // Each point is an hour, a minute and a color at full brightness. The first starts at 5:30
        // and the rest start on the hour, in ascending order.
        VelnovexSDK.CircadianConfig cfg1 = new VelnovexSDK.CircadianConfig(5, 30, ColorConversion.apiColorFromAndroidColorWithBrightness(CIRCADIAN_COLOR_5_30_AM, 1));
        VelnovexSDK.CircadianConfig cfg2 = new VelnovexSDK.CircadianConfig(11, 0, ColorConversion.apiColorFromAndroidColorWithBrightness(CIRCADIAN_COLOR_11_AM, 1));
        VelnovexSDK.CircadianConfig cfg3 = new VelnovexSDK.CircadianConfig(14, 0, ColorConversion.apiColorFromAndroidColorWithBrightness(CIRCADIAN_COLOR_2_PM, 1));
        VelnovexSDK.CircadianConfig cfg4 = new VelnovexSDK.CircadianConfig(17, 0, ColorConversion.apiColorFromAndroidColorWithBrightness(CIRCADIAN_COLOR_5_PM, 1));
        VelnovexSDK.CircadianConfig cfg5 = new VelnovexSDK.CircadianConfig(20, 0, ColorConversion.apiColorFromAndroidColorWithBrightness(CIRCADIAN_COLOR_8_PM, 1));
        VelnovexSDK.CircadianConfig cfg6 = new VelnovexSDK.CircadianConfig(22, 0, ColorConversion.apiColorFromAndroidColorWithBrightness(CIRCADIAN_COLOR_10_PM, 1));

        circadianArray.add(cfg1);
        circadianArray.add(cfg2);
        circadianArray.add(cfg3);
        circadianArray.add(cfg4);
        circadianArray.add(cfg5);
        circadianArray.add(cfg6);

        // The true passed to handleExperienceLeaveOutKeepOn marks this as the turning-on path,
        // matching the false used when stopping.
        PackedCommandQueue cmdQueue = new PackedCommandQueue("Setting Circadian", getName(), PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeLeaveOut);
        cmdQueue.addCommand((ArrayList<byte[]>) macAddrArray, VelnovexPacking.setCircadianData(true, false, circadianArray));
        cmdQueue.start(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, ErrorInfo error) {
                ExperienceUtils.handleExperienceLeaveOutKeepOn(true, success, error, CircadianExperience.this, completion);
            }
        });
    }

    private void stopCircadianForMacAddrArray(final List<byte[]> macAddrArray, final CompletionCallback completion) {
        PackedCommandQueue cmdQueue = new PackedCommandQueue("Stopping Circadian", getName(), PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeLeaveOut);
        // Stopping sends the same circadian command with the first flag false and no points.
        cmdQueue.addCommand((ArrayList<byte[]>) macAddrArray, VelnovexPacking.setCircadianData(false, false, null));
        cmdQueue.start(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, ErrorInfo error) {
                ExperienceUtils.handleExperienceLeaveOutKeepOn(false, success, error, CircadianExperience.this, completion);
            }
        });
    }

    public int getColorForCurrentTime() {
        DateTime date = DateTime.now();
        int color;

        // The periods are half-open: 5:30 up to 10:59 gets the first color, 11:00 to 13:59 the
        // next, and so on. A time before 5:30, such as 3:15, matches no earlier branch and falls
        // through to the 10 PM color, which so covers 22:00 through 5:29.
        if ((date.getHourOfDay() > 5 || (date.getHourOfDay() == 5 && date.getMinuteOfHour() >= 30)) && date.getHourOfDay() < 11) { // 5:30 AM
            color = CIRCADIAN_COLOR_5_30_AM;
        } else if (date.getHourOfDay() >= 11 && date.getHourOfDay() < 14) { // 11 AM
            color = CIRCADIAN_COLOR_11_AM;
        } else if (date.getHourOfDay() >= 14 && date.getHourOfDay() < 17) { // 2 PM
            color = CIRCADIAN_COLOR_2_PM;
        } else if (date.getHourOfDay() >= 17 && date.getHourOfDay() < 20) { // 5 PM
            color = CIRCADIAN_COLOR_5_PM;
        } else if (date.getHourOfDay() >= 20 && date.getHourOfDay() < 22) { // 8 PM
            color = CIRCADIAN_COLOR_8_PM;
        } else { // 10 PM
            color = CIRCADIAN_COLOR_10_PM;
        }

        return color;
    }

    //region - Supporting JSON

    @Override
    public Dictionary toDictionary(boolean local) {
        Dictionary dict = super.toDictionary(local);
        return dict;
    }

    @Override
    public void fromDictionary(Dictionary dict) {
        super.fromDictionary(dict);
    }

    //endregion
}
