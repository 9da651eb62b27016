/*
 * Registers and unregisters this device for push notifications, through Amazon Device Messaging
 * when the caller passes AMAZON and through Google Play Services otherwise. On the Play path a
 * RegisterGCM task obtains a registration ID, registerWithServer sends it through PushApiHelper,
 * and the "id" in the server's JSON reply is stored with the app version code in the private
 * GCMPrefs file. Unregistering sends the stored ID to the server and, on reply, wipes that file.
 * Every entry point overwrites the one static successListener, which setRegistrationId and
 * clearRegistration call after a committed change.
 */
package com.sollario.pushsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sollario.pushsdk.gcm.RegisterGCM;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSDK {

    private static String TAG = "Push";
    public static String AMAZON = "amazon";
    /**
     * Key kept in the same GCMPrefs file as the registration, so clearRegistration's clear()
     * removes it too.
     */
    public static final String USER_PREFERENCE = "user_preference";

    private static final String PREFS_NAME = "GCMPrefs";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Shared by all calls: if an unregister starts while a register is pending, the later callback
     * invokes whichever listener was set last.
     */
    public static Interfaces.SuccessListener successListener;

    public static void registerDevice(Context context, String operatingSystem, Interfaces.SuccessListener successListener){
        // Uses the sender ID from the library's sender_id string resource.
        registerDevice(context, operatingSystem, context.getString(R.string.sender_id), successListener);
    }

    public static void registerDevice(Context context, String operatingSystem, String senderID, Interfaces.SuccessListener successListener){
        PushSDK.successListener = successListener;
        // Empty both when nothing is stored and when the stored ID was saved under another app
        // version code, so an app update triggers a fresh registration.
        String regid = getRegistrationId(context);
        // Any value other than AMAZON takes the Play Services path; a null operatingSystem throws
        // NullPointerException here.
        if (operatingSystem.equals(AMAZON)){
            if(ADMAvailable()) {
                // When a valid ID is already stored nothing happens, and successListener is not
                // called.
                if (regid.isEmpty()) {
                    ADM adm = new ADM(context);
                    adm.startRegister();
                }
            } else {
                Toast.makeText(context,"Push notifications are not supported for this device", Toast.LENGTH_LONG).show();
            }
        } else {
            // checkPlayServices casts context to Activity on a recoverable error, so callers on
            // this path must pass an Activity in that case.
            if (checkPlayServices(context)){
                Log.d(TAG, "" + regid);
                if (regid.isEmpty()){
                    registerBackground(context, operatingSystem, senderID);
                }
            } else {
                Toast.makeText(context,"Could not register to notifications at this time. Please try again", Toast.LENGTH_LONG).show();
            }
        }

    }

    public static void unregisterDevice(Context context, String operatingSystem, Interfaces.SuccessListener successListener){
        PushSDK.successListener = successListener;
        // The stored ID is read whatever app version stored it, as isDeviceRegistered reads it, so
        // push can still be turned off after an app update.
        String regid = getGCMPreferences(context).getString(PROPERTY_REG_ID, "");
        if (operatingSystem.equals(AMAZON)){
            if(ADMAvailable()) {
                if (!regid.isEmpty()){
                    ADM adm = new ADM(context);
                    adm.startUnregister();
                }
            } else {
                Toast.makeText(context,"Push notifications are not supported for this device", Toast.LENGTH_LONG).show();
            }
        } else {
            if (checkPlayServices(context)){
                if (!regid.isEmpty()){
                    // The stored value is the server-issued id, not the Play Services registration
                    // ID.
                    unregisterFromServer(context, regid, operatingSystem);
                }
            } else {
                Toast.makeText(context,"Could not unregister from notifications at this time. Please try again", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Gets the stored registration ID, if there is one.
     *
     * @return registration ID, or empty string if there is no existing registration ID
     * or the app version has changed since it was stored.
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.v(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int newVersion = getAppVersion(context);
        if (registeredVersion != newVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Ignores the stored app version, so this can return true while getRegistrationId returns "".
     */
    public static boolean isDeviceRegistered(Context context){
        String regid = getGCMPreferences(context).getString(PROPERTY_REG_ID, "");
        return !regid.isEmpty();
    }

    /**
     * Tells whether a preference was ever saved, not its value.
     */
    public static boolean checkUserPreference(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        return prefs.contains(USER_PREFERENCE);
    }

    public static void setUserPreference(Context context, boolean pref) {
        SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(USER_PREFERENCE, pref);
        // commit() writes synchronously before returning.
        editor.commit();
    }

    /**
     * Registers the application with GCM servers asynchronously, then
     * registers the resulting ID with the server.
     */
    private static void registerBackground(final Context context, final String operatingSystem, String senderID) {

        // finished receives the new registration ID and passes it on to the server; cancelled only
        // shows a toast and leaves successListener uncalled.
        RegisterGCM registerGCM = new RegisterGCM(context, senderID, new Interfaces.FinishedListener() {
            @Override
            public void finished(String regid) {
                registerWithServer(context, regid, operatingSystem);
            }

            @Override
            public void cancelled() {
                Toast.makeText(context,"Could not register to notifications at this time. Please try again", Toast.LENGTH_LONG).show();
            }
        });
        registerGCM.execute();
    }

    /**
     * Sends regid and device type to the server to obtain an id for the current device.
     *
     * @param regid Registration ID that is provided either by GCM or ADM
     */
    public static void registerWithServer(final Context context, String regid, String operatingSystem) {
        // On cancellation nothing is stored and successListener is not called.
        PushApiHelper.registerDevice(context, regid, operatingSystem, new Interfaces.FinishedListener() {
            @Override
            public void finished(String jsonResponse) {
                try {
                    Log.d(TAG, "Device Registered");
                    JSONObject json = new JSONObject(jsonResponse);
                    // The server's "id" field, not the incoming regid, is what gets stored under
                    // PROPERTY_REG_ID; a reply that is not JSON or lacks "id" is only printed,
                    // leaving the device unregistered.
                    String id = json.getString("id");
                    setRegistrationId(context, id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void cancelled() {
                Toast.makeText(context,"Could not register to notifications at this time. Please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void unregisterFromServer(final Context context, final String regid, String operatingSystem) {
        PushApiHelper.unregisterDevice(context, regid, operatingSystem, new Interfaces.FinishedListener() {
            @Override
            public void finished(String jsonResponse) {
                // The reply body is ignored; any completed response clears the stored
                // registration.
                clearRegistration(context);
            }

            @Override
            public void cancelled() {
                Toast.makeText(context,"Could not unregister from notifications at this time. Please try again", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private static void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // The version code is saved with the ID so getRegistrationId can invalidate it after an
        // app update.
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // Committed before the listener runs, so a listener calling isDeviceRegistered already
        // sees true.
        editor.commit();
        Toast.makeText(context,"Sucessfully registered for notifications", Toast.LENGTH_LONG).show();
        if (successListener != null){
            successListener.success();
        }
    }

    private static void clearRegistration(Context context) {
        Log.d(TAG, "Device unregistered");
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in GCMPrefs, including USER_PREFERENCE and the stored version.
        editor.clear();
        editor.commit();
        Toast.makeText(context,"Successfully unregistered from notifications", Toast.LENGTH_LONG).show();
        if (successListener != null){
            successListener.success();
        }
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        // Private to this app; all ID, version and user-preference keys live in this one file.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is the integer compared against PROPERTY_APP_VERSION.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS; otherwise it shows a resolution dialog
     * for recoverable errors or logs, then returns false.
     */
    private static boolean checkPlayServices(Context context) {
        boolean supported = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            supported = false;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The cast throws ClassCastException if context is not an Activity.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
        }
        return supported;
    }

    private static boolean ADMAvailable(){
        boolean available = false;
        try {
            // True only when the ADM class can be loaded at runtime, so devices without it get
            // false instead of failing when ADM is created.
            Class.forName("com.amazon.device.messaging.ADM");
            available = true;
        } catch (ClassNotFoundException e) {
        }
        return available;
    }

}
