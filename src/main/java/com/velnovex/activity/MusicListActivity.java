/*
 * Lets the user tick songs from the device's music library. onCreate queries MediaStore for
 * external audio marked as music, sorted by title, and fills SongAdapter with one Song per row.
 * Tapping a row flips that Song's selected flag in place and refreshes the list. Cancel closes
 * with the default result, while done sets RESULT_OK without a data Intent, so the selection lives
 * only in the Song objects.
 */
package com.velnovex.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.adapter.SongAdapter;
import com.velnovex.models.Song;

import java.util.ArrayList;

public class MusicListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView songView;
    private SongAdapter adapter;
    private ArrayList<Song> songList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musiclist);

        findViewById(R.id.musiclist_cancel).setOnClickListener(this);
        findViewById(R.id.musiclist_done).setOnClickListener(this);

        songView = (ListView) findViewById(R.id.song_list);

        // The device's songs, by title.
        songList = new ArrayList<Song>();
        // The selection IS_MUSIC != 0 keeps out audio not flagged as music, and sorting by TITLE
        // orders the list; a null cursor leaves the list empty.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                songList.add(new Song(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))));
            }
            cursor.close();
        }

        adapter = new SongAdapter(this);
        adapter.setDataProvider(songList);

        songView.setAdapter(adapter);

        songView.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registering again on every start means VelnovexApp holds this activity after each start.
        VelnovexApp.setMainActivity(this);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Positions map directly to songList, because the adapter was given this same list.
        Song song = songList.get(position);
        song.setSelected(!song.isSelected());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.musiclist_cancel:
                finish();
                break;
            case R.id.musiclist_done:
                // No data Intent is attached; the caller only learns that done was pressed.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }
}
