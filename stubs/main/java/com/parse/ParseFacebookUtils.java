// Stand-in for Parse's Facebook utilities for the Facebook SDK 4.x (com.parse.ParseFacebookUtils of
// parsefacebookutils-v4; sign-in service, not rebuilt): Facebook is not available here, so a log-in
// or a link fails (on the main thread, as the library answers) and a user is linked only if Parse
// says so.
package com.parse;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;

public final class ParseFacebookUtils {

	private static final String NOT_AVAILABLE = "Facebook is not available";

	private ParseFacebookUtils() {
	}

	public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions,
			final LogInCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// This always fails with OTHER_CAUSE instead of running Facebook's log-in as the
				// library does.
				callback.done(null, new ParseException(ParseException.OTHER_CAUSE, NOT_AVAILABLE));
			}
		});
	}

	public static void linkWithReadPermissionsInBackground(ParseUser user, Activity activity,
			Collection<String> permissions, final SaveCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.done(new ParseException(ParseException.OTHER_CAUSE, NOT_AVAILABLE));
			}
		});
	}

	/** Whether the user's auth data on Parse holds a Facebook link. */
	public static boolean isLinked(ParseUser user) {
		return user.isLinked("facebook");
	}

	/** No Facebook activity runs here, so no result is ever Facebook's. */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
