/*
 * Shows a title-less dialog for composing a tweet, pre-filled with the given message followed by
 * the app's hashtag. A TextWatcher copies each edit into theTweet and shows how many of 140
 * characters remain. Each button is told apart by its view tag: "submit" hands theTweet to the
 * Tweeter callback and dismisses, "close" only dismisses.
 */
package com.twitter.android;

import alvatec.blogspot.com.R;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class TweetBox extends Dialog implements View.OnClickListener
{
	private Tweeter tweeter;
	/**
	 * Always holds the editor's current text, because the watcher rewrites it after every change;
	 * submit sends this value.
	 */
	private String theTweet = "";

	public TweetBox(final Context context, int theme, String message, Tweeter t) 
	{
		super(context, theme);
		
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		tweeter = t;
		theTweet = message+ " " + context.getString(R.string.twitter_hashtag);
		
		LayoutInflater inflator = LayoutInflater.from(context);
		View tboxView = inflator.inflate(R.layout.tweet, null);
		setContentView(tboxView);
		
		Button _submit_button = (Button) findViewById(R.id.tweet_submit_button);
		_submit_button.setOnClickListener(this);
		
		Button _cancel_button = (Button) findViewById(R.id.tweet_cancel_button);
		_cancel_button.setOnClickListener(this);
		
		EditText tweetText = (EditText) findViewById(R.id.tweet_text);
		// The watcher is attached before setText, so the initial text already updates theTweet and
		// the counter.
		tweetText.addTextChangedListener(new MytextWatcher());
		
		tweetText.requestFocus();
		tweetText.setText(theTweet);
	}
	
	/**
	 * Receives the final tweet text when the user submits.
	 */
	public interface Tweeter
	{
		public void getTweet(String tweet);
	}
	
	private class MytextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			theTweet = s.toString();
			// The count is only displayed, not enforced: a 150-character text shows -10 and can
			// still be submitted.
			int count = 140 - s.length();
			TextView counter = (TextView)findViewById(R.id.tweet_chars);
			counter.setText(count+" Characters remaining");
		}
		
	}
	@Override
	public void onClick(View v)
	{
		// Each clickable view must carry a string tag; only "close" and "submit" (any case) do
		// anything.
		String tag = (String)v.getTag();
		if(tag.equalsIgnoreCase("close"))
		{
			TweetBox.this.dismiss();
		}
		else if(tag.equalsIgnoreCase("submit"))
		{
			Toast.makeText(getContext(), "Sending Tweet...", Toast.LENGTH_SHORT).show();
			tweeter.getTweet(theTweet);
			TweetBox.this.dismiss();
			
		}
	}

	public void setTweet(String message)
	{
		theTweet = message;
		EditText tweetText = (EditText) findViewById(R.id.tweet_text);
		// setText fires the watcher, so the counter is refreshed for the new message too.
		tweetText.setText(theTweet);
	}
}
