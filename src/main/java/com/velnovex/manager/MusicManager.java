/*
 * Keeps one shared controller that ties a chosen music player on the device, or the microphone, to
 * beat-driven light commands for a loaded music sync experience. Player state and track metadata
 * arrive through broadcasts and a service callback, are stored per player app name, and decide
 * when audio analysis starts or stops. startListening builds a TarsosDSP chain over the player's
 * audio session or the microphone. Detected onsets update a beats-per-minute estimate and,
 * throttled through MethodCallLimiter, call cycleColor, which packs colour commands for random
 * subsets of groups and sends them through sendCommandForGroupIds. init must run first, since it
 * registers the update receiver and fetches the AudioManager that mReceiver reads, and an
 * experience must be loaded with loadPlayerWithExperience before listening can start.
 */
package com.velnovex.manager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import be.hogent.tarsos.dsp.AudioEvent;
import be.hogent.tarsos.dsp.MicrophoneAudioDispatcher;
import be.hogent.tarsos.dsp.onsets.ComplexOnsetDetector;
import be.hogent.tarsos.dsp.onsets.OnsetHandler;
import be.hogent.tarsos.dsp.onsets.PercussionOnsetDetector;
import be.hogent.tarsos.dsp.pitch.PitchDetectionHandler;
import be.hogent.tarsos.dsp.pitch.PitchDetectionResult;
import be.hogent.tarsos.dsp.pitch.PitchProcessor;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.models.DeviceMusicSource;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.Pattern;
import com.velnovex.models.PatternGroup;
import com.velnovex.models.experiences.Experience;
import com.velnovex.models.experiences.ExperienceUtils;
import com.velnovex.models.experiences.MusicSyncExperience;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.MediaUtils;
import com.velnovex.utils.MethodCallLimiter;
import com.velnovex.utils.MusicService;
import com.velnovex.utils.OutputAudioDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;

public class MusicManager implements PitchDetectionHandler
{
	
	private static final String LOG_TAG = "MUSIC_MANAGER";
	/**
	 * Duration constants; BRIGHTNESS_CHANGE_TIME is in seconds and COLOR_CYCLE_MIN_TIME is the
	 * interval passed to MethodCallLimiter with the Music_Manager_Limiter id by both onset
	 * handlers.
	 */
	private static final float BRIGHTNESS_CHANGE_TIME = 3.0F;
	private static final int COLOR_CYCLE_MIN_TIME = 1000;
	/**
	 * Sample rate in Hz shared by the microphone dispatcher, percussion detector and microphone
	 * pitch processor, so the three stay consistent.
	 */
	private static final int RECORDER_SAMPLERATE = 8000;
	private static final String SYSTEM_PROP_TUNNEL_DECODE_ENABLED = "tunnel.decode";
	/**
	 * Shared-preference key holding the selected source's app name; setSource writes it and init
	 * reads it back to restore the selection.
	 */
	private static final String LAST_MUSIC_SOURCE = "VELNOVEX_LAST_MUSIC_SOURCE";
	
	/**
	 * Created lazily on the first sharedManager call and then reused for the life of the process.
	 */
	private static MusicManager instance;

	private static final String TAG = "VelnovexMusicMgr";

	/**
	 * Each value is turned into the matching KeyEvent media key code by broadcastMediaIntent.
	 */
	public enum MediaIntent
	{
		NEXT, PLAY, PAUSE, PREVIOUS, FAST_FORWARD, REWIND
	}

	private MusicService.MusicServiceBinder musicServiceBinder;
	/**
	 * The selected player; every metadata map and the sessions map is keyed by its app name, so
	 * changing it changes what the getters return.
	 */
	private DeviceMusicSource source;
	/**
	 * Play state as this manager believes it, set by play and pause and by the player broadcasts,
	 * separate from whether audio analysis is running.
	 */
	private boolean playing = false;
	/**
	 * True from a completed startListening until stopListening; the receivers use it to decide
	 * whether analysis needs starting, restarting or stopping.
	 */
	private boolean listening = false;
    private MediaPlayer silentPlayer;
    /**
     * Analyser for the player's audio session; non-null only while listening to a non-microphone
     * source.
     */
    private OutputAudioDispatcher outputAudioDispatcher;
	private MicrophoneAudioDispatcher micDispatcher;
	private PercussionOnsetDetector micPercussionDetector;
	private PitchProcessor micPitchProcessor;
	/**
	 * Runs micDispatcher; replaced on each microphone start.
	 */
	private Thread micThread;
	/**
	 * Colour slot used by the "Calm" pattern in cycleColor; stays below the experience's colour
	 * array count because each step wraps it.
	 */
	private int currentColorIndex = 0;
	int BufferElements2Rec = 1024; // 1024 elements, i.e. 2048 bytes at 2 bytes each
	int BytesPerElement = 2; // 2 bytes in 16bit format

	/**
	 * Pitch range bounds, reset to an empty range (max low, min Float.MAX_VALUE) whenever
	 * listening starts or an experience is loaded.
	 */
	private float maxPitch = 1;
	private float minPitch = Float.MAX_VALUE;

	/**
	 * Handler() binds to the Looper of the thread that constructs the manager, so the first
	 * sharedManager call must come from a thread with a looper.
	 */
	private Handler handler = new Handler();
	/**
	 * Set once musicReceiver is registered in init so release unregisters it at most once.
	 */
	private boolean registeredFlag = false;
	/**
	 * Per-player metadata keyed by app name; switching source shows that player's last known
	 * values instead of mixing players.
	 */
	private Map<String, String> artists = new HashMap<>();
	private Map<String, String> songs = new HashMap<>();
	private Map<String, String> albums = new HashMap<>();
	/**
	 * Audio session id reported for each player app name; init seeds every known source with 0.
	 */
	private Map<String, Integer> sessions = new HashMap<>();

	/**
	 * On connect, installs a callback so every later service update goes through
	 * updateMusicFromService, then applies the service's present state once so nothing is missed
	 * before the first update.
	 */
	private ServiceConnection musicServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MusicService.MusicServiceBinder binder = (MusicService.MusicServiceBinder) service;
			binder.getService().musicServiceCallback = new MusicService.MusicServiceCallback() {
				@Override
				public void musicServiceUpdated(MusicService updatedService) {
					updateMusicFromService(updatedService);
				}
			};
			updateMusicFromService(binder.getService());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Session id that the output analyser attaches to; play and musicReceiver treat 0 as no player
	 * session and respond by skipping to the next song.
	 */
	private int audioSession = 0;

	/**
	 * Optional delegate; every notification checks it for null first.
	 */
	public MusicManagerDelegate musicListener;
	public Experience getCurrentExperience() {
		return currentExperience;
	}

	/**
	 * Set only by loadPlayerWithExperience. startListening does nothing while it is null, and
	 * cycleColor, sendUpdateBrightness and the two-argument pushThemeColorArrayToVelnovex
	 * dereference it directly, so an experience must be loaded before they run.
	 */
	private MusicSyncExperience currentExperience;

	public DeviceMusicSource getSource() {
		return source;
	}

	/**
	 * theSource must be non-null, since its app name is persisted right after the listener is told
	 * the song changed. Only the microphone source starts listening here; player sources wait for
	 * a play broadcast.
	 */
	public void setSource(DeviceMusicSource theSource) {
		source = theSource;
		if (musicListener != null)
			musicListener.currentSongChanged();

		SharedPrefManager.sharedManager().setSharedData(LAST_MUSIC_SOURCE, source.getAppName());

		if (source instanceof DeviceMusicSource.MicMusicSource) {
			startListening();
		}
	}


	/**
	 * Also records the id under the selected source's app name, so the sessions map stays in step
	 * with the live session.
	 */
	private void setAudioSession(int session) {
		audioSession = session;
		if (source != null)
			sessions.put(source.getAppName(), session);
	}

	public static MusicManager sharedManager() {
		if (instance == null) {
			instance = new MusicManager();
		}
		return instance;
	}

	/**
	 * Maps the service's player to a known source by case-insensitive package name; unknown
	 * players are ignored. The session is stored for any known player, but metadata and listening
	 * change only when that player is the selected source (compared by reference).
	 */
	public void updateMusicFromService(MusicService service) {
		DeviceMusicSource.SupportedPlayers player = service.player;

		DeviceMusicSource musicSource = null;
		for (DeviceMusicSource src : DeviceMusicSource.getSources()) {
			if (player.getPackageName().equalsIgnoreCase(src.getPackageName())) {
				musicSource = src;
				break;
			}
		}
		if (musicSource == null) {
			return;
		}
		sessions.put(musicSource.getAppName(), service.audioSession);
		if (musicSource != getSource()) {
			return;
		}
		setCurrentArtist(service.artist);
		setCurrentSongTitle(service.track);
		int oldSession = audioSession;
		setAudioSession(service.audioSession);
		if (musicListener != null) {
			musicListener.currentSongChanged();
		}
		boolean playing = service.playing;
		// Playing starts analysis when none is running or restarts it when the session id changed,
		// e.g. old 0 and new 57 reattaches to 57. Not playing stops it and tells the listener;
		// playing on the same session while already listening changes nothing.
		if (playing && (!isListening() || oldSession != audioSession)) {
			this.playing = true;
			startListening();
		} else if (!playing && isListening()) {
			stopListening();
			this.playing = false;
			if (musicListener != null)
				musicListener.playPauseChangedWithPlay(playing);
			return;
		}
	}

	/**
	 * Compares the class name against every running service the ActivityManager reports and
	 * returns true on the first match.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) VelnovexApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles generic player broadcasts: an audio effect session intent sets the session and
	 * starts listening, and any other action is read as metadata and play state from the package
	 * named by the action.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		// Returns the first key, in the given order, whose extra is present and non-null. The cast
		// is unchecked, so an extra of another type throws ClassCastException where the result is
		// assigned, e.g. a "playing" extra stored as a String.
		private <T> T getObjectFromIntentForKeys(Intent intent, String... keys) {
			for(String key : keys) {
				if (intent.hasExtra(key) && intent.getExtras().get(key) != null) {
					return (T)intent.getExtras().get(key);
				}
			}
			return null;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String cmd = intent.getStringExtra("command");
			// For "com.android.music.metachanged" split gives four segments, actionEnd is
			// "metachanged" and the loop below rebuilds the package "com.android.music".
			String[] split = action.split("\\.");
			String actionEnd = split[split.length - 1];
			Log.d("MUSIC", action + " / " + cmd + " / " + actionEnd);

			// An intent with no extras is only logged above and otherwise ignored, including a
			// session intent.
			if (intent.getExtras() != null) {
				// Builds a log line of alternating keys and values, e.g. "[artist, X, playing,
				// true, ]", with "null" for null values.
				String vals = "[";

				for (String key : intent.getExtras().keySet()) {
					vals += key;
					vals += ", ";
					Object obj = intent.getExtras().get(key);
					if(obj != null) {
						vals += obj.toString();
					} else {
                        vals += "null";
                    }
                    vals += ", ";
				}
				vals += "]";
				Log.d("MUSIC", vals);

				// Nothing is applied while no source is selected, since every update is stored
				// under the selected source's app name.
				if (getSource() != null) {
					if (action.contains("OPEN_AUDIO_EFFECT_CONTROL_SESSION")) {
						// A missing session extra falls back to 0.
						setAudioSession(intent.getIntExtra("android.media.extra.AUDIO_SESSION", 0));
						startListening();
					} else {

						// the package name is the action without its last segment
						String packageName = "";
						int i;
						for (i = 0; i < split.length - 1; i++) {
							if (i > 0)
								packageName += ".";
							packageName += split[i];
						}
						Log.d("MUSIC",
								"setting meta data if " + source.getPackageName() + " == " + packageName);
						// Accepts the broadcast when its package is the selected source's, or when
						// it comes from "com.android.music" while the Google Play player is
						// selected.
						if (source.getPackageName().equalsIgnoreCase(packageName)
								|| ((packageName.equalsIgnoreCase("com.android.music"))
								&& source.getPackageName().equalsIgnoreCase(
								DeviceMusicSource.SupportedPlayers.GOOGLE_PLAY.getPackageName())))
						{
							String artist = getObjectFromIntentForKeys(intent, "artist", "composer");
							String track = getObjectFromIntentForKeys(intent, "track", "title", "song");
							// Metadata is applied only when both an artist and a track were found,
							// so a partial broadcast leaves the stored pair intact.
							if(artist != null && track != null)
							{
								Log.d("MUSIC", artist + ":" + track);

								setCurrentArtist(artist);
								setCurrentSongTitle(track);
								if (musicListener != null)
									musicListener.currentSongChanged();
							}

							// With an explicit play state, analysis follows it and the listener is
							// notified; without one, the code falls back to
							// AudioManager.isMusicActive, set in init, and listens on session 0.
							Boolean playing = getObjectFromIntentForKeys(intent, "playing", "isPlaying");
							if(playing != null) {
								if (playing)
									startListening();
								else
									stopListening();
								MusicManager.this.playing = playing;
								if (musicListener != null)
									musicListener.playPauseChangedWithPlay(playing);
							} else {
								if (audioManager.isMusicActive() && !listening) {
									setAudioSession(0);
									startListening();
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Registered in init for updates sent by MusicService; the extras name the player, session,
	 * artist, track and play state.
	 */
	BroadcastReceiver musicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Received broadcast action: " + intent.getAction());
			if (!intent.getAction().equalsIgnoreCase("com.velnovex.music.musicupdated"))
				return;

			DeviceMusicSource musicSource = null;
			// The extra is an ordinal into SupportedPlayers. A missing extra selects the first
			// player, and an out-of-range value is ignored.
			int playerIndex = intent.getIntExtra("com.velnovex.music.extra.player", 0);
			if (playerIndex < 0 || playerIndex >= DeviceMusicSource.SupportedPlayers.values().length)
				return;
			DeviceMusicSource.SupportedPlayers player = DeviceMusicSource.SupportedPlayers.values()[playerIndex];
			for (DeviceMusicSource src : DeviceMusicSource.getSources()) {
				if (player.getPackageName().equalsIgnoreCase(src.getPackageName())) {
					musicSource = src;
					break;
				}
			}
			if (musicSource == null)
				return;

			// The session is recorded for any known player, even one that is not selected, so a
			// later source switch can find it.
			sessions.put(musicSource.getAppName(), intent.getIntExtra("com.velnovex.music.extra.audiosession", 0));
			if (musicSource != getSource())
				return;

			setCurrentArtist(intent.getStringExtra("com.velnovex.music.extra.artist"));
			setCurrentSongTitle(intent.getStringExtra("com.velnovex.music.extra.track"));
			int oldSession = audioSession;
			setAudioSession(intent.getIntExtra("com.velnovex.music.extra.audiosession", 0));
			if (musicListener != null)
				musicListener.currentSongChanged();

			// A session of 0 while the experience is on triggers nextSong before the play state is
			// evaluated.
			if (currentExperience != null && currentExperience.isOn() && audioSession == 0)
				nextSong();

			Boolean playing = intent.getBooleanExtra("com.velnovex.music.extra.playing", false);
			Log.i(TAG, "Received broadcast action: " + intent.getAction() + ", playing: " + playing);
			// Same start, restart and stop rules as updateMusicFromService; the start branch
			// returns without notifying the listener.
			if (playing && (!isListening() || oldSession != audioSession)) {
				MusicManager.this.playing = true;
				startListening();
				return;
			}
			if (!playing && isListening()) {
				stopListening();
				MusicManager.this.playing = false;
				if (musicListener != null)
					musicListener.playPauseChangedWithPlay(playing);
			}
		}
	};

	private AudioManager audioManager;

	/**
	 * Order matters: the AudioManager is fetched first, the last source is restored (or the first
	 * listed one chosen), then the receiver is registered and MusicService started. Restoring a
	 * microphone source only records it here, because startListening returns early until an
	 * experience is loaded.
	 */
	public void init() {
		audioManager = (AudioManager) VelnovexApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);

		String lastSourceName = SharedPrefManager.sharedManager().getSharedDataString(LAST_MUSIC_SOURCE);
		for (DeviceMusicSource sc : DeviceMusicSource.getSources()) {
			if (sc.getAppName().equalsIgnoreCase(lastSourceName)) {
				setSource(sc);
			}
			// Runs for every source, after setSource for a matching one, so all known players
			// start with session 0.
			sessions.put(sc.getAppName(), 0);
		}

		if (source == null) {
			ArrayList<DeviceMusicSource> sources = DeviceMusicSource.getSources();
			if (sources != null && sources.size() > 0) {
				try {
					source = DeviceMusicSource.getSources().get(0);
				} catch (IndexOutOfBoundsException e) {
				}
			}

			if (source != null)
				setSource(source);
		}

        IntentFilter iF = new IntentFilter();
		iF.addAction("com.velnovex.music.musicupdated");
		// Registered on the main activity, which must exist when init runs; registeredFlag lets
		// release undo it.
		VelnovexApp.getMainActivity().registerReceiver(musicReceiver, iF);
		registeredFlag = true;

        Intent i = new Intent(VelnovexApp.getAppContext(), MusicService.class);
        VelnovexApp.getMainActivity().startService(i);
	}

	/**
	 * Releases the silent player and unregisters musicReceiver; listening and bulb state are left
	 * as they are, so call stopListening separately when that is needed.
	 */
	public void release() {
		if (silentPlayer != null)
			silentPlayer.release();

		if (registeredFlag && musicReceiver != null) {
			try {
				VelnovexApp.getMainActivity().unregisterReceiver(musicReceiver);
			} catch (Exception e) {
				Log.e("MUSIC", "The receiver was not registered.");
			}
			registeredFlag = false;
		}
	}

	/**
	 * With no source selected, the first listed source is adopted by assigning the field directly,
	 * so it is not persisted and the listener is not told. Returns without sending when no source
	 * exists.
	 */
	public void broadcastMediaIntent(MediaIntent intentType) {
		if (source == null) {
			source = null;
			ArrayList<DeviceMusicSource> sources = DeviceMusicSource.getSources();
			if (sources != null && sources.size() > 0) {
				try {
					source = DeviceMusicSource.getSources().get(0);
				} catch (IndexOutOfBoundsException e) {
					source = null;
                }
            }
			if (source == null)
				return;
		}
		// The key event is aimed at the source's own package and class, so only the selected
		// player receives it.
		final ComponentName name = new ComponentName(source.getPackageName(), source.getClassName());

		switch (intentType) {
		default:
			break;
		case NEXT:
			MediaUtils.forwardKeyCodeToComponent(VelnovexApp.getAppContext(), name, false, KeyEvent.KEYCODE_MEDIA_NEXT,
					null);
			break;

		case PLAY:
            MediaUtils.forwardKeyCodeToComponent(VelnovexApp.getAppContext(), name, false, KeyEvent.KEYCODE_MEDIA_PLAY, null);
			break;

		case PAUSE:
            MediaUtils.forwardKeyCodeToComponent(VelnovexApp.getAppContext(), name, false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);
			break;

		case PREVIOUS:
			MediaUtils.forwardKeyCodeToComponent(VelnovexApp.getAppContext(), name, false,
					KeyEvent.KEYCODE_MEDIA_PREVIOUS, null);
			break;

		case FAST_FORWARD:
			MediaUtils.forwardKeyCodeToComponent(VelnovexApp.getAppContext(), name, false, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
					null);
			break;

		case REWIND:
			MediaUtils.forwardKeyCodeToComponent(VelnovexApp.getAppContext(), name, false, KeyEvent.KEYCODE_MEDIA_REWIND,
					null);
			break;
		}
	}

	public void setMusicListener(MusicManagerDelegate listener) {
		this.musicListener = listener;
	}

	/**
	 * Runs only with a source and while not already playing. Players that do not broadcast play
	 * state start listening at once; 500 ms later, with analysis still off, session 0 skips to the
	 * next song and a positive session starts listening.
	 */
	public void play() {
		if (source == null)
			return;
		if (!isPlaying()) {
			broadcastMediaIntent(MediaIntent.PLAY);
			playing = true;
			// Only sets the brightness flag if analysis is already running, since playing is now
			// true.
			onExperienceBrightnessChanged();

			VelnovexApp.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (audioSession == 0 && !isListening())
						nextSong();
					else if (audioSession > 0 && !isListening())
						startListening();
				}
			}, 500);

			if (!DeviceMusicSource.Feature.hasFeature(source.getFeatures(),
					DeviceMusicSource.Feature.BROADCASTS_PLAY_STATE))
				startListening();

		}
	}

    /**
     * Players that broadcast play state stop analysis themselves when their pause broadcast
     * arrives, so here only the bulbs are reset for them.
     */
    public void pause() {
        if (isPlaying()) {
            broadcastMediaIntent(MediaIntent.PAUSE);
            playing = false;
            if (!DeviceMusicSource.Feature.hasFeature(source.getFeatures(),
                    DeviceMusicSource.Feature.BROADCASTS_PLAY_STATE))
                stopListening();
            else
            // the responsive players will update the listening state
            {
                stopBulbColors();
            }
        }
    }

	public void nextSong() {
		broadcastMediaIntent(MediaIntent.NEXT);
	}

	public boolean isPlaying() {
		return playing;
	}

	public boolean isListening() {
		return listening;
	}

	public void previousSong() {
		broadcastMediaIntent(MediaIntent.PREVIOUS);
	}

	/**
	 * Uses a callback that ignores the result.
	 */
	public void pushThemeColorArrayToVelnovex(String theme) {
		pushThemeColorArrayToVelnovex(theme, new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, ErrorInfo error) {

            }
        });
	}

	public void pushThemeColorArrayToVelnovex(String theme, final CompletionCallback callback) {
		pushThemeColorArrayToVelnovex(theme, currentExperience.getGroups(), callback);
	}

	/**
	 * Analysis is paused while the theme's colour array loads and restarted in the completion only
	 * if it was running before; the captured local shadows the field so the old state survives the
	 * stop. callback may be null.
	 */
	public void pushThemeColorArrayToVelnovex(String theme, ArrayList<Group> themeGroups,
			final CompletionCallback callback) {
		final boolean listening = isListening();
		if (listening)
			stopListening();

		ExperienceUtils.loadColorArrayForTheme(theme, PatternGroup.PatternGroupDefault, themeGroups,
				currentExperience.getColorSettings(), currentExperience, new CompletionCallback() {
					@Override
					public void onCompletion(boolean success, ErrorInfo error) {
						if (listening)
							startListening();

						if (callback != null) {
							callback.onCompletion(success, error);
						}
					}
				});
	}

	/**
	 * Restarting while listening stops the old dispatcher first. The microphone path passes 1024 *
	 * 2 = 2048 as the buffer size at 8000 Hz and runs the dispatcher on a new thread; the output
	 * path takes half of Visualizer.getMaxCaptureRate() and the largest capture size from
	 * getCaptureSizeRange().
	 */
	public void startListening() {
		if (currentExperience == null)
			return;

		if (listening)
			stopListening(); // stop old dispatcher and pending BT commands

		if (source instanceof DeviceMusicSource.MicMusicSource) {
			minPitch = Float.MAX_VALUE;
			maxPitch = 0;

			micDispatcher = new MicrophoneAudioDispatcher(RECORDER_SAMPLERATE, BufferElements2Rec * BytesPerElement,
					BufferElements2Rec);
			micPercussionDetector = new PercussionOnsetDetector(RECORDER_SAMPLERATE,
					BufferElements2Rec * BytesPerElement, percussionHandler, recordingSensitivity, 8);
			micPitchProcessor = new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.MPM, RECORDER_SAMPLERATE,
					BufferElements2Rec * BytesPerElement, this);
			micDispatcher.addAudioProcessor(micPercussionDetector);
			micDispatcher.addAudioProcessor(micPitchProcessor);

			if (micThread != null)
				micThread = null;
			micThread = new Thread(micDispatcher);
			micThread.start();

		} else {
			maxPitch = 0;
			minPitch = Float.MAX_VALUE;

			int sampleRate = Visualizer.getMaxCaptureRate() / 2;
			int audioBufferSize = Visualizer.getCaptureSizeRange()[1];
			Log.d("MUSIC", "Playing with audio session id: " + audioSession);

			outputAudioDispatcher = new OutputAudioDispatcher(audioSession, sampleRate, audioBufferSize);
			ComplexOnsetDetector complexOnsetDetector = new ComplexOnsetDetector(audioBufferSize);
			complexOnsetDetector.setHandler(onsetHandler);
			// The pitch processor uses the dispatcher's own format rate rather than sampleRate, so
			// both agree on the stream actually captured.
			PitchProcessor pitchProcessor = new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.MPM, outputAudioDispatcher.getFormat().getSampleRate(),
					audioBufferSize, this);

			outputAudioDispatcher.addAudioProcessor(complexOnsetDetector);
			outputAudioDispatcher.addAudioProcessor(pitchProcessor);

			outputAudioDispatcher.start();
		}

		listening = true;
		if (currentExperience == null)
			return;

		// Brightness is sent per bulb as brightness * 255 truncated, e.g. 0.5 gives 127.
		currentExperience.setOn(true);
		for (Velnovex velnovex : currentExperience.getIlumis()) {
			VelnovexSDK.sharedManager().setBrightness(velnovex.getMacAddress(),
					(int) (currentExperience.getBrightness() * 255));
		}
	}

	/**
	 * Stops the audio analysis and resets the bulbs of the current experience
	 */
	public void stopListening() {
        // Both dispatchers are stopped and cleared, so the next start always builds fresh ones
        // whichever source was used before.
        if (outputAudioDispatcher != null) {
            outputAudioDispatcher.stop();
			outputAudioDispatcher = null;
		}

		if (micDispatcher != null) {
			micDispatcher.stop();
			micDispatcher = null;
			if (micThread != null)
				micThread = null;
		}

		listening = false;
		if (currentExperience != null) {
			currentExperience.setOn(false);
		}

        // Runs even when nothing was listening, so every stop also clears pending commands and
        // resets the bulbs.
        stopBulbColors();
	}

	/**
	 * Onset handler for the microphone path. Each onset adds a beat; once more than 10 s have
	 * passed since the window began, bpmVal becomes beats * 6, e.g. 14 onsets gives 84, and the
	 * window restarts. The check runs only on an onset, and the current onset is counted, so a
	 * computed bpmVal is at least 6.
	 */
	private OnsetHandler percussionHandler = new OnsetHandler() {
		@Override
		public void handleOnset(double time, double salience) {

			beatCount++;

			if (lastTimePeriodStart.plusSeconds(10).isBefore(DateTime.now())) {
				bpmVal = (beatCount * 6);
				lastTimePeriodStart = DateTime.now();
				beatCount = 0; // estimate per minute
			}

			// Shares the limiter id with onsetHandler, so both paths are throttled as one stream
			// of colour cycles.
			MethodCallLimiter.doWorkWithLimit(R.id.Music_Manager_Limiter, COLOR_CYCLE_MIN_TIME, false, new Runnable() {
				@Override
				public void run() {
					cycleColor();
				}
			});

		}
	};

	/**
	 * Returns "" with no source, but null when the selected source has no stored value yet; the
	 * same holds for artist and song title.
	 */
	public String getCurrentAlbum() {
		if (source == null)
			return "";
		return albums.get(source.getAppName());
	}

	/**
	 * Values are dropped while no source is selected; the same holds for artist and song title.
	 */
	public void setCurrentAlbum(String currentAlbum) {
		if (source != null)
			albums.put(source.getAppName(), currentAlbum);
	}

	public String getCurrentArtist() {
		if (source == null)
			return "";
		return artists.get(source.getAppName());
	}

	public void setCurrentArtist(String currentArtist) {
		if (source != null)
			artists.put(source.getAppName(), currentArtist);
	}

	public String getCurrentSongTitle() {
		if (source == null)
			return "";
		return songs.get(source.getAppName());
	}

	public void setCurrentSongTitle(String title) {
		if (source != null)
			songs.put(source.getAppName(), title);
	}

	/**
	 * Inverse of the setter's mapping, e.g. stored 80 gives (80 - 50) * 100 / 50 = 60; the default
	 * 50 reads as 0.
	 */
	public float getRecordingSensitivity() {
		return (recordingSensitivity - 50) * 100 / 50;
	}

	/**
	 * Inputs below 1 become 1, then map onto 50 + s / 2, e.g. 60 gives 80 and 1 gives 50.5.
	 */
	public void setRecordingSensitivity(float sensitivity) {
		if (sensitivity < 1)
			sensitivity = 1;
		this.recordingSensitivity = sensitivity * 50 / 100 + 50;
		// While the microphone runs, both processors are rebuilt and re-added in the same order so
		// the new sensitivity applies without restarting the dispatcher.
		if (micDispatcher != null) {
			micDispatcher.removeAudioProcessor(micPercussionDetector);
			micDispatcher.removeAudioProcessor(micPitchProcessor);
			micPercussionDetector = new PercussionOnsetDetector(RECORDER_SAMPLERATE,
					BufferElements2Rec * BytesPerElement, percussionHandler, recordingSensitivity, 8);
			micPitchProcessor = new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.MPM, RECORDER_SAMPLERATE,
					BufferElements2Rec * BytesPerElement, this);
			micDispatcher.addAudioProcessor(micPercussionDetector);
			micDispatcher.addAudioProcessor(micPitchProcessor);
		}
	}

	private float recordingSensitivity = 50;

	/**
	 * Last detected pitch; cycleColor recolours every group when it exceeds 100.
	 */
	private float pitchVal = 0;

	/**
	 * Onset handler for the output-audio path; it keeps the same 10 s window and beat count as
	 * percussionHandler.
	 */
	private OnsetHandler onsetHandler = new OnsetHandler() {

		@Override
		public void handleOnset(double time, double salience) {

			Log.d(LOG_TAG, "Onset Detected");
			beatCount++;

			if (lastTimePeriodStart.plusSeconds(10).isBefore(DateTime.now())) {
				bpmVal = (beatCount * 6);
				lastTimePeriodStart = DateTime.now();
				beatCount = 0; // estimate per minute 10s*6 = 60s
			}

			MethodCallLimiter.doWorkWithLimit(R.id.Music_Manager_Limiter, COLOR_CYCLE_MIN_TIME, false, new Runnable() {
				@Override
				public void run() {
					cycleColor();
				}
			});
		}

	};

	/**
	 * Pool of groups not yet picked in the current round; cycleColor refills it from the
	 * experience when empty and removes each group it picks.
	 */
	private ArrayList<Group> commandGroups = new ArrayList<>();

	/**
	 * Only the microphone source restarts analysis here, since player sources start on play
	 * events. The warning dialog lists each supported player's name on its own line.
	 */
	public void loadPlayerWithExperience(MusicSyncExperience experience) {
		currentExperience = experience;
		minPitch = Float.MAX_VALUE;
		maxPitch = 0;

		if (source instanceof DeviceMusicSource.MicMusicSource) {
			stopListening();
			startListening();

		}

		// Warns when no supported player is installed (the microphone is always listed) and lists
		// every supported one.
		if (DeviceMusicSource.getSources().size() < 2) {
			String sources = "";
			for (DeviceMusicSource.SupportedPlayers player : DeviceMusicSource.SupportedPlayers.getSupportedPlayers()) {
				sources = sources + "\n" + player.getName();
			}
			VelnovexDialog.showAlertDialog(R.id.Dialog_Music_Source_Message, "Warning!",
					"You do not have any compatible music sources installed. Please download one of the following from the Google play store. \n"
							+ sources);
		}
	}

	/**
	 * Called by both pitch processors; a pitch of -1 means the frame had none, so the previous
	 * value is kept.
	 */
	public void handlePitch(PitchDetectionResult result, AudioEvent event) {

		if (result.getPitch() != -1) {
			pitchVal = result.getPitch();
		}

	}

	/**
	 * Flags a change only while listening and playing; the next cycleColor then sends brightness
	 * instead of colours and clears the flag.
	 */
	public void onExperienceBrightnessChanged() {
		Log.d("MUSIC_BRI", "Brightness Changed");
		if (isListening() && isPlaying())
			brightnessChanging = true;
	}

	/**
	 * Sends the same packed brightness to every group, e.g. 0.2 gives 51.
	 */
	public void sendUpdateBrightness() {
		ArrayList<Integer> ids = new ArrayList<>();
		ArrayList<byte[]> cmds = new ArrayList<>();
		for (Group group : currentExperience.getGroups()) {
			ids.add(group.getiLumiGroupID());
			byte[] msg = VelnovexPacking.setBrightness((int) (currentExperience.getBrightness() * 255));
			byte[] cmd = VelnovexPacking.removeAPICommonHeader(msg);
			cmds.add(cmd);
		}

		sendCommandForGroupIds(ids, cmds);
	}

	private boolean brightnessChanging = false;
	/**
	 * Default estimate used until the first 10 s window closes.
	 */
	private int bpmVal = 80;
	private int beatCount = 0;
	/**
	 * Start of the current beat-count window; set at construction and reset whenever a window
	 * closes.
	 */
	private DateTime lastTimePeriodStart = new DateTime();

	/**
	 * A pending brightness change uses this cycle instead of a colour change. Otherwise pitch
	 * above 100 picks every group, and lower pitch picks 1 to n groups from the pool; count never
	 * exceeds the pool size, so nextInt never sees 0. The experience's colour array count must be
	 * positive, since nextInt rejects 0.
	 */
	public void cycleColor() {

		if (brightnessChanging) {
			Log.d(LOG_TAG, "<<<<<------ Cycle Color (Brightness Changing) ----->>>>>");
			sendUpdateBrightness();
			brightnessChanging = false;
			return;
		}

		Log.d(LOG_TAG, "<<<<<------ Cycle Color ----->>>>>");
		Log.d(LOG_TAG, "<<<<<------ BPM: " + bpmVal + " PIT: " + pitchVal + " ----->>>>>");

		if (commandGroups.size() < 1) {
			commandGroups.addAll(currentExperience.getGroups());
		}

		if (commandGroups.size() > 0) {

			ArrayList<Group> theGroups = new ArrayList<>();

			if (pitchVal > 100) {
				theGroups.addAll(currentExperience.getGroups());
			} else {
				Random rand = new Random();
				int count = rand.nextInt(commandGroups.size()) + 1;
				for (int i = 0; i < count; i++) {
					Group group = commandGroups.get(rand.nextInt(commandGroups.size()));
					theGroups.add(group);
					commandGroups.remove(group);
				}
			}

			Pattern pattern = PatternManager.sharedManager()
					.patternForPatternName(getCurrentExperience().getTheme(), PatternGroup.PatternGroupDefault);

			// Without a pattern for the theme nothing is sent, though groups already drawn stay
			// out of the pool.
			if (pattern == null || pattern.getName() == null)
				return;

			ArrayList<Integer> groupIds = new ArrayList<>();
			ArrayList<byte[]> cmds = new ArrayList<>();

			for (Group group : theGroups) {
				groupIds.add(group.getiLumiGroupID());
				// "Calm" steps by 0 to count - 1 and wraps with one subtraction, e.g. count 8,
				// index 6, step 5 gives 11, then 3.
				if (pattern.getName().equalsIgnoreCase("Calm")) {
					byte[] msg = VelnovexPacking.setPredefineColor(currentColorIndex);
					byte[] cmd = VelnovexPacking.removeAPICommonHeader(msg);
					cmds.add(cmd);
					Random rand = new Random();
					currentColorIndex += rand.nextInt(currentExperience.getColorArrayCount());
					int diff = currentColorIndex - currentExperience.getColorArrayCount();
					if (diff >= 0) {
						currentColorIndex = diff;
					}
				} else {

					Random rand = new Random();
					int newColorIndex = rand.nextInt(currentExperience.getColorArrayCount());
					int effect = pattern.getMusicEffectIndex();
					// Scales the pattern's transit time by seconds per beat, e.g. 120 bpm with
					// transit 10 gives ceil(0.5 * 10) = 5, and 80 bpm gives 8; sustain is half the
					// transit time rounded down, and repeat is 0 to 9.
					int transitTime = (int) Math.ceil((60d / bpmVal) * pattern.getMusicTransitTime());
					int repeat = rand.nextInt(10);
					int sustainTime = pattern.getMusicTransitTime() / 2;

					byte[] msg = VelnovexPacking.setPredefineColorWithEffect(newColorIndex, effect, repeat, sustainTime, transitTime);
					byte[] cmd = VelnovexPacking.removeAPICommonHeader(msg);
					cmds.add(cmd);
				}
			}

			// If playback stopped while the commands were built, they are not sent and the bulbs
			// are reset instead.
			if (isPlaying())
				sendCommandForGroupIds(groupIds, cmds);
			else
				stopBulbColors();
		}
	}

	/**
	 * Pending SDK commands are cleared at once; 1500 ms later, on the main thread, every group of
	 * the experience current at that moment gets a turn-on command, and nothing is sent if none is
	 * loaded.
	 */
	private void stopBulbColors() {
		VelnovexSDK.sharedManager().clearPendingAPIBuffer();
		VelnovexApp.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Integer> groupIds = new ArrayList<>();
				ArrayList<byte[]> cmds = new ArrayList<>();

				if (currentExperience == null)
					return;

				for (Group group : currentExperience.getGroups()) {
					groupIds.add(group.getiLumiGroupID());

					byte[] msg = VelnovexPacking.turnOn();
					byte[] cmd = VelnovexPacking.removeAPICommonHeader(msg);
					cmds.add(cmd);
				}

				sendCommandForGroupIds(groupIds, cmds);
			}
		}, 1500);

	}

	/**
	 * Sends one packed command per group. If the SDK rejects a batch of several while still
	 * connected, the lists are split at ids.size() / 2 and each half is retried the same way. For example, 5
	 * groups go as 2 and then 3. Empty id or command lists send nothing. The two lists must stay
	 * the same length and in the same order, because index i of cmds goes to index i of ids.
	 */
	private void sendCommandForGroupIds(ArrayList<Integer> ids, ArrayList<byte[]> cmds) {
		if (ids.size() < 1 || cmds.size() < 1)
			return;

		// A rejected single command is not retried, and a disconnected SDK is only logged; in both
		// cases the commands are dropped.
		if (!VelnovexSDK.sharedManager().setMultiPackedGroupCmd(ids, cmds)) {
			if (!VelnovexSDK.sharedManager().isSDKConnected())
				Log.e(TAG, "IlumuSDK is not connected!");
			else if (ids.size() > 1) {
				// split the commands in two halves and send each separately
				int mid = ids.size() / 2;

				List<List<Integer>> idLists = new ArrayList<>();
				List<List<byte[]>> cmdLists = new ArrayList<>();
				idLists.add(ids.subList(0, mid));
				idLists.add(ids.subList(mid, ids.size()));
				cmdLists.add(cmds.subList(0, mid));
				cmdLists.add(cmds.subList(mid, cmds.size()));

				for (int i = 0; i < idLists.size(); i++) {
					// subList returns views backed by the original lists, so each half is copied
					// into its own list before the recursive call splits it again.
					sendCommandForGroupIds(new ArrayList<Integer>(idLists.get(i)),
							new ArrayList<byte[]>(cmdLists.get(i)));
				}
			}
		}
	}

	/**
	 * Delegate registered through setMusicListener; the receivers and service updates call it from
	 * whichever thread delivers them.
	 */
	public interface MusicManagerDelegate {
		void playPauseChangedWithPlay(boolean play);

		void currentSongChanged();

        void musicManagerUpdatedSonglist();
	}

}
