// Stand-in for the Zendesk SDK 1.x (com.zendesk.sdk.network.impl.ZendeskRequestService; not served by
// Maven Central): there is no support desk to send to, so a feedback request (subject, message,
// additional info, time) is kept in the app's SharedPreferences "ZendeskRequests" under "requests"
// (a JSON array), where the app can read it back; the listener hears whether keeping it worked.
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.service.ErrorResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZendeskRequestService {

	public interface SubmissionListener {
		void onSubmissionStarted();

		void onSubmissionCompleted();

		void onSubmissionCancel();

		void onSubmissionError(ErrorResponse errorResponse);
	}

	public static final String PREFERENCES = "ZendeskRequests";
	public static final String KEY_REQUESTS = "requests";

	private final Context context;

	public ZendeskRequestService(Context context) {
		this.context = context.getApplicationContext();
	}

	public void submitRequest(BaseZendeskFeedbackConfiguration configuration, String message,
			SubmissionListener listener) {
		listener.onSubmissionStarted();
		if (message == null || message.trim().isEmpty()) {
			listener.onSubmissionError(new ErrorResponse("The message is empty"));
			return;
		}
		// The request is kept in SharedPreferences rather than sent to Zendesk as the SDK does,
		// and every listener call happens at once, on the calling thread.
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		try {
			JSONArray requests = new JSONArray(preferences.getString(KEY_REQUESTS, "[]"));
			JSONObject request = new JSONObject();
			request.put("subject", configuration.getRequestSubject());
			request.put("description", message);
			request.put("additional_info", configuration.getAdditionalInfo());
			request.put("created_at", System.currentTimeMillis());
			requests.put(request);
			if (!preferences.edit().putString(KEY_REQUESTS, requests.toString()).commit()) {
				listener.onSubmissionError(new ErrorResponse("The request could not be stored"));
				return;
			}
		} catch (JSONException e) {
			listener.onSubmissionError(new ErrorResponse(e.getMessage()));
			return;
		}
		listener.onSubmissionCompleted();
	}
}
