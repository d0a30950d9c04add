/*
 * Builds the app's slide-out left menu as a vertical list of rows, one per section, each inflated
 * from row_main_menu and tagged with its Constants menu id. The extensions row appears only when
 * Constants.ENABLE_EXTENTIONS is set. Taps pass that id to the hosting BaseACBActivity, but only
 * while its sliding menu is open. The host can call updateMenu to make the scenes row glow when
 * SceneManager reports new scenes, and animateViewsIn to slide the rows in one after another; both
 * read btnHolder, so onCreateView must have run first.
 */
package com.velnovex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.manager.SceneManager;
import com.velnovex.utils.GlowUtil;

public class LeftMenuFragment extends BaseFragment {

	private View mView;

	protected int currentPosition;
	
	private LinearLayout btnHolder;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_left_menu, container, false);

		btnHolder = (LinearLayout) mView.findViewById(R.id.leftmenu_listlayout);

		LeftMenuButtonItem row;

		// Rows are added in display order, and each passes the same drawable as its normal and
		// highlighted icon.
		row = new LeftMenuButtonItem(getString(R.string.leftmenu_groups), R.drawable.groups_icon, R.drawable.groups_icon);
		addToLayout(inflater, btnHolder, row, Constants.LEFTMENU_GROUPS);

		row = new LeftMenuButtonItem(getString(R.string.leftmenu_experiences), R.drawable.experiences_icon, R.drawable.experiences_icon);
		addToLayout(inflater, btnHolder, row, Constants.LEFTMENU_EXPERIENCES);

        if (Constants.ENABLE_EXTENTIONS) {
            row = new LeftMenuButtonItem(getString(R.string.leftmenu_extensions), R.drawable.extensions_icon, R.drawable.extensions_icon);
            addToLayout(inflater, btnHolder, row, Constants.LEFTMENU_EXTENSIONS);
        }

        row = new LeftMenuButtonItem(getString(R.string.leftmenu_scenes), R.drawable.scenes_icon, R.drawable.scenes_icon);
        addToLayout(inflater, btnHolder, row, Constants.LEFTMENU_SCENES);

		row = new LeftMenuButtonItem(getString(R.string.leftmenu_add_velnovex), R.drawable.add_velnovex_icon, R.drawable.add_velnovex_icon);
		addToLayout(inflater, btnHolder, row, Constants.LEFTMENU_ADD_VELNOVEX);

		row = new LeftMenuButtonItem(getString(R.string.leftmenu_account), R.drawable.account_icon, R.drawable.account_icon);
		addToLayout(inflater, btnHolder, row, Constants.LEFTMENU_ACCOUNT);

		row = new LeftMenuButtonItem(getString(R.string.leftmenu_settings), R.drawable.my_velnovex_icon, R.drawable.my_velnovex_icon);
		addToLayout(inflater, btnHolder, row, Constants.LEFTMENU_SETTINGS);

        row = new LeftMenuButtonItem(getString(R.string.leftmenu_support), R.drawable.support_icon, R.drawable.support_icon);
        addToLayout(inflater, btnHolder, row, Constants.LEFTMENU_SUPPORT);


		return mView;
	}
	
	
	/**
	 * Inflates the row without attaching it (false), so the new LinearLayout params below take
	 * effect. It then fills the icon and label, tags the row with btn, and adds it to the holder.
	 */
	private void addToLayout(LayoutInflater inflater, LinearLayout _layout, LeftMenuButtonItem itemInfo, int btn) {

		View btnView = inflater.inflate(R.layout.row_main_menu, _layout, false);
		LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Puts 1 * Constants.dip of top margin above each row, which spaces the rows apart.
		blp.setMargins(0, 1 * Constants.dip, 0, 0);
		btnView.setLayoutParams(blp);

		ImageView img = (ImageView) btnView.findViewById(R.id.leftmenu_btn_icon);
		// An iconNormal of -1 marks a row with no icon. GONE removes its image view from the
		// layout instead of leaving blank space.
		if (itemInfo.iconNormal != -1) {
			img.setVisibility(View.VISIBLE);
			img.setImageResource(itemInfo.iconNormal);
		} else {
			img.setVisibility(View.GONE);
		}


		TextView lbl = (TextView) btnView.findViewById(R.id.leftmenu_btn_label);
		lbl.setText(itemInfo.label);

		
		// The int is boxed into an Integer tag. updateMenu finds the row with findViewWithTag,
		// which compares by equals, and onClick unboxes the tag back to the menu id.
		btnView.setTag(btn);
		
		btnView.setOnClickListener(this);
		
		_layout.addView(btnView);

        // the support row is the last one, so its divider is hidden
        if (btn == Constants.LEFTMENU_SUPPORT) {
            View divider = btnView.findViewById(R.id.divider);
            divider.setVisibility(View.INVISIBLE);
        }
	}




	@Override
	public void onResume() {
		super.onResume();
	}

	public void updateMenu() {
		// findViewWithTag returns null if no row carries the tag, so the glow is only toggled on a
		// row that exists.
		View btnScenes = btnHolder.findViewWithTag(Constants.LEFTMENU_SCENES);
		if (btnScenes != null) {
            if (SceneManager.sharedManager().isHasNewScenes()) {
                GlowUtil.startViewGlowing(btnScenes);
            } else {
                GlowUtil.stopGlowingView(btnScenes);
            }
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	
	@Override
	public void onClick(View v) {

		// Taps do nothing unless the host reports its sliding menu open.
		if (((BaseACBActivity) getActivity()).isSlidingMenuOpen()) {

			int position = ((Integer)v.getTag()).intValue();
			((BaseACBActivity) getActivity()).onLeftMenuClicked(position);
		}
		
	}
	
	
	/**
	 * Holds a row's label and icon resource ids; an iconNormal of -1 hides the icon in
	 * addToLayout.
	 */
	public class LeftMenuButtonItem {

		public String label;
		public boolean blankView = false;
		public int iconNormal;
		public int iconHighlighted;
		
		public LeftMenuButtonItem(String label, int iconNormal, int iconHighlighted) {
			super();
			this.label = label;
			this.iconNormal = iconNormal;
			this.iconHighlighted = iconHighlighted;
		}
		
	}


	/**
	 * Starts the slide-in animation on each row with a start offset of 100 ms per row: with eight
	 * rows the first starts at once and the last after 700 ms. A fresh Animation is loaded for
	 * each row because each needs its own offset.
	 */
	public void animateViewsIn() {

		int i = 0;
		int count = btnHolder.getChildCount();
		for (int j = 0; j < count; j++) {
			final View v = btnHolder.getChildAt(j);			
	    	Animation slideIn = AnimationUtils.loadAnimation(this.getActivity(), R.anim.leftmenu_slidein);
	    	slideIn.setInterpolator(new LinearInterpolator());
	    	slideIn.setStartOffset(i * 100);
	    	v.startAnimation(slideIn);
	    	i+= 1;
		}
	}
	
	
}
