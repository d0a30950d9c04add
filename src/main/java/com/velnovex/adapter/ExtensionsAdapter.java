package com.velnovex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.views.UserImageView;

import java.util.List;
import java.util.Map;

/**
 * Adapter to display a list of Extensions and the LEDs they are connected to
 *
 */
public class ExtensionsAdapter extends AccountAdapter {

    private List<String> details;

    /**
     * Instantiates a new extensions adapter.
     *
     * @param context  the context
     * @param groups   the groups
     * @param children the children
     * @param iconIDs  the icon ids
     * @param Details  the details
     */
    public ExtensionsAdapter(Context context,
                             List<String> groups,
                             Map<String, List<String>> children,
                             List<Integer> iconIDs,
                             List<String> Details) {
        super(context, groups, children, iconIDs);
        this.details = Details;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View view = inflater.inflate(R.layout.row_extensions, null);

        ViewHolder holder = new ViewHolder();
        holder.titleText = (TextView) view.findViewById(R.id.title_text);
        holder.detailText = (TextView) view.findViewById(R.id.detail_text);
        holder.icon = (UserImageView) view.findViewById(R.id.leftmenu_btn_icon);


        holder.titleText.setVisibility(View.VISIBLE);
        holder.detailText.setVisibility(View.VISIBLE);

        // size the icon view and its image
        holder.icon.getLayoutParams().height = dpToPx(34);
        holder.icon.getLayoutParams().width = dpToPx(34);
        // The image size is set to 50dp while the view itself is 34dp square.
        holder.icon.setImageWidth(dpToPx(50));
        holder.icon.setImageHeight(dpToPx(50));

        // If the icon list is missing or too short, or its entry is null, the icon is left as the
        // layout inflated it.
        Integer iconID = null;
        if (getIconIDList() != null && getIconIDList().size() > groupPosition)
            iconID = getIconIDList().get(groupPosition);
        if (iconID != null) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImage(iconID);
        }

        holder.titleText.setText((String) getGroup(groupPosition));
        holder.detailText.setText(details.get(groupPosition));

        return view;
    }

}
