/*
 * Wraps android.util.Log so every message starts with the calling thread's numeric ID and a colon.
 * Each level method joins its varargs with no separator, and iLogTrace and iLogInfo both log at
 * info level.
 */
package com.velnovex.sdk;

class VelnovexLog {

    /**
     * The ID comes from Thread.getId, so it tells threads apart only within one process run.
     */
    private static String getThread() {
        long thisID = Thread.currentThread().getId();
        return String.valueOf(thisID) + ": ";
    }

    /**
     * For example, thread 42 calling with "a", "b" logs "42: ab"; with no args only "42: " is
     * logged.
     */
    public static void iLogTrace(String domain, String... args) {
        String finalString = "";
        for (String temp : args) {
            finalString += temp;
        }
        android.util.Log.i(domain, getThread() + finalString);
    }

    public static void iLogInfo(String domain, String... args) {
        String finalString = "";
        for (String temp : args) {
            finalString += temp;
        }
        android.util.Log.i(domain, getThread() + finalString);
    }

    public static void iLogError(String domain, String... args) {
        String finalString = "";
        for (String temp : args) {
            finalString += temp;
        }
        android.util.Log.e(domain, getThread() + finalString);
    }

    public static void iLogWarn(String domain, String... args) {
        String finalString = "";
        for (String temp : args) {
            finalString += temp;
        }
        android.util.Log.w(domain, getThread() + finalString);
    }

    public static void iLogDebug(String domain, String... args) {
        String finalString = "";
        for (String temp : args) {
            finalString += temp;
        }
        android.util.Log.d(domain, getThread() + finalString);
    }
}
