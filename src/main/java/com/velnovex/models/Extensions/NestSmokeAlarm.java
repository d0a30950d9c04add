/*
 * Smoke and CO alarm device whose three String states recipes can compare only for equality.
 * propertyValues names the public fields that NestRecipe reads by reflection, and propertyNames
 * gives the matching labels at the same index. targetValuesForProp and targetNamesForProp give the
 * choices for each property index.
 */
package com.velnovex.models.Extensions;

import com.velnovex.models.Dictionary;

import java.util.ArrayList;

public class NestSmokeAlarm extends NestDevice {

	public String coState;
	public String smokeState;
	public String batteryHealth;

	@Override
	public Dictionary toDictionary(boolean local) {

		Dictionary map = new Dictionary();

		map.put("deviceClassName", this.getClass().getName());

		map.put("co_alarm_state", coState);
		map.put("smoke_alarm_state", smokeState);
		map.put("battery_health", batteryHealth);

		return map;
	}

	@Override
	public void fromDictionary(Dictionary dict) {
		// Reads device_id and name through NestDevice before the alarm states.
		super.fromDictionary(dict);

		coState = dict.getString("co_alarm_state");
		smokeState = dict.getString("smoke_alarm_state");
		batteryHealth = dict.getString("battery_health");
	}

	public ArrayList<String> propertyValues() {

		ArrayList<String> temp = new ArrayList<>();
		temp.add("coState");
		temp.add("smokeState");
		temp.add("batteryHealth");

		return temp;
	}

	public ArrayList<String> propertyNames() {

		ArrayList<String> temp = new ArrayList<>();
		temp.add("CO Alarm");
		temp.add("Smoke Alarm");
		temp.add("Battery");

		return temp;
	}

	public ArrayList<String> targetValuesForProp(int prop) {


		ArrayList<String> vals = null;

		// Props 0 and 1 (CO and smoke) share ok, warning and emergency; prop 2 (battery) offers ok
		// and replace. Any other index returns null here, while targetNamesForProp returns an
		// empty list.
		switch (prop) {
		case 0:
		case 1:

			vals = new ArrayList<>();
			vals.add("ok");
			vals.add("warning");
			vals.add("emergency");
			break;

		case 2:

			vals = new ArrayList<>();
			vals.add("ok");
			vals.add("replace");
			break;
		}

		return vals;
	}

	public ArrayList<String> targetNamesForProp(int prop) {

		ArrayList<String> vals = null;

		switch (prop) {
		case 0:
		case 1:

			vals = new ArrayList<>();
			vals.add("Ok");
			vals.add("Warning");
			vals.add("Emergency");
			break;

		case 2:
			vals = new ArrayList<>();
			vals.add("ok");
			vals.add("replace");
			break;

		default:
			vals = new ArrayList<>();
		}
		return vals;
	}

	/**
	 * Every property allows only NEST_EQUALS, which fits the String states, since the ordered
	 * checks compare only Integers.
	 */
	public ArrayList<NestRecipeType> allowedTypesForProp(int prop) {

		ArrayList<NestRecipeType> temp = new ArrayList<>();
		temp.add(NestRecipeType.NEST_EQUALS);

		return temp;
	}
}
