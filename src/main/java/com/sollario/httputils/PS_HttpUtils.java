package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helpers shared by the retrievers and downloaders.
 */
public class PS_HttpUtils {

	/**
	 * True only when the active network is connected, not just connecting; false when there is no
	 * connectivity service or no active network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Turns a URL into the cache file name, the way the other retrievers name their copies:
	 * dots and slashes are dropped, so ".new" and ".xml" suffixes stay distinct.
	 */
	public static String normalizeUrl(String url) {
		return url.replace(".", "").replace("/", "");
	}
}
