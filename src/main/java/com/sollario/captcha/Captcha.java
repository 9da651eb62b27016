/*
 * Runs a registration screen that collects an email address, an age group, a gender and agreement
 * to the terms. The three choice buttons open CaptchaDialog pickers that write the chosen text
 * into the button itself, so the button labels are the values submitted. Submit validates the
 * input, then sends it as query parameters through DownloaderJSON and finishes once the JSON
 * reply, a cancel, or a non-JSON body arrives. Every exit returns RESULT_OK with a boolean
 * "registerSaved" extra, so callers tell success from the extra, not the result code. The
 * protected hooks let a subclass change the layout, window size and setup.
 */
package com.sollario.captcha;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.feeds.DownloaderJSON;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Captcha extends Activity{
	
	protected Button buttonLeft;
	protected Button buttonRight;
	
	protected Button buttonMiddle;
	
	protected CheckBox checkBox;
	protected TextView topText;
	protected EditText emailText;
	protected EditText postcodeText;
	protected Context context;
	protected ImageView logo;
	protected ProgressDialog spinnerDialog;
	
	public final Pattern	EMAIL_ADDRESS_PATTERN	= Pattern
															.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	
	/**
	 * Opens the terms page in its own activity; this screen stays underneath and keeps its input.
	 */
	protected View.OnClickListener checkTextClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(context,
					CaptchaWebview.class);
			startActivity(intent);
			
			
		}
	};

	protected View.OnClickListener leftButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			populateLeftButton();
		}
	};
	
	protected View.OnClickListener middleButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			populateMiddleButton();
		}
	};

	protected View.OnClickListener rightButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			populateRightButton();
		}
	};

	/**
	 * Skipping ends the screen the same way as a failed registration.
	 */
	protected View.OnClickListener skipButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			finishActivity(false);
		}
	};

	protected View.OnClickListener submitButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			checkSubmission();
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, which Android requires;
		// context is set before setUpComponents because the progress dialog and pickers are built
		// with it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getContentView());
		setDialogSize();

		context = this;
		setUpComponents();
	}
	
	/**
	 * Empty hook for subclasses to size the window after the layout is set.
	 */
	protected void setDialogSize() {
		
	}

	/**
	 * Subclasses can return another layout, but it must still contain every view id that
	 * setUpComponents looks up.
	 */
	protected int getContentView(){
		return R.layout.captcha;
	}
	

	protected void setUpComponents() {
		spinnerDialog = new ProgressDialog(context);
		spinnerDialog.setMessage("Please wait...");
		spinnerDialog.setCanceledOnTouchOutside(false);
		// The spinner can be dismissed with back but not by touching outside it.
		spinnerDialog.setCancelable(true);
		
		logo = (ImageView) findViewById(R.id.captcha_logobar);
		logo.setImageResource(R.drawable.logo_small);

		topText = (TextView) findViewById(R.id.captcha_text);
		topText.setText("Welcome to the "
						+ getString(R.string.app_name)
						+ " Android app. To stay up-to-date with the latest "
						+ getString(R.string.app_name)
						+ " news simply add your details and click submit.");

		checkBox = (CheckBox) findViewById(R.id.captcha_checkbox);

		TextView checkText = (TextView) findViewById(R.id.captcha_check_text);
		checkText
				.setText(Html
						.fromHtml("I agree to the "
								+ getString(R.string.app_name)
								+ " <font color='#5d5dff'><u>T&Cs</u></font>"));
		checkText.setOnClickListener(checkTextClick);

		setupEditText();
		setupButtons();
	}
	
	protected void setupEditText() {
		emailText = (EditText) findViewById(R.id.captcha_email);

		postcodeText = (EditText) findViewById(R.id.captcha_postcode);
	}

	protected void setupButtons() {
		buttonLeft = (Button) findViewById(R.id.captcha_button_left);
		buttonLeft.setOnClickListener(leftButtonClick);
		
		buttonMiddle = (Button) findViewById(R.id.captcha_button_middle);
		buttonMiddle.setOnClickListener(middleButtonClick);
		
		buttonRight = (Button) findViewById(R.id.captcha_button_right);
		buttonRight.setOnClickListener(rightButtonClick);

		Button skipButton = (Button) findViewById(R.id.captcha_skip_button);
		skipButton.setOnClickListener(skipButtonClick);

		Button submitButton = (Button) findViewById(R.id.captcha_submit_button);
		submitButton.setOnClickListener(submitButtonClick);
	}

	/**
	 * The chosen entry replaces the button label, and checkSubmission reads that label as the age
	 * value.
	 */
	private void populateLeftButton() {
		String[] ages = getResources().getStringArray(R.array.array_one);
		
		CaptchaDialog popUp = new CaptchaDialog(context, ages,buttonLeft);
		popUp.show();
	}
	
	private void populateMiddleButton() {
		String[] items = getResources().getStringArray(R.array.array_two);
		

		CaptchaDialog popUp = new CaptchaDialog(context, items,buttonMiddle);
		popUp.show();
	}

	private void populateRightButton() {
		String[] items = getResources().getStringArray(R.array.array_three);

		CaptchaDialog popUp = new CaptchaDialog(context, items, buttonRight);
		popUp.show();
	}

	/**
	 * Age and gender come from the button labels, so an untouched button still shows its
	 * placeholder, which validate rejects.
	 */
	protected void checkSubmission() {
		String emailAddress = emailText.getText().toString();
		String age = buttonLeft.getText().toString();
		String gender = buttonMiddle.getText().toString();

		if (validate(emailAddress, age, gender )) {
			spinnerDialog.show();
			String url = getString(R.string.captcha_url_base);
			// Each value is encoded as a query value, so characters such as '+' or '&' in the
			// email reach the server as typed.
			url += "email="+Uri.encode(emailAddress);
			url += "&age="+Uri.encode(age);
			url += "&gender="+Uri.encode(gender);
			url += "&pubguid="+ getString(R.string.ps_pub_guids);
			
			Log.d("CaptchaLog", "url "+url );

			DownloaderJSON downlaoder = new DownloaderJSON();
			downlaoder.setContext(context);
			downlaoder.setFileUrl(url);
			downlaoder.setFileName(url);

			// Each outcome dismisses the spinner and closes the screen, so the user gets one
			// answer per submission.
			downlaoder.setDownloadlistener(new DownloadExecuteListener() {
				public void finished(String jsonString) {
					try {
						spinnerDialog.dismiss();
						JSONObject jsonObject = new JSONObject(jsonString);
						// Only a JSON "status" of 200 counts as success; a body that is not JSON
						// is a failure too.
						int status = jsonObject.getInt("status");
						
						Log.d("CaptchaLog", status+"");

						if (status == 200) {
							finishActivity(true);
							Toast.makeText(context, "Thanks for registering your details", Toast.LENGTH_SHORT).show();
						    
						}else{
							finishActivity(false);
							Toast.makeText(context, "Could not register your details at this time, please try again later", Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
						finishActivity(false);
						Toast.makeText(context, "Could not register your details at this time, please try again later", Toast.LENGTH_SHORT).show();
					}
				}
				
				public void cancelled() {
					spinnerDialog.dismiss();
					finishActivity(false);
					Toast.makeText(context, "Could not register your details at this time, please try again later", Toast.LENGTH_SHORT).show();
				}
			});
			
			downlaoder.execute(new Object());
		}
	}

	protected boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Checks run in order and only the first failure is shown: a bad email, then a placeholder
	 * age, then a placeholder gender, then the unticked box. With a valid email but the left
	 * button still reading "Age", equalsIgnoreCase matches "age" and the age message appears.
	 */
	protected boolean validate(String emailAddress, String age, String gender) {
		boolean valid = false;
		if (!emailAddress.equals("") && checkEmail(emailAddress)) {
			if (age.equalsIgnoreCase("age")) {
				showErorDialog("Please enter your age group");
				valid = false;
			} else if (gender.equalsIgnoreCase("gender")) {
				showErorDialog("Please enter your gender");
				valid = false;
			} else if (!checkBox.isChecked()) {
				showErorDialog("You must agree to the Terms of Service");
				valid = false;
			} else {
				valid = true;
			}
		} else {
			showErorDialog("Please enter a valid email address");
		}
		return valid;
	}
	
	protected void showErorDialog(String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Back counts as not registered, the same as skip.
	 */
	public void onBackPressed() {
		finishActivity(false);
	}

	/**
	 * The outcome travels only in the "registerSaved" extra; when this activity is embedded in a
	 * parent, the result is set on the parent so it reaches the parent's caller.
	 */
	protected void finishActivity(boolean registered){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("registerSaved", registered);
		if(getParent() == null){
			setResult(Activity.RESULT_OK,returnIntent);     
			
		}else{
			getParent().setResult(Activity.RESULT_OK,returnIntent);     
			
		}
		
		this.finish();
		// Called right after finish so the fade replaces the default closing animation.
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	/**
	 * Implemented here to receive the download result: finished gets the reply body and cancelled
	 * gets nothing.
	 */
	public interface DownloadExecuteListener {
		void cancelled();
		void finished(String json);
	}
}
