// Stand-in for Crashlytics (com.crashlytics.android.core.CrashlyticsCore, not served by Maven
// Central): keeps the keys set on it (logged, as a crash report would carry them); sends nothing.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CrashlyticsCore {

	private final Map<String, String> keys = new ConcurrentHashMap<String, String>();

	/**
	 * Keys are only kept and logged here, and nothing reaches Crashlytics, unlike the real core.
	 */
	public void setString(String key, String value) {
		keys.put(key, value == null ? "" : value);
		Log.d("Crashlytics", "key " + key + " = " + value);
	}
}
