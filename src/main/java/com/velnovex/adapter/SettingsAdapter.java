/*
 * Reuses AccountAdapter's group rows for a settings list and restyles each one: a single title
 * shown, the second title, the detail and the arrow hidden, and the icon sized to 34 dp. It
 * depends on the parent's getGroupView having stored a ViewHolder in the row's tag.
 */
package com.velnovex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

public class SettingsAdapter extends AccountAdapter {

    public SettingsAdapter(Context context, List<String> groups, Map<String, List<String>> childs, List<Integer> iconIDs) {
        super(context, groups, childs, iconIDs);
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View groupView = super.getGroupView(groupPosition, isExpanded, convertView, parent);
        ViewHolder holder = (ViewHolder) groupView.getTag();

        holder.titleText.setVisibility(View.VISIBLE);
        holder.titleText2.setVisibility(View.GONE);
        holder.detailText.setVisibility(View.GONE);
        holder.icon.getLayoutParams().height = dpToPx(34);
        holder.icon.getLayoutParams().width = dpToPx(34);
        holder.icon.setImageWidth(dpToPx(34));
        holder.icon.setImageHeight(dpToPx(34));

        holder.detailArrow.setVisibility(View.INVISIBLE);

        // An icon is set only when the icon list exists and has an entry at this group's index.
        // Otherwise the icon's visibility stays as the parent or a recycled row left it.
        Integer iconID = null;
        if(getIconIDList() != null && getIconIDList().size() > groupPosition){
            iconID = getIconIDList().get(groupPosition);
        }
        if(iconID != null){
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImage(iconID);
        }

        return groupView;
    }

}
