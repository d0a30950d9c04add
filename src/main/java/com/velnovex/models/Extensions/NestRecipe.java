/*
 * A rule that watches one property of a device and drives lights when the property matches.
 * checkRecipeForDevice reads the named public field by reflection and compares it with targetValue
 * using the chosen NestRecipeType; actionDone makes it fire only when the condition becomes true.
 * doRecipeAction then sets a color or blinks the stored groups and bulbs. setColorSettings and
 * getColorSettings convert between a ColorSettingCollection and the groupIds and nodeIds lists,
 * and the whole rule saves to a Dictionary using enum ordinals.
 */
package com.velnovex.models.Extensions;

import android.graphics.Color;

import com.velnovex.manager.GroupManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.models.ColorSettingCollection;
import com.velnovex.models.Dictionary;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.VelnovexSerialization;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.ColorConversion;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public class NestRecipe implements VelnovexSerialization {

	public String deviceId;
	public String propertyName;
	public NestDevice.NestRecipeType type;
	/**
	 * Whole groups chosen for the action, by velnoVexGroupID; replaced as a whole by
	 * setColorSettings and fromDictionary.
	 */
	ArrayList<Integer> groupIds = new ArrayList<>();
	/**
	 * Single bulbs by node ID, used where only part of a group is selected.
	 */
	ArrayList<Integer> nodeIds = new ArrayList<>();
	/**
	 * Hex color without the '#', e.g. "00FF00", parsed by doRecipeAction.
	 */
	public String color;

	public NestDevice.NestRecipeAction action;
	/**
	 * Compared only when both sides are Integer or, for equality, both String.
	 */
	public Object targetValue;

	/**
	 * Set by doRecipeAction and cleared by checkRecipeForDevice once the condition stops holding.
	 */
	public boolean actionDone;

	/**
	 * Mixed or null types never match: Integer 5 against String "5" returns false.
	 */
	public boolean checkEqual(Object val) {

		if (targetValue instanceof Integer && val instanceof Integer) {
			int target = ((Integer) targetValue).intValue();
			int current = ((Integer) val).intValue();

			if (current == target) {
				return true;
			}
		} else if (targetValue instanceof String && val instanceof String) {
			String target = ((String) targetValue);
			String current = ((String) val);

			if (current.equals(target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The ordered checks handle only Integer pairs, and any String value gives false; e.g. target
	 * 70 and current 72 gives true here.
	 */
	public boolean checkGreater(Object val) {

		if (targetValue instanceof Integer && val instanceof Integer) {
			int target = ((Integer) targetValue).intValue();
			int current = ((Integer) val).intValue();

			if (current > target) {
				return true;
			}
		}
		return false;
	}

	public boolean checkGreaterEqual(Object val) {

		if (targetValue instanceof Integer && val instanceof Integer) {
			int target = ((Integer) targetValue).intValue();
			int current = ((Integer) val).intValue();

			if (current >= target) {
				return true;
			}
		}
		return false;
	}

	public boolean checkLess(Object val) {

		if (targetValue instanceof Integer && val instanceof Integer) {
			int target = ((Integer) targetValue).intValue();
			int current = ((Integer) val).intValue();

			if (current < target) {
				return true;
			}
		}
		return false;
	}

	public boolean checkLessEqual(Object val) {

		if (targetValue instanceof Integer && val instanceof Integer) {
			int target = ((Integer) targetValue).intValue();
			int current = ((Integer) val).intValue();

			if (current <= target) {
				return true;
			}
		}
		return false;
	}

	public boolean checkRecipeForDevice(NestDevice device) {

		boolean doAction = false;

		// deviceId must be non-null; a recipe for another device never fires.
		if (!deviceId.equals(device.deviceId)) {
			return false;
		}

		// propertyName is one of the device's propertyValues, the name of its public field.
		Object val = null;
		// If the field is missing or cannot be read, val stays null and every check below returns
		// false.
		try {
			val = device.getClass().getField(propertyName).get(device);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// type must be set, since switching on a null enum throws NullPointerException.
		switch (type) {
		case NEST_EQUALS:
			doAction = checkEqual(val);
			break;

		case NEST_GREATER:
			doAction = checkGreater(val);
			break;

		case NEST_GREATER_EQUAL:
			doAction = checkGreaterEqual(val);
			break;

		case NEST_LESS:
			doAction = checkLess(val);
			break;

		case NEST_LESS_EQUAL:
			doAction = checkLessEqual(val);
			break;
		}

		// Only trigger once until the condition clears again
		if (doAction && actionDone) {
			return false;
		}
		// Trace: the condition turns true, so this returns true and doRecipeAction sets
		// actionDone; while it stays true this returns false; once it is false actionDone resets,
		// so the next true fires again.
		if (!doAction && actionDone) {
			actionDone = false;
		}

		return doAction;
	}

	public void doRecipeAction() {

		// Set first, so even if color parsing below throws, checkRecipeForDevice treats the action
		// as done.
		actionDone = true;

		int blinkTimes = 0;

		// color must be a valid hex string, or Color.parseColor throws IllegalArgumentException.
		int androidColor = Color.parseColor("#" + color);

		VelnovexSDK.VelnovexColor newcolor = ColorConversion
				.apiColorFromAndroidColorWithBrightness(androidColor, 1.0f);

		// Blink actions only choose a count here; the blinking happens after the switch.
		switch (action) {
		case NEST_ACTION_BLINK_3:
			blinkTimes = 3;
			break;
		case NEST_ACTION_BLINK_5:
			blinkTimes = 5;
			break;
		case NEST_ACTION_BLINK_10:
			blinkTimes = 10;
			break;
		case NEST_ACTION_BLINK_INF:
			blinkTimes = 255;
			break;
		// Setting the color sends no blink, because blinkTimes stays 0.
		case NEST_ACTION_COLOR:

			for (Integer temp : groupIds) {
				VelnovexSDK.sharedManager().setColor(newcolor,
						temp.intValue());
			}

			for (Integer temp : nodeIds) {
				// Node IDs are looked up as "velnoVex" light sources; IDs that resolve to nothing
				// are skipped.
				Velnovex velnovex = (Velnovex) VelnovexMasterManager
						.sharedManager()
						.getLightSourceBySourceId(temp, "velnoVex");
				if (velnovex != null) {
					VelnovexSDK.sharedManager().setColor(
							velnovex.getMacAddress(), newcolor);
				}

			}
			break;

		}

		// Blinks go to every stored group and bulb. Node IDs with no matching velnoVex are skipped.
		if (blinkTimes > 0) {

			for(Integer temp : groupIds) {
				VelnovexSDK.sharedManager().blinkWithColor(newcolor, .2f, blinkTimes, temp.intValue());
			}
			for(Integer temp : nodeIds) {
				Velnovex velnovex = (Velnovex) VelnovexMasterManager.sharedManager()
						.getLightSourceBySourceId(temp, "velnoVex");

				if (velnovex != null) {
					VelnovexSDK.sharedManager().blinkWithColor(
							velnovex.getMacAddress(), newcolor,
							.2f, blinkTimes);
				}

			}

		}

	}

	/**
	 * One per NestRecipeAction, so valid arguments to nameForAction run from 0 to this count minus
	 * one.
	 */
	public static Integer availableActionCount() {
		return Integer
				.valueOf(NestDevice.NestRecipeAction.values().length);
	}

	public static String nameForAction(Number action) {

		String output = "";

		// action is used as an ordinal: values outside 0 to 4 throw
		// ArrayIndexOutOfBoundsException; e.g. 3 gives "Blink ∞".
		switch (NestDevice.NestRecipeAction.values()[action.intValue()]) {
		case NEST_ACTION_BLINK_3:
			output = "Blink 3";
			break;
		case NEST_ACTION_BLINK_5:
			output = "Blink 5";
			break;
		case NEST_ACTION_BLINK_10:
			output = "Blink 10";
			break;
		case NEST_ACTION_BLINK_INF:
			output = "Blink " + '\u221E';
			break;
		case NEST_ACTION_COLOR:
			output = "Set Color";
			break;
		}

		return output;
	}

	@Override
	public Dictionary toDictionary(boolean local) {

		Dictionary map = new Dictionary();

		// Enums are saved as ordinals, so reordering NestRecipeType or NestRecipeAction changes
		// the meaning of saved recipes; type and action must be non-null.
		map.put("type", type.ordinal());
		map.put("action", action.ordinal());
		map.put("deviceId", deviceId);
		map.put("propertyName", propertyName);
		map.put("targetValue", targetValue);
		map.put("color", color);
		// The lists are put as they are; idsFromDictionary reads them back by parsing their text.
		map.put("groupIds", groupIds);
		map.put("nodeIds", nodeIds);

		return map;
	}

	@Override
	public void fromDictionary(Dictionary dict) {

		// An ordinal outside the enum's range throws here.
		type = NestDevice.NestRecipeType.values()[dict.getInt("type")];
		action = NestDevice.NestRecipeAction.values()[dict.getInt("action")];
		deviceId = dict.getString("deviceId");
		propertyName = dict.getString("propertyName");
		// Restored through getString, so targetValue comes back as a String.
		targetValue = dict.getString("targetValue");
		color = dict.getString("color");
		groupIds = idsFromDictionary(dict, "groupIds");
		nodeIds = idsFromDictionary(dict, "nodeIds");
	}

	/**
	 * The ids are put as a list, which a saved dictionary holds as its text, e.g. "[1, 2]".
	 */
	private static ArrayList<Integer> idsFromDictionary(Dictionary dict, String key) {
		ArrayList<Integer> ids = new ArrayList<>();
		try {
			// String.valueOf turns a null entry into "null", which JSONArray rejects; the caught
			// JSONException then leaves an empty list, and a bad element keeps only the ids read
			// before it.
			JSONArray array = new JSONArray(String.valueOf(dict.get(key)));
			for (int i = 0; i < array.length(); i++) {
				ids.add(array.getInt(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ids;
	}

	public void setColorSettings(ColorSettingCollection settings) {
		// Built in locals and assigned at the end, so both fields change together.
		ArrayList<Integer> groupIds = new ArrayList<>();
		ArrayList<Integer> nodeIds = new ArrayList<>();

		for (Group g : GroupManager.sharedManager().getGroups()) {

			if (settings.includedForLightSource(g)) {

				// Whole group selected: store the group, otherwise the single bulbs
				if (settings.velnovexCountForGroupId(g.velnoVexGroupID, true) == g
						.getiLumiArray().size()) {
					groupIds.add(Integer.valueOf(g.velnoVexGroupID));
				}
				else {
					for (Velnovex i : g.getiLumiArray()) {
						if (settings.includedForLightSource(i)) {
							nodeIds.add(Integer.valueOf(i.getNodeId()));
						}
					}
				}
			}
		}
		this.groupIds = groupIds;
		this.nodeIds = nodeIds;
	}

	public ColorSettingCollection getColorSettings() {
		ColorSettingCollection settings = new ColorSettingCollection();

		// Inverse of setColorSettings: a stored group marks the group and all its bulbs; otherwise
		// the group is marked only if one of its bulbs is in nodeIds.
		for (Group g : GroupManager.sharedManager().getGroups()) {
			if (groupIds.contains(Integer.valueOf(g.velnoVexGroupID))) {
				settings.setIncludedForLightSource(g, true);

				for (Velnovex i : g.getiLumiArray()) {
					settings.setIncludedForLightSource(i, true);
				}
			}
			else {

				boolean anyIncluded = false;
				for (Velnovex i : g.getiLumiArray()) {
					if (nodeIds.contains(i.getNodeId())) {
						anyIncluded = true;
						break;
					}
				}

				settings.setIncludedForLightSource(g, anyIncluded);
				for (Velnovex i : g.getiLumiArray()) {
					if (nodeIds.contains(i.getNodeId())) {
						settings.setIncludedForLightSource(i, true);
					}
					else {
						settings.setIncludedForLightSource(i, false);
					}
				}
			}
		}
		return settings;
	}
}
