/*
 * Drives the experience screens of MainActivity against a StandInLight running in the same
 * process. setUp resets ExperienceManager, gives the SDK and the light the same network key,
 * commissions the light into a group and registers one matching group with one bulb. It then
 * builds MainActivity, calls retrieveIlumis and waits until the light reports a connection. Tests
 * move between fragments with onLeftMenuClicked and onBackPressed and read the current one through
 * screen(). They see what reached the light through nextAlarmTime and what was saved through
 * isDirty and the experience list. The light and the command queues run on their own threads, so
 * every check polls through waitFor, and tearDown removes all lights so no light is left for the
 * next test.
 */
package com.velnovex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.activity.MainActivity;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.experiences.AlarmExperience;
import com.velnovex.models.experiences.Experience;
import com.velnovex.sdk.StandInLight;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.views.ReorderExpandableListView;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The experience screens from the main screen, against a stand-in light.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperiencesScreenTest {
    /**
     * The SDK gets this key and the light is commissioned with it; setUp only reaches a connection
     * because the two match.
     */
    private static final int KEY = 0x2A001234;
    /**
     * Used both to commission the light and as the Group model's id, so the app's group and the
     * light agree.
     */
    private static final int GROUP = 0xA001;

    private StandInLight light;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The app may only reach the light with the Bluetooth permissions granted and the shadow
        // adapter enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ExperienceManager.sharedManager().reset();
        SharedPrefManager.sharedManager().setSharedData(Constants.FIRST_RUN_DONE_PREF, true);
        VelnovexSDK.sharedManager().setNetworkKey(KEY);
        light = new StandInLight("C0:FF:EE:00:00:01");
        // The node id given here is the one set on the Velnovex bulb below, and its MAC address is
        // the light's, so the model points at this light.
        light.commission(KEY, 0x101, GROUP);
        StandInLight.bringIntoRange(light);

        Group group = new Group();
        group.velnoVexGroupID = GROUP;
        group.setName("Lounge");
        Velnovex bulb = new Velnovex();
        bulb.setName("Lamp");
        bulb.setNodeId(0x101);
        bulb.setMacAddress(light.macAddress);
        group.addVelnovex(0, bulb);
        ArrayList<Group> groups = new ArrayList<Group>();
        groups.add(group);
        GroupManager.sharedManager().setGroups(groups);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VelnovexSDK.sharedManager().retrieveIlumis();
        // setUp fails if the light has not connected within waitFor's limit.
        assertTrue(waitFor(() -> light.isConnected()));
    }

    @After
    public void tearDown() {
        StandInLight.removeAll();
    }

    /**
     * The click is delivered while the button reports itself as pressed, as with a real touch.
     */
    private void press(ToggleButton button) {
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    /**
     * Lets the app and the light run until the condition holds, at most 5 s, in real time too
     * since the light and the command queues run on their own threads.
     */
    private boolean waitFor(BooleanSupplier condition) {
        // Each of the up to 500 rounds advances the main looper by 10 ms and sleeps 10 ms, so the
        // limit is 5 s of looper time and at least 5 s of real time; the final check is returned
        // for callers to assert.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }

    private Fragment screen() {
        // The fragment currently in the main content container.
        return activity.getFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private Experience addFirstTemplate() {
        activity.onLeftMenuClicked(Constants.LEFTMENU_EXPERIENCES);
        // With no experiences yet, the experiences menu opens the add screen.
        assertTrue(waitFor(() -> screen() instanceof ExperiencesAddFragment));

        ListView templates = (ListView) screen().getView().findViewById(R.id.newexperience_groups_listview);
        templates.performItemClick(templates.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> screen() instanceof ExperienceEditFragment));
        // Clicking the first template creates an experience and opens its editor; the new
        // experience is the first of the current network.
        return ExperienceManager.sharedManager().getExperiencesForCurrentNetwork().get(0);
    }

    @Test
    public void emptyListOpensAddItsHelpPageAddsAndTheSwitchSetsAndClearsTheAlarm() {
        activity.onLeftMenuClicked(Constants.LEFTMENU_EXPERIENCES);
        assertTrue(waitFor(() -> screen() instanceof ExperiencesAddFragment));
        ListView templates = (ListView) screen().getView().findViewById(R.id.newexperience_groups_listview);
        // The help icon of the first template opens its details page, which loads a bundled HTML
        // asset.
        templates.getChildAt(0).findViewById(R.id.experience_help_icon).performClick();
        assertTrue(waitFor(() -> screen() instanceof ExperienceAddDetailsFragment));
        WebView page = (WebView) screen().getView().findViewById(R.id.experience_details_webview);
        assertEquals("file:///android_asset/RiseNShineExperience.html", shadowOf(page).getLastLoadedUrl());
        // The options image in the action bar adds the experience being viewed and opens its
        // editor.
        activity.findViewById(R.id.acb_options_img).performClick();
        assertTrue(waitFor(() -> screen() instanceof ExperienceEditFragment));
        Experience experience = ExperienceManager.sharedManager().getExperiencesForCurrentNetwork().get(0);

        ToggleButton onOff = (ToggleButton) activity.findViewById(R.id.acb_options_switch);
        press(onOff);
        // Switching on programs an alarm on the light, and switching off clears it, which
        // nextAlarmTime shows as 0.
        assertTrue(waitFor(() -> light.nextAlarmTime() > 0));
        assertTrue(experience.isOn());

        press(onOff);
        assertTrue(waitFor(() -> light.nextAlarmTime() == 0));
        assertFalse(experience.isOn());
    }

    @Test
    public void timeEditedWhileOnReachesTheLightAndIsSaved() {
        Experience experience = addFirstTemplate();
        press((ToggleButton) activity.findViewById(R.id.acb_options_switch));
        assertTrue(waitFor(() -> light.nextAlarmTime() > 0));
        long before = light.nextAlarmTime();

        ListView rows = (ListView) screen().getView().findViewById(R.id.listview);
        TimePicker picker = null;
        // Scans the rows in order until the first one that has a time picker.
        for (int i = 0; picker == null; i++) {
            picker = (TimePicker) rows.getChildAt(i).findViewById(R.id.timePicker);
        }
        picker.setHour(((AlarmExperience) experience).getStartDate().getHourOfDay() + 3);
        // Going back from the editor saves the change and sends it to the light.
        activity.onBackPressed();

        // The alarm must move by 3 hours, in seconds. The modulo covers an alarm that moves to a
        // day earlier: a raw difference of -75600 becomes (-75600 + 86400) % 86400 = 10800.
        assertTrue(waitFor(() -> (light.nextAlarmTime() - before + 86400) % 86400 == 3 * 3600));
        assertTrue(screen() instanceof ExperiencesFragment);
        // Not dirty means the edit was saved.
        assertFalse(ExperienceManager.sharedManager().isDirty());
    }

    @Test
    public void swipedOnAndDeletedWhileOnIsSwitchedOffAndRemoved() {
        Experience experience = addFirstTemplate();
        activity.onBackPressed();
        assertTrue(waitFor(() -> screen() instanceof ExperiencesFragment));
        ExperiencesFragment list = (ExperiencesFragment) screen();

        // Swiping row 0 on programs the alarm, and deleting the experience while on must clear it
        // as well as remove it.
        list.onCellSwiped(0, true);
        assertTrue(waitFor(() -> light.nextAlarmTime() > 0));
        list.onGroupDelete(experience);
        assertTrue(waitFor(() -> light.nextAlarmTime() == 0 && ExperienceManager.sharedManager().getExperiencesForCurrentNetwork().isEmpty()));
        assertFalse(experience.isOn());
    }

    @Test
    public void aNameTypedInTheEditorAloneIsSaved() {
        Experience experience = addFirstTemplate();
        String type = experience.getExperienceType().name();
        // Type and hour are taken before the edit, so the check after reloading shows that
        // renaming left them unchanged.
        int hour = ((AlarmExperience) experience).getStartDate().getHourOfDay();
        activity.onBackPressed();
        // Waiting until the first save finishes keeps it from mixing with the rename.
        assertTrue(waitFor(() -> screen() instanceof ExperiencesFragment && !ExperienceManager.sharedManager().isDirty()));
        ReorderExpandableListView list = (ReorderExpandableListView) screen().getView().findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> screen() instanceof ExperienceEditFragment));

        ListView rows = (ListView) screen().getView().findViewById(R.id.listview);
        EditText name = null;
        for (int i = 0; name == null; i++) {
            name = (EditText) rows.getChildAt(i).findViewById(R.id.name_edit_txt);
        }
        name.setText("Bedtime");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        activity.onBackPressed();
        assertTrue(waitFor(() -> screen() instanceof ExperiencesFragment));

        // the app started again on its saved state
        ExperienceManager.sharedManager().reset();
        // Reloading the config from the cache repopulates the experiences, so the assertions read
        // the saved state, not the objects in memory.
        ConfigManager.sharedManager().loadConfigFromCache();
        Experience saved = ExperienceManager.sharedManager().getExperiencesForCurrentNetwork().get(0);
        assertEquals("Bedtime", saved.getName());
        assertEquals(type, saved.getExperienceType().name());
        assertEquals(hour, ((AlarmExperience) saved).getStartDate().getHourOfDay());
    }

    @Test
    public void editModeRenamesAndReordersAndLeavingItSaves() {
        ExperienceManager manager = ExperienceManager.sharedManager();
        // Experiences created directly on the manager, so the experiences menu opens the list
        // rather than the add screen.
        Experience first = manager.createNewExperienceOfType(ExperienceType.ExperienceType_RiseNShine, true);
        Experience second = manager.createNewExperienceOfType(ExperienceType.ExperienceType_Circadian, true);
        activity.onLeftMenuClicked(Constants.LEFTMENU_EXPERIENCES);
        assertTrue(waitFor(() -> screen() instanceof ExperiencesFragment));
        ReorderExpandableListView list = (ReorderExpandableListView) screen().getView().findViewById(R.id.listview);

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // Lets the work posted on entering edit mode run before the row's edit field is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        EditText name = (EditText) list.getChildAt(0).findViewById(R.id.edit_text);
        name.setText("Wake");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((ExperiencesFragment) screen()).dragEnded(ExpandableListView.getPackedPositionForGroup(0), ExpandableListView.getPackedPositionForGroup(1));
        activity.onBackPressed();

        assertTrue(waitFor(() -> !manager.isDirty()));
        assertTrue(screen() instanceof ExperiencesFragment);
        assertEquals("Wake", first.getName());
        // Dragging group 0 to group 1 puts second before first, and leaving edit mode saves both
        // the new name and the new order.
        assertEquals(Arrays.asList(second, first), manager.getExperiencesForCurrentNetwork());
    }
}
