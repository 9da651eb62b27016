/*
 * Starts the subscription check and the edition-list download in onCreate, then builds the tabs in
 * setUpTabs only once a list with editions has been parsed. A failed download leads to a dialog
 * whose retry runs downloadEditionList again. settingsModule stays null until the tabs exist, so
 * onResume, onDestroy and the verification callback all check it. onActivityResult opens the
 * edition that the picker returns under PICKER_REQUEST.
 */
package com.sollario.android.reader.framework.activities.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.picker.PS_Picker;
import com.sollario.android.reader.framework.activities.tabs.settings.module.PS_SettingsModule;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_TabInfo;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.subscriptionsdk.PS_Misc;

/**
 * Launcher: loads the app settings, sets up the subscription manager, downloads the edition list
 * of the selected publication and then shows the Archive and Settings tabs.
 */
public class PS_TabHostActivity extends TabActivity {

	/**
	 * showHeader compares tab ids with this value, so the header appears only when
	 * archiveTabInfo.TAG is also "archive".
	 */
	public static final String ARCHIVE_TAB = "archive";
	private static final String SETTINGS_TAB = "settings";
	/**
	 * Request code the settings' picker must be started with; onActivityResult ignores results
	 * with any other code.
	 */
	public static final int PICKER_REQUEST = 1986;
	
	protected PS_Application application;
	protected PS_AppSettings appSettings;
	protected PS_SettingsModule settingsModule;
	private PS_TabInfo archiveTabInfo;
	/**
	 * Stops showLoadError from stacking dialogs when one try reports more than one failure; each
	 * new try resets it.
	 */
	private boolean errorShown = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ps_tabhost);
		
		application = (PS_Application) getApplication();
		appSettings = application.getAppSettingsManager().getAppSettings();
		
		application.setUpSubscriptionManager(this, new PS_Misc.SubscriptionsVerifiedListener() {
			@Override
			public void onSubscriptionsVerified() {
				// The verification callback may arrive off the UI thread, and settingsModule is a
				// view, so the refresh is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A restored login shows in the settings (log out button)
						if(settingsModule != null)
							settingsModule.onResume();
					}
				});
			}
		});
		
		downloadEditionList();
	}
	
	private void downloadEditionList() {
		errorShown = false;
		// A negative index is clamped to the first publication; for example -1 becomes 0.
		if(application.selectedPublication < 0)
			application.selectedPublication = 0;
		final String pubGuid = appSettings.publications.get(application.selectedPublication).GUID;
		
		new PS_HttpRetrieverV2(this, application.getEditionListURL(pubGuid), true, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
			@Override
			public void finished(String result) {
				PS_Publication publication = null;
				if(result != null)
					publication = new PS_XmlParser().parsePublicationListResponse(result, pubGuid, false);
				// A null response, a parse failure or a feed without an editions list all end
				// here, and the tabs are never built.
				if(publication == null || publication.editions == null){
					showLoadError();
					return;
				}
				// Stored on the application so that onActivityResult and the tabs can find the
				// loaded editions.
				application.setSelectedPublication(publication);
				setUpTabs();
			}
			
			@Override
			public void failed(DownloaderException ex) {
				// Offline with a cached list, finished() follows with the cached copy
				if(ex.error() != DownloaderException.ERROR.NO_NETWORK_WITHCACHE)
					showLoadError();
			}
			
			@Override
			public void cancelled() {
			}
		}).execute();
	}
	
	/**
	 * Offers a retry; a download may report more than one failure, so it is shown once per try.
	 */
	private void showLoadError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips a second dialog within the same try, and any dialog once the activity is
				// finishing.
				if(errorShown || isFinishing())
					return;
				errorShown = true;
				// The progress bar is hidden while the dialog is up and shown again by the retry.
				findViewById(R.id.ps_tabhost_progress).setVisibility(View.GONE);
				new AlertDialog.Builder(PS_TabHostActivity.this)
				.setTitle(getString(R.string.str_error))
				.setMessage(getString(R.string.core_editions_failed))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.core_retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						findViewById(R.id.ps_tabhost_progress).setVisibility(View.VISIBLE);
						downloadEditionList();
					}
				}).show();
			}
		});
	}
	
	protected void setUpTabs() {
		// The download callback can arrive after the activity has started finishing, when adding
		// tabs would be pointless.
		if(isFinishing())
			return;
		findViewById(R.id.ps_tabhost_progress).setVisibility(View.GONE);
		TabHost tabHost = getTabHost();
		
		archiveTabInfo = application.getArchiveTabInfo();
		tabHost.addTab(tabHost.newTabSpec(archiveTabInfo.TAG)
				.setIndicator(archiveTabInfo.label, getResources().getDrawable(archiveTabInfo.icon))
				.setContent(new Intent(this, archiveTabInfo.c)));
		
		// From here on, onResume, onDestroy and the verification callback reach the module.
		settingsModule = new PS_SettingsModule(this, application);
		// The settings' text colour (application.getTextColor()) is chosen for this background
		settingsModule.changeBackgroundColor(Color.parseColor("#" + appSettings.bgColour));
		tabHost.addTab(tabHost.newTabSpec(SETTINGS_TAB)
				.setIndicator(appSettings.namesettings)
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						// The factory always returns this one module instance, so its state
						// survives switching tabs.
						return settingsModule;
					}
				}));
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showHeader(tabId);
			}
		});
		// The change listener does not fire for the tab already selected, so the header is set
		// once explicitly.
		showHeader(tabHost.getCurrentTabTag());
	}
	
	private void showHeader(String tabId) {
		TextView header = (TextView) findViewById(R.id.ps_tabhost_header);
		// archiveTabInfo is set before either call site, so it is never null here.
		if(ARCHIVE_TAB.equals(tabId) && archiveTabInfo.showHeader){
			header.setText(getString(R.string.app_name));
			header.setVisibility(View.VISIBLE);
		} else {
			header.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(settingsModule != null)
			settingsModule.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if(settingsModule != null)
			settingsModule.onDestroy();
		// Ends the manager that onCreate set up; launchEdition denies access afterwards unless
		// payments are turned off.
		application.releaseSubscriptionManager();
		super.onDestroy();
	}
	
	/**
	 * The settings' picker returns a purchased edition's GUID, which is then opened.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == PICKER_REQUEST && resultCode == Activity.RESULT_OK && data != null){
			String eguid = data.getStringExtra(PS_Picker.PICKED);
			PS_Publication publication = application.getSelectedPublication();
			if(eguid == null || publication == null)
				return;
			PS_Edition picked = null;
			// When several editions share the GUID, the last one in the list is used.
			for(PS_Edition edition : publication.editions){
				if(eguid.equals(edition.editionguid))
					picked = edition;
			}
			if(picked == null){
				// An edition no longer in the list is opened by its GUIDs alone
				picked = new PS_Edition();
				picked.editionguid = eguid;
				picked.pubguid = publication.guid;
			}
			// Opens the reader only if access is granted; otherwise accessDenied runs with the
			// edition's date.
			application.launchEdition(this, picked);
		}
	}
}
