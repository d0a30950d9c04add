// Stand-in for Login with Amazon (com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
// sign-in service, not on Maven Central, not rebuilt): Login with Amazon is not available here, so
// nobody is signed in: token, authorize and profile calls report an error; clearing succeeds.
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.shared.APIListener;

public class AmazonAuthorizationManager {

	public AmazonAuthorizationManager(Context context, Bundle options) {
	}

	public void getToken(String[] scopes, APIListener listener) {
		// This always reports an error, unlike the real manager, which returns the token of a user
		// who has signed in.
		listener.onError(new AuthError("Not signed in to Amazon"));
	}

	public void authorize(String[] scopes, Bundle options, AuthorizationListener listener) {
		listener.onError(new AuthError("Login with Amazon is not available"));
	}

	public void getProfile(APIListener listener) {
		listener.onError(new AuthError("Not signed in to Amazon"));
	}

	public void clearAuthorizationState(APIListener listener) {
		listener.onSuccess(new Bundle());
	}
}
