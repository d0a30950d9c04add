/*
 * Base model for a device whose properties recipes can watch. It serializes deviceId and
 * deviceName under "device_id" and "name", skipping null values on save. The property and target
 * lists are parallel arrays indexed by property number. This base returns empty lists and allows
 * every comparison type, and subclasses override them.
 */
package com.velnovex.models.Extensions;

import com.velnovex.models.Dictionary;
import com.velnovex.models.VelnovexSerialization;

import java.util.ArrayList;
import java.util.EnumSet;

public class NestDevice implements VelnovexSerialization {

	public enum NestRecipeType {

		NEST_EQUALS,
		NEST_GREATER,
		NEST_LESS,
		NEST_GREATER_EQUAL,
		NEST_LESS_EQUAL
	}

	public enum NestRecipeAction {

		NEST_ACTION_BLINK_3,
		NEST_ACTION_BLINK_5,
		NEST_ACTION_BLINK_10,
		NEST_ACTION_BLINK_INF,
		NEST_ACTION_COLOR
	}

	public String deviceId;
	public String deviceName;

	@Override
	public Dictionary toDictionary(boolean local) {

		Dictionary map = new Dictionary();

		if (deviceId != null) {
			map.put("device_id", deviceId);
		}

		if (deviceName != null) {
			map.put("name", deviceName);
		}

		return map;
	}

	@Override
	public void fromDictionary(Dictionary dict) {

		deviceId = dict.getString("device_id");
		deviceName = dict.getString("name");
	}

	public ArrayList<String> propertyValues() {

		return new ArrayList<>();
	}

	public ArrayList<String> propertyNames() {

		return new ArrayList<>();
	}

	public ArrayList<String> targetValuesForProp(int prop) {

		return new ArrayList<>();
	}

	public ArrayList<String> targetNamesForProp(int prop) {

		return new ArrayList<>();
	}

	/**
	 * Builds a new list holding all five NestRecipeType values in declaration order.
	 */
	public ArrayList<NestRecipeType> allowedTypesForProp(int prop) {

		return new ArrayList<>(EnumSet.allOf(NestRecipeType.class));
	}

}
