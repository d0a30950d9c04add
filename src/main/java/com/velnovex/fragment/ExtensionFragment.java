/*
 * Builds a fixed menu of three integration entries, each with an icon and a detail line, and shows
 * it in an expandable list whose groups have no children. The menu is rebuilt on every resume. The
 * third entry's label switches between login and logout according to a static flag. Group taps
 * return false, so the list applies its default handling.
 */
package com.velnovex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.adapter.AccountAdapter;
import com.velnovex.adapter.ExtensionsAdapter;
import com.velnovex.models.experiences.Experience;
import com.velnovex.utils.GlowUtil;
import com.velnovex.views.ReorderExpandableListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtensionFragment extends BaseFragment implements ExpandableListView.OnGroupClickListener {

	private ExpandableListView expListView;
	private Map<String, List<String>> menuItemChildren;
	private List<String> menuItems;
	private List<String> detailItems;
	private ExperiencesAddFragment experiencesAddFragment;
	private ExperienceEditFragment experienceEditFragment;
	private ReorderExpandableListView listView;
	private ArrayList<Experience> experiences;
	private AccountAdapter adapter;
	
	
	// Amazon login settings
	private static boolean AMAZON_LOGIN_SDK = true;
	/**
	 * Static, so every instance shares it; here it is only read, to choose the third label.
	 */
	private static boolean isAmazonLogin = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.fragment_support, container, false);

		BaseACBActivity.baseActivity().setActionBarTitle(getString(R.string.leftmenu_extensions));

		expListView = (ExpandableListView) mView.findViewById(R.id.support_menu_listview);

		expListView.setOnGroupClickListener(this);
		
		// Blank header and footer views are added once per view creation and have no content.
		expListView.addFooterView(new View(mView.getContext()));
		expListView.addHeaderView(new View(mView.getContext()));
		
		return mView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		reloadMenuItems();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stops the option image's glow only when one is running.
		if (GlowUtil.isViewGlowing(((BaseACBActivity)getActivity()).findViewById(R.id.acb_options_img))) {
			GlowUtil.stopGlowingView(((BaseACBActivity)getActivity()).findViewById(R.id.acb_options_img));
		}
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning false leaves the tap to the list's default handling.
		return false;
	}

	@Override
	public void onClick(View v) {
		if (((BaseACBActivity) getActivity()).isSlidingMenuOpen()) {
			// The view's tag must hold an Integer menu position; clicks are ignored while the
			// sliding menu is closed.
			int position = (Integer) v.getTag();
			((BaseACBActivity) getActivity()).onLeftMenuClicked(position);
		}
	}

	/*
	 * Preparing the list data
	 */
	private void reloadMenuItems() {
		// Group list
		menuItems = new ArrayList<String>();
		// menuItems, iconID and detailItems are filled in the same order, so index i of each
		// describes the same entry.
		detailItems = new ArrayList<String>();
		List<Integer> iconID = new ArrayList<Integer>();
		
		menuItems.add(getResources().getString(R.string.extension_menu_nest));
		menuItems.add(getResources().getString(R.string.extension_menu_ifttt));
		
		// Amazon Echo login
		if(isAmazonLogin)
			menuItems.add(getResources().getString(R.string.account_menu_amazon_logout));
		
		else
			menuItems.add(getResources().getString(R.string.account_menu_amazon_login));
		
		iconID.add(R.drawable.icon_nest);
		iconID.add(R.drawable.icon_ifttt);
		iconID.add(R.drawable.amazon_login);
		
		detailItems.add(getResources().getString(R.string.extension_detail_nest));
		detailItems.add(getResources().getString(R.string.extension_detail_ifttt));
		detailItems.add(getResources().getString(R.string.extension_detail_echo));
		
		// A LinkedHashMap keeps the menu order. The labels are the keys, so two equal labels would
		// share one entry.
		menuItemChildren = new LinkedHashMap<String, List<String>>();
		for (String menuItem : menuItems) {
			// Preparing child data
			List<String> childList = new ArrayList<String>();
			// Each child list stays empty, so no group has rows to expand.
			menuItemChildren.put(menuItem, childList);
		}

		// setting list adapter
		 adapter = new ExtensionsAdapter(mView.getContext(), menuItems, menuItemChildren, iconID, detailItems);
		
		// A new adapter replaces the old one on each resume, so the label picks up the current
		// flag.
		expListView.setAdapter(adapter);
		
	}

	
}
