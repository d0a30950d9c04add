// Stand-in for the Facebook Android SDK 4.x (com.facebook.GraphRequest; sign-in service, not rebuilt):
// a Graph API request; without a signed-in user it completes, on the main thread, with an error
// response.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private AccessToken accessToken;
	private String graphPath;
	private Callback callback;

	public GraphRequest() {
	}

	public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject,
			Callback callback) {
		GraphRequest request = new GraphRequest();
		request.accessToken = accessToken;
		request.graphPath = graphPath;
		request.callback = callback;
		return request;
	}

	/** The signed-in user's profile ("me"); the error response carries no object. */
	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return newPostRequest(accessToken, "me", null, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (callback != null) {
					callback.onCompleted(null, response);
				}
			}
		});
	}

	public void executeAsync() {
		// Nothing is ever sent: the callback always gets an error, unlike the SDK, which sends the
		// request to the Graph API.
		final GraphResponse response = new GraphResponse(new FacebookException(accessToken == null
				? "Not signed in to Facebook: " + graphPath : "Facebook is not available: " + graphPath));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}
}
