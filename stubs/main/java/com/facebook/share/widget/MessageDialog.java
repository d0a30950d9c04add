// Stand-in for the Facebook Android SDK 4.x (com.facebook.share.widget.MessageDialog; sign-in service, not
// rebuilt): Messenger is not available here, so the dialog can show nothing and a share reports an
// error.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public final class MessageDialog {

	private FacebookCallback<Sharer.Result> callback;

	public MessageDialog(Activity activity) {
	}

	/** Always false: Messenger is not available. */
	public boolean canShow(ShareLinkContent content) {
		return false;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	public void show(ShareLinkContent content) {
		if (callback != null) {
			// This reports an error instead of opening Messenger as the SDK would, and the
			// CallbackManager is ignored.
			callback.onError(new FacebookException("Messenger is not available"));
		}
	}
}
