/*
 * Programs a wake-up routine into the bulbs themselves. turnOn reserves pattern, action and alarm
 * slot indices from ExperienceManager once and keeps them on the experience. It builds a color
 * pattern limited by the duration, a first action that starts the pattern and a second action
 * carrying getEndingActionData. It adds a one-off or weekly alarm. All commands are packed into
 * one consolidated packet and sent to the given addresses through a PackedCommandQueue. When
 * getPatternGroup is overridden to return the Auto On/Off group, a single fade action replaces the
 * pattern.
 */
package com.velnovex.models.experiences;

import com.velnovex.Constants;
import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.manager.PatternManager;
import com.velnovex.models.ColorScheme;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.VelnovexSerialization;
import com.velnovex.models.Pattern;
import com.velnovex.models.PatternGroup;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.PackedCommandQueue;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

public class RiseNShineExperience extends AlarmExperience implements VelnovexSerialization {
    /**
     * Limits the pattern's length; in the Auto On/Off branch it is also the fade length, truncated
     * to a whole number.
     */
    private double duration;

    // getter/setter
    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public RiseNShineExperience() {
        setName(VelnovexApp.getAppContext().getResources().getString(R.string.rise_n_shine_name));

        // Set the Date to today with 07:00h
        DateTime dt = DateTime.now();
        // Today at 07:00; halfdayOfDay 0 selects AM. Seconds and milliseconds keep their current
        // values.
        dt = dt.withField(DateTimeFieldType.hourOfDay(), 7).withField(DateTimeFieldType.minuteOfHour(), 0)
                .withField(DateTimeFieldType.halfdayOfDay(), 0);

        setStartDate(dt);

        setTheme("Barcelona");
        setDaysOfWeek(Constants.DAYS_OF_WEEK_DEFAULT);
    }

    public RiseNShineExperience(Dictionary map) {
        fromDictionary(map);
    }

    @Override
    public ExperienceType getExperienceType() {
        return ExperienceType.ExperienceType_RiseNShine;
    }

    @Override
    public String getClassName() {
        return "RiseNShineExperience";
    }

    @Override
    public String getTypeDescription() {
        return VelnovexApp.getAppContext().getResources().getString(R.string.rise_n_shine_description);
    }

    @Override
    public int getIconResourceID() {
        return R.drawable.icon_risenshine;
    }

    @Override
    public String getDescription() {
        return ExperienceUtils.getAlarmString(getStartDate(), getDaysOfWeek());
    }

    @Override
    public boolean isGroupsOnly() {
        return false;
    }

    @Override
    public int getExperienceComponents() {
        return ExperienceComponent.ExperienceComponent_VelnovexSelection.getValue()
                | ExperienceComponent.ExperienceComponent_SetDate.getValue()
                | ExperienceComponent.ExperienceComponent_SetTime.getValue()
                | ExperienceComponent.ExperienceComponent_ThemeTypeSource.getValue()
                | ExperienceComponent.ExperienceComponent_Duration.getValue();
    }

    @Override
    public void experienceDidChangeComponent(ExperienceComponent component, Object newValue) {
        super.experienceDidChangeComponent(component, newValue);

        if (component == ExperienceComponent.ExperienceComponent_Duration) {
            setDuration((Double) newValue);
        }
    }

    @Override
    public boolean runsInBackground() {
        return false;
    }

    @Override
    public void startPreview() {
        super.startPreview();

        // Loads this experience's theme from its pattern group for preview.
        ExperienceUtils.loadPatternForPreview(getTheme(), getPatternGroup(), this, 10, true, true);
    }

    public PatternGroup getPatternGroup() {
        return PatternGroup.PatternGroupRiseNShine;
    }

    /**
     * Payload of the second action. getPatternGroup and this method are public, so overriding them
     * changes the group and the ending command.
     */
    public byte[] getEndingActionData() {
        return VelnovexPacking.turnOn();
    }

    @Override
    public boolean turnOn(boolean on, List<byte[]> macAddrArray,
      boolean showDialog, CompletionCallback completion) {
        if (!super.turnOn(on, macAddrArray, showDialog, completion)) {
            return false;
        }

        // Turning off only clears the alarms and skips all slot reservation.
        if (!on) {
            stopAlarms(macAddrArray, showDialog, completion);
            return true;
        }

        // Slots are reserved only when the lists are empty, so later turnOn calls reuse and
        // overwrite the same slots on the bulbs.
        if (getIdxPatterns().size() == 0) {
            int idxPattern = ExperienceManager.sharedManager().getNextAvailablePatternIdx();
            getIdxPatterns().add((byte)idxPattern);
        }

        // Two action slots are needed: the first starts the pattern and the second holds the
        // ending action.
        if(getIdxActions().size() < 1) {
            int idxAction = ExperienceManager.sharedManager().getNextAvailableActionIdx();
            getIdxActions().add((byte)idxAction);
        }

        if(getIdxActions().size() < 2) {
            int idxAction = ExperienceManager.sharedManager().getNextAvailableActionIdx();
            getIdxActions().add((byte)idxAction);
        }

        if(getIdxActions().size() < 2) {
            int idxAction = ExperienceManager.sharedManager().getNextAvailableActionIdx();
            getIdxActions().add((byte)idxAction);
        }

        if (getIdxAlarms().size() == 0) {
            int idxAlarm = ExperienceManager.sharedManager().getNextAvailableAlarmIdx();
            getIdxAlarms().add((byte)idxAlarm);
        }

        PatternGroup group = getPatternGroup();
        Pattern pattern = PatternManager.sharedManager().patternForPatternName(getTheme(), group);
        // Auto On/Off's themes name a fade, not a pattern; its branch below sends the fade in place
        // of the pattern, so any pattern of its group will do.
        if (pattern == null && group == PatternGroup.PatternGroupAutoOnOff) {
            pattern = PatternManager.sharedManager().patternDictionaryForGroup(group).values().iterator().next();
        }
        // An unknown theme outside Auto On/Off aborts before anything is sent, and completion is
        // not called.
        if (pattern == null) {
            return false;
        }

        pattern = pattern.createCopyWithDurationLimit(getDuration());

        int colorSchemesCount = pattern.getColorSchemes().size();
        VelnovexSDK.color_scheme[] colors = new VelnovexSDK.color_scheme[colorSchemesCount];
        int colorIdx = 0;

        for (ColorScheme scheme: pattern.getColorSchemes()) {
            colors[colorIdx++] = scheme.toColorScheme();
        }

        byte[] timeValues = new byte[colorSchemesCount];
        byte[] colorCmd = VelnovexPacking.setColorPattern(getIdxPatterns().get(0), 0, 0, colors, false);

        byte[] alarmCmd;

        // Zero days means a one-off alarm. Example: start stored as yesterday 07:00 and now 09:00,
        // so today 07:00 has also passed and the alarm moves to tomorrow 07:00. The moved date is
        // saved and marked dirty. A start still in the future is used unchanged.
        if (getDaysOfWeek() == 0) {
            DateTime nextAlarmDate;
            nextAlarmDate = new DateTime(getStartDate());

            DateTime now = DateTime.now();
            if (now.isAfter(getStartDate())) {
                nextAlarmDate = now;
                nextAlarmDate = nextAlarmDate.withField(DateTimeFieldType.hourOfDay(), getStartDate().getHourOfDay())
                        .withField(DateTimeFieldType.minuteOfHour(), getStartDate().getMinuteOfHour());

                // If time is passed, calculate the next day
                if (now.isAfter(nextAlarmDate)) {
                    nextAlarmDate = nextAlarmDate.plusDays(1);
                }

                setStartDate(nextAlarmDate);
                setDirty(true);
            }

            alarmCmd = VelnovexPacking.setSingleEventAlarm(getIdxAlarms().get(0), getIdxActions().get(0), nextAlarmDate.toDate());
        } else {
            // Repeating alarm on the weekday mask that fires the first action.
            alarmCmd = VelnovexPacking.setDailyAlarm(getIdxAlarms().get(0), getHour(), getMinute(), getDaysOfWeek(), getIdxActions().get(0));
        }

        ArrayList<byte[]> apiPayloadArray = new ArrayList<>();
        // Passes the second action index and the pattern's total duration along with the command
        // that starts the pattern.
        byte[] action1 = VelnovexPacking.setActionData(getIdxActions().get(0), getIdxActions().get(1), (float)pattern.getTotalDuration(), VelnovexPacking.startColorPattern(getIdxPatterns().get(0)));
        byte[] action2 = VelnovexPacking.setActionData(getIdxActions().get(1), 0, 0, getEndingActionData());

        // Sends only the fade action and the alarm; no pattern or ending action. The fade length
        // is at least 1, so a duration of 0.5 gives 1.
        if(getPatternGroup() == PatternGroup.PatternGroupAutoOnOff){
            if (getTheme().equals(VelnovexApp.getAppContext().getResources().getString(R.string.auto_on_theme_name))) {
                action1 = VelnovexPacking.setActionData(getIdxActions().get(0), 0, 0,
                        VelnovexPacking.turnOn(1, Math.max(1, (int)getDuration())));
            } else if (getTheme().equals(VelnovexApp.getAppContext().getResources().getString(R.string.auto_off_theme_name))) {
                action1 = VelnovexPacking.setActionData(getIdxActions().get(0), 0, 0,
                        VelnovexPacking.turnOff(1, Math.max(1, (int)getDuration())));
            }

            apiPayloadArray.add(action1);
            apiPayloadArray.add(alarmCmd);
        }else {
            apiPayloadArray.add(colorCmd);
            apiPayloadArray.add(action1);
            apiPayloadArray.add(action2);
            apiPayloadArray.add(alarmCmd);
        }

        // Title reflects whether the bulbs already hold a schedule; failures are handled with the
        // leave-out error type.
        PackedCommandQueue cmdQueue = new PackedCommandQueue(
                isBulbsNeedUpdate() ? "Updating Schedule" : "Setting Schedule",
                getName(),
                PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeLeaveOut);

        cmdQueue.showDialog = showDialog;
        // The cast requires callers to pass an ArrayList, or a ClassCastException is thrown.
        cmdQueue.addCommand(
                (ArrayList<byte[]>) macAddrArray,
                VelnovexPacking.sendConsolidatedAPIPacket(apiPayloadArray));

        // Sending is asynchronous: turnOn returns true at once and completion runs from the
        // queue's callback.
        cmdQueue.start(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, ErrorInfo error) {
                ExperienceUtils.handleExperienceLeaveOutKeepOn(
                        true, success, error, RiseNShineExperience.this, completion);
            }
        });

        return true;
    }

    @Override
    public Dictionary toDictionary(boolean local) {
        Dictionary dict = super.toDictionary(local);

        dict.put("duration", getDuration());

        return dict;
    }

    @Override
    public void fromDictionary(Dictionary dict) {
        super.fromDictionary(dict);

        // A missing or unreadable duration is ignored, leaving the current value, which is 0 for a
        // newly built instance.
        try {
            duration = dict.getDouble("duration");
        } catch (Exception e) { }
    }
}
