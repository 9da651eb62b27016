/*
 * Each test first rebuilds the application's subscription manager from a canned product list, then
 * opens the subscription dialog for one edition. It checks which boxes and buttons the settings
 * and products produce, and what login, restore and purchase do. A purchase only succeeds when one
 * has been recorded with the store helper beforehand, and granted() then reads whether the manager
 * allows access to the edition. Network loss is simulated by clearing the active network info,
 * which the test later puts back. Settings are changed on the live settings object, so a change
 * only shows in dialogs built after it.
 */
package com.sollario.android.reader.framework.activities.tabs.subs.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.droid.vistahub.LocalServer;
import com.sollario.droid.vistahub.R;
import com.sollario.golfermagazine.Golfer_SubsDialog;
import com.sollario.subscriptionsdk.PS_Misc;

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


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubsDialogsTest {

	/**
	 * The same guid goes into the dialog's "pguid" extra, the purchase dialog's "pubGuid" extra
	 * and requestPermission, so all three refer to one publication.
	 */
	static final String GUID = "5f1c2d7e-8a43-4b9e-9c21-6d0e4a7b3f18";
	/**
	 * In the product JSON, monthly marks a subscription product and singlepayment a one-off
	 * purchase, and display_price is the text the buttons show.
	 */
	static final String MONTHLY = "{\"product_id\":\"ncg.monthly\",\"display_price\":\"£2.99\",\"monthly\":true}";
	static final String SINGLE = "{\"product_id\":\"ncg.single\",\"display_price\":\"£1.49\",\"singlepayment\":true}";
	private PS_Application app;
	private PS_AppSettings settings;
	private Activity owner;
	/**
	 * Counts verification callbacks; manager() waits for this to grow past its earlier value.
	 */
	private int verified;

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
		app = (PS_Application) RuntimeEnvironment.getApplication();
		settings = app.getAppSettingsManager().getAppSettings();
		owner = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Rebuilds the manager and blocks until its callback fires once more, so products are loaded
	 * before any dialog opens. The 500 case in the last test shows the callback also fires when
	 * the product request fails.
	 */
	private void manager(String store, int status, String products) {
		LocalServer.answer(store + "/products", status, products);
		int before = verified;
		app.setUpSubscriptionManager(owner, () -> verified++);
		LocalServer.waitFor(() -> verified > before);
	}

	/**
	 * After setup, the main looper is idled so that work posted while the dialog was created has
	 * run before the checks.
	 */
	private Golfer_SubsDialog dialog(String date) {
		Intent intent = new Intent(app, Golfer_SubsDialog.class).putExtra("pguid", GUID).putExtra("eguid", "e-1").putExtra("date", date);
		Golfer_SubsDialog dialog = Robolectric.buildActivity(Golfer_SubsDialog.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private PS_GooglePurchaseDialog purchaseDialog() {
		return Robolectric.buildActivity(PS_GooglePurchaseDialog.class, new Intent().putExtra("pubGuid", GUID)).setup().get();
	}

	/**
	 * Records an owned purchase of the given type ("inapp" or "subs") and product id, so the next
	 * store query finds it.
	 */
	private static void own(String type, String sku) throws Exception {
		IabHelper.recordPurchase(RuntimeEnvironment.getApplication(), new Purchase(type, "{\"productId\":\"" + sku + "\",\"orderId\":\"o-1\",\"purchaseToken\":\"t-1\"}"));
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Uses String.valueOf, so a null message compares as "null" instead of throwing.
	 */
	private static boolean alerted(String message) {
		return ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	private static boolean toasted(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Matching on the end of the URL means a request with a query string after part is not
	 * counted.
	 */
	private long sent(String part) {
		return LocalServer.requests().stream().filter(u -> u.endsWith(part)).count();
	}

	/**
	 * The flag is read straight after requestPermission returns, so only a grant delivered during
	 * that call counts, and a denial also reads as false.
	 */
	private boolean granted() {
		boolean[] granted = new boolean[1];
		app.getSubscriptionManager().requestPermission(GUID, "e-1", new PS_Misc.GetAccessListener() {
			@Override public void onAccessGranted() { granted[0] = true; }
			@Override public void onAccessDenied() {}
		});
		return granted[0];
	}

	/**
	 * Searches the view tree depth-first for the first view of class c, checking the view itself
	 * before its children, and returns null when none matches.
	 */
	private static View find(View view, Class<?> c) {
		if (c.isInstance(view)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), c);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void boxesAndCustomLoginFollowTheSettingsFaqAndIssuesOpenTheirPages() {
		// An empty product list gives the default dialog: the login is shown, with no trial box
		// and no single box.
		manager("google", 200, "[]");
		Golfer_SubsDialog dialog = dialog("01/06/2014");
		assertTrue(shown(dialog, R.id.login_container));
		assertFalse(shown(dialog, R.id.ps_trial_info_box));
		assertFalse(shown(dialog, R.id.ps_subscription_single_box));
		// The FAQ button's visibility follows the show_faq_button resource, and clicking it opens
		// a dialog whose web view loads faqlocation.
		assertEquals(app.getResources().getBoolean(R.bool.show_faq_button), shown(dialog, R.id.ps_sollario_faq_button));
		dialog.findViewById(R.id.ps_sollario_faq_button).performClick();
		WebView faq = (WebView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		assertEquals(settings.faqlocation, shadowOf(faq).getLastLoadedUrl());
		// issues(null) starts an ACTION_SEND intent addressed only to ContactDeveloperEmail.
		dialog.issues(null);
		Intent mail = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {settings.ContactDeveloperEmail}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// Turning psintegration off for the first publication hides the login container, and the
		// other fields turn on the info box, the button text and the custom login.
		settings.publications.get(0).psintegration = "no";
		settings.showsubinfobox = "yes";
		settings.subinfoboxtext = "Try a month free";
		settings.purchaseButtonText = "Subscribe now";
		settings.showCustomLogin = "yes";
		settings.customLoginImage = "http://images.example/login.png";
		settings.customLoginDescription = "<b>Club</b> members";
		settings.customLoginFirstPlaceholder = "Member number";
		settings.customLoginSecondPlaceholder = "Postcode";
		dialog = dialog("01/06/2014");
		assertFalse(shown(dialog, R.id.login_container));
		assertTrue(shown(dialog, R.id.ps_trial_info_box));
		assertFalse(shown(dialog, R.id.ps_iv_trial_info));
		assertEquals("Try a month free", text(dialog, R.id.ps_tv_trial_info));
		assertEquals("Subscribe now", text(dialog, R.id.btn_purchase));
		assertTrue(shown(dialog, R.id.ps_sollario_login_image));
		// The custom login image is fetched from its URL, which shows up as a LocalServer request.
		LocalServer.waitFor(() -> LocalServer.requests().contains(settings.customLoginImage));
		assertFalse(shown(dialog, R.id.ps_sollario_customlogin_image));
		// Markup in the description is dropped when shown, so "<b>Club</b> members" reads "Club
		// members".
		assertEquals("Club members", text(dialog, R.id.custom_login_description));
		assertEquals("Member number", ((EditText) dialog.findViewById(R.id.ps_sollario_login_email)).getHint().toString());
		// With the custom login, the second field takes plain text instead of a password input
		// type.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) dialog.findViewById(R.id.ps_sollario_login_password)).getInputType());
		// With the info box off, the custom login image replaces the other login image view.
		settings.showsubinfobox = "no";
		dialog = dialog("01/06/2014");
		assertTrue(shown(dialog, R.id.ps_sollario_customlogin_image));
		assertFalse(shown(dialog, R.id.ps_sollario_login_image));
	}

	@Test
	public void loginSaysWhatIsMissingOrRefusedAndSendsOnlyWhenComplete() {
		manager("google", 200, "[]");
		Golfer_SubsDialog dialog = dialog("01/06/2014");
		((EditText) dialog.findViewById(R.id.ps_sollario_login_email)).setText("member@club.example");
		// Only the email is filled, so login stops at the incomplete-details alert.
		dialog.login(null);
		assertTrue(alerted(app.getString(R.string.str_incomplete_details_entered)));
		((EditText) dialog.findViewById(R.id.ps_sollario_login_password)).setText("secret");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, login alerts and sends nothing, which sent("api/login")
		// confirms.
		shadowOf(cm).setActiveNetworkInfo(null);
		dialog.login(null);
		assertTrue(alerted(app.getString(R.string.str_no_network_available)));
		assertEquals(0, sent("api/login"));
		shadowOf(cm).setActiveNetworkInfo(online);
		LocalServer.answer("api/login", 401, "");
		dialog.login(null);
		// A 401 answer leads to exactly one login request and a showing alert titled with the
		// unsuccessful-login string.
		LocalServer.waitFor(() -> sent("api/login") == 1 && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& app.getString(R.string.str_login_unsusccessful).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertFalse(dialog.isFinishing());
		assertFalse(app.getSubscriptionManager().getLoginManager().isLoggedIn());
	}

	@Test
	public void singleAndSpecialButtonsFollowTheWeekdayAndBuyThroughTheStore() throws Exception {
		// Two single-payment products are listed: a plain one, and a special one limited to Sunday
		// through dayOfWeek.
		manager("google", 200, "[" + SINGLE + ",{\"product_id\":\"ncg.sunday\",\"display_price\":\"£0.99\",\"singlepayment\":true,"
				+ "\"specialpayment\":true,\"dayOfWeek\":[\"Sunday\"]}]");
		// The date is read day first, so this is a Sunday: the special button shows its price and
		// the plain single button is hidden.
		Golfer_SubsDialog dialog = dialog("01/06/2014");
		assertTrue(shown(dialog, R.id.ps_subscription_single_box));
		assertFalse(shown(dialog, R.id.btn_purchase_single));
		assertEquals("£0.99", text(dialog, R.id.btn_purchase_special));
		// Nothing is owned yet, so the purchase fails with a toast, the dialog stays open and no
		// access is granted.
		dialog.findViewById(R.id.btn_purchase_special).performClick();
		LocalServer.waitFor(() -> toasted(app.getString(R.string.str_purchase_failed)));
		assertFalse(dialog.isFinishing());
		assertFalse(granted());

		// The next day is a Monday, so the special button hides and the single button shows its
		// own price.
		Golfer_SubsDialog monday = dialog("02/06/2014");
		assertFalse(shown(monday, R.id.btn_purchase_special));
		assertEquals("£1.49", text(monday, R.id.btn_purchase_single));
		// Once an owned "inapp" purchase is recorded, the click posts once to
		// google/singlepurchase, finishes the dialog, toasts success and grants access.
		own("inapp", "ncg.single");
		LocalServer.answer("google/singlepurchase", 200, "{}");
		monday.findViewById(R.id.btn_purchase_single).performClick();
		LocalServer.waitFor(() -> monday.isFinishing() && sent("google/singlepurchase") == 1);
		assertTrue(toasted(app.getString(R.string.str_purchase_success)));
		assertTrue(granted());
	}

	@Test
	public void restoreClosesOnlyWhenTheStoreHoldsASubscription() throws Exception {
		manager("google", 200, "[" + MONTHLY + "]");
		Golfer_SubsDialog dialog = dialog("01/06/2014");
		dialog.restore(null);
		// With nothing owned, restore alerts that no subscription was found and leaves the dialog
		// open.
		LocalServer.waitFor(() -> alerted(app.getString(R.string.str_no_subscription_found)));
		assertFalse(dialog.isFinishing());
		// After a "subs" purchase of the monthly product is recorded, restore finishes the dialog
		// and grants access.
		own("subs", "ncg.monthly");
		dialog.restore(null);
		LocalServer.waitFor(dialog::isFinishing);
		assertTrue(granted());
	}

	@Test
	public void amazonBuysTheFirstSubscriptionDirectly() {
		// With this manufacturer, products come from amazon/products and purchases are posted to
		// amazon/subscriptionpurchase.
		ShadowBuild.setManufacturer("Amazon");
		// btn_purchase buys the first subscription product, not the single product listed before
		// it.
		manager("amazon", 200, "[" + SINGLE + ",{\"product_id\":\"ncg.amz.monthly\",\"monthly\":true}]");
		Golfer_SubsDialog dialog = dialog("01/06/2014");
		dialog.findViewById(R.id.btn_purchase).performClick();
		LocalServer.waitFor(() -> toasted(app.getString(R.string.str_purchase_failed)));
		assertFalse(dialog.isFinishing());
		assertFalse(granted());
		// After a SUBSCRIPTION receipt for that product is recorded, the click posts one
		// subscriptionpurchase and finishes the dialog without starting another activity.
		PurchasingManager.recordPurchase(app, new Receipt("ncg.amz.monthly", Item.ItemType.SUBSCRIPTION, "tok"));
		dialog.findViewById(R.id.btn_purchase).performClick();
		LocalServer.waitFor(() -> dialog.isFinishing() && sent("amazon/subscriptionpurchase") == 1);
		assertNull(shadowOf(dialog).getNextStartedActivity());
		assertTrue(granted());
	}

	@Test
	public void productFailuresAreShownGooglePurchaseDialogClosesWarnsOfflineAndFailsUnpaid() {
		// A 500 on products makes the dialog alert that retrieval failed, and a purchase dialog
		// opened then finishes with an error alert.
		manager("google", 500, "");
		dialog("01/06/2014");
		LocalServer.waitFor(() -> alerted(app.getString(R.string.str_failed_to_retrieve_product)));
		PS_GooglePurchaseDialog failed = purchaseDialog();
		LocalServer.waitFor(failed::isFinishing);
		assertTrue(alerted(app.getString(R.string.str_error)));
		// An empty product list also closes the purchase dialog.
		LocalServer.answer("google/products", 200, "[]");
		PS_GooglePurchaseDialog none = purchaseDialog();
		LocalServer.waitFor(none::isFinishing);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Offline, the purchase dialog alerts as soon as setup ends, with no waiting.
		shadowOf(cm).setActiveNetworkInfo(null);
		purchaseDialog();
		assertTrue(alerted(app.getString(R.string.str_no_network_available)));
		shadowOf(cm).setActiveNetworkInfo(online);

		// With a monthly product, the dialog adds btn_monthly tagged with that product id and
		// keeps the annual button hidden.
		manager("google", 200, "[" + MONTHLY + "]");
		PS_GooglePurchaseDialog unpaid = purchaseDialog();
		LocalServer.waitFor(() -> unpaid.findViewById(R.id.btn_monthly) != null);
		Button monthly = (Button) unpaid.findViewById(R.id.btn_monthly);
		assertEquals("ncg.monthly", monthly.getTag());
		assertFalse(shown(unpaid, R.id.btn_annual));
		// Nothing is owned, so the click toasts failure, keeps the dialog open and posts no
		// subscriptionpurchase.
		monthly.performClick();
		LocalServer.waitFor(() -> toasted(app.getString(R.string.str_purchase_failed)));
		assertFalse(unpaid.isFinishing());
		assertEquals(0, sent("google/subscriptionpurchase"));
		assertFalse(granted());
	}
}
