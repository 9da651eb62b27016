/*
 * Checks how the Facebook wrapper reports login state and shares through the feed dialog, with the
 * local server and active session reset before each test. Login results arrive through callbacks
 * that append to events, so the list shows the order of the calls. Sharing reads a token saved in
 * the fb_prefs preferences and opens a WebDialog whose WebView URL carries the share fields. The
 * tests then feed the dialog's WebViewClient the redirect a finished post would produce.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.widget.WebDialog;
import com.sollario.droid.vistahub.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookWrapperTest {
	private final List<String> events = new ArrayList<String>();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
		Session.setActiveSession(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Idles the main looper so the dialog posted by share is shown, then takes its WebView as the
	 * first child of the content view.
	 */
	private WebView feedDialog() {
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
		return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void logsInAndReportsTheOpenSession() {
		new FacebookWrapper("12345").isLoggedIn(activity, loggedIn -> events.add("known:" + loggedIn));
		// Clearing the session again makes the login below start from nothing instead of reusing a
		// session.
		Session.setActiveSession(null);
		FacebookWrapper fb = new FacebookWrapper("12345");
		fb.logIn(activity, loggedIn -> events.add("login:" + loggedIn));
		assertEquals(Arrays.asList("known:false", "login:true"), events);
		assertTrue(Session.getActiveSession().isOpened());
		new FacebookWrapper("12345").isLoggedIn(activity, loggedIn -> events.add("known:" + loggedIn));
		assertEquals(Arrays.asList("known:false", "login:true", "known:true"), events);
		Session.setActiveSession(null);
		// With the next login cancelled, the callback reports false, which is the fourth event.
		Session.cancelNextLogin();
		new FacebookWrapper("12345").logIn(activity, loggedIn -> events.add("login:" + loggedIn));
		assertEquals("login:false", events.get(3));
	}

	@Test
	public void sharesThroughTheFeedDialogWithTheStoredToken() {
		// The token expires an hour from now, so the wrapper treats it as valid and puts it in the
		// dialog URL.
		activity.getSharedPreferences("fb_prefs", Context.MODE_PRIVATE).edit().putString("fb_access_token", "tok")
				.putLong("fb_access_expires", System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS).commit();
		FacebookWrapper fb = new FacebookWrapper("12345");
		fb.share(activity, "http://golf.example/may", "http://golf.example/may.jpg", "May issue", "<b>New</b>", "Tips &amp; news");
		assertEquals("tok", fb.getAccessToken());
		WebView web = feedDialog();
		Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
		String got = page.getPath();
		// Joins the path and the seven query parameters with bars so one assertion shows every
		// field; a missing parameter shows as null.
		for (String p : new String[] {"app_id", "access_token", "link", "picture", "name", "caption", "description"})
			got += "|" + page.getQueryParameter(p);
		// The expected string shows the HTML tags stripped from the caption and the entity decoded
		// in the description.
		assertEquals("/dialog/feed|12345|tok|http://golf.example/may|http://golf.example/may.jpg|May issue|New|Tips & news", got);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?post_id=1_2");
		assertEquals("Posted to Facebook successfully", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ShadowToast.reset();
		fb.share(activity, "http://golf.example/june", "", "June", "");
		web = feedDialog();
		// A redirect carrying an error code instead of a post id must not show the success toast.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?error_code=4201");
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
