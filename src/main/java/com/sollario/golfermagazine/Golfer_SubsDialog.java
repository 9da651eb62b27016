/*
 * Extends the framework subscription dialog. It hides the FAQ button when the show_faq_button
 * boolean resource is false. faqClick opens the configured FAQ location in a web dialog with an
 * empty title.
 */
package com.sollario.golfermagazine;

import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.sollario.android.reader.framework.activities.tabs.subs.dialogs.PS_SubscriptionDialog;
import com.sollario.droid.vistahub.R;

public class Golfer_SubsDialog extends PS_SubscriptionDialog{
	
	@Override
	protected void setUpCustomLogin(boolean useInfoBox) {
		super.setUpCustomLogin(useInfoBox);

		Button faqButton = (Button)findViewById(R.id.ps_sollario_faq_button);
		
		if(!getResources().getBoolean(R.bool.show_faq_button)) {
			faqButton.setVisibility(View.GONE);
		}
		
		
		
	}
	
	public void faqClick(View v) {
		mApplication.showWebDialog(this, Uri.parse(appSettings.faqlocation).toString(), "");
	}

}
