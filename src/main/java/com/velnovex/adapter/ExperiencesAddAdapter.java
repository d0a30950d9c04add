package com.velnovex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.models.experiences.Experience;

import java.util.HashMap;

/**
 * Adapter to display list of available experiences to add
 *
 */
public class ExperiencesAddAdapter extends VelnovexBaseAdapter<Experience> {


    HashMap<Object, Integer> mIdMap = new HashMap<>();

    public ExperiencesAddAdapter(Context context) {
        super(context);
    }


    private ExperienceHelpListener helpListener;

    public ExperienceHelpListener getHelpListener() {
        return helpListener;
    }

    public void setHelpListener(ExperienceHelpListener helpListener) {
        this.helpListener = helpListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {

        ViewHolder holder;

        if (convertView == null) {


            convertView = inflater.inflate(R.layout.row_add_experience, null);

            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.addexp_experiences_image);
            holder.headerText = (TextView) convertView.findViewById(R.id.addexp_experiences_title);
            holder.descText = (TextView) convertView.findViewById(R.id.addexp_experiences_desc);
            holder.divider = convertView.findViewById(R.id.addexp_divider);
            holder.helpImageView = (ImageView) convertView.findViewById(R.id.experience_help_icon);
            holder.newText = (TextView) convertView.findViewById(R.id.new_exp_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Experience dataObj = (Experience) getItem(position);

        holder.image.setImageResource(dataObj.getIconResourceID());
        holder.headerText.setText(dataObj.getName());
        holder.descText.setText(dataObj.getTypeDescription());
        // A new listener is attached on every bind, so a recycled row reports its current position
        // rather than the one it was built for. Clicks do nothing until a help listener is
        // registered.
        holder.helpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpListener != null) {
                    helpListener.helpClickedAtIndex(position);
                }
            }
        });
        // The "new" check must run before the type is marked seen below. If the order were
        // reversed, the badge would never appear.
        if (ExperienceManager.sharedManager().isExperienceTypeNew(dataObj)) {
            holder.newText.setVisibility(View.VISIBLE);
        } else {
            holder.newText.setVisibility(View.GONE);
        }

        ExperienceManager.sharedManager().setExperienceTypeSeen(dataObj);

        // Only the last row hides its divider. INVISIBLE rather than GONE keeps that row the same
        // height as the others.
        if (position == mDataProvider.size() - 1)
            holder.divider.setVisibility(View.INVISIBLE);
        else
            holder.divider.setVisibility(View.VISIBLE);

        return convertView;
    }

    static class ViewHolder {
        public TextView headerText;
        public TextView descText;
        public TextView newText;
        public ImageView image;
        public ImageView helpImageView;

        public View divider;
    }

    /**
     * The listener interface for receiving help icon touch events from adapter.
     * The class that is interested in processing these
     * events implements this interface, and the object created
     * with that class is registered using the <code>setHelpListener</code> method.
     * When a help icon is touched, that object's <code>helpClickedAtIndex</code> method is called.
     */
    public interface ExperienceHelpListener {

        /**
         * notification that the help view was touched
         *
         * @param row the index of the view that was clicked from the adapter
         */
        public void helpClickedAtIndex(int row);
    }


}
