/*
 * Drives group lighting from Bluetooth signal strength. While the experience is on and inside its
 * daily time window, or set to always on, it polls the RSSI of each selected bulb every 200 ms. It
 * lights a group when the group's average reading rises above a threshold adjusted by sensitivity.
 * turnOn starts or stops the cycle, and startTorching checks the window, then either registers
 * this object as the SDK's RSSI delegate or schedules itself for the next start time.
 * didUpdateRSSI stores each reading and posts updateTorch, which averages per group and sends on
 * and delayed-off bursts through refreshGroup, repeating them after a 30-second heartbeat.
 */
package com.velnovex.models.experiences;

import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.velnovex.Constants;
import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.models.DaysOfWeek;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.VelnovexSerialization;
import com.velnovex.sdk.VelnovexRSSIDelegate;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.views.DebugConsole;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;


/**
 * Inherits the start time and days of week from AlarmExperience and adds an end time, a
 * sensitivity level and an always-on mode. While active it receives readings as the SDK's RSSI
 * delegate.
 */
public class TorchExperience extends AlarmExperience implements VelnovexSerialization, VelnovexRSSIDelegate
{
    private DateTime endDate;
    private int sensitivity;
    private boolean alwaysOn;
    /**
     * Latest reading per bulb, keyed by MAC address string. Each new reading overwrites the old
     * one, and updateTorch reads these values when averaging.
     */
    private Map<String, Integer> rssiMap;
    /**
     * Kept in a field so scheduleStartTorch can post this same instance and stopTorching can
     * cancel it.
     */
    private Runnable startTorchingRunnable = new Runnable(){
        @Override
        public void run() {
            startTorching();
        }
    };
    /**
     * Time of the last refreshGroup burst per group ID. With no entry, a group gets a burst on its
     * first strong reading; after that, bursts repeat only once the heartbeat interval has passed.
     */
    private Map<Integer, DateTime> groupCmdTimes;
    /**
     * Static and built when the class loads, so it posts to the looper of the thread that loaded
     * it. All instances share it for the refresh bursts and the skip-flag reset.
     */
    private static Handler handler=new Handler();

    /**
     * Base on-threshold; updateTorch lowers it by 5 per sensitivity step, so sensitivity 3 gives
     * -65 - 15 = -80.
     */
    private static final int GROUP_ON_THRESHHOLD = -65;
    private static final int GROUP_OFF_THRESHHOLD = -70;
    /**
     * Delay and transition values that refreshGroup hands to turnOffGroupWithDelay.
     */
    private static final int GROUP_OFF_DELAY = 60;
    private static final int GROUP_OFF_TRANSITION_TIME = 5;
    private static final int GROUP_KEEP_ON_DELAY = 1000 * 10;
    /**
     * Compared against whole elapsed seconds with a strict greater-than, so a renewal comes only
     * after at least 31 seconds: 30.9 s truncates to 30.
     */
    private static final int GROUP_HEARTBEAT_INTERVAL = 30;
    /**
     * Shared-preferences key under which toDictionary stores sensitivity and fromDictionary reads
     * it back.
     */
    public static final String TORCH_SENSITIVITY_KEY = "TORCH_SENSITIVITY_KEY";

    static long toast_count = 0;
    static Toast mToast = Toast.makeText(VelnovexApp.getAppContext(), "", Toast.LENGTH_SHORT);
    /**
     * Static, so a burst from any torch instance pauses updateTorch on all of them for one second.
     */
    static boolean skip_sending_broadcast_message = false;

    /**
     * Defaults to an 18:00 to 22:00 window today, lowest sensitivity, and always-on off.
     */
    public TorchExperience()
    {
        super();

        rssiMap = new HashMap<>();
        sensitivity = 0;
        endDate = new DateTime();
        alwaysOn = false;

        setName(VelnovexApp.getAppContext().getResources().getString(R.string.torch_name));
        setStartDate(DateTime.now().withTimeAtStartOfDay().plusHours(18));
        setEndDate(DateTime.now().withTimeAtStartOfDay().plusHours(22));

        groupCmdTimes = new HashMap<>();
    }

    /**
     * Both maps are built before fromDictionary, because the fromDictionary shown here does not
     * create them.
     */
    public TorchExperience(Dictionary map)
    {
        super();

        groupCmdTimes = new HashMap<>();
        rssiMap = new HashMap<>();

        fromDictionary(map);
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    /**
     * Maps sensitivity 0 to 5 onto a label; any other value yields an empty string.
     */
    public String getSensitivityString() {
        String string = "";

        switch (sensitivity) {
            case 0:
                string = "Very Low";
                break;
            case 1:
                string = "Low";
                break;
            case 2:
                string = "Medium";
                break;
            case 3:
                string = "High";
                break;
            case 4:
                string = "Very High";
                break;
            case 5:
                string = "Max";
                break;
            default:
                break;
        }

        return string;
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    public void setAlwaysOn(boolean alwaysOn) {
        this.alwaysOn = alwaysOn;
    }

    @Override
    public ExperienceType getExperienceType()
    {
        return ExperienceType.ExperienceType_Torch;
    }

    @Override
    public String getClassName()
    {
        return "TorchExperience";
    }

    /**
     * In always-on mode a fixed label is shown; otherwise ExperienceUtils formats the start time,
     * end time and days.
     */
    @Override
    public String getDescription()
    {
        return alwaysOn ? "Always On" : ExperienceUtils.getAlarmString(getStartDate(), getEndDate(), getDaysOfWeek());
    }

    @Override
    public String getTypeDescription()
    {
        return VelnovexApp.getAppContext().getResources().getString(R.string.torch_description);
    }

    @Override
    public boolean isGroupsOnly()
    {
        return true;
    }

    @Override
    public int getIconResourceID()
    {
        return R.drawable.torch_icon;
    }

    @Override
    public int getRequiredFirmwareVersion() { return 0x0163; }

    /**
     * Bit mask of the components this experience uses, built by OR-ing one flag per component.
     */
    @Override
    public int getExperienceComponents()
    {
        return
                ExperienceComponent.ExperienceComponent_VelnovexSelection.getValue() |
                ExperienceComponent.ExperienceComponent_SetTime.getValue() |
                ExperienceComponent.ExperienceComponent_SetEndTime.getValue() |
                ExperienceComponent.ExperienceComponent_SetDate.getValue() |
                ExperienceComponent.ExperienceComponent_SetSensitivity.getValue() |
                ExperienceComponent.ExperienceComponent_AlwaysOn.getValue();
    }

    @Override
    public boolean runsInBackground()
    {
        return true;
    }

    @Override
    public boolean startsWhenAppStarts()
    {
        return true;
    }

    /**
     * The superclass handles shared components first. For the three handled here, newValue must be
     * a DateTime, an Integer or a Boolean, or the cast throws.
     */
    @Override
    public void experienceDidChangeComponent(ExperienceComponent component, Object newValue)
    {
        super.experienceDidChangeComponent(component, newValue);

        if (component == ExperienceComponent.ExperienceComponent_SetEndTime) {
            setEndDate((DateTime) newValue);
        } else if (component == ExperienceComponent.ExperienceComponent_SetSensitivity) {
            setSensitivity(((Integer) newValue).intValue());
        } else if (component == ExperienceComponent.ExperienceComponent_AlwaysOn) {
            setAlwaysOn((Boolean)newValue);
        }
    }

    /**
     * Returns false without starting or stopping anything when the superclass refuses. Otherwise
     * it starts or stops the RSSI cycle and reports success to completion at once, before any
     * reading arrives.
     */
    @Override
    public boolean turnOn(boolean on, List<byte[]> macAddrArray, boolean showDialog, final CompletionCallback completion)
    {
        if (!super.turnOn(on, macAddrArray, showDialog, completion)) {
            return false;
        } else {
            if (on) {
                startTorching();
            } else {
                stopTorching();
            }

            if (completion != null)
                completion.onCompletion(true, null);
        }

        return true;
    }

    /**
     * Called from turnOn and from the scheduled runnable; it does nothing unless the experience is
     * on.
     */
    private void startTorching()
    {
        DebugConsole.show();



        if (isOn())
        {
            if (!alwaysOn)
            {
                // Joda numbers Monday 1 to Sunday 7, so modulo 7 puts Sunday at index 0 and Monday
                // at index 1 of DaysOfWeek.values().
                int i = (DateTime.now().dayOfWeek().get()) % 7;

                // Today is not a selected day, so this waits for the next start time and checks
                // again when it fires.
                if(!DaysOfWeek.hasComponent(getDaysOfWeek(), DaysOfWeek.values()[i]))
                {
                    scheduleStartTorch();
                    return;
                }

                // Today's date with the stored time of day, seconds zeroed.
                DateTime start = getStartDate().withDate(DateTime.now().year().get(), DateTime.now().monthOfYear().get(), DateTime.now().dayOfMonth().get()).withSecondOfMinute(0);

                DateTime end = getEndDate().withDate(DateTime.now().year().get(), DateTime.now().monthOfYear().get(), DateTime.now().dayOfMonth().get()).withSecondOfMinute(0);

                // The window crosses midnight, for example 22:00 to 02:00: before today's end the
                // window began yesterday, otherwise it ends tomorrow.
                if (end.isBefore(start.getMillis()))
                {
                    if (end.isAfterNow()) start = start.minusDays(1); else end = end.plusDays(1);
                }

                // Outside the window, for example 17:00 with an 18:00 to 22:00 window, this waits
                // for the next start.
                if(end.isBeforeNow() || start.isAfterNow())
                {
                    scheduleStartTorch();
                    return;
                }
            }

            // Registering as RSSI delegate is what routes readings into didUpdateRSSI.
            // stopTorching clears it again. readRSSI asks the selected bulbs for those readings.
            VelnovexSDK.sharedManager().setRSSIDelegate(this);
            readRSSI();
        }
    }

    /**
     * Example: with a start of 18:00 and the time now 19:30, the run is set for 18:00 tomorrow,
     * about 22.5 hours ahead in milliseconds. The day-of-week check runs again when it fires.
     */
    private void scheduleStartTorch()
    {
        DateTime start = getStartDate().withDate(DateTime.now().year().get(), DateTime.now().monthOfYear().get(), DateTime.now().dayOfMonth().get()).withSecondOfMinute(0);

        if(start.isBeforeNow()) {
            start = start.plusDays(1);
        }

        long timeInterval = start.getMillis() - DateTime.now().getMillis();
        DebugConsole.clear();
        DebugConsole.log("Torch scheduled to start at " + start.toString("MM/dd/yyyy, hh:mm:ss") + " interval: " + timeInterval) ;
        VelnovexApp.runOnMainThread(startTorchingRunnable, timeInterval);
    }

    /**
     * Requests a reading from every selected bulb, then reposts itself every 200 ms while the
     * experience stays on. The replies arrive in didUpdateRSSI.
     */
    private void readRSSI()
    {
        for(Velnovex velnovex : getIlumis())
        {
            VelnovexSDK.sharedManager().readRSSIForMacAddress(velnovex.getMacAddress());
        }

        if (isOn())
        {
            VelnovexApp.runOnMainThread(new Runnable()
            {
                @Override
                public void run() {
                    readRSSI();
                }
            }, 200);
        }
    }

    /**
     * Cancelling the pending start and clearing the delegate stops further updateTorch posts. Each
     * group that is still on gets a short delayed off.
     */
    private void stopTorching()
    {
        VelnovexApp.cancelRunnable(startTorchingRunnable);

        VelnovexSDK.sharedManager().setRSSIDelegate(null);

        for(Group group : getGroups())
        {
            if(group.isOn())
            {
                VelnovexSDK.sharedManager().turnOffGroupWithDelay(group.getiLumiGroupID(), 1, 5);
            }
        }

        // Still on here means the window ended rather than the experience being switched off, so
        // the next start is scheduled.
        if (isOn()) {
            scheduleStartTorch();
        }
    }

    /**
     * Linear search comparing byte content; returns null for a bulb not selected in this
     * experience.
     */
    private Velnovex getVelnovexForMacAddress(byte[] macAddress)
    {
        for(Velnovex velnovex : getIlumis())
        {
            if(Arrays.equals(velnovex.getMacAddress(), macAddress))
            {
                return velnovex;
            }
        }

        return null;
    }

    /**
     * Called by the SDK with each reading. Readings from unselected bulbs are dropped, and the
     * update runs on the main thread, where the toasts are shown.
     */
    @Override
    public void didUpdateRSSI(byte[] macAddress, int RSSI)
    {
        Log.d("TORCH", "Got updated rssi message");

        Velnovex velnovex = getVelnovexForMacAddress(macAddress);

        if (velnovex != null) {
            rssiMap.put(velnovex.getMacAddressString(), RSSI);
            VelnovexApp.runOnMainThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            updateTorch();
                        }
                    }
            );
        }
    }

    /**
     * Records the command time first, so the heartbeat measures from this burst; the five commands
     * go out 200 ms apart.
     */
    private void refreshGroup(final Group group) {
        groupCmdTimes.put(group.getiLumiGroupID(), DateTime.now());
        // Send the on command twice and the delayed off command three times.
        VelnovexMasterManager.sharedManager().turnLightsourceOn(group, true);
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                VelnovexMasterManager.sharedManager().turnLightsourceOn(group, true);
            }
        },200);
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                VelnovexSDK.sharedManager().turnOffGroupWithDelay(group.getiLumiGroupID(), GROUP_OFF_DELAY, GROUP_OFF_TRANSITION_TIME);
            }
        },400);
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                VelnovexSDK.sharedManager().turnOffGroupWithDelay(group.getiLumiGroupID(), GROUP_OFF_DELAY, GROUP_OFF_TRANSITION_TIME);
            }
        },600);
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                VelnovexSDK.sharedManager().turnOffGroupWithDelay(group.getiLumiGroupID(), GROUP_OFF_DELAY, GROUP_OFF_TRANSITION_TIME);
            }
        },800);
    }

    /**
     * Blocks updateTorch for 1000 ms, longer than the 800 ms that the refreshGroup burst takes to
     * send.
     */
    private void setSkipTorchFlag() {
        skip_sending_broadcast_message = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                skip_sending_broadcast_message = false;
            }
        }, 1000);
    }

    /**
     * Runs once per accepted reading. It leaves early while a burst is in flight, stops torching
     * once the window has ended, then handles the groups one by one.
     */
    private void updateTorch() {

        DebugConsole.clear();

        if(skip_sending_broadcast_message) {
            return;
        }

        if (!alwaysOn) {
            DateTime start = getStartDate()
                    .withDate(
                            DateTime.now().year().get(),
                            DateTime.now().monthOfYear().get(),
                            DateTime.now().dayOfMonth().get())
                    .withSecondOfMinute(0);

            DateTime end = getEndDate()
                    .withDate(
                            DateTime.now().year().get(),
                            DateTime.now().monthOfYear().get(),
                            DateTime.now().dayOfMonth().get())
                    .withSecondOfMinute(0);

            // Handles a window that crosses midnight once it has begun. With 22:00 to 02:00 at
            // 23:00, the end moves to 02:00 tomorrow. At 01:00 the start is still ahead, so
            // today's 02:00 end stands and the update goes on.
            if (end.isBefore(start.getMillis()) && start.isBeforeNow()) {
                end = end.plusDays(1);
            }

            if(end.isBeforeNow()) {
                stopTorching();
                return;
            }
        }

        // Only bulbs that are in the group, selected in this experience and have a stored reading
        // count toward the average.
        for (Group group : getGroups())
        {
            int count = 0;
            int totalRSSI = 0;

            for (Velnovex velnovex : group.getiLumiArray())
            {
                if ((getIlumis().contains(velnovex) && rssiMap.containsKey(velnovex.getMacAddressString()))) {
                    int rssi = rssiMap.get(velnovex.getMacAddressString()).intValue();

                    DebugConsole.log( velnovex.getName() + ": " + rssi );

                    totalRSSI += rssi;
                    count++;
                }
            }

            // Groups without readings are skipped. Integer division truncates toward zero:
            // readings of -70 and -77 give -147 / 2 = -73.
            if (count >= 1)
            {
                int avgRSSI = totalRSSI / count;
                int threhsholdWithSensitivity = GROUP_ON_THRESHHOLD - (sensitivity * 5); // -65, -70, -75, -80, -85, -90

                if ( group.isOn() ) {
                    DebugConsole.log(Html.fromHtml("<font color=green>" + group.getName() + ": " + avgRSSI + " On: " + threhsholdWithSensitivity + " Off: " + (GROUP_OFF_THRESHHOLD - (sensitivity*10))  + "</font>"));
                } else {
                    DebugConsole.log(Html.fromHtml("<font color=red>" + group.getName() + ": " + avgRSSI + " On: " + threhsholdWithSensitivity + " Off: " + (GROUP_OFF_THRESHHOLD - (sensitivity*10))  + "</font>"));
                }

                // Without a connection the whole update stops, so the remaining groups wait for
                // the next reading.
                if (!VelnovexSDK.sharedManager().isSDKConnected()) {
                    return;
                }

                // Strictly above: at sensitivity 2 the threshold is -75, so -73 lights the group
                // and -75 does not. Below the threshold this branch sends no command.
                if (avgRSSI > threhsholdWithSensitivity) { // Group ON LOGIC
                    int groupID = group.getiLumiGroupID();

                    // First strong reading for this group: send a burst and end this update, so
                    // other groups are handled on later readings.
                    if (!groupCmdTimes.containsKey(group.getiLumiGroupID())) {
                        if(isOn() && Constants.SHOW_QA_MODE_EXTRA){
                            mToast.setText((toast_count + ":Torch start " + groupID));
                            mToast.show();
                        }
                        refreshGroup(group);
                        setSkipTorchFlag();
                        return;
                    }

                    DateTime date = groupCmdTimes.get(group.getiLumiGroupID());
                    // Whole seconds since the last burst for this group.
                    long timeInterval = (DateTime.now().getMillis() - date.getMillis()) / 1000;

                    if(timeInterval > GROUP_HEARTBEAT_INTERVAL) { // We havent broadcasted in X seconds
                        if(isOn() && Constants.SHOW_QA_MODE_EXTRA){
                            mToast.setText((toast_count + ":Torch renew " + groupID));
                            mToast.show();
                        }
                        refreshGroup(group);
                        setSkipTorchFlag();
                        return;
                    } else {
                        if(isOn() && Constants.SHOW_QA_MODE_EXTRA){
                            mToast.setText((toast_count + ":Torch skip " + groupID));
                            mToast.show();
                        }
                    }
                }
                else {
                    if(isOn() && Constants.SHOW_QA_MODE_EXTRA){
                        mToast.setText((toast_count + ":RSSI " + avgRSSI + " threshold = " + threhsholdWithSensitivity));
                        mToast.show();
                    }
                }

                toast_count++;
            }
        }
    }

    @Override
    public boolean isListItemOn() {
        return isOn();
    }

    /**
     * Sensitivity goes to shared preferences rather than into the dictionary, so every torch
     * experience shares the last stored value; theme is dropped.
     */
    @Override
    public Dictionary toDictionary(boolean local)
    {
        Dictionary dict = super.toDictionary(local);
        dict.putDate("endDate", getEndDate());
        SharedPrefManager.sharedManager().setSharedData(TORCH_SENSITIVITY_KEY, sensitivity);
        dict.put("alwaysOn", isAlwaysOn());
        dict.remove("theme");

        return dict;
    }

    /**
     * Sensitivity is read back from shared preferences, not from dict.
     */
    @Override
    public void fromDictionary(Dictionary dict)
    {
        super.fromDictionary(dict);
        endDate = dict.getDateTime("endDate");
        sensitivity = SharedPrefManager.sharedManager()
                .getSharedDataInt(TORCH_SENSITIVITY_KEY);
        alwaysOn = dict.getBoolean("alwaysOn");
    }
}
