/*
 * Lists every DaysOfWeek value in enum order and marks each day whose component is set in the int
 * mask selectedDaysOfWeek, using DaysOfWeek.hasComponent. Row i stands for DaysOfWeek.values()[i],
 * and its item id is that day's getValue(). The setter only stores a new mask, so the list must be
 * refreshed to show it.
 */
package com.velnovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.models.DaysOfWeek;

public class RepeatDaysAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private int selectedDaysOfWeek;

	public int getSelectedDaysOfWeek() {
		return selectedDaysOfWeek;
	}

	public void setSelectedDaysOfWeek(int selectedPosition) {
		this.selectedDaysOfWeek = selectedPosition;
	}

	public RepeatDaysAdapter(Context context, LayoutInflater inflater,
			int selectedDaysOfWeek) {
		this.context = context;
		this.inflater = inflater;
		this.selectedDaysOfWeek = selectedDaysOfWeek;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		final int pos = position;

		ViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.row_repeat_days_select, null);

			holder = new ViewHolder();
			holder.headerText = ((TextView) view.findViewById(R.id.text));
			holder.doneBtn = ((ImageView) view.findViewById(R.id.done_icon));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The row position is used directly as the enum ordinal, so the row count and order follow
		// DaysOfWeek.values().
		holder.headerText.setText(DaysOfWeek.values()[pos].getName());

		if (DaysOfWeek.hasComponent(selectedDaysOfWeek,
				DaysOfWeek.values()[pos])) {
			holder.doneBtn.setVisibility(View.VISIBLE);
			holder.headerText.setTextColor(context.getResources().getColor(
					R.color.repeat_daystextselected_color));
		} else {
			// Unselected days use GONE, so the check takes no space, and both branches reset the
			// colour because rows are recycled.
			holder.doneBtn.setVisibility(View.GONE);
			holder.headerText.setTextColor(context.getResources().getColor(
					R.color.repeat_daystext_color));
		}

		return view;
	}

	@Override
	public int getCount() {
		return DaysOfWeek.values().length;
	}

	@Override
	public Object getItem(int index) {
		return DaysOfWeek.values()[index];
	}

	@Override
	public long getItemId(int pos) {
		return DaysOfWeek.values()[pos].getValue();
	}

	static class ViewHolder {
		public TextView headerText;
		public ImageView doneBtn;

	}
}
