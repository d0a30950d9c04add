/*
 * Shows experiences in a reorderable list with expansion and selection turned off and state
 * display enabled on the list view. Each annotated field in the view holder names the view ID it
 * is bound to inside row_experiences. When a row is drawn, its icon and two description lines are
 * set, and some experiences are switched off on the model itself when they cannot be active.
 */
package com.velnovex.adapter;

import android.app.FragmentManager;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.manager.MusicManager;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.experiences.Experience;
import com.velnovex.models.experiences.velnoVexSelectionExperience;
import com.velnovex.views.ReorderExpandableListView;

import java.util.ArrayList;

public class ExperiencesAdapter extends
		ReorderExpandableListViewAdapter<Experience, Experience, ExperiencesAdapter.ExperienceViewHolder> {

	public static class ExperienceViewHolder extends ReorderExpandableListViewAdapter.ViewHolder
	{
		@CellChildView(viewID = R.id.experiences_image)
		public ImageView image;

		@CellChildView(viewID = R.id.experiences_time)
		public TextView timeText;

		@CellChildView(viewID = R.id.experiences_groups)
		public TextView groupsText;
	}

	public ExperiencesAdapter(Context context,
			FragmentManager fragmentManager, ArrayList<Experience> dataProvider,
							  boolean editable, ReorderExpandableListView listView) {
		// The list view is passed to the base class and is also used here, so it must not be null.
		super(context, fragmentManager, dataProvider, editable, R.layout.row_experiences, listView);
		setExpandable(false);
		setSelectable(false);

		listView.setOnStateVisible(true);
	}

	@Override
	public void updateGroupView(int groupPosition, ExperienceViewHolder vh) {

		// The base binding runs first, so the fields set below replace anything it wrote to these
		// views.
		super.updateGroupView(groupPosition, vh);

		Experience experience = (Experience) getGroup(groupPosition);

		vh.image.setImageResource(experience.getIconResourceID());

		// A music sync experience is switched off whenever no music is playing. The change is
		// written to the model during binding.
		if(experience.getExperienceType() == ExperienceType.ExperienceType_MusicSync && MusicManager.sharedManager().isPlaying() == false){
			experience.setOn(false);
		}

		// A selection experience with an empty group list is likewise switched off.
		if(experience instanceof velnoVexSelectionExperience && ((velnoVexSelectionExperience) experience).getGroups().isEmpty()){
			experience.setOn(false);
		}

		vh.timeText.setText(experience.getDescription());

		vh.groupsText.setText(experience.getSubDescription());

	}

}
