package com.sollario.android.reader.framework.core;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.reader.PS_ReaderModule;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettingsManager;
import com.sollario.android.reader.framework.xml.appsettings.PS_PublicationSettings;
import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler.AtexObject;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.pushsdk.Interfaces;
import com.sollario.pushsdk.PushSDK;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.managers.PS_SubscriptionManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Application base of the reader apps: holds the app settings, the loaded edition list of the
 * selected publication and the subscription manager, and opens editions once access is granted.
 * The app supplies its archive tab, billing key and access-denied handling.
 */
public abstract class PS_Application extends Application {

	private static final String TAG = "PS_Application";
	/**
	 * The GUID is appended to this URL as given, without encoding.
	 */
	private static final String EDITIONS_URL = "http://mobile.reader.example/get_android_editions.aspx?pguid=";
	/**
	 * Name of the preferences file that holds the Atex impression counts.
	 */
	private static final String ATEX_PREFS = "atex_served";
	
	public PS_AppSettingsManager appSettingsManager;
	public boolean isTab = false;
	/**
	 * Index into the app settings' publications.
	 */
	public int selectedPublication = 0;
	public String DEVICE_ID;
	public String PACKAGE_NAME;
	
	private PS_Publication publication;
	private PS_SubscriptionManager subscriptionManager;
	private PS_ImageManager imageManager = new PS_ImageManager();
	
	@Override
	public void onCreate() {
		super.onCreate();
		PACKAGE_NAME = getPackageName();
		// Also included in the feedback email body.
		DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Screen size classes are ordered, so >= LARGE covers both large and xlarge screens as
		// tablets.
		isTab = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		appSettingsManager = new PS_AppSettingsManager(this);
	}
	
	public abstract PS_TabInfo getArchiveTabInfo();
	
	protected abstract String getPublicKey();
	
	/**
	 * Called when the subscription manager refuses an edition (date as given in the edition list).
	 */
	public abstract void accessDenied(Context context, String pguid, String eguid, String date);
	
	public PS_AppSettingsManager getAppSettingsManager() {
		return appSettingsManager;
	}
	
	/**
	 * The publication (with its editions) last loaded for selectedPublication; null until loaded.
	 */
	public PS_Publication getSelectedPublication() {
		return publication;
	}
	
	public void setSelectedPublication(PS_Publication publication) {
		this.publication = publication;
	}
	
	public PS_SubscriptionManager getSubscriptionManager() {
		return subscriptionManager;
	}
	
	/**
	 * Creates the subscription manager for the given activity unless the settings turn payments
	 * off, and starts its verification. An earlier manager is destroyed first.
	 */
	public void setUpSubscriptionManager(Activity activity, PS_Misc.SubscriptionsVerifiedListener listener) {
		// Released first, so at most one manager exists. With payments off none is left, and
		// launchEdition then grants access itself.
		releaseSubscriptionManager();
		// The comparison ignores case; only the value "no" turns payments off.
		if(appSettingsManager.getAppSettings().usesPayments.equalsIgnoreCase("no"))
			return;
		ArrayList<String> pubGuids = new ArrayList<String>();
		for(PS_PublicationSettings pub : appSettingsManager.getAppSettings().publications)
			pubGuids.add(pub.GUID);
		// The store argument is 1 on Amazon devices and 0 on all others.
		subscriptionManager = new PS_SubscriptionManager(activity, isAmazon() ? 1 : 0, getPublicKey(), pubGuids);
		subscriptionManager.setUp(listener);
	}
	
	public void releaseSubscriptionManager() {
		if(subscriptionManager != null){
			subscriptionManager.destroy();
			subscriptionManager = null;
		}
	}
	
	/**
	 * Opens the edition in the reader if the subscription manager grants access. Without a manager
	 * access is granted only when the settings turn payments off.
	 */
	public void launchEdition(final Activity activity, final PS_Edition edition) {
		final String pguid = edition.pubguid;
		final String eguid = edition.editionguid;
		PS_Misc.GetAccessListener listener = new PS_Misc.GetAccessListener() {
			@Override
			public void onAccessGranted() {
				// The listener may be called from another thread, so both outcomes are posted to
				// the activity's UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(activity, PS_ReaderModule.class);
						intent.putExtra("pubGUID", pguid);
						intent.putExtra("editionGUID", eguid);
						activity.startActivity(intent);
					}
				});
			}
			
			@Override
			public void onAccessDenied() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						accessDenied(activity, pguid, eguid, edition.date);
					}
				});
			}
		};
		
		// With no manager, access depends only on the payments setting: "no" opens the edition,
		// anything else is refused.
		if(subscriptionManager != null)
			subscriptionManager.requestPermission(pguid, eguid, listener);
		else if(appSettingsManager.getAppSettings().usesPayments.equalsIgnoreCase("no"))
			listener.onAccessGranted();
		else
			listener.onAccessDenied();
	}
	
	public String getEditionListURL(String pubGuid) {
		return EDITIONS_URL + pubGuid;
	}
	
	public boolean isNetworkAvailable() {
		return PS_HttpUtils.isNetworkAvailable(this);
	}
	
	public void showWebDialog(Context ctx, String url, String title) {
		Dialog dialog = new Dialog(ctx);
		// A null or empty title removes the title bar. requestWindowFeature must come before
		// setContentView.
		if(title == null || title.length() == 0)
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			dialog.setTitle(title);
		WebView webView = new WebView(ctx);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links inside the page open in the dialog too
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		dialog.setContentView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// Set after show() so the dialog's default window size does not replace the full-screen
		// size.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	public boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}
	
	public boolean isGoogle() {
		return !isAmazon();
	}
	
	/**
	 * Deletes the contents of the app's files, cache, databases and shared preferences folders.
	 */
	public void clearData(Context ctx) {
		// The parent of the files folder is the app's data folder.
		File dataDir = ctx.getFilesDir().getParentFile();
		// Only the contents are deleted; the four folders themselves remain.
		String[] dirs = { "files", "cache", "databases", "shared_prefs" };
		for(String dir : dirs){
			File[] files = new File(dataDir, dir).listFiles();
			if(files != null){
				for(File file : files)
					delete(file);
			}
		}
	}
	
	private static void delete(File file) {
		File[] children = file.listFiles();
		if(children != null){
			for(File child : children)
				delete(child);
		}
		// Children go first, since File.delete fails on a non-empty folder. For a plain file,
		// listFiles returns null and the recursion stops.
		file.delete();
	}
	
	private String pushSystem() {
		return isAmazon() ? PushSDK.AMAZON : "android";
	}
	
	public void registerForPush(Context ctx, Interfaces.SuccessListener listener) {
		PushSDK.registerDevice(ctx, pushSystem(), listener);
	}
	
	public void unregisterPush(Context ctx, Interfaces.SuccessListener listener) {
		PushSDK.unregisterDevice(ctx, pushSystem(), listener);
	}
	
	/**
	 * Black or white, whichever reads on the settings' background colour.
	 */
	public int getTextColor() {
		try{
			int bg = Color.parseColor("#" + appSettingsManager.getAppSettings().bgColour);
			// The weights are 0.299, 0.587 and 0.114, scaled by 1000 to stay in integers. For
			// example, bgColour "336699" gives (51*299 + 102*587 + 153*114) / 1000 = 92, which is
			// below 128, so the text is white.
			int luminance = (Color.red(bg) * 299 + Color.green(bg) * 587 + Color.blue(bg) * 114) / 1000;
			return luminance < 128 ? Color.WHITE : Color.BLACK;
		} catch(Exception ex){
			// An unparsable colour gives black text.
			return Color.BLACK;
		}
	}
	
	public String getFeedbackEmailSubject() {
		return getString(R.string.app_name) + " Feedback";
	}
	
	/**
	 * HTML body with the diagnostics support needs.
	 */
	public String getFeedbackEmailBody() {
		// Stays empty if the package info lookup fails.
		String version = "";
		try{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return "<br/><br/>" + getString(R.string.app_name) + " " + version
				+ "<br/>Device: " + Build.MANUFACTURER + " " + Build.MODEL
				+ "<br/>Android: " + Build.VERSION.RELEASE
				+ "<br/>Device ID: " + DEVICE_ID;
	}
	
	public PS_ImageManager getImageManager() {
		return imageManager;
	}
	
	public static class PS_ImageManager {
		public void loadImage(ImageView imageView, String url) {
			UrlImageViewHelper.setUrlDrawable(imageView, url);
		}
	}
	
	/**
	 * Records that an Atex object was shown: counts its impressions in the "atex_served"
	 * preferences, keyed by the object's link.
	 */
	public void atexObjectServed(Context ctx, AtexObject obj) {
		// Counts are keyed by obj.toString(), so objects with equal strings share one count.
		String key = obj.toString();
		SharedPreferences prefs = ctx.getSharedPreferences(ATEX_PREFS, Context.MODE_PRIVATE);
		// Locked on the application so two threads in this process cannot lose an increment.
		// commit() writes before returning.
		synchronized(this){
			prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit();
		}
		Log.i(TAG, "Atex object served: " + obj.type + " " + key);
	}
	
	/**
	 * Opens a tapped Atex object: a video in the device's player, a link or gallery in the web
	 * dialog.
	 */
	public void doAtexAction(Context ctx, AtexObject obj) {
		// An object without a URL does nothing when tapped.
		if(obj.url == null || obj.url.length() == 0)
			return;
		// Only the exact type "OVIDEO" goes to the device's player; every other type opens in the
		// web dialog.
		if(obj.type.equals("OVIDEO"))
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(obj.url)));
		else
			showWebDialog(ctx, obj.url, "");
	}
}
