/* Stand-in for Amazon Device Messaging's ADMMessageReceiver: hands each ADM intent it receives to the
 * message handler service it was made for. */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

	private final Class<? extends ADMMessageHandlerBase> handlerClass;

	public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
		this.handlerClass = handlerClass;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, handlerClass));
	}
}
