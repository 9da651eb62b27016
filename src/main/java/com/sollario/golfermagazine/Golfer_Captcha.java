/*
 * Shows a full-screen registration form for a golfer and sends the entered details to a configured
 * URL as query parameters. Four fields are typed in. Four others are picker views: tapping one
 * opens a CaptchaDialog loaded with a string array and tied to that view. On submission the values
 * are read, checked in form order until the first problem, then sent through PS_HttpRetrieverV2
 * while a progress dialog shows. The integer "status" in the JSON reply decides whether the
 * activity finishes as registered or not.
 */
package com.sollario.golfermagazine;

import android.app.ProgressDialog;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.captcha.Captcha;
import com.sollario.captcha.CaptchaDialog;
import com.sollario.droid.vistahub.R;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;

import org.json.JSONException;
import org.json.JSONObject;

public class Golfer_Captcha extends Captcha{

	//GUI
	private EditText nameET;
	private EditText countyET;
	private EditText postcodeET;
	private EditText emailET;
	/**
	 * These four views are not typed into. Each is handed to a CaptchaDialog along with its
	 * choices, and whatever text the view holds at submit time is validated and sent.
	 */
	private TextView handicapTV;
	private TextView ageTV;
	private TextView ballTV;
	private TextView hardwareTV;
	
	@Override
	protected int getContentView() {
		return R.layout.golfercaptcha;
	}

	@Override
	protected void setDialogSize() {
		// The cast needs the application context to be a Golfer_Application. When its isTab flag
		// is false, the form is held in portrait.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		if(!((Golfer_Application)getApplicationContext()).isTab)
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	@Override
	protected void setUpComponents() {
		// The back key can dismiss this dialog, but a touch outside it cannot.
		spinnerDialog = new ProgressDialog(context);
		spinnerDialog.setMessage("Please wait...");
		spinnerDialog.setCanceledOnTouchOutside(false);
		spinnerDialog.setCancelable(true);
		
		logo = (ImageView) findViewById(R.id.captcha_logobar);

		// The header image is chosen by a case-insensitive match on app_name. Any other name falls
		// to the lady golfer header. The pubguid choice below uses the same test.
		if(getString(com.sollario.omniture.R.string.app_name).equalsIgnoreCase("national club golfer")) {
			logo.setImageResource(R.drawable.national_golfer_header);
		} else {
			logo.setImageResource(R.drawable.lady_golfer_header);
		}
		
		// checkSubmission reads the views assigned in setupEditText, so this setup must run before
		// any submission.
		setupEditText();
		setupButtons();
		
	}

	@Override
	protected void setupEditText() {


		nameET = (EditText) findViewById(R.id.captcha_fullname);
		countyET = (EditText) findViewById(R.id.captcha_county);
		postcodeET = (EditText) findViewById(R.id.captcha_postcode);
		emailET = (EditText) findViewById(R.id.captcha_email);
		handicapTV = (TextView) findViewById(R.id.captcha_handicap);
		ageTV = (TextView) findViewById(R.id.captcha_age);
		ballTV = (TextView) findViewById(R.id.captcha_ball);
		hardwareTV = (TextView) findViewById(R.id.captcha_hardware);
		
		// Every tap builds and shows a new dialog for that field.
		handicapTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populateHandicap();
			}
		});
		
		ageTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populateAge();
			}
		});
		
		ballTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populateBall();
			}
		});
		
		hardwareTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populateHardware();
			}
		});
		
	}

	@Override
	protected void checkSubmission() {
		
		// Text is taken as shown with no trimming, so a field holding only spaces passes the
		// isEmpty checks.
		String fullNameString = nameET.getText().toString();
		String countyString =  countyET.getText().toString();
		String postcodeString =  postcodeET.getText().toString();
		String emailString = emailET.getText().toString();
		String handicapString = handicapTV.getText().toString();
		String ageString = ageTV.getText().toString();
		String ballString = ballTV.getText().toString();
		String hardwareString = hardwareTV.getText().toString();
 		

		// On failure, validate has already shown its own message, so nothing more happens here.
		if(validate(
				fullNameString,
				countyString,
				postcodeString,
				emailString,
				handicapString,
				ageString,
				ballString,
				hardwareString
				))
		{
			// The spinner stays up until one of the three listener callbacks dismisses it.
			spinnerDialog.show();

			// "fullname=" is appended with no separator, so this base string must already end
			// ready for the first parameter, for example with '?'.
			String url = getString(R.string.captcha_url_golfer);
			// Each value is encoded as a query value, so a space, '&', '+' or '=' typed into a
			// field reaches the server as typed.
			url += "fullname=" +Uri.encode(fullNameString);
			url += "&county="+Uri.encode(countyString);
			url += "&postcode="+Uri.encode(postcodeString);
			url += "&email="+Uri.encode(emailString);
			url += "&handicap="+Uri.encode(handicapString);
			url += "&age="+Uri.encode(ageString);
			url += "&ball="+Uri.encode(ballString);
			url += "&hardware="+Uri.encode(hardwareString);
			
			if(getString(com.sollario.omniture.R.string.app_name).equalsIgnoreCase("national club golfer")) {
				url +="&pubguid="+ getString(R.string.ps_pub_guids);
			} else {
				url +="&pubguid=YOUR_LADY_GOLFER_PUBGUID";
			}

			Log.d("CaptchaLog", ""+url);

			PS_HttpRetrieverV2 postHttpTask = new PS_HttpRetrieverV2(context, url, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {

				@Override
				public void finished(String result) {
					
					spinnerDialog.dismiss();
					
					JSONObject object;
					try {
						object = new JSONObject(result);
						// optInt gives 0 when "status" is missing or not a number, so a reply like
						// {"ok":true} counts as a failure. Only exactly 200 succeeds.
						int status = object.optInt("status");
						if(status == 200)
						{
							// This is the only branch that finishes with true. Every path finishes
							// the activity before showing its message.
							finishActivity(true);
							showErorDialog("Thanks for registering your details");
						} else {
							finishActivity(false);
							showErorDialog("Could not register at this time, plese try again later");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						finishActivity(false);
						showErorDialog("Could not register at this time, plese try again later");
					}

				}

				@Override
				public void failed(DownloaderException ex) {
					// failed() comes on the download thread; the toast needs the UI thread
					runOnUiThread(new Runnable() { public void run() {
					spinnerDialog.dismiss();
					finishActivity(false);
					showErorDialog("Could not register at this time, plese try again later");
					}});
				}

				@Override
				public void cancelled() {
					spinnerDialog.dismiss();
					finishActivity(false);
					showErorDialog("Could not register at this time, plese try again later");
				}});

			postHttpTask.execute();


		}
		
	}

	/**
	 * Fields are checked in form order, and only the first failure is reported. For example, an
	 * empty county together with a bad email shows only the county message. The email must be
	 * non-empty and also pass checkEmail.
	 */
	private boolean validate(String fullNameString, String countyString,
			String postcodeString, String emailString, String handicapString,
			String ageString, String ballString, String hardwareString) {
		boolean valid = false;
		
		if(fullNameString.isEmpty())
		{
			showErorDialog("Please enter your name");
		} else if (countyString.isEmpty()){
			showErorDialog("Please enter a county");
		} else if (postcodeString.isEmpty()){
			showErorDialog("Please enter a postcode");
		} else if (emailString.isEmpty() || !checkEmail(emailString)){
			showErorDialog("Please enter a valid email address");
		} else if (handicapString.isEmpty()){
			showErorDialog("Please choose your handicap");
		} else if (ageString.isEmpty()){
			showErorDialog("Please choose your age");
		} else if (ballString.isEmpty()){
			showErorDialog("Please choose your ball");
		} else if (hardwareString.isEmpty()){
			showErorDialog("Please choose your hardware");
		} else {
			valid = true;
		}
		
		return valid;
	}

	/**
	 * Loads the choices from the array resource and binds the dialog to hardwareTV. The ball, age
	 * and handicap methods below do the same with their own array and view.
	 */
	protected void populateHardware() {
		String items[] = getResources().getStringArray(R.array.array_hardware);
		
		CaptchaDialog popUp = new CaptchaDialog(context, items, hardwareTV);
		popUp.show();
	}

	protected void populateBall() {
		String items[] = getResources().getStringArray(R.array.array_ball);
		
		CaptchaDialog popUp = new CaptchaDialog(context, items, ballTV);
		popUp.show();
		
	}

	protected void populateAge() {
		String items[] = getResources().getStringArray(R.array.array_age);
		
		CaptchaDialog popUp = new CaptchaDialog(context, items, ageTV);
		popUp.show();
		
	}

	protected void populateHandicap() {
		String items[] = getResources().getStringArray(R.array.array_handicap);
		
		CaptchaDialog popUp = new CaptchaDialog(context, items, handicapTV);
		popUp.show();
		
	}

	@Override
	protected void setupButtons() {
		// The click listeners come from the base class. Both buttons must exist in the
		// golfercaptcha layout, or setOnClickListener is called on null.
		Button skipButton = (Button) findViewById(R.id.captcha_skip_button);
		skipButton.setOnClickListener(skipButtonClick);

		Button submitButton = (Button) findViewById(R.id.captcha_submit_button);
		submitButton.setOnClickListener(submitButtonClick);
	}

}
