// Stand-in for the Facebook Android SDK 4.x (com.facebook.CallbackManager; sign-in service, not rebuilt):
// the handle dialogs register their callbacks with.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	/** True when the result belongs to a dialog registered with this manager. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				// The stand-in dialogs start no activity, so no result is theirs.
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
