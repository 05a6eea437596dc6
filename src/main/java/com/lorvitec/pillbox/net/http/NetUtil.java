/*
 * Tells whether the device has a connected active network, through the system ConnectivityManager.
 */
package com.lorvitec.pillbox.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

	/**
	 * true when the active network is connected.
	 */
	public static boolean checkNet(Context context) {
		ConnectivityManager cmgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which counts as not connected.
		NetworkInfo info = cmgr.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
