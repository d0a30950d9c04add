package com.velnovex.adapter;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.fragment.SelectVelnovexFragment;
import com.velnovex.models.ColorSetting;
import com.velnovex.models.ColorSettingCollection;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.views.ReorderExpandableListView;

import java.util.ArrayList;

/**
 * Adapter to display a list of Groups and Devices as well as the currently selected LED settings
 */
public class VelnovexDetailsAdapter
        extends ReorderExpandableListViewAdapter<Group,
        Velnovex,
        VelnovexDetailsAdapter.SceneGroupViewHolder> {


    /**
     * Sets the mode of editing.  This affects how the cell looks based on what is being edited
     */
    private SelectVelnovexFragment.SelectVelnovexMode mode = SelectVelnovexFragment.SelectVelnovexMode.EDIT_COLOR;
    /**
     * Shared by every row's swatch, off text and disabled view. Rows are told apart by the packed
     * position stored in each view's tag.
     */
    private View.OnClickListener onSwatchClickListener;
    /**
     * Must be set before any row is bound, because both update methods dereference it without a
     * null check.
     */
    private ColorSettingCollection colorSettings;


    @Override
    public int getRealChildrenCount(int groupPosition) {
        if (mode == SelectVelnovexFragment.SelectVelnovexMode.GROUP_SELECTION)
            return 0;
        else
            return super.getRealChildrenCount(groupPosition);
    }

    /**
     * Gets the color settings.
     *
     * @return the color settings
     */
    public ColorSettingCollection getColorSettings() {
        return colorSettings;
    }

    /**
     * Sets the color settings.
     *
     * @param colorSettings the new color settings
     */
    public void setColorSettings(ColorSettingCollection colorSettings) {
        this.colorSettings = colorSettings;
    }

    /**
     * Instantiates a new velnoVex details adapter.
     *
     * @param context         the context
     * @param fragmentManager the fragment manager
     * @param dataProvider    the data provider
     * @param enableReorder   the enable reorder
     * @param listview        the listview
     */
    public VelnovexDetailsAdapter(Context context, FragmentManager fragmentManager,
                               ArrayList<Group> dataProvider, boolean enableReorder,
                               ReorderExpandableListView listview) {

        super(context, fragmentManager, dataProvider, enableReorder, R.layout.row_group, listview);
        setSelectOnExpand(false);
    }

    public SelectVelnovexFragment.SelectVelnovexMode getMode() {
        return mode;
    }

    public void setMode(SelectVelnovexFragment.SelectVelnovexMode mode) {
        this.mode = mode;
    }

    public View.OnClickListener getOnSwatchClickListener() {
        return onSwatchClickListener;
    }

    public void setOnSwatchClickListener(View.OnClickListener onSwatchClickListener) {
        this.onSwatchClickListener = onSwatchClickListener;
    }

    @Override
    public void updateGroupView(int position, SceneGroupViewHolder holder) {
        super.updateGroupView(position, holder);
        Group data = (Group) getGroup(position);

        holder.disabledView.setOnClickListener(onSwatchClickListener);
        holder.offText.setOnClickListener(onSwatchClickListener);
        holder.colorSwatch.setOnClickListener(onSwatchClickListener);
        // Tags hold the packed group position. The shared listener can unpack it with
        // ExpandableListView.getPackedPositionType and getPackedPositionGroup.
        holder.disabledView.setTag(ExpandableListView.getPackedPositionForGroup(position));
        holder.offText.setTag(ExpandableListView.getPackedPositionForGroup(position));
        holder.colorSwatch.setTag(ExpandableListView.getPackedPositionForGroup(position));

        // get the color settings for the LED. If it doesn't exist, then create default settings
        ColorSetting colorSetting = getColorSettings().colorSettingForLightSource(data);
        // A missing setting is created on first bind and then fetched again, so the code below
        // never sees null.
        if (colorSetting == null) {
            getColorSettings().setColorSettingForLightSource(data, false);
            colorSetting = getColorSettings().colorSettingForLightSource(data);
        }

        if (mode == SelectVelnovexFragment.SelectVelnovexMode.EDIT_COLOR) {//setting colour for config/program

            // Brightness is scaled to alpha; for example, 0.5 * 255 = 127.5, which truncates to
            // 127. Brightness must stay within 0..1 so the alpha stays within 0..255.
            holder.colorSwatch.setBackgroundColor(
                    Color.argb((int) (colorSetting.getBrightness() * 255f),
                            Color.red(colorSetting.getColor()),
                            Color.green(colorSetting.getColor()),
                            Color.blue(colorSetting.getColor())));

            // Exactly one of the three views is shown: disabled when excluded, the swatch when
            // brightness is above zero, and the off text otherwise.
            if (!colorSetting.isIncluded()) {// hidden layer - color off, not included in config
                holder.disabledView.setVisibility(View.VISIBLE);
                holder.offText.setVisibility(View.GONE);
                holder.colorSwatch.setVisibility(View.GONE);


            } else if (colorSetting.getBrightness() > 0) {
                holder.disabledView.setVisibility(View.GONE);
                holder.offText.setVisibility(View.GONE);
                holder.colorSwatch.setVisibility(View.VISIBLE);
            } else {
                holder.disabledView.setVisibility(View.GONE);
                holder.offText.setVisibility(View.VISIBLE);
                holder.colorSwatch.setVisibility(View.GONE);
            }
        }
        else {// selection mode

            // no need to show color sample. only the done icon if included
            holder.disabledView.setVisibility(View.GONE);
            holder.offText.setVisibility(View.GONE);
            holder.colorSwatch.setVisibility(View.GONE);


            // The arrow is hidden in GROUP_SELECTION because groups have no children to open
            // there.
            holder.doneIcon.setVisibility(colorSetting.isIncluded() ? View.VISIBLE : View.GONE);

            // if mode is group selection, then arrow button for showing details of the group should be hidden
            holder.arrowBtn.setVisibility((mode == SelectVelnovexFragment.SelectVelnovexMode.GROUP_SELECTION)
                    ? View.GONE : View.VISIBLE);
        }

    }

    @Override
    public void updateChildView(int groupPosition, int childPosition, SceneGroupViewHolder holder) {
        super.updateChildView(groupPosition, childPosition, holder);

        Velnovex data = (Velnovex) getChild(groupPosition, childPosition);

        holder.disabledView.setOnClickListener(onSwatchClickListener);
        holder.offText.setOnClickListener(onSwatchClickListener);
        holder.colorSwatch.setOnClickListener(onSwatchClickListener);

        // Child tags use getPackedPositionForChild, so the shared listener can tell a child from a
        // group with the same index.
        holder.disabledView.setTag(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
        holder.offText.setTag(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
        holder.colorSwatch.setTag(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));

        // get the color settings for the LED. If it doesn't exist, then create default settings
        ColorSetting colorSetting = getColorSettings().colorSettingForLightSource(data);

        if (colorSetting == null) {
            getColorSettings().setColorSettingForLightSource(data, false);
            colorSetting = getColorSettings().colorSettingForLightSource(data);
            // Unlike the group path, a newly created child setting is explicitly marked excluded.
            colorSetting.setIncluded(false);
        }

        if (mode == SelectVelnovexFragment.SelectVelnovexMode.EDIT_COLOR) {//setting colour for config/program

            holder.colorSwatch.setBackgroundColor(
                    Color.argb((int) (colorSetting.getBrightness() * 255f),
                            Color.red(colorSetting.getColor()),
                            Color.green(colorSetting.getColor()),
                            Color.blue(colorSetting.getColor())));

            if (!colorSetting.isIncluded()) {// hidden layer - color off, not included in config
                holder.disabledView.setVisibility(View.VISIBLE);
                holder.offText.setVisibility(View.GONE);
                holder.colorSwatch.setVisibility(View.GONE);


            } else if (colorSetting.getBrightness() > 0) {
                holder.disabledView.setVisibility(View.GONE);
                holder.offText.setVisibility(View.GONE);
                holder.colorSwatch.setVisibility(View.VISIBLE);
            } else {
                holder.disabledView.setVisibility(View.GONE);
                holder.offText.setVisibility(View.VISIBLE);
                holder.colorSwatch.setVisibility(View.GONE);
            }
        }
        else {// selection mode

            // no need to show color sample. only the done icon if included
            holder.disabledView.setVisibility(View.GONE);
            holder.offText.setVisibility(View.GONE);
            holder.colorSwatch.setVisibility(View.GONE);

            // Child rows get the same done-icon rule as groups but leave the arrow as it is.
            holder.doneIcon.setVisibility(!colorSetting.isIncluded() ? View.GONE : View.VISIBLE);
        }
    }



    /**
     * Holds the Views to display both the Group and associated LED information in one cell
     */
    public static class SceneGroupViewHolder extends ReorderExpandableListViewAdapter.ViewHolder {
        /**
         * The color swatch to show the current color of an LED
         */
        @ReorderExpandableListViewAdapter.CellChildView(viewID = R.id.color_swatch_layout)
        public RelativeLayout colorSwatch;

        /**
         * The Off TextView to display that the LED is off
         */
        @ReorderExpandableListViewAdapter.CellChildView(viewID = R.id.off_txt)
        public TextView offText;

        /**
         * The Disabled imageview to display that an LED is to be excluded.
         */
        @ReorderExpandableListViewAdapter.CellChildView(viewID = R.id.disabled_view)
        public ImageView disabledView;

        /**
         * The Done icon to display that an item is included
         */
        @ReorderExpandableListViewAdapter.CellChildView(viewID = R.id.done_icon)
        public ImageView doneIcon;

    }
}
