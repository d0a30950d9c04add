/*
 * Shows the scenes in a list, keeps the tapped one as selectedScene and reports each tap to an
 * optional OnSceneChangeListener. The preview click saves the current light state through
 * VelnovexMasterManager, applies the scene's color settings and pushes a SelectVelnovexFragment,
 * which it remembers in detailsFragment. On the next onResume that reference marks a return from
 * preview: the saved state is restored, a dirty scene is reported as edited, and the reference is
 * cleared.
 */
package com.velnovex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.adapter.SceneSelectionAdapter;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.models.Scene;

/**
 * Lists scenes and tracks the chosen one. The preview button opens SelectVelnovexFragment on that
 * scene and restores the lights when the user comes back.
 */
public class SelectSceneFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView listView;
    private SceneSelectionAdapter adapter;
    private OnSceneChangeListener onSceneChangeListener;
    private Scene selectedScene;
    private Button previewButton;

    public OnSceneChangeListener getOnSceneChangeListener() {
        return onSceneChangeListener;
    }

    public void setOnSceneChangeListener(OnSceneChangeListener onSceneChangeListener) {
        this.onSceneChangeListener = onSceneChangeListener;
    }

    public Scene getSelectedScene() {
        return selectedScene;
    }

    public void setSelectedScene(Scene selectedScene) {
        this.selectedScene = selectedScene;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_select_scene, null);
        listView = (ListView) mView.findViewById(R.id.theme_groups_listview);
        listView.setOnItemClickListener(this);

        // The adapter gets selectedScene only here, so a scene passed to setSelectedScene must be
        // set before the view is created for it to be highlighted at first.
        adapter = new SceneSelectionAdapter(getActivity(), getActivity().getLayoutInflater(), selectedScene);

        listView.setAdapter(adapter);
        previewButton = (Button) mView.findViewById(R.id.preview_btn);
        previewButton.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // detailsFragment is non-null only after onClick pushed the preview screen, so this branch
        // runs once on coming back from it.
        updateOptionBtn();
        if (detailsFragment != null) {
            VelnovexMasterManager.sharedManager().restoreState();
            if (selectedScene.isDirty()) {
                if (onSceneChangeListener != null) {
                    onSceneChangeListener.onSceneEdited(selectedScene);
                }
            }
            // Clearing the reference stops a later resume from restoring the lights or reporting
            // the edit again.
            detailsFragment = null;
        }
        // Preview is enabled only when the list holds at least one scene.
        previewButton.setEnabled(adapter.getCount() > 0);
    }

    /**
     * Shows the back arrow and hides the action bar's option image and switch, which this screen
     * does not use.
     */
    public void updateOptionBtn() {
        ((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        ((BaseACBActivity) getActivity()).isACBHomeBackEnabled = true;
        ImageView optionBtn = (ImageView) (((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_img));
        ToggleButton optionSwitch = (ToggleButton) (((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_switch));
        optionBtn.setVisibility(View.INVISIBLE);
        optionSwitch.setVisibility(View.INVISIBLE);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is told of the new selection and redrawn so the highlight moves to the
        // tapped row.
        selectedScene = (Scene) adapter.getItem(position);
        adapter.setSelectedScene(selectedScene);
        adapter.notifyDataSetChanged();

        if (onSceneChangeListener != null) {
            onSceneChangeListener.onSceneChanged(selectedScene);
        }
    }

    @Override
    public boolean shouldAnimate() {
        return true;
    }

    /**
     * Set by onClick and cleared by onResume; non-null means the user is returning from a preview.
     */
    private SelectVelnovexFragment detailsFragment;

    public void onClick(View v) {
        // The state is saved before the scene's colors are applied, so restoreState in onResume
        // brings the lights back to how they were before the preview. selectedScene is
        // dereferenced here and must already be chosen.
        VelnovexMasterManager.sharedManager().saveState();
        VelnovexMasterManager.sharedManager().applyColorSettings(selectedScene.getColorSettings());

        detailsFragment = new SelectVelnovexFragment();
        detailsFragment.setScene(selectedScene);
        detailsFragment.setColorSettings(selectedScene.getColorSettings());
        ((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        ((BaseACBActivity) getActivity()).isACBHomeBackEnabled = true;
        ((TextView) (((BaseACBActivity) getActivity()).customNav.findViewById(R.id.acb_title))).setText(selectedScene.getName());
        ((BaseACBActivity) getActivity()).showNextScreen(detailsFragment);
    }

    /**
     * onSceneChanged fires on every tap in the list; onSceneEdited fires after a preview only if
     * the scene was marked dirty.
     */
    public static interface OnSceneChangeListener {
        public void onSceneChanged(Scene selectedScene);

        public void onSceneEdited(Scene scene);
    }

}
