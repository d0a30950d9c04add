// Stand-in for the Facebook Android SDK 4.x (com.facebook.AccessToken; sign-in service, not rebuilt):
// nobody is signed in to Facebook here, so there is no current token.
package com.facebook;

public final class AccessToken {

	private AccessToken() {
	}

	/** Always null: not signed in. */
	public static AccessToken getCurrentAccessToken() {
		return null;
	}
}
