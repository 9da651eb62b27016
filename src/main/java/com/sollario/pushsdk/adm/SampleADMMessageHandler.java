package com.sollario.pushsdk.adm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.sollario.pushsdk.PushSDK;
import com.sollario.pushsdk.R;

/**
 * ADM message handler that posts a notification for each incoming message and rebroadcasts its
 * data to receivers matching the configured action and category.
 */
public class SampleADMMessageHandler extends ADMMessageHandlerBase {
	private static final String TAG = "Push";
	
    /**
     * Receiver wired to this handler class so ADM intents reach it.
     */
    public static class MessageAlertReceiver extends ADMMessageReceiver {

        public MessageAlertReceiver(){
            super(SampleADMMessageHandler.class);
        }
    }

    public SampleADMMessageHandler() {
        this(SampleADMMessageHandler.class.getName());
    }

    public SampleADMMessageHandler(String className) {
        super(className);

    }
    
    @Override
    protected void onMessage(final Intent intent) {
    	Log.i(TAG, "SampleADMMessageHandler:onMessage");
    	
    	// Extra keys come from string resources, so they must match the JSON field names the
    	// server sends.
    	String msgKey = getString(R.string.json_data_msg_key);
    	String idKey = getString(R.string.json_data_id);
    	String intentAction = getString(R.string.intent_msg_action);
    	
        final Bundle extras = intent.getExtras();
        String msg = extras.getString(msgKey);
        String id = extras.getString(idKey);

        // Execution continues past this warning, so null values still reach the notification and
        // broadcast below.
        if (msg == null || id == null) {  
        	//you should default values to store the message or ignore
        	Log.w(TAG, "SampleADMMessageHandler:onMessage Unable to extract message data." +
        			"Make sure that msgKey and timeKey values match data elements of your JSON message");  
        }  
    	
        //present a notification
        postNotification(msgKey, idKey, intentAction, msg, id);
        
        //inform listeners for intent action added to intent-filter in manifest xml
        String msgCategory = getString(R.string.intent_msg_category);
        
 		Intent broadcastIntent = new Intent();
 		//Add action to look for in intent-filter
		broadcastIntent.setAction(intentAction);
		//Add category to look for in intent-filter
		broadcastIntent.addCategory(msgCategory);
		//Add data as necessary
		broadcastIntent.putExtra(msgKey, msg);
		broadcastIntent.putExtra(idKey, id);
		//Broadcast
		sendBroadcast(broadcastIntent);
    }
    
    private void postNotification(String msgKey, String idKey, String intentAction, String msg, String id) {
    	Context context = getApplicationContext();
        
    	//Configure notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(msg);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(createIntent(context, msgKey, idKey, intentAction, msg, id));
        
        //Send notification
        NotificationManager mNotificationManager =
	            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id extra doubles as the notification id; a missing or non-numeric id posts under 0.
        // Equal ids replace each other's notification.
        int notificationId = 0;
        try {
        	notificationId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
        	// stays 0
        }
        mNotificationManager.notify(notificationId,notificationBuilder.build());
    }
    
    /**
     * Subclasses supply the target Activity through getActivity; the extras use the same keys as
     * the broadcast.
     */
    protected PendingIntent createIntent(Context ctx, String msgKey, String idKey, String intentAction, String msg, String id) {
 		// Creates an Intent for the Activity to go to for the notification
 		Intent notificationIntent = new Intent(ctx, getActivity());
 		//Clear any activities above the target activity
 		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 		//Return an existing Activity, otherwise create a new Activity
 		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
 		//Add data as necessary
 		notificationIntent.putExtra(msgKey, msg);
 		notificationIntent.putExtra(idKey, id);
 		
 		//Action unique per id so each notification gets its own PendingIntent
 		notificationIntent.setAction(intentAction + id);

 		// Request code 0 is shared by all notifications; the extras of a repeated id are updated.
 		return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
 	}
    
    /**
     * Returns null here, so subclasses must override it to give the notification a target
     * Activity.
     */
    protected Class getActivity() {
 		return null;
 	}

	@Override
	protected void onRegistrationError(String reason) {
		Log.e(TAG, "SampleADMMessageHandler:onRegistrationError " + reason);
	}

	@Override
	protected void onRegistered(String token) {
		Log.i(TAG, "SampleADMMessageHandler:onRegistered");
		Log.i(TAG, token);
		// Forwards the new ADM token to the server tagged as an Amazon device.
		PushSDK.registerWithServer(getApplicationContext(), token, PushSDK.AMAZON);
	}

	@Override
	protected void onUnregistered(String registrationId) {
		Log.i(TAG, "SampleADMMessageHandler:onUnregistered");
		PushSDK.unregisterFromServer(getApplicationContext(), registrationId, PushSDK.AMAZON);
	}
	
}
