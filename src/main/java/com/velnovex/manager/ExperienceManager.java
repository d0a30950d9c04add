/*
 * Keeps the app's list of configured lighting experiences, reconciles it with lists loaded from
 * elsewhere, and hands out unique IDs, names and alarm indices for new ones. A singleton from
 * sharedManager() must get init(Context) first, because that registers the cache-saved receiver
 * and supplies the resources that experienceTypes() reads. setExperiences merges an incoming list
 * into the managed list and then starts or stops the experiences whose running state changed. Any
 * change sets a dirty flag. The flag, and each experience's own flag, is cleared only when the
 * configuration-saved broadcast arrives.
 */
package com.velnovex.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.models.ColorSetting;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.experiences.AlarmExperience;
import com.velnovex.models.experiences.AutoOnOffExperience;
import com.velnovex.models.experiences.CircadianExperience;
import com.velnovex.models.experiences.EffectsExperience;
import com.velnovex.models.experiences.Experience;
import com.velnovex.models.experiences.MusicSyncExperience;
import com.velnovex.models.experiences.NightlightExperience;
import com.velnovex.models.experiences.RiseNShineExperience;
import com.velnovex.models.experiences.SceneSchedulerExperience;
import com.velnovex.models.experiences.SimonExperience;
import com.velnovex.models.experiences.SunsetExperience;
import com.velnovex.models.experiences.TorchExperience;
import com.velnovex.models.experiences.VacationExperience;
import com.velnovex.models.experiences.velnoVexSelectionExperience;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

public class ExperienceManager {

    private static final String LOG_TAG = "ExperienceManager";

    private static ExperienceManager instance;
    private Context context;
    /**
     * The managed list. ID clashes, duplicate names and alarm-index gaps are all checked against
     * it, and setExperiences updates its elements in place where it can.
     */
    private ArrayList<Experience> experiences = new ArrayList<>();
    /**
     * Stays null until experienceTypes() first runs. Its templates are never added to experiences.
     */
    private ArrayList<Experience> experienceTypes;
    /**
     * Manager-level change flag. Changes to individual experiences are tracked by each
     * experience's own flag, which isDirty() also checks.
     */
    private boolean isDirty;

    public void setDirty (boolean dirty) {
        isDirty = dirty;
    }

    /**
     * True when the manager flag is set or when any managed experience reports itself dirty. With
     * an empty list, only the manager flag counts.
     */
    public boolean isDirty () {
        if(isDirty) {
            return true;
        }
        for(Experience experience: experiences) {
            if(experience.isDirty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the single instance on the first call; later calls return that same object.
     */
    public static ExperienceManager sharedManager () {
        if (instance == null) {
            instance = new ExperienceManager();
        }
        return instance;
    }

    public void init (Context context) {
        this.context = context;

        // Saving the configuration to cache raises this action, and broadcastReceiver responds by
        // clearing the dirty flags.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.CONFIGURATION_SAVED_TO_CACHE"));
    }

    /**
     * Empties the managed list and marks it changed, so the empty state counts as unsaved.
     */
    public void reset () {
        isDirty = true;
        experiences.clear();
    }

    /**
     * Builds the catalogue of available types once, in a fixed order, using unmanaged instances.
     * Each instance still gets an ID and a deduplicated name from the managed list and sets
     * isDirty, and each needs context from init(). Later calls return the cached list, so changes
     * to the Constants flags after the first call have no effect.
     */
    public ArrayList<Experience> experienceTypes () {
        if (experienceTypes == null) {
            experienceTypes = new ArrayList<>();

            Experience experience;

            experience = createNewExperienceOfType(ExperienceType.ExperienceType_RiseNShine, false);
            experience.setName(context.getResources().getString(R.string.rise_n_shine_name));
            experienceTypes.add(experience);

            experience = createNewExperienceOfType(ExperienceType.ExperienceType_MusicSync, false);
            experience.setName(context.getResources().getString(R.string.music_sync_name));
            experienceTypes.add(experience);

            experience = createNewExperienceOfType(ExperienceType.ExperienceType_SceneScheduler, false);
            experience.setName(context.getResources().getString(R.string.scene_scheduler_name));
            experienceTypes.add(experience);

            experience = createNewExperienceOfType(ExperienceType.ExperienceType_Vacation, false);
            experience.setName(context.getResources().getString(R.string.vacation_name));
            experienceTypes.add(experience);

            experience = createNewExperienceOfType(ExperienceType.ExperienceType_Circadian, false);
            experience.setName(context.getResources().getString(R.string.circadian_name));
            experienceTypes.add(experience);

            experience = createNewExperienceOfType(ExperienceType.ExperienceType_Torch, false);
            experience.setName(context.getResources().getString(R.string.torch_name));
            experienceTypes.add(experience);

            experience = createNewExperienceOfType(ExperienceType.ExperienceType_Simon, false);
            experience.setName(context.getResources().getString(R.string.simon_name));
            experienceTypes.add(experience);

            experience = createNewExperienceOfType(ExperienceType.ExperienceType_NightLight, false);
            experience.setName(context.getResources().getString(R.string.nightlight_name));
            experienceTypes.add(experience);

            // Sunset and auto on/off are listed only when this flag is set, and Effects only when
            // the next flag is set.
            if(Constants.ENABLE_SUNSET_EXPERIENCE) {
                experience = createNewExperienceOfType(ExperienceType.ExperienceType_Sunset, false);
                experience.setName(context.getResources().getString(R.string.sunset_name));
                experienceTypes.add(experience);

                experience = createNewExperienceOfType(ExperienceType.ExperienceType_AutoOnoff, false);
                experience.setName(context.getResources().getString(R.string.auto_onoff_name));
                experienceTypes.add(experience);
            }

            if(Constants.ENABLE_EFFECT_EXPERIENCE) {
                experience = createNewExperienceOfType(ExperienceType.ExperienceType_Effects, false);
                experience.setName(context.getResources().getString(R.string.effects_name));
                experienceTypes.add(experience);
            }
        }
        return experienceTypes;
    }

    /**
     * Counts catalogue entries whose "seen" preference is still false. Example: with eight types
     * and three marked seen, the result is 5.
     */
    public int newExperienceCount() {
        int newCount = 0;
        for (Experience exp : experienceTypes()) {
            if(isExperienceTypeNew(exp)) {
                newCount++;
            }
        }
        return newCount;
    }

    public boolean isExperienceTypeNew(Experience exp) {
        // The preference key is the experience's class name followed by "_seen". Any instance of a
        // class therefore shares the flag that setExperienceTypeSeen writes.
        return !SharedPrefManager.sharedManager().getSharedDataBoolean(exp.getClassName()+"_seen");
    }
    public void setExperienceTypeSeen(Experience exp) {
        SharedPrefManager.sharedManager().setSharedData(exp.getClassName()+"_seen", true);
    }

    /**
     * Maps each type to its help-article address. A type with no case returns the empty string.
     */
    public String supportURLStringForExperienceType (ExperienceType experienceType) {
        String result = "";
        switch (experienceType) {
            case ExperienceType_RiseNShine:
                result = "https://support.example/hc/en-us/articles/201332764-Rise-Shine-";
                break;
            case ExperienceType_MusicSync:
                result = "https://support.example/hc/en-us/articles/201358400-Music-Sync";
                break;
            case ExperienceType_SceneScheduler:
                result = "https://support.example/hc/en-us/articles/203501710-Scene-Scheduler";
                break;
            case ExperienceType_Vacation:
                result = "https://support.example/hc/en-us/articles/203331994-Vacation-Mode";
                break;
            case ExperienceType_Circadian:
                result = "https://support.example/hc/en-us/articles/204729370-Circadian";
                break;
            case ExperienceType_Torch:
                result = "https://support.example/hc/en-us/articles/204729270-Torch";
                break;
            case ExperienceType_Simon:
                result = "https://support.example/hc/en-us/articles/204747940-Simon";
                break;
            case ExperienceType_NightLight:
                result = "https://support.example/hc/en-us/articles/207460107-Shake";
                break;
            case ExperienceType_Sunset:
                result = "https://support.example/hc/en-us/articles/201358400-Music-Sync";
                break;
            case ExperienceType_AutoOnoff:
                result = "https://support.example/hc/en-us/articles/201358400-Music-Sync";
                break;
            case ExperienceType_Effects:
                result = "https://support.example/hc/en-us/articles/201358400-Music-Sync";
                break;
        }
        return result;
    }

    /**
     * Merges an incoming list into the managed one by experience ID. A null argument changes
     * nothing. Only experiences that start with the app are switched, and only when their on state
     * flips, they appear, or they disappear.
     */
    public void setExperiences (ArrayList<Experience> experiencesArray) {
        if (experiencesArray != null) {
            ArrayList<Experience> turnOnExperiences = new ArrayList<Experience>();
            ArrayList<Experience> turnOffExperiences = new ArrayList<Experience>();
            // With existing experiences, matched objects are updated in place, so references held
            // elsewhere stay valid.
            if (experiences.size() > 0) {
                ArrayList<Experience> newExperiences = new ArrayList<Experience>();
                newExperiences.addAll(experiences);
                boolean found;
                for (Experience exp : experiences) {
                    for (Experience experience : experiencesArray) {
                        // A change from on to off queues the local experience to stop, and a
                        // change from off to on queues it to start. The queued object is the local
                        // one, which gets the incoming state in the next step.
                        if (exp.getExperienceID() == experience.getExperienceID()) {
                            if (exp.isOn() && !experience.isOn()) {
                                if (exp.startsWhenAppStarts() && exp.isOn()) {
                                    turnOffExperiences.add(exp);
                                }
                            }
                            else if (experience.isOn() && !exp.isOn()) {
                                if (exp.startsWhenAppStarts() && experience.isOn()) {
                                    turnOnExperiences.add(exp);
                                }
                            }

                            // Copies the incoming state by serialising it and loading it into the
                            // local object, rather than swapping in the incoming instance.
                            exp.fromDictionary(experience.toDictionary(false));
                        }
                    }
                }
                // Incoming experiences with no local ID match are appended, and queued to start if
                // they are on and start with the app.
                for (Experience experience : experiencesArray) {
                    found = false;

                    for (Experience exp : experiences) {
                        if (exp.getExperienceID() == experience.getExperienceID()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        newExperiences.add(experience);
                        if (experience.startsWhenAppStarts() && experience.isOn()) {
                            turnOnExperiences.add(experience);
                        }
                    }
                }
                // Local experiences missing from the incoming list are dropped, and stopped first
                // if they were running and start with the app.
                for (Experience exp : experiences) {
                    found = false;

                    for (Experience experience : experiencesArray) {
                        if (exp.getExperienceID() == experience.getExperienceID()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        if (exp.startsWhenAppStarts() && exp.isOn()) {
                            turnOffExperiences.add(exp);
                        }
                        newExperiences.remove(exp);
                    }
                }

                experiences.clear();
                experiences.addAll(newExperiences);
            }
            else {
                // First load: the incoming list is taken as is, and every entry that is on and
                // starts with the app is queued to start.
                experiences.clear();
                experiences.addAll(experiencesArray);
                for (Experience exp : experiences) {
                    if (exp.startsWhenAppStarts() && exp.isOn()) {
                        turnOnExperiences.add(exp);
                    }
                }
            }
            // Switching happens only after the managed list has been replaced, so the experiences
            // being started or stopped already reflect the merged state.
            switchOnExperiences(true, turnOnExperiences);
            switchOnExperiences(false, turnOffExperiences);
        }
    }

    private void switchOnExperiences (final boolean on, ArrayList<Experience> experiencesArray) {
        for (Experience exp : experiencesArray) {
            // Music sync experiences are never switched here. For the others, the outcome of
            // turnOn is ignored.
            if (exp.getExperienceType() != ExperienceType.ExperienceType_MusicSync) {
                exp.turnOn(on, new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, ErrorInfo error) {
                    }
                });
            }
        }
    }

    public String getNameWithDateForExperience (Experience experience) {
        return "";
    }

    /**
     * Treats the experience's component value as a bit mask. Example: components 0b0110 with a
     * component value of 0b0100 gives 0b0100 AND 0b0110 = 0b0100, so the result is true. A value
     * of 0b0001 gives 0, so the result is false.
     */
    public boolean experienceContains (Experience experience, ExperienceComponent experienceComponent) {
        return ((experience.getExperienceComponents() & experienceComponent.getValue()) == experienceComponent.getValue());
    }
    
    /**
     * Returns the view identifier for a component. Components without a case get the empty string.
     */
    public String cellIdentifierForExperienceComponent (ExperienceComponent experienceComponent) {
        String result = "";
        switch (experienceComponent){
            case ExperienceComponent_PlayPause:
                result = "playPauseCell";
                break;
            case ExperienceComponent_Brightness:
                result = "brightenssCell";
                break;
            case ExperienceComponent_VelnovexSelection:
                result = "playPauseCell";
                break;
            case ExperienceComponent_SetDate:
                result = "brightenssCell";
                break;
            case ExperienceComponent_SetTime:
                result = "setTimeCell";
                break;
            case ExperienceComponent_ThemeTypeSource:
                result = "sourceCell";
                break;
            case ExperienceComponent_MusicTypeSource:
                result = "musicSourceCell";
                break;
        }
        return result;
    }

    /**
     * Switches the experience, then marks the manager dirty and asks ConfigManager to save with a
     * null callback. The save is requested right after turnOn returns, not from turnOn's callback.
     */
    public void switchOnExperience (Experience experience, boolean isOn, final CompletionCallback completionCallback) {
        experience.turnOn(isOn, completionCallback);
        setDirty(true);
        ConfigManager.sharedManager().saveConfiguration(null);
    }

    public void addVelnovex (Velnovex velnovex, Group group) {
        addVelnovex(velnovex, group,null);
    }

    /**
     * For each running selection experience whose color settings include this bulb's node ID as a
     * "velnoVex" object, turns the bulb on by its MAC address. Each call waits on the semaphore
     * before the loop continues, so the calling thread blocks until every matching turnOn has
     * called back.
     */
    public void addVelnovex (final Velnovex velnovex, Group group, final CompletionCallback callback) {
        final Semaphore sem = new Semaphore(0);

        for (Experience experience : experiences) {
            if (experience.isOn() && experience instanceof velnoVexSelectionExperience) {
                velnoVexSelectionExperience exp = (velnoVexSelectionExperience) experience;
                for (ColorSetting setting : exp.getColorSettings()) {
                    if (setting.getObjectType().equalsIgnoreCase("velnoVex")) {
                        if (setting.getObjectId() == velnovex.getNodeId() && setting.isIncluded()) {
                            List<byte[]> macAddrList = new ArrayList<>();
                            macAddrList.add(velnovex.getMacAddress());
                            // Targets only the added bulb through a one-element MAC list, instead
                            // of restarting the whole experience.
                            experience.turnOn(true, macAddrList, false, new CompletionCallback() {
                                @Override
                                public void onCompletion(boolean success, ErrorInfo error) {
                                    sem.release();
                                }
                            });

                            // Wait until the bulb has been turned on before going on
                            try {
                                // Blocks until the completion callback releases the permit. The
                                // semaphore starts at zero, so each acquire pairs with exactly one
                                // release. An interruption is swallowed and the loop moves on.
                                sem.acquire();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

        // Reports success without checking the turnOn results.
        if(callback != null) {
            callback.onCompletion(true, null);
        }
    }

    /**
     * Anything that is not a group is cast to Velnovex, so other types throw ClassCastException.
     */
    public void removeLightSource (Object lightSource) {
        if (Util.IS_GROUP(lightSource)) {
            removeGroup((Group) lightSource);
        }
        else {
            removeVelnovex((Velnovex) lightSource);
        }
    }

    /**
     * Drops this bulb's color setting from every selection experience, whether or not the
     * experience is running, and marks the manager dirty.
     */
    public void removeVelnovex(Velnovex velnovex) {
        isDirty = true;
        for (Experience experience : experiences) {
            if (experience instanceof velnoVexSelectionExperience) {
                velnoVexSelectionExperience velnoVexSelectionExp = (velnoVexSelectionExperience) experience;
                velnoVexSelectionExp.getColorSettings().removeColorSettingForLightSource(velnovex);
            }
        }
    }

    /**
     * Same as removeVelnovex, but for a group's color setting.
     */
    public void removeGroup (Group group) {
        isDirty = true;
        for (Experience experience : experiences) {
            if (experience instanceof velnoVexSelectionExperience) {
                velnoVexSelectionExperience velnoVexSelectionExp = (velnoVexSelectionExperience) experience;
                velnoVexSelectionExp.getColorSettings().removeColorSettingForLightSource(group);
            }
        }
    }

    /**
     * Creates an experience of the given type. The steps are: assign an unused ID, make the name
     * unique, switch it off, initialise it, and add it to the managed list only when isManaged is
     * true. The manager is marked dirty even for unmanaged templates.
     */
    public Experience createNewExperienceOfType (ExperienceType experienceType, boolean isManaged) {
        isDirty = true;
        Experience experience = null;
        GroupManager.sharedManager().getGroups();

        switch (experienceType) {
            case ExperienceType_RiseNShine:
                experience = new RiseNShineExperience();
                break;
            case ExperienceType_MusicSync:
                experience = new MusicSyncExperience();
                break;
            case ExperienceType_SceneScheduler:
                experience = new SceneSchedulerExperience();
                break;
            case ExperienceType_Vacation:
                experience = new VacationExperience();
                break;
            case ExperienceType_Circadian:
                experience = new CircadianExperience();
                break;
            case ExperienceType_Torch:
                experience = new TorchExperience();
                break;
            case ExperienceType_Simon:
                experience = new SimonExperience();
                break;
            case ExperienceType_NightLight:
                experience = new NightlightExperience();
                break;
            case ExperienceType_Sunset:
                experience = new SunsetExperience();
                break;
            case ExperienceType_AutoOnoff:
                experience = new AutoOnOffExperience();
                break;
            case ExperienceType_Effects:
                experience = new EffectsExperience();
                break;
        }

        experience.setExperienceID(getExperienceID());

        // The name is compared against managed experiences. Since the new object is not yet in the
        // list when this runs, nothing is excluded through equals.
        experience.setName(getFirstAvailableNameForExperience(experience, experience.getName()));
        experience.setOn(false);

        // Runs after the ID, name and off state are set, so the type-specific setup sees them.
        experience.initializeExperience();

        if (isManaged) {
            experiences.add(experience);
        }

        Log.d(LOG_TAG, "Experience created; experience=" + experience);

        return experience;
    }

    /**
     * Returns the name unchanged when no other managed experience uses it. Otherwise it returns
     * the first free "base N" for N from 2 to 999. Example: with "Torch" and "Torch 2" taken,
     * asking for "Torch" gives "Torch 3" if the Util trims leave "Torch". If every N is taken, the
     * original name is returned.
     */
    public String getFirstAvailableNameForExperience(Experience experience, String name) {
        String newName = null;
        boolean foundOne = duplicateNameExistsForExperience(experience, name);

        if (foundOne) {
            // A null or empty name always counts as a duplicate, so it becomes "Experience 2" or
            // the next free number.
            String baseName = (name == null || name.length() == 0) ? "Experience" : name;

            // Strips trailing digits and spaces from the base, so "Torch 2" yields "Torch 3"
            // rather than "Torch 2 2".
            baseName = Util.trimWhiteSpaces(Util.trimNumbersAtEnd(baseName));

            for(int i=2; i <1000; i++) {
                newName = baseName + " "+i;
                if(!duplicateNameExistsForExperience(experience,newName)){
                    return newName;
                }
            }
        }
        newName = name;
        return newName;
    }

    /**
     * Reports true for a null or empty name. Otherwise it checks for another managed experience,
     * with the one being named excluded through equals, whose name matches exactly and
     * case-sensitively.
     */
    private boolean duplicateNameExistsForExperience(Experience experience, String name) {
        if (name == null || name.length() == 0) {
            return true;
        }
        for (Experience exp : experiences) {
            if (experience.equals(exp)) {
                continue;
            }
            if (exp.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the smallest value of 1 or more that is not in the list. The caller's list is sorted
     * in place.
     */
    public byte getFirstAvailableNumber (ArrayList<Byte> numbers) {
        byte result = 1;
        Collections.sort(numbers, new Comparator<Byte>() {
            @Override
            public int compare(Byte lhs, Byte rhs) {
                return lhs-rhs;
            }
        });
        // Example: for [1, 2, 4] the result moves from 1 to 2 to 3, then stops at 4 and returns 3.
        // An empty list returns 1. Duplicates such as [1, 1, 3] give 2.
        for (byte number : numbers) {
            if (result < number) {
                break;
            }
            result = (byte) (number + 1);
        }
        return result;
    }

    /**
     * Collects pattern indices from all alarm experiences and returns the lowest free one. The
     * alarm and action versions below work the same way on their own indices.
     */
    public byte getNextAvailablePatternIdx(){
        byte nextAvail;
        ArrayList<Byte> numbers = new ArrayList<>();
        for (Experience exp : experiences) {
            if(exp instanceof AlarmExperience){
                AlarmExperience alarmExperience = (AlarmExperience) exp;
                numbers.addAll(alarmExperience.getIdxPatterns());
            }

        }
        nextAvail = getFirstAvailableNumber(numbers);
        return nextAvail;
    }

    public byte getNextAvailableAlarmIdx(){
        byte nextAvail;
        ArrayList<Byte> numbers = new ArrayList<>();
        for (Experience exp : experiences) {
            if(exp instanceof AlarmExperience){
                AlarmExperience alarmExperience = (AlarmExperience) exp;
                numbers.addAll(alarmExperience.getIdxAlarms());
            }
        }
        nextAvail = getFirstAvailableNumber(numbers);
        return nextAvail;
    }
    public byte getNextAvailableActionIdx(){
        byte nextAvail;
        ArrayList<Byte> numbers = new ArrayList<>();
        for (Experience exp : experiences) {
            if(exp instanceof AlarmExperience){
                AlarmExperience alarmExperience = (AlarmExperience) exp;
                numbers.addAll(alarmExperience.getIdxActions());
            }
        }
        nextAvail = getFirstAvailableNumber(numbers);
        return nextAvail;
    }

    public int getExperienceID () {
        return getExperienceID(experiences);
    }

    /**
     * Draws random IDs from the SDK until one is not used in the given list, giving up after 10000
     * tries.
     */
    public int getExperienceID (ArrayList<Experience> experiencesArray){
        int groupID = generateGroupID();
        for(int i=0; i<10000; i++) {
            if (experienceIDExists(groupID, experiencesArray)) {
                groupID = generateGroupID();
            } else {
                break;
            }
        }
        return groupID;
	}

    /**
     * Passes the two elements of id to the SDK's random experience-ID generator.
     */
    private int generateGroupID () {
        Byte[] id = {0,0};
        return VelnovexSDK.VELNOVEX_ID_RANDOM_EXPERIENCE(id[0],id[1]);
    }

    private boolean experienceIDExists(int experienceID) {
        return experienceIDExists(experienceID, experiences);
    }

    private boolean experienceIDExists(int experienceID, ArrayList<Experience> experiencesArray) {
        for (Experience exp: experiencesArray){
            if(exp.getExperienceID() == experienceID){
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the live managed list, not a copy, so changes by callers affect the manager.
     */
    public ArrayList<Experience> getExperiencesForCurrentNetwork () {
        return experiences;
    }

    /**
     * True when any experience that is on is also marked to run in the background.
     */
    public boolean isBackgroundExperienceActive() {
        for(Experience experience: experiences) {
            if(experience.isOn() && experience.runsInBackground()) {
                return true;
            }
        }
        return false;
    }

    private int experiencesResetCount = 0;
    private int experiencesResetTotalCount = 0;
    /**
     * Created along with the instance, so it exists before init() registers it. On the cache-saved
     * action, it clears the manager flag and every managed experience's flag.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velnovex.action.CONFIGURATION_SAVED_TO_CACHE")) {
                isDirty = false;
                for(Experience experience: experiences) {
                    experience.setDirty(false);
                }
            }
        }
    };
}
