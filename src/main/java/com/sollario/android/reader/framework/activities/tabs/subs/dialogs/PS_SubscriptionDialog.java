/*
 * Subscription and login dialog whose content depends on application settings: an optional login
 * form, an info box with a configurable image, text and button labels, single-edition or
 * special-offer purchase buttons, and a custom login variant. onCreate reads the publication guid,
 * edition guid and edition date from the intent, inflates the layout from getContentView and then
 * calls doMoreCreating; subclasses can replace these protected steps. Subscription purchases run
 * inline on Amazon or hand off to PS_GooglePurchaseDialog. Single purchases, restore and login go
 * through the subscription manager and finish the activity on success. Outside touches close the
 * window, and billing results are forwarded to the purchase helper.
 */
package com.sollario.android.reader.framework.activities.tabs.subs.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PS_SubscriptionDialog extends Activity {

	/* Context of the activity */
	protected Context context;
	
	/**
	 * Publication guid, used for subscription purchases and for restore.
	 */
	protected String pguid;
	/**
	 * Edition guid, used for single purchases and for restore.
	 */
	protected String eguid;
	/**
	 * Edition date as text, parsed with the pattern dd/MM/yyyy by dateMatches.
	 */
	protected String editionDate;
	/**
	 * email and password are assigned only when the settings enable integration; login() reads
	 * them directly, so it depends on that branch having run.
	 */
	protected EditText email;
	protected EditText password;
	
	/* Application reference */
	protected PS_Application mApplication;

	/**
	 * May be null; doMoreCreating checks for that before reading the settings.
	 */
	protected PS_AppSettings appSettings;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the anonymous listeners can pass the activity to the subscription manager as
		// (Activity) context.
		context = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pguid = extras.getString("pguid");
			eguid = extras.getString("eguid");
			editionDate = extras.getString("date");
		}
		
		// Must come before setContentView two lines below, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mApplication = (PS_Application) getApplication();
		appSettings = mApplication.getAppSettingsManager().getAppSettings();
		setContentView(getContentView());
		if (mApplication.isTab) 
		{
			this.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		} 
		else 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.getWindow().setLayout(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
		}
		
		doMoreCreating();
	}
	
	/**
	 * A subclass may return another layout, but it must still hold every view id that
	 * doMoreCreating and the setup methods look up.
	 */
	protected int getContentView()
	{
		return R.layout.ps_subscription_dialog;
	}
	
	/**
	 * Runs in a fixed order: login fields, info box, the asynchronous product lookup for single
	 * payments, then the custom login setup.
	 */
	protected void doMoreCreating()
	{
		boolean ps_integration = false;
		// Integration is on only when the first publication's psintegration equals "YES" in any
		// case; "yes" counts, but a null value or any other text does not.
		if ((appSettings != null) && (appSettings.publications != null) && (appSettings.publications.get(0) != null)) 
		{
			if ((appSettings.publications.get(0).psintegration != null) && (appSettings.publications.get(0).psintegration.equalsIgnoreCase("YES"))) 
			{
				ps_integration = true;
			}
		}
		if (ps_integration) 
		{
			email = (EditText) findViewById(R.id.ps_sollario_login_email);
			email.setHint(mApplication.getString(R.string.str_email));
			password = (EditText) findViewById(R.id.ps_sollario_login_password);
			password.setHint(mApplication.getString(R.string.str_password));
		} 
		else 
		{
			View v = findViewById(R.id.login_container);
			v.setVisibility(View.GONE);
		}
		
		boolean showInfoBox = false;
		// The info box uses the same case-insensitive "YES" rule, read from showsubinfobox.
		if ((appSettings != null) && (appSettings.showsubinfobox != null) && (appSettings.showsubinfobox.equalsIgnoreCase("YES"))) 
		{
			showInfoBox = true;
		}
		if (showInfoBox) 
		{
			View v = findViewById(R.id.ps_trial_info_box);
			v.setVisibility(View.VISIBLE);
			ImageView iv = (ImageView) findViewById(R.id.ps_iv_trial_info);
			
			// Without an image URL the image view is hidden so it takes no space.
			if (appSettings.subinfoboximage != null) 
			{
				mApplication.getImageManager().loadImage(iv, appSettings.subinfoboximage);
			} 
			else 
			{
				iv.setVisibility(View.GONE);
			}
			if (appSettings.subinfoboxtext != null) 
			{
				TextView tv = (TextView) findViewById(R.id.ps_tv_trial_info);
				// Empty text keeps whatever text the layout already has.
				if (!appSettings.subinfoboxtext.isEmpty()) 
				{
					tv.setText(appSettings.subinfoboxtext);
				}
			}
			// Button labels are replaced only by non-empty settings; otherwise the layout's labels
			// remain.
			if ((appSettings.purchaseButtonText != null) && (!appSettings.purchaseButtonText.isEmpty())) 
			{
				Button btn = (Button) findViewById(R.id.btn_purchase);
				btn.setText(appSettings.purchaseButtonText);
			}
			if ((appSettings.restoreButtonText != null) && (!appSettings.restoreButtonText.isEmpty())) 
			{
				Button btn = (Button) findViewById(R.id.btn_restore);
				btn.setText(appSettings.restoreButtonText);
			}
		} 
		else if (ps_integration) 
		{
			View v = findViewById(R.id.ps_subscription_info_box);
			v.setVisibility(View.GONE);
		}
		
		// Returns before the products arrive; the single-purchase box becomes visible later, from
		// the callback.
		checkForSinglePayments();
		
		setUpCustomLogin(showInfoBox);
	}

	/**
	 * A plain single product (singlepayment without specialpayment) fills the single button, and
	 * the loop continues, so a later one overwrites it. The first special product whose day
	 * matches fills the special button, hides the single one and stops the loop. Example: [single
	 * S, special X on a matching day] shows only X; [special X, single S] breaks at X and never
	 * reaches S.
	 */
	protected void checkForSinglePayments()
	{
		if (mApplication != null && mApplication.getSubscriptionManager() != null)
		{
			mApplication.getSubscriptionManager().getProducts(new PS_Misc.GetProductsListener()
			{
				@Override
				public void onSuccess(ArrayList<PS_SubscriptionProduct> products)
				{
					for (PS_SubscriptionProduct product : products)
					{
						if (product.singlepayment && !product.specialpayment)
						{
							View singleBox = findViewById(R.id.ps_subscription_single_box);
							singleBox.setVisibility(View.VISIBLE);
							setupSinglePurchaseButton(product);
						}
						else if(product.specialpayment && dateMatches(product))
						{
							View singleBox = findViewById(R.id.ps_subscription_single_box);
							singleBox.setVisibility(View.VISIBLE);
							setupSpecialPurchaseButton(product);
							break;
						}
					}
				}
				@Override
				public void onFail()
				{
					showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_failed_to_retrieve_product));
				}
			});
		}
	}

	/*
	 * This method works out if the edition's day of week is one of the product's days of week
	 */
	private boolean dateMatches(PS_SubscriptionProduct product)
	{
		// Takes the full weekday name of the edition date in the device locale and compares it,
		// ignoring case, with each entry in product.dayOfWeek. On an English device an edition
		// falling on a Saturday yields "Saturday", which matches "saturday"; a device in another
		// language yields a name in that language. A date that fails to parse gives false.
		try
		{
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			Date date = format.parse(editionDate);

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			String day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

			Log.d("Joss", "edition day" + day);
			for (String productDay: product.dayOfWeek)
			{
				Log.d("Joss", "product day = " + productDay);
				if(day.equalsIgnoreCase(productDay))
				{
					return true;
				}
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Both purchase buttons call purchaseSingle with the product id; the two setup methods differ
	 * only in which button is shown and which is hidden.
	 */
	protected void setupSinglePurchaseButton(final PS_SubscriptionProduct product)
	{
		Button btn = (Button) findViewById(R.id.btn_purchase_special);
		btn.setVisibility(View.GONE);
		
		btn = (Button) findViewById(R.id.btn_purchase_single);
		btn.setVisibility(View.VISIBLE);
		btn.setText(product.display_price);
		btn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				purchaseSingle(product.product_id);
			}
		});
	}
	
	protected void setupSpecialPurchaseButton(final PS_SubscriptionProduct product)
	{
		Button btn = (Button) findViewById(R.id.btn_purchase_single);
		btn.setVisibility(View.GONE);
		
		btn = (Button) findViewById(R.id.btn_purchase_special);
		btn.setVisibility(View.VISIBLE);
		btn.setText(product.display_price);
		
		btn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				purchaseSingle(product.product_id);
			}
		});
	}
	
	/**
	 * With the info box shown, the custom image goes into the standard login image view. Without
	 * it, the dedicated custom image view is shown and the standard one hidden. Empty description
	 * or placeholder settings fall back to the default text or to the existing hints.
	 */
	protected void setUpCustomLogin(boolean showInfoBox)
	{
		if (appSettings.showCustomLogin.equalsIgnoreCase("YES"))
		{
			ImageView customLoginImage = (ImageView) findViewById(R.id.ps_sollario_customlogin_image);
			ImageView standardLoginImage = (ImageView) findViewById(R.id.ps_sollario_login_image);
			
			if (appSettings.showCustomLogin.equalsIgnoreCase("YES") && showInfoBox)
			{
				//Group selector and custom login
				mApplication.getImageManager().loadImage(standardLoginImage, appSettings.customLoginImage);
			}
			else
			{
				//Only custom login
				customLoginImage.setVisibility(View.VISIBLE);
				mApplication.getImageManager().loadImage(customLoginImage, appSettings.customLoginImage);
				standardLoginImage.setVisibility(View.GONE);
			}
			
			TextView description = (TextView) findViewById(R.id.custom_login_description);
			// Lets a long description scroll inside its fixed-size text view.
			description.setMovementMethod(new ScrollingMovementMethod());
			if (!appSettings.customLoginDescription.equals(""))
			{
				description.setText(Html.fromHtml(appSettings.customLoginDescription));
			}
			else
			{
				description.setText(Html.fromHtml(getString(R.string.str_login_with_your_existing)));
			}
			
			EditText firstEditText = (EditText) findViewById(R.id.ps_sollario_login_email);
			if (!appSettings.customLoginFirstPlaceholder.equals(""))
			{
				firstEditText.setHint(appSettings.customLoginFirstPlaceholder);
			}
			
			EditText secondEditText = (EditText) findViewById(R.id.ps_sollario_login_password);
			if (!appSettings.customLoginSecondPlaceholder.equals(""))
			{
				secondEditText.setHint(appSettings.customLoginSecondPlaceholder);
			}
			// For example, a placeholder of "Account number" contains no "password" and switches
			// the field to plain text, while "Your Password" keeps it masked.
			if (!secondEditText.getHint().toString().toLowerCase().contains("password")) //If not password, show plain text inputType
			{
				// TYPE_CLASS_TEXT drops the password masking when the second field is not labelled
				// as a password.
				secondEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			}
		}
	}

	/**
	 * Chooses the store flow from the application's isAmazon flag.
	 */
	public void purchase(View v)
	{
		if (mApplication.isAmazon()) 
		{
			purchaseAmazon();
		} 
		else 
		{
			purchaseGoogle();
		}
	}
	
	/**
	 * Does nothing without a network. Otherwise it shows a spinner, fetches the products and
	 * requests a purchase for the first product not marked singlepayment, stopping after that one
	 * request. Any exception thrown while starting the request dismisses the spinner.
	 */
	private void purchaseAmazon()
	{
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
		try 
		{
			if (mApplication.isNetworkAvailable()) 
			{
				progressDialog.show();
				mApplication.getSubscriptionManager().getProducts(new PS_Misc.GetProductsListener()
				{
					@Override
					public void onSuccess(ArrayList<PS_SubscriptionProduct> products)
					{
						for (PS_SubscriptionProduct product : products)
						{
							if (!product.singlepayment)
							{
								// Take the first subscription product on the list
								Log.d("Joss", product.product_id+"");
								mApplication.getSubscriptionManager().requestSubscriptionPurchase((Activity) context, product.product_id, pguid, new PS_Misc.PurchaseListener()
								{
									@Override
									public void onPurchaseSuccess()
									{
										progressDialog.dismiss();
										finish();
										Toast.makeText(mApplication,mApplication.getString(R.string.str_purchase_success), Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onPurchaseFail()
									{
										progressDialog.dismiss();
										Toast.makeText(mApplication,mApplication.getString(R.string.str_purchase_failed), Toast.LENGTH_SHORT).show();
									}
								});
								break;
							}
						}
					}

					@Override
					public void onFail()
					{
						progressDialog.dismiss();
						showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_failed_to_retrieve_product));
					}
				});
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			if (progressDialog != null) 
			{
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Passes pguid under the "pubGuid" key that PS_GooglePurchaseDialog reads, then finishes, so
	 * only the new picker remains on screen.
	 */
	protected void purchaseGoogle()
	{
		// Start the google purchase dialog
		Intent intent = new Intent(this, PS_GooglePurchaseDialog.class);
        intent.putExtra("pubGuid", pguid);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Uses the edition guid rather than the publication guid, and shows no spinner. Without a
	 * network nothing happens.
	 */
	protected void purchaseSingle(String itemId)
	{
		Log.d("Joss", itemId+"");
		if (mApplication.isNetworkAvailable()) 
		{
			mApplication.getSubscriptionManager().requestSinglePurchase((Activity) context, itemId, eguid, new PS_Misc.PurchaseListener()
			{
				@Override
				public void onPurchaseSuccess()
				{
					finish();
					Toast.makeText(mApplication,mApplication.getString(R.string.str_purchase_success), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onPurchaseFail()
				{
					Toast.makeText(mApplication,mApplication.getString(R.string.str_purchase_failed), Toast.LENGTH_SHORT).show();
				}
			});
		} 
	}

	/**
	 * Restores past transactions first, then asks for access to this publication and edition.
	 * Granted access closes the dialog; denied access keeps it open and shows a no-subscription
	 * alert.
	 */
	public void restore(View v) 
	{
		if (mApplication != null) 
		{
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
			progressDialog.show();
			mApplication.getSubscriptionManager().restoreTransactions(new PS_Misc.TransactionRestoreListener() 
			{
				@Override
				public void onTransactionsRestored()
				{
					mApplication.getSubscriptionManager().requestPermission(pguid,eguid, new PS_Misc.GetAccessListener()
					{
						@Override
						public void onAccessGranted()
						{
							progressDialog.dismiss();
							finish();
						}

						@Override
						public void onAccessDenied()
						{
							progressDialog.dismiss();
							showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_no_subscription_found));
						}
					});
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean result;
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
	 * Builds a send intent addressed to the contact address from the settings, with subject and
	 * body taken from the application. If no app can handle it, startActivity throws and the catch
	 * shows a toast instead.
	 */
	public void issues(View v) 
	{
		try 
		{
			String emailAddress = appSettings.ContactDeveloperEmail;
			String[] aEmailList = { emailAddress };

			String subject = mApplication.getFeedbackEmailSubject();
			String body = mApplication.getFeedbackEmailBody();

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("application/octet-stream");

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

			startActivity(emailIntent);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Toast.makeText(this,mApplication.getString(R.string.str_no_email_client_found), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void login(View v)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both fields are hidden from the keyboard, since either of them may hold focus.
		imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
	
		String usernameET = email.getText().toString();
		String passwordET = password.getText().toString();
	
		// Both fields must be non-empty before the network is even checked.
		if (usernameET.equals("") || passwordET.equals(""))
		{
			showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_incomplete_details_entered));
		}
		else if (mApplication.isNetworkAvailable())
		{
			doLogin(usernameET, passwordET);
		} 
		else
		{
			showMessage(mApplication.getString(R.string.str_error),mApplication.getString(R.string.str_no_network_available));
		}
	}

	/**
	 * The spinner is non-cancelable until the login manager answers. Success shows a long toast
	 * and finishes the activity.
	 */
	protected void doLogin(String usernameET, String passwordET)
	{
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
		progressDialog.setCancelable(false);
		progressDialog.show();

		PS_LoginManager loginManager = mApplication.getSubscriptionManager().getLoginManager();
		loginManager.login(usernameET, passwordET, new PS_LoginManager.LoginListener()
		{
			@Override
			public void success()
			{
				progressDialog.dismiss();
				Toast toast = Toast.makeText(PS_SubscriptionDialog.this, mApplication.getString(R.string.str_login_successful), Toast.LENGTH_LONG);
				toast.show();
				finish();
			}

			@Override
			public void failure()
			{
				progressDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(PS_SubscriptionDialog.this);
				builder.setTitle(mApplication.getString(R.string.str_login_unsusccessful));
				builder.setMessage(mApplication.getString(R.string.str_please_reenter_details))
						.setCancelable(false)
						.setPositiveButton(mApplication.getString(R.string.str_ok), null);
				AlertDialog alert = builder.create();
				// Skipped while the activity is finishing, so the alert is not attached to a
				// window that is going away.
				if(!isFinishing()) {
					alert.show();
				}
			}
		});
	}
	
	/**
	 * Protected and overridable. Unlike the picker's version, the OK label here is a fixed "OK"
	 * rather than a resource string.
	 */
	protected void showMessage(String title_string, String subheading_string) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title_string);
		builder.setMessage(subheading_string).setCancelable(false)
				.setPositiveButton("OK", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Purchases are started with this activity, so their results arrive here and go to the helper
	 * first, as in PS_GooglePurchaseDialog.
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
