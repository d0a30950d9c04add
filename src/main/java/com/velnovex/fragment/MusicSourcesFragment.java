/*
 * Shows a list of music sources next to a player panel, with both read from the shared
 * MusicManager. onCreateView builds the list adapter around the manager's current source and wraps
 * the same view in an ExperienceEditAdapter.MusicViewHolder. loadPlayerUI then fills the panel's
 * text, toggle states and seek bar and wires their listeners. Player button presses are not acted
 * on here but passed to the OnExperienceChangeListener, and a list tap is passed to the
 * OnMusicSourceChangeListener. The MusicManagerDelegate callbacks for play state and song changes
 * rerun loadPlayerUI, so the panel follows the manager.
 */
package com.velnovex.fragment;

import android.content.Intent;
import android.os.Bundle;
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
import com.velnovex.adapter.MusicSourceAdapter;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.manager.MusicManager;
import com.velnovex.models.DeviceMusicSource;

public class MusicSourcesFragment extends BaseFragment implements AdapterView.OnItemClickListener, MusicManager.MusicManagerDelegate
{
	private ListView listView;
	private MusicSourceAdapter adapter;
	private OnMusicSourceChangeListener onMusicSourceChangeListener;
	/**
	 * Holds the player panel views found inside this fragment's own layout; it is null until
	 * onCreateView runs, and loadPlayerUI dereferences it.
	 */
	private ExperienceEditAdapter.MusicViewHolder musicHolder;
	/**
	 * Receives play, next, previous, shuffle, repeat and playlist requests; every button checks it
	 * for null, so without it those presses do nothing.
	 */
	private ExperienceEditAdapter.OnExperienceChangeListener onExperienceChangeListener;

	public OnMusicSourceChangeListener getOnMusicSourceChangeListener()
	{
		return onMusicSourceChangeListener;
	}

	public void setOnMusicSourceChangeListener(OnMusicSourceChangeListener onMusicSourceChangeListener)
	{
		this.onMusicSourceChangeListener = onMusicSourceChangeListener;
	}

	public ExperienceEditAdapter.OnExperienceChangeListener getOnExperienceChangeListener()
	{
		return onExperienceChangeListener;
	}

	public void setOnExperienceChangeListener(
			ExperienceEditAdapter.OnExperienceChangeListener onExperienceChangeListener)
	{
		this.onExperienceChangeListener = onExperienceChangeListener;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		mView = inflater.inflate(com.velnovex.R.layout.fragment_music_sources, null);

		listView = (ListView) mView.findViewById(com.velnovex.R.id.theme_groups_listview);
		listView.setOnItemClickListener(this);
		// The adapter is given the manager's current source at creation, before any row has been
		// tapped.
		adapter = new MusicSourceAdapter(getActivity(), getActivity().getLayoutInflater(),
				MusicManager.sharedManager().getSource());
		listView.setAdapter(adapter);
		// The holder looks up its controls inside mView, so it must be built after inflation and
		// before loadPlayerUI.
		musicHolder = new ExperienceEditAdapter.MusicViewHolder(mView);

		loadPlayerUI();
		return mView;
	}

	/**
	 * Refreshes the panel from MusicManager and sets every listener again; because each set call
	 * replaces the previous listener, repeated calls from the delegate callbacks do not stack
	 * handlers.
	 */
	private void loadPlayerUI()
	{
		String artist = MusicManager.sharedManager().getCurrentArtist();
		// A null or empty artist hides the label rather than leaving stale text from an earlier
		// song.
		if (artist != null && artist.length() > 0)
		{
			musicHolder.artistText.setVisibility(View.VISIBLE);
			musicHolder.artistText.setText(artist);
		} else
		{
			musicHolder.artistText.setVisibility(View.GONE);
		}

		String song = MusicManager.sharedManager().getCurrentSongTitle();
		if (song != null && song.length() > 0)
		{
			musicHolder.songText.setVisibility(View.VISIBLE);
			musicHolder.songText.setText(song);
		} else
		{
			musicHolder.songText.setVisibility(View.GONE);
		}

		// On a second or later call the checked-change listener from the earlier call is already
		// attached, so this setChecked fires it; the isPressed test in that listener keeps such
		// programmatic changes from being forwarded.
		musicHolder.playBtn.setChecked(MusicManager.sharedManager().isPlaying());

		DeviceMusicSource source = MusicManager.sharedManager().getSource();
		// With no source there is no package to launch, so the open button is hidden.
		if (source == null)
		{
			// hide button
			musicHolder.openSourceButton.setVisibility(View.GONE);
		} else
		{
			// show button
			musicHolder.openSourceButton.setVisibility(View.VISIBLE);
		}

		musicHolder.openSourceButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// The source is read again at click time, because the selection may have changed
				// since the panel was built.
				DeviceMusicSource source = MusicManager.sharedManager().getSource();
				if (source != null)
				{
					Intent intent = VelnovexApp.getAppContext().getPackageManager()
							.getLaunchIntentForPackage(source.getPackageName());
					// getLaunchIntentForPackage returns null for a package with no launchable
					// activity, such as one that is not installed, so nothing is started then.
					if(intent != null) {
						VelnovexApp.getMainActivity().startActivity(intent);
					}
				}
			}
		});

		musicHolder.playList.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				if (onExperienceChangeListener != null)
				{
					onExperienceChangeListener.onExperienceSelectMusic();
				}
			}
		});

		musicHolder.nextBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				if (onExperienceChangeListener != null)
				{
					onExperienceChangeListener.onExperienceNext();
				}
			}
		});

		musicHolder.prevBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				if (onExperienceChangeListener != null)
				{
					onExperienceChangeListener.onExperiencePrev();
				}
			}
		});

		musicHolder.playBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only changes made while the user is pressing the button are forwarded; state
				// pushed in from loadPlayerUI is ignored.
				if (buttonView.isPressed())
				{
					if (onExperienceChangeListener != null)
					{
						onExperienceChangeListener.onExperienceTogglePlay(isChecked);
					}
				}
			}
		});

		musicHolder.shuffleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (buttonView.isPressed())
				{
					if (onExperienceChangeListener != null)
					{
						onExperienceChangeListener.onExperienceToggleShuffle(isChecked);
					}
				}
			}
		});
		musicHolder.repeatBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (buttonView.isPressed())
				{
					if (onExperienceChangeListener != null)
					{
						onExperienceChangeListener.onExperienceToggleRepeat(isChecked);
					}
				}
			}
		});

		// The stored sensitivity is cast to int, dropping any fraction; for example 42.7 becomes
		// 42.
		musicHolder.sensitivitySeekbar.setProgress((int) MusicManager.sharedManager().getRecordingSensitivity());
		musicHolder.sensitivitySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{

			}

			@Override public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
				// The value is saved only when the drag ends, so intermediate positions are never
				// written to the manager.
				MusicManager.sharedManager().setRecordingSensitivity(seekBar.getProgress());
			}
		});

		// A microphone source swaps the player and buttons for the sensitivity controls; a null
		// source fails instanceof and gets the player layout.
		if (source instanceof DeviceMusicSource.MicMusicSource)
		{
			musicHolder.playerView.setVisibility(View.GONE);
			musicHolder.buttonsView.setVisibility(View.GONE);
			musicHolder.sensitivityView.setVisibility(View.VISIBLE);
		} else
		{
			musicHolder.playerView.setVisibility(View.VISIBLE);
			musicHolder.buttonsView.setVisibility(View.VISIBLE);
			musicHolder.sensitivityView.setVisibility(View.GONE);
		}
	}

	@Override public void onResume()
	{
		super.onResume();

		updateOptionBtn();
	}

	public void updateOptionBtn()
	{
		((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
		((BaseACBActivity) getActivity()).isACBHomeBackEnabled = true;

		ImageView optionBtn = (ImageView) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_img);
		ToggleButton optionSwitch = (ToggleButton) ((BaseACBActivity) getActivity()).findViewById(R.id.acb_options_switch);
		optionBtn.setVisibility(View.INVISIBLE);
		optionSwitch.setVisibility(View.INVISIBLE);
	}

	@Override public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
	{
		// The selection is stored before the listener is told, so getSelectedSource below returns
		// the tapped row.
		adapter.setSelectedPosition(position);
		adapter.notifyDataSetChanged();

		if (onMusicSourceChangeListener != null)
		{
			onMusicSourceChangeListener.onMusicSourceChanged(adapter.getSelectedSource());
		}

		if(adapter.getSelectedSource() instanceof DeviceMusicSource.MicMusicSource)
		{
			musicHolder.playerView.setVisibility(View.GONE);
			musicHolder.buttonsView.setVisibility(View.GONE);
			musicHolder.sensitivityView.setVisibility(View.VISIBLE);
		} else
		{
			musicHolder.playerView.setVisibility(View.VISIBLE);
			musicHolder.buttonsView.setVisibility(View.VISIBLE);
			musicHolder.sensitivityView.setVisibility(View.GONE);
		}
		((View)musicHolder.playerView.getParent()).invalidate();

		// A source lacking the AUTO_PLAY feature gets a dialog offering to open its app, and a
		// result of 1 launches it; the Spotify dialog in the else branch is reached only when
		// AUTO_PLAY is present.
		if (!DeviceMusicSource.Feature.hasFeature(adapter.getSelectedSource().getFeatures(), DeviceMusicSource.Feature.AUTO_PLAY))
		{
			VelnovexDialog.showChoiceDialog(R.id.Dialog_Music_Source_Message, "", VelnovexApp.getAppContext()
							.getString(R.string.music_source_no_auto_play), "Open", "Later",
					new VelnovexDialog.DialogResultCallback()
					{
						@Override public void dialogFinishedWithResult(int result)
						{
							if (result == 1)
							{
								// The package name is read from the adapter when the dialog is
								// answered, not when it was shown.
								Intent intent = VelnovexApp.getAppContext().getPackageManager()
										.getLaunchIntentForPackage(adapter.getSelectedSource().getPackageName());
								if(intent != null) {
									VelnovexApp.getMainActivity().startActivity(intent);
								}
							}
						}
					});
		} else if (adapter.getSelectedSource().getPackageName()
				.equalsIgnoreCase(DeviceMusicSource.SupportedPlayers.SPOTIFY.getPackageName()))
		{
			// The Spotify match compares package names ignoring case.
			VelnovexDialog.showChoiceDialog(R.id.Dialog_Music_Source_Message, "", VelnovexApp.getAppContext()
							.getString(R.string.spotify_source_broadcast), "Open", "Later",
					new VelnovexDialog.DialogResultCallback()
					{
						@Override public void dialogFinishedWithResult(int result)
						{
							if (result == 1)
							{
								Intent intent = VelnovexApp.getAppContext().getPackageManager()
										.getLaunchIntentForPackage(adapter.getSelectedSource().getPackageName());
								if(intent != null) {
									VelnovexApp.getMainActivity().startActivity(intent);
								}
							}
						}
					});

		}
	}

	@Override public boolean shouldAnimate()
	{
		return true;
	}

	@Override public void playPauseChangedWithPlay(boolean play)
	{
		loadPlayerUI();
	}

	@Override public void currentSongChanged()
	{
		loadPlayerUI();
	}

	/**
	 * Song list updates leave this panel unchanged, so the callback does nothing.
	 */
	@Override public void musicManagerUpdatedSonglist()
	{

	}

	/**
	 * Told of the source picked from the list, right after the adapter's selection is updated.
	 */
	public interface OnMusicSourceChangeListener
	{
		void onMusicSourceChanged(DeviceMusicSource musicSource);
	}
}
