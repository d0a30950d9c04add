/*
 * Runs the groups screen: an expandable, reorderable list of light groups with their bulbs, plus a
 * bottom color picker that acts on the one group or bulb that is selected. List callbacks for
 * click, swipe, drag, rename and delete set selection flags on the shared Group and Velnovex
 * models. They also send color, power, default color and group membership through the master
 * manager and SDK, then redraw the affected rows through the adapter. Local broadcasts about state
 * queries, configuration loads, group changes and connections redraw or rebind the adapter; they
 * are registered in onCreateView and removed in onDestroy. Changes are saved through
 * ConfigManager, either to the cache or as a full configuration save, and the action bar option
 * button adds a group while editing and takes a scene snapshot otherwise.
 */
package com.velnovex.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.activity.FirmwareUpdateActivity;
import com.velnovex.adapter.GroupsAdapter;
import com.velnovex.adapter.ReorderExpandableListViewAdapter;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.FirmwareUpdateCallback;
import com.velnovex.interfaces.VelnoVexMasterManagerCallback;
import com.velnovex.interfaces.SceneCompletionCallBack;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.FirmwareManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.manager.SceneManager;
import com.velnovex.manager.TutorialManager;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.Scene;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.callbacks.GetTimeCallBack;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;
import com.velnovex.utils.ColorConversion;
import com.velnovex.utils.MethodCallLimiter;
import com.velnovex.utils.Util;
import com.velnovex.views.ColorPickerView;
import com.velnovex.views.ReorderExpandableListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as the listener for three sources: scene snapshot completion, the color picker panel, and
 * the reorderable list adapter, whose type arguments make Group the header model and Velnovex the
 * child model.
 */
public class GroupsFragment extends BaseFragment implements SceneCompletionCallBack, ColorPickerView.ColorPickerListener, ReorderExpandableListViewAdapter.ReorderExpandableListViewListener<Group, Velnovex> {
    /**
     * Assigned in onCreateView; the drag, click and tutorial code all read flat and packed
     * positions from this list.
     */
    private ReorderExpandableListView listView = null;

    /**
     * Stays null until setGroupAdapter first runs from onActivityCreated; after that the same
     * adapter instance is kept and only given new data.
     */
    private GroupsAdapter adapter = null;

    /**
     * Bottom panel holding the color wheel; it is made visible by bottomViewAnim the first time
     * something is selected, and reports back through the ColorPickerListener methods below.
     */
    private ColorPickerView colorPickerView;

    protected Dialog dialog;

    /**
     * One receiver serves seven filters. The single unregisterReceiver call in onDestroy drops all
     * of them.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Sorts the seven registered actions into three kinds of work: redraw all rows, rebuild
        // the group data, or redraw the rows of one bulb.
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.velnovex.action.STATE_QUERY_COMPLETE")) {
                // A state query only redraws the existing rows; the group list held by the adapter
                // is left as it is.
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if (action.equals("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD") || action.equals("com.velnovex.action.CONFIGURATION_LOADED_FROM_CACHE") || action.equals("com.velnovex.action.ACTION_GROUPS_CHANGED")) {
                // Configuration loads and group changes fetch a fresh group list from
                // GroupManager; setGroupAdapter keeps each group's expanded and selected flags by
                // matching group ids.
                setGroupAdapter();

            } else if (action.equals("com.velnovex.action.STATE_QUERY_COLOR_COMPLETE")) {
                // A missing extra yields -1, and any id below zero is ignored, so only a real node
                // id leads to the row scan.
                final int nodeID = intent.getIntExtra("velnovex_id", -1);
                Log.d("COLOR_QUERY", "Got notification: " + nodeID);
                if (nodeID >= 0) {

                    // Every bulb of every group is checked and there is no early exit, so if the
                    // same node id appears in two groups, both bulbs and both group headers are
                    // redrawn.
                    for (Group grp : adapter.getDataProvider()) {
                        for (Velnovex velnoVex : grp.getiLumiArray()) {
                            if (velnoVex.getNodeId() == nodeID) {
                                Log.d("COLOR_QUERY", "Found velnovex and updating row: " + nodeID);
                                adapter.updateViewForItem(velnoVex);
                                // The group header is redrawn together with the bulb row, so both
                                // show the color that the query returned.
                                adapter.updateViewForItem(velnoVex.getParentGroup());
                            }
                        }
                    }

                }
            } else if (action.equals("com.velnovex.action.VELNOVEX_CONNECTED") || action.equals("com.velnovex.action.VELNOVEX_DISCONNECTED")) {
                // A bulb connecting or disconnecting redraws every visible row rather than a
                // single one.
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView is the field inherited from BaseFragment; the receiver registrations and
        // setGroupAdapter both take their context from it.
        mView = inflater.inflate(R.layout.fragment_groups, container, false);

        // The title starts in non-editing form; setEditing switches it between this and the edit
        // title.
        BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.leftmenu_groups));

        listView = (ReorderExpandableListView) mView.findViewById(R.id.expandableListView);
        colorPickerView = (ColorPickerView) mView.findViewById(R.id.color_picker_view);
        colorPickerView.setListener(this);

        // Every filter uses the context of the inflated view; onDestroy unregisters through the
        // same source, and only while mView is non-null.
        LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.STATE_QUERY_COMPLETE"));
        LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD"));
        LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CACHE"));
        LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.STATE_QUERY_COLOR_COMPLETE"));
        LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.VELNOVEX_CONNECTED"));
        LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.VELNOVEX_DISCONNECTED"));
        LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.ACTION_GROUPS_CHANGED"));

        //sets the data needed by the manager

        FirmwareManager.sharedManager().setContext(getActivity().getApplicationContext());
        // The firmware manager is a shared singleton, so mListener becomes the one callback that
        // handles name lookups, version confirmations and update prompts until something else
        // replaces it.
        FirmwareManager.sharedManager().setCallback(mListener);


        return mView;
    }

    /**
     * Slides the color picker in from the bottom and, once the slide has finished, shows the
     * tutorial that points at the picker's open-panel image.
     */
    private void bottomViewAnim() {
        Animation bottomUp = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_from_bottom);
        // The 700 ms set here replaces whatever duration the animation resource defines.
        bottomUp.setDuration(700);
        bottomUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //take the tutorial from here
                TutorialManager.showTutorialInView(R.drawable.tut_groups_open_color_wheel, colorPickerView.openColorPanelAddImage, TutorialManager.Anchor.BOTTOM_LEFT, TutorialManager.Anchor.TOP, -4);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The panel is made visible before the animation starts, so the slide plays on a view that
        // is already shown.
        colorPickerView.setVisibility(View.VISIBLE);
        colorPickerView.startAnimation(bottomUp);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retrieval is started again on every resume, not only the first time.
        VelnovexMasterManager.sharedManager().startRetrieve(getActivity());

        // The tutorials need real row views as anchors, so they wait for the first global layout
        // after resume, when the list has laid out its children.
        ViewTreeObserver vto = mView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so the tutorial step runs a single time per
                // resume even though layouts keep happening.
                mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // TutorialManager.groupsCount steps through the tutorials across resumes: 0 shows
                // the swipe tutorial followed by the expand tutorial, 1 shows long press to edit,
                // 2 shows the create scene tutorial, and values from 3 up show nothing.
                if (TutorialManager.groupsCount == 0) {
                    //build the view for the first tutorial screen
                    if (listView.getChildCount() > 0) {
                        // The first row is captured here so that, after both tutorials, it can be
                        // passed to onGroupClick as the clicked view.
                        final View row = listView.getChildAt(0);
                        TutorialManager.showTutorialInView(R.drawable.tut_groups_swipe_on_off, row, TutorialManager.Anchor.CENTER, TutorialManager.Anchor.CENTER, false, new TutorialManager.TutorialCallback() {

                            public void tutorialFinished() {
                                // The first child is read again when the first tutorial closes,
                                // because the list may have changed while it was on screen.
                                if (listView.getChildAt(0) != null) {
                                    TutorialManager.showTutorialInView(R.drawable.tut_groups_expand_to_control, ((GroupsAdapter.GroupViewHolder) listView.getChildAt(0).getTag()).arrowBtn, TutorialManager.Anchor.TOP_LEFT, TutorialManager.Anchor.BOTTOM_RIGHT, 8, new TutorialManager.TutorialCallback() {
                                        public void tutorialFinished() {
                                            // Closing the expand tutorial selects the first group
                                            // as if it had been tapped, which slides in the color
                                            // picker through setGroupSelected.
                                            onGroupClick(listView, row, 0, adapter.getGroupId(0));
                                        }
                                    });
                                }
                            }
                        });

                    }
                } else if (TutorialManager.groupsCount == 1) {
                    // This checks the adapter's item count, while the anchor is the first child
                    // view of the list.
                    if (listView.getAdapter().getCount() > 0) {
                        final View cell = listView.getChildAt(0);
                        TutorialManager.showTutorialInView(R.drawable.tut_groups_long_press_edit, cell, TutorialManager.Anchor.CENTER, TutorialManager.Anchor.CENTER, false);
                    }
                } else if (TutorialManager.groupsCount == 2) {
                    if (getActivity() != null) {
                        //Scenes
                        TutorialManager.showTutorialInView(R.drawable.tut_groups_create_scene, ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_img), TutorialManager.Anchor.TOP_RIGHT, TutorialManager.Anchor.BOTTOM_LEFT, -2);
                    }
                }
                // The counter goes up even when a branch showed nothing, for example an empty list
                // on the first resume, so that tutorial is not offered on the next resume.
                TutorialManager.groupsCount++;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here and not in onCreateView, since it needs mView, listView and
        // the fragment manager to exist already.
        setGroupAdapter();
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled in order of precedence: edit mode is left first, then a raised color
        // wheel is closed, and only otherwise does BaseFragment decide; the first two cases always
        // return true.
        boolean ret = true;
        if (adapter != null && adapter.isEditing()) {
            adapter.setEditing(false);
        } else if (colorPickerView != null && colorPickerView.getVisibility() == View.VISIBLE && colorPickerView.colorWheelUp) {
            // the wheel view is in the up position
            colorPickerView.closeColorWheel();
        } else {
            ret = super.onBackPressed();
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        // If the view was never inflated, nothing was registered, so there is nothing to remove.
        if (mView != null) {
            LocalBroadcastManager.getInstance(mView.getContext()).unregisterReceiver(broadcastReceiver);
        }

        super.onDestroy();
    }

    /**
     * The step, progress, success and animation callbacks do nothing here; this listener only
     * finds names, records confirmed versions, checks device info, asks the user about updates and
     * supplies update targets.
     */
    private FirmwareUpdateCallback mListener = new FirmwareUpdateCallback() {

        @Override
        public void firmwareUpdateStep(int Step) {

        }

        @Override
        public void firmwareUpdateProgress(int percentage) {

        }

        @Override
        public void firmwareUpdateWasSuccessful(boolean isSuccess, String debugString) {

        }

        @Override
        public void firmwareUpdateStartAnimation(String states) {

        }

        @Override
        public void firmwareUpdateStopAnimation(String states) {

        }

        @Override
        public String firmwareUpdateGetTargetName(byte[] macAddress) {
            // Returns null when no known bulb has the given MAC address.
            String targetName = null;
            Velnovex velnoVex = GroupManager.sharedManager().getVelnoVexByMacAddress(macAddress);
            if (velnoVex != null) {
                targetName = velnoVex.getName();
            }

            return targetName;
        }

        @Override
        public void firmwareUpdateVersionMatchConfirmed(byte[] macAddress, final int firmwareVersion, final int stackFirmwareVersion, final int bootmanagerVersion) {
            // update the versions of the Velnovex, refresh the available firmware and save the configuration
            Velnovex velnoVex = GroupManager.sharedManager().getVelnoVexByMacAddress(macAddress);
            if (velnoVex != null) {
                // The bulb keeps its current model number while the firmware, stack and boot
                // manager versions are replaced by the confirmed values.
                GroupManager.sharedManager().updateModelAndVersionForVelnovex(velnoVex, velnoVex.getModelNumber(), firmwareVersion, stackFirmwareVersion, bootmanagerVersion);
            }

            // The list of available firmware is refreshed after the versions change, and then the
            // full configuration is saved with the same call that saveGroups(true) uses.
            VelnovexMasterManager.sharedManager().updateFirmwareAvailableFromCloud();
            ConfigManager.sharedManager().saveConfiguration(null);
        }
        @Override
        public void firmwareUpdateCheckDeviceInfo(final Velnovex velnoVex, final VelnoVexMasterManagerCallback velnoVexMasterManagerCallback) {
            // Passes the bulb and the caller's callback straight to the master manager, which
            // answers through that callback.
            VelnovexMasterManager.sharedManager().updateDeviceInfoForVelnovex(velnoVex, velnoVexMasterManagerCallback);

        }

        @Override
        public void firmwareUpdateIsAvaialble(int velnovexAmountNeedUpdte) {
            // ask the user whether to open the firmware update screen
            if (getActivity() != null) {
                // The count is inserted into the localized message as a string, so 3 bulbs that
                // need an update give the text "3" in the message.
                String message = String.format(
                        getResources().getString(R.string.update_firmware_msg),
                        String.valueOf(velnovexAmountNeedUpdte));

                VelnovexDialog.showChoiceDialog(R.id.Dialog_New_Firmware_Message, getString(R.string.new_firmware_update), message, getString(R.string.label_yes), getString(R.string.label_no), new VelnovexDialog.DialogResultCallback() {
                    @Override
                    public void dialogFinishedWithResult(int _result) {
                        // Only a result of 1 opens FirmwareUpdateActivity; any other result just
                        // closes the dialog.
                        if (_result == 1) {
                            Intent i = new Intent(getFragmentContext(), FirmwareUpdateActivity.class);
                            // FLAG_ACTIVITY_NO_USER_ACTION keeps the current activity from getting
                            // onUserLeaveHint when the update screen is opened.
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            startActivity(i);
                        }
                    }
                });
            }
        }

        @Override
        public void firmwareUpdateLoadTarget() {
            // Every bulb that GroupManager knows of becomes a possible update target.
            FirmwareManager.sharedManager().setPotentialUpdateTargets(GroupManager.sharedManager().allIlumis());
        }
    };

    /**
     * Applies a new color from the picker while keeping the item's stored brightness, which is a
     * fraction scaled to 0..255 and truncated; a brightness of 0.5 gives 127.
     */
    public void applyColor(int color){
        // when the color picker color changed
        final Object item = adapter.getSelectedItem();

        if (item != null) {
            if (item instanceof Group) {
                applyColorWithBrightness(item, color, (int) (((Group)item).getBrightness() * 255));
            } else if (item instanceof Velnovex) {
                applyColorWithBrightness(item, color, (int) (((Velnovex)item).getBrightness() * 255));
            }
        }
    }

    /**
     * Applies a new brightness from the picker while keeping the item's current color.
     */
    public void applyBrightness(int brightness) {
        // when the color picker brightness changed
        final Object item = adapter.getSelectedItem();
        if (item != null) {
            if (item instanceof Group) {
                applyColorWithBrightness(item, ((Group) item).getColor(), brightness);
            } else if (item instanceof Velnovex) {
                applyColorWithBrightness(item, ((Velnovex) item).getColor(), brightness);
            }
        }
    }

    /**
     * The command goes to the light source first, then the model is updated and redrawn;
     * brightness is stored as a fraction, so 200 is saved as about 0.784.
     */
    public void applyColorWithBrightness(Object item, int color, int brightness) {
        if (item != null) {
            VelnovexMasterManager.sharedManager().applyColorWithBrightnessToLightsource(item, color, brightness);
            if (item instanceof Group) {
                Group group = (Group) item;
                group.setColor(color);
                group.setBrightness(brightness / 255f);
                adapter.updateViewForItem(group);

                // Child rows only exist while the group is expanded, so children are redrawn only
                // in that case.
                if (group.isExpanded()) {
                    for (Velnovex child : group.getiLumiArray()) {
                        adapter.updateViewForItem(child);
                    }
                }
            } else if (item instanceof Velnovex) {
                Velnovex velnovex = (Velnovex) item;
                velnovex.setColor(color);
                velnovex.setBrightness(brightness / 255f);
                adapter.updateViewForItem(velnovex);
                // Changing one bulb also redraws its parent group's header.
                adapter.updateViewForItem(velnovex.getParentGroup());
            }

            // The cache save goes through MethodCallLimiter, keyed by the R.id.group_name id with
            // a 1000 ms limit, rather than writing the cache directly on every picker change.
            MethodCallLimiter.doWorkWithLimit(R.id.group_name, 1000L, false, new Runnable() {
                @Override
                public void run() {
                    ConfigManager.sharedManager().saveConfigToCache();
                }
            });
        }
    }

    /**
     * Shows or hides the option button of the action bar and sets its image
     * @param visibility
     * @param bgResourceId
     */
    public void updateOptionBtn(int visibility, int bgResourceId) {
        // The button lives in the activity's action bar, so it is looked up through the activity;
        // the image is only changed when the button is being shown.
        ImageView optionBtn = (ImageView)((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_img);
        optionBtn.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            optionBtn.setImageDrawable(getResources().getDrawable(bgResourceId));
        }
    }

    /**
     * On the first call, every group's expanded and selected flags are cleared so the screen opens
     * fully collapsed with nothing selected; on later calls the adapter is kept and only given the
     * new group list.
     */
    protected void setGroupAdapter() {
        if (adapter == null) {
            // reset the flags
            for (Group group : GroupManager.sharedManager().getGroups()) {
                group.setExpanded(false);
                group.setSelected(false);
            }

            // The adapter receives GroupManager's list directly, so the selection and expansion
            // flags it changes are set on the same Group objects that GroupManager holds.
            adapter = new GroupsAdapter(mView.getContext(), getFragmentManager(), GroupManager.sharedManager().getGroups(), true, listView);

            adapter.setListViewListener(this);
            listView.setAdapter(adapter);

            listView.setEnabledDelegate(adapter);
            // A newly built adapter starts the action bar in non-editing form: the camera button,
            // the groups title and the drawer icon.
            setEditing(false);
        } else {
            Log.d("GROUPS_FRAG", "Groups fragment set groups adapter refreshed");
            final ArrayList<Group> newGroups = GroupManager.sharedManager().getGroups();

            // carry the expanded and selected flags over to the new groups
            for (Group oldGroup : adapter.getDataProvider()) {
                for (Group newGroup : newGroups) {
                    // Old and new groups are matched by group id, not by object, because the
                    // reloaded list holds different objects; a group with id 5 that was expanded
                    // stays expanded, while a group with no match keeps its own flags.
                    if (newGroup.getiLumiGroupID() == oldGroup.getiLumiGroupID()) {
                        newGroup.setExpanded(oldGroup.isExpanded());
                        newGroup.setSelected(oldGroup.isSelected());
                        break;
                    }
                }
            }

            // The data, list view, listener and enable delegate are all set again, and the adapter
            // is set on the list again before the redraw.
            adapter.setDataProvider(newGroups);
            adapter.setListView(listView);
            adapter.setListViewListener(this);
            listView.setEnabledDelegate(adapter);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches the action bar between edit mode (plus button, edit title, back arrow) and normal
     * mode (camera button, groups title, drawer icon); nothing happens if the fragment is not
     * attached.
     */
    public void setEditing(boolean editing) {

        BaseACBActivity mActivity = (BaseACBActivity) getActivity();

        if (mActivity != null){

            // Pan mode is set on every call, whether editing starts or ends.
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


            // Entering edit mode hides the picker; leaving it does not show the picker again,
            // since only a new selection does that through bottomViewAnim.
            if (colorPickerView.getVisibility() == View.VISIBLE && editing) {
                colorPickerView.setVisibility(View.GONE);
            }
            if (editing) {
                updateOptionBtn(View.VISIBLE, R.drawable.plus_icon);
                BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.edit_groups));
                ((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
            } else {
                updateOptionBtn(View.VISIBLE, R.drawable.icon_camera);
                BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.leftmenu_groups));
                ((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
            }
            // This flag follows the editing state, so the activity knows whether the home button
            // is showing the back arrow.
            mActivity.isACBHomeBackEnabled = editing;

        }
    }

    @Override
    public void onACBOptionClicked(int resourceId) {
        super.onACBOptionClicked(resourceId);

        // The same button has two jobs: while editing it appends a new group from GroupManager,
        // and otherwise it starts a scene snapshot whose result arrives in onSceneCompletion.
        if (resourceId == R.id.acb_options_img) {
            if (adapter.isEditing()) {
                adapter.addGroup(GroupManager.sharedManager().createNewGroup());
                adapter.notifyDataSetChanged();
                // Scrolls by the list's maximum scroll amount so the newly added group at the end
                // comes into view.
                listView.scrollTo(0, listView.getMaxScrollAmount());
                // Only the group list and the dirty flag are updated here; saving happens when
                // editing ends in onEditingChanged.
                setDirty();
            } else {
                // call the scene manager to start snapshot creation function
                VelnovexDialog.showProgressDialog(R.id.Dialog_Snapshot_Progress, R.string.scene_snapshot_title, R.string.scene_snapshot_description);
                SceneManager.sharedManager().createSnapShot(this);
            }
        }
    }

    /**
     * A null scene means the snapshot failed; either way the progress dialog opened in
     * onACBOptionClicked is closed first.
     */
    @Override
    public void onSceneCompletion(Scene result) {
        // this call back is to get call at the end of create snapshot process either error or success
        if (result == null) {
            Log.e(LOG_TAG, "Unable to create new scene");
            VelnovexDialog.dismissDialog(R.id.Dialog_Snapshot_Progress);

            VelnovexDialog.showAlertDialog(R.id.Dialog_Snapshot_Message, "", getString(R.string.scene_snapshot_error));
            // popup dialog then do nothing
        } else {
            // close dialog then show drawer
            VelnovexDialog.dismissDialog(R.id.Dialog_Snapshot_Progress);
            // On success the full configuration is saved and the scenes are marked as new before
            // the drawer is shown.
            ConfigManager.sharedManager().saveConfiguration(null);


            SceneManager.sharedManager().setHasNewScenes(true);

            // The drawer is opened on the main thread with true at once, then called again with
            // false after 1000 ms; both posts check that the fragment is still attached.
            VelnovexApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        ((BaseACBActivity) getActivity()).openDrawer(true);
                }
            });

            VelnovexApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // the user may have left Groups meanwhile, e.g. for the glowing Scenes row
                    if (getActivity() != null)
                        ((BaseACBActivity) getActivity()).openDrawer(false);
                }
            }, 1000);
        }
    }

    /**
     * After the flags are set, the adapter is told the selection changed, the picker slides in if
     * it is hidden, and updateUI loads the group's color and brightness into it.
     */
    protected void setGroupSelected(Group velnoVexGroup) {
        // set the flags and get the picker UI to the correct state
        for (Group item : adapter.getDataProvider()) {
            // Exactly one group ends up selected, tested with equals, and every bulb is
            // deselected. setVelnovexSelected does the reverse, so a group and a bulb are never
            // selected together.
            item.setSelected(item.equals(velnoVexGroup));

            // if a group is selected that no child is selected
            for (Velnovex child : item.getiLumiArray()) {
                child.setSelected(false);
            }
        }
        adapter.notifySelectionChanged();
        // While the picker is already showing, a new selection only updates its contents and does
        // not replay the slide.
        if (colorPickerView.getVisibility() != View.VISIBLE) {
            bottomViewAnim();
        }
        updateUI();
    }

    /**
     * Selects exactly one bulb, matched with equals, and clears the selected flag of every group;
     * the picker is then shown or updated the same way as for a group.
     */
    protected void setVelnovexSelected(Velnovex lumi) {
        for (Group group : adapter.getDataProvider()) {
            group.setSelected(false);

            for (Velnovex child : group.getiLumiArray()) {
                child.setSelected(child.equals(lumi));
            }

        }
        adapter.notifySelectionChanged();
        if (colorPickerView.getVisibility() != View.VISIBLE) {
            bottomViewAnim();
        }
        updateUI();
    }

    /**
     * Copies the selected item's color, brightness scaled from 0..1 to 0..255, and name into the
     * picker; a brightness of 1.0 gives 255. Nothing happens when no item is selected.
     */
    public void updateUI() {
        Object item = adapter.getSelectedItem();
        if (item != null) {
            // Any item that Util.IS_GROUP does not report as a group is cast to Velnovex.
            if (Util.IS_GROUP(item)) {
                Group group = (Group) item;
                colorPickerView.updateUI(group.getColor(), (int)(group.getBrightness() * 255), group.getName());
            } else {
                Velnovex velnovex = (Velnovex) item;
                colorPickerView.updateUI(velnovex.getColor(),(int)(velnovex.getBrightness() * 255), velnovex.getName());
            }
        }
    }

    /**
     * Acts on the adapter's selected item; onCellBeganSwipe selects the swiped row before the
     * swipe ends, so that row is the one switched.
     */
    protected void onPowerChanged(int PositionInGroup, boolean onOrOff) {
        // turn the selected group or velnovex on or off

        Object item = adapter.getSelectedItem();
        if (item instanceof Group) {
            Group group = (Group)item;
            group.setOn(onOrOff);
            // The current color is reset to the default before the on or off command is sent, and
            // updateUI then shows that default in the picker.
            group.setCurrentColorToDefault();
            VelnovexMasterManager.sharedManager().turnLightsourceOn(group, onOrOff, true);
            updateUI();
            adapter.updateViewForItem(group);

            if (group.isExpanded()) {
                for (Velnovex velnovex : group.getiLumiArray()) {
                    adapter.updateViewForItem(velnovex);
                }
            }

        } else if (item instanceof Velnovex) {
            Velnovex velnovex = (Velnovex)item;
            velnovex.setOn(onOrOff);
            velnovex.setCurrentColorToDefault();
            VelnovexMasterManager.sharedManager().turnLightsourceOn(velnovex, onOrOff, true);
            updateUI();
            adapter.updateViewForItem(velnovex);
            adapter.updateViewForItem(velnovex.getParentGroup());
        }

        // Power changes are only written to the cache, not saved as a full configuration.
        saveGroups(false);
    }

    @Override
    public void defaultColorChanged(final int color, final int brightness) {
        Object item = adapter.getSelectedItem();
        if (item != null) {
            if (item instanceof Group) {
                ((Group)item).setDefaultColor(color, brightness / 255f);

                for (Velnovex child : ((Group) item).getiLumiArray()) {
                    child.setDefaultColor(color, brightness / 255f);
                    // The SDK gets color and brightness combined into one API color value, with
                    // brightness passed as a fraction, so 255 becomes 1.0.
                    VelnovexSDK.sharedManager().setDefaultColor(child.getMacAddress(), ColorConversion.apiColorFromAndroidColorWithBrightness(color, brightness / 255f));
                }
            } else {
                ((Velnovex) item).setDefaultColor(color, brightness / 255f);
                VelnovexSDK.sharedManager().setDefaultColor(((Velnovex) item).getMacAddress(), ColorConversion.apiColorFromAndroidColorWithBrightness(color, brightness / 255f));
            }
            // Marks the groups dirty and saves the full configuration, not only the cache.
            GroupManager.sharedManager().setDirty(true);
            saveGroups(true);
        }

    }

    @Override
    public void colorChanged(int color, int brightness) {
        // A null selection passes straight through, since applyColorWithBrightness does nothing
        // for null.
        applyColorWithBrightness(adapter.getSelectedItem(),color,brightness);
    }

    @Override
    public void colorPickerVisibilityChanged(boolean visible, boolean animate) {
        // While the picker covers the screen, the action bar is hidden and the list is made
        // INVISIBLE, so it keeps its layout; when the picker closes, the bar returns at once and
        // the list comes back 500 ms later.
        if (visible) {
            getActivity().getActionBar().hide();
            listView.setVisibility(View.INVISIBLE);
        } else {
            getActivity().getActionBar().show();
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

// drag n drop interface

    @Override
    public void dragStarted(long itemPosition) {
        // do nothing here
    }


    /**
     * Decides where a dragged row may land by returning either the proposed packed position or
     * fromPosition, which means the row stays where it is; only a child dropped on a group header
     * can be refused.
     */
    @Override
    public long indexPathForMove(long fromPosition, long toPosition) {

        // a child dragged onto a group header stays where it is if the header is the first group
        // or the group the child would join is collapsed

        long ret = toPosition;

        // A null-type source position is returned unchanged, and group drags always keep the
        // proposed target.
        if (ExpandableListView.getPackedPositionType(fromPosition) != ExpandableListView.PACKED_POSITION_TYPE_NULL) {

            if (ExpandableListView.getPackedPositionType(fromPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                //dragging child

                if (ExpandableListView.getPackedPositionType(toPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    // destination is a group

                    int toGroup = ExpandableListView.getPackedPositionGroup(toPosition);
                    // Group 0 has no group above it, so a child dropped on the first header has
                    // nowhere to go and stays put.
                    if (toGroup == 0) {
                        ret = fromPosition;
                    } else {
                        // Dropping while moving up onto a header means joining the group above it:
                        // a child of group 2 dragged up onto header 2 is checked against group 1,
                        // while a downward drop onto header 3 is checked against group 3.
                        if (listView.getFlatListPosition(fromPosition) > listView.getFlatListPosition(toPosition)) {
                            toGroup--;
                        }
                        Group group = (Group) adapter.getGroup(toGroup);
                        if (!group.isExpanded()) {
                            ret = fromPosition;
                        }
                    }
                }

            }
        }

        return ret;
    }


    @Override
    public void dragEnded(long from, long to) {

        try {
            //moving group
            if (ExpandableListView.getPackedPositionType(from) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                // A group move removes the group and inserts it again at the target index, which
                // shifts the groups in between by one.
                int fromGroupIndex = ExpandableListView.getPackedPositionGroup(from);
                int toGroupIndex = ExpandableListView.getPackedPositionGroup(to);

                Group group = (Group) adapter.getGroup(fromGroupIndex);

                //remove group and create it again to change indexes
                adapter.removeGroup(group, false);
                adapter.addGroup(toGroupIndex, group);
                adapter.notifyDataSetChanged();

                // the dirty flag is not set when only the group order changes

            } else if (ExpandableListView.getPackedPositionType(from) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                // moving a child

                int fromGroupIndex = ExpandableListView.getPackedPositionGroup(from);
                int fromChildIndex = ExpandableListView.getPackedPositionChild(from);

                int toGroupIndex = ExpandableListView.getPackedPositionGroup(to);
                int toChildIndex = ExpandableListView.getPackedPositionChild(to);
                // When a child lands on a header, the real destination is worked out the same way
                // as in indexPathForMove: moving up appends it to the end of the group above, and
                // moving down or onto header 0 places it first in that group.
                if (ExpandableListView.getPackedPositionType(to) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    if (toGroupIndex > 0) {
                        if (listView.getFlatListPosition(from) > listView.getFlatListPosition(to)) {
                            toGroupIndex--;
                            Group group = (Group) adapter.getGroup(toGroupIndex);
                            // Example: a child of group 2 dragged up onto header 2, with group 1
                            // holding 4 bulbs, gives toGroupIndex 1 and toChildIndex 4, so it is
                            // appended after the last bulb.
                            toChildIndex = group.getiLumiArray().size();
                        } else {
                            toChildIndex = 0;
                        }

                    } else {
                        toChildIndex = 0;
                    }
                }

                final Group fromGroup = (Group) adapter.getGroup(fromGroupIndex);
                final Group toGroup = (Group) adapter.getGroup(toGroupIndex);
                // The bulb is read with the original indices before it is removed from its list.
                final Velnovex velnoVex = (Velnovex) adapter.getChild(fromGroupIndex, fromChildIndex);

                final int srcChildIndex = fromChildIndex;
                final int destChildIndex = toChildIndex;

                // The old title is kept so the name can be restored if the hardware refuses the
                // group change.
                final String oldName = velnoVex.getListTitle();

                // The bulb's own group id decides the path: equal to the target group means a
                // plain reorder with no hardware call, and any other value asks the SDK to change
                // the bulb's group id.
                long groupPositionID = velnoVex.getGroupId();
                // moving within the same group or to a different group, move the velnovex from the fromGroup list to the toGroup list
                fromGroup.removeListChild(velnoVex);
                toGroup.addListChild(destChildIndex, velnoVex);
                if (groupPositionID == toGroup.getiLumiGroupID()) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyDataSetChanged();

                    // The Handler is created on the thread running dragEnded, and the SDK callback
                    // posts its dialog and list updates back through it.
                    final Handler handler = new Handler();

                    VelnovexDialog.showProgressDialog(R.id.Dialog_Groups_Change_ID_Progress);
                    // The move has already been made in the model and shown in the list; a
                    // progress dialog blocks the screen until the SDK reports the result.
                    VelnovexSDK.sharedManager().changeGroupID(velnoVex.getMacAddress(), fromGroup.getiLumiGroupID(), toGroup.getiLumiGroupID(), new IsSuccessCallBack() {
                        @Override
                        public void run(boolean b) {
                            if (b) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        VelnovexDialog.dismissDialog(R.id.Dialog_Groups_Change_ID_Progress);
                                        adapter.notifyDataSetChanged();
                                    }
                                });

                            } else {
                                // move the velnovex back to its original group
                                toGroup.getiLumiArray().remove(velnoVex);
                                fromGroup.addVelnovex(srcChildIndex, velnoVex);
                                velnoVex.setName(oldName);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        VelnovexDialog.dismissDialog(R.id.Dialog_Groups_Change_ID_Progress);
                                        adapter.notifyDataSetChanged();
                                        VelnovexDialog.showAlertDialog(R.id.Dialog_Groups_Change_ID_Message, "", getResources().getString(R.string.move_velnovex_failed));
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }catch (Exception exception){
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {

        // Selecting the tapped group and returning true tells ExpandableListView that the click
        // was handled.
        Group group = (Group) adapter.getGroup(groupPosition);
        setGroupSelected(group);
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, final View v,
                                int groupPosition, int childPosition, long id) {

        // The bulb is selected first, then its next alarm time is requested from the SDK by MAC
        // address; the answer is written into the label of the tapped row's view holder on the
        // main thread.
        final Velnovex velnovex = (Velnovex) adapter.getChild(groupPosition, childPosition);
        setVelnovexSelected(velnovex);

        // get alarm time for this Velnovex
        VelnovexSDK.sharedManager().getNextAlarmTime(velnovex.getMacAddress(), new GetTimeCallBack() {
            @Override
            public void Run(final boolean Success, final Date result) {
                VelnovexApp.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {

                        //get lable from tag and set on text
                        ReorderExpandableListViewAdapter.ViewHolder holder = (ReorderExpandableListViewAdapter.ViewHolder) v.getTag();
                        if (Success){
                            // A time of 0 or less is shown as no alarm, and a failed request shows
                            // "Failed".
                            if (result.getTime() > 0)
                                holder.debugAlarmLabelText.setText(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(result));
                            else
                                holder.debugAlarmLabelText.setText("No Alarm");
                        } else {
                            holder.debugAlarmLabelText.setText("Failed");
                        }

                    }
                });
            }
        });




        return true;
    }

    @Override
    public void onEditingChanged(boolean editing) {
        // Leaving edit mode saves the full configuration, which stores the additions, renames and
        // reorders that setDirty collected.
        setEditing(editing);

        if (!editing) {
            saveGroups(true);
        }

    }

    @Override
    public void onCellBeganSwipe(int index) {
        // Selecting the item when the swipe begins makes it the target of the power change that
        // onCellSwiped sends.
        Object item = adapter.getItem(index);
        if (item != null) {
            // This is an exact class test, so anything that is not exactly a Group is treated as
            // an Velnovex.
            if (item.getClass().equals(Group.class)) {
                Group group = (Group) item;
                setGroupSelected(group);
            } else {
                Velnovex velnovex = (Velnovex) item;
                setVelnovexSelected(velnovex);
            }
        }
    }

    @Override
    public void onCellSwiped(int index, boolean isOn) {
        // The power change goes to the item that onCellBeganSwipe selected when the swipe began.
        onPowerChanged(index, isOn);
    }

    @Override
    public void onGroupDelete(Group group) {

        // A new helper is made for each delete and gets the activity and the adapter.
        GroupsDeleteHelper deleteHelper = new GroupsDeleteHelper(getActivity(), adapter);
        deleteHelper.deleteLightsource(group);

    }

    @Override
    public void onChildDelete(Velnovex child) {
        GroupsDeleteHelper deleteHelper = new GroupsDeleteHelper(getActivity(), adapter);
        deleteHelper.deleteLightsource(child);
    }

    @Override
    public void onGroupNameEdited(Group group, String text) {
        // Group names go through GroupManager's first available name lookup, while bulb renames
        // below use the entered text as it is.
        group.setName(GroupManager.sharedManager().getFirstAvailableNameForGroup(group, text));

        setDirty();
    }

    @Override
    public void onChildNameEdited(Velnovex child, String text) {
        child.setName(text);

        setDirty();
    }

    /**
     * Hands the adapter's current list, including reorders and added groups, back to GroupManager
     * and marks it dirty without saving.
     */
    private void setDirty() {
        GroupManager.sharedManager().setGroups(adapter.getDataProvider());
        GroupManager.sharedManager().setDirty(true);
    }


    // saves the configuration to the cloud or only to the cache

    public void saveGroups(boolean toCloud) {
        // Power swipes save with false; default color changes and leaving edit mode save with
        // true.
        if (toCloud) {
            ConfigManager.sharedManager().saveConfiguration(null);
        } else {
            ConfigManager.sharedManager().saveConfigToCache();
        }
    }
}
