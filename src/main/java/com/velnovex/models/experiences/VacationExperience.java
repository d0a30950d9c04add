/*
 * Schedules a holiday lighting pattern on the selected bulbs. Each day from the start date to the
 * end date, lights turn on at 19:00 and go off at 21:00 on one half of the bulbs and at 23:00 on
 * the other. turnOn checks the dates, reserves two action slots and two alarm slots, packs turn-on
 * and turn-off actions with daily calendar events, and queues one consolidated packet per half of
 * the bulbs. Turning off goes through the superclass's stopAlarms, and the end date is serialized
 * next to the superclass fields.
 */
package com.velnovex.models.experiences;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.VelnovexSerialization;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.utils.PackedCommandQueue;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class VacationExperience extends AlarmExperience implements VelnovexSerialization
{
    /**
     * Initialized so it is non-null until a constructor or fromDictionary replaces it.
     */
    private DateTime endDate = new DateTime();

    /**
     * The default span runs from midnight today to midnight seven days later.
     */
    public VacationExperience()
    {
        super();

        setName(VelnovexApp.getAppContext().getResources().getString(R.string.vacation_name));
        setStartDate(DateTime.now().withTimeAtStartOfDay());
        setEndDate(DateTime.now().withTimeAtStartOfDay().plusDays(7));
    }

    public VacationExperience(Dictionary map)
    {
        super();

        fromDictionary(map);
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    @Override
    public ExperienceType getExperienceType()
    {
        return ExperienceType.ExperienceType_Vacation;
    }

    @Override
    public String getClassName()
    {
        return "VacationExperience";
    }

    /**
     * Shows both dates without times, because turnOn fixes the times of day itself.
     */
    @Override
    public String getDescription()
    {
        return getStartDate().toString("MMM dd, yyyy") + " - " + getEndDate().toString("MMM dd, yyyy");
    }

    @Override
    public String getTypeDescription()
    {
        return VelnovexApp.getAppContext().getResources().getString(R.string.vacation_description);
    }

    @Override
    public boolean isGroupsOnly()
    {
        return true;
    }

    @Override
    public int getIconResourceID()
    {
        return R.drawable.vacation_icon;
    }

    /**
     * Bit mask of the components this experience uses: bulb selection plus the start and end
     * dates.
     */
    @Override
    public int getExperienceComponents()
    {
        return
                ExperienceComponent.ExperienceComponent_VelnovexSelection.getValue() |
                ExperienceComponent.ExperienceComponent_SetStartDate.getValue() |
                ExperienceComponent.ExperienceComponent_SetEndDate.getValue();
    }

    @Override
    public boolean runsInBackground()
    {
        return false;
    }

    @Override
    public void experienceDidChangeComponent(ExperienceComponent component, Object newValue)
    {
        super.experienceDidChangeComponent(component, newValue);

        if (component == ExperienceComponent.ExperienceComponent_SetEndDate) {
            setEndDate((DateTime)newValue);
        }
    }

    /**
     * Returns false when the superclass refuses or a date check fails. On a failed date check the
     * experience is set off and completion receives false.
     */
    @Override
    public boolean turnOn(final boolean on, List<byte[]> macAddrArray, boolean showDialog, final CompletionCallback completion)
    {
        if (!super.turnOn(on, macAddrArray, showDialog, completion)) {
            return false;
        } else {
            if (!on) {
                stopAlarms(macAddrArray, showDialog, completion);
            } else {
                // Make sure the end date is in the future and at least a day after the start date.
                if (getEndDate().isBeforeNow()) {
                    VelnovexDialog.showAlertDialog(R.id.Dialog_Experience_Message, "Error", "Your cannot start a vacation experience for dates in the past.");
                    setOn(false);

                    if (completion != null) {
                        completion.onCompletion(false, null);
                    }

                    return false;
                }
                else if (getStartDate().plusDays(1).isAfter(getEndDate().toInstant())) {
                    VelnovexDialog.showAlertDialog(R.id.Dialog_Experience_Message, "Error", "Your return date must be at least 1 day after your departure date.");
                    setOn(false);

                    if (completion != null) {
                        completion.onCompletion(false, null);
                    }

                    return false;
                }
                else {
                    // First make sure we have room on the bulbs...
                    if (getIdxActions().size() < 1) {
                        // Slots already held are reused and only missing ones come from
                        // ExperienceManager, so running this again keeps the same indexes.
                        getIdxActions().add(ExperienceManager.sharedManager().getNextAvailableActionIdx());
                    }

                    if (getIdxActions().size() < 2) {
                        getIdxActions().add(ExperienceManager.sharedManager().getNextAvailableActionIdx());
                    }

                    if (getIdxAlarms().size() < 1) {
                        getIdxAlarms().add(ExperienceManager.sharedManager().getNextAvailableAlarmIdx());
                    }

                    if (getIdxAlarms().size() < 2) {
                        getIdxAlarms().add(ExperienceManager.sharedManager().getNextAvailableAlarmIdx());
                    }

                    // Turn on action.
                    byte[] turnOnAction = VelnovexPacking.setActionData(getIdxActions().get(0), 0, 0f, VelnovexPacking.turnOn());

                    // Turn off action.
                    byte[] turnOffAction = VelnovexPacking.setActionData(getIdxActions().get(1), 0, 0f, VelnovexPacking.turnOff());

                    // Lights go on at 19:00 and off at 21:00 each day of the vacation...
                    DateTime onStartDate = getStartDate().withTime(19, 0, 0, 0);
                    // Each pair spans the whole vacation at one time of day, and the event repeats
                    // every 24 * 60 * 60 = 86400 seconds, one day, between the first and last
                    // date.
                    DateTime onEndDate = getEndDate().withTime(19, 0, 0, 0);
                    DateTime offStartDate = getStartDate().withTime(21, 0, 0, 0);
                    DateTime offEndDate = getEndDate().withTime(21, 0, 0, 0);

                    // ...or off at 23:00 for the alternate half of the bulbs.
                    DateTime offStartDateAlt = getStartDate().withTime(23, 0, 0, 0);
                    DateTime offEndDateAlt = getEndDate().withTime(23, 0, 0, 0);

                    // Start Time and End Time for when turn on triggers.
                    byte[] onAlarm = VelnovexPacking.setCalendarEvent(getIdxAlarms().get(0), getIdxActions().get(0), 24 * 60 * 60, onStartDate.toDate(), onEndDate.toDate(), true);

                    // Start Time and End Time for when lights-out triggers.
                    byte[] offAlarm = VelnovexPacking.setCalendarEvent(getIdxAlarms().get(1), getIdxActions().get(1), 24 * 60 * 60, offStartDate.toDate(), offEndDate.toDate(), true);

                    // Start Time and End Time for when lights-out triggers.
                    byte[] offAlarmAlt = VelnovexPacking.setCalendarEvent(getIdxAlarms().get(1), getIdxActions().get(1), 24 * 60 * 60, offStartDateAlt.toDate(), offEndDateAlt.toDate(), true);

                    // The on event and the 21:00 off event, with both actions, go to the first
                    // half of the bulbs.
                    ArrayList<byte[]> apiPayloadArray = new ArrayList<byte[]>();
                    apiPayloadArray.add(turnOnAction);
                    apiPayloadArray.add(turnOffAction);
                    apiPayloadArray.add(onAlarm);
                    apiPayloadArray.add(offAlarm);

                    // Alt version
                    ArrayList<byte[]> apiPayloadArrayAlt = new ArrayList<byte[]>();
                    // Same actions and on event, but with the 23:00 off event, for the second
                    // half.
                    apiPayloadArrayAlt.add(turnOnAction);
                    apiPayloadArrayAlt.add(turnOffAction);
                    apiPayloadArrayAlt.add(onAlarm);
                    apiPayloadArrayAlt.add(offAlarmAlt);

                    // The dialog title reads Updating or Setting depending on isBulbsNeedUpdate;
                    // ErrorTypeLeaveOut selects the error handling that the completion path below
                    // expects.
                    PackedCommandQueue cmdQueue = new PackedCommandQueue(this.isBulbsNeedUpdate() ? "Updating Schedule" : "Setting Schedule", this.getName(), PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeLeaveOut);
                    cmdQueue.showDialog = showDialog;

                    // First half of the bulbs
                    ArrayList<byte[]> sendArray = new ArrayList<byte[]>(macAddrArray.subList(0, (int) Math.floor(macAddrArray.size() / 2f)));
                    // The split point is floor(n / 2). With 5 bulbs, the first 2 get the 21:00
                    // pattern and the last 3 the 23:00 one. A single bulb lands in the second
                    // half, leaving the first command with an empty list.
                    cmdQueue.addCommand(sendArray, VelnovexPacking.sendConsolidatedAPIPacket(apiPayloadArray));

                    // Second half of the bulbs, with the alt payload
                    ArrayList<byte[]> sendArray2 = new ArrayList<byte[]>(macAddrArray.subList((int) Math.floor(macAddrArray.size() / 2f), macAddrArray.size()));
                    cmdQueue.addCommand(sendArray2, VelnovexPacking.sendConsolidatedAPIPacket(apiPayloadArrayAlt));

                    // Returns true as soon as the queue starts; the final result reaches
                    // completion later through ExperienceUtils, together with this experience and
                    // the on flag.
                    cmdQueue.start(new CompletionCallback() {
                        @Override
                        public void onCompletion(boolean success, final ErrorInfo error) {
                            ExperienceUtils.handleExperienceLeaveOutKeepOn(on, success, error, VacationExperience.this, completion);
                        }
                    });
                }
            }
        }

        return true;
    }

    /**
     * Days of week and theme are dropped, since the schedule built in turnOn uses neither.
     */
    @Override
    public Dictionary toDictionary(boolean local)
    {
        Dictionary dict = super.toDictionary(local);
        dict.putDate("endDate", getEndDate());
        dict.remove("daysOfWeek");
        dict.remove("theme");

        return dict;
    }

    @Override
    public void fromDictionary(Dictionary dict)
    {
        super.fromDictionary(dict);
        endDate = dict.getDateTime("endDate");
    }

    @Override
    public boolean isListItemOn() {
        return isOn();
    }
}
