/*
 * Signs a user in to Twitter by OAuth and posts statuses with twitter4j. authorize fetches a
 * request token on a worker thread, then shows a WebView dialog on the main thread; when the page
 * redirects to the callback URL, another worker thread exchanges the verifier for an access token
 * and stores the token, secret and screen name in preferences. The constructor reuses a stored
 * token, so a signed-in user gets no dialog, and resetAccessToken clears the preferences and
 * starts a fresh client. setListener must be called before authorize, since its results go to that
 * listener.
 */
package com.twitter.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter through twitter4j: OAuth sign-in in a web dialog, the access token kept in
 * SharedPreferences, and status updates off the main thread.
 */
public class TwitterApp 
{
	public static final String CALLBACK_URL = "twitterapp://connect";
	private static final String PREFS_NAME = "twitter_oauth";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_SECRET = "access_token_secret";
	private static final String KEY_NAME = "user_name";

	private Activity mContext;
	private Configuration mConfig;
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private SharedPreferences mPrefs;
	private TwDialogListener mListener;
	/**
	 * Main-looper handler, so results from worker threads reach dialogs and listeners on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public interface TwDialogListener 
	{
		public void onComplete(String value);
		public void onError(String value);
	}

	public interface TweetListener 
	{
		public void success();
		public void fail(TwitterException ex);
	}

	public TwitterApp(Activity context, String consumerKey, String secretKey) 
	{
		mContext = context;
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mConfig = new ConfigurationBuilder().setOAuthConsumerKey(consumerKey).setOAuthConsumerSecret(secretKey).build();
		AccessToken token = getAccessToken();
		// With a stored token the client is signed in from the start; otherwise it carries only
		// the consumer key and secret.
		mTwitter = token != null ? new TwitterFactory(mConfig).getInstance(token) : new TwitterFactory(mConfig).getInstance();
	}

	public void setListener(TwDialogListener listener) 
	{
		mListener = listener;
	}

	public boolean hasAccessToken() 
	{
		// Both the token and the secret must be stored.
		return getAccessToken() != null;
	}

	public AccessToken getAccessToken() 
	{
		String token = mPrefs.getString(KEY_TOKEN, null);
		String secret = mPrefs.getString(KEY_SECRET, null);
		return (token != null && secret != null) ? new AccessToken(token, secret) : null;
	}

	public void resetAccessToken() 
	{
		// clear() removes every key in this preferences file, the screen name included.
		mPrefs.edit().clear().commit();
		// A fresh client is needed because the old one still holds the access token.
		mTwitter = new TwitterFactory(mConfig).getInstance();
	}

	/**
	 * Fetches a request token and shows Twitter's authorization page; the listener hears the
	 * screen name once the access token is stored, or the error. Already signed in: completes at once.
	 */
	public void authorize() 
	{
		if (hasAccessToken()) {
			// The stored screen name, or an empty string if none was stored.
			mListener.onComplete(mPrefs.getString(KEY_NAME, ""));
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// A network call, so it runs off the main thread; the request token is kept in
					// the field for processVerifier.
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					final String url = mRequestToken.getAuthorizationURL();
					// The dialog is built on the main thread through the handler.
					mHandler.post(new Runnable() {
						public void run() { showLoginDialog(url); }
					});
				} catch (TwitterException e) {
					postError(e);
				}
			}
		}.start();
	}

	private void showLoginDialog(String url) 
	{
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(mContext);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages other than the callback load normally; only the redirect to the callback
				// is intercepted.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				dialog.dismiss();
				// Example: a redirect ending in ?oauth_verifier=abc yields abc; a redirect without
				// the parameter is treated as denied.
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier != null)
					processVerifier(verifier);
				else
					mListener.onError("Authorization denied");
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A load error closes the dialog and reports the WebView's description.
				dialog.dismiss();
				mListener.onError(description);
			}
		});
		webView.loadUrl(url);
		dialog.setContentView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dialog.show();
	}

	private void processVerifier(final String verifier) 
	{
		new Thread() {
			@Override
			public void run() {
				try {
					// Exchanges the verifier together with the request token kept by authorize.
					final AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
					// commit() writes synchronously on this worker thread before the listener is
					// told, so hasAccessToken is already true when onComplete runs.
					mPrefs.edit().putString(KEY_TOKEN, token.getToken()).putString(KEY_SECRET, token.getTokenSecret())
						.putString(KEY_NAME, token.getScreenName()).commit();
					mHandler.post(new Runnable() {
						public void run() { mListener.onComplete(token.getScreenName()); }
					});
				} catch (TwitterException e) {
					postError(e);
				}
			}
		}.start();
	}

	private void postError(final Exception e) 
	{
		mHandler.post(new Runnable() {
			// String.valueOf turns a null message into the text "null" instead of passing null.
			public void run() { mListener.onError(String.valueOf(e.getMessage())); }
		});
	}

	/**
	 * Posts the status on a worker thread behind a progress dialog (kept fullscreen if asked);
	 * the listener hears the result on the main thread.
	 */
	public void updateStatus(final String status, Context ctx, final TweetListener listener, Boolean fullscreen) 
	{
		// The progress dialog uses the context passed in, not the stored activity.
		final ProgressDialog progress = new ProgressDialog(ctx);
		progress.setMessage("Posting to Twitter...");
		// The flag keeps the status bar hidden while the dialog shows over a fullscreen screen.
		if (fullscreen)
			progress.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		progress.show();
		new Thread() {
			@Override
			public void run() {
				TwitterException error = null;
				try {
					// A blocking network call on the worker thread; any TwitterException is kept
					// rather than thrown.
					mTwitter.updateStatus(status);
				} catch (TwitterException e) {
					error = e;
				}
				// Copied into a final local so the posted Runnable can read it.
				final TwitterException result = error;
				mHandler.post(new Runnable() {
					public void run() {
						// The dialog is dismissed before either listener call, on success and on
						// failure alike.
						progress.dismiss();
						if (result == null)
							listener.success();
						else
							listener.fail(result);
					}
				});
			}
		}.start();
	}
}
