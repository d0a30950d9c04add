/*
 * Reads a string array resource once and shows one row per entry. The selection is the row index
 * stored in selectedPos, not the string, so it stays tied to the array's order. An index outside 0
 * to length - 1 leaves every row unmarked. The setter only stores the index, so the owner must
 * refresh the list to redraw it.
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

/**
 * Lists the theme names from a string array resource and marks the selected one.
 */
public class ThemesAdapter extends BaseAdapter {

	String[] themesArr;
	private Context context;
	private int selectedPos;
	private LayoutInflater inflater;
	
	public int getSelectedPos() {
		return selectedPos;
	}

	public void setSelectedPos(int selectedPos) {
		this.selectedPos = selectedPos;
	}

	public ThemesAdapter(Context context , LayoutInflater inflater,int selectedPostion , int themesResId) {
		// getCount, getItem and getView all index into this array, so valid positions run from 0
		// to themesArr.length - 1.
		themesArr = context.getResources().getStringArray(themesResId);
		this.context = context;
		this.inflater = inflater;
		this.selectedPos = selectedPostion;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		final int pos = position;
		
		 ViewHolder holder;
		
			if ( view == null ) {
				view = inflater.inflate(R.layout.row_themes_select, null);
	            
	            holder = new ViewHolder();
	            holder.headerText = ((TextView) view.findViewById(R.id.text));
	            holder.doneBtn =((ImageView)view.findViewById(R.id.done_icon));
                holder.itemBg = (ImageView) view.findViewById(R.id.rowHighlightImageView);
	            view.setTag( holder );
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}
			
			holder.headerText.setText(themesArr[pos]);
			
			// For example, with selectedPos 2 only the third row shows the check and the
			// highlight. Both branches set every marker, because a recycled row may have been the
			// selected one.
			if(selectedPos == position)
			{
				holder.doneBtn.setVisibility(View.VISIBLE);
                holder.itemBg.setVisibility(View.VISIBLE);
				holder.headerText.setTextColor(context.getResources().getColor(R.color.repeat_daystextselected_color));
				
			}
			else
			{
				holder.doneBtn.setVisibility(View.INVISIBLE);
                holder.itemBg.setVisibility(View.INVISIBLE);
				holder.headerText.setTextColor(context.getResources().getColor(R.color.repeat_daystext_color));
				
			}
			
		return view;
	}

	@Override
	public int getCount() {
		return themesArr.length;
	}

	@Override
	public Object getItem(int index) {
		return themesArr[index];
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0, so callers identify a row by its position or its string.
		return 0;
	}

	 static class ViewHolder
     {
		 public TextView headerText;
		 public ImageView doneBtn;
         public ImageView itemBg;

     }
}
