/*
 * Base model for an app extension. It holds display text, a className tag and an on flag, and
 * saves only className and isOn through the Dictionary serialization. hasStarted is switched by
 * startExtension and stopExtension and is never serialized. createFromMap builds a plain Extension
 * from a saved map, or returns null when the className entry is null or empty.
 */
package com.velnovex.models.Extensions;

import com.velnovex.models.Dictionary;
import com.velnovex.models.VelnovexSerialization;

public class Extension implements VelnovexSerialization {

	protected String name;
	protected String description;
	protected String className;
	protected boolean isOn;

	public boolean hasStarted;

	public Extension() {
	}

	public Extension(Dictionary map) {
		super();
		fromDictionary(map);
	}

	public String name() {
		return name;
	}

	public String description() {
		return description;
	}

	public String getClassName() {
		return className;
	}

	public void startExtension() {
		hasStarted = true;
	}

	public void stopExtension() {
		hasStarted = false;
	}

	@Override
	public Dictionary toDictionary(boolean local) {

		Dictionary map = new Dictionary();

		map.put("className", className);
		map.put("isOn", isOn);

		return map;
	}

	@Override
	public void fromDictionary(Dictionary dict) {

		className = dict.getString("className");
		isOn = dict.getBoolean("isOn");
	}

	public static Extension createFromMap(Dictionary dict) {

		String className = dict.getString("className", null);

		if (className == null || className.isEmpty()) {
			return null;
		}

		return new Extension(dict);
	}
}
