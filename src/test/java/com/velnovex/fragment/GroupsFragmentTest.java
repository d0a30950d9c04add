package com.velnovex.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.activity.MainActivity;
import com.velnovex.adapter.ReorderExpandableListViewAdapter;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.SceneManager;
import com.velnovex.manager.SharedPrefManager;
import com.velnovex.manager.TutorialManager;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.StandInLight;
import com.velnovex.sdk.VelnovexBLEDevice;
import com.velnovex.views.ReorderExpandableListView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupsFragmentTest {
    private static final int KEY = 0x2A001234;
    private static final int GROUP = 0xA001;

    private StandInLight light;
    private Group group;
    private Velnovex bulb;
    private MainActivity activity;
    private ReorderExpandableListView list;

    @Before
    public void setUp() throws Exception {
        // the app's singletons outlive a test: each test starts them afresh, with no light connected
        VelnovexBLEDevice.sharedManager().closeAllConnection();
        for (String singleton : new String[]{"com.velnovex.sdk.VelnovexBLEDevice", "com.velnovex.sdk.VelnovexSDK",
                "com.velnovex.manager.VelnovexMasterManager", "com.velnovex.manager.ConfigManager", "com.velnovex.manager.SceneManager",
                "android.support.v4.content.LocalBroadcastManager"}) {
            Class<?> type = Class.forName(singleton);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && (field.getType() == type || field.getName().equals("last_velnovex") || field.getName().equals("bleWriteBlockCount"))) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == int.class ? (Object) 0 : null);
                }
            }
        }
        TutorialManager.groupsCount = 0;
        TutorialManager.colorWheelCount = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SharedPrefManager.sharedManager().setSharedData(Constants.FIRST_RUN_DONE_PREF, true);
        SharedPrefManager.sharedManager().setSharedData(Constants.ILUMIGLOBALNETWORKKEY, KEY);

        light = new StandInLight("C0:FF:EE:00:00:01");
        light.commission(KEY, 0x101, GROUP);
        StandInLight.bringIntoRange(light);
        group = new Group();
        group.velnoVexGroupID = GROUP;
        group.setName("Living room");
        group.setDefaultColor(0xFFFFFFFF, 1f);
        group.setColor(0xFF0000FF);
        bulb = new Velnovex();
        bulb.setMacAddress(light.macAddress);
        bulb.setNodeId(0x101);
        bulb.setName("Lamp");
        bulb.setDefaultColor(0xFFFFFFFF, 1f);
        group.addVelnovex(0, bulb);
        ArrayList<Group> groups = new ArrayList<Group>();
        groups.add(group);
        GroupManager.sharedManager().setGroups(groups);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        list = (ReorderExpandableListView) activity.findViewById(R.id.expandableListView);
    }

    @After
    public void tearDown() {
        StandInLight.removeAll();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private ReorderExpandableListViewAdapter.ViewHolder row(int position) {
        return (ReorderExpandableListViewAdapter.ViewHolder) list.getChildAt(position).getTag();
    }

    /** Drags a finger across the list from its middle at the row's height, in screen coordinates. */
    private void swipe(int position, float dx) {
        View cell = list.getChildAt(position);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        float x = list.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        float[] xs = {x, x + dx / 2, x + dx, x + dx};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], xs[i] + at[0], y + at[1], 0);
            event.offsetLocation(-at[0], -at[1]);
            list.dispatchTouchEvent(event);
        }
        idle();
    }

    private static void answer(boolean ok) {
        ShadowDialog.getLatestDialog().findViewById(ok ? R.id.basedialog_ok : R.id.basedialog_cancel).performClick();
        idle();
    }

    private void rename(int position, String name) {
        EditText edit = row(position).headerEditText;
        edit.setText(name);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void aTappedGroupTakesTheColourPickedOnTheWheel() {
        assertTrue(light.isConnected());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        View panel = activity.findViewById(R.id.color_picker_view);
        assertEquals(View.VISIBLE, panel.getVisibility());

        activity.findViewById(R.id.addColor).performClick();
        idle();
        ColorPicker wheel = (ColorPicker) activity.findViewById(R.id.picker);
        float right = wheel.mTranslationOffset * 2 - wheel.mColorPointerHaloRadius;
        touch(wheel, MotionEvent.ACTION_DOWN, right, wheel.mTranslationOffset);
        touch(wheel, MotionEvent.ACTION_UP, right, wheel.mTranslationOffset);
        idle();
        assertArrayEquals(new int[]{255, 0, 0, 0, 255}, light.color);

        // the light's own row: a touch in the middle of the brightness bar halves it
        ((ReorderExpandableListViewAdapter.ViewHolder) list.getChildAt(0).getTag()).arrowBtn.performClick();
        idle();
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();
        assertTrue(bulb.isSelected());
        SeekBar brightness = (SeekBar) activity.findViewById(R.id.brightness_seekbar);
        touch(brightness, MotionEvent.ACTION_DOWN, brightness.getWidth() / 2f, brightness.getHeight() / 2f);
        touch(brightness, MotionEvent.ACTION_UP, brightness.getWidth() / 2f, brightness.getHeight() / 2f);
        idle();
        assertEquals(brightness.getProgress(), light.color[4]);
        assertTrue(light.color[4] > 100 && light.color[4] < 155);
    }

    @Test
    public void swipingAGroupLeftTurnsItsLightOffAndRightOn() {
        swipe(0, -list.getWidth() / 2f);
        assertFalse(light.on);
        swipe(0, list.getWidth() / 2f);
        assertTrue(light.on);
    }

    @Test
    public void inEditModeGroupsAreAddedAndNamedUniquelyAndALightThatDoesNotAnswerIsRemovedAnyway() {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        activity.findViewById(R.id.acb_options_img).performClick();
        idle();
        assertEquals(2, GroupManager.sharedManager().getGroups().size());
        Group added = GroupManager.sharedManager().getGroups().get(1);
        rename(1, "Living room");
        assertEquals("Living room 1", added.getName());
        rename(0, " ");
        assertEquals("Group", group.getName());

        row(0).arrowBtn.performClick();
        idle();
        light.switchOff();
        row(1).deleteBtn.performClick();
        idle();
        row(1).rightTextView.performClick();
        idle();
        answer(true);
        assertEquals(1, group.getiLumiArray().size());
        answer(false);
        answer(true);
        assertTrue(group.getiLumiArray().isEmpty());
    }

    @Test
    public void theCameraTakesASnapshotAndAFailedOneLeavesNoProgressUp() throws Exception {
        activity.findViewById(R.id.acb_options_img).performClick();
        // the snapshot is taken on its own thread while the main thread runs on
        for (int i = 0; i < 50 && SceneManager.sharedManager().getScenes().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        idle();
        assertEquals(1, SceneManager.sharedManager().getScenes().size());
        assertTrue(SceneManager.sharedManager().isHasNewScenes());
        assertFalse(VelnovexDialog.isDialogVisible(R.id.Dialog_Snapshot_Progress));

        VelnovexDialog.showProgressDialog(R.id.Dialog_Snapshot_Progress, R.string.scene_snapshot_title, R.string.scene_snapshot_description);
        idle();
        GroupsFragment groups = (GroupsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_content);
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
        list = (ReorderExpandableListView) activity.findViewById(R.id.expandableListView);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        assertTrue(group.isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.color_picker_view).getVisibility());
    }
}
