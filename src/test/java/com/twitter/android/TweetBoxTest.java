/*
 * Shows a TweetBox dialog, then checks its text field, remaining-character label, submit and
 * cancel. The box appends "#NationalClubGolfer" to the starting text. The label counts down from
 * 140: "Read the May issue #NationalClubGolfer" is 38 characters, leaving 102. Submit hands the
 * edited text to the callback, shows a toast and closes the box. Cancel only closes it.
 */
package com.twitter.android;

import alvatec.blogspot.com.R;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TweetBoxTest {

	@Test
	public void appendsHashtagCountsCharactersAndSubmitsOrCancels() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> tweets = new ArrayList<String>();
		TweetBox box = new TweetBox(a, android.R.style.Theme_Dialog, "Read the May issue", tweets::add);
		box.show();
		EditText text = (EditText) box.findViewById(R.id.tweet_text);
		TextView chars = (TextView) box.findViewById(R.id.tweet_chars);
		assertEquals("Read the May issue #NationalClubGolfer", text.getText().toString());
		assertEquals("102 Characters remaining", chars.getText().toString());
		// 150 'x' characters go past the limit, so the label goes negative: 140 − 150 = −10.
		text.setText(new String(new char[150]).replace('\0', 'x'));
		assertEquals("-10 Characters remaining", chars.getText().toString());
		text.setText("Edited");
		box.findViewById(R.id.tweet_submit_button).performClick();
		assertEquals(Arrays.asList("Edited"), tweets);
		assertEquals("Sending Tweet...", ShadowToast.getTextOfLatestToast());
		assertFalse(box.isShowing());

		TweetBox other = new TweetBox(a, android.R.style.Theme_Dialog, "Other", tweets::add);
		other.show();
		other.findViewById(R.id.tweet_cancel_button).performClick();
		assertFalse(other.isShowing());
		// Cancel left the list at the one earlier tweet, so cancelling never calls the callback.
		assertEquals(1, tweets.size());
	}
}
