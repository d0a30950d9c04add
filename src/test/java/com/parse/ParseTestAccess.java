/*
 * Lets code outside com.parse reach two Parse internals that are visible only inside the package.
 * One tears down an earlier initialization so that a new one can start. The other shortens the
 * first delay before a failed request is retried. destroyIfInitialized has to run before each new
 * Parse.initialize().
 */
package com.parse;

/**
 * Package-private hooks of the Parse Android SDK 1.13.1 for tests against the local server.
 */
public final class ParseTestAccess {
    private ParseTestAccess() {
    }

    /**
     * Robolectric gives each test a new Application while Parse's static state stays; a second
     * Parse.initialize() throws unless Parse is destroyed first.
     */
    public static void destroyIfInitialized() {
        if (Parse.isInitialized()) {
            try {
                Parse.destroy();
            } catch (NullPointerException e) {
                // initialized (by the Application) before ACCESS_NETWORK_STATE was granted: the
                // command cache has no connectivity listener to remove
                ParseCorePlugins.getInstance().reset();
                // This reset and the core plugin reset above together clear the plugin state that
                // destroy would have cleared, so the next initialize finds none of it.
                ParsePlugins.reset();
            }
        }
    }

    /**
     * HTTP 5xx answers are retried with back-off from 1 s; shorter for tests.
     */
    public static void setInitialRetryDelayMillis(long ms) {
        ParseRequest.setDefaultInitialRetryDelay(ms);
    }
}
