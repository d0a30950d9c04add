/*
 * Switches each kind of experience on and off through the ExperienceManager singleton and checks
 * the effect on a commissioned StandInLight. setUp resets the manager, scans for the light and
 * registers a one-light group with a matching node id. switchOn and switchUnreachable call
 * switchOnExperience and wait, by stepping the looper and sleeping, for its completion callback.
 * Some kinds are also checked on the light's side: a stored alarm time, on/off state, colour, mode
 * and sensor listeners.
 */
package com.velnovex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.Button;

import com.velnovex.Constants;
import com.velnovex.R;
import com.velnovex.VelnovexApp;
import com.velnovex.models.Dictionary;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.Scene;
import com.velnovex.models.experiences.AlarmExperience;
import com.velnovex.models.experiences.NightlightExperience;
import com.velnovex.models.experiences.SimonExperience;
import com.velnovex.models.ExperienceType;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.experiences.Experience;
import com.velnovex.sdk.StandInLight;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Experiences switched on and off through ExperienceManager against a stand-in light.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperienceManagerTest {
    /**
     * The same key is given to the SDK and commissioned into the light.
     */
    private static final int KEY = 0x2A001234;
    private static final int GROUP = 0xA001;

    private StandInLight light;
    private ExperienceManager em;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The manager is a singleton shared by all tests, so its experiences are cleared first.
        ExperienceManager.sharedManager().reset();
        VelnovexSDK.sharedManager().setNetworkKey(KEY);
        // The SDK receives a delegate whose callbacks all do nothing.
        VelnovexSDK.sharedManager().setDelegate(new VelnovexSDKDelegate() {
            public void didFindiLumi(byte[] macAddress, boolean isCommissioned, int rssi) {
            }

            public void didConnectediLumi(byte[] macAddress) {
            }

            public void didDisconnectediLumi(byte[] macAddress) {
            }

            public void bluetoothNotEnabled() {
            }

            public void bluetoothStackError() {
            }
        });
        light = new StandInLight("C0:FF:EE:00:00:01");
        light.commission(KEY, 0x101, GROUP);
        StandInLight.bringIntoRange(light);
        // The scan runs, then one second of looper time passes so the light is found before any
        // experience talks to it.
        VelnovexSDK.sharedManager().retrieveIlumis();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Group group = new Group();
        group.velnoVexGroupID = GROUP;
        group.setName("Lounge");
        Velnovex bulb = new Velnovex();
        bulb.setName("Lamp");
        bulb.setNodeId(0x101);
        bulb.setMacAddress(light.macAddress);
        bulb.setVersionNumber(0x163);
        group.addVelnovex(0, bulb);
        ArrayList<Group> groups = new ArrayList<Group>();
        groups.add(group);
        GroupManager.sharedManager().setGroups(groups);

        // A bare Activity is registered as the app's main activity, so MainActivity is never
        // started.
        VelnovexApp.setMainActivity(Robolectric.buildActivity(Activity.class).setup().get());
        em = ExperienceManager.sharedManager();
    }

    @After
    public void tearDown() {
        StandInLight.removeAll();
    }

    private Boolean switchOn(Experience experience, boolean on) throws InterruptedException {
        // A one-element array, so the lambda can store the callback's result.
        final Boolean[] result = {null};
        em.switchOnExperience(experience, on, (success, error) -> result[0] = success);
        // Up to 1000 rounds of 10 ms looper time plus a 5 ms sleep. If the callback never comes,
        // null is returned and the caller's assertEquals with TRUE fails.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return result[0];
    }

    private Experience create(ExperienceType type) {
        // The second argument is true for every experience created here.
        return em.createNewExperienceOfType(type, true);
    }

    @Test
    public void alarmKindsStoreTheirAlarmInTheLightAndClearIt() throws Exception {
        // Scene 7 with the light set to red is registered so the scene scheduler has a scene to
        // store.
        Scene scene = new Scene();
        scene.setSceneID(7);
        scene.setName("Evening");
        scene.getColorSettings().colorSettingForLightSource(GroupManager.sharedManager().getiLumiByNodeID(0x101), true).setColor(Color.RED);
        ArrayList<Scene> scenes = new ArrayList<Scene>();
        scenes.add(scene);
        SceneManager.sharedManager().setScenes(scenes);
        // Sunset and Auto On/Off are offered only in a build with the flag set; Auto On/Off sends a fade
        Constants.ENABLE_SUNSET_EXPERIENCE = true;
        try {
            for (ExperienceType type : new ExperienceType[]{ExperienceType.ExperienceType_RiseNShine, ExperienceType.ExperienceType_SceneScheduler,
                    ExperienceType.ExperienceType_Sunset, ExperienceType.ExperienceType_AutoOnoff}) {
                Experience experience = create(type);

                assertEquals(type.toString(), Boolean.TRUE, switchOn(experience, true));
                // A nonzero next alarm time means the switch-on wrote an alarm into the light.
                assertTrue(type.toString(), experience.isOn() && light.nextAlarmTime() > 0);
                assertEquals(Boolean.TRUE, switchOn(experience, false));
                assertFalse(experience.isOn());
                // Switching off must clear the light's alarm back to 0.
                assertEquals(type.toString(), 0, light.nextAlarmTime());
            }
        } finally {
            // Restored in finally, because Constants is static and would leak into later tests.
            Constants.ENABLE_SUNSET_EXPERIENCE = false;
        }
    }

    @Test
    public void kindsWithoutVisibleStateCompleteBothWays() throws Exception {
        // For these kinds the light shows nothing to check, so only the completion result and isOn
        // are asserted.
        for (ExperienceType type : new ExperienceType[]{ExperienceType.ExperienceType_Vacation, ExperienceType.ExperienceType_Circadian,
                ExperienceType.ExperienceType_Simon, ExperienceType.ExperienceType_MusicSync}) {
            Experience experience = create(type);

            assertEquals(type.toString(), Boolean.TRUE, switchOn(experience, true));
            assertTrue(type.toString(), experience.isOn());
            assertEquals(type.toString(), Boolean.TRUE, switchOn(experience, false));
            assertFalse(type.toString(), experience.isOn());
        }
    }

    @Test
    public void torchLightsTheGroupOfANearBulb() throws Exception {
        // The light starts off, so the later assertion shows the torch itself turned it on.
        light.on = false;
        Experience torch = create(ExperienceType.ExperienceType_Torch);
        torch.experienceDidChangeComponent(ExperienceComponent.ExperienceComponent_AlwaysOn, true);

        assertEquals(Boolean.TRUE, switchOn(torch, true));
        // the first RSSI reading turns the group on; its delayed turn-off follows from 400 ms
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Checked at 300 ms, before the delayed turn-off at 400 ms could undo it.
        assertTrue(light.on);
        assertEquals(Boolean.TRUE, switchOn(torch, false));
    }

    @Test
    public void torchSwitchedOffTurnsItsLitGroupOff() throws Exception {
        // The group is given full brightness before the torch starts.
        GroupManager.sharedManager().getGroups().get(0).setBrightness(1f);
        Experience torch = create(ExperienceType.ExperienceType_Torch);
        torch.experienceDidChangeComponent(ExperienceComponent.ExperienceComponent_AlwaysOn, true);
        assertEquals(Boolean.TRUE, switchOn(torch, true));
        // past the first reading's turn-on and its delayed turn-offs, with the light still lit
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The light is forced on after the earlier turn-offs, so the final assertion measures only
        // what switching the torch off does.
        light.on = true;

        assertEquals(Boolean.TRUE, switchOn(torch, false));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(light.on);
    }

    @Test
    public void nightlightShakeTurnsTheLightToItsColour() throws Exception {
        light.on = false;
        NightlightExperience nightlight = (NightlightExperience) create(ExperienceType.ExperienceType_NightLight);
        nightlight.experienceDidChangeComponent(ExperienceComponent.ExperienceComponent_AlwaysOn, true);

        assertEquals(Boolean.TRUE, switchOn(nightlight, true));
        // onShake is called directly instead of feeding sensor events.
        nightlight.onShake();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(light.on);
        // The first colour channel of the light must read 255 after the shake.
        assertEquals(255, light.color[0]);
        assertEquals(Boolean.TRUE, switchOn(nightlight, false));
    }

    @Test
    public void nightlightStopsListeningForShakesWhenItsTimeWindowEnds() throws Exception {
        NightlightExperience nightlight = (NightlightExperience) create(ExperienceType.ExperienceType_NightLight);
        // The time window began an hour ago and ends two minutes from now, so switching on happens
        // inside it.
        nightlight.experienceDidChangeComponent(ExperienceComponent.ExperienceComponent_SetTime, DateTime.now().minusHours(1));
        nightlight.experienceDidChangeComponent(ExperienceComponent.ExperienceComponent_SetEndTime, DateTime.now().plusMinutes(2));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

        assertEquals(Boolean.TRUE, switchOn(nightlight, true));
        // Inside the window the experience registers a shake listener with the sensor service.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // Three minutes of looper time carry past the window's end.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        // The window's end removes the listener but leaves the experience on.
        assertTrue(nightlight.isOn());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void effectsCandleLightAndBackToPlainLight() throws Exception {
        // Effects exist only with this flag set; it is cleared in finally.
        Constants.ENABLE_EFFECT_EXPERIENCE = true;
        try {
            Experience effects = create(ExperienceType.ExperienceType_Effects);

            assertEquals(Boolean.TRUE, switchOn(effects, true));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("candle", light.mode);
            assertEquals(Boolean.TRUE, switchOn(effects, false));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Switching effects off leaves the light on, not dark.
            assertTrue(light.on);
        } finally {
            Constants.ENABLE_EFFECT_EXPERIENCE = false;
        }
    }

    @Test
    public void savedExperiencesComeBackWithTheirSettings() throws Exception {
        AlarmExperience alarm = (AlarmExperience) create(ExperienceType.ExperienceType_RiseNShine);
        // The alarm moves 3 h 20 min later; for example, a 07:00 start becomes 10:20, minute of
        // day 620.
        DateTime later = alarm.getStartDate().plusHours(3).plusMinutes(20);
        alarm.experienceDidChangeComponent(ExperienceComponent.ExperienceComponent_SetTime, later);
        SimonExperience simon = (SimonExperience) create(ExperienceType.ExperienceType_Simon);
        simon.experienceDidChangeComponent(ExperienceComponent.ExperienceComponent_ThemeTypeSource, "Hard");

        // Round trip through text: toDictionary(false), its string form, a new Dictionary, then
        // Experience.createFromMap.
        AlarmExperience loaded = (AlarmExperience) Experience.createFromMap(new Dictionary(alarm.toDictionary(false).toString()));
        // Only the minute of day is compared, not the full date.
        assertEquals(later.getMinuteOfDay(), loaded.getStartDate().getMinuteOfDay());
        assertEquals("Hard", Experience.createFromMap(new Dictionary(simon.toDictionary(false).toString())).getTheme());
    }

    /**
     * Switches the experience with the light out of reach, checks the queue's choice dialog and
     * takes its second button; returns the completion's success.
     */
    private Boolean switchUnreachable(Experience experience, boolean on, String choice) throws Exception {
        // The light goes out of reach before the switch, so the manager's queue cannot deliver.
        light.switchOff();
        final Boolean[] result = {null};
        em.switchOnExperience(experience, on, (success, error) -> result[0] = success);
        Button second = null;
        // Up to 60 rounds of one second of looper time, waiting for a dialog whose cancel button
        // is visible, meaning the two-choice dialog.
        for (int i = 0; i < 60 && second == null; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(10);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.basedialog_cancel) != null
                    && dialog.findViewById(R.id.basedialog_cancel).getVisibility() == View.VISIBLE) {
                second = (Button) dialog.findViewById(R.id.basedialog_cancel);
            }
        }
        // The first button always reads Try Again; the second button's label is the choice under
        // test.
        assertEquals("Try Again", ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.basedialog_ok)).getText().toString());
        assertEquals(choice, second.getText().toString());
        second.performClick();
        // After the click, the completion callback is awaited for up to 100 rounds of 100 ms.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Dismissed so a later search does not find this dialog still showing.
        ShadowDialog.getLatestDialog().dismiss();
        return result[0];
    }

    @Test
    public void unreachableLightOffersTheChoiceForTheQueuesErrorType() throws Exception {
        // Keep On (200) while clearing a rise'n'shine's alarm: the light that kept it keeps it on
        Experience riseNShine = create(ExperienceType.ExperienceType_RiseNShine);
        assertEquals(Boolean.TRUE, switchOn(riseNShine, true));
        // The completion reports failure, yet the experience stays on.
        assertEquals(Boolean.FALSE, switchUnreachable(riseNShine, false, "Keep On"));
        assertTrue(riseNShine.isOn());

        // Leave Out (200) while switching one on: it goes off
        Experience another = create(ExperienceType.ExperienceType_RiseNShine);
        // Here the completion also reports failure, and the experience ends up off.
        assertEquals(Boolean.FALSE, switchUnreachable(another, true, "Leave Out"));
        assertFalse(another.isOn());

        // Continue (201) while setting a scene schedule: it stays on without the light
        Scene scene = new Scene();
        scene.setSceneID(7);
        scene.getColorSettings().colorSettingForLightSource(GroupManager.sharedManager().getiLumiByNodeID(0x101), true).setColor(Color.RED);
        ArrayList<Scene> scenes = new ArrayList<Scene>();
        scenes.add(scene);
        SceneManager.sharedManager().setScenes(scenes);
        Experience scheduler = create(ExperienceType.ExperienceType_SceneScheduler);
        // The scheduler reports failure but stays on.
        assertEquals(Boolean.FALSE, switchUnreachable(scheduler, true, "Continue"));
        assertTrue(scheduler.isOn());
    }
}
