package com.sollario.golfermagazine;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.pushsdk.gcm.GCMBroadcastReceiver;

/**
 * GCM receiver of this app: a notification opens the launcher.
 */
public class Golfer_GCMReceiver extends GCMBroadcastReceiver {

	/**
	 * The implicit public no-argument constructor lets the system create this receiver from the
	 * manifest.
	 */
	@Override
	protected Class getActivity() {
		return PS_TabHostActivity.class;
	}
}
