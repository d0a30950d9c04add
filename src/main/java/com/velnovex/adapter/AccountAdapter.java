/*
 * Builds the rows of an expandable account menu: group rows show a title and an optional icon
 * taken from a parallel list of resource IDs, and child rows show only indented text. Both row
 * kinds inflate the same row_sub_menu layout and cache its views in a ViewHolder stored as the
 * row's tag, so recycled rows skip the lookups but must have every varying property set again on
 * each bind. Group row 0 is drawn larger and shows the current Parse user's picture whenever the
 * menu has more than one group.
 */
package com.velnovex.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.views.UserImageView;
import com.parse.ParseUser;

import java.util.List;
import java.util.Map;

/**
 * Group titles and child lists are passed to the base adapter; this class adds the per-group icon
 * list and the row drawing.
 */
public class AccountAdapter extends VelnovexBaseExpandableListAdapter {

	/**
	 * Indexed by group position; it may be null or shorter than the group list, and rows beyond
	 * its end get no icon.
	 */
	private List<Integer> iconIDList;

	public List<Integer> getIconIDList() {
		return iconIDList;
	}

	public AccountAdapter(Context ctx, List<String> mGroups,
			Map<String, List<String>> mChildrens, List<Integer> mIconId) {
		super(ctx, mGroups, mChildrens);
		iconIDList = mIconId;
	}

	/**
	 * Scales by the screen's horizontal dpi over the 160 dpi baseline and rounds to the nearest
	 * pixel; for example, at an xdpi of 320, 48 dp gives 96 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getContext().getResources()
				.getDisplayMetrics();
		int px = Math.round(dp
				* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		String item = (String) getGroup(groupPosition);
		Integer theID = null;
		// The size check keeps positions past the end of the icon list from throwing; those rows
		// leave the icon view as the recycled row had it.
		if ((iconIDList != null) && (iconIDList.size() > groupPosition))
			theID = iconIDList.get(groupPosition);

		ViewHolder vh = null;

		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.row_sub_menu, null);

			vh = new ViewHolder();

			vh.innerContainer = (RelativeLayout) convertView
					.findViewById(R.id.innerContainer);
			vh.titleText = (TextView) convertView.findViewById(R.id.title_text);
			vh.titleText2 = (TextView) convertView
					.findViewById(R.id.title_text_2);
			vh.detailText = (TextView) convertView
					.findViewById(R.id.detail_text);
			vh.icon = (UserImageView) convertView
					.findViewById(R.id.leftmenu_btn_icon);
			vh.detailArrow = (ImageView) convertView
					.findViewById(R.id.details_arrow);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		if (theID != null)
		{
			vh.icon.setVisibility(View.VISIBLE);
			vh.icon.setImage(theID);
		}

		// Rows 0, 3, 4 and 5 hide the arrow with INVISIBLE rather than GONE, so their text keeps
		// the same layout as rows that show it.
		if (groupPosition == 0 || groupPosition == 3 || groupPosition == 4
				|| groupPosition == 5) {
			vh.detailArrow.setVisibility(View.INVISIBLE);

		} else {
			vh.detailArrow.setVisibility(View.VISIBLE);
		}

		// the first row shows the current user with a larger icon
		if (groupPosition == 0 && groups.size() > 1) {

			vh.titleText.setVisibility(View.VISIBLE);
			vh.titleText2.setVisibility(View.GONE);
			vh.detailText.setVisibility(View.GONE);

			getContext().getResources().getDisplayMetrics();
			// Both the layout params and the image's own size are set, because a recycled row may
			// have been drawn at the other size.
			vh.icon.getLayoutParams().height = dpToPx(48);
			vh.icon.getLayoutParams().width = dpToPx(48);
			vh.icon.setImageWidth(dpToPx(48));
			vh.icon.setImageHeight(dpToPx(48));

			vh.icon.setUser(ParseUser.getCurrentUser());

		} else {
			vh.titleText.setVisibility(View.VISIBLE);
			vh.titleText2.setVisibility(View.GONE);
			vh.detailText.setVisibility(View.GONE);

			vh.icon.getLayoutParams().height = dpToPx(34);
			vh.icon.getLayoutParams().width = dpToPx(34);
			vh.icon.setImageWidth(dpToPx(34));
			vh.icon.setImageHeight(dpToPx(34));
		}

		// Resets the indent, since a recycled view may have come from a child row padded by
		// getChildView.
		vh.innerContainer.setPadding(0, 0, 0, 0);

		vh.titleText.setText(item);
		vh.titleText2.setText(item);

		return convertView;

	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		String item = (String) getChild(groupPosition, childPosition);

		ViewHolder vh = null;

		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.row_sub_menu, null);

			vh = new ViewHolder();
			vh.innerContainer = (RelativeLayout) convertView
					.findViewById(R.id.innerContainer);
			vh.titleText = (TextView) convertView.findViewById(R.id.title_text);
			vh.titleText2 = (TextView) convertView
					.findViewById(R.id.title_text_2);
			vh.detailText = (TextView) convertView
					.findViewById(R.id.detail_text);
			vh.icon = (UserImageView) convertView
					.findViewById(R.id.leftmenu_btn_icon);
			vh.detailArrow = (ImageView) convertView
					.findViewById(R.id.details_arrow);

			convertView.setTag(vh);

		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// child rows are indented
		vh.innerContainer.setPadding(75, 0, 0, 0);

		vh.titleText.setVisibility(View.VISIBLE);
		vh.titleText2.setVisibility(View.INVISIBLE);
		vh.titleText.setText(item);

		vh.detailText.setText("");
		vh.detailText.setVisibility(View.INVISIBLE);
		// Child rows never show an icon, detail text or arrow, so all three are hidden on every
		// bind.
		vh.icon.setVisibility(View.INVISIBLE);

		vh.icon.getLayoutParams().height = dpToPx(34);
		vh.icon.getLayoutParams().width = dpToPx(34);
		vh.icon.setImageWidth(dpToPx(34));
		vh.icon.setImageHeight(dpToPx(34));

		vh.detailArrow.setVisibility(View.INVISIBLE);

		return convertView;
	}

	/**
	 * Holds the looked-up child views of one inflated row so each bind reuses them.
	 */
	static class ViewHolder {
		public View headerLayout;
		public UserImageView icon;
		public TextView titleText;
		public TextView titleText2;
		public TextView detailText;
		public ImageView detailArrow;

		public RelativeLayout innerContainer;
	}

}
