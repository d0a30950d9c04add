/*
 * Shows the Simon experience's high scores, with one tab per theme named in the simon_themes_array
 * resource. The experience must be set with setExperience before the fragment resumes, because
 * each tab's content reads getExperience().getScores() keyed by theme name. Tabs are rebuilt on
 * every resume and after the clear button's confirmation deletes all scores and saves the
 * configuration.
 */
package com.velnovex.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.adapter.ScoresAdapter;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.manager.ConfigManager;
import com.velnovex.models.experiences.SimonExperience;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScoresFragment extends BaseFragment implements View.OnClickListener {

    private SimonExperience experience;
    private TabHost tabHost;

    public SimonExperience getExperience() {
        return experience;
    }

    public void setExperience(SimonExperience experience) {
        this.experience = experience;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters from a container are not applied to the
        // root.
        mView = inflater.inflate(R.layout.fragment_scores, null);

        ((Button) mView.findViewById(R.id.scores_clear_button)).setOnClickListener(this);

        tabHost = (TabHost) mView.findViewById(android.R.id.tabhost);
        // setup() is required before adding tabs to a TabHost found by id outside a TabActivity.
        tabHost.setup();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing first keeps a resume from adding a second copy of every tab and makes the lists
        // show the current scores.
        tabHost.clearAllTabs();
        initTabs();
    }

    private void initTabs() {

        TabHost.TabContentFactory factory = new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {

                ListView lv = new ListView(getFragmentContext());
                // The tag is the theme name; a theme without scores gets an empty list that is
                // stored back into the map, so the adapter and the experience share the same list.
                List<Map<String, Object>> scores = (List) getExperience().getScores().get(tag);
                if (scores == null) {
                    scores = new ArrayList<Map<String, Object>>();
                    getExperience().getScores().put(tag, scores);
                }

                ScoresAdapter adapter = new ScoresAdapter(getFragmentContext(), scores);
                lv.setAdapter(adapter);
                return lv;
            }
        };

        String[] names = getFragmentContext().getResources().getStringArray(R.array.simon_themes_array);
        for (String name : names) {
            TabHost.TabSpec spec = tabHost.newTabSpec(name);
            View v = LayoutInflater.from(getFragmentContext()).inflate(R.layout.velnovex_tab_indicator_holo, null);
            ((TextView) v.findViewById(android.R.id.title)).setText(name);
            spec.setIndicator(v);
            spec.setContent(factory);
            tabHost.addTab(spec);
        }

        // Sets every tab title to white; the current tab's title is then set again separately.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(Color.parseColor("#ffffff"));
        }

        TextView tv = (TextView) tabHost.getCurrentTabView().findViewById(android.R.id.title);
        tv.setTextColor(Color.parseColor("#ffffff"));
    }

    @Override
    public void onClick(View v) {

        VelnovexDialog.showChoiceDialog(R.id.Dialog_Experience_Message, "Warning!", "Are you sure you want to delete all high scores?",
                "Delete", "Cancel", new VelnovexDialog.DialogResultCallback() {
                    @Override
                    public void dialogFinishedWithResult(int button) {
                        // Clears every theme's scores and saves. The tabs are cleared before
                        // initTabs() so they are not added twice.
                        if (button == 1) {
                            // Only result 1 clears the scores; any other result leaves them
                            // unchanged. The experience is marked dirty so the configuration save
                            // includes the now-empty score map.
                            getExperience().getScores().clear();
                            getExperience().setDirty(true);
                            ConfigManager.sharedManager().saveConfiguration(null);
                            tabHost.clearAllTabs();
                            initTabs();
                        }
                    }
                });
    }

    @Override
    public boolean shouldAnimate() {
        return true;
    }
}
