/*
 * Shows the saved scenes in a reorderable, swipeable list and keeps SceneManager's scene list in
 * step with what the user does to it. The list adapter is built by setScenesAdapter, either in
 * onActivityCreated when configuration is already loaded or later when a local broadcast says
 * configuration was loaded from the cloud or the cache. List events (drag, swipe, rename, delete,
 * click) arrive through the listener methods, which change the adapter's data and then push that
 * list back with setDirty or saveScenes. Tapping a scene applies its colors and opens
 * SelectVelnovexFragment; onResume later detects the return, saves, and restores the action bar.
 */
package com.velnovex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.adapter.ReorderExpandableListViewAdapter;
import com.velnovex.adapter.ScenesAdapter;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.SceneCompletionCallBack;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.manager.ParseManager;
import com.velnovex.manager.ReachabilityManager;
import com.velnovex.manager.SceneManager;
import com.velnovex.models.Group;
import com.velnovex.models.Scene;
import com.velnovex.views.ReorderExpandableListView;

public class ScenesFragment extends BaseFragment implements SceneCompletionCallBack, ReorderExpandableListViewAdapter.ReorderExpandableListViewListener<Scene, Scene> {

    private ReorderExpandableListView listView;
    private ScenesAdapter adapter;
    /**
     * Set by selectScene and cleared in onResume; a non-null value there means the user is
     * returning from the scene details screen.
     */
    private SelectVelnovexFragment detailsFragment;

    private Scene selectedScene = null;
    /**
     * One receiver handles both configuration-loaded actions; it leaves edit mode first so the
     * action bar is reset before the list is replaced by a fresh adapter.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null && adapter.isEditing()) {
                setEditing(false);
            }
            setScenesAdapter();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_scenes, container, false);

        BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.leftmenu_scenes));

        listView = (ReorderExpandableListView) mView.findViewById(R.id.scenes_listview);

        // The receiver is registered here rather than in onCreate because it uses mView's context;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(
                broadcastReceiver,
                new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD"));
        LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(
                broadcastReceiver,
                new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CACHE"));

        return mView;
    }

    @Override
    public void onDestroy() {
        // mView is null only if onCreateView never ran, in which case nothing was registered.
        if (mView != null) {
            LocalBroadcastManager.getInstance(mView.getContext()).unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the adapter from SceneManager's current scenes each time, so any unsaved adapter
     * order or names are replaced. Until the first call, adapter is null, and the list listener
     * methods below dereference it without a check.
     */
    protected void setScenesAdapter() {
        listView.setOnStateVisible(false);
        listView.enableSwipeToDismiss();
        adapter = new ScenesAdapter(mView.getContext(), getFragmentManager(), SceneManager.sharedManager().getScenes(), true, listView);
        adapter.setListViewListener(this);
        adapter.setExpandable(false);
        listView.setAdapter(adapter);
        // Resets the action bar and option button to the normal, non-editing state for the new
        // list.
        setEditing(false);
    }

    /**
     * Applies the scene's colors immediately, then switches the action bar to back-arrow mode
     * titled with the scene name before showing the details fragment.
     */
    public void selectScene(Scene scene) {
        selectedScene = scene;

        VelnovexMasterManager.sharedManager().applyColorSettings(scene.getColorSettings());

        detailsFragment = new SelectVelnovexFragment();
        detailsFragment.setScene(scene);
        detailsFragment.setColorSettings(scene.getColorSettings());

        ((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        ((BaseACBActivity) getActivity()).isACBHomeBackEnabled = true;
        ((TextView) ((BaseACBActivity) getActivity()).customNav.findViewById(R.id.acb_title)).setText(scene.getName());
        ((BaseACBActivity) getActivity()).showNextScreen(detailsFragment);
    }

    /**
     * Does nothing unless a scene is selected, so repeated calls are harmless; otherwise it
     * restores the drawer icon and title and marks the scenes dirty.
     */
    public void deselectScene() {
        if (selectedScene != null) {

            selectedScene = null;

            ((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
            ((BaseACBActivity) getActivity()).isACBHomeBackEnabled = false;
            ((TextView) ((BaseACBActivity) getActivity()).customNav.findViewById(R.id.acb_title)).setText(getActivity().getResources().getText(R.string.leftmenu_scenes));
            setDirty();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // saveScenes must run before deselectScene, because deselectScene clears selectedScene;
        // detailsFragment is then cleared so this branch runs once per visit to the details
        // screen.
        if (detailsFragment != null) {
            if (selectedScene != null) {
                saveScenes(true);
            }
            deselectScene();
            detailsFragment = null;
        }

        SceneManager.sharedManager().setHasNewScenes(false);
    }

    /**
     * Skips all UI changes when the fragment has no activity. Editing mode hides the camera option
     * button and shows a back arrow; normal mode shows the camera button and the drawer icon.
     */
    public void setEditing(boolean isEditing) {

        BaseACBActivity acbActivity = ((BaseACBActivity) getActivity());

        if (acbActivity != null) {
            acbActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            if (isEditing) {
                updateOptionBtn(View.INVISIBLE, R.drawable.icon_camera);
                BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.edit_scenes));
                acbActivity.getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
            } else {
                updateOptionBtn(View.VISIBLE, R.drawable.icon_camera);
                BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.leftmenu_scenes));
                acbActivity.getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
            }

            // Edit mode and back-arrow handling share this flag, so leaving edit mode also turns
            // off the home-back behaviour.
            acbActivity.isACBHomeBackEnabled = isEditing;
        }
    }

    @Override
    public void onACBOptionClicked(int id) {
        super.onACBOptionClicked(id);

        // Snapshots are only taken outside editing mode, and only once the adapter has been
        // built.
        if (id == R.id.acb_options_img && adapter != null && !adapter.isEditing()) {
            VelnovexDialog.showProgressDialog(R.id.Dialog_Snapshot_Progress, R.string.scene_snapshot_title, R.string.scene_snapshot_description);
            // The result arrives in onSceneCompletion, which closes the progress dialog shown
            // above.
            SceneManager.sharedManager().createSnapShot(this);
        }
    }

    // SceneCompletionCallBack
    @Override
    public void onSceneCompletion(Scene scene) {

        // A null scene signals that the snapshot failed; the error alert replaces the progress
        // dialog.
        if (scene == null) {
            Log.e(LOG_TAG, "Unable to create new scene");
            VelnovexDialog.dismissDialog(R.id.Dialog_Snapshot_Progress);
            VelnovexDialog.showAlertDialog(R.id.Dialog_Snapshot_Message, "", getString(R.string.scene_snapshot_error));
        } else {
            // The progress dialog is dismissed on success as well as on failure.
            VelnovexDialog.dismissDialog(R.id.Dialog_Snapshot_Progress);

            // Saves the configuration before rebuilding the list, which reads SceneManager's
            // scenes.
            ConfigManager.sharedManager().saveConfiguration(null);

            // Posted with runOnUiThread so the adapter is rebuilt on the main thread; skipped when
            // the fragment is no longer attached.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setScenesAdapter();
                    }
                });
            }
        }
    }

    /**
     * The drawable is set only when the button becomes visible; hiding it leaves the previous
     * image in place.
     */
    public void updateOptionBtn(int visibility, int resource) {

        ImageView optionBtn = (ImageView) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_img);
        optionBtn.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            optionBtn.setImageDrawable(getResources().getDrawable(resource));
        }
    }


    /**
     * A right swipe (on) applies the scene's colors. A left swipe (off) passes every group to
     * turnLightsourceOn with both flags true, then sets the group off and back on so its view
     * refreshes.
     */
    private void powerChangedForScene(Scene scene, boolean on) {
        scene.setOn(on);
        if (on) {
            VelnovexMasterManager.sharedManager().applyColorSettings(scene.getColorSettings());
        } else {
            for (Group group : GroupManager.sharedManager().getGroups()) {
                VelnovexMasterManager.sharedManager().turnLightsourceOn(group, true, true);
                group.setOn(false);
                group.setOn(true); // force an UI update
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // While cloud data is still loading, the list is not built here; the configuration-loaded
        // broadcast builds it. The progress dialog appears only when the network is reachable and
        // the Parse session is valid.
        if (ConfigManager.sharedManager().loadingCloudData) {
            if (ReachabilityManager.checkReachability() && ParseManager.sharedManager().isUserSessionValid()) {
                Log.i(LOG_TAG, "Loading data");
                VelnovexDialog.showProgressDialog(R.id.Dialog_Config_Load, "", "");
            }
        } else {
            Log.i(LOG_TAG, "Data exists. go ahead and show it");
            setScenesAdapter();
        }
    }

    @Override
    public boolean onBackPressed() {

        boolean handled = false;

        // While editing, back only leaves edit mode in the adapter and is reported as handled, so
        // navigation does not happen.
        if (adapter != null && adapter.isEditing()) {
            adapter.setEditing(false);
            handled = true;
        } else {
            handled = super.onBackPressed();
        }

        return handled;
    }

    // START: ReorderExpandableListViewListener
    @Override
    public void dragStarted(long position) {

    }

    /**
     * Accepts every drop target unchanged.
     */
    @Override
    public long indexPathForMove(long fromPosition, long toPosition) {
        return toPosition;
    }

    @Override
    public void dragEnded(long fromPosition, long toPosition) {

        // Positions are packed ExpandableListView values; only moves of whole groups (scenes) are
        // handled, and child moves are ignored.
        int positionType = ExpandableListView.getPackedPositionType(fromPosition);
        if (positionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            // moved a group
            int fromGroup = ExpandableListView.getPackedPositionGroup(fromPosition);
            int toGroup = ExpandableListView.getPackedPositionGroup(toPosition);

            // The scene is removed and reinserted at toGroup, so toGroup is applied to the list
            // after removal; SceneManager then receives the new order through setDirty.
            Scene movedScene = (Scene) adapter.getGroup(fromGroup);
            adapter.removeGroup(movedScene, false);
            adapter.addGroup(toGroup, movedScene);

            adapter.notifyDataSetChanged();

            setDirty();
        }
    }

    @Override
    public void onCellBeganSwipe(int position) {

        // Clears every scene's selection first so that only the swiped scene ends up selected.
        for (Scene scene : adapter.getDataProvider()) {
            scene.setSelected(false);
        }

        Scene scene = (Scene) adapter.getItem(position);
        scene.setSelected(true);

        adapter.notifySelectionChanged();
    }

    @Override
    public void onCellSwiped(int position, boolean swipeRight) {

        // Looked up by group position; a null result skips the power change.
        Scene scene = (Scene) adapter.getGroup(position);
        if (scene != null) {
            powerChangedForScene(scene, swipeRight);
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        // Returns true to consume the click, so the group never expands; the scene opens in the
        // details screen instead.
        Scene scene = (Scene) adapter.getGroup(groupPosition);
        selectScene(scene);

        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }

    @Override
    public void onEditingChanged(boolean isEditing) {

        setEditing(isEditing);

        // Finishing an edit session saves the whole scene list to the cloud, not only to the
        // cache.
        if (!isEditing) {
            saveScenes(true);
        }
    }

    @Override
    public void onGroupDelete(Scene element) {

        adapter.removeGroup(element);
        setDirty();
    }

    @Override
    public void onChildDelete(Scene element) {

        // not used in this view
        adapter.removeChild(element);
        setDirty();
    }

    @Override
    public void onGroupNameEdited(Scene element, String newName) {

        element.setName(newName);
        setDirty();
    }

    @Override
    public void onChildNameEdited(Scene element, String newName) {
        // not used in this view
    }
    // END: ReorderExpandableListViewListener

    private void setDirty() {
        // Pushes the adapter's list into SceneManager and flags it dirty without saving;
        // persistence happens later through saveScenes or saveConfiguration.
        SceneManager.sharedManager().setScenes(adapter.getDataProvider());
        SceneManager.sharedManager().setDirty(true);
    }

    /**
     * Both paths first copy the adapter's list into SceneManager; toCloud chooses between a full
     * configuration save and a cache-only save.
     */
    public void saveScenes(boolean toCloud) {

        SceneManager.sharedManager().setScenes(adapter.getDataProvider());
        if (toCloud) {
            ConfigManager.sharedManager().saveConfiguration(null);
        } else {
            ConfigManager.sharedManager().saveConfigToCache();
        }
    }
}
