/*
 * Lists the users invited to a config, reusing the ConfigsAdapter row and holder but filling them
 * from each ConfigInvite's nickname and user. An editing flag switches each row between a
 * read-only title and an editable title with a delete button.
 */
package com.velnovex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovex.models.ConfigInvite;

/**
 * Adapter to handle displaying the list of users associated with a config
 *
 */
public class ManageUsersAdapter extends ConfigsAdapter implements TextView.OnEditorActionListener {


    /**
     * Instantiates a new manage users adapter.
     *
     * @param context the context
     */
    public ManageUsersAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent); // call super class for icon image handling

        // The cast works only because the superclass row carries this ViewHolder as its tag.
        ViewHolder holder = (ViewHolder) view.getTag();

        ConfigInvite invite = getDataProvider().get(position);

        holder.titleText.setText(invite.getUserNickName());
        holder.titleEditText.setText(invite.getUserNickName());
        holder.icon.setUser(invite.getUser());

        // The check mark is hidden in every mode.
        holder.checkMarkImage.setVisibility(View.GONE);

        if (isEditing()) {
            // INVISIBLE keeps the title's space in the layout, while the edit field takes its
            // place.
            holder.titleText.setVisibility(View.INVISIBLE);
            holder.detailText.setVisibility(View.GONE);
            holder.checkMarkImage.setVisibility(View.GONE);

            holder.titleEditText.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.detailText.setVisibility(View.VISIBLE);
            holder.titleEditText.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
        }

        return view;
    }

}
