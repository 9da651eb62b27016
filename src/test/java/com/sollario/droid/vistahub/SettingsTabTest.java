/*
 * Drives the launcher's settings tab through its buttons under Robolectric, with every network
 * answer set on LocalServer before the tab is built. setUp resets the server with the sample
 * routes. Each test adds its own routes, calls start() to build the host and take the settings
 * module from the "settings" tab, then presses buttons. click and confirm drain the main looper
 * once after each press, and LocalServer.waitFor polls for results of background work. Assertions
 * read visible texts, toasts, dialogs, started intents and the URLs the server logged.
 */
package com.sollario.droid.vistahub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.android.reader.framework.activities.picker.PS_Picker;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.reader.PS_ReaderModule;
import com.sollario.android.reader.framework.activities.tabs.settings.module.PS_SettingsModule;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
	private PS_Application app;
	private PS_TabHostActivity host;
	/**
	 * Set by start(), so view(), text() and click() may only be used after a test has called it.
	 */
	private PS_SettingsModule settings;

	@Before
	public void setUp() throws Exception {
		// Must run before any LocalServer.answer in a test, because its reset clears every earlier
		// route and the request log.
		Start.serveSample();
		app = (PS_Application) RuntimeEnvironment.getApplication();
	}

	private void start() {
		host = Start.startHost();
		// The settings screen is the content view of the tab tagged "settings", which exists only
		// once startHost has waited for that spec.
		settings = (PS_SettingsModule) shadowOf(shadowOf(host.getTabHost()).getSpecByTag("settings")).getContentView();
	}

	private View view(int id) { return settings.findViewById(id); }
	private String text(int id) { return ((TextView) view(id)).getText().toString(); }
	/**
	 * Reads the item text view inside the list's i-th child view.
	 */
	private static String row(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.picker_list_item_tv)).getText().toString();
	}
	private String toast() { return ShadowToast.getTextOfLatestToast(); }

	/**
	 * A condition that is already true skips waitFor's polling loop and just idles the main looper
	 * once, so work posted by the click runs before the test goes on.
	 */
	private void click(int id) {
		view(id).performClick();
		LocalServer.waitFor(() -> true);
	}

	/**
	 * Presses one button of the most recent alert dialog, then drains the main looper the same way
	 * as click.
	 */
	private void confirm(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		LocalServer.waitFor(() -> true);
	}

	/**
	 * Swaps the active network that the connectivity shadow reports and returns the previous one,
	 * so a test can go offline with null and restore it later.
	 */
	private NetworkInfo network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo was = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return was;
	}

	private void serveReport(int status, String body) {
		app.DEVICE_ID = "a1b2c3d4"; // Robolectric's device has no ANDROID_ID
		// The report upload URL is a static field of the module; pointing it at the local server's
		// base makes the POST hit the route set on the next line.
		PS_SettingsModule.POSTURL = LocalServer.base() + "/api/google/report";
		LocalServer.answer("/api/google/report", status, body);
	}

	/**
	 * Creates or resizes a file to exactly size bytes without writing content; setLength truncates
	 * or extends a file that already exists.
	 */
	private void file(File dir, String name, long size) throws Exception {
		dir.mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(new File(dir, name), "rw")) { f.setLength(size); }
	}

	@Test
	public void settingsTabTurnsPushOn() {
		LocalServer.answer("devices/register", 200, "{\"id\":\"dev-7\"}");
		start();
		assertEquals("Push notifications - Disabled", text(R.id.settings_push_button_title));
		// The push toggle asks for confirmation first, and the title turns to Enabled only after
		// the register request returns, hence the wait.
		click(R.id.settings_push_button);
		confirm(DialogInterface.BUTTON_POSITIVE);
		LocalServer.waitFor(() -> text(R.id.settings_push_button_title).endsWith("Enabled"));
		assertTrue(LocalServer.requests().contains("http://push.readerapi.example/api/devices/register"));
	}

	@Test
	public void pushDialogTogglesAndShowsFailures() {
		// The route "devices/" matches both the register and the unregister URL; a longer route
		// added later wins only for URLs it also matches.
		LocalServer.answer("devices/", 500, "");
		start();
		click(R.id.settings_push_button);
		confirm(DialogInterface.BUTTON_POSITIVE);
		LocalServer.waitFor(() -> toast() != null);
		assertEquals("Could not register to notifications at this time. Please try again", toast());
		assertEquals("Push notifications - Disabled", text(R.id.settings_push_button_title));

		// Register now gets 200 from "devices/register", the longer match, while unregister still
		// falls to the 500 of "devices/". That is why the unregister below fails and the title
		// stays Enabled.
		LocalServer.answer("devices/register", 200, "{\"id\":\"dev-7\"}");
		click(R.id.settings_push_button);
		confirm(DialogInterface.BUTTON_POSITIVE);
		LocalServer.waitFor(() -> text(R.id.settings_push_button_title).endsWith("Enabled"));

		click(R.id.settings_push_button);
		assertEquals(app.getString(R.string.str_push_enabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm(DialogInterface.BUTTON_POSITIVE);
		LocalServer.waitFor(() -> toast().startsWith("Could not unregister"));
		assertEquals("Push notifications - Enabled", text(R.id.settings_push_button_title));

		// "devices/unregister" is longer than "devices/", so it now answers the unregister URL.
		LocalServer.answer("devices/unregister", 200, "{}");
		click(R.id.settings_push_button);
		confirm(DialogInterface.BUTTON_POSITIVE);
		LocalServer.waitFor(() -> text(R.id.settings_push_button_title).endsWith("Disabled"));
		assertTrue(LocalServer.requests().contains("http://push.readerapi.example/api/devices/unregister"));
	}

	@Test
	public void pushButtonHiddenWhenUsePushIsNo() {
		// Changed before start(), so the module reads "No" as it builds, and the test expects the
		// push button hidden.
		app.getAppSettingsManager().getAppSettings().usePush = "No";
		start();
		assertEquals(View.GONE, view(R.id.settings_push_button).getVisibility());
	}

	@Test
	public void logoutShownOnlyWhileLoggedIn() {
		LocalServer.answer("api/login", 200, "{\"user_id\":\"u-1\"}");
		start();
		assertEquals(View.GONE, view(R.id.settings_logout_button).getVisibility());
		PS_LoginManager login = app.getSubscriptionManager().getLoginManager();
		boolean[] done = {false};
		// Logs in through the login manager directly, answered by the api/login route; the
		// onResume call afterwards lets the module see the new state.
		login.login("a@b.example", "pw", new PS_LoginManager.LoginListener() {
			@Override public void success() { done[0] = true; }
			@Override public void failure() {}
		});
		LocalServer.waitFor(() -> done[0]);
		settings.onResume();
		assertEquals(View.VISIBLE, view(R.id.settings_logout_button).getVisibility());
		click(R.id.settings_logout_button);
		// The negative button keeps the user logged in; only the positive one logs out, shows the
		// toast and hides the button again.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(login.isLoggedIn());
		click(R.id.settings_logout_button);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertFalse(login.isLoggedIn());
		assertEquals("Logged out", toast());
		assertEquals(View.GONE, view(R.id.settings_logout_button).getVisibility());
	}

	@Test
	public void subscriptionsListPurchasedEditionsAndOpenThePickedOne() throws Exception {
		// One single-payment product, so the subscriptions button leads to the edition picker
		// rather than to the store.
		LocalServer.answer("google/products", 200, "[{\"product_id\":\"single_0601\",\"singlepayment\":true}]");
		LocalServer.answer("google/singlepurchase", 200, "{}");
		// Both "google/singlepurchase" and "google/singlepurchases" match the list URL, and the
		// longer key wins, so the list gets e-0101 and the single verification gets {}.
		LocalServer.answer("google/singlepurchases", 200, "[{\"edition_guid\":\"e-0101\"}]");
		LocalServer.answer("get_android_edition.aspx?eid=e-0601", 200, "{\"Name\":\"June 2014\",\"Date\":\"01/06/2014\"}");
		// A recorded store purchase with payload e-0601; with e-0101 from the server list it makes
		// the two purchased editions awaited below.
		IabHelper.recordPurchase(app, new Purchase("inapp", "{\"productId\":\"single_0601\",\"orderId\":\"o-1\",\"purchaseToken\":\"t-1\",\"developerPayload\":\"e-0601\"}"));
		start();
		LocalServer.waitFor(() -> app.getSubscriptionManager().getPurchasedEditions().size() == 2);
		assertEquals(View.VISIBLE, view(R.id.settings_subs_button).getVisibility());
		click(R.id.settings_subs_button);
		// The button starts the picker for a result, and the picker intent carries the edition
		// GUIDs under "strings".
		Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(2, pick.getIntExtra("mode", 0));
		List<String> editions = Arrays.asList(pick.getStringArrayExtra("strings"));
		for (String eguid : new String[] {"e-0601", "e-0101"}) {
			// Builds a fresh picker from the same intent on each pass, so each pass picks one row
			// and feeds its result back to the host.
			PS_Picker picker = Robolectric.buildActivity(PS_Picker.class, pick).setup().get();
			ListView list = (ListView) picker.findViewById(R.id.ps_picker_list);
			int row = editions.indexOf(eguid);
			// Waits until the e-0601 row shows the name and date served by
			// get_android_edition.aspx, so the row texts are loaded before the click.
			LocalServer.waitFor(() -> row(list, editions.indexOf("e-0601")).equals("June 2014 - 01/06/2014"));
			shadowOf(list).performItemClick(row);
			// The picker and the host are built separately, so the picker's result code and intent
			// are handed to the host by hand.
			shadowOf(host).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			LocalServer.waitFor(() -> true);
			Intent reader = shadowOf(host).getNextStartedActivity();
			assertEquals(PS_ReaderModule.class.getName(), reader.getComponent().getClassName());
			assertEquals(eguid, reader.getStringExtra("editionGUID"));
			assertEquals("5f1c2d7e-8a43-4b9e-9c21-6d0e4a7b3f18", reader.getStringExtra("pubGUID"));
		}
		shadowOf(host).clearNextStartedActivities();
		// A cancelled pick must start nothing; earlier intents are cleared first, so the null
		// check sees only what this result started.
		shadowOf(host).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(host).getNextStartedActivity());
		// With no active network the button shows a toast and starts no picker.
		network(null);
		click(R.id.settings_subs_button);
		assertEquals("No network available", toast());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void subscriptionsWithoutSinglesOpenTheStorePage() {
		// Only a monthly product and no single payments: the button asks to go to the store, and
		// confirming opens the store page for this package.
		LocalServer.answer("google/products", 200, "[{\"product_id\":\"monthly\",\"monthly\":true}]");
		start();
		LocalServer.waitFor(() -> view(R.id.settings_subs_button).getVisibility() == View.VISIBLE);
		click(R.id.settings_subs_button);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.sollario.droid.vistahub", shadowOf(host).getNextStartedActivity().getDataString());
	}

	@Test
	public void subscriptionsHiddenWithoutProductsOrPayments() {
		start();
		// No products route is set here, so waiting for the singlepurchases request lets the
		// startup requests finish before onResume rechecks the button.
		LocalServer.waitFor(() -> LocalServer.requests().toString().contains("singlepurchases"));
		settings.onResume();
		assertEquals(View.GONE, view(R.id.settings_subs_button).getVisibility());
		// With the manufacturer set to Amazon, the test serves amazon/products and expects the app
		// to use subscriptions while still hiding the button.
		ShadowBuild.setManufacturer("Amazon");
		LocalServer.answer("amazon/products", 200, "[{\"product_id\":\"monthly\",\"monthly\":true}]");
		start();
		LocalServer.waitFor(() -> app.getSubscriptionManager().doesAppUseSubscription());
		settings.onResume();
		assertEquals(View.GONE, view(R.id.settings_subs_button).getVisibility());
		// With payments turned off there is no subscription manager at all, and both the
		// subscriptions and logout buttons stay hidden.
		app.getAppSettingsManager().getAppSettings().usesPayments = "no";
		start();
		assertNull(app.getSubscriptionManager());
		assertEquals(View.GONE, view(R.id.settings_subs_button).getVisibility());
		assertEquals(View.GONE, view(R.id.settings_logout_button).getVisibility());
	}

	@Test
	public void storageShowsTheCacheSizeByItsRuleAndClearsTheAppData() throws Exception {
		// The label shows 1KB here although 1536 bytes alone is 1.5KB, so fractions of a unit are
		// dropped.
		file(app.getCacheDir(), "page.png", 1536);
		file(app.getFilesDir(), "edition.pdf", 10);
		start();
		assertEquals("Clear all application data (1KB)", text(R.id.settings_storage_button_desc));
		click(R.id.settings_storage_button);
		// Confirming empties the cache and the files directory, and the label is refreshed to 0B.
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Clear all application data (0B)", text(R.id.settings_storage_button_desc));
		assertEquals(0, app.getCacheDir().list().length);
		assertFalse(new File(app.getFilesDir(), "edition.pdf").exists());

		// Each pass resizes the same cache/sub/f after the cache was emptied above. So 1048575
		// bytes, which is 1023.999KB, shows as 1023KB, and 3221225472, which is 3 x 1024^3, shows
		// as 3GB.
		long[] sizes = {1023, 1024, 1048575, 1048576, 1073741823, 3221225472L};
		String[] shown = {"1023B", "1KB", "1023KB", "1MB", "1023MB", "3GB"};
		for (int i = 0; i < sizes.length; i++) {
			file(new File(app.getCacheDir(), "sub"), "f", sizes[i]);
			assertEquals(shown[i], PS_SettingsModule.getCacheSize(app));
		}
	}

	@Test
	public void feedbackUploadsTheLogThenOpensTheEmailWithTheReport() {
		// A logged activity gives the feedback button something to upload; the next test's first
		// click has none.
		TXLogger.recordActivity(app, "Billing not supported");
		serveReport(200, "{\"report_id\":42,\"reportLocation\":\"http://reports.example/42\"}");
		start();
		click(R.id.settings_feedback_button);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		LocalServer.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null && !progress.isShowing());
		Intent mail = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail body must carry both the report_id and the reportLocation from the server's
		// JSON.
		assertTrue(body, body.contains("Diagnostic Report ID: 42") && body.contains("Diagnostic Report Location: http://reports.example/42"));
	}

	@Test
	public void feedbackWithoutLogOfflineAndFailedUpload() {
		// The 303 answer matters only for the third click; the first click has no log recorded yet
		// and opens mail without diagnostic lines.
		serveReport(303, "");
		start();
		click(R.id.settings_feedback_button);
		assertFalse(shadowOf(host).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Diagnostic"));

		TXLogger.recordActivity(app, "Billing not supported");
		// Offline with a log pending, the test expects the No network toast instead of an upload.
		NetworkInfo online = network(null);
		click(R.id.settings_feedback_button);
		assertEquals("No network available", toast());

		network(online);
		// Back online, the upload gets the 303 set above, and the test expects an Error toast and
		// no mail.
		click(R.id.settings_feedback_button);
		Dialog progress = ShadowDialog.getLatestDialog();
		LocalServer.waitFor(() -> !progress.isShowing());
		assertEquals("Error", toast());
		assertNull(shadowOf(host).getNextStartedActivity());

		// A 2-byte body under a declared length of 100 makes the server cut the reply short, so
		// reading it fails. The toast is reset so the Error check sees a new toast.
		LocalServer.answer("/api/google/report", 200, "{}", "Content-Length", "100");
		ShadowToast.reset();
		click(R.id.settings_feedback_button);
		Dialog reading = ShadowDialog.getLatestDialog();
		LocalServer.waitFor(() -> !reading.isShowing());
		assertEquals("Error", toast());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void termsPrivacyAndFaqOpenInTheWebDialog() {
		start();
		// Each button opens a dialog holding a WebView, and the test expects that view to load its
		// own page on the publisher site.
		int[] buttons = {R.id.settings_terms_button, R.id.settings_privacy_button, R.id.settings_faq_button};
		String[] pages = {"terms.aspx", "privacy.aspx", "FAQ.aspx"};
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			WebView web = webView(dialog.getWindow().getDecorView());
			assertEquals("http://www.publisher.example/" + pages[i], shadowOf(web).getLastLoadedUrl());
		}
	}

	/**
	 * Depth-first search of the view tree, returning the first WebView found, or null when there
	 * is none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
