package com.velnovex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.velnovex.VelnovexApp;
import com.velnovex.models.DeviceMusicSource;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.experiences.MusicSyncExperience;
import com.velnovex.sdk.StandInLight;
import com.velnovex.sdk.VelnovexBLEDevice;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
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
	private static final String SPOTIFY = "com.spotify.music";

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInLight lampA;
	private StandInLight lampB;
	private Activity activity;
	private MusicSyncExperience experience;

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.RECORD_AUDIO);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// singletons start afresh for each test
		VelnovexBLEDevice.sharedManager().closeAllConnection();
		set(VelnovexBLEDevice.class, "last_velnovex", null);
		set(VelnovexBLEDevice.class, "bleWriteBlockCount", 0);
		for (Class<?> singleton : new Class<?>[] { VelnovexBLEDevice.class, VelnovexSDK.class }) {
			set(singleton, "sharedManager", null);
		}
		set(MusicManager.class, "instance", null);
		set(GroupManager.class, "instance", null);
		((List<?>) get(DeviceMusicSource.class, "sources")).clear();

		install(SPOTIFY, "Spotify");
		install("com.google.android.music", "Google Play Music");

		lampA = light("C0:FF:EE:00:00:01", GROUP_A, 0x101);
		lampB = light("C0:FF:EE:00:00:02", GROUP_B, 0x102);
		VelnovexSDK sdk = VelnovexSDK.sharedManager();
		sdk.setNetworkKey(NETWORK_KEY);
		sdk.retrieveIlumis();
		idle(500);
		sdk.connectVelnovex(lampA.macAddress);
		idle(500);
		assertTrue(sdk.isVelnovexConnected(lampA.macAddress));

		ArrayList<Group> groups = new ArrayList<Group>();
		groups.add(group(GROUP_A, lampA, 0x101));
		groups.add(group(GROUP_B, lampB, 0x102));
		GroupManager.sharedManager().setGroups(groups);
		experience = new MusicSyncExperience();
		experience.initializeExperience();

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		VelnovexApp.setMainActivity(activity);
		Robolectric.buildService(MusicService.class).create().startCommand(0, 1);
		MusicManager.sharedManager().init();
		idle(100);
	}

	@After
	public void tearDown() {
		MusicManager.sharedManager().stopListening();
		StandInLight.removeAll();
	}

	@Test
	public void aBeatOfThePlayerSendsAThemeColourToTheGroups() throws Exception {
		chooseSpotifyAndPlay();
		lampA.mode = "none";
		lampB.mode = "none";

		// a 440 Hz tone is above 100 Hz: each beat goes to every group
		float[] tone = ShadowOutputMix.tone(440, 0.3);
		float[] clicks = ShadowOutputMix.clicks(0.5, 2);
		float[] music = new float[tone.length + clicks.length];
		System.arraycopy(tone, 0, music, 0, tone.length);
		for (int i = 0; i < clicks.length; i++) {
			music[tone.length + i] = clicks[i] * 0.5f + 0.5f * (float) Math.sin(2 * Math.PI * 440 * i / ShadowOutputMix.SAMPLING_RATE);
		}
		assertTrue(ShadowOutputMix.play(music) > 0);
		beat();

		assertEquals("index", lampA.mode);
		assertEquals("index", lampB.mode);
	}

	/** Spotify chosen, the show switched on, and the player reports it plays on session 7. */
	private void chooseSpotifyAndPlay() {
		for (DeviceMusicSource source : DeviceMusicSource.getSources()) {
			if (source.getPackageName().equals(SPOTIFY)) {
				MusicManager.sharedManager().setSource(source);
			}
		}
		experience.turnOn(true, null);
		Intent session = new Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
		session.putExtra("android.media.extra.AUDIO_SESSION", 7);
		session.putExtra("android.media.extra.PACKAGE_NAME", SPOTIFY);
		app.sendBroadcast(session);
		Intent state = new Intent(SPOTIFY + ".playbackstatechanged");
		state.putExtra("playing", true);
		app.sendBroadcast(state);
		idle(1000);
		assertTrue(MusicManager.sharedManager().isListening());
	}

	/** The colour cycle runs at most once a second, from the limiter's own thread. */
	private static void beat() throws InterruptedException {
		Thread.sleep(1500);
		idle(500);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void install(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".MediaButtonReceiver";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.activityInfo.applicationInfo.nonLocalizedLabel = label;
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
		Velnovex velnovex = new Velnovex();
		velnovex.setMacAddress(light.macAddress);
		velnovex.setNodeId(nodeId);
		group.addVelnovex(0, velnovex);
		return group;
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
