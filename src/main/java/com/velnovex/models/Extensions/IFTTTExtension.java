/*
 * Turns a push message's JSON fields (verb, bulb, group and an optional color) into light commands
 * sent through VelnovexSDK. handleRemoteNotification parses and checks the fields. When the SDK is
 * connected it calls IFTTTAction at once. Otherwise it loads cached config if no network key is
 * set, asks the SDK to reach every known bulb in the background, and runs the action and then
 * enterSleepMode in the callback. IFTTTAction maps lights_on, lights_off and blink_lights to SDK
 * calls for one bulb or for matching groups; any other verb does nothing.
 */
package com.velnovex.models.Extensions;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.velnovex.manager.ConfigManager;
import com.velnovex.manager.GroupManager;
import com.velnovex.manager.VelnovexMasterManager;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.utils.ColorConversion;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IFTTTExtension extends Extension {

	private String TAG = "IFTTT";

	public IFTTTExtension() {
		className = "IFTTTExtension";
		name = "IFTTT";
		description = "Integrate with IFTTT";
	}

	private void handleRemoteNotification(final Context context,
			JSONObject json) {

		// bulb and group default to "0", so a message missing either key targets only the other.
		String bulb = "0";
		String group = "0";
		final String verb;
		String color = null;
		try {
			// verb is the one required field: without it the message is dropped.
			verb = json.getString("verb");
		} catch (JSONException e) {
			Log.d(TAG, "Push message json exception: " + e.getMessage());
			return;
		}
		try {
			bulb = json.getString("bulb");
		} catch (JSONException e) {
			Log.d(TAG, "Push message json exception: " + e.getMessage());
		}
		try {
			group = json.getString("group");
		} catch (JSONException e) {
			Log.d(TAG, "Push message json exception: " + e.getMessage());
		}
		final int bulbID = Integer.parseInt(bulb);
		final int groupID = Integer.parseInt(group);
		// With neither a bulb nor a group there is nothing to act on.
		if (bulbID == 0 && groupID == 0) {
			return;
		}
		try {
			// color is optional; a null color means plain on/off, or blinking in the light's
			// current color.
			color = json.getString("color");
		} catch (JSONException e) {
			Log.d(TAG, "Push message json exception: " + e.getMessage());

		}
		if (VelnovexSDK.sharedManager().isSDKConnected()) {
			IFTTTAction(bulbID, groupID, color, verb);
		} else {
			// A zero network key is treated as not loaded, so the cached config is read before
			// contacting bulbs.
			if (VelnovexSDK.sharedManager().getNetworkKey() == 0) {
				Log.d(TAG, "Load network key for IFTTT when App is not running");
				ConfigManager.sharedManager().loadConfigFromCache();
			}

			// Every known bulb's MAC address is handed to the SDK so it can try to reach them in
			// the background.
			ArrayList<Velnovex> allVelnovex = GroupManager.sharedManager()
					.allIlumis();
			ArrayList<byte[]> macArray = new ArrayList<>();

			for (Velnovex temp : allVelnovex) {
				macArray.add(temp.getMacAddress());
			}

			// A copy is needed because color is reassigned above, and the anonymous callback can
			// only capture effectively final locals.
			final String finalColor = color;
			VelnovexSDK.sharedManager().tryReachAtBackground(macArray,
					new GetBytesCallBack() {

						@Override
						public void Run(boolean Success, byte[] result) {

							// Runs whether or not Success is true, then puts the SDK back to
							// sleep.
							IFTTTAction(bulbID, groupID, finalColor, verb);
							Log.d(TAG, "After IFTTT put sdk in sleep");
							VelnovexMasterManager.sharedManager()
									.enterSleepMode();

						}
					});
		}
	}

	/**
	 * A bulb ID takes precedence over a group ID. color is hex without the '#', e.g. "FF0000" is
	 * parsed as "#FF0000". An unparsable color leaves velnovexColor at VELNOVEX_WHITE.
	 */
	private void IFTTTAction(int bulbID, int groupID, String color, String verb) {
		// Stays white when color is null or unparsable; with a null color, lights_on uses turnOn
		// instead of setColor.
		VelnovexSDK.VelnovexColor velnovexColor = VelnovexSDK.VELNOVEX_WHITE;

		if (color != null) {
			try {
				int androidColor = Color.parseColor("#" + color);

				velnovexColor = ColorConversion
						.apiColorFromAndroidColorWithBrightness(
								androidColor, 1.0f);
				Log.e(TAG, "IFTTT color = " + Color.parseColor("#" +
						color));
				Log.e(TAG, "velnovexColor =  " + "Color: " + velnovexColor.Red
						+ "|" + velnovexColor.Green + "|" + velnovexColor.Blue
						+ "|" + velnovexColor.White + "|"
						+ velnovexColor.Brightness);

			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Incorrect color value string "
						+ e.getMessage());
			}
		}
		// Only the first bulb whose node ID matches is acted on, because of the break below.
		if (bulbID > 0) {

			for (Velnovex i : GroupManager.sharedManager().allIlumis()) {
				if (i.getNodeId() == bulbID) {
					if (verb.equals("lights_on")) {
						if (color == null) {
							VelnovexSDK.sharedManager().turnOn(
									i.getMacAddress());
						} else {
							VelnovexSDK.sharedManager().setColor(
									i.getMacAddress(), velnovexColor);
						}
					} else if (verb.equals("lights_off")) {
						VelnovexSDK.sharedManager().turnOff(
								i.getMacAddress());
					} else if (verb.equals("blink_lights")) {
						// Without a color, blinking uses the bulb's stored color at full
						// brightness.
						if (color == null) {
							velnovexColor = ColorConversion
									.apiColorFromAndroidColorWithBrightness(
											i.getColor(), 1.0f);
						}
						VelnovexSDK.sharedManager().blinkWithColor(
								i.getMacAddress(), velnovexColor, 0.5f, 3);
					}
					break;
				}
			}

		} else if (groupID > 0) {

			// 0xFFFF addresses every group
			for (Group g : GroupManager.sharedManager().getGroups()) {
				// Unlike the bulb path there is no break, so every matching group gets the
				// command.
				if (g.velnoVexGroupID == groupID || groupID == 0xFFFF) {
					if (verb.equals("lights_on")) {
						if (color == null) {
							VelnovexSDK.sharedManager().turnOnGroup(
									g.velnoVexGroupID);
						} else {
							VelnovexSDK.sharedManager().setColor(
									velnovexColor, g.velnoVexGroupID);
						}
					} else if (verb.equals("lights_off")) {
						VelnovexSDK.sharedManager().turnOffGroup(
								g.velnoVexGroupID);
					} else if (verb.equals("blink_lights")) {
						if (color == null) {
							velnovexColor = ColorConversion
									.apiColorFromAndroidColorWithBrightness(
											g.getColor(), 1.0f);
						}

						VelnovexSDK.sharedManager().blinkWithColor(
								velnovexColor, 0.5f, 3, g.velnoVexGroupID);
					}
				}
			}
		}

	}
}
