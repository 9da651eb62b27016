/*
 * Supplies the app-specific parts the PS_Application framework asks for: the archive tab's
 * description, the key constant returned by getPublicKey, and what to show when access is denied.
 */
package com.sollario.golfermagazine;

import android.content.Context;
import android.content.Intent;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_TabInfo;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.droid.vistahub.R;

public class Golfer_Application extends PS_Application {
	
	@Override
	public PS_TabInfo getArchiveTabInfo() {
		PS_AppSettings settings = appSettingsManager.getAppSettings();
		PS_TabInfo tabInfo = new PS_TabInfo();
		tabInfo.TAG = PS_TabHostActivity.ARCHIVE_TAB;
		tabInfo.label = settings.namearchive;
		tabInfo.icon = R.drawable.archive_tab_icon_selector;
		tabInfo.c = Golfer_Archive.class;
		tabInfo.showHeader = true;
		return tabInfo;
	}
	
	@Override
	protected String getPublicKey() {
		return Golfer_PublicKey.GOOGLE_PUBLIC_KEY;
	}
	
	@Override
	public void accessDenied(Context context, String pguid, String eguid, String date) {
		// With a null context nothing happens; otherwise Golfer_SubsDialog starts with the three
		// values passed as extras under "pguid", "eguid" and "date".
		if(context != null){
			Intent intent = new Intent(context, Golfer_SubsDialog.class);
			intent.putExtra("pguid", pguid);
			intent.putExtra("eguid", eguid);
			intent.putExtra("date", date);
			context.startActivity(intent);
		}
	}
}
