/*
 * Shows the current network's experiences in a reorderable expandable list and turns list gestures
 * into changes on the shared experience manager. Each resume and each cloud-configuration
 * broadcast rebuilds the adapter from the manager and drops edit mode. Swipes switch an experience
 * on or off. Drags, deletes and renames change the list and mark it dirty through setDirty.
 * Leaving edit mode saves the configuration. The action-bar option image opens the add screen, and
 * a group tap opens the edit screen.
 */
package com.velnovex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.adapter.ExperiencesAdapter;
import com.velnovex.adapter.ReorderExpandableListViewAdapter;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.experiences.Experience;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.GlowUtil;
import com.velnovex.views.ReorderExpandableListView;

import java.util.ArrayList;

public class ExperiencesFragment extends BaseFragment implements ReorderExpandableListViewAdapter.ReorderExpandableListViewListener<Experience, Experience>{

	private ReorderExpandableListView listView;
	/**
	 * The list the adapter was built from and that setDirty hands back to the manager; it is
	 * replaced together with the adapter in setExperiencesAdapter.
	 */
	private ArrayList<Experience> experiences;
	private ExperiencesAdapter adapter;
	/**
	 * Set once the add screen has been opened and never cleared, so onResume opens it by itself
	 * for an empty list at most once per fragment instance.
	 */
	private ExperiencesAddFragment experiencesAddFragment;
	private ExperienceEditFragment experienceEditFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.fragment_experiences, container, false);
		
		BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.leftmenu_experiences));
		
		listView = (ReorderExpandableListView) mView.findViewById(R.id.listview);
		listView.setOnStateVisible(true);
		
		// Registered with the view's context here and removed in onDestroy, so the receiver stays
		// active across pause and resume for the fragment's whole life.
		LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.velnovex.action.CONFIGURATION_LOADED_FROM_CLOUD"));
		
		// Passes the master manager's maximum connection count to the SDK each time the view is
		// created.
		VelnovexSDK.sharedManager().setProxyAmount(VelnovexMasterManager.sharedManager().getMaxConnectionAllowed());
		
		return mView;
	}

	// Leaves editing mode and reloads the list when a configuration arrives from the cloud.
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Edit mode is left before the adapter is replaced; setExperiencesAdapter then calls
			// setEditing(false) again to reset the action bar.
			if (adapter.isEditing()) {
				setEditing(false);
			}
			setExperiencesAdapter();
		}
	};
	
	@Override
	public void onDestroy() {
		// Unregisters with the same view context used for registration; if no view was inflated
		// there is nothing to remove.
		if (mView != null && mView.getContext() != null) {
			LocalBroadcastManager.getInstance(mView.getContext()).unregisterReceiver(broadcastReceiver);
		}
		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reloads from the manager on every resume, so the list shows what the manager holds after
		// returning from another screen.
		setExperiencesAdapter();
		
		if (this.experiencesAddFragment == null) {
			if (experiences.size() < 1) {
				// The experience list is empty. So show the add experience view.
				onACBOptionClicked(R.id.acb_options_img);
			}
		}
		
		// Any count above zero makes the add option glow; onPause stops the glow.
		if (ExperienceManager.sharedManager().newExperienceCount() > 0) {
			GlowUtil.startViewGlowing(((BaseACBActivity)getActivity()).findViewById(R.id.acb_options_img));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stops the glow only when one is running, so a pause without a glow changes nothing.
		if (GlowUtil.isViewGlowing(((BaseACBActivity)getActivity()).findViewById(R.id.acb_options_img))) {
			GlowUtil.stopGlowingView(((BaseACBActivity)getActivity()).findViewById(R.id.acb_options_img));
		}
	}
	
	@Override
	public boolean onBackPressed() {
		boolean handled;
		
		// Back leaves edit mode first, and the base class handles it only when the list is not
		// being edited.
		if (this.adapter != null && this.adapter.isEditing()) {
			this.adapter.setEditing(false);
			handled = true;
		} else {
			handled = super.onBackPressed();
		}
		
		return handled;
	}
	
	@Override
	public boolean canDrawerOpen() {
		return true;
	}

	/**
	 * Fetches the current network's experiences, builds a new adapter over that list with this
	 * fragment as its listener, and forces non-editing mode. The previous adapter is discarded, so
	 * any edit state it held is lost.
	 */
	private void setExperiencesAdapter() {
		experiences = ExperienceManager.sharedManager().getExperiencesForCurrentNetwork();
		
		for (Experience experience:experiences) {
		}
		
		adapter = new ExperiencesAdapter(mView.getContext(), getFragmentManager(), experiences, true, listView);
		adapter.setListViewListener(this);
		
		listView.setAdapter(adapter);

		setEditing(false);
	}

	/**
	 * Both branches show the plus image. They differ only in the title and the home indicator,
	 * which is a back arrow while editing and the drawer icon otherwise. Does nothing while the
	 * fragment is detached from an activity.
	 */
	public void setEditing(boolean editing) {
		BaseACBActivity activity = (BaseACBActivity) getActivity();
		if (activity != null) {
			// Pan mode moves the window instead of resizing it when the soft keyboard opens, so
			// the list keeps its size.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	
			if (editing) {
				updateOptionBtn(View.VISIBLE, R.drawable.plus_icon);
				BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.edit_experiences));
				((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
			} else {
				updateOptionBtn(View.VISIBLE, R.drawable.plus_icon);
				BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.leftmenu_experiences));
				((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
			}
			
			// Mirrors the editing flag on the activity so its home button acts as back while
			// editing.
			activity.isACBHomeBackEnabled = editing;
	
			((ToggleButton) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_switch)).setVisibility(View.INVISIBLE);
	
			// Redraws the rows so they pick up the new editing state.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The image is replaced only when the button is made visible. The toggle switch in the same
	 * slot is hidden in every case.
	 */
	public void updateOptionBtn(int visable, int imgResource) {
		ImageView optionBtn = (ImageView) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_img);
		optionBtn.setVisibility(visable);
		if (visable == View.VISIBLE) {
			optionBtn.setImageDrawable(getResources().getDrawable(imgResource));
		}

		((ToggleButton) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_switch)).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onACBOptionClicked(int viewId) {
		super.onACBOptionClicked(viewId);

		// Each click builds a new add fragment, and the field keeps the most recent one.
		if (viewId == R.id.acb_options_img) {
			experiencesAddFragment = new ExperiencesAddFragment();
			
			((BaseACBActivity)getActivity()).showNextScreen(this.experiencesAddFragment);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks count only while the sliding menu is open; the view's tag must hold an Integer
		// menu position.
		if (((BaseACBActivity) getActivity()).isSlidingMenuOpen()) {
			int position = (Integer) v.getTag();
			((BaseACBActivity) getActivity()).onLeftMenuClicked(position);
		}
	}
	
	/**
	 * Builds a fresh edit screen for the tapped experience and shows it next.
	 */
	private void selectExperience(Experience experience) {
		experienceEditFragment = new ExperienceEditFragment();
		
		experienceEditFragment.setExperience(experience);
		
		((BaseACBActivity)getActivity()).showNextScreen(experienceEditFragment);
	}
	
	@Override
	public void onCellBeganSwipe(int groupPosition) {
		
	}
	
	@Override
	public void onCellSwiped(int groupPosition, boolean activate) {
		Experience experience = (Experience) adapter.getItem(groupPosition);
		// Acts only when the swipe changes the state. For example, swiping an experience that is
		// already on to on does nothing.
		if (experience != null && experience.isOn() != activate) {
			experienceSwiped(experience, activate, null);
		}
	}
	
	/**
	 * Sets the local flag and marks the manager dirty before the manager call, so the row shows
	 * the new state at once. The completion is moved to the main thread, refreshes the adapter,
	 * then forwards the same success flag and error to the optional callback. The local flag stays
	 * as set whatever the result.
	 */
	private void experienceSwiped(final Experience experience, boolean isOn, final CompletionCallback callback) {
		experience.setOn(isOn);
		ExperienceManager.sharedManager().setDirty(true);
		ExperienceManager.sharedManager().switchOnExperience(experience, isOn, new CompletionCallback() {
			
			@Override
			public void onCompletion(final boolean isSuccess, final ErrorInfo errorInfo) {
				
				VelnovexApp.runOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
						
						if (callback != null) {
							callback.onCompletion(isSuccess, errorInfo);
						}
					}
				});
			}
		});
	}
	
	@Override
	public void onEditingChanged(boolean isEditing) {
		setEditing(isEditing);

		// Only leaving edit mode saves the configuration; entering it changes the UI alone.
		if (!isEditing) {
			/*   save data */
			saveExperiences();
		}
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning true marks the tap as handled, so the list does not expand the group and the
		// edit screen opens instead.
		Experience experience = (Experience) adapter.getGroup(groupPosition);
		
		this.selectExperience(experience);
		
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}

	@Override
	public void dragStarted(long packedPosition) {
	}

	@Override
	public long indexPathForMove(long sourcePosition, long destinationPosition) {
		// Accepts every drop target unchanged.
		return destinationPosition;
	}

	@Override
	public void dragEnded(long sourcePosition, long destinationPosition) {
		// Only group drags are applied; a dragged child row changes nothing.
		int packedPositionType = ExpandableListView.getPackedPositionType(sourcePosition);

		if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int groupSourceIndex = ExpandableListView.getPackedPositionGroup(sourcePosition);
			int groupDestinationIndex = ExpandableListView.getPackedPositionGroup(destinationPosition);

			// The packed positions are reduced to group indexes, and the experience is removed and
			// added again at the destination index.
			Experience experience = (Experience) adapter.getGroup(groupSourceIndex);
			adapter.removeGroup(experience, false);
			adapter.addGroup(groupDestinationIndex, experience);
			adapter.notifyDataSetChanged();
			setDirty();
			return;
		}
	}

	@Override
	public void onGroupDelete(final Experience group) {
		// The removal runs later on the main thread, after setDirty below has already run. If
		// switching off fails, the experience stays in the list.
		if (group.isOn()) {
			// Switch the experience off first and remove it only once that succeeded.
			this.experienceSwiped(group, false, new CompletionCallback() {
				
				@Override
				public void onCompletion(boolean isSuccess, ErrorInfo errorInfo) {
					if (isSuccess) {
						VelnovexApp.runOnMainThread(new Runnable() {
							
							@Override
							public void run() {
								adapter.removeGroup(group);
							}
						});
					}
				}
			});
			
		} else {
			adapter.removeGroup(group);
		}
		// Runs at once in both branches, before any removal that waits for the switch-off.
		setDirty();
	}

	@Override
	public void onChildDelete(Experience child) {
		
	}

	/**
	 * Stores whatever name the manager returns for the requested one, so the saved name can differ
	 * from the typed one.
	 */
	@Override
	public void onGroupNameEdited(Experience group, String name) {
		// Check the name is valid!
		group.setName(ExperienceManager.sharedManager().getFirstAvailableNameForExperience(group, name));
		
		setDirty();
	}

	@Override
	public void onChildNameEdited(Experience child, String name) {
		
	}

	/**
	 * Every list change funnels through here; nothing reaches storage until saveExperiences runs
	 * when edit mode ends.
	 */
	public void setDirty() {
		ExperienceManager.sharedManager().setExperiences(experiences);
		ExperienceManager.sharedManager().setDirty(true);
	}

	public void saveExperiences() {
		// No completion callback is passed, so the save result is not observed here.
		ConfigManager.sharedManager().saveConfiguration(null);
	}
	
}
