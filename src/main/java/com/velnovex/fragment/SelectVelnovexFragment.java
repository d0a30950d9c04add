/*
 * Lists light-source groups with their members and lets the user either edit colors or toggle
 * inclusion, depending on mode. In EDIT_COLOR a swatch click cycles an item through included at
 * full brightness, brightness zero and excluded, while a row click selects one item and slides in
 * the color picker, whose colorChanged callback feeds applyColorWithBrightness. In the other modes
 * a row click asks the experience to flip inclusion and repaints the rows. Each change is sent to
 * the lights through VelnovexMasterManager, copied into the models and into colorSettings, and a
 * group's setting is recomputed from its members when one member changes. Mode, colorSettings and
 * scene must be set before onStart, which builds the adapter.
 */
package com.velnovex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.adapter.VelnovexDetailsAdapter;
import com.velnovex.adapter.ReorderExpandableListViewAdapter;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.models.ColorSetting;
import com.velnovex.models.ColorSettingCollection;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.Scene;
import com.velnovex.models.experiences.Experience;
import com.velnovex.models.experiences.velnoVexSelectionExperience;
import com.velnovex.utils.Util;
import com.velnovex.views.ColorPickerView;
import com.velnovex.views.ReorderExpandableListView;

public class SelectVelnovexFragment extends BaseFragment implements ReorderExpandableListViewAdapter.ReorderExpandableListViewListener<Group, Velnovex>, ColorPickerView.ColorPickerListener, View.OnClickListener {

    /**
     * Read in setAdapter, so setMode must be called before onStart to take effect on the list.
     */
    private SelectVelnovexMode mode = SelectVelnovexMode.EDIT_COLOR;
    private Scene scene;
    private velnoVexSelectionExperience experience;
    /**
     * Must be non-null before onStart: setAdapter looks up each group's setting in it without a
     * null check.
     */
    private ColorSettingCollection colorSettings;
    private ReorderExpandableListView listView;
    private VelnovexDetailsAdapter adapter;
    private ColorPickerView colorPickerView;

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public Experience getExperience() {
        return experience;
    }

    public void setExperience(velnoVexSelectionExperience experience) {
        this.experience = experience;
    }

    public ColorSettingCollection getColorSettings() {
        return colorSettings;
    }

    public void setColorSettings(ColorSettingCollection colorSettings) {
        this.colorSettings = colorSettings;
    }

    public SelectVelnovexMode getMode() {
        return mode;
    }

    public void setMode(SelectVelnovexMode mode) {
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_scenes, null);
        listView = (ReorderExpandableListView) mView.findViewById(R.id.scenes_listview);
        colorPickerView = (ColorPickerView) mView.findViewById(R.id.color_picker_view);
        // The default button stays hidden; defaultColorChanged ignores any call anyway.
        colorPickerView.setDefaultButtonVisibile(false);
        colorPickerView.setListener(this);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        ((BaseACBActivity) getActivity()).isACBHomeBackEnabled = true;
        ImageView optionBtn = (ImageView) (((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_img));
        ToggleButton optionSwitch = (ToggleButton) (((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_switch));
        optionBtn.setVisibility(View.INVISIBLE);
        optionSwitch.setVisibility(View.INVISIBLE);
        // The adapter is rebuilt on every start, so expansion is recomputed from the current color
        // settings each time the screen appears.
        setAdapter();
    }

    protected void setAdapter() {
        adapter = new VelnovexDetailsAdapter(mView.getContext(), getFragmentManager(), GroupManager.sharedManager().getGroups(), false, listView);
        adapter.setMode(mode);
        adapter.setOnSwatchClickListener(this);
        adapter.setListViewListener(this);
        adapter.setColorSettings(colorSettings);
        adapter.setSelectable(true);
        // In GROUP_SELECTION groups cannot be expanded, so only whole groups can be toggled.
        adapter.setExpandable(mode != SelectVelnovexMode.GROUP_SELECTION);
        listView.setOnStateVisible(false);
        listView.disableSwipeToDismiss();

        // A group starts expanded only when it is included but not all of its members are. For
        // example, group included with members A included and B excluded gives expanded; all
        // members included gives collapsed; group excluded or without a setting gives collapsed.
        for (Group group : adapter.getDataProvider()) {
            ColorSetting groupSetting = getColorSettings().colorSettingForLightSource(group);
            if ((groupSetting != null) && groupSetting.isIncluded() == true) {
                boolean allIncluded = true;
                for (Velnovex velnovex : group.getiLumiArray()) {
                    ColorSetting setting = getColorSettings().colorSettingForLightSource(velnovex);
                    if ((setting == null) || setting.isIncluded() == false) {
                        allIncluded = false;
                        break;
                    }
                }
                group.setExpanded(!allIncluded);
            } else {
                group.setExpanded(false);
            }
        }
        listView.setAdapter(adapter);
    }

    public void dragStarted(long itemPosition) {

    }

    /**
     * Returns the requested target unchanged, accepting every drop position.
     */
    public long indexPathForMove(long fromIndex, long toIndex) {
        return toIndex;
    }

    public void dragEnded(long fromIndex, long toIndex) {

    }

    public void onCellBeganSwipe(int position) {

    }

    public void onCellSwiped(int position, boolean toBack) {

    }

    /**
     * Returning true reports the click as handled. The experience is marked dirty only when one
     * was set.
     */
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        Group group = (Group) adapter.getGroup(groupPosition);
        setGroupSelected(group);
        if (experience != null) {
            experience.setDirty(true);
        }
        return true;
    }

    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Velnovex velnovex = (Velnovex) adapter.getChild(groupPosition, childPosition);
        setVelnovexSelected(velnovex);
        if (experience != null) {
            experience.setDirty(true);
        }
        return true;
    }

    public void onEditingChanged(boolean editing) {

    }

    public void onGroupDelete(Group group) {

    }

    public void onChildDelete(Velnovex child) {

    }

    public void onGroupNameEdited(Group group, String editedName) {

    }

    public void onChildNameEdited(Velnovex child, String editedName) {

    }

    public void onClick(View v) {
        if (mode == SelectVelnovexMode.EDIT_COLOR) {
            if (scene != null) {
                scene.setDirty(true);
            }
            // The swatch view's tag must hold its list position as a Long; any other tag makes
            // this cast fail.
            long position = (Long) v.getTag();
            Object object = adapter.getItem(position);
            if (Util.IS_GROUP(object)) {
                setGroupSelected((Group) object);
            } else {
                setVelnovexSelected((Velnovex) object);
            }
            // The setting is assumed to exist for every row that has a swatch.
            ColorSetting setting = adapter.getColorSettings().colorSettingForLightSource(object);
            if (setting.isIncluded() == false) {
                setting.setIncluded(true);
                setting.setBrightness(1f);
                // Brightness 1f becomes 255, so the light is switched on at full brightness.
                applyColorWithBrightness(object, setting.getColor(), (int) (setting.getBrightness() * 255));
            } else if (setting.getBrightness() > 0) {
                setting.setBrightness(0f);
                // At zero brightness the item stays included; the next click excludes it.
                applyColorWithBrightness(object, setting.getColor(), (int) (setting.getBrightness() * 255));
            } else {
                // Excluding a group repaints its visible children. Excluding an velnoVex recomputes
                // the parent group's setting from its members.
                getColorSettings().setIncludedForLightSource(object, false);
                adapter.updateViewAtPosition(position);
                if (Util.IS_GROUP(object)) {
                    Group group = (Group) object;
                    if (group.isExpanded()) {
                        for (Velnovex velnovex : group.getiLumiArray()) {
                            adapter.updateViewForItem(velnovex);
                        }
                    }
                } else {
                    getColorSettings().updateColorSettingForGroupBasedOnIlumis(((Velnovex) object).getParentGroup());
                    adapter.updateViewForItem(((Velnovex) object).getParentGroup());
                }
            }
        }
    }

    /**
     * Pushes the selected item's color, brightness and name into the picker. Model brightness 0..1
     * becomes 0..255 with truncation, so 0.5 gives 127.
     */
    public void updateUI() {
        if (adapter != null) {
            Object object = adapter.getSelectedItem();
            if (object != null) {
                if (Util.IS_GROUP(object)) {
                    Group group = (Group) object;
                    colorPickerView.updateUI(group.getColor(), (int) (group.getBrightness() * 255), group.getName());
                } else {
                    Velnovex velnovex = (Velnovex) object;
                    colorPickerView.updateUI(velnovex.getColor(), (int) (velnovex.getBrightness() * 255), velnovex.getName());
                }
            }
        }
    }

    private void bottomViewAnim() {
        // The picker is made visible before the 700 ms slide-in starts so the animation is seen.
        Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);
        rotation.setDuration(700);
        colorPickerView.setVisibility(View.VISIBLE);
        colorPickerView.startAnimation(rotation);
    }

    private void bottomViewAnimOut() {
        Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_bottom);
        rotation.setDuration(700);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            // Hiding waits for the animation's end; setting GONE at once would cut the slide-out
            // short.
            public void onAnimationEnd(Animation animation) {
                colorPickerView.setVisibility(View.GONE);

            }
        });
        colorPickerView.startAnimation(rotation);
    }

    /**
     * In EDIT_COLOR, selection is exclusive: only this group is marked and every velnoVex is cleared.
     * Otherwise the experience is told to flip the group's current inclusion. Members then copy
     * whatever inclusion the group's setting holds after that call.
     */
    protected void setGroupSelected(Group group) {
        if (mode == SelectVelnovexMode.EDIT_COLOR) {
            for (Group gr : adapter.getDataProvider()) {
                gr.setSelected(gr.equals(group));
                for (Velnovex il : gr.getiLumiArray()) {
                    il.setSelected(false);
                }
            }
            adapter.notifySelectionChanged();
            if (colorPickerView.getVisibility() != View.VISIBLE) {
                bottomViewAnim();
            }
            updateUI();
        } else {
            // This branch dereferences the group's setting, so a group must have one, unlike the
            // member branch below.
            ColorSetting setting = colorSettings.colorSettingForLightSource(group);
            if (experience != null) {
                // Passes true when the group is currently excluded, so the call asks to flip its
                // inclusion.
                experience.includeObjectInExperience(group, setting.isIncluded() == false ? true : false);
            }
            for (Velnovex velnovex : group.getiLumiArray()) {
                colorSettings.setIncludedForLightSource(velnovex, setting.isIncluded());
            }
            adapter.updateViewForItem(group);
            if (group.isExpanded()) {
                for (Velnovex velnovex : group.getiLumiArray()) {
                    adapter.updateViewForItem(velnovex);
                }
            }
        }
    }

    /**
     * Mirrors setGroupSelected for one velnoVex. The parent row is repainted because its state
     * depends on its members.
     */
    protected void setVelnovexSelected(Velnovex velnovex) {
        if (mode == SelectVelnovexMode.EDIT_COLOR) {
            for (Group gr : adapter.getDataProvider()) {
                gr.setSelected(false);
                for (Velnovex il : gr.getiLumiArray()) {
                    il.setSelected(il.equals(velnovex));
                }
            }
            adapter.notifySelectionChanged();
            if (colorPickerView.getVisibility() != View.VISIBLE) {
                bottomViewAnim();
            }
            updateUI();
        } else {
            ColorSetting setting = colorSettings.colorSettingForLightSource(velnovex);
            if (experience != null) {
                // A member with no setting is treated as excluded, so the call asks to include it.
                experience.includeObjectInExperience(velnovex, (setting == null) || setting.isIncluded() == false ? true : false);
            }
            adapter.updateViewForItem(velnovex);
            adapter.updateViewForItem(velnovex.getParentGroup());
        }
    }

    /**
     * Brightness is 0..255. A null object is ignored. The value is sent to the light first, then
     * stored on the model as 0..1, so 128 becomes about 0.502. An object that is neither a Group
     * nor an Velnovex is only sent to the light.
     */
    public void applyColorWithBrightness(Object object, int color, int brightness) {
        if (object != null) {
            if (scene != null) {
                scene.setDirty(true);
            }
            VelnovexMasterManager.sharedManager().applyColorWithBrightnessToLightsource(object, color, brightness);
            if (object instanceof Group) {
                Group group = (Group) object;
                group.setColor(color);
                group.setBrightness(brightness / 255f);
                // The updated model values are written back into the collection after the model
                // changes.
                getColorSettings().setColorSettingForLightSource(group);
                // The adapter may still be null when this runs before onStart; the lights and
                // models are updated regardless.
                if (adapter != null) {
                    adapter.updateViewForItem(group);
                    if (group.isExpanded()) {
                        for (Velnovex velnovex : group.getiLumiArray()) {
                            adapter.updateViewForItem(velnovex);
                        }
                    }
                }
            } else if (object instanceof Velnovex) {
                Velnovex velnovex = (Velnovex) object;
                velnovex.setColor(color);
                velnovex.setBrightness(brightness / 255f);
                getColorSettings().setColorSettingForLightSource(velnovex);
                // The parent group's setting is recomputed from its members after one of them
                // changes.
                getColorSettings().updateColorSettingForGroupBasedOnIlumis(velnovex.getParentGroup());
                if (adapter != null) {
                    adapter.updateViewForItem(velnovex);
                    adapter.updateViewForItem(velnovex.getParentGroup());
                }
            }
        }
    }

    /**
     * Applies the picker's color to whatever row the adapter has selected; with no selection the
     * call does nothing.
     */
    public void colorChanged(int color, int brightness) {
        applyColorWithBrightness(adapter.getSelectedItem(), color, brightness);
    }

    public void defaultColorChanged(int color, int brightness) {

    }

    /**
     * While the picker is shown, the action bar and list are hidden; they come back only once a
     * hide has finished animating.
     */
    public void colorPickerVisibilityChanged(boolean shown, boolean animating) {
        if (shown) {
            getActivity().getActionBar().hide();
            listView.setVisibility(View.INVISIBLE);
        } else if (!animating) {
            getActivity().getActionBar().show();
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Slides the picker out, so it ends hidden by the time the screen is shown again.
        bottomViewAnimOut();
    }

    @Override
    public boolean shouldAnimate() {
        return true;
    }

    /**
     * Only EDIT_COLOR reacts to swatch clicks and uses the picker; SELECTION and GROUP_SELECTION
     * toggle inclusion through the experience, with groups expandable only in SELECTION.
     */
    public static enum SelectVelnovexMode {
        EDIT_COLOR, SELECTION, GROUP_SELECTION,
    }

}
