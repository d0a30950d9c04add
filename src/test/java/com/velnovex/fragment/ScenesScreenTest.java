/*
 * Runs the app through LitApp with two scenes, "Scene" (red, id 1) and "Blue" (blue, id 2), set on
 * the app's group before it starts. Tests reach screens through the left menu or showNextScreen
 * and wait with idle or short polling loops. They check the light's RGB or mode, or reload the
 * saved config from the cache to read what was saved. LitApp.close in tearDown ends each run, so
 * the next test starts a new app.
 */
package com.velnovex.fragment;

import static com.velnovex.LitApp.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velnovex.AccountTesting;
import com.velnovex.Constants;
import com.velnovex.LitApp;
import com.velnovex.R;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.SceneManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.models.ColorSetting;
import com.velnovex.models.ColorSettingCollection;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Scene;
import com.velnovex.models.experiences.Experience;
import com.velnovex.views.ColorPickerView;
import com.velnovex.views.ReorderExpandableListView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Scenes and themes from the app's screens, on a stand-in light in group "Living".
 */
@RunWith(RobolectricTestRunner.class)
public class ScenesScreenTest {
    private LitApp app;

    @Before
    public void setUp() throws Exception {
        app = new LitApp();
        // The scenes are handed to SceneManager before app.start(), so the app starts up with
        // them.
        ArrayList<Scene> scenes = new ArrayList<Scene>();
        scenes.add(scene("Scene", Color.RED, 1));
        scenes.add(scene("Blue", Color.BLUE, 2));
        SceneManager.sharedManager().setScenes(scenes);
        app.start();
    }

    @After
    public void tearDown() throws Exception {
        LitApp.close();
    }

    private Scene scene(String name, int color, int id) {
        Scene scene = new Scene();
        scene.setName(name);
        scene.setSceneID(id);
        ColorSettingCollection settings = new ColorSettingCollection();
        // Each scene holds one colour setting, for app.group, at full brightness (1f) in the given
        // colour.
        settings.setColorSettingForLightSource(app.group);
        settings.colorSettingForLightSource(app.group).setColor(color);
        settings.colorSettingForLightSource(app.group).setBrightness(1f);
        scene.setColorSettings(settings);
        return scene;
    }

    private Fragment screen() {
        return app.activity.getFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private ReorderExpandableListView openScenes() {
        app.activity.onLeftMenuClicked(Constants.LEFTMENU_SCENES);
        idle(1000);
        // Waits a second after the menu tap so the scenes fragment is in place before its list is
        // looked up.
        return (ReorderExpandableListView) app.activity.findViewById(R.id.scenes_listview);
    }

    private String title() {
        return ((TextView) app.activity.customNav.findViewById(R.id.acb_title)).getText().toString();
    }

    private void assertLight(int r, int g, int b) {
        // Compares only the first three entries of the light's colour (red, green, blue) and
        // leaves the rest out.
        assertArrayEquals(new int[]{r, g, b}, new int[]{app.light.color[0], app.light.color[1], app.light.color[2]});
    }

    private ArrayList<String> cachedSceneNames() {
        // Reloads the config from the cache, so the names reflect what was saved to disk rather
        // than what is held in memory.
        ConfigManager.sharedManager().loadConfigFromCache();
        ArrayList<String> names = new ArrayList<String>();
        for (Scene scene : SceneManager.sharedManager().getScenes())
            names.add(scene.getName());
        return names;
    }

    @Test
    public void tapAndSwipeRightApplyASceneAndSwipeLeftTurnsTheGroupsOn() {
        ReorderExpandableListView list = openScenes();
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Clicking the second row applies "Blue": the light turns blue and the title bar shows the
        // scene's name.
        list.performItemClick(list.getChildAt(1), 1, 0);
        idle(1000);
        assertLight(0, 0, 255);
        assertEquals("Blue", title());

        app.activity.onBackPressed();
        idle(1000);
        list = (ReorderExpandableListView) app.activity.findViewById(R.id.scenes_listview);
        // A right swipe (true) on row 0 applies the red "Scene".
        list.getCellSwipeListener().onCellSwiped(0, true);
        idle(1000);
        assertLight(255, 0, 0);
        // The light is turned off first, so the left swipe that follows is shown to switch the
        // group on.
        app.light.on = false;
        list.getCellSwipeListener().onCellSwiped(0, false);
        idle(1000);
        assertTrue(app.light.on);
    }

    @Test
    public void editModeRenamesReordersAndDeletesAndLeavingItSaves() {
        ReorderExpandableListView list = openScenes();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle(500);
        EditText name = (EditText) list.getChildAt(0).findViewById(R.id.edit_text);
        name.setText("Dawn");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
        ScenesFragment scenes = (ScenesFragment) screen();
        scenes.dragEnded(ExpandableListView.getPackedPositionForGroup(0), ExpandableListView.getPackedPositionForGroup(1));
        // Trace: the rename makes [Dawn, Blue], the drag of group 0 onto 1 makes [Blue, Dawn], and
        // deleting the first scene leaves [Dawn], which leaving edit mode saves.
        scenes.onGroupDelete(SceneManager.sharedManager().getScenes().get(0));
        app.activity.onBackPressed();
        idle(500);

        assertEquals("[Dawn]", cachedSceneNames().toString());
    }

    private SelectVelnovexFragment openFirstSceneAndItsGroup(ReorderExpandableListView list) {
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(1000);
        SelectVelnovexFragment details = (SelectVelnovexFragment) screen();
        // The details screen reuses the scenes_listview id for its list of groups; clicking its
        // first row selects the scene's setting for app.group.
        ExpandableListView lights = (ExpandableListView) details.getView().findViewById(R.id.scenes_listview);
        lights.performItemClick(lights.getChildAt(0), 0, 0);
        idle(500);
        return details;
    }

    @Test
    public void detailsChangeAGroupsColourAndInclusion() {
        ReorderExpandableListView list = openScenes();
        SelectVelnovexFragment details = openFirstSceneAndItsGroup(list);
        ((ColorPickerView) details.getView().findViewById(R.id.color_picker_view)).onColorChanged(Color.YELLOW, true);
        idle(1000);
        assertLight(255, 255, 0);
        app.activity.onBackPressed();
        idle(1000);
        // The yellow reaches the light at once but is checked in the cache only after going back,
        // since it is saved on leaving.
        assertEquals(Color.YELLOW, savedSetting().getColor());

        details = openFirstSceneAndItsGroup((ReorderExpandableListView) app.activity.findViewById(R.id.scenes_listview));
        View row = ((ExpandableListView) details.getView().findViewById(R.id.scenes_listview)).getChildAt(0);
        row.findViewById(R.id.color_swatch_layout).performClick();
        // Tapping the swatch and then the off label marks the group as not included, which is
        // saved on leaving.
        row.findViewById(R.id.off_txt).performClick();
        app.activity.onBackPressed();
        idle(1000);
        assertFalse(savedSetting().isIncluded());
    }

    private ColorSetting savedSetting() {
        ConfigManager.sharedManager().loadConfigFromCache();
        idle(500);
        return SceneManager.sharedManager().getScenes().get(0).getColorSettings().colorSettingForLightSource(app.group);
    }

    @Test
    public void snapshotFromGroupsIsANewSceneWithAFreeName() throws Exception {
        app.activity.onLeftMenuClicked(Constants.LEFTMENU_GROUPS);
        idle(1000);
        SceneManager.sharedManager().setHasNewScenes(false);
        app.activity.customNav.findViewById(R.id.acb_options_img).performClick();
        // Polls for at most 50 rounds of about 100 ms each (roughly five seconds) until the
        // snapshot raises the new-scenes flag.
        for (int i = 0; i < 50 && !SceneManager.sharedManager().isHasNewScenes(); i++) {
            Thread.sleep(100);
            idle(100);
        }
        idle(1000);

        // The snapshot is saved as "Scene 1", because "Scene" is already taken; it is appended
        // after the two existing scenes.
        assertEquals("[Scene, Blue, Scene 1]", cachedSceneNames().toString());
        assertEquals(3, openScenes().getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void sceneSchedulerPreviewsTheSceneAndRestoresTheLights() {
        // The group is made green first, so the test can show that the preview changes the light
        // and going back restores it.
        VelnovexMasterManager.sharedManager().applyColorWithBrightnessToLightsource(GroupManager.sharedManager().getGroups().get(0), Color.GREEN, 255);
        SelectSceneFragment select = new SelectSceneFragment();
        app.activity.showNextScreen(select);
        idle(1000);
        ListView list = (ListView) select.getView().findViewById(R.id.theme_groups_listview);
        // Selects the second row, "Blue"; the preview button then shows it on the light.
        list.performItemClick(list.getChildAt(1), 1, 0);
        select.getView().findViewById(R.id.preview_btn).performClick();
        idle(1000);
        assertLight(0, 0, 255);

        app.activity.onBackPressed();
        idle(1000);
        assertLight(0, 255, 0);
    }

    @Test
    public void themeListPreviewsAThemeOnTheLights() throws Exception {
        Experience sunrise = ExperienceManager.sharedManager().createNewExperienceOfType(ExperienceType.ExperienceType_RiseNShine, true);
        ExperienceEditFragment edit = new ExperienceEditFragment();
        edit.setExperience(sunrise);
        app.activity.showNextScreen(edit);
        idle(1000);
        ListView rows = (ListView) edit.getView().findViewById(R.id.listview);
        // Finds the theme row by its view id rather than by position and clicks it.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).getId() == R.id.row_experience_edit_theme_id)
                rows.performItemClick(rows.getChildAt(i), i, 0);
        idle(1000);
        ThemesFragment themes = (ThemesFragment) screen();
        ToggleButton preview = (ToggleButton) themes.getView().findViewById(R.id.preview_btn);
        // The toggle is set pressed before the click.
        preview.setPressed(true);
        preview.performClick();
        // Polls for at most about ten seconds until the light's mode reads "pattern".
        for (int i = 0; i < 100 && !"pattern".equals(app.light.mode); i++) {
            Thread.sleep(100);
            idle(100);
        }

        assertEquals("pattern", app.light.mode);
    }

    @Test
    public void colourWheelIsStillShownAfterTheAppIsPausedAndResumed() {
        Experience nightlight = ExperienceManager.sharedManager().createNewExperienceOfType(ExperienceType.ExperienceType_NightLight, true);
        ExperienceEditFragment edit = new ExperienceEditFragment();
        edit.setExperience(nightlight);
        app.activity.showNextScreen(edit);
        idle(1000);
        ListView rows = (ListView) edit.getView().findViewById(R.id.listview);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).getId() == R.id.row_experience_edit_color_id)
                rows.performItemClick(rows.getChildAt(i), i, 0);
        idle(1000);
        ColorPickerView picker = (ColorPickerView) screen().getView().findViewById(R.id.color_picker);
        assertTrue(picker.colorPickerLayout.isShown());

        // Pausing and resuming the activity must not hide the colour picker layout on the edit
        // screen.
        app.controller.pause().resume();
        idle(1000);
        assertTrue(picker.colorPickerLayout.isShown());
    }

    @Test
    public void theCameraIconWhileTheScenesAreStillLoadingFromTheCloudIsIgnored() throws Exception {
        AccountTesting.newUser("Ann");
        // After a new user signs in, resuming starts a cloud load, and the assertion checks that
        // loading is under way before the camera tap.
        app.controller.pause().resume();
        assertTrue(ConfigManager.sharedManager().loadingCloudData);
        app.activity.onLeftMenuClicked(Constants.LEFTMENU_SCENES);
        // Runs the fragment change at once, without idling, so the camera tap lands while the
        // cloud data is still loading.
        app.activity.getFragmentManager().executePendingTransactions();
        app.activity.customNav.findViewById(R.id.acb_options_img).performClick();
        // Polls for at most about five seconds until the cloud load is done.
        for (int i = 0; i < 50 && ConfigManager.sharedManager().loadingCloudData; i++) {
            Thread.sleep(100);
            idle(100);
        }
        idle(1000);
        AccountTesting.logOut();

        assertTrue(screen() instanceof ScenesFragment);
        // The tap is ignored: the scenes screen is still showing and its list still has an
        // adapter.
        assertNotNull(((ReorderExpandableListView) app.activity.findViewById(R.id.scenes_listview)).getExpandableListAdapter());
    }
}
