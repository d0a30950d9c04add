/*
 * Checks that saved models come back intact: each test builds a Group, Scene or NestRecipe in
 * memory, sends it through saveAndLoad to text and back, and reads it into a fresh object with
 * fromDictionary before comparing fields. The recipe test first replaces the shared GroupManager's
 * group list, and checks the reloaded settings against the lights of those groups.
 */
package com.velnovex.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.velnovex.manager.GroupManager;
import com.velnovex.models.Extensions.NestDevice;
import com.velnovex.models.Extensions.NestRecipe;
import com.velnovex.models.Extensions.NestSmokeAlarm;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the app saves comes back: each model goes to its Dictionary, to text and back.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedModelsTest {

    /**
     * Turns the model's Dictionary into a string and parses that string into a new Dictionary, so
     * each test covers the text form and not only the in-memory one.
     */
    private static Dictionary saveAndLoad(VelnovexSerialization model) throws Exception {
        return new Dictionary(model.toDictionary(false).toString());
    }

    /**
     * Each light gets the fixed MAC prefix F0 01 02 03 84 plus lastMacByte, so lights in one test
     * differ by their last MAC byte; light("Lamp", 7, 0xAA) ends in AA.
     */
    private static Velnovex light(String name, int nodeId, int lastMacByte) {
        Velnovex velnovex = new Velnovex();
        velnovex.setName(name);
        velnovex.setNodeId(nodeId);
        // The byte casts keep only the low 8 bits, so values from 0x80 up are stored as negative
        // bytes.
        velnovex.setMacAddress(new byte[] {(byte) 0xF0, 0x01, 0x02, 0x03, (byte) 0x84, (byte) lastMacByte});
        return velnovex;
    }

    @Test
    public void groupWithItsLightsSurvivesSaveAndLoadButNotTheirLiveBrightness() throws Exception {
        Group group = new Group();
        // The group id is written straight to the field and read back through getiLumiGroupID, and
        // also through each loaded light's getGroupId.
        group.velnoVexGroupID = 0xA123;
        group.setName("Kitchen");
        group.setDefaultColor(Color.rgb(0x12, 0x34, 0x56), 0.5f);
        Velnovex lamp = light("Lamp", 7, 0xAA);
        lamp.setModelNumber(3);
        lamp.setVersionNumber(41);
        lamp.setColor(Color.RED);
        lamp.setBrightness(0.8f);
        // Indices 0 and 1 set the order that the loaded list is checked in below.
        group.addVelnovex(0, lamp);
        group.addVelnovex(1, light("Shelf", 9, 0xBB));

        // A fresh Group, so every value asserted below can only come from the saved text.
        Group loaded = new Group();
        loaded.fromDictionary(saveAndLoad(group));

        assertEquals(0xA123, loaded.getiLumiGroupID());
        assertEquals("Kitchen", loaded.getName());
        assertEquals(Color.rgb(0x12, 0x34, 0x56), loaded.getDefaultColor());
        assertEquals(0.5f, loaded.getPresetBrightness(), 0.001f);
        assertEquals(2, loaded.getiLumiArray().size());
        Velnovex lampLoaded = loaded.getiLumiArray().get(0);
        assertEquals("Lamp", lampLoaded.getName());
        assertEquals(7, lampLoaded.getNodeId());
        assertArrayEquals(lamp.getMacAddress(), lampLoaded.getMacAddress());
        assertEquals(3, lampLoaded.getModelNumber());
        assertEquals(41, lampLoaded.getVersionNumber());
        // Loading links each light back to the group that holds it, by identity, not to a copy.
        assertSame(loaded, lampLoaded.getParentGroup());
        assertEquals(0xA123, lampLoaded.getGroupId());
        assertEquals("Shelf", loaded.getiLumiArray().get(1).getName());
        // brightness and colour are @LocalProperty: the light comes back dark
        assertEquals(0f, lampLoaded.getBrightness(), 0f);
        assertFalse(lampLoaded.isOn());
    }

    @Test
    public void sceneSnapshotOfAGroupSurvivesSaveAndLoad() throws Exception {
        Group group = new Group();
        group.velnoVexGroupID = 0xB001;
        Velnovex on = light("On", 4, 1);
        on.setColor(Color.BLUE);
        on.setBrightness(0.6f);
        Velnovex off = light("Off", 5, 2);
        group.addVelnovex(0, on);
        group.addVelnovex(1, off);

        // as SceneManager takes a snapshot
        ColorSettingCollection settings = new ColorSettingCollection();
        // The group and its lights each get a setting; the update then fills the group's setting
        // from its lights.
        settings.setColorSettingForLightSource(group);
        settings.updateColorSettingForGroupBasedOnIlumis(group);
        // Only the unlit light is left out, so the snapshot mixes included and excluded lights.
        settings.setIncludedForLightSource(off, false);
        Scene scene = new Scene();
        scene.setSceneID(0xC002);
        scene.setName("Evening");
        scene.setColorSettings(settings);

        Scene loaded = new Scene();
        loaded.fromDictionary(saveAndLoad(scene));

        assertEquals(0xC002, loaded.getSceneID());
        assertEquals("Evening", loaded.getName());
        ColorSettingCollection loadedSettings = loaded.getColorSettings();
        // Three settings: one for the group and one for each of its two lights.
        assertEquals(3, loadedSettings.size());
        ColorSetting groupSetting = loadedSettings.colorSettingForLightSource(group);
        assertEquals("iGroup", groupSetting.getObjectType());
        // The group's colour and brightness come from the lit lamp, blue at 0.6; the unlit light
        // has neither set.
        assertEquals(Color.BLUE, groupSetting.getColor());
        assertEquals(0.6f, groupSetting.getBrightness(), 0.001f);
        assertTrue(loadedSettings.includedForLightSource(on));
        assertFalse(loadedSettings.includedForLightSource(off));
        assertEquals(0f, loadedSettings.colorSettingForLightSource(off).getBrightness(), 0f);
        // A light that was never added to the snapshot has no setting and gives null.
        assertNull(loadedSettings.colorSettingForLightSource(light("Other", 6, 3)));
    }

    @Test
    public void nestRecipeKeepsItsLightsOverSaveAndLoadAndFiresOnItsDevicesValue() throws Exception {
        Group kitchen = new Group();
        kitchen.velnoVexGroupID = 0xA201;
        Velnovex sink = light("Sink", 11, 1);
        kitchen.addVelnovex(0, sink);
        Group hall = new Group();
        hall.velnoVexGroupID = 0xA202;
        Velnovex door = light("Door", 12, 2);
        Velnovex stairs = light("Stairs", 13, 3);
        hall.addVelnovex(0, door);
        hall.addVelnovex(1, stairs);
        // The recipe's settings are checked against these groups, so they go into the shared
        // manager before the recipe is built and reloaded.
        GroupManager.sharedManager().setGroups(new ArrayList<>(Arrays.asList(kitchen, hall)));
        ColorSettingCollection settings = new ColorSettingCollection();
        // Both groups are included as a whole; the next step then excludes only one of the hall's
        // lights.
        settings.setIncludedForLightSource(kitchen, true);
        settings.setIncludedForLightSource(hall, true);
        settings.setIncludedForLightSource(stairs, false);

        NestRecipe recipe = new NestRecipe();
        recipe.deviceId = "alarm-1";
        recipe.propertyName = "coState";
        recipe.type = NestDevice.NestRecipeType.NEST_EQUALS;
        recipe.action = NestDevice.NestRecipeAction.NEST_ACTION_BLINK_3;
        recipe.targetValue = "emergency";
        recipe.color = "FF0000";
        recipe.setColorSettings(settings);
        NestRecipe loaded = new NestRecipe();
        loaded.fromDictionary(saveAndLoad(recipe));

        ColorSettingCollection loadedSettings = loaded.getColorSettings();
        // Sink and door count as included through their groups after reload, while stairs keeps
        // its own exclusion.
        assertTrue(loadedSettings.includedForLightSource(sink));
        assertTrue(loadedSettings.includedForLightSource(door));
        assertFalse(loadedSettings.includedForLightSource(stairs));

        NestSmokeAlarm alarm = new NestSmokeAlarm();
        alarm.deviceId = "alarm-1";
        alarm.coState = "ok";
        // The device id matches but "ok" is not the target "emergency", so the equals recipe does
        // not fire; setting coState to "emergency" makes it fire.
        assertFalse(loaded.checkRecipeForDevice(alarm));
        alarm.coState = "emergency";
        assertTrue(loaded.checkRecipeForDevice(alarm));
    }
}
