/* Stand-in for Amazon Device Messaging's ADM client. Device push is not rebuilt: registering makes a
 * registration id on the device, keeps it and hands it to the app's ADMMessageReceiver with the ADM
 * registration intent; unregistering drops the kept id and hands it back the same way. */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

	static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private final Context context;

	public ADM(Context context) {
		this.context = context;
	}

	public void startRegister() {
		SharedPreferences prefs = prefs();
		String registrationId = prefs.getString(EXTRA_REGISTRATION_ID, null);
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString();
			prefs.edit().putString(EXTRA_REGISTRATION_ID, registrationId).commit();
		}
		send(EXTRA_REGISTRATION_ID, registrationId);
	}

	public void startUnregister() {
		String registrationId = prefs().getString(EXTRA_REGISTRATION_ID, null);
		if (registrationId == null) {
			send(EXTRA_ERROR, "NOT_REGISTERED");
			return;
		}
		prefs().edit().remove(EXTRA_REGISTRATION_ID).commit();
		send(EXTRA_UNREGISTERED, registrationId);
	}

	private void send(String extra, String value) {
		context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName()).putExtra(extra, value));
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
	}
}
