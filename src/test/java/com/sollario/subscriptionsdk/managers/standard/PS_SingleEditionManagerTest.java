/*
 * Runs PS_SubscriptionManager on platform 1 (the Amazon path) and platform 0 (the Google path)
 * against LocalServer answers and recorded store purchases. Single-edition purchases are verified
 * with the server, and the tests count how often the manager's verification callback fires. Each
 * single that the server refuses is kept in PS_SubsDataSource, still counts as purchased and is
 * sent again later. An accepted one is deleted.
 */
package com.sollario.subscriptionsdk.managers.standard;

import android.app.Activity;
import android.os.Looper;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.droid.vistahub.LocalServer;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.managers.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase verification through the subscription manager that feeds it. */
@RunWith(RobolectricTestRunner.class)
public class PS_SingleEditionManagerTest {

	private Activity activity;
	private PS_SubscriptionManager manager;
	/**
	 * Times the setUp callback has fired. verifiedTimes checks it exactly, so an extra
	 * verification round fails the test.
	 */
	private int verified;
	/**
	 * Null means no purchase answer yet; true or false is the listener's result.
	 */
	private Boolean bought;

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void start(int platform) {
		verified = 0;
		manager = new PS_SubscriptionManager(activity, platform, "key", new ArrayList<String>(Arrays.asList("pub-1")));
		manager.setUp(() -> verified++);
		// Construction alone must lead to exactly one verification round.
		verifiedTimes(1);
	}

	private void verifiedTimes(int times) {
		LocalServer.waitFor(() -> verified >= times);
		// Idling the main looper runs any callbacks still posted, so a late extra verification is
		// caught by the exact check below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(times, verified);
	}

	private void buy(String sku, String eguid) {
		bought = null;
		manager.requestSinglePurchase(activity, sku, eguid, new PS_Misc.PurchaseListener() {
			@Override public void onPurchaseSuccess() { bought = true; }
			@Override public void onPurchaseFail() { bought = false; }
		});
		LocalServer.waitFor(() -> bought != null);
	}

	private long sent(String part) {
		// endsWith keeps the two paths apart: ".../singlepurchases" does not end with
		// "singlepurchase", so only the single-purchase posts are counted.
		return LocalServer.requests().stream().filter(u -> u.endsWith(part)).count();
	}

	@Test
	public void amazonSinglesAreSentDeletedWhenAcceptedAndKeptOwnedWhenRefused() {
		LocalServer.answer("amazon/products", 200, "[{\"product_id\":\"amz.single\",\"singlepayment\":true}]");
		LocalServer.answer("amazon/singlepurchases", 200, "[{\"edition_guid\":\"e-9\"}]");
		LocalServer.answer("amazon/singlepurchase", 500, "");
		start(1);
		// The server's singlepurchases list, here "e-9", makes up the purchased editions after
		// start.
		assertEquals(Arrays.asList("e-9"), manager.getPurchasedEditions());
		buy("amz.single", "e-2");
		assertFalse(bought);
		// With no receipt recorded for the SKU, the purchase fails, and nothing is stored.
		assertEquals(0, new PS_SubsDataSource(activity).getSingles().size());

		PurchasingManager.recordPurchase(activity, new Receipt("amz.single", Item.ItemType.CONSUMABLE, "tok-2"));
		buy("amz.single", "e-2");
		assertTrue(bought);
		verifiedTimes(2);
		assertEquals(1, sent("amazon/singlepurchase"));
		// The single-purchase post got a 500, so the edition stays stored with its receipt token.
		assertEquals("tok-2", new PS_SubsDataSource(activity).getSingles().get("e-2").google_token);
		manager.destroy();
		start(1);
		// A new manager resends the stored single at start, giving a second post, and still lists
		// "e-2" as purchased.
		assertEquals(2, sent("amazon/singlepurchase"));
		assertTrue(manager.getPurchasedEditions().contains("e-2"));

		LocalServer.answer("amazon/singlepurchase", 200, "{}");
		manager.restoreTransactions(() -> {});
		verifiedTimes(2);
		assertEquals(3, sent("amazon/singlepurchase"));
		// With a 200 answer, restoring sends it a third time and deletes the stored row.
		assertEquals(0, new PS_SubsDataSource(activity).getSingles().size());
	}

	@Test
	public void googleVerificationEndsOnceWithNothingToCountAndKeepsARefusedSingleUnconsumed() throws Exception {
		start(0);
		// No products answer is set up yet, so the manager reports no single-payment products.
		assertFalse(manager.doesAppHaveSinglePurchases());
		LocalServer.answer("google/products", 200, "[{\"product_id\":\"g.single\",\"singlepayment\":true},{\"product_id\":\"g.monthly\",\"monthly\":true}]");
		LocalServer.answer("google/singlepurchase", 500, "");
		LocalServer.answer("google/singlepurchases", 200, "[]");
		IabHelper.recordPurchase(activity, new Purchase("inapp", "{\"productId\":\"g.single\",\"purchaseToken\":\"t\",\"developerPayload\":\"e-3\"}"));
		manager.restoreTransactions(() -> {});
		verifiedTimes(2);
		// The purchase's developer payload "e-3" becomes the edition GUID. The 500 answer leaves
		// it unconsumed but listed as purchased.
		assertEquals(Arrays.asList("e-3"), manager.getPurchasedEditions());
		manager.restoreTransactions(() -> {});
		verifiedTimes(3);
		// A second restore posts the same purchase again and finishes with exactly one more
		// verification round.
		assertEquals(2, sent("google/singlepurchase"));
	}
}
