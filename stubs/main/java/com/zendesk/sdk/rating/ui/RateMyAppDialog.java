// Stand-in for the Zendesk SDK 1.x (com.zendesk.sdk.rating.ui.RateMyAppDialog; not served by Maven
// Central): a plain alert asking the user to rate the app, with the buttons the builder was given:
// rate in the store (opens the store's page for this app), send feedback (asks for a message and
// submits it through ZendeskRequestService) and no thanks.
package com.zendesk.sdk.rating.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.network.impl.ZendeskRequestService;

public class RateMyAppDialog {

	private final boolean storeButton;
	private final BaseZendeskFeedbackConfiguration feedbackConfiguration;
	private final ZendeskRequestService.SubmissionListener submissionListener;
	private final RateMyAppButtonContainer.RateMyAppSelectionListener selectionListener;

	private RateMyAppDialog(Builder builder) {
		storeButton = builder.storeButton;
		feedbackConfiguration = builder.feedbackConfiguration;
		submissionListener = builder.submissionListener;
		selectionListener = builder.selectionListener;
	}

	public static class Builder {
		private boolean storeButton;
		private BaseZendeskFeedbackConfiguration feedbackConfiguration;
		private ZendeskRequestService.SubmissionListener submissionListener;
		private RateMyAppButtonContainer.RateMyAppSelectionListener selectionListener;

		public Builder(FragmentActivity activity) {
		}

		public Builder withAndroidStoreRatingButton() {
			storeButton = true;
			return this;
		}

		public Builder withSendFeedbackButton(BaseZendeskFeedbackConfiguration configuration,
				ZendeskRequestService.SubmissionListener listener) {
			feedbackConfiguration = configuration;
			submissionListener = listener;
			return this;
		}

		public Builder withSelectionListener(RateMyAppButtonContainer.RateMyAppSelectionListener listener) {
			selectionListener = listener;
			return this;
		}

		public RateMyAppDialog build() {
			return new RateMyAppDialog(this);
		}
	}

	/** Shows the dialog whether or not it was shown before. */
	public void showAlways(final FragmentActivity activity) {
		// A plain AlertDialog with fixed English texts is shown here, not the SDK's own dialog
		// layout.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle("Rate this app")
				.setMessage("If you enjoy this app, please rate it or send us your feedback.")
				.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected(RateMyAppButtonContainer.DISMISS_BUTTON);
					}
				});
		if (storeButton) {
			builder.setPositiveButton("Rate in store", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selected(RateMyAppButtonContainer.STORE_BUTTON);
					openStore(activity);
				}
			});
		}
		if (feedbackConfiguration != null) {
			builder.setNeutralButton("Send feedback", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selected(RateMyAppButtonContainer.FEEDBACK_BUTTON);
					showFeedback(activity);
				}
			});
		}
		builder.show();
	}

	private void selected(int selection) {
		if (selectionListener != null) {
			selectionListener.selectionMade(selection);
		}
	}

	private static void openStore(FragmentActivity activity) {
		String id = activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
		} catch (ActivityNotFoundException e) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
			} catch (ActivityNotFoundException ignored) {
				// Nothing can show the store page.
			}
		}
	}

	private void showFeedback(FragmentActivity activity) {
		final EditText message = new EditText(activity);
		message.setHint("Your feedback");
		// The message goes to ZendeskRequestService, which here keeps it in SharedPreferences
		// rather than sending it to Zendesk.
		final ZendeskRequestService service = new ZendeskRequestService(activity);
		new AlertDialog.Builder(activity)
				.setTitle(feedbackConfiguration.getRequestSubject())
				.setView(message)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						service.submitRequest(feedbackConfiguration, message.getText().toString(), submissionListener);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submissionListener.onSubmissionCancel();
					}
				})
				.show();
	}
}
