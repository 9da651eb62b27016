/*
 * Builds the settings screen as a module view. init inflates the settings layout, optionally
 * recolours its text, and wires each row to an action: push toggling, logout, subscription
 * management, clearing data, feedback, and web pages for terms, privacy and FAQ. Row visibility
 * follows login, subscription and push state; init sets it once and onResume rechecks the login
 * and subscription rows. Feedback either opens an email directly or, when a diagnostic log exists,
 * uploads the log on a worker thread. The worker posts back through a Handler to open an email
 * carrying the returned report ID and location.
 */
package com.sollario.android.reader.framework.activities.tabs.settings.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.picker.PS_Picker;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Module;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.pushsdk.Interfaces;
import com.sollario.pushsdk.PushSDK;
import com.sollario.subscriptionsdk.TXLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PS_SettingsModule extends PS_Module {

	/**
	 * Supplies settings, subscription, push, colour and data-clearing services to every click
	 * handler; it is set by the constructor and cleared in onDestroy.
	 */
	protected PS_Application application;
	protected Context context;
	/**
	 * Loaded in init; it provides the push flag, the feedback address and the three page locations
	 * opened by the web rows.
	 */
	protected PS_AppSettings appSettings;
	
	/**
	 * The inflated settings layout; changeBackgroundColor and changeFont do nothing while it is
	 * still null.
	 */
	private ViewGroup root;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		application = null;
	}
	
	/**
	 * Sums the cache directory recursively through dirSize and formats the total in 1024-based
	 * units, truncating by integer division. For example, 1023 bytes gives "1023B" and 1,572,864
	 * bytes gives "1MB". Any exception leaves the "0B" default.
	 */
	public static String getCacheSize(Context context){
		String cacheSize = "0B";
		try{
			File dir = context.getCacheDir();
			long size = dirSize(dir);
			if(size < 1024){
				cacheSize = Long.toString(size) + "B";
			} else if(size < 1048576){
				cacheSize = Long.toString(size / 1024) + "KB";
			} else if(size < 1073741824){
				cacheSize = Long.toString(size / 1024 / 1024) + "MB";
			} else {
				cacheSize = Long.toString(size / 1024 / 1024 / 1024) + "GB";
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		
		return cacheSize;
	}
	
	/**
	 * Rewrites the clear-data row's description with the current cache size in parentheses,
	 * skipping quietly if the layout has no such view.
	 */
	public void updateCacheSize(){
		try{
			TextView cacheText = (TextView)findViewById(R.id.settings_storage_button_desc);
			if(cacheText != null){
				cacheText.setText(getResources().getString(R.string.str_clear_all_application_data) + " (" + PS_SettingsModule.getCacheSize(context) + ")");
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The fields must be stored before init runs, because init reads both application and context.
	 */
	public PS_SettingsModule(Context context, PS_Application replicApplication){
		super(context);
		application = replicApplication;
		this.context = context;
		
		this.init();
	}
	
	public void init(){
		this.init(false);
	}
	
	/**
	 * Passing true keeps the layout's own text colours; false paints every TextView with the
	 * application text colour. Each row is looked up after root is attached, so findViewById on
	 * this module can reach it.
	 */
	public void init(boolean useXMLTextColours){		
		appSettings = application.getAppSettingsManager().getAppSettings();
		root = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.ps_settings, this, false);
		
		addView(root);
		
		if(!useXMLTextColours){
			//Set all TextViews to the right colour
			recurse(root);
		}
		
		// The same view variable is reused for each row in turn, and the visibility checks receive
		// whichever row it currently holds.
		View view = findViewById(R.id.settings_push_button);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Dialog accountDialog = showPushDialog();
				accountDialog.setCancelable(true);
				accountDialog.setCanceledOnTouchOutside(true);
				accountDialog.show();
			}
			});
		
		// The comparison ignores case, so "No" or "NO" also hide the push row; any other value
		// shows it with a title reflecting the current registration.
		if(this.appSettings.usePush.equalsIgnoreCase("no")){
			view.setVisibility(View.GONE);
		} else {
			setPushButtonText();
		}
		
		view = findViewById(R.id.settings_logout_button);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getResources().getString(R.string.str_confirm_logout))
				.setPositiveButton(getResources().getString(R.string.str_yes), logoutListener)
				.setNegativeButton(getResources().getString(R.string.str_no), logoutListener).show();
			}
			});
		
		// The logout row is shown only when a subscription manager exists and reports a logged-in
		// user.
		checkLoginState(view);

		view = findViewById(R.id.settings_subs_button);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Without a subscription manager the click does nothing. Apps with single
				// purchases open the picker when online and show a toast when offline; other apps
				// get the caution dialog that leads to the store listing.
				if(application.getSubscriptionManager() != null){
					if(application.getSubscriptionManager().doesAppHaveSinglePurchases()){
						if(PS_HttpUtils.isNetworkAvailable(context)){
							// Copies the purchased editions into a String array, the form the
							// picker intent extra carries.
							ArrayList<String> array = new ArrayList<String>(application.getSubscriptionManager().getPurchasedEditions());
							
							String[] strings = new String[array.size()];
							for(int i = 0; i < array.size(); i++){
								strings[i] = array.get(i);
							}
								
							// Mode 2 and the request code must match what the picker and the
							// hosting activity's onActivityResult expect.
							Intent intent = new Intent(context, getPickerClass());
							intent.putExtra("mode", 2);
							intent.putExtra("strings", strings);
							((Activity)context).startActivityForResult(intent, PS_TabHostActivity.PICKER_REQUEST);
						} else {
							try{
								Toast.makeText(context, context.getString(R.string.str_no_network_available), Toast.LENGTH_SHORT).show();
							} catch(Exception ex){
								ex.printStackTrace();
							}
						}
					} else {
						Dialog accountDialog = showAccountDialog();
						accountDialog.setCancelable(true);
						accountDialog.setCanceledOnTouchOutside(true);
						accountDialog.show();
					}
				}
			}
			});
		
		// Row visibility is decided here from the purchase setup, and onResume repeats it once
		// purchases are verified.
		checkSubsState(view);

		view = findViewById(R.id.settings_storage_button);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getResources().getString(R.string.str_are_you_sure_application_data))
				.setPositiveButton(getResources().getString(R.string.str_yes), dialogClickListener)
				.setNegativeButton(getResources().getString(R.string.str_no), dialogClickListener).show();
			}
			});
		
		view = findViewById(R.id.settings_feedback_button);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
			});

		view = findViewById(R.id.settings_terms_button);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				application.showWebDialog(context, Uri.parse(appSettings.aboutlocation).toString(), "");
			}
			});

		view = findViewById(R.id.settings_privacy_button);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				application.showWebDialog(context, Uri.parse(appSettings.privacylocation).toString(), "");
			}
			});

		view = findViewById(R.id.settings_faq_button);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				application.showWebDialog(context, Uri.parse(appSettings.faqlocation).toString(), "");
			}
			});
		
		// Measured last, after root is attached, so the description view can be found.
		updateCacheSize();
	}
	
	/**
	 * Subclasses may override this to launch a different picker activity with the same mode and
	 * extras.
	 */
	protected Class<?> getPickerClass(){
		return PS_Picker.class;
	}

	/**
	 * Serves both buttons of the logout confirmation; only the positive button acts, logging out,
	 * toasting and hiding the logout row.
	 */
	DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            application.getSubscriptionManager().getLoginManager().logout();
				Toast.makeText(context, getResources().getString(R.string.str_logged_out), Toast.LENGTH_SHORT).show();
	            
	            findViewById(R.id.settings_logout_button).setVisibility(View.GONE);
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            break;
	        }
	    }
	};
	
	/**
	 * On confirmation this clears application data and then writes "(0B)" directly instead of
	 * measuring the cache again.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
	        	application.clearData(context);
	        	
	        	TextView cacheText = (TextView)findViewById(R.id.settings_storage_button_desc);
	        	cacheText.setText(getResources().getString(R.string.str_clear_all_application_data) + " (0B)");
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};
	
	/**
	 * The positive button toggles registration: a registered device is unregistered, otherwise the
	 * device is registered. Either success callback refreshes the row title, and the negative
	 * button matches no case, so it does nothing.
	 */
	DialogInterface.OnClickListener pushClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	if(PushSDK.isDeviceRegistered(context))
	        		application.unregisterPush(context, 
	        				new Interfaces.SuccessListener() {
	        					@Override
	        					public void success() {
	        						setPushButtonText();
	        					}
	        				});					
	        	else
	        		application.registerForPush(context, 
	        				new Interfaces.SuccessListener() {
	        					@Override
	        					public void success() {
	        						setPushButtonText();
	        					}
	        				});					
	            break;
	        }
	    }
	};
	
	/**
	 * The message reflects the registration state when the dialog is built, and both buttons share
	 * pushClickListener. The caller sets cancel behaviour before showing it.
	 */
	protected Dialog showPushDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.str_push));
		if(PushSDK.isDeviceRegistered(context))
			builder.setMessage(context.getString(R.string.str_push_enabled));
		else
			builder.setMessage(context.getString(R.string.str_push_disabled));			
		// Add the buttons
		builder.setPositiveButton("Yes", pushClickListener)
		.setNegativeButton("No", pushClickListener);
		return builder.create();
	}
	
	/**
	 * Queries registration on each call, so it must run again after any change; the push success
	 * callbacks do this.
	 */
	private void setPushButtonText() {
		TextView tv = (TextView) findViewById(R.id.settings_push_button_title);
		if(PushSDK.isDeviceRegistered(context))
			tv.setText(context.getString(R.string.str_push)+" - Enabled");
		else
			tv.setText(context.getString(R.string.str_push)+" - Disabled");			
	}	
	
	/**
	 * "Continue" opens a market: URI built from this app's package name; "Cancel" only dismisses.
	 */
	protected Dialog showAccountDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Caution");
		builder.setMessage("Cancelling your subscription during a free trial will end the subscription immediately. Continue to Google Play?");

		// Add the buttons
		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				final String appPackageName = context.getApplicationContext().getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + appPackageName));
				context.startActivity(intent);

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}
	
	/**
	 * A null view falls back to looking up the logout row, which lets onResume pass null.
	 */
	private void checkLoginState(View view){
        if(view == null){
            view = findViewById(R.id.settings_logout_button);
        }
        
		if(application.getSubscriptionManager() != null){
			if(!application.getSubscriptionManager().getLoginManager().isLoggedIn()){
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		} else {
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * onResume repeats this check, as the products and purchases are known only once verified.
	 */
	private void checkSubsState(View view){
		// On the isGoogle path the row shows if the app uses subscriptions or single purchases;
		// otherwise only single purchases count. Without a manager the row is hidden.
		if(application.getSubscriptionManager() != null){
			if(application.isGoogle()){
				if(!application.getSubscriptionManager().doesAppUseSubscription() && !application.getSubscriptionManager().doesAppHaveSinglePurchases()){
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if(application.getSubscriptionManager().doesAppHaveSinglePurchases()){
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		} else {
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * An existing diagnostic log is uploaded first, which needs the network; with no log the email
	 * opens at once without a report.
	 */
	private void sendFeedback(){
		if(TXLogger.logExists(context)){
			if(application.isNetworkAvailable())
				uploadDiagnosticsReport(TXLogger.getFile(context));
			else
				Toast.makeText(context, application.getString(R.string.str_no_network_available), Toast.LENGTH_SHORT).show();
		} else {
			sendEmail();
		}
	}
	
	private void sendEmail(){
		sendEmail(0, null);
	}
	
	/**
	 * The body is assembled as HTML and flattened to plain text by Html.fromHtml. A reportID of 0
	 * or less and a null location are each left out. Any exception, for instance when no activity
	 * handles the send intent, shows the no-email-client toast.
	 */
	private void sendEmail(int reportID, String reportLocation){
		try{
			String emailAddress = appSettings.ContactDeveloperEmail;
	    	String[] aEmailList = { emailAddress };
	        String subject = application.getFeedbackEmailSubject();
	        String body = application.getFeedbackEmailBody();
	        
	        if(reportID > 0)
	        	body += "<br/>" + "Diagnostic Report ID: " + reportID;
	        
	        if(reportLocation != null)
	        	body += "<br/>" + "Diagnostic Report Location: <a href=\"" + reportLocation + "\">" + reportLocation + "</a>";
	        
	        body = Html.fromHtml(body).toString();
	
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("application/octet-stream");
	        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        intent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
	        intent.putExtra(Intent.EXTRA_TEXT, body);
	
	        context.startActivity(intent);
		} catch(Exception ex){
			ex.printStackTrace();
			Toast.makeText(context, application.getString(R.string.str_no_email_client_found), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The progress dialog is shown on the calling thread, and the Handler is bound to that
	 * thread's looper, so every posted toast, email and dismissal runs there rather than on the
	 * worker.
	 */
	private void uploadDiagnosticsReport(File file){
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage(application.getString(R.string.str_loading));
		progress.show();
		
		final Handler handler = new Handler();
		// Toasts must be shown from the UI thread, so the worker's failure paths post this.
		final Runnable showError = new Runnable(){
			@Override
			public void run() {
				Toast.makeText(context, application.getString(R.string.str_error), Toast.LENGTH_SHORT).show();
			}};
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Opens and immediately closes the log file to probe that it can be read; an IO
				// failure posts the error toast.
				FileInputStream fileInputStream = null;
				try{
				    fileInputStream = new FileInputStream(file);
				} catch(FileNotFoundException fNFE){
				    fNFE.printStackTrace();
				}

				try{
				    fileInputStream.available();
				    fileInputStream.close();
				} catch(IOException ioX){
					ioX.printStackTrace();
					handler.post(showError);
				}
				
				HttpClient httpclient = new DefaultHttpClient();
			    httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

			    // The multipart form carries three parts: udid, bundle_id and the log file under
			    // "log".
			    HttpPost httppost = new HttpPost(POSTURL);
			    MultipartEntity mpEntity = new MultipartEntity();
			    try{
			    	mpEntity.addPart("udid", new StringBody(application.DEVICE_ID));
			    	mpEntity.addPart("bundle_id", new StringBody(application.PACKAGE_NAME));
			    	// The extension is the text after the last dot; for "tx.log" it is "log". A
			    	// name without a dot yields the whole name, and the MIME lookup may then
			    	// return null.
			    	String[] filenameArray = file.getName().split("\\.");
			        String extension = filenameArray[filenameArray.length-1];
			        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			 		ContentBody cbFile = new FileBody(file, mimeType);
			    	mpEntity.addPart("log", cbFile);
			    } catch(UnsupportedEncodingException uee){
			    	uee.printStackTrace();
			    	handler.post(showError);
			    }
			    httppost.setEntity(mpEntity);
			    System.out.println("executing request " + httppost.getRequestLine());
			    HttpResponse response = null;
			    try {
			    	// Any exception while executing leaves response null, which the next check
			    	// handles.
			    	response = httpclient.execute(httppost);
			    } catch(Exception ex) {
			    	handler.post(showError);
			    }
			    
			    // With no response, the worker shuts the client down and dismisses the progress
			    // dialog without sending any email.
			    if (response == null) {
			    	httpclient.getConnectionManager().shutdown();
			    	handler.post(new Runnable(){
						@Override
						public void run() {
							progress.dismiss();
						}});
			    	return;
			    }
			    
			    HttpEntity resEntity = response.getEntity();

			    System.out.println(response.getStatusLine());
			    if (resEntity != null) {
			        try {
			            // The body is read as a string and parsed as JSON. A missing report_id
			            // becomes 0 through optInt, and sendEmail then omits the ID line.
			            String responseStr = EntityUtils.toString(resEntity);
			            resEntity.consumeContent();
			            
			            JSONObject jObj = new JSONObject(responseStr);
			            final int report_id = jObj.optInt("report_id");
			            // Without reportLocation the location stays null and sendEmail leaves
			            // its line out.
			            final String reportLocation = jObj.optString("reportLocation", null);
			            
			            // The email is started from the UI thread through the handler.
			            handler.post(new Runnable(){
							@Override
							public void run() {
								sendEmail(report_id, reportLocation);
							}
			            });
			            
			        } catch(ParseException pe) {
			            pe.printStackTrace();
			            handler.post(showError);
			        } catch(IOException ioe) {
			            ioe.printStackTrace();
			            handler.post(showError);
			        } catch(JSONException e){
			        	e.printStackTrace();
			        	handler.post(showError);
			        }
			    }           
		
			    // The dismissal is posted after the email runnable, so the handler's queue order
			    // runs it afterwards.
			    httpclient.getConnectionManager().shutdown();
			    
			    handler.post(new Runnable(){
					@Override
					public void run() {
						progress.dismiss();
					}});
			}
		}).start();
	}
	
	/**
	 * Walks the tree depth-first. TextView subclasses are recoloured and not descended into, while
	 * other ViewGroups are recursed.
	 */
	private void recurse(ViewGroup view){
		for(int i = 0; i < view.getChildCount(); i++){
			View child = view.getChildAt(i);
			if(child instanceof TextView){
				((TextView)child).setTextColor(application.getTextColor());
			} else if(child instanceof ViewGroup){
				recurse((ViewGroup)child);
			}
		}
	}
	
	/**
	 * Recursively sums file lengths; a missing directory counts as 0.
	 */
	protected static long dirSize(File dir) {
	    if (dir.exists()) {
	        long res = 0;
	        File[] files = dir.listFiles();
	        for (int i = 0; i < files.length; i++) {
	            if (files[i].isDirectory()) {
	                res += dirSize(files[i]);
	            } else {
	                res += files[i].length();
	            }
	        }
	        return res;
	    }
	    return 0;
	}

	/**
	 * Endpoint that uploadDiagnosticsReport posts to; it is public and non-final, so other code
	 * can replace it before an upload.
	 */
	public static String POSTURL = "https://mobileapi.readerapi.example/api/google/report";

	@Override
	public void onResume() {
		super.onResume();
		checkLoginState(null);
		checkSubsState(findViewById(R.id.settings_subs_button));
	}

	/**
	 * Colours only the inner main container, and does nothing before init or if that container is
	 * absent.
	 */
	public void changeBackgroundColor(int colour){
		if(root != null) {
			ViewGroup con = (ViewGroup) root.findViewById(R.id.ps_settings_maincon);
			if(con != null){
				con.setBackgroundColor(colour);
			}
		}
	}

	/**
	 * Works on the grouping passed in, not on root; root only gates the call until init has run.
	 * ViewGroups are checked before TextView, and each leaf TextView gets both the colour and the
	 * typeface.
	 */
	public void changeFont(ViewGroup grouping, Typeface typeface, int color) {
		if(root != null) {
			int children = grouping.getChildCount();
			for (int i = 0; i < children; i++) {
				View child = grouping.getChildAt(i);

				if (child instanceof ViewGroup) {
					changeFont((ViewGroup) child, typeface, color);
				} else if (child instanceof TextView) {
					((TextView) child).setTextColor(color);
					((TextView) child).setTypeface(typeface);
				}
			}
		}
	}
}
