/*
 * Puts two stores behind one interface: on Google (any platform other than 1) an IabHelper runs
 * setup and the purchase flows with its own callbacks, while on Amazon the class registers itself
 * as the observer and gets the asynchronous responses through the overridden callbacks. setUp must
 * run first; its ready listener is kept and later told either by the Google setup result or by
 * onSdkAvailable. Amazon purchases find their listeners again through the request id that
 * initiatePurchaseRequest returns, and a restore keeps its two listeners until the next
 * purchase-updates response. Whether mIabHelper is null is how getUserId, setUp, purchase and
 * destroy choose the store.
 */
package com.sollario.subscriptionsdk.managers;

import android.app.Activity;
import android.provider.Settings;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.subscriptionsdk.PS_Misc;

import java.util.HashMap;

/**
 * The store side of purchases: Google Play through IabHelper (platform 0) or Amazon in-app
 * purchasing (platform 1), for which this manager is the purchasing observer.
 */
public class PS_BillingManager extends BasePurchasingObserver
{
	/**
	 * Request code given to both Google purchase flows, so the purchase result that comes back to
	 * the activity can be told apart from other results.
	 */
	private static final int PURCHASE_REQUEST_CODE = 10001;

	private Activity mActivity;
	private IabHelper mIabHelper;
	private String mAmazonUserId;
	private PS_Misc.BillingReadyListener mReadyListener;
	/**
	 * Pending Amazon purchases, keyed by the request id the store returned; each entry is removed
	 * when its response arrives, so a response with an unknown id finds no listener.
	 */
	private HashMap<String, PS_Misc.ItemPurchaseListener> mPurchaseListeners = new HashMap<String, PS_Misc.ItemPurchaseListener>();
	/**
	 * Listeners of the restore in progress; both are cleared once a purchase-updates response is
	 * handled, so a later response without a restore only refreshes the user id.
	 */
	private PS_Misc.ItemPurchaseListener mRestoreItemListener;
	private PS_Misc.TransactionRestoreListener mRestoreListener;

	public PS_BillingManager(Activity activity, int platform, String publicKey)
	{
		super(activity);
		mActivity = activity;
		// Platform 1 is Amazon; any other value, 0 included, builds the Google helper, so
		// mIabHelper is null only on Amazon.
		if (platform != 1)
		{
			mIabHelper = new IabHelper(activity, publicKey);
		}
	}

	/**
	 * The Google helper, or null on Amazon.
	 */
	public IabHelper getGooglePurchaseHelper()
	{
		return mIabHelper;
	}

	/**
	 * The store user: the Amazon user once the store has named one, the device id on Google.
	 */
	public String getUserId()
	{
		if (mIabHelper == null)
		{
			// The Amazon user id is known only after a purchase or purchase-updates response has
			// carried one; until then an empty string is returned rather than null.
			return mAmazonUserId == null ? "" : mAmazonUserId;
		}
		// On Google the device's ANDROID_ID stands in as the store user, so every account on the
		// device shares it.
		String id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public void setUp(PS_Misc.BillingReadyListener listener)
	{
		mReadyListener = listener;
		if (mIabHelper == null)
		{
			// On Amazon, readiness arrives later through onSdkAvailable, which reads the listener
			// stored above.
			PurchasingManager.registerObserver(this);
			return;
		}
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(IabResult result)
			{
				if (result.isSuccess())
				{
					mReadyListener.onBillingReady(mActivity.getPackageName());
				}
				else
				{
					mReadyListener.onBillingNotSupported(result.getResponse());
				}
			}
		});
	}

	/**
	 * Buys a product; on Google the payload travels with the purchase as its developer payload.
	 */
	public void purchase(Activity activity, String sku, boolean subscription, String payload, final PS_Misc.ItemPurchaseListener listener)
	{
		if (mIabHelper == null)
		{
			// initiatePurchaseRequest returns the request id that onPurchaseResponse later uses to
			// find this listener.
			mPurchaseListeners.put(PurchasingManager.initiatePurchaseRequest(sku), listener);
			return;
		}
		IabHelper.OnIabPurchaseFinishedListener finished = new IabHelper.OnIabPurchaseFinishedListener()
		{
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase)
			{
				if (result.isFailure() || purchase == null)
				{
					listener.onPurchaseFailed();
				}
				else
				{
					// Google reports "inapp" for one-time items, and these map to Amazon's
					// CONSUMABLE so both stores report through one Item.ItemType; any other type,
					// such as "subs", counts as a subscription.
					Item.ItemType type = "inapp".equals(purchase.getItemType()) ? Item.ItemType.CONSUMABLE : Item.ItemType.SUBSCRIPTION;
					listener.onItemPurchased(type, purchase.getSku(), purchase.getToken(), getUserId(), purchase.getOrderId());
				}
			}
		};
		if (subscription)
		{
			mIabHelper.launchSubscriptionPurchaseFlow(activity, sku, PURCHASE_REQUEST_CODE, finished, payload);
		}
		else
		{
			mIabHelper.launchPurchaseFlow(activity, sku, PURCHASE_REQUEST_CODE, finished, payload);
		}
	}

	/**
	 * Amazon only: hands every receipt and revoked product of the store user to itemListener,
	 * then tells listener.
	 */
	public void restoreAmazonPurchases(PS_Misc.ItemPurchaseListener itemListener, PS_Misc.TransactionRestoreListener listener)
	{
		mRestoreItemListener = itemListener;
		mRestoreListener = listener;
		// Offset.BEGINNING asks for the user's whole purchase history rather than only the changes
		// since an earlier request.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	public void destroy()
	{
		if (mIabHelper != null)
		{
			mIabHelper.dispose();
		}
		// Dropping the listener keeps a late onSdkAvailable from reporting readiness after
		// destroy.
		mReadyListener = null;
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode)
	{
		if (mReadyListener != null)
		{
			mReadyListener.onBillingReady(mActivity.getPackageName());
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		PS_Misc.ItemPurchaseListener listener = mPurchaseListeners.remove(response.getRequestId());
		if (response.getUserId() != null)
		{
			// Any response that names a user updates the id getUserId returns on Amazon, even when
			// no listener is waiting.
			mAmazonUserId = response.getUserId();
		}
		if (listener == null)
		{
			return;
		}
		// A successful status without a receipt still counts as a failure. On success the request
		// id takes the place that Google's order id fills.
		if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL && response.getReceipt() != null)
		{
			Receipt receipt = response.getReceipt();
			listener.onItemPurchased(receipt.getItemType(), receipt.getSku(), receipt.getPurchaseToken(), getUserId(), response.getRequestId());
		}
		else
		{
			listener.onPurchaseFailed();
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		if (response.getUserId() != null)
		{
			mAmazonUserId = response.getUserId();
		}
		if (mRestoreItemListener != null && response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
		{
			// Revoked SKUs are reported before receipts, both only on a successful response; a
			// revocation carries no token.
			for (String sku : response.getRevokedSkus())
			{
				mRestoreItemListener.onItemRevoked(sku, null, response.getRequestId());
			}
			for (Receipt receipt : response.getReceipts())
			{
				mRestoreItemListener.onItemPurchased(receipt.getItemType(), receipt.getSku(), receipt.getPurchaseToken(), getUserId(), response.getRequestId());
			}
		}
		if (mRestoreListener != null)
		{
			// The restore finishes even when the request failed. The listener is copied and both
			// fields are cleared before the call, so a restore started from inside the callback
			// keeps its own listeners.
			PS_Misc.TransactionRestoreListener listener = mRestoreListener;
			mRestoreListener = null;
			mRestoreItemListener = null;
			listener.onTransactionsRestored();
		}
	}
}
