package com.velnovex.models.experiences;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.PatternManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Group;
import com.velnovex.models.Pattern;
import com.velnovex.models.PatternGroup;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Simon game experience that keeps a list of high scores per theme.
 */
public class SimonExperience extends velnoVexSelectionExperience
{
    private float brightness = 1.0f; // Value of how bright to make the scene
    private String theme = "Easy"; // The theme name used for the colors being used by the experience
    /**
     * The map is keyed by theme name. Each list holds at most MAX_HIGH_SCORES entries with "name"
     * and "score" keys, sorted by descending score.
     */
    private Map<String, List<Map<String, Object>>> scores = new HashMap<String, List<Map<String, Object>>>(); // A map storing the high score values and name of players
    private boolean hasLoadedTheme = false;
    /**
     * There is a single thread, so preview steps run strictly one after another in the order they
     * are queued.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(1);
    private boolean changingTheme = false;
    private static final int MAX_HIGH_SCORES = 10;

    /**
     * Constructor for Simon experience
     */
    public SimonExperience()
    {
        // Set default name
        setName(VelnovexApp.getAppContext().getResources().getString(R.string.simon_name));

        // Routes the field defaults through the setters so overriding setters also see them.
        setTheme(theme);
        setBrightness(brightness);
    }

    /**
     * Constructor for Simon which builds from a dictionary
     * @param dict map containing simon data
     */
    public SimonExperience(Dictionary dict)
    {
        this.fromDictionary(dict);
    }

    /**
     * Getter for simon experience brightness
     * @return Brightness
     */
    public float getBrightness() { return brightness; }

    /**
     * Setter for simon experience brightness
     * @param brightness Float value for how bright to make the scene
     */
    public void setBrightness(float brightness) { this.brightness = brightness; }

    /**
     * Getter for theme
     * @return theme name
     */
    public String getTheme() { return theme; }

    /**
     * Sets theme name
     * @param theme New theme name
     */
    public void setTheme(String theme) { this.theme = theme; }

    /**
     * Getter for high scores Map
     */
    public Map<String, List<Map<String, Object>>> getScores() { return scores; }

    /**
     * Setter for high score Map
     */
    public void setScores(Map<String, List<Map<String, Object>>> scores) { this.scores = scores; }

    /**
     * Getter for last name used for a high score
     */
    public String getScoreName() {
        // The cached name is shared across all Simon experiences and themes because it lives in
        // shared preferences.
        return SharedPrefManager.sharedManager().getSharedDataString("cached_score_name");
    }

    /**
     * Setter for last name used for a high score
     */
    public void setScoreName(String name) {
        // A null name keeps the previous cached name.
        if (name != null)
            SharedPrefManager.sharedManager().setSharedData("cached_score_name", name);
    }

    //Inherited getter for ENUM
    public ExperienceType getExperienceType() { return ExperienceType.ExperienceType_Simon; }

    //Inherited getter for class name
    public String getClassName() { return "SimonExperience"; }

    //Inherited getter for description
    public String getDescription() { return getTheme(); }

    //Inherited getter for type_description
    public String getTypeDescription() { return VelnovexApp.getAppContext().getResources().getString(R.string.simon_description); }

    //Inherited getter for groups only
    public boolean isGroupsOnly() { return true; }

    //inherited getter for icon
    public int getIconResourceID() { return R.drawable.simon_icon; }

    //Inherited getter for which components to show
    public int getExperienceComponents() { return super.getExperienceComponents() | ExperienceComponent.ExperienceComponent_ThemeTypeSource.getValue()
            | ExperienceComponent.ExperienceComponent_Brightness.getValue() | ExperienceComponent.ExperienceComponent_Scores.getValue()
            | ExperienceComponent.ExperienceComponent_PlayGame.getValue(); }

    @Override
    public boolean runsInBackground() { return false; }

    @Override
    public boolean turnOn(boolean on, List<byte[]> macAddrArray, boolean showDialog, CompletionCallback completion)
    {
        // Nothing is sent to the bulbs; the game itself runs in SimonFragment.
        if (!super.turnOn(on, macAddrArray, showDialog, completion))
            return false;
        if (completion != null)
            completion.onCompletion(true, null);
        return true;
    }

    /**
     * Checks if the theme was previously loaded, if not loads it.
     * @param completionCallback Completion handler
     * @return true if the theme was already loaded
     */
    public boolean checkHasLoadedTheme(final CompletionCallback completionCallback)
    {
        if (hasLoadedTheme == false)
        {
            // The completion is called only on this path. When true is returned, the caller must
            // go on without waiting.
            ExperienceUtils.loadColorArrayForTheme(theme, PatternGroup.PatternGroupSimon, getGroups(), getColorSettings(), this, new CompletionCallback() {
                @Override
                public void onCompletion(boolean success, ErrorInfo errorInfo)
                {
                    // Clearing changingTheme releases any preview task that is waiting for the
                    // theme load.
                    changingTheme = false;
                    hasLoadedTheme = true;

                    if (completionCallback != null)
                        completionCallback.onCompletion(success, errorInfo);
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Start preview when component is set to show.
     */
    @Override
    public void startPreview()
    {
        super.startPreview();

        if (executorService != null && executorService.isShutdown() == false)
        {
            // Cancels the previous cycle so only one preview loop sends commands at a time.
            executorService.shutdownNow();
        }
        executorService = Executors.newFixedThreadPool(1);
        final ExecutorService currentExecutor = executorService;

        // While a theme is loading, this task holds the only thread, so the colour steps queued
        // below wait until the load finishes.
        if (changingTheme)
        {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    while (changingTheme == true)
                    {
                        try {

                            Thread.sleep(100);
                        }
                        catch (Exception ex) { }
                    }
                }
            });
        }

        Pattern pattern = PatternManager.sharedManager().patternForPatternName(getTheme(), PatternGroup.PatternGroupSimon);
        // Each colour scheme is shown for about one second. For example, a pattern with 4 schemes
        // cycles roughly every 4 seconds.
        for (int i = 0; i < pattern.getColorSchemes().size(); i++)
        {
            final int index = i;

            executorService.execute(new Runnable() {
                @Override
                public void run() {

                    ArrayList<Integer> groupIDs = new ArrayList<Integer>();
                    ArrayList<byte[]> cmds = new ArrayList<byte[]>();

                    for (Group group : getGroups())
                    {
                        groupIDs.add(group.getiLumiGroupID());

                        // One command is added per group, so groupIDs and cmds always stay the
                        // same length and in matching order.
                        cmds.add(VelnovexPacking.removeAPICommonHeader(VelnovexPacking.setPredefineColor(index)));
                    }

                    VelnovexSDK.sharedManager().setMultiPackedGroupCmd(groupIDs, cmds);

                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex){ }

                }
            });
        }

        // Repeat the cycle
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Restarting replaces this executor with a new one, so stopPreview() always
                // reaches the loop that is running.
                synchronized (SimonExperience.this)
                {
                    if (currentExecutor.isShutdown())
                        return;
                    startPreview();
                }
            }
        });
    }

    /**
     * Stop preview when component is changing or hiding.
     */
    @Override
    public void stopPreview()
    {
        // shutdownNow interrupts the sleeping task and drops the queued steps, which ends the
        // loop.
        synchronized (this)
        {
            if (executorService != null)
                executorService.shutdownNow();
        }

        super.stopPreview();
    }

    /**
     * Sets brightness and theme when user changes values
     * @param component Component being changed
     * @param value value associated with the component
     */
    @Override
    public void experienceDidChangeComponent(ExperienceComponent component, Object value)
    {
        super.experienceDidChangeComponent(component, value);

        if (component == ExperienceComponent.ExperienceComponent_ThemeTypeSource)
        {
            // Set before the load starts so that a preview started meanwhile waits for the new
            // colours.
            changingTheme = true;
            setTheme((String)value);

            ExperienceUtils.loadColorArrayForTheme(theme, PatternGroup.PatternGroupSimon, getGroups(), getColorSettings(), this, new CompletionCallback() {
                @Override
                public void onCompletion(boolean success, ErrorInfo errorInfo) {
                    changingTheme = false;
                }
            });
        }
        else if (component == ExperienceComponent.ExperienceComponent_Brightness)
        {
            // For this component the value must be a Float.
            setBrightness((Float)value);
        }
    }


    /**
     * @param score The score to check
     * @return  boolean indicating if the specified score is a high score
     */
    public boolean isScoreHigh(int score)
    {
        List<Map<String, Object>> scores;
        // A missing theme gets an empty list stored as a side effect.
        if (getScores().containsKey(getTheme()))
        {
            scores = getScores().get(getTheme());
        }
        else
        {
            scores = new ArrayList<Map<String, Object>>();
            getScores().put(getTheme(), scores);
        }

        // Fewer than MAX_HIGH_SCORES entries means any score qualifies. A full list needs a score
        // strictly greater than at least one entry, so a tie with the lowest does not qualify.
        if (scores.size() >= MAX_HIGH_SCORES)
        {
            for (Map<String, Object> scoreValue : scores)
            {
                // Stored scores must be Integers. JSON numbers that fit in an int load as Integer.
                int aScore = (Integer)scoreValue.get("score");

                if (score > aScore)
                    return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    /**
     *  Adds high score to collection and sorts items, then stores it locally.
     * @param score Score for a user.
     * @param name Name for the user.
     */
    public void addHighScore(int score, String name)
    {
        setScoreName(name);

        Map<String, Object> aScore = new HashMap<String, Object>();

        aScore.put("name", name);
        aScore.put("score", score);

        List<Map<String, Object>> scores;
        if (getScores().containsKey(getTheme()))
        {
            scores = getScores().get(getTheme());
        }
        else
        {
            scores = new ArrayList<Map<String, Object>>();
            getScores().put(getTheme(), scores);
        }

        // The list can grow by only one entry per call, so removing the last entry after sorting
        // keeps it at MAX_HIGH_SCORES.
        scores.add(aScore);

        // Sort by descending score
        Collections.sort(scores, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int aScore = (Integer)a.get("score");
                int bScore = (Integer)b.get("score");

                if (aScore > bScore)
                    return -1;
                else if (bScore > aScore)
                    return 1;
                else
                    return 0;
            }
        });

        // Remove last score if too many scores
        if (scores.size() > MAX_HIGH_SCORES)
            scores.remove(scores.size()-1);

        setDirty(true);

        // Trigger a local save
        ConfigManager.sharedManager().saveConfiguration(null);
    }


    /**
     * Converts experience to a Dictionary
     * @param local Passed on to the base class conversion.
     * @return Dictionary that has the experience stored.
     */
    public Dictionary toDictionary(boolean local)
    {
        Dictionary dict = super.toDictionary(local);

        dict.put("brightness", getBrightness());
        // JSONObject converts the nested lists and maps so the scores survive a save and reload.
        dict.put("scores", new JSONObject(getScores()));

        return dict;
    }

    /**
     * Initializes simon from Dictionary
     * @param dict Dictionary that contains values for the experience
     */
    @Override
    public void fromDictionary(Dictionary dict)
    {
        super.fromDictionary(dict);

        this.brightness = dict.getFloat("brightness");

        try {
            ObjectMapper objectMapper = new ObjectMapper();

            TypeFactory factory = objectMapper.getTypeFactory();
            // Inner lists hold untyped maps. Numbers in them come back as Integer when they fit in
            // an int.
            MapType mapType = factory.constructMapType(HashMap.class, String.class, List.class);

            this.scores = objectMapper.readValue(new StringReader(dict.getJSONObject("scores").toString()), mapType);
        } catch (Exception ex)
        {
            // If parsing fails, the scores already held are kept.
            ex.printStackTrace();
        }

        if (this.scores == null)
            this.scores = new HashMap<String, List<Map<String, Object>>>();

    }

    @Override
    public boolean isListItemOn()
    {
        // A click on the list item never leaves the game marked on.
        setOn(false); // Turn everything off if clicked
        return false;
    }
}
