package com.velnovex.models.experiences;

import com.velnovex.Constants;
import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.SceneManager;
import com.velnovex.models.ColorSetting;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.Scene;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.ColorConversion;
import com.velnovex.utils.PackedCommandQueue;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

/**
 * This experience allows the user to schedule a scene to turn on. The scene can either be specified to repeat
 * at the specified startDate time at daysOfWeek interval, or if there are no days of week selected, then it will
 * occur as a one-time scheduled run of the scene.
 * The scene is internally stored by its ID in the sceneID variable.
 */
public class SceneSchedulerExperience extends AlarmExperience
{
    /**
     * Zero means no scene is chosen. A stored ID that no longer matches any scene is not cleared;
     * getScene() falls back instead.
     */
    private int sceneID;

    /**
     * Constructor for SceneScheduler
     */
    public SceneSchedulerExperience ()
    {
        this.sceneID =  0;

        // Set default scene to first scene in scene manager
        if (SceneManager.sharedManager().getScenes().size() > 0)
        {
            // The ID is taken from the first scene only when one exists, so with no scenes the ID
            // stays 0.
            setScene(SceneManager.sharedManager().getScenes().get(0));
        }

        // Set default name
        setName(VelnovexApp.getAppContext().getResources().getString(R.string.scene_scheduler_name));

        // Set default start date to now
        setStartDate(DateTime.now());

        // set default days of week on first load
        setDaysOfWeek(Constants.DAYS_OF_WEEK_DEFAULT);
    }

    /**
     * Constructor for SceneScheduler which builds from a dictionary
     * @param dict map containing the scene scheduler
     */
    public SceneSchedulerExperience (Dictionary dict)
    {
        // No default scene, name or days are set here. Every value comes from the dictionary.
        fromDictionary(dict);
    }

    /*
     *  Getter for scene
     */
    public Scene getScene()
    {
        // If sceneID is set use the matching scene
        if (sceneID > 0)
            for (Scene scene : SceneManager.sharedManager().getScenes())
                if (scene.getSceneID() == sceneID)
                    return scene;

        // If there are scenes, return the first scene
        if (SceneManager.sharedManager().getScenes().size() > 0)
            return SceneManager.sharedManager().getScenes().get(0);

        // Null only when the scene manager holds no scenes at all.
        return null;
    }

    /**
     * Setter for scene ID
     */
    public void setScene(Scene scene)
    {
        // The scene must be non-null. Only its ID is kept, so later lookups always go through the
        // scene manager.
        this.sceneID =  scene.getSceneID();
    }

    //Inherited getter for ENUM
    public ExperienceType getExperienceType() { return ExperienceType.ExperienceType_SceneScheduler; }

    //Inherited getter for class name
    public String getClassName() { return "SceneSchedulerExperience"; }

    //Inherited getter for description
    public String getDescription()
    {
        Scene scene = getScene();
        if (scene == null)
            return "";
        else
            return getScene().getName() + " - " + ExperienceUtils.getAlarmString(getStartDate(), getDaysOfWeek());
    }

    //Inherited getter for type_description
    public String getTypeDescription() { return VelnovexApp.getAppContext().getResources().getString(R.string.scene_scheduler_description); }

    /**
     * A scene can target single bulbs as well as groups, so this is not limited to groups.
     */
    @Override
    // Inherited getter for groups only
    public boolean isGroupsOnly() { return false; }

    //inherited getter for icon
    public int getIconResourceID() { return R.drawable.scene_scheduler_icon; }

    //Inherited getter for which components to show
    public int getExperienceComponents() { return ExperienceComponent.ExperienceComponent_SceneSelection.getValue() |
            ExperienceComponent.ExperienceComponent_SetTime.getValue() | ExperienceComponent.ExperienceComponent_SetDate.getValue(); }

    @Override
    public boolean runsInBackground() { return false; }

    /**
     *  groups used in scene's color settings.
     */
    public ArrayList<Group> getGroups()
    {
        ArrayList<Group> groups = new ArrayList<Group>();
        if (getScene() != null)
        {
            for (ColorSetting setting : getScene().getColorSettings())
            {
                // Matches "iGroup" in any letter case. Group IDs with no known group are skipped.
                if(setting.getObjectType().equalsIgnoreCase("iGroup"))
                {
                    Group group = GroupManager.sharedManager().getGroupByiLumiGroupID(setting.getObjectId());
                    if(group != null)
                        groups.add(group);
                }
            }
        }
        return groups;

    }

    /**
     *  Ilumis used in scene's color settings.
     */
    public ArrayList<Velnovex> getIlumis()
    {
        ArrayList<Velnovex> tmpIlumis = new ArrayList<Velnovex>();
        if (getScene() != null)
        {
            for (ColorSetting setting : getScene().getColorSettings())
            {
                // Node IDs with no known bulb are skipped, so the list can be shorter than the
                // scene's bulb settings.
                if(setting.getObjectType().equalsIgnoreCase("velnoVex"))
                {
                    Velnovex velnovex = GroupManager.sharedManager().getiLumiByNodeID(setting.getObjectId());
                    if (velnovex != null)
                        tmpIlumis.add(velnovex);
                }
            }
        }
        return tmpIlumis;
    }

    /**
     * Sets the scene when the scene selection changes.
     * @param component Component being changed
     * @param value value associated with the component
     */
    @Override
    public void experienceDidChangeComponent(ExperienceComponent component, Object value)
    {
        super.experienceDidChangeComponent(component, value);

        if (component == ExperienceComponent.ExperienceComponent_SceneSelection)
        {
            // For this component the value must be a Scene.
            setScene((Scene)value);
        }
    }

    /**
     * Generates the payloads for the scheduled scene and sends them down
     * to the iLumis used in the scene. If set to false, this turns off the scheduler for the
     * iLumis used in the experience.
     *
     * @param experienceOn Bool indicating if the experience is on
     * @param macAddresses Array of mac addresses that experience is being started on.
     * @return Bool if experience turned on.
     */
    public boolean turnOn(final boolean experienceOn, final List<byte[]> macAddresses, final boolean showDialog, final CompletionCallback completion)
    {
        // If the base class refuses, nothing is sent and the completion is left to it.
        boolean baseExperienceOn = super.turnOn(experienceOn, macAddresses, showDialog, completion);

        if (baseExperienceOn == false)
            return false;

        // Stop alarms if turned off
        if (experienceOn == false)
        {
            // The completion is passed on, so it fires once the alarms are stopped.
            stopAlarms(macAddresses, showDialog, completion);
            return true;
        }

        if (getScene() == null)
        {
            // This path calls the completion directly, so the completion must be non-null when
            // turning on.
            VelnovexDialog.showAlertDialog(R.id.Dialog_Experience_Message, "Error", "Please select a scene for this experience.");
            setOn(false);
            completion.onCompletion(false, null);
            return false;
        }

        // Allocate actionIdx and alarmIdx if necessary
        if (getIdxActions().size() == 0)
            getIdxActions().add(ExperienceManager.sharedManager().getNextAvailableActionIdx());

        // Indices are allocated only once and then reused. A later turnOn rewrites the same action
        // and alarm slots on the bulbs.
        if (getIdxAlarms().size() == 0)
            getIdxAlarms().add(ExperienceManager.sharedManager().getNextAvailableAlarmIdx());

        byte[] onActionData;

        byte alarmData[];

        // A daysOfWeek bitmask of 0 means a one-time event. Any set bit means a weekly repeat on
        // those days.
        if(getDaysOfWeek() == 0) // Single event
        {
            DateTime scheduledTime = new DateTime(getStartDate());
            DateTime now = DateTime.now();

            // If the start date has passed, move it to the next occurrence of the set time
            if (now.isAfter(getStartDate()))
            {
                // The start date rolls forward to the next time its hour and minute come round.
                // For example, a start date two days ago at 07:30 with now at 09:00 becomes
                // tomorrow at 07:30. With now at 06:00 it becomes today at 07:30. Seconds and
                // milliseconds are taken from now.
                scheduledTime = now;
                scheduledTime = scheduledTime.withField(DateTimeFieldType.hourOfDay(),getStartDate().getHourOfDay());
                scheduledTime = scheduledTime.withField(DateTimeFieldType.minuteOfHour(),getStartDate().getMinuteOfHour());
                if (now.isAfter(scheduledTime))
                {
                    scheduledTime = scheduledTime.plusDays(1);
                }

                // The rolled date is saved so the stored experience matches what the bulbs
                // receive.
                setStartDate(scheduledTime);

                setDirty(true); // Will cause a local save;
            }

            // The alarm points at the action index, so the bulb runs that action when the alarm
            // fires.
            alarmData = VelnovexPacking.setSingleEventAlarm(getIdxAlarms().get(0), getIdxActions().get(0), scheduledTime.toDate());
        }
        else // Daily repeat
        {
            alarmData = VelnovexPacking.setDailyAlarm(getIdxAlarms().get(0), getHour(), getMinute(),  getDaysOfWeek(), getIdxActions().get(0));
        }

        String title;
        if (this.isBulbsNeedUpdate() == false)
            title = "Setting Schedule";
        else
            title = "Updating Schedule";

        // All bulb commands share one queue, so a single dialog and a single completion cover the
        // whole scene.
        PackedCommandQueue cmdQueue = new PackedCommandQueue(title, getName(), PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeContinue);

        cmdQueue.showDialog = showDialog;
        for (ColorSetting setting : getScene().getColorSettings())
        {
            // The match is exact here, while getGroups() ignores case. Group settings are not
            // sent; only bulb settings are.
            boolean isGroup = setting.getObjectType().equals("iGroup");

            if (setting.isIncluded() && (isGroup == false))
            {
                Velnovex velnovex = GroupManager.sharedManager().getiLumiByNodeID(setting.getObjectId());
                // The caller's list must be an ArrayList, or this cast throws. Bulbs whose MAC is
                // not in the list are skipped.
                if (velnovex != null && ExperienceUtils.arrayContainsMac((ArrayList<byte[]>)macAddresses, velnovex.getMacAddress()))
                {
                    // A brightness of zero or less schedules a turn-off instead of a colour.
                    if (setting.getBrightness() <= 0)
                    {
                        onActionData = VelnovexPacking.setActionData(getIdxActions().get(0), 0, 0.0f, VelnovexPacking.turnOff());
                    }
                    else
                    {
                        VelnovexSDK.VelnovexColor color = ColorConversion.apiColorFromAndroidColorWithBrightness(setting.getColor(), setting.getBrightness());
                        onActionData = VelnovexPacking.setActionData(getIdxActions().get(0), 0, 0.0f, VelnovexPacking.setColor(color));
                    }

                    ArrayList<byte[]> payloadArray = new ArrayList<byte[]>();
                    payloadArray.add(onActionData);
                    // The action goes before the alarm in the same packet, so the alarm's target
                    // action is defined in the same send.
                    payloadArray.add(alarmData);

                    ArrayList<byte[]> macArray = new ArrayList<byte[]>();
                    macArray.add(velnovex.getMacAddress());

                    cmdQueue.addCommand(macArray, VelnovexPacking.sendConsolidatedAPIPacket(payloadArray));
                }
            }
        }

        // The result of sending reaches only the completion; the return value just says the queue
        // was started.
        cmdQueue.start(completion);

        return true;
    }

    /**
     * Converts experience to a Dictionary
     * @param local Passed on to the base class conversion.
     * @return Dictionary that has the experience stored.
     */
    public Dictionary toDictionary(boolean local)
    {
        Dictionary dict = super.toDictionary(local);

        // This writes the ID of the resolved scene. A missing ID is saved as the fallback first
        // scene's ID, and with no scenes at all the key is left out.
        if (getScene() != null)
            dict.put("sceneID", getScene().getSceneID());
        
        // The base dictionary includes a theme that does not apply to this experience.
        dict.remove("theme");

        return dict;
    }

    /**
     * Initializes SceneScheduler from Dictionary
     * @param dict Dictionary that contains values for the experience
     */
    @Override
    public void fromDictionary(Dictionary dict)
    {
        super.fromDictionary(dict);

        // Replaces any scene ID set earlier, including the default chosen by the no-argument
        // constructor.
        this.sceneID = dict.getInt("sceneID");

    }
}
