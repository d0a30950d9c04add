/*
 * Thermostat device that exposes ambient and target temperatures in °F and the fan timer state to
 * recipes. Serialization stores the two flags and two temperatures under snake_case keys plus the
 * class name. The property lists map index 0 to ambientTemperatureF, 1 to targetTemperatureF and 2
 * to fanTimerActive, the field names NestRecipe reads by reflection.
 */
package com.velnovex.models.Extensions;

import com.velnovex.models.Dictionary;

import java.util.ArrayList;

public class NestThermostat extends NestDevice {

	public boolean fanTimerActive;
	public boolean hasFan;
	public int targetTemperatureF;
	public int ambientTemperatureF;

	@Override
	public Dictionary toDictionary(boolean local) {

		Dictionary map = new Dictionary();

		// Saved under "deviceClassName", the same key NestSmokeAlarm uses.
		map.put("deviceClassName", this.getClass().getName());

		map.put("fan_timer_active", fanTimerActive);
		map.put("has_fan", hasFan);
		map.put("ambient_temperature_f", ambientTemperatureF);
		map.put("target_temperature_f", targetTemperatureF);

		return map;
	}

	@Override
	public void fromDictionary(Dictionary dict) {

		// Unlike NestSmokeAlarm, this reads no base fields, so deviceId and deviceName keep their
		// current values.
		fanTimerActive = dict.getBoolean("fan_timer_active");
		hasFan = dict.getBoolean("has_fan");
		ambientTemperatureF = dict.getInt("ambient_temperature_f");
		targetTemperatureF = dict.getInt("target_temperature_f");
	}

	@Override
	public ArrayList<String> propertyValues() {

		ArrayList<String> temp = new ArrayList<>();
		temp.add("ambientTemperatureF");
		temp.add("targetTemperatureF");
		temp.add("fanTimerActive");

		return temp;
	}

	@Override
	public ArrayList<String> propertyNames() {

		ArrayList<String> temp = new ArrayList<>();
		temp.add("Curr. Temp");
		temp.add("Target Temp");
		temp.add("Fan");

		return temp;
	}

	@Override
	public ArrayList<String> targetValuesForProp(int prop) {

		// For props 0 and 1 this gives 60 entries from 50°F to 109°F, e.g. index 0 is "50°F". Prop 2,
		// the fan, gives "On" and "Off", matching its names. Any other prop returns null.
		ArrayList vals = null;

		switch (prop) {
		case 0:
		case 1:

			vals = new ArrayList<>();

			for (int x  = 0; x<60; x++) {
				vals.add(String.valueOf("" + String.format("%d\u00B0F", 50+x)));
			}

			break;

		case 2:

			vals = new ArrayList<>();
			vals.add("On");
			vals.add("Off");
			break;
		}

		return vals;
	}

	@Override
	public ArrayList<String> targetNamesForProp(int prop) {

		ArrayList vals = null;

		switch (prop) {
		case 0:
		case 1:

			vals = new ArrayList<>();

			// Names match the values one to one; an unknown prop gives an empty list rather than
			// null.
			for (int x  = 0; x<60; x++) {
				vals.add(String.valueOf("" + String.format("%d\u00B0F", 50+x)));
			}

			break;


		case 2:

			vals = new ArrayList<>();
			vals.add("On");
			vals.add("Off");
			break;

		default:
			vals = new ArrayList<>();
		}

		return vals;
	}

	@Override
	public ArrayList<NestRecipeType> allowedTypesForProp(int prop) {

		ArrayList<NestRecipeType> temp;

		// The fan (prop 2) allows only NEST_EQUALS; the temperatures allow all five comparisons
		// from NestDevice.
		if (prop == 2) {
			temp = new ArrayList<>();
			temp.add(NestRecipeType.NEST_EQUALS);
		} else {
			temp = super.allowedTypesForProp(prop);
		}

		return temp;
	}
}
