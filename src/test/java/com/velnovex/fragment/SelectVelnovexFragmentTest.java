/*
 * Checks that tapping one group's swatch in a scene's detail list cycles the group through three
 * states and changes the light along the way. The test opens the side drawer and the scenes list,
 * finds the newest scene by its flat position, and opens it. It then clicks the swatch, the off
 * text and the disabled view of the first row, in that order. After each click it checks the
 * shared ColorSetting and the inherited light.
 */
package com.velnovex.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.velnovex.R;
import com.velnovex.adapter.ReorderExpandableListViewAdapter;
import com.velnovex.adapter.VelnovexDetailsAdapter;
import com.velnovex.manager.SceneManager;
import com.velnovex.models.ColorSetting;
import com.velnovex.models.Scene;
import com.velnovex.views.ReorderExpandableListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class SelectVelnovexFragmentTest extends StartedWithALight {

    @Test
    public void aGroupsSwatchInASceneCyclesFromFullToOffToLeftOutAndBack() throws Exception {
        // Clearing the flag first means the assertion after the drawer opens proves the options
        // click set it again.
        SceneManager.sharedManager().setHasNewScenes(false);
        activity.findViewById(R.id.acb_options_img).performClick();
        // the drawer opens on the new scene with the Scenes row glowing, and the user taps it at once
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Polls the drawer at most 100 times, about two seconds in all, because the drawer slides
        // open over several looper frames; the loop exits on the first pass that sees it visible.
        for (int i = 0; i < 100 && !drawer.isDrawerVisible(Gravity.LEFT); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(SceneManager.sharedManager().isHasNewScenes());
        ArrayList<Scene> scenes = SceneManager.sharedManager().getScenes();
        // The scene the options click created is taken to be the last one in the manager's list.
        Scene snapshot = scenes.get(scenes.size() - 1);
        activity.onLeftMenuClicked(3);
        idle();
        ReorderExpandableListView list = (ReorderExpandableListView) activity.findViewById(R.id.scenes_listview);
        // The adapter gives the scene's position in its own terms, and getFlatListPosition turns
        // that into the ExpandableListView row, which also counts headers and expanded children,
        // so performItemClick lands on that scene's row.
        int row = list.getFlatListPosition(((ReorderExpandableListViewAdapter<?, ?, ?>) list.getExpandableListAdapter()).getPositionOfItem(snapshot));
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_content) instanceof SelectVelnovexFragment);
        // Looked up again because the detail fragment now fills fragment_content with its own
        // list.
        list = (ReorderExpandableListView) activity.findViewById(R.id.scenes_listview);
        // The setting is read once and kept, so the later asserts see each click's change on this
        // same object.
        ColorSetting setting = snapshot.getColorSettings().colorSettingForLightSource(group);
        assertTrue(setting.isIncluded());
        // The holder is fetched again after every idle, since the list may rebind row 0 to a new
        // view after each state change.
        VelnovexDetailsAdapter.SceneGroupViewHolder holder = (VelnovexDetailsAdapter.SceneGroupViewHolder) list.getChildAt(0).getTag();
        holder.colorSwatch.performClick();
        idle();
        // First state change: the swatch click turns the group's light off while the group stays
        // in the scene.
        assertFalse(light.on);
        holder = (VelnovexDetailsAdapter.SceneGroupViewHolder) list.getChildAt(0).getTag();
        holder.offText.performClick();
        idle();
        // Second: tapping the off text leaves the group out of the scene.
        assertFalse(setting.isIncluded());
        holder = (VelnovexDetailsAdapter.SceneGroupViewHolder) list.getChildAt(0).getTag();
        holder.disabledView.performClick();
        idle();
        // Third: the disabled view brings the group back into the scene and turns the light on
        // again, which closes the cycle.
        assertTrue(setting.isIncluded());
        assertTrue(light.on);
    }
}
