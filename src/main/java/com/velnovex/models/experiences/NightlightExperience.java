/*
 * Runs a scheduled night light whose bulbs are toggled by shaking the phone. turnOn starts or
 * stops it. startNightLight checks today's weekday and the start–end window unless always-on is
 * set. Outside the window it posts startNightLightRunnable for the next start time. Inside, it
 * posts stopNightLightRunnable for the end time, registers a receiver for the connection broadcast
 * and resumes shake listening. A shake toggles the bulbs at once if the SDK is connected;
 * otherwise it sets isRequireSleepAfterToggle so the receiver toggles once the connection arrives.
 * stopNightLight undoes all this and, while the experience is still on, schedules the next start.
 */
package com.velnovex.models.experiences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.firebase.client.Firebase;
import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.models.DaysOfWeek;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.VelnovexSerialization;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.utils.ColorConversion;
import com.velnovex.utils.ShakeListener;
import com.velnovex.utils.Util;
import com.velnovex.views.DebugConsole;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

public class NightlightExperience extends AlarmExperience implements VelnovexSerialization,
        ShakeListener.OnShakeListener {
    /**
     * One fixed key, so every night light instance reads and writes the same stored sensitivity.
     */
    public static final String NIGHTLIGHT_SENSITIVITY_KEY = "NIGHTLIGHT_SENSITIVITY_KEY";
    /**
     * Hex RGB without the leading '#'. It stays null until setColor or fromDictionary assigns it,
     * and getColor then falls back to white.
     */
    private String colorString;
    private Firebase nightLightFireBase;
    private DateTime endDate = new DateTime();
    /**
     * Combined with the color by ColorConversion when the bulbs are turned on, so 1 means the
     * color at full strength.
     */
    private float brightness = 1.f;
    private boolean alwaysOn = false;
    private ShakeListener shakeListener = new ShakeListener();
    private int sensitivity = 50;
    /**
     * Set by onShake when the SDK is not connected, and cleared by the receiver after its one
     * toggle, so each such shake causes at most one toggle.
     */
    private boolean isRequireSleepAfterToggle = false;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The only action the receiver is registered for, and it is registered only while the
            // night light is inside its window.
            if (intent.getAction().equals("com.velnovex.action.VELNOVEX_CONNECTED")) {
                Log.d("NightLight"," my name "+getName());
                // The flag is cleared before enterSleepMode, so a later connection without a new
                // shake does not toggle again.
                if (isRequireSleepAfterToggle) {
                    turnOnOffBulbs();
                    isRequireSleepAfterToggle = false;
                    VelnovexMasterManager.sharedManager().enterSleepMode();
                }
            }
        }
    };

    // getters and setters
    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    public void setAlwaysOn(boolean alwaysOn) {
        this.alwaysOn = alwaysOn;
    }

    /**
     * Lazily fills in white, so a null or unset color parses as "#FFFFFF" and not as an error.
     */
    public int getColor() {
        if (colorString == null) {
            colorString = "FFFFFF";
        }

        return Color.parseColor("#" + colorString);
    }

    public void setColor(int color) {
        // Drops the first character of Util.toHexString's output, the '#' that toDictionary also
        // strips from that same output.
        colorString = Util.toHexString(color).substring(1);
    }

    // constructor
    public NightlightExperience() {
        setName(VelnovexApp.getAppContext().getResources().getString(R.string.nightlight_name));
        // Default window runs from 18:00 to 22:00 today, with red at full brightness.
        setStartDate(DateTime.now().withTimeAtStartOfDay().plusHours(18));
        setEndDate(DateTime.now().withTimeAtStartOfDay().plusHours(22));
        setBrightness(1);
        setColor(Color.RED);
    }

    public NightlightExperience(Dictionary map) {
        fromDictionary(map);
    }

    @Override
    public ExperienceType getExperienceType() {
        return ExperienceType.ExperienceType_NightLight;
    }

    @Override
    public String getClassName() {
        return "NightlightExperience";
    }

    @Override
    public String getDescription() {
        // Always-on ignores the schedule, so the schedule text is replaced.
        if (isAlwaysOn()) {
            return "Always On";
        }

        return ExperienceUtils.getAlarmString(getStartDate(), getEndDate(),
                getDaysOfWeek());
    }

    @Override
    public String getTypeDescription() {
        return VelnovexApp.getAppContext().getResources().getString(R.string.nightlight_description);
    }

    @Override
    public boolean isGroupsOnly() {
        return false;
    }

    @Override
    public int getIconResourceID() {
        return R.drawable.nightlight_icon;
    }

    @Override
    public int getExperienceComponents() {
        // Bitmask of the editor components offered for this experience, built by OR-ing each
        // component's value.
        return ExperienceComponent.ExperienceComponent_VelnovexSelection.getValue()
                | ExperienceComponent.ExperienceComponent_SetTime.getValue()
                | ExperienceComponent.ExperienceComponent_SetEndTime.getValue()
                | ExperienceComponent.ExperienceComponent_SetDate.getValue()
                | ExperienceComponent.ExperienceComponent_AlwaysOn.getValue()
                | ExperienceComponent.ExperienceComponent_Brightness.getValue()
                | ExperienceComponent.ExperienceComponent_Color.getValue()
                | ExperienceComponent.ExperienceComponent_SetSensitivity.getValue();
    }

    public int getSensitivity() {
        return sensitivity;
    }

    /**
     * Re-registers the listener with the new threshold, so a changed sensitivity takes effect
     * without a restart.
     */
    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;

        if (shakeListener != null) {
            shakeListener.setOnShakeListener(this, getSensitivity());
        }
    }

    public String getSensitivityString() {
        return String.valueOf(sensitivity);
    }

    @Override
    public boolean runsInBackground() {
        return false;
    }

    @Override
    public boolean startsWhenAppStarts() {
        return true;
    }

    @Override
    public void experienceDidChangeComponent(ExperienceComponent component, Object newValue) {
        // The cast on each branch requires newValue to be the matching boxed type; brightness, for
        // example, must arrive as a Float, or a ClassCastException is thrown.
        super.experienceDidChangeComponent(component, newValue);

        if (component == ExperienceComponent.ExperienceComponent_SetEndTime) {
            setEndDate((DateTime) newValue);
        } else if (component == ExperienceComponent.ExperienceComponent_SetSensitivity) {
            setSensitivity((Integer) newValue);
        } else if (component == ExperienceComponent.ExperienceComponent_AlwaysOn) {
            setAlwaysOn((Boolean) newValue);
        } else if (component == ExperienceComponent.ExperienceComponent_Brightness) {
            setBrightness((Float) newValue);
        } else if (component == ExperienceComponent.ExperienceComponent_Color) {
            setColor((Integer) newValue);
        }

        // Restarting a running night light re-runs the window check with the new values. Stopping
        // cancels the timers and, because the experience is still on, schedules the next start.
        if (isOn()) {
            stopNightLight();
            startNightLight();
        }
    }

    @Override
    public boolean turnOn(boolean on, List<byte[]> macAddrArray, boolean showDialog,
            CompletionCallback completion) {
        // When the parent refuses, nothing is started or stopped and completion is not called
        // here.
        if (!super.turnOn(on, macAddrArray, showDialog, completion)) {
            return false;
        }

        if (on) {
            startNightLight();
        } else {
            stopNightLight();
        }

        if (completion != null) {
            completion.onCompletion(true, null);
        }

        return true;
    }

    // private methods
    private void startNightLight() {
        if (!isOn()) {
            return;
        }

        // Joda numbers Monday 1 to Sunday 7, so the modulo maps Sunday to 0 and Monday to Saturday
        // to 1–6 as the index into DaysOfWeek.values().
        int temp = DateTime.now().dayOfWeek().get() % 7;

        // Always-on skips the weekday and window checks and posts no stop timer, so listening
        // continues until the experience is turned off.
        if (!isAlwaysOn()) {
            if (!DaysOfWeek.hasComponent(getDaysOfWeek(), DaysOfWeek.values()[temp])) {
                // Wrong day of week
                scheduleStartNightLight();
                return;
            }

            // Moves the stored times onto today's date with seconds zeroed, so only the hour and
            // minute of the stored dates matter.
            DateTime start = getStartDate().withDate(DateTime.now().year().get(),
                    DateTime.now().monthOfYear().get(),
                    DateTime.now().dayOfMonth().get())
                    .withSecondOfMinute(0);

            DateTime end = getEndDate().withDate(DateTime.now().year().get(),
                    DateTime.now().monthOfYear().get(),
                    DateTime.now().dayOfMonth().get())
                    .withSecondOfMinute(0);

            boolean betweenStartEnd = false;

            DateTimeComparator comparator = DateTimeComparator.getInstance();
            // Normal window, for example 18:00–22:00, where only a time strictly between the two
            // counts. Overnight window, for example 22:00–06:00: at 23:00 the end is past but the
            // start is not ahead, so it counts as inside. At 12:00 the end is past and the start
            // is ahead, so it counts as outside. Equal start and end match neither branch and stay
            // outside.
            if (comparator.compare(start, end) < 0) {
                if (start.isBeforeNow() && end.isAfterNow()) {
                    betweenStartEnd = true;
                } else {
                    betweenStartEnd = false;
                }
            } else if (comparator.compare(end, start) < 0) {
                if (end.isBeforeNow() && start.isAfterNow()) {
                    betweenStartEnd = false;
                } else {
                    betweenStartEnd = true;
                }
            }

            if (!betweenStartEnd) {
                scheduleStartNightLight();
                return;
            }

            // Stop listening at the end time, today or tomorrow for an overnight window.
            DateTime stopAt = end.isBeforeNow() ? end.plusDays(1) : end;
            // Cancelling first leaves a single pending stop timer when startNightLight runs again.
            VelnovexApp.cancelRunnable(stopNightLightRunnable);
            VelnovexApp.runOnMainThread(stopNightLightRunnable,
                    stopAt.getMillis() - DateTime.now().getMillis());
        }

        // Unregistering first keeps the receiver from being registered twice when startNightLight
        // is re-entered.
        LocalBroadcastManager.getInstance(VelnovexApp.getAppContext()).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(VelnovexApp.getAppContext()).registerReceiver(
                broadcastReceiver, new IntentFilter("com.velnovex.action.VELNOVEX_CONNECTED"));

        shakeListener.setOnShakeListener(this, getSensitivity());
        shakeListener.resume();
    }

    @Override
    public void onShake() {

        // Vibrates for 500 ms as feedback before any bulb command is sent.
        Vibrator v = (Vibrator) VelnovexApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);

        // When connected, toggle now. Otherwise ask the SDK to reach every known bulb in the
        // background, not just this experience's bulbs. The toggle then waits for the
        // VELNOVEX_CONNECTED broadcast.
        if(VelnovexSDK.sharedManager().isSDKConnected()){
            turnOnOffBulbs();
        }else{
            // Collects the MAC address of every bulb known to GroupManager.
            ArrayList<Velnovex> allVelnovex = GroupManager.sharedManager().allIlumis();
            ArrayList<byte[]> macArray = new ArrayList<>();
            for (Velnovex temp:allVelnovex){
                macArray.add(temp.getMacAddress());
            }
            isRequireSleepAfterToggle = true;
            // The callback ignores its result; the connection broadcast drives the toggle.
            VelnovexSDK.sharedManager().tryReachAtBackground(macArray, new GetBytesCallBack() {
                @Override
                public void Run(boolean Success, byte[] result) {
                }
            });

        }

    }

    /**
     * If any selected bulb is on, all are turned off. Only when none are on, or the list is empty,
     * are they turned on with the stored color and brightness. Commands go per group; the cached
     * Velnovex state is updated afterwards.
     */
    private void turnOnOffBulbs() {
        // Any single bulb whose cached state is on makes the whole action a turn-off.
        boolean turnOn = true;
        for (Velnovex bulb: getIlumis()) {
            if (bulb.isOn()) {
                turnOn = false;
                break;
            }
        }

        if (turnOn) {
            // Converted once, so every group receives the same color command.
            VelnovexSDK.VelnovexColor color = ColorConversion.apiColorFromAndroidColorWithBrightness(getColor(), getBrightness());
            ArrayList<Integer> groupIds = new ArrayList<Integer>();
            ArrayList<byte[]> commands = new ArrayList<byte[]>();
            for(Group group: getGroups()){
                Log.d("NightLight","turn on group "+group.getiLumiGroupID());
                groupIds.add(group.getiLumiGroupID());
                byte[] command = VelnovexPacking.setColor(color);
                byte[] cmdArray = VelnovexPacking.removeAPICommonHeader(command);
                commands.add(cmdArray);
            }
            VelnovexSDK.sharedManager().setMultiPackedGroupCmd(groupIds, commands);
            VelnovexSDK.sharedManager().setMultiPackedGroupCmd(groupIds, commands);
            VelnovexSDK.sharedManager().setMultiPackedGroupCmd(groupIds, commands);

            // The cached bulb state is set without checking any result from the sends.
            for (Velnovex velnovex : getIlumis()) {
                velnovex.setColor(getColor());
                velnovex.setBrightness(getBrightness());
                velnovex.setOn(true);
            }
        }else {
            ArrayList<Integer> groupIds = new ArrayList<Integer>();
            ArrayList<byte[]> commands = new ArrayList<byte[]>();
            for(Group group: getGroups()){
                Log.d("NightLight", "turn off group " + group.getiLumiGroupID());
                groupIds.add(group.getiLumiGroupID());
                byte[] command = VelnovexPacking.turnOff();
                byte[] cmdArray = VelnovexPacking.removeAPICommonHeader(command);
                commands.add(cmdArray);
            }
            VelnovexSDK.sharedManager().setMultiPackedGroupCmd(groupIds, commands);
            VelnovexSDK.sharedManager().setMultiPackedGroupCmd(groupIds, commands);
            VelnovexSDK.sharedManager().setMultiPackedGroupCmd(groupIds, commands);

            for (Velnovex velnovex : getIlumis()) {
                velnovex.setOn(false);
          }

        }

    }

    /**
     * Posted by scheduleStartNightLight, so at the start time the whole weekday and window check
     * runs again.
     */
    private Runnable startNightLightRunnable = new Runnable() {

        @Override
        public void run() {
            startNightLight();
        }

    };

    /**
     * Posted for the end of the window; stopNightLight then schedules the next day's start,
     * because the experience is still on.
     */
    private Runnable stopNightLightRunnable = new Runnable() {

        @Override
        public void run() {
            stopNightLight();
        }

    };

    private void scheduleStartNightLight() {
        // Example with start 18:00: at 20:00 the time has passed, so the start moves to 18:00
        // tomorrow, about 22 hours away. On a wrong weekday this still targets the next start
        // time, and startNightLight then checks the day again, moving ahead one day at a time.
        DateTime start = getStartDate().withDate(DateTime.now().year().get(),
                DateTime.now().monthOfYear().get(),
                DateTime.now().dayOfMonth().get())
                .withSecondOfMinute(0);

        if (start.isBeforeNow()) {
            start = start.plusDays(1);
        }

        long timeInterval = start.getMillis() - DateTime.now().getMillis();

        DebugConsole.clear();
        DebugConsole.log("Night Light scheduled to start at " + start.toString("MM/dd/yyyy, hh:mm:ss") + " interval: " + timeInterval);

        VelnovexApp.runOnMainThread(startNightLightRunnable, timeInterval);
    }

    private void stopNightLight() {
        // Both timers are cancelled, so neither can fire after a stop.
        VelnovexApp.cancelRunnable(startNightLightRunnable);
        VelnovexApp.cancelRunnable(stopNightLightRunnable);

        shakeListener.pause();
        LocalBroadcastManager.getInstance(VelnovexApp.getAppContext()).unregisterReceiver(broadcastReceiver);

        // Only while isOn() still reports true; otherwise the night light stays idle with no
        // timers.
        if (isOn()) {
            scheduleStartNightLight();
        }
    }

    @Override
    public boolean isListItemOn() {
        return isOn();
    }

    @Override
    public Dictionary toDictionary(boolean local) {
        Dictionary dict = super.toDictionary(local);

        dict.putDate("endDate", getEndDate());
        dict.put("alwaysOn", isAlwaysOn());
        dict.put("brightness", getBrightness());
        // Sensitivity is written to shared preferences as a side effect, not into the dictionary.
        SharedPrefManager.sharedManager().setSharedData(NIGHTLIGHT_SENSITIVITY_KEY, sensitivity);

        if (colorString != null && colorString.length() > 0) {
            // Any non-empty stored color is re-serialized from getColor without the '#'; null or
            // empty becomes white.
            dict.put("color", Util.toHexString(getColor()).replace("#", ""));
        } else {
            dict.put("color", "FFFFFF");
        }

        // Removes any theme entry, since the night light has no theme.
        dict.remove("theme");

        return dict;
    }

    @Override
    public void fromDictionary(Dictionary dict) {
        super.fromDictionary(dict);

        // Fields are assigned directly, not through the setters, so the shake listener is not
        // re-registered here; startNightLight registers it later with the stored sensitivity.
        endDate = dict.getDateTime("endDate");
        alwaysOn = dict.getBoolean("alwaysOn");
        brightness = dict.getFloat("brightness");
        colorString = dict.getString("color");
        sensitivity = SharedPrefManager.sharedManager().getSharedDataInt(NIGHTLIGHT_SENSITIVITY_KEY);
    }
}
