/* Stand-in for Google Play services' GoogleCloudMessaging. Device push is not rebuilt: register makes a
 * registration id on the device and keeps it per sender (kept until unregister); getMessageType reads the
 * type of a GCM receive intent the way GCM sends it. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		return instance;
	}

	/**
	 * Never throws IOException here. Play services' register does so when the GCM server cannot be
	 * reached.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0]))
			throw new IllegalArgumentException("No senderIds");
		String senders = TextUtils.join(",", senderIds);
		SharedPreferences prefs = prefs();
		String registrationId = prefs.getString(senders, null);
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString();
			prefs.edit().putString(senders, registrationId).commit();
		}
		return registrationId;
	}

	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
	}
}
