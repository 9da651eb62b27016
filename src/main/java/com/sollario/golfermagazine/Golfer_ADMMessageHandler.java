/*
 * The nested receiver is built with this handler class, and the handler passes its own class name
 * to the base class. getActivity returns PS_TabHostActivity as the activity a message opens.
 */
package com.sollario.golfermagazine;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.pushsdk.adm.SampleADMMessageHandler;

/**
 * ADM message handler of this app: a notification opens the launcher.
 */
public class Golfer_ADMMessageHandler extends SampleADMMessageHandler {

	public static class MessageAlertReceiver extends ADMMessageReceiver {

		public MessageAlertReceiver() {
			super(Golfer_ADMMessageHandler.class);
		}
	}
	
	public Golfer_ADMMessageHandler() {
		super(Golfer_ADMMessageHandler.class.getName());
	}
	
	@Override
	protected Class getActivity() {
		return PS_TabHostActivity.class;
	}
}
