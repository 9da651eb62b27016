/*
 * Shows a floating picker that loads subscription products from the application's subscription
 * manager and offers one price button for a monthly product and one for an annual product.
 * onCreate sets up the window and shows a blocking spinner. A non-empty product list is handed to
 * doStart, which inflates the layout; a failure or an empty list shows an error alert and
 * finishes. Tapping a button sends the product id from the button's tag, together with the
 * publication guid from the launching intent, to requestSubscriptionPurchase. Billing results
 * return through onActivityResult to the purchase helper, and a touch outside the window closes
 * it.
 */
package com.sollario.android.reader.framework.activities.tabs.subs.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;

public class PS_GooglePurchaseDialog extends Activity {

	private PS_Application mApplication;
    /**
     * Publication guid from the "pubGuid" extra, the key PS_SubscriptionDialog.purchaseGoogle
     * fills; it stays null when the intent carries no extras.
     */
    private String pubGuid;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (PS_Application) getApplication();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pubGuid = getIntent().getStringExtra("pubGuid");
        }
		
		// Must run before any content is set; here setContentView is deferred to doStart, after
		// the products arrive.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Let touches outside the dialog pass through and be reported to this activity
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// Together with FLAG_NOT_TOUCH_MODAL, this makes touches outside the window arrive in
		// onTouchEvent as ACTION_OUTSIDE, which closes the activity.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		// Tablets get a window sized to its content; phones are locked to portrait and take the
		// full width.
		if (mApplication.isTab) 
		{
			this.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		} 
		else 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
		
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
		// Non-cancelable so the product request cannot be abandoned halfway; every listener path
		// and the offline branch dismiss it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		
        if (mApplication.isNetworkAvailable()) 
        {
        	mApplication.getSubscriptionManager().getProducts(new PS_Misc.GetProductsListener()
			{
				@Override
				public void onSuccess(ArrayList<PS_SubscriptionProduct> products)
				{
					progressDialog.dismiss();
					// An empty list counts as a failure; both title and message use the same error
					// string.
					if (products.size() > 0) 
					{
						doStart(products);
					}
					else
					{
						showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_error));
						finish();
					}
				}

				@Override
				public void onFail()
				{
					progressDialog.dismiss();
					showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_error));
					finish();
				}
			});
        } 
        else 
        {	
        	// Unlike the failure paths in the listener, this branch shows the alert without
        	// finishing the activity.
        	progressDialog.dismiss();
        	showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_no_network_available));
        }		
	}
	
	/**
	 * A product flagged monthly fills btn_monthly, otherwise one flagged annually fills
	 * btn_annual, and a product with neither flag is skipped. For example, [monthly A, annual B]
	 * shows both buttons, while two monthly products leave the later one's id and price on the
	 * single monthly button.
	 */
	private void doStart(ArrayList<PS_SubscriptionProduct> products) 
	{
		setContentView(R.layout.ps_google_purchase_dialog);
		for (final PS_SubscriptionProduct product : products) 
		{
			if (product.monthly) 
			{
				Button btn = (Button) findViewById(R.id.btn_monthly);
				btn.setVisibility(View.VISIBLE);
				// The tag carries the product id to purchase(), which reads it back from the
				// clicked view.
				btn.setTag(product.product_id);
				btn.setText(product.display_price);
				btn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						purchase(v);
					}
				});
			} 
			else if (product.annually) 
			{
				Button btn = (Button) findViewById(R.id.btn_annual);
				btn.setVisibility(View.VISIBLE);
				btn.setTag(product.product_id);
				btn.setText(product.display_price);
				btn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						purchase(v);
					}
				});
			}
		}
	}

	/**
	 * A view without a String tag does nothing. On success the spinner is dismissed, the activity
	 * finishes and a toast is raised on the application context so it still shows after finish; on
	 * failure only a toast appears and the buttons stay usable for another attempt.
	 */
	public void purchase(View v)
	{
		if (mApplication != null)
		{
			final String product_id = (String) v.getTag();

			Log.d("Joss", product_id+"");
			if (product_id != null)
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
				progressDialog.setCancelable(false);
				progressDialog.show();
				mApplication.getSubscriptionManager().requestSubscriptionPurchase(PS_GooglePurchaseDialog.this, product_id,pubGuid,new PS_Misc.PurchaseListener()
				{
					@Override
					public void onPurchaseSuccess()
					{
						progressDialog.dismiss();
						finish();
						Toast.makeText(mApplication, mApplication.getString(R.string.str_purchase_success), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onPurchaseFail()
					{
						progressDialog.dismiss();
						Toast.makeText(mApplication, mApplication.getString(R.string.str_purchase_failed), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean result;
		// Only ACTION_OUTSIDE closes the window; every other touch goes to the default handling.
		if (event.ACTION_OUTSIDE == event.getAction()) 
		{
			finish();
			result = true;
		} 
		else 
		{
			result = super.onTouchEvent(event);
		}
		return result;
	}
	
	/**
	 * Non-cancelable alert whose OK button only closes it.
	 */
	private void showMessage(String title_string, String subheading_string) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title_string);
		builder.setMessage(subheading_string).setCancelable(false)
				.setPositiveButton(mApplication.getString(R.string.str_ok), null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The purchase flow is started with this activity, so its result lands here. The helper gets
	 * the first chance to consume it; if there is no helper or it returns false, default handling
	 * applies.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("Joss", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mApplication.getSubscriptionManager().getBillingManager().getGooglePurchaseHelper() == null)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			// Pass on the activity result to the helper for handling
			if (!mApplication.getSubscriptionManager().getBillingManager().getGooglePurchaseHelper().handleActivityResult(requestCode, resultCode, data))
			{
				// not handled, so handle it ourselves
				super.onActivityResult(requestCode, resultCode, data);
			}
			else
			{
				Log.d("Joss", "onActivityResult handled by IABUtil.");
			}
		}
	}
}
