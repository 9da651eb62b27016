package com.sollario.pushsdk.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.pushsdk.Interfaces;

import java.io.IOException;

/**
 * Registers the device with GCM for the given sender ID off the main thread, then hands the
 * registration ID to the listener (cancelled() when GCM gives none).
 */
public class RegisterGCM extends AsyncTask<Void, Void, String> {

    private Context context;
    private String senderID;
    private Interfaces.FinishedListener listener;

    public RegisterGCM(Context context, String senderID, Interfaces.FinishedListener listener) {
        this.context = context;
        this.senderID = senderID;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // register blocks on network I/O, so it must run in the background.
            return GoogleCloudMessaging.getInstance(context).register(senderID);
        } catch (IOException e) {
            Log.e("Push", "GCM registration failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String regid) {
        // Both a null ID (IOException) and an empty ID end in cancelled(), so finished() only ever
        // receives a non-empty ID.
        if (regid != null && !regid.isEmpty())
            listener.finished(regid);
        else
            listener.cancelled();
    }
}
