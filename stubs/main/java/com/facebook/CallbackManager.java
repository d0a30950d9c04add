// Stand-in for the Facebook Android SDK 4.x (com.facebook.CallbackManager; sign-in service, not rebuilt):
// the handle dialogs register their callbacks with.
package com.facebook;

/**
 * This declares no onActivityResult, unlike the SDK's CallbackManager.
 */
public interface CallbackManager {

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
			};
		}
	}
}
