// Stand-in for Login with Amazon (com.amazon.identity.auth.device.shared.APIListener; sign-in service,
// not on Maven Central, not rebuilt): the outcome of an Amazon authorization call.
package com.amazon.identity.auth.device.shared;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface APIListener {

	void onSuccess(Bundle response);

	void onError(AuthError authError);
}
