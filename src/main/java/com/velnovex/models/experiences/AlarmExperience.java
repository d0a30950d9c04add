/*
 * Holds an alarm's start time, its repeat days and three lists of device-side indices for actions,
 * alarms and patterns. It keeps these in step with the editor, the devices and stored
 * dictionaries. Editor changes arrive through experienceDidChangeComponent, which updates the
 * start date or the days value. stopAlarms packs a delete for every stored alarm index into one
 * consolidated packet and sends it to the given devices. It clears all three index lists only when
 * that succeeds. toDictionary and fromDictionary round-trip the same fields, and
 * getArrayForIdxString also reads the form that stores only a first index and a count.
 */
package com.velnovex.models.experiences;

import com.velnovex.Constants;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.utils.PackedCommandQueue;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * <p/>
 * This class represents an Alarm Experience in the velnoVex.
 */
public class AlarmExperience extends velnoVexSelectionExperience {

    private DateTime startDate; // To hold date and time when alarm is set.
    /**
     * Repeat days held as an int; isListItemOn treats 0 as an alarm that does not repeat.
     */
    private int daysOfWeek;
    private ArrayList<Byte> idxActions; // Actions indices.
    private ArrayList<Byte> idxAlarms; // Alarm indices.
    private ArrayList<Byte> idxPatterns; // Pattern indices.

    public AlarmExperience() {
        startDate = new DateTime();
        daysOfWeek = Constants.DAYS_OF_WEEK_DEFAULT;
        idxActions = new ArrayList<>();
        idxAlarms = new ArrayList<>();
        idxPatterns = new ArrayList<>();
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    public int getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(int daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public ArrayList<Byte> getIdxActions() {
        return idxActions;
    }

    public void setIdxActions(ArrayList<Byte> idxActions) {
        this.idxActions = idxActions;
    }

    public ArrayList<Byte> getIdxAlarms() {
        return idxAlarms;
    }

    public void setIdxAlarms(ArrayList<Byte> idxAlarms) {
        this.idxAlarms = idxAlarms;
    }

    public ArrayList<Byte> getIdxPatterns() {
        return idxPatterns;
    }

    public void setIdxPatterns(ArrayList<Byte> idxPatterns) {
        this.idxPatterns = idxPatterns;
    }

    /**
     * Hour of startDate, or 0 when no start date is set; getMinute follows the same rule for the
     * minute.
     */
    public byte getHour() {
        return this.startDate == null ? 0 : (byte) this.startDate.getHourOfDay();
    }

    public byte getMinute() {
        return this.startDate == null ? 0 : (byte) this.startDate.getMinuteOfHour();
    }

    @Override
    public void experienceDidChangeComponent(ExperienceComponent component, Object newValue) {
        super.experienceDidChangeComponent(component, newValue);
        // SetTime and SetStartDate both carry a DateTime and SetDate carries an int, so newValue
        // must have that type or the cast throws ClassCastException. The super call comes first,
        // so inherited handling sees every change.
        if (component == ExperienceComponent.ExperienceComponent_SetTime || component == ExperienceComponent.ExperienceComponent_SetStartDate) {
            this.setStartDate((DateTime) newValue);
        } else if (component == ExperienceComponent.ExperienceComponent_SetDate) {
            this.setDaysOfWeek((int) newValue);
        }
    }

    public void stopAlarms(List<byte[]> macAddrArray, boolean showDialog, final CompletionCallback completion) {
        // With no alarm indices there is nothing to delete on the devices, so completion reports
        // success at once and no queue is built.
        if (getIdxAlarms().size() < 1) {
            if (completion != null) {
                completion.onCompletion(true, null);
            }
            return;
        }

        PackedCommandQueue.PackedCommandQueueErrorType errorType = PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeKeepOn;
        if (ExperienceComponent.hasComponent(getExperienceComponents(), ExperienceComponent.ExperienceComponent_VelnovexSelection)) {
            errorType = PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeKeepOn;
        }
        PackedCommandQueue cmdQueue = new PackedCommandQueue("Stopping Schedule", getName(), errorType);
        ArrayList<byte[]> payload = new ArrayList<>();
        // Each index becomes its own delete command. For example, indices [3, 4] give two deletes,
        // which sendConsolidatedAPIPacket merges into one packet queued for every address in
        // macAddrArray.
        for (byte idx : getIdxAlarms()) {
            payload.add(VelnovexPacking.deleteAlarm(idx));
        }
        byte[] alarmData = VelnovexPacking.sendConsolidatedAPIPacket(payload);
        cmdQueue.addCommand((ArrayList<byte[]>) macAddrArray, alarmData);
        cmdQueue.start(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, ErrorInfo error) {
                // The indices are cleared only after the queue reports success, so a failed stop
                // keeps them and toDictionary still writes them. The false passed on marks this as
                // the turning-off path.
                if (success) {
                    getIdxActions().clear();
                    getIdxAlarms().clear();
                    getIdxPatterns().clear();
                }
                ExperienceUtils.handleExperienceLeaveOutKeepOn(false, success, error, AlarmExperience.this, completion);
            }
        });
    }

    @Override
    public boolean isListItemOn() {
        //update isOn for alarm experiences
        if (this.isOn() && this.getDaysOfWeek() == 0 && DateTime.now().isAfter(this.startDate)) {
            this.setOn(false);
        }
        return super.isListItemOn();
    }

    //region - Supporting JSON


    @Override
    public Dictionary toDictionary(boolean local) {
        Dictionary dict = super.toDictionary(local);
        dict.putDate("startDate", this.getStartDate());
        dict.put("daysOfWeek", this.getDaysOfWeek());
        // Each non-empty list is written three ways: its first index, its count and the whole
        // array, while an empty list writes none of these keys. For alarms [5, 6] this gives
        // idxAlarm=5, idxAlarmCount=2 and idxAlarms=[5, 6].
        if (this.getIdxActions().size() > 0) {
            dict.put("idxAction", this.getIdxActions().get(0));
            dict.put("idxActionCount", this.getIdxActions().size());
            dict.putByteArray("idxActions", this.getIdxActions());
        }
        if (this.getIdxAlarms().size() > 0) {
            dict.put("idxAlarm", this.getIdxAlarms().get(0));
            dict.put("idxAlarmCount", this.getIdxAlarms().size());
            dict.putByteArray("idxAlarms", this.getIdxAlarms());
        }
        if (this.getIdxPatterns().size() > 0) {
            dict.put("idxPattern", this.getIdxPatterns().get(0));
            dict.put("idxPatternCount", this.getIdxPatterns().size());
            dict.putByteArray("idxPatterns", this.getIdxPatterns());
        }
        return dict;
    }

    /**
     * The full array key (idxKey plus "s") wins when present. Otherwise the single index is read,
     * and a count above 1 adds the next index, so idxAlarm=5 with idxAlarmCount=2 gives [5, 6].
     * With neither key the result is an empty list, never null.
     */
    private ArrayList<Byte> getArrayForIdxString(String idxKey, Dictionary dict) {
        String idxArrayKey = idxKey + "s";
        String idxCountString = idxKey + "Count";
        ArrayList<Byte> results = new ArrayList<>();
        if (dict.has(idxArrayKey)) {
            results = dict.getByteArray(idxArrayKey);
        } else if (dict.has(idxKey)) {
            results.add(Integer.valueOf(dict.getInt(idxKey)).byteValue());
            if (dict.has(idxCountString) && Integer.valueOf(dict.getInt(idxCountString)).byteValue() > 1) {
                results.add(Integer.valueOf(dict.getInt(idxKey) + 1).byteValue());
            }
        }
        return results;
    }

    @Override
    public void fromDictionary(Dictionary dict) {
        super.fromDictionary(dict);
        this.setStartDate(dict.getDateTime("startDate"));
        this.setDaysOfWeek(dict.getInt("daysOfWeek"));

        // The lists are replaced rather than merged, so any indices held before loading are
        // dropped.
        this.idxActions = getArrayForIdxString("idxAction", dict);
        this.idxAlarms = getArrayForIdxString("idxAlarm", dict);
        this.idxPatterns = getArrayForIdxString("idxPattern", dict);
    }

    //endregion
}
