package com.velnovex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovex.VelnovexApp;
import com.velnovex.R;

/**
 * Adapter that displays a list of items much like the default ArrayAdapter minus the checkbox
 *
 */
public class IconAdapter<T> extends ArrayAdapter<T> {

    /**
     * A Holder for all the views in a cell
     */
    public static class ViewHolder {
        TextView text;
        ImageView icon;
        ImageView selectionImage;
    }

    /**
     * Instantiates a new icon adapter.
     *
     * @param context the context
     * @param layout  the layout to use
     */
    public IconAdapter(Context context, int layout) {
        super(context, layout);
    }

    /**
     * Gets the drawable for item.
     *
     * @param item the item
     * @return the drawable for item
     */
    public Drawable getDrawableForItem(T item) {
        return null;
    }

    /**
     * Gets the text for item.
     *
     * @param item the item
     * @return the text for item
     */
    public String getTextForItem(T item) {
        return "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T rowItem = getItem(position);

        // The inflater comes from the main activity, not from the context passed to this adapter.
        LayoutInflater mInflater = (LayoutInflater) VelnovexApp.getMainActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_icon, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.selectionImage = (ImageView) convertView.findViewById(R.id.rowHighlightImageView);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.text.setText(getTextForItem(rowItem));

        Drawable icon = getDrawableForItem(rowItem);
        if (icon == null) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(icon);
        }

        // The highlight is only updated when the parent is a ListView; under any other parent, a
        // recycled row keeps its old highlight. With no selection, getSelectedItemPosition returns
        // INVALID_POSITION, so no row is highlighted.
        if (parent instanceof ListView) {
            if (((ListView) parent).getSelectedItemPosition() == position) {
                holder.selectionImage.setVisibility(View.VISIBLE);
            } else {
                holder.selectionImage.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }
}
