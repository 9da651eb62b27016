/*
 * Both public calls share one post helper that differs only in the endpoint and the name of the id
 * field: "token" when registering, "id" when unregistering. The form is encoded on the caller's
 * thread before the AsyncTask starts. Every failure inside the task comes back as a null result.
 */
package com.sollario.pushsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls to the push server. Each call posts a form off the main thread and hands the response
 * body to the listener on the main thread; a failed request or an HTTP error gives cancelled().
 * Registering answers JSON with the device's "id", which PushSDK stores.
 */
public class PushApiHelper {

    private static final String TAG = "Push";
    private static final String BASE_URL = "https://push.readerapi.example/api/devices/";

    public static void registerDevice(Context context, String regid, String operatingSystem, Interfaces.FinishedListener listener) {
        post(BASE_URL + "register", "token", regid, context, operatingSystem, listener);
    }

    /**
     * @param regid the id the push server gave at registration (the ADM token on Amazon)
     */
    public static void unregisterDevice(Context context, String regid, String operatingSystem, Interfaces.FinishedListener listener) {
        post(BASE_URL + "unregister", "id", regid, context, operatingSystem, listener);
    }

    private static void post(final String url, String idName, String id, Context context, String operatingSystem, final Interfaces.FinishedListener listener) {
        final String body;
        try {
            // Each value is URL-encoded, so a token containing '+', '=' or '&' cannot break the
            // form. On register the body reads token=...&os=...&app=<package name>.
            body = idName + "=" + URLEncoder.encode(id, "UTF-8")
                    + "&os=" + URLEncoder.encode(operatingSystem, "UTF-8")
                    + "&app=" + URLEncoder.encode(context.getPackageName(), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this only turns the checked exception into an unchecked
            // one.
            throw new RuntimeException(e);
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(url).openConnection();
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = con.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    // Closing the stream completes the request body before the status is read.
                    out.close();
                    // A status of 400 or above returns null without reading the error body, so the
                    // listener sees cancelled().
                    if (con.getResponseCode() >= 400) {
                        Log.e(TAG, url + " answered " + con.getResponseCode());
                        return null;
                    }
                    InputStream in = con.getInputStream();
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    // Reads the reply in 4 KB chunks until end of stream. The bytes are decoded as
                    // UTF-8 only once all have arrived, so a character split across chunks stays
                    // intact.
                    while ((read = in.read(buffer)) != -1)
                        bout.write(buffer, 0, read);
                    in.close();
                    return bout.toString("UTF-8");
                } catch (Exception e) {
                    Log.e(TAG, url + " failed: " + e);
                    return null;
                } finally {
                    // Runs on every path, including the early error return and the exception.
                    if (con != null)
                        con.disconnect();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, so both listener callbacks may touch
                // views.
                if (result != null)
                    listener.finished(result);
                else
                    listener.cancelled();
            }
        }.execute();
    }
}
