// Stand-in for Login with Amazon (com.amazon.identity.auth.device.authorization.api.AuthzConstants;
// sign-in service, not on Maven Central, not rebuilt): the keys of a profile answer.
package com.amazon.identity.auth.device.authorization.api;

public final class AuthzConstants {

	private AuthzConstants() {
	}

	public enum BUNDLE_KEY {
		/**
		 * Only this key is defined, while the SDK's enum has more.
		 */
		PROFILE("profile");

		public final String val;

		BUNDLE_KEY(String val) {
			this.val = val;
		}
	}

	public enum PROFILE_KEY {
		USER_ID("user_id");

		public final String val;

		PROFILE_KEY(String val) {
			this.val = val;
		}
	}
}
