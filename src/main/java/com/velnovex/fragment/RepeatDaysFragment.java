/*
 * Lets the user toggle which weekdays repeat, keeping the selection as a bit mask in daysOfWeek.
 * The caller sets the mask, and optionally the experience, before the view is created, because
 * onCreateView hands the mask to RepeatDaysAdapter. Each tap flips one day's bits, marks the
 * experience dirty and pushes the new mask to the adapter, and the result is read back through
 * getDaysOfWeek.
 */
package com.velnovex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.adapter.RepeatDaysAdapter;
import com.velnovex.models.DaysOfWeek;
import com.velnovex.models.experiences.Experience;

public class RepeatDaysFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
	private ListView listView;
	private RepeatDaysAdapter adapter;
	/**
	 * Bit mask of the chosen days; each DaysOfWeek constant contributes the bits of its getValue.
	 */
	private int daysOfWeek;
	private Experience experience;

	public RepeatDaysFragment()
	{
		// Required empty public constructor
	}

	public Experience getExperience()
	{
		return experience;
	}

	public void setExperience(Experience experience)
	{
		this.experience = experience;
	}

	public int getDaysOfWeek()
	{
		return daysOfWeek;
	}

	public void setDaysOfWeek(int daysOfWeek)
	{
		this.daysOfWeek = daysOfWeek;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		mView = inflater.inflate(com.velnovex.R.layout.fragment_repeat_days, null);

		listView = (ListView) mView.findViewById(com.velnovex.R.id.repeatdays_listview);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// The int mask is passed by value, so a later setDaysOfWeek call does not reach the
		// adapter; only onItemClick keeps the adapter in step.
		adapter = new RepeatDaysAdapter(getActivity(), getActivity().getLayoutInflater(), daysOfWeek);
		listView.setAdapter(adapter);
		return mView;
	}

	@Override public void onResume()
	{
		super.onResume();

		updateOptionBtn();
	}

	@Override public boolean shouldAnimate()
	{
		return true;
	}

	public void updateOptionBtn()
	{
		((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
		((BaseACBActivity) getActivity()).isACBHomeBackEnabled = true;
		TextView titleText = (TextView) ((BaseACBActivity) getActivity()).customNav.findViewById(R.id.acb_title);
		titleText.setText("Repeat Days");

		ImageView optionBtn = (ImageView) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_img);
		ToggleButton optionSwitch = (ToggleButton) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_switch);
		optionBtn.setVisibility(View.INVISIBLE);
		optionSwitch.setVisibility(View.INVISIBLE);
	}

	@Override public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
	{
		if (experience != null)
		{
			// The experience is marked dirty on every tap, even one that toggles a day back to its
			// earlier state.
			experience.setDirty(true);
		}

		// The row position indexes DaysOfWeek.values(), so the list rows must follow the enum's
		// declaration order; for a day worth 4, a mask of 5 becomes 1 when that day is set and 1
		// becomes 5 when it is not.
		if (DaysOfWeek.hasComponent(daysOfWeek, DaysOfWeek.values()[position]))
		{
			daysOfWeek &= ~(DaysOfWeek.values()[position].getValue());
		} else
		{
			daysOfWeek |= DaysOfWeek.values()[position].getValue();
		}
		adapter.setSelectedDaysOfWeek(daysOfWeek);

		adapter.notifyDataSetChanged();
	}
}
