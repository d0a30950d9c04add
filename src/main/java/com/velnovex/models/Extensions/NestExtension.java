/*
 * Extension that carries an auth code and lists of thermostats, smoke alarms, devices and recipes;
 * setIsOn records the flag and restarts listening.
 */
package com.velnovex.models.Extensions;

import java.util.ArrayList;

public class NestExtension extends Extension {

	public String authCode;

	public ArrayList<NestThermostat> thermostats;
	public ArrayList<NestSmokeAlarm> smokeAlarms;
	public ArrayList<NestDevice> devices = new ArrayList<>();
	public ArrayList<NestRecipe> recipes;

	/**
	 * Constructor
	 */
	public NestExtension() {
		super();

		className = "NestExtension";
		name = "Nest";
		description = "Integrate with your Nest products";
	}

	/**
	 * Listening always stops first and restarts only when turning on.
	 */
	public void setIsOn(boolean isOn) {

		this.isOn = isOn;

		stopListening();
		if (isOn) {
			startListening();
		}
	}

	public void startListening() {

		// Both listening methods lock on devices, the only list created at construction; the other
		// lists start null.
		synchronized (devices) {
		}
	}

	public void stopListening() {

		synchronized (devices) {
		}
	}

}
