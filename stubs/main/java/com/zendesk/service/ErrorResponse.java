// Stand-in for the Zendesk SDK 1.x (com.zendesk.service.ErrorResponse; not served by Maven Central):
// why a request could not be submitted.
package com.zendesk.service;

public class ErrorResponse {

	private final String reason;

	public ErrorResponse(String reason) {
		this.reason = reason;
	}

	@Override
	public String toString() {
		return "{ErrorResponse reason: " + reason + "}";
	}
}
