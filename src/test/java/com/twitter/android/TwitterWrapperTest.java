/*
 * Runs TwitterWrapper's OAuth login and status posting against LocalServer answers. The
 * authorization step happens in a dialog holding a WebView. Setup answers the request-token,
 * access-token and status-update calls. authorize() finds the dialog and feeds its WebViewClient
 * the callback URL, as the authorization page would. Each test then checks the wrapper's events,
 * requests, stored token and toasts.
 */
package com.twitter.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sollario.droid.vistahub.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterWrapperTest {
	/**
	 * Callback query that grants access for request token "rt", the token returned by the
	 * request-token answer.
	 */
	private static final String GRANT = "?oauth_token=rt&oauth_verifier=v1";
	private static final String UPDATE = "http://api.twitter.com/1.1/statuses/update.json";
	/**
	 * Written by the wrapper's callbacks while waitFor reads it, hence the thread-safe list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private Activity activity;
	private TwitterWrapper wrapper;

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
		LocalServer.answer("/oauth/request_token", 200, "oauth_token=rt&oauth_token_secret=rts&oauth_callback_confirmed=true");
		LocalServer.answer("/oauth/access_token", 200, "oauth_token=at&oauth_token_secret=ats&user_id=7&screen_name=golfer");
		LocalServer.answer("/1.1/statuses/update.json", 200, "{\"id\":1,\"text\":\"Hello\"}");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		wrapper = new TwitterWrapper(activity, "ckey", "csecret");
		// Adds "posted" each time a post completes, so the count of "posted" events is the count
		// of successful posts.
		wrapper.setOnCompletionListener(() -> events.add("posted"));
	}

	/** Waits for Twitter's authorization page in the web dialog and answers it with the callback. */
	private void authorize(String query) {
		// A one-element array, so the lambda below can store the dialog it found.
		Dialog[] d = new Dialog[1];
		LocalServer.waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing()
				&& ((ViewGroup) d[0].findViewById(android.R.id.content)).getChildAt(0) instanceof WebView);
		WebView web = (WebView) ((ViewGroup) d[0].findViewById(android.R.id.content)).getChildAt(0);
		// The page loaded is the authorize URL carrying the request token from the first answer.
		assertEquals("https://api.twitter.com/oauth/authorize?oauth_token=rt", shadowOf(web).getLastLoadedUrl());
		// True means the client handles the callback URL itself. The dialog then closes, as the
		// next check shows.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TwitterApp.CALLBACK_URL + query));
		assertFalse(d[0].isShowing());
	}

	private void toast(String text) {
		LocalServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logsInThroughTheAuthorizationPageAndKeepsTheToken() {
		wrapper.logIn(true, loggedIn -> events.add("login:" + loggedIn));
		authorize(GRANT);
		LocalServer.waitFor(() -> events.contains("login:true"));
		assertTrue(LocalServer.requests().contains("http://api.twitter.com/oauth/access_token"));
		// A new wrapper built with the same keys already counts as logged in, so the access token
		// outlives the instance.
		assertTrue(new TwitterWrapper(activity, "ckey", "csecret").isLoggedIn());
		assertEquals("at", wrapper.getAccessToken().getToken());
	}

	@Test
	public void postLogsInFirstThenPostsWithTheKeptToken() {
		wrapper.post(activity, "Hello");
		authorize(GRANT);
		toast("Posted Successfully");
		assertEquals(1, events.size());
		// The update request's body begins with the status parameter, followed by other form
		// fields.
		assertTrue(LocalServer.requestBody(UPDATE).startsWith("status=Hello&"));

		LocalServer.requests().clear();
		ShadowToast.reset();
		wrapper.post(activity, "Again");
		toast("Posted Successfully");
		assertEquals(2, events.size());
		// With the token kept, the second post sends one request, the update, and no login
		// requests.
		assertEquals(1, LocalServer.requests().size());
		assertEquals(UPDATE, LocalServer.requests().get(0));
	}

	@Test
	public void duplicateAndFailedPostsAndDiscardedCredentials() {
		wrapper.logIn(true, loggedIn -> events.add("login"));
		authorize(GRANT);
		LocalServer.waitFor(() -> events.contains("login"));
		LocalServer.answer("/1.1/statuses/update.json", 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
		wrapper.post(activity, "Hello");
		// A 403 answer with error code 187 gives the duplicate-message toast.
		toast("Posting Failed because of duplicate message...");
		ShadowToast.reset();
		LocalServer.answer("/1.1/statuses/update.json", 500, "{\"errors\":[{\"code\":131,\"message\":\"Internal error\"}]}");
		LocalServer.requests().clear();
		wrapper.post(activity, "Hello");
		// Any other error, here code 131 with a 500, gives the generic failure toast. Neither
		// failed post adds "posted".
		toast("Posting Failed");
		assertFalse(events.contains("posted"));

		wrapper.discardCredentials();
		assertFalse(wrapper.isLoggedIn());
		wrapper.logIn(true, loggedIn -> events.add("again"));
		authorize("?denied=rt");
		toast("Login Failed");
		// A denied callback gives "Login Failed" and never calls the login listener.
		assertFalse(events.contains("again"));
		LocalServer.answer("/1.1/statuses/update.json", 200, "{\"id\":2,\"text\":\"Later\"}");
		wrapper.post(activity, "Later");
		authorize(GRANT);
		// Posting after discarded credentials goes through authorization again before posting.
		toast("Posted Successfully");
	}
}
