/*
 * Plays a named lighting effect on the selected groups or devices, with the theme string choosing
 * the effect. turnOn lets the inherited checks decide first. Turning on starts the effect whose
 * name matches the theme, ignoring case. Turning off sends every group a turn-on command. Either
 * way completion is told of success right away, without checking the SDK calls. Candle and
 * strobing work per group, fire works per device, and ocean and rainbow build a color Pattern and
 * hand it to ExperienceUtils. Preview start and stop go through the two-argument turnOn with an
 * empty callback.
 */
package com.velnovex.models.experiences;

import android.graphics.Color;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.models.ColorScheme;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.Pattern;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.ColorConversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EffectsExperience extends velnoVexSelectionExperience {

    public EffectsExperience() {
        super();
        this.setName(VelnovexApp.getAppContext().getResources().getString(R.string.effects_name));
        // Candle Light is the default theme and one of the five names turnOn recognises.
        this.setTheme("Candle Light");
    }

    @Override
    public ExperienceType getExperienceType() {
        return ExperienceType.ExperienceType_Effects;
    }

    @Override
    public String getClassName() {
        return "EffectsExperience";
    }

    @Override
    public String getTypeDescription() {
        return VelnovexApp.getAppContext().getResources().getString(R.string.effects_description);
    }

    @Override
    public String getDescription() {
        return this.getTheme();
    }

    @Override
    public int getIconResourceID() {
        return R.drawable.effects_icon;
    }

    @Override
    public int getExperienceComponents() {
        // Adds theme selection to the inherited components.
        return super.getExperienceComponents() | ExperienceComponent.ExperienceComponent_ThemeTypeSource.getValue();
    }

    @Override
    public void startPreview() {
        turnOn(true, new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, ErrorInfo error) {

            }
        });
    }

    @Override
    public void stopPreview() {
        turnOn(false, new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, ErrorInfo error) {

            }
        });
    }

    @Override
    public boolean turnOn(boolean on, final List<byte[]> macAddrArray, boolean showDialog, final CompletionCallback completion) {

        if (!super.turnOn(on, macAddrArray, showDialog, completion)) {
            return false;
        }

        if (on) {
            // A theme matching none of the five names starts nothing, yet completion below still
            // reports success.
            if (this.getTheme().equalsIgnoreCase("Candle Light")) {
                this.startCandleLight();
            } else if (this.getTheme().equalsIgnoreCase("Fire")) {
                this.startFire();
            } else if (this.getTheme().equalsIgnoreCase("Ocean")) {
                this.startOcean();
            } else if (this.getTheme().equalsIgnoreCase("Strobing")) {
                this.startStrobing();
            } else if (this.getTheme().equalsIgnoreCase("Rainbow")) {
                this.startRainbow();
            }
        } else {
            this.stopEffects();
        }

        // Success is reported as soon as the commands are issued, and no result from the SDK calls
        // is checked.
        if (completion != null)
            completion.onCompletion(true, null);
        return true;
    }

    public void startCandleLight() {
        VelnovexSDK.VelnovexColor color = ColorConversion.apiColorFromAndroidColorWithBrightness(Color.YELLOW, 1);
        for (Group group : this.getGroups()) {
            VelnovexSDK.sharedManager().setCandleModeWithColor(color, group.getiLumiGroupID());
        }
    }

    public void startFire() {
        VelnovexSDK.VelnovexColor redColor = ColorConversion.apiColorFromAndroidColorWithBrightness(Color.RED, 1);
        VelnovexSDK.VelnovexColor orangeColor = ColorConversion.apiColorFromAndroidColorWithBrightness(Color.parseColor("#ffa500"), 1);
        VelnovexSDK.VelnovexColor yellowColor = ColorConversion.apiColorFromAndroidColorWithBrightness(Color.YELLOW, 1);

        int i = 0;
        // Devices take red, orange and yellow in turn by their position in the list. The first,
        // fourth and seventh get red, the second and fifth orange, and the third and sixth yellow.
        for (Velnovex velnovex : this.getIlumis()) {
            if (i % 3 == 0) {
                VelnovexSDK.sharedManager().setCandleModeWithColor(velnovex.getMacAddress(), redColor);
            } else if (i % 3 == 1) {
                VelnovexSDK.sharedManager().setCandleModeWithColor(velnovex.getMacAddress(), orangeColor);
            } else {
                VelnovexSDK.sharedManager().setCandleModeWithColor(velnovex.getMacAddress(), yellowColor);
            }
            i++;
        }
    }

    public void startOcean() {
        Pattern pattern = new Pattern();
        // Ten steps alternate between brightness 0.2 and 1 across shades of blue, starting and
        // ending on the same blue.
        pattern.initWithSchemes(new ArrayList<>(Arrays.asList(
                new ColorScheme(Color.parseColor("#0000FF"), 0.2f, 4, 1),
                new ColorScheme(Color.parseColor("#273391"), 1f, 4, 1),
                new ColorScheme(Color.parseColor("#28468C"), 0.2f, 4, 1),
                new ColorScheme(Color.parseColor("#3E70A3"), 1f, 4, 1),
                new ColorScheme(Color.parseColor("#3D66A0"), 0.2f, 4, 1),
                new ColorScheme(Color.parseColor("#2A73D3"), 1f, 4, 1),
                new ColorScheme(Color.parseColor("#2858BF"), 0.2f, 4, 1),
                new ColorScheme(Color.parseColor("#323CD1"), 1f, 4, 1),
                new ColorScheme(Color.parseColor("#468DEA"), 0.2f, 4, 1),
                new ColorScheme(Color.parseColor("#0000FF"), 1f, 4, 1)
        )));
        ExperienceUtils.startColorPattern(pattern, this);
    }

    public void startStrobing() {
        VelnovexSDK.VelnovexColor color = ColorConversion.apiColorFromAndroidColorWithBrightness(Color.WHITE, 1);
        for (Group group : this.getGroups()) {
            VelnovexSDK.sharedManager().blinkWithColor(color, 0.1f, -1, group.getiLumiGroupID());
        }
    }

    public void startRainbow() {
        Pattern pattern = new Pattern();
        // Seven steps run through the rainbow at full brightness, each with the same two trailing
        // values.
        pattern.initWithSchemes(new ArrayList<>(Arrays.asList(
                new ColorScheme(Color.RED, 1f, 6, 1),
                new ColorScheme(Color.parseColor("#ffa500"), 1f, 6, 1), // Orange
                new ColorScheme(Color.YELLOW, 1f, 6, 1),
                new ColorScheme(Color.GREEN, 1f, 6, 1),
                new ColorScheme(Color.BLUE, 1f, 6, 1),
                new ColorScheme(Color.parseColor("#4B0082"), 1f, 6, 1), // Indigo
                new ColorScheme(Color.parseColor("#8B00FF"), 1f, 6, 1) // Violet
        )));
        ExperienceUtils.startColorPattern(pattern, this);
    }

    public void stopEffects() {
        // Stopping sends each group a turn-on command, so the effect ends with the groups on
        // rather than off.
        for (Group group : this.getGroups()) {
            VelnovexSDK.sharedManager().turnOnGroup(group.getiLumiGroupID());
        }
    }
}
