/*
 * Gathers a description of the device and app into static fields and wraps a shared
 * measurement-library instance. configureAppMeasurement must run before startActivity or
 * stopActivity, because _measurement stays null until it does. bootSequence fills deviceString,
 * appName, appVersion, userAgent, ipAddress and UDID in one try block. If any step throws, the
 * later fields are left at their earlier values. The remaining static helpers return day and hour
 * strings, or set and read user details.
 */
package com.sollario.omniture;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurement;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.UUID;

public class PS_TrackingHelper {
	
	protected static String appName;
	protected static String appLabel;
	
	protected static String deviceString;
	protected static String ipAddress;
	protected static String userAgent;
	protected static String appEnvironment;
	protected static String appVersion;
	protected static String UDID;
	
	public static ADMS_Measurement _measurement;
	public static ADMS_MediaMeasurement _mediaMeasure;
	
	protected static String dayOfWeek;
	protected static String hourOfDay;
	protected static String zipCode;
	
	protected static String TRACKING_RSID = "YOUR_REPORTSUITEID";
	protected static String TRACKING_SERVER = "YOUR_TRACKINGSERVER";

	protected static int launchNo = 0;
	protected static String installDate;
	protected static int launchSinceUpgradeNo; 	
	protected static String directoryType;	
	
	protected static String userID = "none";
	protected static String userAccessLvl = "false";
	
	protected static String PREFS_NAME = "SavedPrefsFile";
	
	protected static boolean inDevelopment = false;
	
	protected static ArrayList<String> historyStack = new ArrayList<String>();
	
	
	/**
	 * The constructor only overwrites the static report suite and server. It never creates
	 * _measurement, so configureAppMeasurement is still required.
	 */
	public PS_TrackingHelper(String trackingRSID, String trackingServer) {
		TRACKING_RSID = trackingRSID;
		TRACKING_SERVER = trackingServer;	
	}
	
	/**
	 * This throws NullPointerException if configureAppMeasurement has not run yet.
	 */
	public static void startActivity(Activity activity){
		_measurement.startActivity(activity);
	}
	
	public static void stopActivity(){
		_measurement.stopActivity();
	}
	
	public static void configureAppMeasurement(Activity activity, String trackingRSID, String trackingServer){
		
		TRACKING_RSID = trackingRSID;
		TRACKING_SERVER = trackingServer;	
	
		
		//initiate measurement library
		_measurement = ADMS_Measurement.sharedInstance(activity);
		// The values stored just above are passed on here, so the static fields and the library
		// configuration match.
		_measurement.configureMeasurement(TRACKING_RSID, TRACKING_SERVER);
		_measurement.setSSL(true);
	}
	
	
	public static void bootSequence(Activity activity, String appLabels){

	//BASELINE TRACKING
		try
		{
			// The manufacturer check comes first, so any device whose manufacturer contains
			// "amazon" is labelled Kindle Fire whatever its screen size.
			if (android.os.Build.MANUFACTURER.toLowerCase().contains("amazon"))
			{
				deviceString = "Kindle Fire";
			}else {
					//phone or tablet
					boolean isTablet = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;	
					if (isTablet == false) deviceString = "Android Phone";	
					else deviceString = "Android Tablet";				
			}
		
			appLabel = appLabels;
			appName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
			Log.d("Jordan", "appN: " + appName);
			appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			Log.d("Jordan", "appV: " + appVersion);			

		userAgent = deviceString + "#";

		//Display Properties
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
 
		appEnvironment = android.os.Build.VERSION.RELEASE;
		String andVers = "Android:" + appEnvironment;
		String width = "#width:" + display.getWidth();
		String height = "#height:" + display.getHeight();
		String density = "#density:";
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
	
		// Any dpi value not listed here is recorded as "default".
		switch(metrics.densityDpi){
			case DisplayMetrics.DENSITY_HIGH:
				density += "high";
			break;
			case DisplayMetrics.DENSITY_XHIGH:
				density += "xhigh";
			break;
			case DisplayMetrics.DENSITY_XXHIGH:
				density += "xxhigh";
			break;
			case DisplayMetrics.DENSITY_MEDIUM:
				density += "medium";
			break;
			case DisplayMetrics.DENSITY_LOW:
				density += "low";
			break;
			case DisplayMetrics.DENSITY_TV:
				density += "tv";
			break;
			default:
				density += "default";
		};
		
		// Segments are joined with "#". For example, "Android Phone", release X, label Shop,
		// version Y on a 720x1280 xhigh screen gives "Android
		// Phone#Android:X#Shop:Y#width:720#height:1280#density:xhigh#".
		userAgent = userAgent + andVers + "#" + appLabel + ":" + appVersion + width + height + density + "#";
		Log.d("Jordan", "UaGent: " + userAgent);
	
		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		while(en.hasMoreElements()) {
		    NetworkInterface intf = en.nextElement();
		    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
		    while (enumIpAddr.hasMoreElements()) {
		        InetAddress inetAddress = enumIpAddr.nextElement();

		        // The last non-loopback IPv4 address found wins, in dotted form.
		        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
		        	// If no address matches, ipAddress keeps whatever value it held before.
		        	ipAddress = inetAddress.getHostAddress();
		        }
		    }
		}

		Log.d("Jordan", "ipAd: " + ipAddress);		

		//get UDID for this device
		TelephonyManager systemService = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);		
		UDID = getUID(activity);			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	
	
	
	public static String getDeviceString() {
		return deviceString;
	}

	public static void setDeviceString(String deviceString) {
		PS_TrackingHelper.deviceString = deviceString;
	}
	public static String getUserID() {
		return userID;
	}

	public static void setUserID(String usrID) {
		PS_TrackingHelper.userID = usrID;
		Log.e("Morgan", "userID: " + usrID);
	}
	
	public static String getUserAccessLvl() {
		return userAccessLvl;
	}

	public static void setUserAccessLvl(String usrAcLvl) {
		PS_TrackingHelper.userAccessLvl = usrAcLvl;
		Log.e("Morgan", "userAccessLvl: " + usrAcLvl);
	}
	
	
	/**
	 * Parses a day/month/year string and returns the weekday name in the default locale. It
	 * returns "" if parsing fails, and it does not store the result in dayOfWeek.
	 */
	protected static String setDayofWeek(String inputStringDate){
		String currentDayofWeek = "";	
		try {
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			Date tempDate = dtFormat.parse(inputStringDate);
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
			currentDayofWeek = sdf.format(tempDate);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return currentDayofWeek;
	}
	
	/**
	 * Concatenating with "" turns a null identifier into the text "null", so it still hashes. The
	 * Android ID hash fills the high 64 bits, and the device-id hash shifted left by 32 bits, ORed
	 * with the serial hash, fills the low 64 bits. Any exception, such as a missing permission,
	 * returns "".
	 */
	protected static String getUID(Activity activity){
		String returnVal = "";
		try{	
			final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice, tmSerial, androidId;
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = "" + android.provider.Settings.Secure.getString(activity.getContentResolver(), 
			              android.provider.Settings.Secure.ANDROID_ID);
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
			returnVal = deviceUuid.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return returnVal;
	}
	
	/**
	 * Returns the hour from 0 to 23 in the default time zone, such as "14". The hourOfDay field is
	 * not updated.
	 */
	public static String setCurrentHourofDay(){
		String currentHourofDay = "";	
		try {
			GregorianCalendar gc = new GregorianCalendar();
			currentHourofDay = Integer.toString(gc.get(gc.HOUR_OF_DAY));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return currentHourofDay;
	}	
	
	/**
	 * The Calendar constant is mapped to a fixed English name, while setDayofWeek formats the name
	 * in the default locale.
	 */
	public static String setCurrentDayofWeek(){
		String currentDayofWeek = "";	
		try {  
			GregorianCalendar gc = new GregorianCalendar();
			int day_of_week = gc.get(gc.DAY_OF_WEEK);
		
			switch(day_of_week){
				case Calendar.SUNDAY: currentDayofWeek = "Sunday"; break;		
				case Calendar.MONDAY: currentDayofWeek = "Monday"; break;		
				case Calendar.TUESDAY: currentDayofWeek = "Tuesday"; break;		
				case Calendar.WEDNESDAY: currentDayofWeek = "Wednesday"; break;		
				case Calendar.THURSDAY: currentDayofWeek = "Thursday"; break;		
				case Calendar.FRIDAY: currentDayofWeek = "Friday"; break;		
				case Calendar.SATURDAY: currentDayofWeek = "Saturday"; break;		
			};			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return currentDayofWeek;
	}
}
