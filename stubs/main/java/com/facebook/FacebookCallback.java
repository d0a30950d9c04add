// Stand-in for the Facebook Android SDK 4.x (com.facebook.FacebookCallback; sign-in service, not rebuilt):
// the outcome of a Facebook dialog.
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
