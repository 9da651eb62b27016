/*
 * Drives the Captcha registration form with helpers shared from GolferCaptchaTest. Each unanswered
 * field in turn yields its own rejection message, and a complete form sends one register.aspx
 * request carrying the encoded answers. Only a JSON status of 200 in the reply makes submit report
 * true. The terms link opens a page that keeps its web view hidden until loading finishes.
 */
package com.sollario.captcha;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.sollario.droid.vistahub.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.sollario.golfermagazine.GolferCaptchaTest.pick;
import static com.sollario.golfermagazine.GolferCaptchaTest.rejects;
import static com.sollario.golfermagazine.GolferCaptchaTest.submit;
import static com.sollario.golfermagazine.GolferCaptchaTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {

	@Before
	public void setUp() throws Exception {
		// Clears canned answers and logged requests, so request counts start from zero.
		LocalServer.reset();
	}

	/**
	 * Builds a form with every answer given, for tests that only vary the server reply.
	 */
	private Captcha filled() {
		Captcha c = Robolectric.buildActivity(Captcha.class).setup().get();
		type(c, R.id.captcha_email, "cy@mail.example");
		pick(c, R.id.captcha_button_left, 1);
		pick(c, R.id.captcha_button_middle, 1);
		((CheckBox) c.findViewById(R.id.captcha_checkbox)).setChecked(true);
		return c;
	}

	@Test
	public void eachMissingAnswerHasItsMessageAndAFullFormRegisters() {
		Captcha c = Robolectric.buildActivity(Captcha.class).setup().get();
		// Fields are checked in the order email, age group, gender, terms, and each rejects() call
		// hits the first one still missing.
		rejects(c, "Please enter a valid email address");
		type(c, R.id.captcha_email, "cy+news@mail.example");
		rejects(c, "Please enter your age group");
		// Option 4 on the left button and option 1 on the middle button come out as age "55+" and
		// gender "Female" in the request.
		pick(c, R.id.captcha_button_left, 4);
		rejects(c, "Please enter your gender");
		pick(c, R.id.captcha_button_middle, 1);
		rejects(c, "You must agree to the Terms of Service");
		((CheckBox) c.findViewById(R.id.captcha_checkbox)).setChecked(true);
		// Rejected submits never reach the server.
		assertEquals(0, LocalServer.requests().size());
		LocalServer.answer("register.aspx", 200, "{\"status\":200}");
		assertTrue(submit(c));
		// "+" and "@" are sent as %2B and %40 in both the email and the age, and the pubguid is
		// appended last.
		assertEquals("[http://captcha.publisher.example/register.aspx?email=cy%2Bnews%40mail.example&age=55%2B&gender=Female"
				+ "&pubguid=5f1c2d7e-8a43-4b9e-9c21-6d0e4a7b3f18]", LocalServer.requests().toString());
	}

	@Test
	public void otherAnswersAndFailuresCloseWithFalse() {
		LocalServer.answer("register.aspx", 200, "{\"status\":403}");
		// A 200 reply whose JSON status is 403 and a plain 500 reply both make submit return
		// false.
		assertEquals(false, submit(filled()));
		LocalServer.answer("register.aspx", 500, "");
		assertEquals(false, submit(filled()));
	}

	@Test
	public void termsLinkOpensTheTermsPageShownOnceLoaded() {
		Captcha c = Robolectric.buildActivity(Captcha.class).setup().get();
		c.findViewById(R.id.captcha_check_text).performClick();
		Intent terms = shadowOf(c).getNextStartedActivity();
		CaptchaWebview page = Robolectric.buildActivity(CaptchaWebview.class, terms).setup().get();
		WebView web = (WebView) page.findViewById(R.id.captcha_webview);
		assertEquals("http://www.publisher.example/golfer/terms.html", shadowOf(web).getLastLoadedUrl());
		// The web view stays invisible behind the progress view until onPageFinished fires, which
		// the test does by hand below, and then the two swap.
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.progress_captcha).getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.progress_captcha).getVisibility());
		page.findViewById(R.id.captcha_webview_backbutton).performClick();
		assertTrue(page.isFinishing());
	}
}
