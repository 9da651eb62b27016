package com.sollario.pushsdk.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.pushsdk.R;

/**
 * GCM receiver that turns data messages carrying "alert" and "id" extras into notifications.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver 
{
	/**
	 * Not used by the code shown; the notification id comes from the message instead.
	 */
	public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        // Only plain data messages post a notification; send errors and deletions are just logged.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
        	Log.d("Robin", "Message errored");
        else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
        	Log.d("Robin", "Message delted");
        else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
        {
        	sendNotification(context, intent.getStringExtra("alert"), intent.getStringExtra("id"));
        }
        // Set as successful GCM broadcast
        setResultCode(Activity.RESULT_OK);
    }

    // Put the GCM message into a notification and post it.
    private void sendNotification(Context ctx, String msg, String id) 
    {
        // Create the notification and post it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
        mBuilder.setContentTitle(ctx.getString(R.string.app_name));
        mBuilder.setContentText(msg);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentIntent(createIntent(ctx));
        NotificationManager mNotificationManager =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "id" extra is the notification id; a missing or non-numeric value posts under 0.
        // Reusing an id replaces the earlier notification.
        int notificationId = 0;
        try {
        	notificationId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
        	// stays 0
        }
        mNotificationManager.notify(notificationId, mBuilder.build());
    }
    
    protected PendingIntent createIntent(Context ctx) {
		// Creates an Intent for the Activity to go to for the notification
		Intent resultIntent = new Intent(ctx, getActivity());
		//Clear any activities above the target activity
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		//Return an existing Activity, otherwise create a new Activity
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Every notification uses the same Intent and request code 0, so they share one
		// PendingIntent and carry no message data.
		return PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
	}
    
    /**
     * Returns null unless overridden; subclasses must name the Activity to open.
     */
    protected Class getActivity() {
		return null;
	}
}
