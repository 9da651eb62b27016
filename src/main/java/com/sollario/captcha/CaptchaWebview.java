/*
 * Shows the terms page in a WebView inside its own activity. The WebView starts hidden behind a
 * progress bar, and when a page finishes loading the client fades the bar out and the page in. The
 * isShown checks make each swap run only once, even when several page loads finish. Both the back
 * button and the on-screen button close the activity with a reversed slide animation.
 */
package com.sollario.captcha;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

public class CaptchaWebview extends Activity{
	
	private ProgressBar progress;
	private WebView webView;
	private Context context;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the layout so the entering slide replaces the default opening animation.
		overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);		
		setContentView(R.layout.captcha_webview);
		
		context = this;
		
		Button btnBack = (Button) findViewById(R.id.captcha_webview_backbutton);
		btnBack.setOnClickListener(backClick);
				
		webView = (WebView) findViewById(R.id.captcha_webview);
		webView.setVisibility(View.INVISIBLE);
		
		progress = (ProgressBar)findViewById(R.id.progress_captcha);
		progress.setVisibility(View.VISIBLE);
							
		populateWebview();
	}
	
	private void populateWebview(){
		// Overview mode with a wide viewport shows the page zoomed out to fit, and built-in zoom
		// lets the user enlarge it.
		webView.getSettings().setLoadWithOverviewMode(true);	
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		
		webView.loadUrl(getString(R.string.ps_terms_url));
		webView.setWebViewClient(client);
	}
	
	WebViewClient client = new WebViewClient(){
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (progress.isShown()) {
				progress.setVisibility(View.INVISIBLE);
				Animation fade = AnimationUtils.loadAnimation(context.getApplicationContext(),R.anim.fadeout);
				progress.startAnimation(fade);												
			}
			if (!webView.isShown()) {
				webView.setVisibility(View.VISIBLE);
				Animation fade = AnimationUtils.loadAnimation(context.getApplicationContext(),R.anim.fadein);						
				webView.startAnimation(fade);
			}
		}
	};
	View.OnClickListener backClick = new View.OnClickListener() {
		public void onClick(View v) {
			finishActivity();
		}
	};
	
	public void onBackPressed() {
		finishActivity();
	}
	
	/**
	 * Uses the back-direction animations so closing mirrors the way the screen opened.
	 */
	private void finishActivity(){
		finish();
		overridePendingTransition(R.anim.animation_leave_back, R.anim.animation_enter_back);
	}
}
