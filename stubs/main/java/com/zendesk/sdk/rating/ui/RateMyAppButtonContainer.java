// Stand-in for the Zendesk SDK 1.x (com.zendesk.sdk.rating.ui.RateMyAppButtonContainer; not served by
// Maven Central): the buttons of the rate-app dialog and the listener told which was chosen.
package com.zendesk.sdk.rating.ui;

public final class RateMyAppButtonContainer {

	public static final int STORE_BUTTON = 1;
	public static final int FEEDBACK_BUTTON = 2;
	public static final int DISMISS_BUTTON = 3;

	private RateMyAppButtonContainer() {
	}

	public interface RateMyAppSelectionListener {
		/** selection is STORE_BUTTON, FEEDBACK_BUTTON or DISMISS_BUTTON. */
		void selectionMade(int selection);
	}
}
