// Stand-in for the Facebook Android SDK 4.x (com.facebook.FacebookException; sign-in service, not rebuilt):
// the error a Facebook call reports.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
