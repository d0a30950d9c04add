/*
 * Shows string groups and their string children from the base expandable adapter, all in the
 * row_sub_menu_without_icon layout. Group and child rows both build the same ViewHolder with the
 * container, the title and the detail view. Each binding sets the padding, title and detail
 * afresh, so a recycled view keeps nothing from its last use. Groups sit flush while children are
 * indented, and in both the detail line is emptied and hidden.
 */
package com.velnovex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovex.R;

import java.util.List;
import java.util.Map;

public class SupportAdapter extends VelnovexBaseExpandableListAdapter {

	public SupportAdapter(Context context, List<String> groups,
			Map<String, List<String>> childs) {
		super(context, groups, childs);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View conentView, ViewGroup parent) {

		String data = (String) getGroup(groupPosition);
		ViewHolder holder;
		if (conentView == null) {
			conentView = inflater
					.inflate(R.layout.row_sub_menu_without_icon, null);
			holder = new ViewHolder();
			holder.innerContainer = (RelativeLayout) conentView.findViewById(R.id.innerContainer);
			holder.titleText = ((TextView) conentView.findViewById(R.id.title_text));
			holder.detailText = ((TextView) conentView.findViewById(R.id.detail_text));
			conentView.setTag(holder);
		} else {
			holder = (ViewHolder) conentView.getTag();
		}

        // Group padding is set to zero explicitly, so group rows never carry the 75-pixel left
        // padding that child rows use.
        holder.innerContainer.setPadding(0, 0, 0, 0);
        holder.titleText.setVisibility(View.VISIBLE);
		holder.titleText.setText(data);
        // The detail text is cleared as well as made INVISIBLE, so its space stays in the layout
        // but no stale text is kept.
        holder.detailText.setText("");
        holder.detailText.setVisibility(View.INVISIBLE);
        return conentView;

	}

	@Override
	public View getChildView(int grouoPos, int childPos, boolean b,
			View conentView, ViewGroup parent) {

		// The child is cast to String, which fits the List<String> values of the childs map passed
		// to the constructor.
		String titleText = (String) getChild(grouoPos, childPos);
		ViewHolder holder;
		if (conentView == null) {
			conentView = inflater
					.inflate(R.layout.row_sub_menu_without_icon, null);
			holder = new ViewHolder();
			holder.innerContainer = (RelativeLayout) conentView.findViewById(R.id.innerContainer);
			holder.titleText = ((TextView) conentView.findViewById(R.id.title_text));
			holder.detailText = ((TextView) conentView.findViewById(R.id.detail_text));
			conentView.setTag(holder);
		} else {
			holder = (ViewHolder) conentView.getTag();
		}

        // Child rows are indented relative to their group
        holder.innerContainer.setPadding(75, 0, 0, 0);
		holder.titleText.setVisibility(View.VISIBLE);
		holder.titleText.setText(titleText);
        holder.detailText.setText("");
        holder.detailText.setVisibility(View.INVISIBLE);


        return conentView;
	}

	static class ViewHolder {
		public View headerLayout;
		public TextView titleText;
		public TextView detailText;
		public RelativeLayout innerContainer;

	}
}
