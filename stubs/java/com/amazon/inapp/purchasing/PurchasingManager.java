/* Stand-in for Amazon in-app purchasing's PurchasingManager: a test store that answers UNPAID. A purchase
 * request fails unless a test's own call recorded a receipt for that sku (recordPurchase) in the app's
 * store account (its private preferences, so each install starts unpaid); purchase updates
 * hand back the recorded receipts. The store user is an id made on the device. Answers reach the registered
 * observer on the main looper; the store says it runs in sandbox mode. */
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.UUID;

public class PurchasingManager {

	private static BasePurchasingObserver observer;

	/* Test hook: the store user of this app has bought receipt's product. */
	public static synchronized void recordPurchase(Context context, Receipt receipt) {
		receipts(context).edit().putString(receipt.getSku(), receipt.getItemType().name() + "\n" + receipt.getPurchaseToken()).commit();
	}

	private static SharedPreferences receipts(Context context) {
		return context.getApplicationContext().getSharedPreferences("com.amazon.inapp.purchasing.receipts", Context.MODE_PRIVATE);
	}

	private static Receipt receipt(Context context, String sku) {
		String saved = receipts(context).getString(sku, null);
		if (saved == null)
			return null;
		String[] parts = saved.split("\n", 2);
		return new Receipt(sku, Item.ItemType.valueOf(parts[0]), parts[1]);
	}

	public static synchronized void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			@Override
			public void run() {
				purchasingObserver.onSdkAvailable(true);
			}
		});
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver target = observer;
		if (target != null) {
			final Receipt receipt = receipt(target.context, sku);
			post(new Runnable() {
				@Override
				public void run() {
					target.onPurchaseResponse(new PurchaseResponse(requestId, userId(target.context), receipt != null
							? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED, receipt));
				}
			});
		}
		return requestId;
	}

	/**
	 * The offset is ignored: every recorded receipt comes back in one answer, with no revoked
	 * skus, where the real store pages from the offset.
	 */
	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver target = observer;
		if (target != null) {
			final HashSet<Receipt> owned = new HashSet<Receipt>();
			for (String sku : receipts(target.context).getAll().keySet())
				owned.add(receipt(target.context, sku));
			post(new Runnable() {
				@Override
				public void run() {
					target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, userId(target.context),
							PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, owned, new HashSet<String>()));
				}
			});
		}
		return requestId;
	}

	private static String userId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.amazon.inapp.purchasing", Context.MODE_PRIVATE);
		String userId = prefs.getString("userId", null);
		if (userId == null) {
			userId = UUID.randomUUID().toString();
			prefs.edit().putString("userId", userId).commit();
		}
		return userId;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
