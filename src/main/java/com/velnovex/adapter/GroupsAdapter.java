/*
 * Renders groups and their LEDs as the groups and children of a reorderable expandable list,
 * choosing each row's status view from whether the SDK is connected and the row's MAC addresses
 * are reachable. Each row update calls the base class first and then sets the colour swatch, the
 * off label and the activity spinner. While editing, the status views are hidden and the spinner
 * is kept invisible. The same connected-and-reachable test answers the EnabledDelegate queries,
 * for a whole group or for one LED.
 */
package com.velnovex.adapter;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.views.ReorderExpandableListView;

import java.util.ArrayList;

/**
 * Adapter for displaying a list of Groups, and all the LEDs that are assigned to them
 *
 */
public class GroupsAdapter extends ReorderExpandableListViewAdapter<Group,
        Velnovex,
        GroupsAdapter.GroupViewHolder> implements ReorderExpandableListView.EnabledDelegate {


    /**
     * Instantiates a new groups adapter.
     *
     * @param context            the context
     * @param fragmentManager    the fragment manager
     * @param dataProvider       the data provider
     * @param enableReoder       if reordering is enabled
     * @param reorderListview    the reorder listview
     */
    public GroupsAdapter(Context context, FragmentManager fragmentManager,
                         ArrayList<Group> dataProvider, boolean enableReoder,
                         ReorderExpandableListView reorderListview) {

        // Groups and children share the row_group layout, whose status views the GroupViewHolder
        // fields bind by ID.
        super(context, fragmentManager, dataProvider, enableReoder,
                R.layout.row_group, reorderListview);
        setSelectable(true);
    }

    @Override
    public void updateHolderEditingState(GroupViewHolder holder) {
        // The base class applies its own editing state first; this override then adjusts only the
        // status views.
        super.updateHolderEditingState(holder);
        if (isEditing()) {
            holder.colorSwatch.setVisibility(View.GONE);
            // Outside editing both views are shown here; the row update methods then narrow this
            // to one view or none.
            holder.offText.setVisibility(View.GONE);
        } else {
            holder.colorSwatch.setVisibility(View.VISIBLE);
            holder.offText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateGroupView(int position, GroupViewHolder holder) {
        super.updateGroupView(position, holder);
        Group data = (Group) getGroup(position);

        // The background is set even when the swatch ends up hidden, so it is already correct when
        // it is shown again.
        int groupColor = data.getColorWithBrightness();
        holder.colorSwatch.setBackgroundColor(groupColor);

        if (!isEditing()) {

            // A group is tested on the MAC addresses of all its members together, not one by one.
            ArrayList<byte[]> velnoVexAddrArray = new ArrayList<byte[]>();
            for (Velnovex i : data.getiLumiArray()) {
                velnoVexAddrArray.add(i.getMacAddress());
            }

            // If the SDK is not connected, the reachability list is never queried, because &&
            // short-circuits.
            if (VelnovexSDK.sharedManager().isSDKConnected() && VelnovexSDK.sharedManager().isMACAddrListReachable(velnoVexAddrArray)) {

                holder.activitySpinner.setVisibility(View.INVISIBLE);

                // A reachable group with no children shows neither swatch nor off label, so its
                // status area stays blank.
                if (data.getListChildren().size() < 1) {
                    holder.colorSwatch.setVisibility(View.GONE);
                    holder.offText.setVisibility(View.GONE);
                } else if (data.isListItemOn()) {
                    holder.colorSwatch.setVisibility(View.VISIBLE);
                    holder.offText.setVisibility(View.GONE);
                } else {
                    holder.colorSwatch.setVisibility(View.GONE);
                    holder.offText.setVisibility(View.VISIBLE);
                }
            } else {
                // When disconnected or unreachable, only the spinner shows, whatever the on/off
                // state.
                holder.activitySpinner.setVisibility(View.VISIBLE);
                holder.colorSwatch.setVisibility(View.GONE);
                holder.offText.setVisibility(View.GONE);
            }

        } else {
            // In editing mode the status views are left as updateHolderEditingState set them.
            holder.activitySpinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void updateChildView(int groupPosition, int childPosition, GroupViewHolder holder) {
        super.updateChildView(groupPosition, childPosition, holder);
        Velnovex data = (Velnovex) getChild(groupPosition, childPosition);

        int lumiColor = data.getCurrentColorWithBrightness();
        holder.colorSwatch.setBackgroundColor(lumiColor);

        if (!isEditing()) {

            // A single LED is tested with a one-element address list, through the same SDK call
            // used for groups.
            ArrayList<byte[]> velnoVexAddrArray = new ArrayList<byte[]>();
            velnoVexAddrArray.add(data.getMacAddress());


            if (VelnovexSDK.sharedManager().isSDKConnected() && VelnovexSDK.sharedManager().isMACAddrListReachable(velnoVexAddrArray)) {

                holder.activitySpinner.setVisibility(View.INVISIBLE);

                // There is no empty case here: a reachable LED shows either its colour or the off
                // label.
                if (data.isListItemOn()) {
                    holder.colorSwatch.setVisibility(View.VISIBLE);
                    holder.offText.setVisibility(View.GONE);
                } else {
                    holder.colorSwatch.setVisibility(View.GONE);
                    holder.offText.setVisibility(View.VISIBLE);
                }
            } else {
                holder.activitySpinner.setVisibility(View.VISIBLE);
                holder.colorSwatch.setVisibility(View.GONE);
                holder.offText.setVisibility(View.GONE);
            }
        } else {
            holder.activitySpinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isGroupEnabled(int groupIndex) {

        // group is enabled if its reachable
        Group data = (Group) getGroup(groupIndex);

        // This check runs in every mode, so a group can be disabled even while its status views
        // are hidden for editing.
        ArrayList<byte[]> velnoVexAddrArray = new ArrayList<byte[]>();
        for (Velnovex i : data.getiLumiArray()) {
            velnoVexAddrArray.add(i.getMacAddress());
        }

        return VelnovexSDK.sharedManager().isSDKConnected() && VelnovexSDK.sharedManager().isMACAddrListReachable(velnoVexAddrArray);
    }

    @Override
    public boolean isChildEnabled(int groupIndex, int childIndex) {
        // child is enabled if its reachable
        Velnovex data = (Velnovex) getChild(groupIndex, childIndex);

        ArrayList<byte[]> velnoVexAddrArray = new ArrayList<byte[]>();
        velnoVexAddrArray.add(data.getMacAddress());

        // Gives the same result as the test that decides the child row's spinner in
        // updateChildView.
        return VelnovexSDK.sharedManager().isSDKConnected() && VelnovexSDK.sharedManager().isMACAddrListReachable(velnoVexAddrArray);
    }

    /**
     * Holds the Views to display both the Group and associated LED information in one cell
     */
    public static class GroupViewHolder extends ReorderExpandableListViewAdapter.ViewHolder {
        /**
         * The color swatch layout showing the color.
         */
        @ReorderExpandableListViewAdapter.CellChildView(viewID = R.id.color_swatch_layout)
        public RelativeLayout colorSwatch;

        /**
         * The Off TextView to display if the LED is on or off
         */
        @ReorderExpandableListViewAdapter.CellChildView(viewID = R.id.off_txt)
        public TextView offText;

        /**
         * the progress bar to display when the LEDs are unreachable
         */
        @ReorderExpandableListViewAdapter.CellChildView(viewID = R.id.activity_spinner)
        public ProgressBar activitySpinner;

    }
}
