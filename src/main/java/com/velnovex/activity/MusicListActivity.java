package com.velnovex.activity;

import android.os.Bundle;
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
        // position indexes songList directly, so songList must hold the same items, in the same
        // order, as the adapter's data provider.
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
                // Done returns RESULT_OK with no data, while cancel leaves the default result.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }
}
