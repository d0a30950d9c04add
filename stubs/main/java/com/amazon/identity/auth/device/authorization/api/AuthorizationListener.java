// Stand-in for Login with Amazon (com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
// sign-in service, not on Maven Central, not rebuilt): the outcome of an authorize call.
package com.amazon.identity.auth.device.authorization.api;

import android.os.Bundle;

import com.amazon.identity.auth.device.shared.APIListener;

public interface AuthorizationListener extends APIListener {

	void onCancel(Bundle cause);
}
