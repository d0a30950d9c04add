// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, not served by Maven Central): the
// crash reporter's entry point; its core keeps the keys set on it.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

	private static final Crashlytics INSTANCE = new Crashlytics();

	public final CrashlyticsCore core = new CrashlyticsCore();

	public static Crashlytics getInstance() {
		return INSTANCE;
	}
}
