/* Stand-in for the Google billing sample helper IabHelper over a test store that answers UNPAID: the
 * inventory holds only purchases a test's own call recorded (recordPurchase) in the app's store account
 * (its private preferences, so each install starts unpaid); a purchase flow fails as
 * cancelled unless such a purchase of that sku and type exists, and then it carries the flow's payload;
 * consuming removes the purchase. No store activity is started. Answers reach the listeners on the main
 * looper, and none after dispose(). */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	private static final String STORE = "com.example.android.trivialdrivesample.store";

	private final SharedPreferences store;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/* Test hook: the store user of this app has bought purchase's sku. */
	public static synchronized void recordPurchase(Context context, Purchase purchase) {
		save(context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE), purchase);
	}

	private static void save(SharedPreferences store, Purchase purchase) {
		store.edit().putString(purchase.getSku(), purchase.getItemType() + "\n" + purchase.getOriginalJson()).commit();
	}

	private HashMap<String, Purchase> purchases() {
		HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
		for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
			String[] saved = ((String) entry.getValue()).split("\n", 2);
			try {
				purchases.put(entry.getKey(), new Purchase(saved[0], saved[1]));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return purchases;
	}

	/* The stand-in store signs nothing, so the public key is not needed. */
	public IabHelper(Context context, String base64PublicKey) {
		store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
	}

	/**
	 * Setup always succeeds here, while the sample helper binds the billing service and can report
	 * billing as unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		deliver(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory;
		synchronized (IabHelper.class) {
			inventory = new Inventory(purchases());
		}
		deliver(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		purchaseFlow(sku, "inapp", listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		purchaseFlow(sku, "subs", listener, extraData);
	}

	private void purchaseFlow(String sku, String itemType, final OnIabPurchaseFinishedListener listener, String extraData) {
		Purchase bought = null;
		synchronized (IabHelper.class) {
			Purchase recorded = purchases().get(sku);
			if (recorded != null && itemType.equals(recorded.getItemType())) {
				try {
					JSONObject json = new JSONObject(recorded.getOriginalJson());
					json.put("developerPayload", extraData == null ? "" : extraData);
					bought = new Purchase(itemType, json.toString());
					save(store, bought);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		final Purchase purchase = bought;
		deliver(new Runnable() {
			@Override
			public void run() {
				if (purchase == null)
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
				else
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result;
		synchronized (IabHelper.class) {
			if (!"inapp".equals(purchase.getItemType()))
				result = new IabResult(IABHELPER_INVALID_CONSUMPTION);
			else if (store.contains(purchase.getSku()) && store.edit().remove(purchase.getSku()).commit())
				result = new IabResult(BILLING_RESPONSE_RESULT_OK);
			else
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
		}
		deliver(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/* No store activity is launched, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}

	/**
	 * Calls after dispose still run and only their answers are dropped, and overlapping calls are
	 * allowed; the sample helper throws IllegalStateException for both.
	 */
	private void deliver(final Runnable answer) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed)
					answer.run();
			}
		});
	}
}
