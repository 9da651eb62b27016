/*
 * Follows edition taps from the archive through the subscription checks, against LocalServer
 * routes and purchases recorded on IabHelper. setUp serves the sample, a three-product list and an
 * empty server purchase list, and start() builds the host and archive and waits for the startup
 * purchase request. Tests then record purchases or log in, tap a cover, and judge from the started
 * intent whether the edition was locked (subs dialog) or open (reader). sent() counts requests to
 * check how often the app asked the server.
 */
package com.sollario.droid.vistahub;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.reader.PS_ReaderModule;
import com.sollario.android.reader.framework.activities.tabs.subs.dialogs.PS_GooglePurchaseDialog;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.golfermagazine.Golfer_SubsDialog;
import com.sollario.golfermagazine.HorizontalListView;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening editions, the subscription dialogs, purchase and its verification through the launcher and archive; the store answers unpaid unless a test records a purchase. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	/**
	 * Publication GUID the tests expect in the started intents; it is only compared, never derived
	 * here.
	 */
	static final String GUID = "5f1c2d7e-8a43-4b9e-9c21-6d0e4a7b3f18";
	/**
	 * One monthly, one annual and one single product; their display prices are expected on the
	 * purchase buttons.
	 */
	static final String PRODUCTS = "[{\"product_id\":\"ncg.monthly\",\"display_price\":\"£2.99\",\"monthly\":true},"
			+ "{\"product_id\":\"ncg.annual\",\"display_price\":\"£29.99\",\"annually\":true},"
			+ "{\"product_id\":\"ncg.single\",\"display_price\":\"£1.49\",\"singlepayment\":true}]";
	private PS_TabHostActivity host;
	private PS_Application app;
	private HorizontalListView covers;

	@Before
	public void setUp() throws Exception {
		Start.serveSample();
		LocalServer.answer("google/products", 200, PRODUCTS);
		// An empty server list, so without a recorded purchase both editions start locked.
		LocalServer.answer("google/singlepurchases", 200, "[]");
	}

	/**
	 * Records a store purchase with orderId o-sku and purchaseToken t-sku; callers pass an edition
	 * GUID as payload for a single and an empty one for a subscription.
	 */
	static void own(String type, String sku, String payload) throws Exception {
		IabHelper.recordPurchase(RuntimeEnvironment.getApplication(), new Purchase(type, "{\"productId\":\"" + sku + "\",\"orderId\":\"o-" + sku
				+ "\",\"packageName\":\"com.sollario.droid.vistahub\",\"purchaseToken\":\"t-" + sku + "\",\"developerPayload\":\"" + payload + "\"}"));
	}

	private void start() {
		host = Start.startHost();
		// Sets captchaRegistered to true in shared preferences before the archive tab is opened.
		host.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE).edit().putBoolean("captchaRegistered", true).commit();
		app = (PS_Application) host.getApplication();
		covers = (HorizontalListView) Start.openArchiveTab(host).findViewById(R.id.edition_list);
		// The singlepurchases request marks the end of the startup purchase check, so later taps
		// see its result.
		LocalServer.waitFor(() -> covers.getChildCount() == 2 && LocalServer.requests().toString().contains("singlepurchases"));
	}

	private Intent tap(int i) {
		// The position also serves as the item id; the started activity is then polled, because
		// the check may need the network first.
		covers.performItemClick(covers.getChildAt(i), i, i);
		Intent[] next = new Intent[1];
		LocalServer.waitFor(() -> (next[0] = shadowOf(host).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void assertOpens(Class<?> c, Intent intent) {
		assertEquals(c.getName(), intent.getComponent().getClassName());
	}

	private long sent(String part) {
		// Uses endsWith, not contains, so counting "google/singlepurchase" leaves out the
		// ".../singlepurchases" list requests.
		return LocalServer.requests().stream().filter(u -> u.endsWith(part)).count();
	}

	@Test
	public void lockedEditionOpensTheSubsDialogWithItsDetails() {
		start();
		Intent dialog = tap(0);
		assertOpens(Golfer_SubsDialog.class, dialog);
		assertEquals(GUID, dialog.getStringExtra("pguid"));
		assertEquals("e-0601", dialog.getStringExtra("eguid"));
		assertEquals("01/06/2014", dialog.getStringExtra("date"));
	}

	@Test
	public void dialogLoginTheServerAcceptsClosesItAndOpensTheEdition() {
		start();
		Golfer_SubsDialog dialog = Robolectric.buildActivity(Golfer_SubsDialog.class, tap(0)).setup().get();
		LocalServer.answer("api/login", 200, "{\"user_id\":\"u-1\"}");
		LocalServer.answer("api/access", 200, "{\"access\":true}");
		((EditText) dialog.findViewById(R.id.ps_sollario_login_email)).setText("member@club.example");
		((EditText) dialog.findViewById(R.id.ps_sollario_login_password)).setText("secret");
		// Calls the login handler directly with a null view; the dialog finishes once the
		// api/login route answers.
		dialog.login(null);
		LocalServer.waitFor(dialog::isFinishing);
		Intent reader = tap(0);
		assertOpens(PS_ReaderModule.class, reader);
		assertEquals("e-0601", reader.getStringExtra("editionGUID"));
		assertEquals(GUID, reader.getStringExtra("pubGUID"));
	}

	@Test
	public void googlePurchaseDialogBuysTheRecordedMonthlyAndOpensTheEdition() throws Exception {
		start();
		Golfer_SubsDialog dialog = Robolectric.buildActivity(Golfer_SubsDialog.class, tap(0)).setup().get();
		dialog.findViewById(R.id.btn_purchase).performClick();
		// The purchase button closes the subs dialog at once and starts the Google purchase dialog
		// with the publication GUID.
		assertTrue(dialog.isFinishing());
		Intent next = shadowOf(dialog).getNextStartedActivity();
		assertOpens(PS_GooglePurchaseDialog.class, next);
		assertEquals(GUID, next.getStringExtra("pubGuid"));
		PS_GooglePurchaseDialog purchase = Robolectric.buildActivity(PS_GooglePurchaseDialog.class, next).setup().get();
		LocalServer.waitFor(() -> purchase.findViewById(R.id.btn_monthly) != null);
		Button monthly = (Button) purchase.findViewById(R.id.btn_monthly);
		assertEquals("£2.99", monthly.getText().toString());
		assertEquals("ncg.annual", purchase.findViewById(R.id.btn_annual).getTag());
		// Recorded just before the click, so the store reports the monthly as owned when the
		// purchase goes through.
		own("subs", "ncg.monthly", "");
		monthly.performClick();
		// Exactly one subscriptionpurchase request must be sent before the second edition opens in
		// the reader.
		LocalServer.waitFor(() -> purchase.isFinishing() && sent("google/subscriptionpurchase") == 1);
		assertOpens(PS_ReaderModule.class, tap(1));
	}

	@Test
	public void startVerificationSendsAndConsumesAnOwnedSingleAndMergesTheServerList() throws Exception {
		own("inapp", "ncg.single", "e-0601");
		LocalServer.answer("google/singlepurchase", 200, "{}");
		LocalServer.answer("google/singlepurchases", 200, "[{\"edition_guid\":\"e-0501\"}]");
		start();
		// e-0501 comes only from the server list and e-0601 only from the recorded single, so both
		// covers open once the two are merged.
		LocalServer.waitFor(() -> app.getSubscriptionManager().getPurchasedEditions().contains("e-0501"));
		assertEquals(1, sent("google/singlepurchase"));
		assertOpens(PS_ReaderModule.class, tap(0));
		assertOpens(PS_ReaderModule.class, tap(1));
		boolean[] done = new boolean[1];
		app.getSubscriptionManager().restoreTransactions(() -> done[0] = true);
		LocalServer.waitFor(() -> done[0]);
		// Restoring the transactions does not send a second single verification; the count stays
		// at 1.
		assertEquals(1, sent("google/singlepurchase"));
	}

	@Test
	public void subscriptionOwnedBeforeStartOpensEveryEdition() throws Exception {
		own("subs", "ncg.annual", "");
		start();
		assertOpens(PS_ReaderModule.class, tap(0));
		assertOpens(PS_ReaderModule.class, tap(1));
	}

	@Test
	public void loggedInSubscriberGetsOnlyWhatTheServerGrants() {
		start();
		LocalServer.answer("api/login", 200, "{\"user_id\":\"u-2\"}");
		boolean[] in = new boolean[1];
		app.getSubscriptionManager().getLoginManager().login("member@club.example", "secret", new PS_LoginManager.LoginListener() {
			@Override public void success() { in[0] = true; }
			@Override public void failure() {}
		});
		LocalServer.waitFor(() -> in[0]);
		// Access is asked on every tap: a false grant and a 500 both keep the edition locked, only
		// a true grant opens it, three requests in all.
		LocalServer.answer("api/access", 200, "{\"access\":false}");
		assertOpens(Golfer_SubsDialog.class, tap(0));
		LocalServer.answer("api/access", 500, "");
		assertOpens(Golfer_SubsDialog.class, tap(0));
		LocalServer.answer("api/access", 200, "{\"access\":true}");
		assertOpens(PS_ReaderModule.class, tap(0));
		assertEquals(3, sent("api/access"));
	}
}
