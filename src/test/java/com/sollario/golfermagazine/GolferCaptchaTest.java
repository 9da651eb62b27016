/*
 * Drives the golfer and farmer registration forms through Robolectric by filling fields, picking
 * dialog items and pressing submit. It checks three outcomes: the toast an incomplete form shows,
 * the single query-string request a complete form sends, and the registerSaved flag it closes
 * with. The static helpers are shared building blocks: type and pick fill the form, rejects
 * expects a toast, and submit waits for the activity to finish and returns the flag. LocalServer
 * is reset before each test, so the recorded requests start empty.
 */
package com.sollario.golfermagazine;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.droid.vistahub.LocalServer;
import com.sollario.droid.vistahub.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GolferCaptchaTest {

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Clicking the field opens a dialog, and the list is taken from whichever dialog opened last,
	 * so this lookup must follow the click. The item number is used as both the position and the
	 * row id.
	 */
	public static void pick(Activity a, int id, int item) {
		a.findViewById(id).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(com.sollario.captcha.R.id.captcha_dialog_list);
		list.performItemClick(null, item, item);
	}

	/**
	 * Presses submit and expects this message as the most recent toast.
	 */
	public static void rejects(Activity a, String message) {
		a.findViewById(R.id.captcha_submit_button).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	/** Submits and returns the registerSaved flag the form closes with. */
	public static boolean submit(Activity a) {
		a.findViewById(R.id.captcha_submit_button).performClick();
		// Submitting runs the request in the background, so the result can only be read once the
		// activity is finishing.
		LocalServer.waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Defaults to false, so a missing extra reads the same as a failed registration.
		return shadowOf(a).getResultIntent().getBooleanExtra("registerSaved", false);
	}

	public static Golfer_Captcha filledGolfer(Intent intent) {
		Golfer_Captcha c = Robolectric.buildActivity(Golfer_Captcha.class, intent).setup().get();
		type(c, R.id.captcha_fullname, "Ann");
		type(c, R.id.captcha_county, "Kent");
		type(c, R.id.captcha_postcode, "CT1");
		type(c, R.id.captcha_email, "ann@club.example");
		pick(c, R.id.captcha_handicap, 2);
		pick(c, R.id.captcha_age, 1);
		pick(c, R.id.captcha_ball, 3);
		pick(c, R.id.captcha_hardware, 3);
		return c;
	}

	/**
	 * With fill false the form is left empty for the validation test; with true every answer is
	 * set and the terms box is checked.
	 */
	private FarmerCaptcha farmer(boolean fill) {
		FarmerCaptcha f = Robolectric.buildActivity(FarmerCaptcha.class).setup().get();
		if (fill) {
			type(f, R.id.captcha_email, "bo@farm.example");
			type(f, R.id.captcha_postcode, "AB1 2CD");
			pick(f, R.id.captcha_button_left, 0);
			pick(f, R.id.captcha_button_middle, 0);
			pick(f, R.id.captcha_button_right, 1);
			((CheckBox) f.findViewById(R.id.captcha_checkbox)).setChecked(true);
		}
		return f;
	}

	@Test
	public void eachMissingGolferFieldHasItsMessageAndAFullFormRegisters() {
		Golfer_Captcha c = Robolectric.buildActivity(Golfer_Captcha.class).setup().get();
		// Each rejects call names the first field that is still invalid, so the messages follow
		// the form's check order: name, county, postcode, email, handicap, age, ball, hardware.
		rejects(c, "Please enter your name");
		type(c, R.id.captcha_fullname, "Ann");
		rejects(c, "Please enter a county");
		type(c, R.id.captcha_county, "Tyne & Wear");
		rejects(c, "Please enter a postcode");
		type(c, R.id.captcha_postcode, "CT1");
		rejects(c, "Please enter a valid email address");
		// ann@club is refused just like an empty email.
		type(c, R.id.captcha_email, "ann@club");
		rejects(c, "Please enter a valid email address");
		type(c, R.id.captcha_email, "ann+golf@club.example");
		rejects(c, "Please choose your handicap");
		pick(c, R.id.captcha_handicap, 2);
		// Position 2 of the handicap list shows 10-18 on the button, and that is the value later
		// sent as handicap.
		assertEquals("10-18", ((TextView) c.findViewById(R.id.captcha_handicap)).getText().toString());
		rejects(c, "Please choose your age");
		pick(c, R.id.captcha_age, 4);
		rejects(c, "Please choose your ball");
		pick(c, R.id.captcha_ball, 3);
		rejects(c, "Please choose your hardware");
		pick(c, R.id.captcha_hardware, 3);
		// No request is made while any check fails.
		assertEquals(0, LocalServer.requests().size());
		LocalServer.answer("golfer/register.aspx", 200, "{\"status\":200}");
		assertTrue(submit(c));
		// Values are percent-encoded with spaces as %20: the county's & becomes %26, the email's +
		// and @ become %2B and %40, and age item 4 is sent as 65%2B.
		assertEquals("[http://captcha.publisher.example/golfer/register.aspx?fullname=Ann&county=Tyne%20%26%20Wear&postcode=CT1"
				+ "&email=ann%2Bgolf%40club.example&handicap=10-18&age=65%2B&ball=Srixon&hardware=Ping"
				+ "&pubguid=5f1c2d7e-8a43-4b9e-9c21-6d0e4a7b3f18]", LocalServer.requests().toString());
	}

	@Test
	public void otherAnswersFailuresSkipAndBackCloseWithFalse() {
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// Runs each task on a new thread and joins it, which makes execution synchronous and
		// catches any exception the task throws, so the test can assert there were none.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			t.setUncaughtExceptionHandler((th, e) -> crashes.add(e));
			t.start();
			try { t.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
		});
		LocalServer.answer("golfer/register.aspx", 500, "");
		assertEquals(false, submit(filledGolfer(null)));
		assertEquals("Could not register at this time, plese try again later", ShadowToast.getTextOfLatestToast());
		assertEquals("[]", crashes.toString());
		// A 200 answer whose JSON status is 500 also closes with false.
		LocalServer.answer("golfer/register.aspx", 200, "{\"status\":500}");
		assertEquals(false, submit(filledGolfer(null)));
		Golfer_Captcha c = Robolectric.buildActivity(Golfer_Captcha.class).setup().get();
		c.findViewById(R.id.captcha_skip_button).performClick();
		assertTrue(c.isFinishing());
		// The default here is true, which proves skip writes false explicitly.
		assertEquals(false, shadowOf(c).getResultIntent().getBooleanExtra("registerSaved", true));
		c = Robolectric.buildActivity(Golfer_Captcha.class).setup().get();
		c.onBackPressed();
		assertEquals(false, shadowOf(c).getResultIntent().getBooleanExtra("registerSaved", true));
	}

	@Test
	public void farmerFormChecksEachAnswerAndRegisters() {
		FarmerCaptcha f = farmer(false);
		rejects(f, "Please enter a valid email address");
		type(f, R.id.captcha_email, "bo+farm@farm.example");
		rejects(f, "Please enter a valid postcode");
		type(f, R.id.captcha_postcode, "AB1 2CD");
		rejects(f, "Please enter your profession");
		pick(f, R.id.captcha_button_left, 0);
		rejects(f, "Please enter your subcription status");
		pick(f, R.id.captcha_button_middle, 0);
		rejects(f, "Please enter the hectares farmed");
		pick(f, R.id.captcha_button_right, 0);
		rejects(f, "You must agree to the Terms of Service");
		((CheckBox) f.findViewById(R.id.captcha_checkbox)).setChecked(true);
		assertEquals(0, LocalServer.requests().size());
		LocalServer.answer("register.aspx", 200, "{\"status\":200}");
		// The farmer query starts with &, and the postcode is sent with its space removed, so AB1
		// 2CD becomes AB12CD.
		assertTrue(submit(f));
		assertEquals("[http://captcha.publisher.example/register.aspx?&email=bo%2Bfarm%40farm.example&postcode=AB12CD&profession=18-24&receive=Male&hectares=Under%2050]",
				LocalServer.requests().toString());
		LocalServer.answer("register.aspx", 500, "");
		assertEquals(false, submit(farmer(true)));
	}
}
