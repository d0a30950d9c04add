/*
 * Drives the music sync experience end to end with two commissioned lights in two groups. setUp
 * installs two fake players, connects lampA, registers the groups, builds the experience and
 * starts MainActivity and MusicService. Tests pick a source on MusicSourcesFragment, feed audio
 * through ShadowOutputMix or ShadowAudioRecord, and wait with beat() for the colour cycle. They
 * then read the lights' mode, colours and brightness, or the media-key broadcasts, dialogs and
 * started activities.
 */
package com.velnovex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovex.R;
import com.velnovex.activity.MainActivity;
import com.velnovex.activity.MusicListActivity;
import com.velnovex.fragment.ExperienceEditFragment;
import com.velnovex.fragment.MusicSourcesFragment;
import com.velnovex.models.DeviceMusicSource;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.experiences.MusicSyncExperience;
import com.velnovex.sdk.StandInLight;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.MusicService;
import com.velnovex.utils.ShadowOutputMix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Music sync against two stand-in lights in two groups, with a player app installed and its
 * output (or the microphone) fed with synthesised audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOutputMix.class)
public class MusicSyncTest {
	private static final int NETWORK_KEY = 0x2A001234;
	private static final int GROUP_A = 0xA001;
	private static final int GROUP_B = 0xA002;
	/**
	 * Used as the installed package and as the prefix of the player's state and metadata broadcast
	 * actions.
	 */
	private static final String SPOTIFY = "com.spotify.music";

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInLight lampA;
	private StandInLight lampB;
	private MainActivity activity;
	private MusicSyncExperience experience;
	/**
	 * Created here so the brightness and theme tests can call it without opening a screen;
	 * openSourceScreen replaces it.
	 */
	private ExperienceEditFragment edit = new ExperienceEditFragment();

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		((List<?>) get(DeviceMusicSource.class, "sources")).clear();

		// The two players plus the microphone give the source list its three rows.
		install(SPOTIFY, "Spotify");
		install("com.google.android.music", "Google Play Music");

		lampA = light("C0:FF:EE:00:00:01", GROUP_A, 0x101);
		lampB = light("C0:FF:EE:00:00:02", GROUP_B, 0x102);
		VelnovexSDK sdk = VelnovexSDK.sharedManager();
		sdk.setNetworkKey(NETWORK_KEY);
		sdk.retrieveIlumis();
		idle(500);
		// Only lampA is connected directly; the assertions on lampB show that commands still reach
		// it.
		sdk.connectVelnovex(lampA.macAddress);
		idle(500);
		assertTrue(sdk.isVelnovexConnected(lampA.macAddress));

		ArrayList<Group> groups = new ArrayList<Group>();
		groups.add(group(GROUP_A, lampA, 0x101));
		groups.add(group(GROUP_B, lampB, 0x102));
		GroupManager.sharedManager().setGroups(groups);
		experience = new MusicSyncExperience();
		experience.initializeExperience();
		edit.setExperience(experience);

		// the app's start: MainActivity starts MusicManager (and so MusicService)
		SharedPrefManager.sharedManager().setSharedData("FIRST_RUN_DONE_PREF", true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MusicService is created and started explicitly.
		Robolectric.buildService(MusicService.class).create().startCommand(0, 1);
		idle(100);
	}

	@After
	public void tearDown() {
		// Stops listening so audio handling does not run on into the next test.
		MusicManager.sharedManager().stopListening();
		StandInLight.removeAll();
	}

	@Test
	public void aBeatOfThePlayerSendsAThemeColourToTheGroups() throws Exception {
		chooseSpotifyAndPlay();
		// Modes are cleared so that "index" afterwards can only come from the beat.
		lampA.mode = "none";
		lampB.mode = "none";

		// over a 440 Hz tone, above 100 Hz: each beat goes to every group
		assertTrue(ShadowOutputMix.play(music()) > 0);
		beat();

		assertEquals("index", lampA.mode);
		assertEquals("index", lampB.mode);
	}

	@Test
	public void choosingAPlayerOrTheMicrophoneOnTheSourceScreen() throws Exception {
		experience.turnOn(true, null);
		MusicSourcesFragment sources = openSourceScreen();
		ListView list = (ListView) sources.getView().findViewById(R.id.theme_groups_listview);
		// Rows are Google Play Music at 0, Spotify at 1 and the microphone at 2.
		assertEquals(3, list.getCount());

		// Spotify plays on its own but must be told to broadcast its state
		tap(list, 1);
		assertEquals(SPOTIFY, MusicManager.sharedManager().getSource().getPackageName());
		// The chosen source is remembered by its app name in shared preferences.
		assertEquals("Spotify", SharedPrefManager.sharedManager().getSharedDataString("VELNOVEX_LAST_MUSIC_SOURCE"));
		assertTrue(dialogShows(app.getString(R.string.spotify_source_broadcast)));
		ShadowDialog.getLatestDialog().dismiss();

		// Google Play needs no word
		tap(list, 0);
		assertEquals("Google Play Music", MusicManager.sharedManager().getSource().getAppName());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the microphone: sensitivity instead of the player, and its beats light the groups
		final short[] clicks = new short[3 * 8000];
		for (int i = 0; i < clicks.length; i++) {
			// Every 4000 samples, half a second, a 40-sample burst of varied values between -20000
			// and 19999. For example, i = 1 gives 7919 - 20000 = -12081, and the rest of each
			// period is silence.
			clicks[i] = (short) (i % 4000 < 40 ? (i * 7919) % 40000 - 20000 : 0);
		}
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int position;

			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
				// -1 signals that the recording has no more data.
				if (position >= clicks.length) {
					return -1;
				}
				// size counts bytes and each sample takes two, so at most size/2 samples are
				// copied.
				int count = Math.min(size / 2, clicks.length - position);
				for (int i = 0; i < count; i++, position++) {
					// Each 16-bit sample is written low byte first.
					audioData[offset + 2 * i] = (byte) clicks[position];
					audioData[offset + 2 * i + 1] = (byte) (clicks[position] >> 8);
				}
				return count * 2;
			}
		});
		lampA.mode = "none";
		tap(list, 2);
		assertTrue(MusicManager.sharedManager().getSource() instanceof DeviceMusicSource.MicMusicSource);
		assertEquals(View.VISIBLE, sources.getView().findViewById(R.id.msync_sensitivity_layout).getVisibility());
		assertEquals(View.GONE, sources.getView().findViewById(R.id.msync_player_layout).getVisibility());
		// Real time passes so the recording thread can read the clicks.
		Thread.sleep(500);
		beat();
		assertEquals("index", lampA.mode);
	}

	@Test
	public void transportButtonsSendMediaKeysToThePlayer() {
		MusicSourcesFragment sources = openSourceScreen();
		tap((ListView) sources.getView().findViewById(R.id.theme_groups_listview), 1);
		View screen = sources.getView();

		press(screen.findViewById(R.id.msync_playpause));
		// Leaves time for the skip that follows the first play.
		idle(600);
		press(screen.findViewById(R.id.msync_forward_btn));
		press(screen.findViewById(R.id.msync_backward_btn));
		press(screen.findViewById(R.id.msync_playpause));

		// with no audio session yet, play is followed by a skip that makes the player announce one
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT,
				KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PAUSE), keysSentTo(SPOTIFY));
	}

	@Test
	public void thePlayersTrackShowsOnTheSourceScreen() {
		MusicSourcesFragment sources = openSourceScreen();
		tap((ListView) sources.getView().findViewById(R.id.theme_groups_listview), 1);

		// The metadata action is the package name plus ".metadatachanged".
		Intent meta = new Intent(SPOTIFY + ".metadatachanged");
		meta.putExtra("artist", "The Clicks");
		meta.putExtra("track", "Four on the Floor");
		app.sendBroadcast(meta);
		idle(100);

		assertEquals("The Clicks", ((TextView) sources.getView().findViewById(R.id.msync_artist)).getText().toString());
		// The track title is shown in the msync_album view.
		assertEquals("Four on the Floor", ((TextView) sources.getView().findViewById(R.id.msync_album)).getText().toString());
	}

	@Test
	public void aBrightnessChangeReachesTheLightsOnTheNextBeat() throws Exception {
		chooseSpotifyAndPlay();
		edit.onExperienceBrightnessChanged(128);

		ShadowOutputMix.play(music());
		beat();

		// Channel 4 of each light's colour carries the brightness of 128.
		assertEquals(128, lampA.color[4]);
		assertEquals(128, lampB.color[4]);
	}

	@Test
	public void aThemeChangeReachesTheLights() throws Exception {
		experience.turnOn(true, null);
		idle(1000);
		edit.onThemeChanged("Metal");
		beat();

		// Metal is red and white
		for (StandInLight lamp : new StandInLight[] { lampA, lampB }) {
			// Each light holds exactly two user colours, and only their first four channels are
			// compared.
			assertEquals(2, lamp.userColors.length);
			assertEquals("[255, 0, 0, 0]", Arrays.toString(Arrays.copyOf(lamp.userColors[0], 4)));
			assertEquals("[0, 0, 0, 255]", Arrays.toString(Arrays.copyOf(lamp.userColors[1], 4)));
		}
	}

	@Test
	public void openingAPlayerThatHasNoLauncherEntryStaysOnTheScreen() {
		MusicSourcesFragment sources = openSourceScreen();
		tap((ListView) sources.getView().findViewById(R.id.theme_groups_listview), 1);
		// Dismisses the Spotify broadcast notice through its OK button.
		ShadowDialog.getLatestDialog().findViewById(R.id.basedialog_ok).performClick();
		idle(100);
		sources.getView().findViewById(R.id.msync_open_source).performClick();
		idle(100);
		activity.onBackPressed();
		idle(500);

		// Opening the player from the edit screen starts nothing, because the installed player has
		// only a media-button receiver and no launcher activity.
		edit.getView().findViewById(R.id.msync_open_source).performClick();
		idle(100);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertTrue(edit.isResumed());
	}

	@Test
	public void songsOfTheDeviceArePickedFromTheList() {
		// Registered under the MediaStore authority, so the song list's queries reach Songs.
		Robolectric.setupContentProvider(Songs.class, MediaStore.AUTHORITY);
		// the player's playlist button on the source screen opens the song list
		openSourceScreen().getView().findViewById(R.id.msync_playlist).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MusicListActivity.class.getName(), started.getComponent().getClassName());
		MusicListActivity songs = Robolectric.buildActivity(MusicListActivity.class, started).setup().get();
		ListView list = (ListView) songs.findViewById(R.id.song_list);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Second Beat", ((TextView) row.findViewById(R.id.song_title)).getText().toString());
		assertEquals("Drummer", ((TextView) row.findViewById(R.id.song_artist)).getText().toString());

		list.performItemClick(row, 1, 0);
		// The row view is rebuilt to read the selection state after the click.
		row = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.song_select_btn).getVisibility());
	}

	/** The device's music as MediaStore serves it. */
	public static class Songs extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Every query returns the same two songs, whatever the URI, projection or selection.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA });
			cursor.addRow(new Object[] { 1, "First Beat", "Band", "Album", "/music/1.mp3" });
			cursor.addRow(new Object[] { 2, "Second Beat", "Drummer", "Album", "/music/2.mp3" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The music sync experience's edit screen, then its music source row. */
	private MusicSourcesFragment openSourceScreen() {
		edit = new ExperienceEditFragment();
		edit.setExperience(experience);
		// A fresh edit screen is shown each time, so tests start from the edit screen rather than
		// from earlier state.
		activity.showNextScreen(edit);
		idle(500);
		ListView rows = (ListView) edit.getView().findViewById(R.id.listview);
		// Only rows currently laid out are searched, so the music source row must be on screen.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i).getId() == R.id.row_experience_edit_music_source_id) {
				rows.performItemClick(rows.getChildAt(i), i, 0);
			}
		}
		idle(500);
		// Whatever fragment now fills fragment_content is returned as the source screen.
		return (MusicSourcesFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_content);
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		idle(100);
	}

	private static void press(View button) {
		// The button is held pressed around the click, as a real touch would do.
		button.setPressed(true);
		button.performClick();
		button.setPressed(false);
		idle(100);
	}

	/** Whether a dialog showing the text is up. */
	private static boolean dialogShows(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search for a TextView whose text matches exactly.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private List<Integer> keysSentTo(String packageName) {
		List<Integer> keys = new ArrayList<Integer>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only key-down media-button broadcasts sent to the given package are counted, so each
			// press is listed once.
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && key.getAction() == KeyEvent.ACTION_DOWN
					&& packageName.equals(intent.getComponent().getPackageName())) {
				keys.add(key.getKeyCode());
			}
		}
		return keys;
	}

	/** Two seconds of a 440 Hz tone with a click every half second, after a moment of the tone alone. */
	private static float[] music() {
		// 2.3 s of tone and 2 s of clicks: each click sample is averaged into the last 2 s,
		// leaving the first 0.3 s as tone alone.
		float[] tone = ShadowOutputMix.tone(440, 2.3);
		float[] clicks = ShadowOutputMix.clicks(0.5, 2);
		for (int i = 0; i < clicks.length; i++) {
			tone[tone.length - clicks.length + i] = 0.5f * (tone[tone.length - clicks.length + i] + clicks[i]);
		}
		return tone;
	}

	/** Spotify chosen, the show switched on, and the player reports it plays on session 7. */
	private void chooseSpotifyAndPlay() {
		for (DeviceMusicSource source : DeviceMusicSource.getSources()) {
			if (source.getPackageName().equals(SPOTIFY)) {
				MusicManager.sharedManager().setSource(source);
			}
		}
		experience.turnOn(true, null);
		// Announces audio session 7 the way a player opens an effect-control session.
		Intent session = new Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
		session.putExtra("android.media.extra.AUDIO_SESSION", 7);
		app.sendBroadcast(session);
		// The player's playback-state broadcast says it is playing.
		Intent state = new Intent(SPOTIFY + ".playbackstatechanged");
		state.putExtra("playing", true);
		app.sendBroadcast(state);
		idle(1000);
		assertTrue(MusicManager.sharedManager().isListening());
	}

	/** The colour cycle runs at most once a second, from the limiter's own thread. */
	private static void beat() throws InterruptedException {
		// Real time, not looper time: the colour cycle runs at most once a second on its own
		// thread, so 1.5 s covers one run and the idle delivers its results.
		Thread.sleep(1500);
		idle(500);
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by the given time, running what falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void install(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".MediaButtonReceiver";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		// The label given here is the app name that the source list shows.
		info.activityInfo.applicationInfo.nonLocalizedLabel = label;
		// Any app that resolves ACTION_MEDIA_BUTTON counts as an installed player.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), info);
	}

	private static StandInLight light(String address, int groupId, int nodeId) {
		StandInLight light = new StandInLight(address);
		light.commission(NETWORK_KEY, nodeId, groupId);
		StandInLight.bringIntoRange(light);
		return light;
	}

	private static Group group(int groupId, StandInLight light, int nodeId) {
		Group group = new Group();
		group.velnoVexGroupID = groupId;
		// The name comes from the hex id; for example, 0xA002 gives "Group a002".
		group.setName("Group " + Integer.toHexString(groupId));
		Velnovex velnovex = new Velnovex();
		velnovex.setMacAddress(light.macAddress);
		velnovex.setNodeId(nodeId);
		group.addVelnovex(0, velnovex);
		return group;
	}

	/**
	 * Reads a static field by reflection, even a private one.
	 */
	private static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
