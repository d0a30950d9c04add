// Stand-in for Login with Amazon (com.amazon.identity.auth.device.AuthError; sign-in service, not on
// Maven Central, not rebuilt): the error an Amazon authorization call reports.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {

	public AuthError(String message) {
		super(message);
	}
}
