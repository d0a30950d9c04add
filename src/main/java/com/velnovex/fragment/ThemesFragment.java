/*
 * Shows a selectable list of themes from an array resource and reports picks and preview toggles
 * to an OnThemeChangeListener. The list index and resource id survive recreation through the
 * saved-state bundle, and onCreateView picks one of three bottom panels: preview buttons, nothing,
 * or a music player panel. In media mode loadPlayerUI fills the player panel from the MusicManager
 * singleton and routes its buttons to an OnExperienceChangeListener, and the MusicManagerDelegate
 * callbacks rerun it when playback or the song changes. Setters such as setThemesResId and
 * setForMediaExperience take effect only if called before the view is created, since onCreateView
 * reads them.
 */
package com.velnovex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.adapter.ExperienceEditAdapter;
import com.velnovex.adapter.ThemesAdapter;
import com.velnovex.manager.MusicManager;
import com.velnovex.models.DeviceMusicSource;

public class ThemesFragment extends BaseFragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, MusicManager.MusicManagerDelegate {

    private ListView listView;
    private ThemesAdapter adapter;
    /**
     * Index of the highlighted row in the adapter; it is 0 by default, so the first theme is
     * highlighted until a tap or a setter changes it.
     */
    private int selectedPosition = 0;
    /**
     * Array resource id whose entries ThemesAdapter lists; 0 means it was never set, which lets
     * onCreateView fall back to the saved bundle.
     */
    private int themesResId;
    private OnThemeChangeListener onThemeChangeListener;
    private ExperienceEditAdapter.OnExperienceChangeListener onExperienceChangeListener;

    /**
     * Read only in onCreateView, so it must be set before the view is created to swap the preview
     * buttons for the player panel.
     */
    private boolean forMediaExperience;
    /**
     * Created only in media mode; loadPlayerUI reads and binds every player widget through it.
     */
    private ExperienceEditAdapter.MusicViewHolder musicHolder;

    public int getThemesResId() {
        return themesResId;
    }

    public void setThemesResId(int themesResId) {
        this.themesResId = themesResId;
    }

    public OnThemeChangeListener getOnThemeChangeListener() {
        return onThemeChangeListener;
    }

    public void setOnThemeChangeListener(OnThemeChangeListener themeChangeListener) {
        this.onThemeChangeListener = themeChangeListener;
    }

    public ExperienceEditAdapter.OnExperienceChangeListener getOnExperienceChangeListener() {
        return onExperienceChangeListener;
    }

    public void setOnExperienceChangeListener(ExperienceEditAdapter.OnExperienceChangeListener onExperienceChangeListener) {
        this.onExperienceChangeListener = onExperienceChangeListener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public boolean isForMediaExperience() {
        return forMediaExperience;
    }

    public void setForMediaExperience(boolean forMediaExperience) {
        this.forMediaExperience = forMediaExperience;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
        mView = inflater.inflate(R.layout.fragment_themes, null);

        listView = (ListView) mView.findViewById(R.id.theme_groups_listview);
        listView.setOnItemClickListener(this);
        // Saved values are used only when no setter supplied a resource id, for example after the
        // system recreates the fragment with themesResId back at 0; a freshly configured instance
        // keeps its own values.
        if(savedInstanceState != null && themesResId == 0) {
            themesResId = savedInstanceState.getInt("themesResId");
            selectedPosition = savedInstanceState.getInt("selectedPosition");
        }
        Log.v(LOG_TAG, "themesResId: " + this.themesResId + ", selectedPosition: " + selectedPosition);
        // The adapter receives the starting position so the restored or preset row is highlighted
        // on first draw.
        adapter = new ThemesAdapter(getActivity(), getActivity().getLayoutInflater(), selectedPosition, themesResId);
        listView.setAdapter(adapter);

        // set preview button
        ToggleButton previewButton = (ToggleButton) mView.findViewById(R.id.preview_btn);
        previewButton.setOnCheckedChangeListener(this);

        // Three layouts: media mode shows only the player panel, the simon themes array shows
        // neither panel, and any other array shows only the preview button row.
        if(forMediaExperience) {
            mView.findViewById(R.id.button_layout).setVisibility(View.GONE);
            mView.findViewById(R.id.play_pause_layout).setVisibility(View.VISIBLE);
            musicHolder = new ExperienceEditAdapter.MusicViewHolder(mView);
            loadPlayerUI();
        } else {
            if (getThemesResId() == R.array.simon_themes_array) {
                mView.findViewById(R.id.button_layout).setVisibility(View.GONE);
                mView.findViewById(R.id.play_pause_layout).setVisibility(View.GONE);
            } else {
                mView.findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.play_pause_layout).setVisibility(View.GONE);
            }
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guards against a null bundle before writing both values that the restore in onCreateView
        // reads back.
        if(outState == null)
            outState = new Bundle();
        outState.putInt("themesResId", themesResId);
        outState.putInt("selectedPosition", selectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateOptionBtn();
    }

    /**
     * Casts the host to BaseACBActivity, so the fragment must live in that activity; it sets a
     * back arrow, enables home-as-back, and hides both action-bar option views while this screen
     * is shown.
     */
    public void updateOptionBtn() {
        ((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        ((BaseACBActivity) getActivity()).isACBHomeBackEnabled = true;
        ImageView optionBtn = (ImageView) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_img);
        ToggleButton optionSwitch = (ToggleButton) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_switch);
        optionBtn.setVisibility(View.INVISIBLE);
        optionSwitch.setVisibility(View.INVISIBLE);
    }

    /**
     * Implemented by the host to react to theme picks and to start or stop a live preview.
     */
    public interface OnThemeChangeListener {
        void onThemeChanged(String theme);
        void onThemePreviewStart();
        void onThemePreviewStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Records the tap, tells the adapter to redraw the highlight, then passes the tapped
        // item's string form to the listener if one is set.
        this.selectedPosition = position;
        adapter.setSelectedPos(this.selectedPosition);
        adapter.notifyDataSetChanged();
        if (null != onThemeChangeListener)
            onThemeChangeListener.onThemeChanged(adapter.getItem(position).toString());
    }

    @Override
    public boolean shouldAnimate() {
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed filters out changes made in code, so only a user tap starts or stops a
        // preview.
        if (buttonView.isPressed()) {
            if (null != onThemeChangeListener) {
                if (isChecked) {
                    onThemeChangeListener.onThemePreviewStart();
                } else {
                    onThemeChangeListener.onThemePreviewStop();
                }
            }
        }
    }

    @Override
    public void musicManagerUpdatedSonglist() {

    }

    /**
     * Rebinds the whole player panel from the current MusicManager state and reinstalls every
     * listener; running it again replaces the old listeners rather than adding to them.
     */
    private void loadPlayerUI() {
        String artist = MusicManager.sharedManager().getCurrentArtist();
        // A null or empty artist hides the field instead of showing a blank line; the song title
        // below follows the same rule.
        if(artist!=null && artist.length()>0) {
            musicHolder.artistText.setVisibility(View.VISIBLE);
            musicHolder.artistText.setText(artist);
        }else{
            musicHolder.artistText.setVisibility(View.GONE);
        }
        // populate song title
        String song = MusicManager.sharedManager().getCurrentSongTitle();
        if(song != null && song.length() > 0) {
            musicHolder.songText.setVisibility(View.VISIBLE);
            musicHolder.songText.setText(song);
        }else{
            musicHolder.songText.setVisibility(View.GONE);
        }
        // populate play button pause button
        musicHolder.playBtn.setChecked(MusicManager.sharedManager().isPlaying());
        // populate open source button
        DeviceMusicSource source = MusicManager.sharedManager().getSource();
        // Without a current source there is no app to open, so the button is hidden.
        if(source == null) {
            musicHolder.openSourceButton.setVisibility(View.GONE);
        } else {
            musicHolder.openSourceButton.setVisibility(View.VISIBLE);
        }
        musicHolder.openSourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The source is read again at click time, since it may differ from the one seen
                // when the panel was bound.
                DeviceMusicSource source = MusicManager.sharedManager().getSource();
                if(source != null) {
                    // The launch intent is null when the package has no launchable activity, in
                    // which case the tap does nothing.
                    Intent intent = VelnovexApp.getAppContext().getPackageManager().getLaunchIntentForPackage(source.getPackageName());
                    if(intent != null) {
                        VelnovexApp.getMainActivity().startActivity(intent);
                    }
                }
            }
        });
        musicHolder.playList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onExperienceChangeListener != null) {
                    onExperienceChangeListener.onExperienceSelectMusic();
                }
            }
        });
        musicHolder.nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onExperienceChangeListener != null) {
                    onExperienceChangeListener.onExperienceNext();
                }
            }
        });
        musicHolder.prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onExperienceChangeListener != null) {
                    onExperienceChangeListener.onExperiencePrev();
                }
            }
        });
        // isPressed filters out the setChecked call made while binding, so reflecting the current
        // play state never sends a toggle command back.
        musicHolder.playBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if(onExperienceChangeListener != null) {
                        onExperienceChangeListener.onExperienceTogglePlay(isChecked);
                    }
                }
            }
        });
        musicHolder.shuffleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if(onExperienceChangeListener != null) {
                        onExperienceChangeListener.onExperienceToggleShuffle(isChecked);
                    }
                }
            }
        });
        musicHolder.repeatBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if(onExperienceChangeListener != null) {
                        onExperienceChangeListener.onExperienceToggleRepeat(isChecked);
                    }
                }
            }
        });
        // The stored sensitivity is cast to int, so any fractional part is dropped; for example
        // 42.7 shows as 42.
        musicHolder.sensitivitySeekbar.setProgress((int)MusicManager.sharedManager().getRecordingSensitivity());
        musicHolder.sensitivitySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only when the finger lifts, so dragging does not push every intermediate
                // value to MusicManager.
                MusicManager.sharedManager().setRecordingSensitivity(seekBar.getProgress());
            }
        });
        // A microphone source has no track controls, so only the sensitivity row shows; any other
        // source, including null, shows the player and buttons.
        if(source instanceof DeviceMusicSource.MicMusicSource) {
            musicHolder.playerView.setVisibility(View.GONE);
            musicHolder.buttonsView.setVisibility(View.GONE);
            musicHolder.sensitivityView.setVisibility(View.VISIBLE);
        } else {
            musicHolder.playerView.setVisibility(View.VISIBLE);
            musicHolder.buttonsView.setVisibility(View.VISIBLE);
            musicHolder.sensitivityView.setVisibility(View.GONE);
        }
        ((View)musicHolder.playerView.getParent()).invalidate();
        ((View)musicHolder.playerView.getParent().getParent()).invalidate();
    }

    /**
     * Playback state and song changes both rebuild the panel from scratch through loadPlayerUI.
     */
    @Override
    public void playPauseChangedWithPlay(boolean play) {
        loadPlayerUI();
    }

    @Override
    public void currentSongChanged() {
        loadPlayerUI();
    }
}
