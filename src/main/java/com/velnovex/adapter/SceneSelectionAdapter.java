/*
 * Lists the scenes from SceneManager and marks the scene equal to selectedScene with a check, a
 * highlight image and the selected text colour. The list reference is taken once, when the adapter
 * is created, and getCount, getItem and getView all read it. The selection can be set in the
 * constructor or through the setter, and the list must be refreshed to show a change.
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
import com.velnovex.manager.SceneManager;
import com.velnovex.models.Scene;

import java.util.List;

public class SceneSelectionAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private Scene selectedScene;
	/**
	 * This field is set before the constructor body runs, and every row lookup indexes into this
	 * one list.
	 */
	List<Scene> scenes = SceneManager.sharedManager().getScenes();

	public Scene getSelectedScene() {
		return selectedScene;
	}

	public void setSelectedScene(Scene selectedScene) {
		this.selectedScene = selectedScene;
	}

	public SceneSelectionAdapter(Context context, LayoutInflater inflater,
								 Scene selectedScene) {
		this.context = context;
		this.inflater = inflater;
		this.selectedScene = selectedScene;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		final int pos = position;

		ViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.row_themes_select, null);

			holder = new ViewHolder();
			holder.headerText = ((TextView) view.findViewById(R.id.text));
			holder.doneBtn = ((ImageView) view.findViewById(R.id.done_icon));
			holder.itemBg = ((ImageView) view.findViewById(R.id.rowHighlightImageView));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.headerText.setText(scenes.get(pos).getName());

		// equals is called on the list element, so a null selectedScene leaves every row unmarked
		// instead of throwing.
		if (scenes.get(pos).equals(selectedScene)) {
			holder.doneBtn.setVisibility(View.VISIBLE);
			holder.itemBg.setVisibility(View.VISIBLE);
			holder.headerText.setTextColor(context.getResources().getColor(
					R.color.repeat_daystextselected_color));

		} else {
			// INVISIBLE keeps the layout space of the check and the highlight. Both are reset here
			// because a recycled row may have been the selected one.
			holder.doneBtn.setVisibility(View.INVISIBLE);
			holder.itemBg.setVisibility(View.INVISIBLE);
			holder.headerText.setTextColor(context.getResources().getColor(
					R.color.repeat_daystext_color));

		}

		return view;
	}

	@Override
	public int getCount() {
		return scenes.size();
	}

	@Override
	public Object getItem(int index) {
		return scenes.get(index);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	static class ViewHolder {
		public TextView headerText;
		public ImageView doneBtn;
		public ImageView itemBg;

	}
}
