/*
 * Wraps TwitterApp for logging in, posting and clearing credentials. The context must be an
 * Activity, since every TwitterApp is built from a cast of it. When authorization completes, the
 * twitterAuthentithication flag picks the outcome: true reports login to the TwitterListener,
 * false posts the stored tweet. post sends at once when a token exists and otherwise authorizes
 * first. Results appear as toasts, and the completion listener runs only after a successful post.
 */
package com.twitter.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class TwitterWrapper 
{
	private TwitterApp mTwitter;
    private Context context;
    private String tweet;
    
    private enum FROM{TWITTER_POST, TWITTER_LOGIN}
    /**
     * CANCELLED has no toast branch in postAsToast, and DUPLICATE has none for login.
     */
    private enum MESSAGE{SUCCESS, DUPLICATE, FAILED, CANCELLED}
    
    private String CONSUMER_KEY;
    private String ConsumerSecretKey;
    private OnCompletionListener completionListener;
    private TwitterListener twL;
    /**
     * Set by logIn and cleared by post; it decides what a completed authorization does.
     */
    private boolean twitterAuthentithication = false;
    

	/**
	 * Starts as true and is changed only by the four-argument constructor; it is passed on to
	 * every updateStatus call.
	 */
	private Boolean fullscreen = true;
	
    
    public interface TwitterListener 
    {
		void finished(boolean isLoggedIn);
	}

	public interface OnCompletionListener
	{
		void finished();
	}

	public TwitterWrapper(Context context, Boolean fullscreen, String consumerKey,  String secretKey) 
	{
		this.fullscreen = fullscreen;
		CONSUMER_KEY = consumerKey;
		ConsumerSecretKey = secretKey;
		this.context = context;
		
	}
	
	public TwitterWrapper(Context context, String consumerKey,  String secretKey) 
	{
		CONSUMER_KEY = consumerKey;
		ConsumerSecretKey = secretKey;
		this.context = context;
		
	}

	public Boolean isLoggedIn()
	{

		if (mTwitter == null) {
			// Created lazily on first use; isLoggedIn, getAccessToken and logIn share this
			// instance.
			mTwitter = new TwitterApp((Activity) this.context, CONSUMER_KEY,
					ConsumerSecretKey);
		}

		return  mTwitter.hasAccessToken();
	}
	
	public AccessToken getAccessToken()
	{
		
		if (mTwitter == null) {
			mTwitter = new TwitterApp((Activity) this.context, CONSUMER_KEY,
					ConsumerSecretKey);
		}
		return mTwitter.getAccessToken();
	}
	
	public void discardCredentials()
	{
		// A new TwitterApp is built before the token is reset, so this works even when none
		// existed yet.
		mTwitter = new TwitterApp((Activity) this.context, CONSUMER_KEY,
				ConsumerSecretKey);
		mTwitter.resetAccessToken();
		
		// The sync manager instance is created before CookieManager is used; removing all cookies
		// also drops any web login session in the app's WebViews.
		CookieSyncManager.createInstance(this.context); 
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	
	/**
	 * Stores the flag and listener for the dialog callback, then starts authorization; an existing
	 * TwitterApp is reused.
	 */
	public void logIn(Boolean twitterAuthentithication, TwitterListener twL) 
	{
			this.twitterAuthentithication = twitterAuthentithication;
			this.twL =twL;

			if (mTwitter == null) {
				mTwitter = new TwitterApp((Activity) context, CONSUMER_KEY,
						ConsumerSecretKey);
			}
			
			mTwitter.setListener(mTwLoginDialogListener);
			mTwitter.authorize();
	
	}
	
	public void setOnCompletionListener(OnCompletionListener listener)
	{
		this.completionListener = listener;
	}
	
	// TWITTER
	public void post(Context ctx, String tweet)
	{
		this.context = ctx;
		this.tweet = tweet;
		// A login that follows posts the tweet, even after an earlier logIn for authentication only.
		this.twitterAuthentithication = false;
		
		// post always builds a fresh TwitterApp bound to the passed context, replacing any earlier
		// instance.
		mTwitter = new TwitterApp((Activity) this.context, CONSUMER_KEY, ConsumerSecretKey);
		mTwitter.setListener(mTwLoginDialogListener);

		if(mTwitter.hasAccessToken()){
			try{
				mTwitter.updateStatus(tweet, ctx, this.listener, this.fullscreen);
			}catch(Exception ex){
				// A duplicate is recognised only by the word "duplicate" in the exception message;
				// any other error shows the generic failure toast.
				if(ex.getMessage() != null && ex.getMessage().contains("duplicate")){
					postAsToast(FROM.TWITTER_POST, MESSAGE.DUPLICATE);
				} else {
					postAsToast(FROM.TWITTER_POST, MESSAGE.FAILED);
				}
				ex.printStackTrace();
			}
        }else{
			// Without a token this authorizes first; onComplete then posts the stored tweet.
			mTwitter.authorize();
        }
	}
	/**
	 * Maps an action and outcome to a toast. Only a successful post also calls completionListener,
	 * when one is set.
	 */
	private void postAsToast(FROM from, MESSAGE msgs) {
		switch(from){
			case TWITTER_POST:
				switch(msgs){
					case SUCCESS:
						Toast.makeText(this.context, "Posted Successfully", Toast.LENGTH_LONG).show();
						if(this.completionListener!=null)
							this.completionListener.finished();
						break;
					
					case DUPLICATE:
						Toast.makeText(this.context, "Posting Failed because of duplicate message...", Toast.LENGTH_LONG).show();
						break;
					
					case FAILED:
						Toast.makeText(this.context, "Posting Failed", Toast.LENGTH_LONG).show();
						break;
				}
			break;
			case TWITTER_LOGIN:
				switch(msgs){
					case SUCCESS:
						Toast.makeText(this.context, "Login Successful", Toast.LENGTH_LONG).show();
						break;
					case FAILED:
						Toast.makeText(this.context, "Login Failed", Toast.LENGTH_LONG).show();
						break;
				}
		}
	}
	
	private TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() 
	{
		@Override
		public void onError(String value) 
		{
			postAsToast(FROM.TWITTER_LOGIN, MESSAGE.FAILED);

			Log.e("TWITTER", value);
			// A failed authorization clears any stored token, so the next call starts a fresh
			// login.
			mTwitter.resetAccessToken();
		}

		@Override
		public void onComplete(String value) 
		{
			try {

				// The flag is true only after logIn(true, ...), which also set twL, so twL is set
				// here.
				if (twitterAuthentithication) {
					twL.finished(true);
				} else {
					mTwitter.updateStatus(tweet,context, listener, fullscreen);
				}
			} catch (Exception ex) {
				
				if(ex.getMessage() != null && ex.getMessage().contains("duplicate")){
					postAsToast(FROM.TWITTER_POST, MESSAGE.DUPLICATE);
				} else {
					postAsToast(FROM.TWITTER_POST, MESSAGE.FAILED);
				}

				ex.printStackTrace();
			}
		}
	};
	
	private TwitterApp.TweetListener listener = new TwitterApp.TweetListener() 
	{
		@Override
		public void success() 
		{
			// Shows the success toast, which also calls the completion listener.
			postAsToast(FROM.TWITTER_POST, MESSAGE.SUCCESS);

		}

		@Override
		public void fail(TwitterException ex) 
		{
			// A failed post does not call the completion listener.
			if(ex.getMessage() != null && ex.getMessage().contains("duplicate")){
				postAsToast(FROM.TWITTER_POST, MESSAGE.DUPLICATE);
			} else {
				postAsToast(FROM.TWITTER_POST, MESSAGE.FAILED);
			}

		}
	}; 	
}
