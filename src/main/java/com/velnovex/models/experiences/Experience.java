/*
 * Base model for a lighting experience: it holds an ID, name, class name, theme, an on/off state
 * and flags for errors, unsaved edits, previews and pending bulb updates. Descriptive hooks such
 * as description, icon, required firmware and groups return neutral defaults here: empty strings,
 * zero, false or empty lists. Editing runs through experienceDidChangeComponent, which marks the
 * experience dirty and may flag the bulbs. experienceFinishedEditing then re-sends via turnOn when
 * the bulbs are flagged and the experience is on. The turnOn overloads set the state first and
 * roll it back if a bulb's firmware is too old, offering an update dialog. Dictionaries restore
 * experiences through createFromMap, and setProperty/getProperty map keys to accessors by
 * reflection.
 */
package com.velnovex.models.experiences;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.activity.FirmwareUpdateActivity;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.VelnovexSerialization;
import com.velnovex.models.ListItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Experience extends ListItem implements VelnovexSerialization
{
    private static final String LOG_TAG = "Experience";
    /**
     * Stays 0 until set; fromDictionary also falls back to 0 when the key is missing.
     */
    private int experienceID = 0;
    private String name;
    private String className;
    private String theme;
    private boolean isOn;

    public static final int FAILED_ALARMS_ERROR_CODE = 200;
    public static final int FAILED_UPDATING_ALARMS_ERROR_CODE = 201;

    public static final String FAILED_EXPERIENCE_KEY = "failed_experience";
    public static final String FAILED_MAC_ADDRESSES_ARRAY_KEY = "failed_mac_addresses";

    private boolean hasErrors = false;

    /**
     * Raised by experienceDidChangeComponent; in this class it is cleared only through setDirty.
     */
    private boolean isDirty;
    private boolean isPreviewRunning;
    /**
     * Raised when a changed component needs a bulb update, and cleared whenever setOn actually
     * changes the state or a finishing re-send completes.
     */
    private boolean bulbsNeedUpdate = false;

    public Experience()
    {
        super();
    }

    public Experience(Dictionary dictionary)
    {
        super();
        // Loads fields straight from the map; see fromDictionary for which keys are read.
        fromDictionary(dictionary);
    }

    /**
     * @return the experienceID
     */
    public int getExperienceID()
    {
        return experienceID;
    }

    /**
     * @param experienceID the experienceID to set
     */
    public void setExperienceID(int experienceID)
    {
        this.experienceID = experienceID;
    }

    public ExperienceType getExperienceType()
    {
        // The base reports Unknown, so a map written by toDictionary from a base instance can only
        // be restored by createFromMap through its className.
        return ExperienceType.ExperienceType_Unknown;
    }

    public boolean isOn()
    {
        return isOn;
    }

    public void setOn(boolean isOn)
    {
        // True only when the new value differs from the current one, so repeating the same value
        // neither logs nor clears the update flag. Example: isOn true, setOn(false) gives !true ==
        // false, which is true, so the flag is cleared and isOn becomes false.
        if(!isOn() == isOn) {
            Log.d("MSYNC", "setOn: " + isOn);
            setBulbsNeedUpdate(false);
            this.isOn = isOn;
        }
    }

    public boolean getHasErrors()
    {
        return hasErrors;
    }

    public void setHasErrors(boolean hasErrors)
    {
        this.hasErrors = hasErrors;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the className
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * @param className the className to set
     */
    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getTheme()
    {
        return theme;
    }

    public void setTheme(String theme)
    {
        this.theme = theme;
    }

    public String getTypeDescription()
    {
        return "";
    }

    public boolean isGroupsOnly()
    {
        return false;
    }

    public String getDescription()
    {
        return "";
    }

    public String getSubDescription()
    {
        return "";
    }

    public int getIconResourceID()
    {
        return 0;
    }

    public int getExperienceComponents()
    {
        return 0;
    }

    public boolean runsInBackground()
    {
        return false;
    }

    public boolean startsWhenAppStarts()
    {
        return false;
    }

    /**
     * With the default 0, the firmware check fails only for a bulb whose version number is below
     * zero.
     */
    public int getRequiredFirmwareVersion()
    {
        return 0;
    }

    public ArrayList<Group> getGroups()
    {
        // A new empty list on every call, so callers may modify it freely.
        ArrayList<Group> groups = new ArrayList<Group>();
        return groups;
    }

    public ArrayList<Velnovex> getIlumis()
    {
        ArrayList<Velnovex> ilumis = new ArrayList<Velnovex>();
        return ilumis;
    }

    public boolean isDirty()
    {
        return isDirty;
    }

    public void setDirty(boolean isDirty)
    {
        this.isDirty = isDirty;
    }

    public boolean isPreviewRunning()
    {
        return isPreviewRunning;
    }

    public void setPreviewRunning(boolean isPreviewRunning)
    {
        this.isPreviewRunning = isPreviewRunning;
    }

    public boolean isBulbsNeedUpdate()
    {
        return bulbsNeedUpdate;
    }

    public void setBulbsNeedUpdate(boolean bulbsNeedUpdate)
    {
        this.bulbsNeedUpdate = bulbsNeedUpdate;
    }

    public void initializeExperience()
    {
    }

    public void experienceBeganEditing()
    {
    }

    public void experienceFinishedEditing()
    {
        // The flag is cleared in the callback, whether or not the re-send succeeded.
        if(isBulbsNeedUpdate() && isOn()) {
            turnOn(true, new CompletionCallback() {
                @Override
                public void onCompletion(boolean success, ErrorInfo error) {
                    Experience.this.setBulbsNeedUpdate(false);
                }
            });
        }
    }

    public void experienceDidChangeComponent(ExperienceComponent component, Object newValue)
    {
        setDirty(true);
        if(ExperienceComponent.needsBulbUpdateOnChange(component)) {
            setBulbsNeedUpdate(true);
        }
        // For the theme component, newValue must be a String or the cast throws
        // ClassCastException.
        if (component == ExperienceComponent.ExperienceComponent_ThemeTypeSource) {
            // Theme has changed
            setTheme((String) newValue);
        }
    }

    public void cleanUpExperience()
    {
    }

    /**
     * Walks the MACs in order and stops at the first known bulb whose version is below
     * getRequiredFirmwareVersion. MACs with no matching bulb are skipped, so an empty list or
     * all-unknown MACs yields true, while a null list throws NullPointerException.
     */
    private boolean isFirmwareUpToDateDorMacAddrArray(List<byte[]> macAddrArray)
    {
        boolean isUpToDate = true;
        for (byte[] mac : macAddrArray) {
            Velnovex bulb = GroupManager.sharedManager().getVelnoVexByMacAddress(mac);
            if (bulb != null && getRequiredFirmwareVersion() > bulb.getVersionNumber()) {
                // Offer a firmware update
                Resources resources_ = VelnovexApp.getAppContext().getResources();
                String message = String.format(resources_.getString(R.string.update_firmware_for_experience_msg), bulb.getName());
                VelnovexDialog.showChoiceDialog(R.id.Dialog_New_Firmware_Message,
                        resources_.getString(R.string.new_firmware_update),
                        message,
                        resources_.getString(R.string.label_yes),
                        resources_.getString(R.string.label_no),
                        new VelnovexDialog.DialogResultCallback() {
                            @Override
                            public void dialogFinishedWithResult(int result) {
                                // A result of 1 opens FirmwareUpdateActivity from the main
                                // activity; any other result just closes the dialog.
                                if (result == 1) {
                                    Intent intent = new Intent(VelnovexApp.getAppContext(), FirmwareUpdateActivity.class);
                                    // FLAG_ACTIVITY_NO_USER_ACTION keeps the paused activity from
                                    // receiving onUserLeaveHint for this launch.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                    VelnovexApp.getMainActivity().startActivity(intent);
                                }
                            }
                        }
                );
                isUpToDate = false;
                // Only one dialog is shown per call, even if several bulbs are out of date.
                break;
            }
        }
        return isUpToDate;
    }

    /**
     * Base form: records the state and always returns true without calling the completion.
     */
    public boolean turnOn(boolean isTurningOn, CompletionCallback completion)
    {
        setOn(isTurningOn);
        return true;
    }

    public boolean turnOn(boolean isTurningOn, List<byte[]> macAddrArray, CompletionCallback completion)
    {
        boolean isSuccess = false;
        // The state is set before the check so a failure can revert it. Turning off skips the
        // firmware check, and the completion is called only on failure, with false and a null
        // error. Example: turning on with required version 5 and a bulb at 3 shows the dialog,
        // sets on to false, calls back (false, null) and returns false.
        setOn(isTurningOn);


        if (!isTurningOn || isFirmwareUpToDateDorMacAddrArray(macAddrArray)) {
            isSuccess = true;
        } else {
            setOn(false);
            if (completion != null) {
                completion.onCompletion(false, null);
            }
        }
        return isSuccess;
    }

    /**
     * Same flow as the three-argument form, but firmware is checked only when checkFirmware is true.
     */
    public boolean turnOn(boolean isTurningOn, List<byte[]> macAddrArray, boolean checkFirmware, CompletionCallback completion)
    {
        boolean isSuccess = false;
        setOn(isTurningOn);


        if (!isTurningOn || !checkFirmware || isFirmwareUpToDateDorMacAddrArray(macAddrArray)) {
            isSuccess = true;
        } else {
            // Reverting mirrors the three-argument form, so the caller sees the experience off
            // after a refused update.
            setOn(false);
            if (completion != null) {
                completion.onCompletion(false, null);
            }
        }
        return isSuccess;
    }

    public void startPreview()
    {
        // Only the first start saves, so a repeated startPreview keeps the state captured before
        // any preview began.
        if (!VelnovexMasterManager.sharedManager().hasSavedState()) {
            VelnovexMasterManager.sharedManager().saveState();
        }
    }

    public void stopPreview()
    {
        // Restores without checking hasSavedState and leaves isPreviewRunning unchanged.
        VelnovexMasterManager.sharedManager().restoreState();
    }

    public String errorMessageForFailedMacs(List<byte[]> macAddresses)
    {
        return "";

    }

    public List<String> errorButtonTitles()
    {
        return null;
    }

    @Override
    public long getListId()
    {
        // The ID comes from the name's hash: two experiences with equal names share an ID, and a
        // null name throws NullPointerException.
        return getName().hashCode();
    }

    @Override
    public String getListTitle()
    {
        return getName();
    }

    @Override
    public void setListTitle(String title)
    {
        setName(title);
    }

    @Override
    public boolean isListItemOn()
    {
        return isOn;
    }

    @Override
    public Dictionary toDictionary(boolean useReferences)
    {
        Dictionary dict = new Dictionary();
        // useReferences is ignored. description, isGroupsOnly, experienceType and
        // experienceComponents come from overridable getters and are written for readers, but
        // fromDictionary does not read them back.
        dict.put("experienceID", getExperienceID());
        dict.put("name", getName());
        dict.put("className", getClassName());
        dict.put("description", getDescription());
        dict.put("theme", getTheme());
        dict.put("isGroupsOnly", isGroupsOnly());
        dict.put("experienceType", getExperienceType().getValue());
        dict.put("experienceComponents", getExperienceComponents());
        dict.put("isOn", isOn());
        dict.put("hasErrors", getHasErrors());

        return dict;
    }

    @Override
    public void fromDictionary(Dictionary dictionary)
    {
        // Only experienceID has an explicit default. For the other keys, what a missing value
        // yields depends on Dictionary's getters, and theme goes through setTheme.
        experienceID = dictionary.getInt("experienceID", 0);
        name = dictionary.getString("name");
        className = dictionary.getString("className");
        setTheme(dictionary.getString("theme"));
        isOn = dictionary.getBoolean("isOn");
        hasErrors = dictionary.getBoolean("hasErrors");
    }

    public static Experience createFromMap(Dictionary map)
    {
        Experience experience = null;
        ExperienceType type = ExperienceType.get(map.getInt("experienceType"));
        if (ExperienceType.isExperienceTypeSupported(type)) {
            String className = map.getString("className", null);
            // An Unknown type with no className returns null. An Unknown type with a className
            // still goes on to the reflection path.
            if (type == ExperienceType.ExperienceType_Unknown) {
                Log.e(LOG_TAG, "Found Unknown Experience type!");
                if (className == null) {
                    Log.e(LOG_TAG, "Class name not specified either!");
                    return experience;
                }
            }
            // A non-empty className takes precedence over the type. An empty or null name falls
            // through to the switch.
            if (className != null && !className.isEmpty()) {
                try {
                    // className is resolved inside this package, so "VacationExperience" loads
                    // com.velnovex.models.experiences.VacationExperience. The class needs an
                    // accessible no-argument constructor.
                    Class theClass = Class.forName("com.velnovex.models.experiences." + className);
                    // Needs the no-argument constructor; fromDictionary then fills the base
                    // fields. Each of the three caught exceptions is printed and leaves the result
                    // null.
                    experience = (Experience) theClass.newInstance();
                    if (experience != null)
                        experience.fromDictionary(map);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                // Any supported type not listed here leaves the result null.
                switch (type) {
                    case ExperienceType_Vacation:
                        experience = new VacationExperience(map);
                        break;
                    case ExperienceType_RiseNShine:
                        experience = new RiseNShineExperience(map);
                        break;
                    case ExperienceType_SceneScheduler:
                        experience = new SceneSchedulerExperience(map);
                        break;
                    case ExperienceType_MusicSync:
                        experience = new MusicSyncExperience(map);
                        break;
                }
            }
        }
        return experience;
    }

    public void setProperty(String key, Object value)
    {
        Method setMethod = null;
        try {
            // Capitalises the first letter: "theme" becomes "Theme", so the setter sought is
            // setTheme. An empty key makes substring throw, and the catch swallows it.
            String methodExt = "" + key.substring(0, 1).toUpperCase() + key.substring(1);
            // Setters take one argument, so look them up by name and arity
            for (Method candidate : getClass().getMethods()) {
                // getMethods covers public and inherited methods in no guaranteed order, so with
                // overloaded one-argument setters the first match found is used. A value of the
                // wrong type makes invoke throw, and that is ignored silently.
                if (candidate.getName().equals("set" + methodExt) && candidate.getParameterTypes().length == 1) {
                    setMethod = candidate;
                    break;
                }
            }
            if (setMethod != null) {
                setMethod.invoke(this, value);
            }

        } catch (Exception ex) {
        }
    }

    public Object getProperty(String key)
    {
        Object returnVal = null;
        Method getMethod;
        try {
            String methodExt = "" + key.substring(0, 1).toUpperCase() + key.substring(1);
            // getMethod throws NoSuchMethodException when the getter is absent, so the catch below
            // does the is-prefix lookup. Example: "on" has no getOn and resolves to isOn.
            getMethod = getClass().getMethod("get" + methodExt);
            if (getMethod != null) {
                returnVal = getMethod.invoke(this);
            } else {
                getMethod = getClass().getMethod("is" + methodExt);
                if (getMethod != null) {
                    returnVal = getMethod.invoke(this);
                }
            }

        } catch (Exception ex) {
            // No "get" accessor; fall back to the "is" form
            try {
                String methodExt = "" + key.substring(0, 1).toUpperCase() + key.substring(1);
                // If neither a get nor an is accessor exists, or the accessor itself throws, null
                // is returned.
                getMethod = getClass().getMethod("is" + methodExt);
                if (getMethod != null) {
                    returnVal = getMethod.invoke(this);
                }
            } catch (Exception ex2) {
            }
        }
        return returnVal;
    }
}
