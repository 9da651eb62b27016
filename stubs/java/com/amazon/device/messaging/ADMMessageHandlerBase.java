/* Stand-in for Amazon Device Messaging's ADMMessageHandlerBase: an IntentService that sorts the ADM intents
 * handed to it into messages, registrations, unregistrations and registration errors. */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	protected ADMMessageHandlerBase(String className) {
		super(className);
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String reason);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		if (ADM.ACTION_RECEIVE.equals(intent.getAction()))
			onMessage(intent);
		else if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra(ADM.EXTRA_ERROR))
				onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
			else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED))
				onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
			else if (intent.hasExtra(ADM.EXTRA_REGISTRATION_ID))
				onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
		}
	}
}
