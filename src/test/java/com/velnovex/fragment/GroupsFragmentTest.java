/*
 * Drives the groups screen of a running app through real touch events, item clicks and the color
 * wheel, then asserts on the connected light and the group and scene managers. The activity,
 * light, bulb, group and the idle helpers come from StartedWithALight. The finger helpers build
 * MotionEvents in view or list coordinates, swipe strokes across a row, pickOnTheWheel opens the
 * picker and taps its ring at an angle, and rename commits a header's name through the editor
 * action. Most steps are followed by idle() or idleUntil so that work posted to the main thread
 * has run before the next assertion.
 */
package com.velnovex.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.velnovex.R;
import com.velnovex.adapter.ReorderExpandableListViewAdapter;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.SceneManager;
import com.velnovex.manager.SwatchManager;
import com.velnovex.models.Group;
import com.velnovex.views.ReorderExpandableListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GroupsFragmentTest extends StartedWithALight {
    private ReorderExpandableListView list;

    @Before
    public void findList() {
        // Runs after the base class's own setup, so the activity already shows the groups list;
        // tests that leave and come back to the screen look it up again.
        list = (ReorderExpandableListView) activity.findViewById(R.id.expandableListView);
    }

    /**
     * Sends a single event whose down time and event time are both now, at coordinates local to
     * the view, with no meta state.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The adapter stores its ViewHolder as the row view's tag, so the visible child at this
     * position gives direct access to its buttons and its header EditText.
     */
    private ReorderExpandableListViewAdapter.ViewHolder row(int position) {
        return (ReorderExpandableListViewAdapter.ViewHolder) list.getChildAt(position).getTag();
    }

    /** A finger on the list, at list coordinates; the list reads screen ones too. */
    private void touchList(int action, float x, float y) {
        // Screen offset of the list: the event is created at screen coordinates, so its raw
        // position is on screen, then shifted back so getX and getY are list-local.
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
        event.offsetLocation(-at[0], -at[1]);
        list.dispatchTouchEvent(event);
    }

    /** Drags a finger across the list from its middle at the row's height. */
    private void swipe(int position, float dx) {
        View cell = list.getChildAt(position);
        // The touch starts at the horizontal middle of the list and at the vertical centre of the
        // row, measured from the list's top.
        float x = list.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        touchList(MotionEvent.ACTION_DOWN, x, y);
        // Moves in two steps, half the distance and then the whole of it. With a width of 720 and
        // dx of -360, the finger goes from x 360 to 180 and then to 0 before lifting.
        touchList(MotionEvent.ACTION_MOVE, x + dx / 2, y);
        touchList(MotionEvent.ACTION_MOVE, x + dx, y);
        touchList(MotionEvent.ACTION_UP, x + dx, y);
        idle();
    }

    /** Opens the wheel and touches its ring at the angle given (0 is red, at its right edge). */
    private void pickOnTheWheel(double angle) {
        activity.findViewById(R.id.addColor).performClick();
        idle();
        ColorPicker wheel = (ColorPicker) activity.findViewById(R.id.picker);
        // The ring's radius is the wheel's centre offset less the pointer halo's radius, so the
        // touch lands on the ring rather than outside it.
        float radius = wheel.mTranslationOffset - wheel.mColorPointerHaloRadius;
        // The centre is at (mTranslationOffset, mTranslationOffset) and screen y grows downward:
        // angle 0 touches the right edge (red), and Math.PI / 2 touches the bottom of the ring.
        float x = wheel.mTranslationOffset + (float) (radius * Math.cos(angle)), y = wheel.mTranslationOffset + (float) (radius * Math.sin(angle));
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private void rename(int position, String name) {
        EditText edit = row(position).headerEditText;
        edit.setText(name);
        // The name is only committed through the DONE editor action, so setText alone would leave
        // the group unchanged.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void aTappedGroupTakesTheColourPickedOnTheWheel() throws Exception {
        assertTrue(light.isConnected());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        View panel = activity.findViewById(R.id.color_picker_view);
        assertEquals(View.VISIBLE, panel.getVisibility());

        pickOnTheWheel(0);
        // A red pick shows up in the light as {255, 0, 0, 0, 255}; the fifth entry is the one
        // compared with the brightness bar below.
        assertArrayEquals(new int[]{255, 0, 0, 0, 255}, light.color);

        // the light's own row: a touch in the middle of the brightness bar halves it
        ((ReorderExpandableListViewAdapter.ViewHolder) list.getChildAt(0).getTag()).arrowBtn.performClick();
        // Expanding the first group makes its light's row child 1, which is clicked next.
        idle();
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();
        assertTrue(bulb.isSelected());
        SeekBar brightness = (SeekBar) activity.findViewById(R.id.brightness_seekbar);
        touch(brightness, MotionEvent.ACTION_DOWN, brightness.getWidth() / 2f, brightness.getHeight() / 2f);
        touch(brightness, MotionEvent.ACTION_UP, brightness.getWidth() / 2f, brightness.getHeight() / 2f);
        // The new brightness reaches the light asynchronously, so the test waits until the light's
        // fifth entry equals the bar's progress.
        idleUntil(() -> light.color[4] == brightness.getProgress());
        assertEquals(brightness.getProgress(), light.color[4]);
        // A touch at the bar's middle should leave the brightness near half of 255, so any value
        // between 100 and 155 passes.
        assertTrue(light.color[4] > 100 && light.color[4] < 155);
    }

    @Test
    public void swipingAGroupLeftTurnsItsLightOffAndRightOn() {
        // A negative distance is a left stroke of half the list width, which turns the light off;
        // the positive one after it turns the light back on.
        swipe(0, -list.getWidth() / 2f);
        assertFalse(light.on);
        swipe(0, list.getWidth() / 2f);
        assertTrue(light.on);
    }

    @Test
    public void inEditModeGroupsAreAddedAndNamedUniquelyAndALightThatDoesNotAnswerIsRemovedAnyway() {
        // A long click on the first row puts the list in edit mode, where the options icon adds a
        // group instead of taking a snapshot.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        activity.findViewById(R.id.acb_options_img).performClick();
        idle();
        assertEquals(2, GroupManager.sharedManager().getGroups().size());
        Group added = GroupManager.sharedManager().getGroups().get(1);
        rename(1, "Living room");
        // The new group is named "Living room 1", not the exact text typed, since names must be
        // unique among the groups.
        assertEquals("Living room 1", added.getName());
        rename(0, " ");
        // A blank name does not stick: the first group reads "Group" afterwards.
        assertEquals("Group", group.getName());

        row(0).arrowBtn.performClick();
        idle();
        // The light is switched off before the deletion, so the removal runs against a light that
        // does not respond.
        light.switchOff();
        row(1).deleteBtn.performClick();
        idle();
        row(1).rightTextView.performClick();
        idle();
        answer(true);
        // After the first answer the light is still in the group; it is gone only after the two
        // further answers.
        assertEquals(1, group.getiLumiArray().size());
        answer(false);
        answer(true);
        assertTrue(group.getiLumiArray().isEmpty());
    }

    @Test
    public void theCameraTakesASnapshotAndAFailedOneLeavesNoProgressUp() throws Exception {
        int scenes = SceneManager.sharedManager().getScenes().size();
        SceneManager.sharedManager().setHasNewScenes(false);
        activity.findViewById(R.id.acb_options_img).performClick();
        // Outside edit mode the options icon takes a snapshot, which adds a scene and raises the
        // new-scenes flag. The flag was cleared just before, so waiting on it shows that the
        // snapshot has finished.
        idleUntil(() -> SceneManager.sharedManager().isHasNewScenes());
        assertEquals(scenes + 1, SceneManager.sharedManager().getScenes().size());
        assertTrue(SceneManager.sharedManager().isHasNewScenes());

        VelnovexDialog.showProgressDialog(R.id.Dialog_Snapshot_Progress, R.string.scene_snapshot_title, R.string.scene_snapshot_description);
        idle();
        GroupsFragment groups = (GroupsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_content);
        // A null completion stands for a snapshot that failed: the progress dialog must close and
        // a message dialog take its place.
        groups.onSceneCompletion(null);
        idle();
        assertFalse(VelnovexDialog.isDialogVisible(R.id.Dialog_Snapshot_Progress));
        assertTrue(VelnovexDialog.isDialogVisible(R.id.Dialog_Snapshot_Message));
    }

    @Test
    public void backOnGroupsFromAnotherScreenTheRowsStillAnswerTaps() {
        activity.onLeftMenuClicked(7);
        idle();
        activity.onBackPressed();
        idle();
        // Looked up again because going back rebuilds the groups view, and the list found in
        // findList is no longer shown.
        list = (ReorderExpandableListView) activity.findViewById(R.id.expandableListView);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        assertTrue(group.isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.color_picker_view).getVisibility());
    }

    @Test
    public void aDefaultColourSetOnAGroupIsStoredInItsLight() {
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        pickOnTheWheel(0);
        activity.findViewById(R.id.set_default_text).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        // The default colour is stored only once the dialog's OK is pressed, and it has the same
        // five values as the red pick.
        assertArrayEquals(new int[]{255, 0, 0, 0, 255}, light.defaultColor);
    }

    @Test
    public void aColourSavedAsASwatchIsRemovedAfterALongPress() {
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        // A quarter turn touches the bottom of the ring; the colour found there is saved as the
        // swatch stored as "8000FF".
        pickOnTheWheel(Math.PI / 2);
        LinearLayout strip = (LinearLayout) activity.findViewById(R.id.swatch_container);
        int swatches = strip.getChildCount();
        activity.findViewById(R.id.addColor).performClick();
        idle();
        assertEquals(swatches + 1, strip.getChildCount());
        assertTrue(SwatchManager.sharedManager().getSwatchesAsStringArray().contains("8000FF"));

        View violet = strip.getChildAt(swatches);
        // The long press readies the swatch, and the click after it removes both the view and the
        // stored entry.
        violet.performLongClick();
        violet.performClick();
        idle();
        assertEquals(swatches, strip.getChildCount());
        assertFalse(SwatchManager.sharedManager().getSwatchesAsStringArray().contains("8000FF"));
    }

    @Test
    public void aSwatchStoredWithAHashIsRemovedAfterALongPress() {
        SwatchManager.sharedManager().setSwatches(new ArrayList<String>(Arrays.asList("#8000FF")));
        // The cloud-loaded broadcast makes the screen rebuild its swatch strip from SwatchManager,
        // so the stored "#8000FF" shows as the strip's only swatch.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ConfigManager.ACTION_LOADED_FROM_CLOUD));
        idle();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        LinearLayout strip = (LinearLayout) activity.findViewById(R.id.swatch_container);
        assertEquals(1, strip.getChildCount());

        View violet = strip.getChildAt(0);
        violet.performLongClick();
        violet.performClick();
        idle();
        assertEquals(0, strip.getChildCount());
        // Removal still finds the entry stored with its leading hash, so the stored list ends up
        // empty.
        assertTrue(SwatchManager.sharedManager().getSwatches().isEmpty());
    }

    @Test
    public void aLightMovedToAnotherGroupTakesItsIdAndIsSavedOrMovesBackWithAnAlertWhenItDoesNotAnswer() throws Exception {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        activity.findViewById(R.id.acb_options_img).performClick();
        idle();
        Group other = GroupManager.sharedManager().getGroups().get(1);
        // Expanding group 0 puts its light at row 1 and the added group's header at row 2, which
        // is expanded next.
        row(0).arrowBtn.performClick();
        idle();
        Thread.sleep(850);
        row(2).arrowBtn.performClick();
        idle();

        // the list view ends a drag of the light's row (group 0, child 0) dropped on the next group's header
        GroupsFragment groups = (GroupsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_content);
        // Packed positions as the list view reports them: child 0 of group 0 dropped on the header
        // of group 1.
        groups.dragEnded(ExpandableListView.getPackedPositionForChild(0, 0), ExpandableListView.getPackedPositionForGroup(1));
        // The move is finished once the light carries the other group's id and the change-ID
        // progress dialog is gone.
        idleUntil(() -> light.groupIds.contains(other.getiLumiGroupID()) && !VelnovexDialog.isDialogVisible(R.id.Dialog_Groups_Change_ID_Progress));
        assertEquals(Arrays.asList(other.getiLumiGroupID()), light.groupIds);
        assertSame(other, GroupManager.sharedManager().getVelnoVexByMacAddress(light.macAddress).getParentGroup());

        // and back onto the first group's header, with the light off
        light.switchOff();
        // The light now sits at child 0 of group 1. With it switched off the move back fails: the
        // alert is shown and the light stays in the other group.
        groups.dragEnded(ExpandableListView.getPackedPositionForChild(1, 0), ExpandableListView.getPackedPositionForGroup(0));
        idleUntil(() -> VelnovexDialog.isDialogVisible(R.id.Dialog_Groups_Change_ID_Message));
        assertTrue(VelnovexDialog.isDialogVisible(R.id.Dialog_Groups_Change_ID_Message));
        assertEquals(1, other.getiLumiArray().size());
        assertTrue(group.getiLumiArray().isEmpty());

        // leaving edit mode saves the light in its new group
        File saved = new File(activity.getFilesDir(), ConfigManager.CACHE_FILE);
        // The cache file is deleted first, so the read below proves that leaving edit mode wrote
        // it again.
        saved.delete();
        activity.onBackPressed();
        idle();
        // Reads groups[1].velnovexes[0] from the saved JSON, which is the light in the second
        // group.
        JSONObject lamp = new JSONObject(new String(Files.readAllBytes(saved.toPath()))).getJSONArray("groups").getJSONObject(1).getJSONArray("velnovexes").getJSONObject(0);
        assertEquals(other.getiLumiGroupID(), lamp.getInt("groupId"));
    }
}
