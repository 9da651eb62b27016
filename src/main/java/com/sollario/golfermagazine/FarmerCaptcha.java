package com.sollario.golfermagazine;

import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.sollario.captcha.Captcha;
import com.sollario.droid.vistahub.R;
import com.sollario.httputils.PS_HttpRetriever;

/**
 * Farmer variant of the captcha form. It collects email, postcode and three button-chosen answers.
 */
public class FarmerCaptcha extends Captcha {

	/**
	 * Sets the default text of the three selection buttons
	 */
	@Override
	protected void setupButtons() {
		super.setupButtons();
		// Set all button text here
		buttonLeft.setText("Profession?");
		buttonMiddle.setText("Print subscriber?");
		buttonRight.setText("Hectares farmed?");
	}

	/**
	 * A submission has been requested, check that what the user has entered is
	 * valid and attempt to send the data off to the captcha url
	 */
	@Override
	protected void checkSubmission() {

		// Spaces are removed from the postcode, so "AB1 2CD" is sent as "AB12CD".
		String emailAddress = emailText.getText().toString().trim(), postCode = postcodeText
				.getText().toString().trim().replace(" ", ""), profession = buttonLeft
				.getText().toString(), printSub = buttonMiddle.getText()
				.toString(), hectares = buttonRight.getText().toString();

		// Validation runs before the spinner is shown, so a rejected form never leaves a dialog
		// open.
		if (!validate(emailAddress, postCode, profession, printSub, hectares))
			return;

		// Show a spinner for user
		spinnerDialog.show();

		// Do a web call to captcha to register the details, then close down
		// this window.

		String url = getString(R.string.captcha_url_base);
		// Each value is encoded as a query value, so characters such as '&', '+' or spaces in
		// the input reach the server as typed.
		url += "&email=" + Uri.encode(emailAddress);
		url += "&postcode=" + Uri.encode(postCode);
		url += "&profession=" + Uri.encode(profession);
		url += "&receive=" + Uri.encode(printSub);
		url += "&hectares=" + Uri.encode(hectares);
		
		Log.d("Tamsin", "" + url);

		new PS_HttpRetriever(context, url,
				new PS_HttpRetriever.HttpRetrieverListener() {
					@Override
					public void finished(String result) {
						spinnerDialog.dismiss();
						Toast.makeText(context,
								"Thanks for registering your details",
								Toast.LENGTH_SHORT).show();
						// Both outcomes close the form. The flag passed to finishActivity tells
						// success apart from failure.
						finishActivity(true);
					}

					@Override
					public void cancelled() {
						spinnerDialog.dismiss();
						Toast.makeText(
								context,
								"Could not register your details at this time, please try again later",
								Toast.LENGTH_SHORT).show();
						finishActivity(false);
					}
				}).execute();
	}

	/**
	 * Validates the data submitted by user before attempting a web connection
	 * to register their details.
	 */
	private boolean validate(String emailAddress, String postCode,
			String profession, String printSub, String hectares) {

		// Validate the user email address
		if (emailAddress.equals("") || !checkEmail(emailAddress)) {
			showErorDialog("Please enter a valid email address");
			return false;
		}

		// Check that postcode has been set
		if (postCode.equals("")) {
			showErorDialog("Please enter a valid postcode");
			return false;
		}

		// Check Profession is not default (Profession?)
		if (profession.equalsIgnoreCase("Profession?")) {
			showErorDialog("Please enter your profession");
			return false;
		}

		// check to see that print sub has been defined
		if (printSub.equalsIgnoreCase("Print Subscriber?")) {
			showErorDialog("Please enter your subcription status");
			return false;
		}

		// check to see that hectares has been defined
		if (hectares.equalsIgnoreCase("Hectares Farmed?")) {
			showErorDialog("Please enter the hectares farmed");
			return false;
		}

		// check to see that has agreed to the terms
		if (!checkBox.isChecked()) {
			showErorDialog("You must agree to the Terms of Service");
			return false;
		}

		// Return default boolean of true as all data is valid
		return true;
	}
}
