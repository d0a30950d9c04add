/*
 * Lists the experience types the manager offers so one can be created. Tapping a row pops this
 * screen, creates a new experience of that type, saves the configuration, and opens an
 * ExperienceEditFragment for it. Tapping a row's help opens the details screen for that type
 * instead, and nothing is created.
 */
package com.velnovex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.adapter.ExperiencesAddAdapter;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.models.experiences.Experience;

import java.util.ArrayList;

public class ExperiencesAddFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, ExperiencesAddAdapter.ExperienceHelpListener {

	private ListView listView;
	/**
	 * Template experiences, one per type; adapter positions index straight into this list.
	 */
	private ArrayList<Experience> experiences;
	private ExperiencesAddAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_add_experiences, container,
				false);
		BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.create_new_experience));

		listView = (ListView) mView
				.findViewById(R.id.newexperience_groups_listview);
		listView.setOnItemClickListener(this);
		// Must run before populateListView, which hands this list to the adapter.
		refreshFromExperienceManager();
		populateListView();
		return mView;
	}

	private void populateListView() {
		adapter = new ExperiencesAddAdapter(getActivity());
		adapter.setHelpListener(this);
		adapter.setDataProvider(experiences);
		listView.setAdapter(adapter);
	}

	private void refreshFromExperienceManager() {
		experiences = ExperienceManager.sharedManager()
				.experienceTypes();
		for (Experience experience : experiences) {
		}
	}

	/**
	 * Hides both action-bar controls, because the edit screen may have left the switch visible.
	 */
	@Override
	public void onResume () {
		super.onResume ();
		((BaseACBActivity)getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
		((BaseACBActivity)getActivity()).isACBHomeBackEnabled = true;

		ImageView optionBtn = (ImageView)((BaseACBActivity)getActivity()).findViewById(R.id.acb_options_img);
		ToggleButton optionSwitch = (ToggleButton)((BaseACBActivity)getActivity()).findViewById(R.id.acb_options_switch);
		optionBtn.setVisibility(View.INVISIBLE);
		optionSwitch.setVisibility(View.INVISIBLE);

	}
	
	@Override
	public boolean shouldAnimate() {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position,
			long arg3) {

		((BaseACBActivity) getActivity()).popScreen();
		// The template only supplies a type; a new experience is built from it below.
		Experience selectedExperience = experiences.get(position);

		Experience newExperience = ExperienceManager.sharedManager()
				.createNewExperienceOfType(
						selectedExperience.getExperienceType(), true);
		// Saved before editing starts, so the new experience is stored even if the editor is left
		// without changes.
		ConfigManager.sharedManager().saveConfiguration(null);

		ExperienceEditFragment frag = new ExperienceEditFragment();
		
		frag.setExperience(newExperience);
		((BaseACBActivity) getActivity()).showNextScreen(frag);
	}

	@Override
	public void helpClickedAtIndex(int index) {
		// The template at this index is passed as is; no experience is created or saved.
		Experience exp = experiences.get(index);
		ExperienceAddDetailsFragment frag = new ExperienceAddDetailsFragment();
		frag.setExperience(exp);
		((BaseACBActivity) getActivity()).showNextScreen(frag);
	}
}
