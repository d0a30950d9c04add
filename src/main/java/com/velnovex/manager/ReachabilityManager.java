/*
 * Reports whether the device has a connected active network, using the context from
 * VelnovexApp.getAppContext, and can also show a no-internet alert dialog when it is offline.
 */
package com.velnovex.manager;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.dialogs.VelnovexDialog;

public class ReachabilityManager {

	public static boolean checkReachability() {
		Context context = VelnovexApp.getAppContext();
		boolean isConnected = isConnected(context);

		return isConnected;
	}

	/**
	 * The alert is skipped when activity is null; the result is returned either way.
	 */
	public static boolean checkReachabilityWithAlert(Activity activity) {

		boolean isReachable = checkReachability();

		if (isReachable == false) {

			if (activity != null) {
				VelnovexDialog.showAlertDialog(R.id.Dialog_Reachability_Message, R.string.oops, R.string.no_internet);
			}
		}

		return isReachable;
	}



	private static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// first; a network that exists but is still connecting counts as offline.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		}
		return false;
	}

}
