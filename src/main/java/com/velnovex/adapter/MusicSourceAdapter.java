/*
 * Lists the device's music sources with each one's app name and icon, and marks the selected
 * source with a check, a highlight and the selected text colour. The rows come from the list
 * DeviceMusicSource supplies when the adapter is built. Each row keeps its child views in a
 * ViewHolder stored in its tag, so recycled rows skip the lookups. The setters only store the
 * selection, so the owner must refresh the list to redraw it. While nothing is selected, drawing a
 * row picks that row's source and passes it to MusicManager.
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
import com.velnovex.manager.MusicManager;
import com.velnovex.models.DeviceMusicSource;

import java.util.ArrayList;

public class MusicSourceAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<DeviceMusicSource> data = new ArrayList<DeviceMusicSource>();
	private DeviceMusicSource selectedSource;

	public DeviceMusicSource getSelectedSource() {
		return selectedSource;
	}

	public void setSelectedSource(DeviceMusicSource selectedSource) {
		this.selectedSource = selectedSource;
	}

	/**
	 * The position indexes the current source list, so it must be between 0 and getCount() - 1, or
	 * ArrayList.get throws IndexOutOfBoundsException.
	 */
	public void setSelectedPosition(int position) {
		setSelectedSource(data.get(position));
	}

	public MusicSourceAdapter(Context context, LayoutInflater inflater,
								DeviceMusicSource selectedSource) {
		this.context = context;
		this.inflater = inflater;
		this.selectedSource = selectedSource;
		// The list from DeviceMusicSource.getSources() replaces the empty list the field starts
		// with, and getCount, getItem and getView all read it from here on.
		this.data = DeviceMusicSource.getSources();

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		final int pos = position;

		ViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.row_themes_select, null);

			holder = new ViewHolder();
			holder.icon = ((ImageView) view.findViewById(R.id.icon));
			holder.text = ((TextView) view.findViewById(R.id.text));
			holder.check = ((ImageView) view.findViewById(R.id.done_icon));
			holder.selection = ((ImageView) view.findViewById(R.id.rowHighlightImageView));

			// The icon is made visible once, when the row is created; later bindings only swap its
			// drawable.
			holder.icon.setVisibility(View.VISIBLE);

			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

        DeviceMusicSource source = (DeviceMusicSource) getItem(pos);

		holder.text.setText(source.getAppName());

		holder.icon.setImageDrawable(source.getAppIcon());

        // No source chosen yet: the first row shown becomes the active source
        if(selectedSource == null){
            MusicManager.sharedManager().setSource(source);
            selectedSource = source;
        }

		// Both branches set the check, the highlight and the text colour, because a recycled row
		// may still show the state of the row it held before.
		if (selectedSource.equals(source)) {
			holder.check.setVisibility(View.VISIBLE);
			holder.selection.setVisibility(View.VISIBLE);
			holder.text.setTextColor(context.getResources().getColor(
					R.color.repeat_daystextselected_color));
		} else {
			holder.check.setVisibility(View.INVISIBLE);
			holder.selection.setVisibility(View.INVISIBLE);
			holder.text.setTextColor(context.getResources().getColor(
					R.color.repeat_daystext_color));
		}

		return view;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	static class ViewHolder {
		public TextView text;
		public ImageView check;
        public ImageView icon;
		public ImageView selection;
	}
}
