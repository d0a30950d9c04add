/*
 * Edits one experience, which setExperience must supply before the view is created. The fields are
 * shown through a list adapter, and each edit goes back through experienceDidChangeComponent.
 * Tapping a row opens a sub-screen such as themes, light selection, repeat days, music source,
 * scene, game, scores or color. The theme, selection, repeat-days and music-source screens are
 * also kept in fields, and onResume applies the pending one's result and then clears it. onStart
 * begins the edit session, and onBackPressed ends it for several types and saves the configuration
 * when the manager is dirty.
 */
package com.velnovex.fragment;

import android.media.AudioManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.activity.MusicListActivity;
import com.velnovex.adapter.ExperienceEditAdapter;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.manager.MusicManager;
import com.velnovex.manager.SceneManager;
import com.velnovex.models.DeviceMusicSource;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Group;
import com.velnovex.models.Scene;
import com.velnovex.models.experiences.AlarmExperience;
import com.velnovex.models.experiences.Experience;
import com.velnovex.models.experiences.MusicSyncExperience;
import com.velnovex.models.experiences.SceneSchedulerExperience;
import com.velnovex.models.experiences.SimonExperience;
import com.velnovex.models.experiences.velnoVexSelectionExperience;
import com.velnovex.views.ColorPickerView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ExperienceEditFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, ThemesFragment.OnThemeChangeListener,
		CompoundButton.OnCheckedChangeListener,
		ExperienceEditAdapter.OnExperienceChangeListener, MusicManager.MusicManagerDelegate,
		MusicSourcesFragment.OnMusicSourceChangeListener, SelectSceneFragment.OnSceneChangeListener,
		ColorPickerView.ColorPickerListener {

	/**
	 * Must be set before the fragment is shown: onResume, updateOptionBtn and onBackPressed use it
	 * without a null check.
	 */
	private Experience experience;
	private ExperienceEditAdapter adapter;
	/**
	 * Set only while the selection screen is open; onResume handles it and nulls it, so the group
	 * comparison runs once per return.
	 */
	private SelectVelnovexFragment selectVelnovexFragment;
	/**
	 * Groups as they were before the selection screen opened; for music sync, onResume compares
	 * against them to find newly added groups.
	 */
	private List<Group> oldGroups;
	/**
	 * This switch lives in the activity's action bar, not in this fragment's layout. Its listener
	 * is bound in updateOptionBtn and removed in onPause.
	 */
	private ToggleButton optionSwitch;
	private ThemesFragment themeFragment;
	private boolean firstRun = true;
	private RepeatDaysFragment repeatDaysFragment;
	private MusicSourcesFragment musicSourcesFragment;
	private Scene savedState = null;
	/**
	 * True between onThemePreviewStart and onThemePreviewStop; onThemeChanged uses it to restart
	 * the preview with the new theme.
	 */
	private boolean themePreviewRunning = false;

	public Experience getExperience() {
		return experience;
	}

	public void setExperience(Experience experience) {
		this.experience = experience;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_experience_edit, container,
				false);
		final ListView listView = (ListView) mView
				.findViewById(R.id.listview);
		// The adapter gets the list view and the experience itself, so the rows read the live
		// object and notifyDataSetChanged shows edits made elsewhere.
		adapter = new ExperienceEditAdapter(getActivity(), getActivity()
				.getLayoutInflater(), listView, experience);
		adapter.setOnExperienceChangeListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		optionSwitch = (ToggleButton) ((BaseACBActivity) getActivity())
				.findViewById(R.id.acb_options_switch);
		
		// A scene scheduler with no scene defaults to the first known scene; if there are no
		// scenes, only a warning is shown and the scene stays null.
		if (experience != null && experience.getExperienceType()==ExperienceType.ExperienceType_SceneScheduler)
		{
			if (((SceneSchedulerExperience) experience).getScene() == null)
			{
				if (SceneManager.sharedManager().getScenes().size() < 1)
					VelnovexDialog.showAlertDialog(R.id.Dialog_Experiences_Edit_Message, "Warning", "You must have at least one scene in order to use this experience.");
				else
					((SceneSchedulerExperience) experience).setScene(SceneManager.sharedManager().getScenes().get(0));
			}
		}
		return mView;
	}

	@Override
	public boolean onBackPressed() {

		// These types get experienceFinishedEditing, pairing the experienceBeganEditing call in
		// onStart, before the dirty check. Every type is saved only when the manager reports a
		// change: the experience's own, or a rename.
		if (experience.getExperienceType() == ExperienceType.ExperienceType_RiseNShine
				|| experience.getExperienceType() == ExperienceType.ExperienceType_SceneScheduler
				|| experience.getExperienceType() == ExperienceType.ExperienceType_Sunset
				|| experience.getExperienceType() == ExperienceType.ExperienceType_NightLight
				|| experience.getExperienceType() == ExperienceType.ExperienceType_AutoOnoff
				|| experience.getExperienceType() == ExperienceType.ExperienceType_Vacation) {
			experience.experienceFinishedEditing();
			if (ExperienceManager.sharedManager().isDirty()) {
				ConfigManager.sharedManager().saveConfiguration(null);
			}
		} else if (ExperienceManager.sharedManager().isDirty()) {
			ConfigManager.sharedManager().saveConfiguration(null);
		}

		// The base class result decides the navigation whether or not a save was started above.
		return super.onBackPressed();
	}

	@Override
	public boolean shouldAnimate() {
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The null check lets a fragment with no experience start; the matching end call is in
		// onBackPressed.
		if (experience != null)
			experience.experienceBeganEditing();
	}

	/**
	 * Runs on each return from a sub-screen. The pending-screen fields are checked in a fixed
	 * order, and only the first non-null one is handled and cleared, so its result is not applied
	 * twice.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateOptionBtn();
		if (themeFragment != null) {
			// The music theme screen took over the music listener in onItemClick, so it is handed
			// back here.
			if (themeFragment.isForMediaExperience())
				MusicManager.sharedManager().setMusicListener(this);
			// Stops any preview the theme screen left running, so it doesn't keep going after
			// leaving that screen.
			onThemePreviewStop();
			adapter.notifyDataSetChanged();
			themeFragment = null;
		} else if (selectVelnovexFragment != null) {

			// Finds groups that are in the new selection but equal to none of oldGroups; for
			// example old {A, B} and new {B, C} gives newGroups {C}. Only those receive the theme
			// colors, and removed groups are not handled here.
			if (experience.getExperienceType() == ExperienceType.ExperienceType_MusicSync) {
				ArrayList<Group> newGroups = new ArrayList<Group>();
				for (Group group : experience.getGroups()) {
					boolean foundOne = false;
					for (Group oldGroup : oldGroups) {
						if (group.equals(oldGroup)) {
							foundOne = true;
							break;
						}
					}
					if (!foundOne)
						newGroups.add(group);
				}

				if (newGroups.size() > 0)
					MusicManager.sharedManager().pushThemeColorArrayToVelnovex(
							experience.getTheme(), newGroups,
							new CompletionCallback() {

								@Override
								public void onCompletion(boolean success,
										ErrorInfo error) {
									// Marks the manager dirty and saves whether or not the push
									// succeeded.
									ExperienceManager.sharedManager()
											.setDirty(true);
									saveExperiences();
								}
							});
			}
			adapter.notifyDataSetChanged();
			selectVelnovexFragment = null;
		} else if (repeatDaysFragment != null) {
			int oldDaysOfWeek = (Integer) experience
					.getProperty("daysOfWeek");
			// A change is reported only when the mask differs from the stored "daysOfWeek"
			// property, so opening the screen and backing out changes nothing.
			if (repeatDaysFragment.getDaysOfWeek() != oldDaysOfWeek) {
				experience.experienceDidChangeComponent(
						ExperienceComponent.ExperienceComponent_SetDate,
						repeatDaysFragment.getDaysOfWeek());
			}
			adapter.notifyDataSetChanged();
			repeatDaysFragment = null;
		} else if (musicSourcesFragment != null) {
			// The music-source screen held the music listener; this takes it back.
			MusicManager.sharedManager().setMusicListener(this);
			adapter.notifyDataSetChanged();
			musicSourcesFragment = null;
		}

		// On every resume of a music sync edit, the volume keys are set to control the music
		// stream and the player is reloaded with this experience.
		if (experience.getExperienceType() == ExperienceType.ExperienceType_MusicSync) {
			getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
			MusicManager.sharedManager().loadPlayerWithExperience(
					(MusicSyncExperience) experience);
			MusicManager.sharedManager().setMusicListener(this);
		}
	}

	/**
	 * Sets the back arrow and the experience name as the title, hides the options image, and shows
	 * the on/off switch checked to match isOn, except for music sync and Simon, where the switch
	 * is hidden.
	 */
	public void updateOptionBtn() {
		((BaseACBActivity) getActivity()).getActionBar()
				.setHomeAsUpIndicator(R.drawable.back_arrow);
		((BaseACBActivity) getActivity()).isACBHomeBackEnabled = true;

		((TextView) ((BaseACBActivity) getActivity()).customNav
				.findViewById(R.id.acb_title)).setText(experience.getName());

		ImageView optionBtn = (ImageView) ((BaseACBActivity) getActivity())
				.findViewById(R.id.acb_options_img);

		optionBtn.setVisibility(View.INVISIBLE);
		optionSwitch.setVisibility(View.VISIBLE);
		// The listener was removed in onPause, and onCheckedChanged also ignores changes that are
		// not pressed, so this programmatic set does not switch the experience.
		optionSwitch.setChecked(experience.isOn());
		optionSwitch.setOnCheckedChangeListener(this);
		if (experience!=null && (experience.getExperienceType()==ExperienceType.ExperienceType_MusicSync || experience.getExperienceType() == ExperienceType.ExperienceType_Simon) )
		{
			optionSwitch.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unbinding keeps the shared action-bar switch from reaching this fragment while another
		// screen uses it.
		optionSwitch.setOnCheckedChangeListener(null);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		// Dispatches on the row view id, not on position, so rows can change order per type.
		if (view.getId() == R.id.row_experience_edit_theme_id) {
			themeFragment = new ThemesFragment();
			themeFragment.setOnThemeChangeListener(this);
			// Types not listed in the switch use the rise-and-shine theme array.
			int resId = R.array.rise_n_shine_themes_array;
			// Records the experience name, not a resource id, under this crash report key.
			Crashlytics.getInstance().core.setString("SetThemeResID", experience.getName());
			switch (experience.getExperienceType()) {

			case ExperienceType_MusicSync:
				resId = R.array.music_sync_themes_array;
				themeFragment.setForMediaExperience(true);
				themeFragment.setOnExperienceChangeListener(this);
				// The theme screen receives music events until onResume gives the listener back.
				MusicManager.sharedManager().setMusicListener(themeFragment);
				break;
			case ExperienceType_RiseNShine:
				resId = R.array.rise_n_shine_themes_array;
				break;
			case ExperienceType_Simon:
				resId = R.array.simon_themes_array;
				break;
			case ExperienceType_Effects:
				resId = R.array.effects_themes_array;
				break;
			case ExperienceType_AutoOnoff:
				resId = R.array.auto_onoff_themes_array;
				break;
			default:
				break;
			}
			themeFragment.setThemesResId(resId);
			// Marks the current theme's position with a case-insensitive match. If no entry
			// matches, nothing is selected; if several match, the last one wins.
			int i = 0;
			for (String theme : getActivity().getResources().getStringArray(
					resId)) {
				if (experience.getTheme().equalsIgnoreCase(theme))
					themeFragment.setSelectedPosition(i);
				i++;
			}
			((TextView) ((BaseACBActivity) getActivity()).customNav
					.findViewById(R.id.acb_title)).setText(experience.getName()
					+ " Themes");
			((BaseACBActivity) getActivity()).showNextScreen(themeFragment);
		} else if (view.getId() == R.id.row_experience_edit_velnovex_id) {
			// velnoVex selection is only editable while the experience is off, except for music sync.
			if (!experience.isOn() || experience.getExperienceType() == ExperienceType.ExperienceType_MusicSync) {
				// This branch casts the experience to velnoVexSelectionExperience, so only that
				// subtype can have this row.
				selectVelnovexFragment = new SelectVelnovexFragment();
				oldGroups = experience.getGroups();
				((velnoVexSelectionExperience) experience)
						.resetAddsAndDeletes();
				selectVelnovexFragment
						.setExperience((velnoVexSelectionExperience) experience);
				// Groups-only experiences pick whole groups; the others use plain selection mode.
				if (experience.isGroupsOnly()) {
					selectVelnovexFragment
							.setMode(SelectVelnovexFragment.SelectVelnovexMode.GROUP_SELECTION);
					((TextView) ((BaseACBActivity) getActivity()).customNav
							.findViewById(R.id.acb_title))
							.setText("Select Groups");
				} else {
					selectVelnovexFragment.setMode(SelectVelnovexFragment.SelectVelnovexMode.SELECTION);
					((TextView) ((BaseACBActivity) getActivity()).customNav
							.findViewById(R.id.acb_title))
							.setText("Select velnovex");
				}
				selectVelnovexFragment
						.setColorSettings(((velnoVexSelectionExperience) experience)
								.getColorSettings());
				((BaseACBActivity) getActivity())
						.showNextScreen(selectVelnovexFragment);
			} else {
				// Shown when the experience is on and is not music sync.
				VelnovexDialog.showAlertDialog(R.id.Dialog_Experiences_Edit_Message,
						"",
						getActivity().getResources().getString(
								R.string.velnovex_selection_error));
			}

		} else if (view.getId() == R.id.row_experience_edit_repeat_days_id) {
			repeatDaysFragment = new RepeatDaysFragment();
			repeatDaysFragment.setExperience(experience);
			// Seeded from the alarm subtype's days mask; onResume compares the edited mask with
			// the stored property.
			repeatDaysFragment
					.setDaysOfWeek(((AlarmExperience) experience).getDaysOfWeek());
			((BaseACBActivity) getActivity())
					.showNextScreen(repeatDaysFragment);
		} else if (view.getId() == R.id.row_experience_edit_music_source_id) {
			musicSourcesFragment = new MusicSourcesFragment();
			musicSourcesFragment.setOnMusicSourceChangeListener(this);
			musicSourcesFragment.setOnExperienceChangeListener(this);
			// The music-source screen receives music events until onResume takes them back.
			MusicManager.sharedManager().setMusicListener(musicSourcesFragment);
			((BaseACBActivity) getActivity())
					.showNextScreen(musicSourcesFragment);
			((TextView) ((BaseACBActivity) getActivity()).customNav
					.findViewById(R.id.acb_title)).setText("Select Music Source");

		} else if (view.getId() == R.id.row_experience_edit_scene_id) {
			// Not kept in a field; its result arrives through onSceneChanged and onSceneEdited.
			SelectSceneFragment selectSceneFragment = new SelectSceneFragment();
			selectSceneFragment.setOnSceneChangeListener(this);
			selectSceneFragment.setSelectedScene(((SceneSchedulerExperience) experience).getScene());
			((BaseACBActivity) getActivity())
					.showNextScreen(selectSceneFragment);
			((TextView) ((BaseACBActivity) getActivity()).customNav
					.findViewById(R.id.acb_title)).setText("Select Scene");

		}
		else if (view.getId() == R.id.row_experience_edit_play_game_id) {
			SimonFragment simonFragment = new SimonFragment();
			// Simon-only rows cast to SimonExperience.
			simonFragment.setExperience((SimonExperience)(getExperience()));
			((BaseACBActivity) getActivity())
					.showNextScreen(simonFragment);

		}
		else if (view.getId() == R.id.row_experience_edit_scores_id) {
			ScoresFragment scoresFragment = new ScoresFragment();
			scoresFragment.setExperience((SimonExperience)(getExperience()));
			((BaseACBActivity) getActivity())
					.showNextScreen(scoresFragment);

		}	
		else if (view.getId() == R.id.row_experience_edit_color_id) {
			final ColorPickerFragment colorPickerFragment = new ColorPickerFragment();
			// The "color" property must hold an Integer for this cast and unboxing.
			colorPickerFragment.color =  (Integer) experience.getProperty("color");
			colorPickerFragment.listener = this;
			colorPickerFragment.hideGroupModeOnlyButtons();
		
			// The picker is shown through a delayed main-thread post rather than directly.
			VelnovexApp.runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					((BaseACBActivity) getActivity()).showNextScreen(colorPickerFragment);					
				}
			}, 100);

		}	
	}

	/**
	 * Only the color is forwarded; brightness from the picker is dropped.
	 */
	@Override
	public void colorChanged(int color, int brightness) {
		experience.experienceDidChangeComponent(
				ExperienceComponent.ExperienceComponent_Color, color);
		
	}

	@Override
	public void defaultColorChanged(int color, int brightness) {
	}

	@Override
	public void colorPickerVisibilityChanged(boolean visible, boolean animating) {
	}
	
	
	@Override
	public void onThemeChanged(String theme) {
		experience.experienceDidChangeComponent(
				ExperienceComponent.ExperienceComponent_ThemeTypeSource, theme);
		// Restarting the preview lets the newly chosen theme play at once.
		if (themePreviewRunning)
			onThemePreviewStart();
	}

	@Override
	public void onThemePreviewStart() {
		themePreviewRunning = true;
		experience.startPreview();
	}

	@Override
	public void onThemePreviewStop() {
		themePreviewRunning = false;
		experience.stopPreview();
	}

	@Override
	public void onSceneChanged(Scene scene) {
		experience.experienceDidChangeComponent(
				ExperienceComponent.ExperienceComponent_SceneSelection, scene);
	}

	@Override
	public void onSceneEdited(Scene scene) {
		// Marks the experience itself dirty, not the manager.
		experience.setDirty(true);
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView,
			boolean isChecked) {
		// isPressed filters out programmatic setChecked calls, such as the one in updateOptionBtn
		// and the revert below, so only user taps switch the experience.
		if (buttonView.isPressed()) {
			experience.setDirty(true);
			experience.setHasErrors(false);
			ExperienceManager.sharedManager().switchOnExperience(experience,
					isChecked, new CompletionCallback() {

						@Override
						public void onCompletion(boolean success, ErrorInfo error) {
							// On failure, the switch and list are put back to the experience's
							// actual on state.
							if (!success) {
								buttonView.setChecked(experience.isOn());
								adapter.notifyDataSetChanged();
							}
						}
					});
		}
	}

	@Override
	public void onExperienceTogglePlay(boolean play) {
		// The outcome is ignored; play state reaches the list through the music listener
		// callbacks.
		ExperienceManager.sharedManager().switchOnExperience(experience, play,
				new CompletionCallback() {

					@Override
					public void onCompletion(boolean success, ErrorInfo error) {
					}
				});
	}

	@Override
	public void onExperienceNext() {
		MusicManager.sharedManager().nextSong();
	}

	@Override
	public void onExperiencePrev() {
		MusicManager.sharedManager().previousSong();
	}

	@Override
	public void onExperienceToggleRepeat(boolean repeat) {
	}

	@Override
	public void onExperienceToggleShuffle(boolean shuffle) {
	}

	@Override
	public void onExperienceSelectMusic() {
		// called from the source and theme screens, when this screen is no longer attached
		VelnovexApp.getMainActivity().startActivity(new Intent(VelnovexApp.getMainActivity(), MusicListActivity.class));
	}

	@Override
	public void onExperienceBrightnessChanged(int brightness) {
		// Scales the 0–255 slider to 0–1; for example 128 becomes about 0.502. The change is saved
		// right away.
		experience
				.experienceDidChangeComponent(
						ExperienceComponent.ExperienceComponent_Brightness,
						brightness / 255.0F);
		saveExperiences();
	}

	@Override
	public void onExperienceSensitivityChanged(int sensitivity) {
		// The value is passed unscaled and saved right away.
		experience
				.experienceDidChangeComponent(
						ExperienceComponent.ExperienceComponent_SetSensitivity,
						sensitivity);
		saveExperiences();
	}

	@Override
	public void onExperienceNameChanged(String name) {
		// The manager picks the first free name based on the requested one, so names do not
		// collide. Marking the manager dirty makes onBackPressed save the rename.
		experience.setName(ExperienceManager.sharedManager()
				.getFirstAvailableNameForExperience(experience, name));
		ExperienceManager.sharedManager().setDirty(true);
	}

	@Override
	public void onExperienceTimeChanged(int hourOfDay, int minute,
			ExperienceComponent component) {
		experience.setDirty(true);
		// Keeps the date of the start date, or of the end date for the end-time component, and
		// replaces only the hour and minute. For example, a start at 07:30 edited to 6:15 gives
		// the same day at 06:15.
		DateTime originalDate = ((AlarmExperience) experience).getStartDate();
		if (component == ExperienceComponent.ExperienceComponent_SetEndTime) {
			originalDate = (DateTime) experience
					.getProperty("endDate");
		}
		experience.experienceDidChangeComponent(component, new DateTime(
				originalDate).withHourOfDay(hourOfDay)
				.withMinuteOfHour(minute));
	}

	@Override
	public void onExperienceStartDateChanged(DateTime date) {
		experience.setDirty(true);
		experience
				.experienceDidChangeComponent(
						ExperienceComponent.ExperienceComponent_SetStartDate,
						date);
	}

	@Override
	public void onExperienceEndDateChanged(DateTime date) {
		experience.setDirty(true);
		experience
				.experienceDidChangeComponent(
						ExperienceComponent.ExperienceComponent_SetEndDate,
						date);
	}

	@Override
	public void playPauseChangedWithPlay(boolean play) {
		// Playback changes only refresh the rows; no state is kept here.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void currentSongChanged() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void musicManagerUpdatedSonglist() {
	}

	/**
	 * Saves the whole configuration, not just this experience.
	 */
	public void saveExperiences() {
		ConfigManager.sharedManager().saveConfiguration(null);
	}

	@Override
	public void onMusicSourceChanged(DeviceMusicSource source) {
		// Hands the chosen source straight to the music manager; the experience object is not
		// touched here.
		MusicManager.sharedManager().setSource(source);
	}
}
