/*
 * Stores and reads the signed-in user's session in the private "userSession" shared-preferences
 * file. It holds a session ID, user name, password, session type, a Facebook token with its
 * expiry, a previous-login flag, a Twitter ID and a registry ID. Every method reopens the file
 * from the given context and writes with commit(), so calls are independent and need no setup. A
 * session counts as valid only while a non-empty session ID is stored. clearUserSession removes
 * the session keys but keeps the previous-login flag and the last user name.
 */
package com.velnovex.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class SessionManager {
    /**
     * Static handles that every call overwrites. They hold only the last file and editor used and
     * carry no state from one method to another.
     */
    private static SharedPreferences mPref;
    private static SharedPreferences.Editor mEditor;

    /*
     * Common Preference Related Constants *
     */
    public static final String PREF_FILE_USERSESSION = "userSession";

    private static final String PREF_KEY_USERSESSION_FB_AUTHTOKEN = "sessionFbAuthToken";
    private static final String PREF_KEY_TWITTER_ID = "twitterId";
    private static final String PREF_KEY_USERSESSION_FB_AUTHTOKENEXPIRES = "sessionFbAuthTokenExpires";
    private static final String PREF_KEY_USERSESSION_TWITTER_AUTHTOKEN = "sessionTwitterAuthToken";
    private static final String PREF_KEY_USERSESSION_TWITTER_AUTHSECRET = "sessionTwitterAuthSecret";
    private static final String PREF_KEY_USERSESSION_CLIPIX_ID = "sessionClipixId";
    private static final String PREF_KEY_USERSESSION_REGISTRY_ID = "registryID";
    private static final String PREF_KEY_USERSESSION_USERNAME = "sessionUserName";
    /**
     * Written along with the user name on save but left alone by clearUserSession, so it still
     * holds the previous user after logout.
     */
    private static final String PREF_KEY_USERSESSION_LASTUSERNAME = "sessionLastUserName";
    private static final String PREF_KEY_USERSESSION_EMAIL_PASSWORD = "sessionEmailPassword";
    private static final String PREF_KEY_USERSESSION_TYPE = "sessionType";

    /**
     * Set true on every full save and never removed here, so hasPrevLogin stays true after logout.
     */
    private static final String PREF_KEY_PREV_LOGIN = "previousLoginExists";

    /**
     * Values stored under the session-type key. An unset type reads back as 0, which matches
     * neither value.
     */
    public static final int SESSION_TYPE_VELNOVEX = 1;
    public static final int SESSION_TYPE_FACEBOOK = 2;

    private static final String TAG = "StateManager";

    /**
     * Writes all core keys in one commit, and the user name goes to both the current-user and
     * last-user keys.
     */
    public static void saveUserSession(Context context, int sessionType, String clipixSessionId, String username, String email_password,
            String facebookToken, long facebookTokenExpiration, String twittAuthToken, String twittAuthSecret) {
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        mEditor = mPref.edit();
        mEditor.putString(PREF_KEY_USERSESSION_CLIPIX_ID, clipixSessionId);
        mEditor.putBoolean(PREF_KEY_PREV_LOGIN, true);
        mEditor.putString(PREF_KEY_USERSESSION_USERNAME, username);
        mEditor.putString(PREF_KEY_USERSESSION_LASTUSERNAME, username);
        mEditor.putString(PREF_KEY_USERSESSION_EMAIL_PASSWORD, email_password);
        mEditor.putInt(PREF_KEY_USERSESSION_TYPE, sessionType);

        //if FB token is not empty then update the FB access token.
        if (!TextUtils.isEmpty(facebookToken)) {
            mEditor.putString(PREF_KEY_USERSESSION_FB_AUTHTOKEN, facebookToken);
            mEditor.putLong(PREF_KEY_USERSESSION_FB_AUTHTOKENEXPIRES, facebookTokenExpiration);
        }

        mEditor.commit();
    }

    /**
     * The Long expiry is unboxed for putLong, so a null expiration throws NullPointerException
     * before anything is committed.
     */
    public static void saveFacebookSession(Context context, String facebookToken, Long facebookTokenExpiration) {
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        mEditor = mPref.edit();

        mEditor.putString(PREF_KEY_USERSESSION_FB_AUTHTOKEN, facebookToken);
        mEditor.putLong(PREF_KEY_USERSESSION_FB_AUTHTOKENEXPIRES, facebookTokenExpiration);
        mEditor.commit();
    }

    public static String getFacebookToken(Context context) {
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        // Returns an empty string when no token is saved; getFacebookExpiration returns 0 in that
        // case.
        return mPref.getString(PREF_KEY_USERSESSION_FB_AUTHTOKEN,"");
    }

    public static long getFacebookExpiration(Context context) {
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        return mPref.getLong(PREF_KEY_USERSESSION_FB_AUTHTOKENEXPIRES, 0);
    }

    public static boolean hasPrevLogin(Context context) {
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        return mPref.getBoolean(PREF_KEY_PREV_LOGIN, false);
    }

    /**
     * Example: after clearUserSession the ID key is gone, so the default "" is read and the result
     * is false. Any non-empty saved ID gives true.
     */
    public static boolean isUserSessionValid(Context context) {
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        String clipixSessionId = mPref.getString(PREF_KEY_USERSESSION_CLIPIX_ID,
                "");
        if (TextUtils.isEmpty(clipixSessionId)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null when unset, unlike most getters here, which default to an empty string. The
     * value is read twice, once for the log and once to return.
     */
    public static String getUserSessionUserName(Context context) throws NullPointerException {

        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        Log.d(TAG, "StateManager: getUserSessionUserName: USERNAME RETURNED AS = "
                + mPref.getString(PREF_KEY_USERSESSION_USERNAME, null));
        return mPref.getString(PREF_KEY_USERSESSION_USERNAME, null);
    }

    /**
     * The log reads with a null default but the return defaults to "", so an unset name is logged
     * as null and returned as empty.
     */
    public static String getLastUserSessionUserName (Context context) throws  NullPointerException {
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        Log.d(TAG, "StateManager: getUserSessionUserName: USERNAME RETURNED AS = "
                + mPref.getString(PREF_KEY_USERSESSION_LASTUSERNAME, null));
        return mPref.getString(PREF_KEY_USERSESSION_LASTUSERNAME, "");
    }
    /**
     * Logs only that a password was read, never its value. Returns null when none is stored.
     */
    public static String getUserSessionPassword(Context context) throws NullPointerException {

        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        Log.d(TAG, "StateManager: getUserSessionPassword: PASSWORD RETURNED");
        return mPref.getString(PREF_KEY_USERSESSION_EMAIL_PASSWORD, null);
    }

    /**
     * Example: after clearUserSession the type key is removed, so this returns 0 rather than
     * either session-type constant.
     */
    public static int getUserSessionType(Context context) {

        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        Log.d(TAG, "StateManager: getUserSessionType: SESSION TYPE RETURNED AS = "
                + mPref.getInt(PREF_KEY_USERSESSION_TYPE, 0));
        return mPref.getInt(PREF_KEY_USERSESSION_TYPE, 0);
    }

    /**
     * Removes the session ID, user name, password, type and both token groups in one commit. The
     * last user name, previous-login flag, Twitter ID and registry ID remain.
     */
    public static void clearUserSession(Context context) {
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        mEditor = mPref.edit();

        mEditor.remove(PREF_KEY_USERSESSION_CLIPIX_ID);
        mEditor.remove(PREF_KEY_USERSESSION_USERNAME);
        mEditor.remove(PREF_KEY_USERSESSION_EMAIL_PASSWORD);
        mEditor.remove(PREF_KEY_USERSESSION_TYPE);
        mEditor.remove(PREF_KEY_USERSESSION_FB_AUTHTOKEN);
        mEditor.remove(PREF_KEY_USERSESSION_FB_AUTHTOKENEXPIRES);
        mEditor.remove(PREF_KEY_USERSESSION_TWITTER_AUTHTOKEN);
        mEditor.remove(PREF_KEY_USERSESSION_TWITTER_AUTHSECRET);
        mEditor.commit();
        Log.d(TAG, "StateManager: clearUserSession: SESSION CLEARED");
    }

    /**
     * Commits an editor with no pending changes, so no stored value is altered.
     */
    public static void initiateSession(Context context) {
        mEditor = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE).edit();

        mEditor.commit();
        Log.d(TAG, "StateManager: initiateSession: SESSION INITIATED");
    }


    /**
     * Reads the same key that isUserSessionValid tests. Saving a non-empty ID through
     * saveClipixSessionId therefore makes the session valid.
     */
    public static String getClipixSessionId(Context context) {
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        return mPref.getString(PREF_KEY_USERSESSION_CLIPIX_ID, "");
    }


    public static void saveClipixSessionId(Context context, String clipixToken) {
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        mEditor = mPref.edit();
        mEditor.putString(PREF_KEY_USERSESSION_CLIPIX_ID, clipixToken);
        mEditor.commit();
    }



    /**
     * Stored under a key that clearUserSession does not remove, so the ID survives logout.
     */
    public static void setTwitterId(Context context, String twitterId) {
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        mEditor = mPref.edit();
        mEditor.putString(PREF_KEY_TWITTER_ID, twitterId);
        mEditor.commit();
    }

    public static String getTwitterId(Context context) {
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        return mPref.getString(PREF_KEY_TWITTER_ID, "");
    }



    public static String getUserSessionRegistryID (Context context){
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        return mPref.getString(PREF_KEY_USERSESSION_REGISTRY_ID, "");
    }

    /**
     * clearUserSession does not remove this key, so the registry ID stays across sessions.
     */
    public static void setUserSessionRegistryID (Context context, String registryID){
        mPref = context.getSharedPreferences(
                SessionManager.PREF_FILE_USERSESSION, Context.MODE_PRIVATE);
        mEditor = mPref.edit();
        mEditor.putString(PREF_KEY_USERSESSION_REGISTRY_ID, registryID);
        mEditor.commit();
    }


}
