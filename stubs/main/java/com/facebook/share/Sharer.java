// Stand-in for the Facebook Android SDK 4.x (com.facebook.share.Sharer; sign-in service, not rebuilt):
// what a share dialog reports on success.
package com.facebook.share;

public interface Sharer {

	final class Result {
		private Result() {
		}
	}
}
