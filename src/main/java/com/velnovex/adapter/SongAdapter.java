/*
 * Binds Song items from the base adapter's mDataProvider to row_song rows, showing the title and
 * artist. The select button is visible only for songs whose isSelected() is true. Selection lives
 * on each Song, so changing it and then refreshing the list updates the marks.
 */
package com.velnovex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.models.Song;

public class SongAdapter extends VelnovexBaseAdapter<Song> {

    public SongAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final Song song = mDataProvider.get(position);
        ViewHolder holder;
        if (view == null) {
            // Inflating with the parent and false applies the parent's layout params without
            // attaching the row, because the list view attaches it.
            view = inflater.inflate(R.layout.row_song, parent, false);
            holder = new ViewHolder();
            holder.songTitle = (TextView) view.findViewById(R.id.song_title);
            holder.songArtist = (TextView) view.findViewById(R.id.song_artist);
            holder.selectBtn = (ImageButton) view.findViewById(R.id.song_select_btn);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.songTitle.setText(song.getTitle());
        holder.songArtist.setText(song.getArtist());

        // Both branches set the visibility, because a recycled row may come from a selected song.
        if(song.isSelected()){
            holder.selectBtn.setVisibility(View.VISIBLE);
        }else{
            holder.selectBtn.setVisibility(View.INVISIBLE);
        }

        return view;

    }


    static class ViewHolder {
        public TextView songTitle;
        public TextView songArtist;
        public ImageButton selectBtn;
    }
}
