/*
 * Shows a ColorPickerView in compact form: the brightness bar and add-color control are hidden,
 * the container is fixed at 75dp and the wheel opens without animation. Callers set color,
 * listener and optionally hideGroupModeOnlyButtons before the view is created, because
 * onCreateView reads them once. onResume puts a back arrow and title in the action bar, and
 * onDestroyView closes the wheel.
 */
package com.velnovex.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.views.ColorPickerView;

public class ColorPickerFragment extends BaseFragment {
	private ColorPickerView colorPicker;
	public ColorPickerView.ColorPickerListener listener;
	public int color = Color.WHITE;
	/**
	 * Read only in onCreateView, so hideGroupModeOnlyButtons has no effect on a view that already
	 * exists.
	 */
	private boolean hideButtons = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_color_picker, container , false);
		colorPicker = (ColorPickerView) mView.findViewById(R.id.color_picker);
		colorPicker.findViewById(R.id.brightness_bar_layout).setVisibility(View.GONE);
		colorPicker.findViewById(R.id.addColor).setVisibility(View.GONE);

		// Converts 75dp to pixels for the current density, for example 150 px at density 2.0. The
		// int cast drops any fraction.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
		// The height is applied to the parent of the brightness bar, not to the hidden bar itself.
		RelativeLayout layout = (RelativeLayout)colorPicker.findViewById(R.id.brightness_bar_layout).getParent();
		ViewGroup.LayoutParams l = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)px);
		layout.setLayoutParams(l);
		colorPicker.colorPickerLayout.setVisibility(View.VISIBLE);
		colorPicker.openColorWheel(false);
		colorPicker.setColor(color);
		colorPicker.setListener(listener);
		if(hideButtons){
			colorPicker.hideGroupModeOnlyButtons();
		}
		return mView;
	}

	public void hideGroupModeOnlyButtons(){
		hideButtons = true;
	}

	/**
	 * Shows a back arrow, titles the bar "Select Color" and hides both the options image and the
	 * options switch.
	 */
	public void updateOptionBtn() {
        ((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        ((BaseACBActivity) getActivity()).isACBHomeBackEnabled = true;
    	TextView title = (TextView) ((BaseACBActivity) getActivity()).customNav.findViewById(R.id.acb_title);
		title.setText("Select Color");
        ImageView optionBtn = (ImageView) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_img);
        optionBtn.setVisibility(View.INVISIBLE);
        ToggleButton optionSwitch = (ToggleButton) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_switch);
        optionSwitch.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateOptionBtn();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the wheel without animation when the view is torn down.
		colorPicker.closeColorWheel(false);
	}

	@Override
	public boolean shouldAnimate() {
		return true;
	}
}
