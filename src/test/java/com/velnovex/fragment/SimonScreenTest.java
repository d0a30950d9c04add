/*
 * Tests the Simon game screen and its high-score screen against a StandInLight, using the tab
 * shadows so that score tabs are real views. play() opens the game for a theme, watchSequence()
 * runs the looper and wall-clock time until the button accepts input while recording each colour
 * the light flashed, and touch() and tap() press a slice of the round button. Tests combine these
 * to answer right or wrong, to pause, and to check that scores are saved through ConfigManager's
 * cache and shown one tab per theme.
 */
package com.velnovex.fragment;

import static com.velnovex.LitApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velnovex.LitApp;
import com.velnovex.R;
import com.velnovex.activity.MainActivity;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.experiences.SimonExperience;
import com.velnovex.sdk.StandInLight;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.views.SimonButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Simon game from the Simon experience's Play and Scores rows, on a stand-in light.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRealTabHost.class, ShadowRealTabHost.ShadowRealTabSpec.class})
public class SimonScreenTest {
    private LitApp app;
    private StandInLight light;
    private MainActivity activity;
    private SimonExperience experience;
    private View screen;

    @Before
    public void setUp() throws Exception {
        // LitApp gives the light and the activity, and its static close in tearDown ends them
        // after each test.
        app = new LitApp().start();
        light = app.light;
        activity = app.activity;
        experience = (SimonExperience) ExperienceManager.sharedManager().createNewExperienceOfType(ExperienceType.ExperienceType_Simon, true);
    }

    @After
    public void tearDown() throws Exception {
        LitApp.close();
    }

    private void play(String theme) {
        // The theme must be set before the fragment is shown, since it decides the number of
        // slices and colours.
        experience.setTheme(theme);
        SimonFragment simon = new SimonFragment();
        simon.setExperience(experience);
        activity.showNextScreen(simon);
        idle(100);
        // Kept so the helpers below can find views on whichever game screen was opened last.
        screen = simon.getView();
    }

    /**
     * Lets the game run (its steps sleep on their own thread) until the button takes answers,
     * and returns the colours the light showed meanwhile.
     */
    private List<Integer> watchSequence() throws InterruptedException {
        List<Integer> shown = new ArrayList<Integer>();
        boolean wasOn = false;
        SimonButton button = (SimonButton) screen.findViewById(R.id.simon_button);
        // Runs at most 300 rounds of idling plus a 100 ms real sleep, because the game sleeps on
        // its own thread; it stops once the button is enabled and fully opaque, which means it is
        // the player's turn.
        for (int i = 0; i < 300 && !(button.isEnabled() && button.getAlpha() == 1f); i++) {
            idle(100);
            Thread.sleep(100);
            // The light counts as lit only when it is on and in index mode, and a colour is
            // recorded on each off-to-on change, so a colour shown twice in a row is counted twice
            // as long as the light goes off between.
            boolean lit = light.on && "index".equals(light.mode);
            if (lit && !wasOn)
                shown.add(light.colorIndex);
            wasOn = lit;
        }
        return shown;
    }

    private void tap(int index, int slices) {
        touch(index, slices);
        idle(100);
    }

    /** A tap on the button with nothing run after it yet. */
    private void touch(int index, int slices) {
        SimonButton button = (SimonButton) screen.findViewById(R.id.simon_button);
        // Slice 0 starts at 150 degrees for three slices and at 180 otherwise, each slice covers
        // 360/slices, and half a slice is added to aim at its middle; with 4 slices, index 1 gives
        // 180 + 90 + 45 = 315 degrees.
        double angle = Math.toRadians((slices == 3 ? 150 : 180) + 360 / slices * index + 180 / slices);
        // The point lies a quarter of the width and height from the centre, halfway out along the
        // radius.
        float x = (float) (button.getWidth() / 2 + button.getWidth() / 4 * Math.cos(angle));
        float y = (float) (button.getHeight() / 2 + button.getHeight() / 4 * Math.sin(angle));
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp, so this is a plain tap with no hold.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void eachThemeShowsItsColoursOnTheLightAndTheButton() throws Exception {
        // Thresholds for Easy, Medium and Hard in that order, matched by index with themes.
        int[] slices = {3, 4, 6};
        String[] themes = {"Easy", "Medium", "Hard"};
        for (int t = 0; t < themes.length; t++) {
            play(themes[t]);
            List<Integer> shown = watchSequence();
            assertEquals(1, shown.size());
            // Round 1 flashes a single colour, and its index must be one of the theme's slices.
            assertTrue(shown.get(0) < slices[t]);
            assertTrue(text(R.id.simon_score_label).startsWith("Round 1"));
            // Going back leaves the game so the next theme starts on a fresh screen.
            activity.onBackPressed();
            idle(500);
        }
    }

    @Test
    public void rightAnswersGrowTheSequenceAndAWrongOneSavesTheScore() throws Exception {
        play("Easy");
        List<Integer> shown = watchSequence();
        tap(shown.get(0), 3);
        List<Integer> next = watchSequence();
        assertEquals(2, next.size());
        // A correct answer keeps the earlier colours and adds one, so the first colour comes back
        // at the head of the round.
        assertEquals(shown.get(0), next.get(0));

        tap(next.get(0), 3);
        // (x + 1) % 3 is always a different slice from x, so this second answer is always wrong.
        tap((next.get(1) + 1) % 3, 3);
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) findEditText(dialog.getWindow().getDecorView())).setText("Ann");
        dialog.findViewById(R.id.basedialog_ok).performClick();
        idle(500);

        assertEquals("Ann", experience.getScores().get("Easy").get(0).get("name"));
        // The score is 2, for the two colours of the round the player lost.
        assertEquals(2, experience.getScores().get("Easy").get(0).get("score"));
        // Clearing in memory and then loading from the cache shows the score was saved, not just
        // kept in memory.
        experience.getScores().clear();
        ConfigManager.sharedManager().loadConfigFromCache();
        assertEquals(2, experience.getScores().get("Easy").get(0).get("score"));
    }

    @Test
    public void pauseInThePlayersTurnAndResumeGoesOn() throws Exception {
        play("Easy");
        List<Integer> shown = watchSequence();
        View pause = screen.findViewById(R.id.simon_pause_button);
        // Paused during the player's turn, after the sequence has been shown.
        pause.performClick();
        idle(500);
        assertEquals("Resume", text(R.id.simon_pause_button));
        View label = screen.findViewById(R.id.simon_pause_label);
        assertTrue(label.getVisibility() == View.VISIBLE && label.getAlpha() == 1f);

        pause.performClick();
        idle(500);
        assertEquals("Pause", text(R.id.simon_pause_button));
        // After resuming, the earlier right answer still moves the game on to a round of two.
        tap(shown.get(0), 3);
        assertEquals(2, watchSequence().size());
        pause.performClick();
        idle(500);
        assertTrue(label.getVisibility() == View.VISIBLE && label.getAlpha() == 1f);
    }

    @Test
    public void pauseWhileTheNextRoundFadesInAndResumePlaysThatRound() throws Exception {
        play("Easy");
        List<Integer> shown = watchSequence();
        View pause = screen.findViewById(R.id.simon_pause_button);
        // touch() runs nothing afterwards, so the pause lands while the next round is still fading
        // in.
        touch(shown.get(0), 3);
        pause.performClick();
        idle(1000);
        pause.performClick();
        List<Integer> next = watchSequence();
        assertEquals(2, next.size());
        tap(next.get(0), 3);
        tap(next.get(1), 3);
        // Both answers in the resumed round are accepted, which shows that round played as normal.
        assertEquals(3, watchSequence().size());
    }

    @Test
    public void scoresShowPerThemeAndClearingIsSaved() throws Exception {
        experience.setTheme("Hard");
        // Both scores go under Hard, the theme set just above.
        experience.addHighScore(5, "Bo");
        experience.addHighScore(9, "Cy");
        ScoresFragment scores = new ScoresFragment();
        scores.setExperience(experience);
        activity.showNextScreen(scores);
        idle(500);
        TabHost tabs = (TabHost) scores.getView().findViewById(android.R.id.tabhost);
        // One tab for each of the three themes, even though only Hard holds scores.
        assertEquals(3, tabs.getTabWidget().getChildCount());
        tabs.setCurrentTabByTag("Hard");
        ListView list = (ListView) tabs.getCurrentView();
        assertEquals(2, list.getAdapter().getCount());

        scores.getView().findViewById(R.id.scores_clear_button).performClick();
        idle(500);
        // Clearing asks for confirmation, and the cache reload afterwards checks that the cleared
        // list was saved.
        ShadowDialog.getLatestDialog().findViewById(R.id.basedialog_ok).performClick();
        idle(500);
        ConfigManager.sharedManager().loadConfigFromCache();
        assertTrue(experience.getScores().isEmpty());
    }

    @Test
    public void leavingTheScoresAndComingBackKeepsOneTabPerTheme() throws Exception {
        ScoresFragment scores = new ScoresFragment();
        scores.setExperience(experience);
        activity.showNextScreen(scores);
        idle(500);
        // Cycles the activity through stop and restart, so the fragment rebuilds its view and tabs
        // are added again.
        app.controller.pause().stop().restart().start().resume();
        idle(500);
        TabHost tabs = (TabHost) scores.getView().findViewById(android.R.id.tabhost);
        // Three tabs after coming back means the tabs were rebuilt, not added a second time.
        assertEquals(3, tabs.getTabWidget().getChildCount());
    }

    // Depth-first search that returns the first EditText under view, or null if there is none.
    private static View findEditText(View view) {
        if (view instanceof EditText)
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
