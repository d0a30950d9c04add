/*
 * Opens the Settings screen inside MainActivity with QA mode on, then taps each settings row in
 * turn and checks what it does. Depending on the row, the check is the started intent, a toast, a
 * dialog or a change in shared data. setUp grants permissions, marks first run done and sets the
 * static QA flag before the activity is built, and tearDown resets that flag. Every row tap goes
 * through tapRow, which turns group positions into flat list positions.
 */
package com.velnovex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.activity.FirmwareUpdateActivity;
import com.velnovex.activity.MainActivity;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.models.Group;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings (left menu 7), hosted in MainActivity: each row, tapped in the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsFragmentTest {
    /**
     * Built fresh for each test in setUp.
     */
    private MainActivity activity;
    /**
     * The settings list, fetched after the fragment has had a second of looper time to lay itself
     * out.
     */
    private ExpandableListView list;

    @Before
    public void setUp() {
        // Granting these up front keeps permission requests from interrupting the flow at startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        SharedPrefManager.sharedManager().setSharedData(Constants.FIRST_RUN_DONE_PREF, true);
        // a QA build shows the two QA rows
        Constants.SHOW_QA_MODE_EXTRA = true;
        // The QA flag must be set before this line, because the rows are built while the activity
        // and its fragment are being set up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onLeftMenuClicked(Constants.LEFTMENU_SETTINGS);
        // Runs posted and delayed tasks for one second of looper time so the list exists and is
        // laid out before it is looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        list = (ExpandableListView) activity.findViewById(R.id.settings_menu_listview);
    }

    @After
    public void tearDown() {
        // SHOW_QA_MODE_EXTRA is static, so it is put back here to keep QA rows out of later tests.
        Constants.SHOW_QA_MODE_EXTRA = false;
    }

    /** Taps a group row; the blank header comes first in the list. */
    private void tapRow(int groupPosition) {
        // With one header, group 2 sits at flat position 3; this holds only while no group above
        // it is expanded.
        int flat = groupPosition + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(flat), flat, list.getItemIdAtPosition(flat));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachRowDoesItsJob() {
        // header, six rows and footer are all laid out
        assertEquals(8, list.getChildCount());
        // The first and last children are different views, so header and footer are both present.
        assertNotSame(list.getChildAt(0), list.getChildAt(7));
        assertEquals(activity.getString(R.string.settings_menu_store), ((TextView) list.getChildAt(1).findViewById(R.id.title_text)).getText());
        assertTrue(((TextView) activity.findViewById(R.id.version)).getText().toString().startsWith("Version 2.4.1 ("));

        tapRow(0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://www.velnovex.co/order", store.getDataString());

        // Row 1 expands rather than acts, and its three children then take flat positions 3, 4 and
        // 5, after the header and groups 0 and 1.
        tapRow(1);
        assertTrue(list.isGroupExpanded(1));
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        // The share is wrapped in a chooser, so the real SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://www.velnovex.co!"));
        list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));
        assertEquals("Add Facebook Support", ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getChildAt(5), 5, list.getItemIdAtPosition(5));
        assertEquals("Add Twitter Support", ShadowToast.getTextOfLatestToast());
        // Tapping row 1 again collapses it, so tapRow's plain offset is valid again for rows 2 to
        // 5.
        tapRow(1);

        tapRow(2);
        assertEquals(FirmwareUpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Setting this tutorial flag to true first means it reading false afterwards proves that
        // row 3 cleared it.
        SharedPrefManager.sharedManager().setSharedData(String.valueOf(R.drawable.tut_groups_side_menu), true);
        tapRow(3);
        assertFalse(SharedPrefManager.sharedManager().getSharedDataBoolean(String.valueOf(R.drawable.tut_groups_side_menu)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // One group is seeded so that an empty list afterwards shows that row 4 cleared the
        // groups.
        ArrayList<Group> groups = new ArrayList<Group>();
        groups.add(new Group());
        GroupManager.sharedManager().setGroups(groups);
        tapRow(4);
        assertTrue(GroupManager.sharedManager().getGroups().isEmpty());

        // The backend flag is saved so the test can check that Cancel left it as it was.
        boolean prod = SharedPrefManager.sharedManager().getSharedDataBoolean("ProdBackend");
        tapRow(5);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Continue switches the backend and ends the process; Cancel keeps it
        confirm.findViewById(R.id.basedialog_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(prod, SharedPrefManager.sharedManager().getSharedDataBoolean("ProdBackend"));
    }
}
