/* Stand-in for Adobe's ADMS_Measurement (AppMeasurement) library: plain analytics without network. It keeps
 * the configured report suite, tracking server and SSL choice and records the activity being tracked (tests read these). */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

public class ADMS_Measurement {

	private static ADMS_Measurement instance;

	public String reportSuiteIDs;
	public String trackingServer;
	public boolean ssl;
	/* The activity between startActivity and stopActivity, null otherwise. */
	public Activity activity;

	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (instance == null)
			instance = new ADMS_Measurement();
		return instance;
	}

	public void configureMeasurement(String reportSuiteIDs, String trackingServer) {
		this.reportSuiteIDs = reportSuiteIDs;
		this.trackingServer = trackingServer;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public void startActivity(Activity activity) {
		this.activity = activity;
	}

	public void stopActivity() {
		activity = null;
	}
}
