// Stand-in for the Facebook Android SDK 4.x (com.facebook.GraphResponse; sign-in service, not rebuilt):
// the answer to a Graph request, here always the error that nobody is signed in.
package com.facebook;

public class GraphResponse {

	private final FacebookException error;

	GraphResponse(FacebookException error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return "{GraphResponse error: " + error.getMessage() + "}";
	}
}
