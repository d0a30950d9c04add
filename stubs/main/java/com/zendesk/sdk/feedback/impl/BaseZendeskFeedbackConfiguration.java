// Stand-in for the Zendesk SDK 1.x (com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration; not
// served by Maven Central): what a feedback request is titled and what it carries besides the
// user's message.
package com.zendesk.sdk.feedback.impl;

public abstract class BaseZendeskFeedbackConfiguration {

	public abstract String getRequestSubject();

	public String getAdditionalInfo() {
		return "";
	}
}
