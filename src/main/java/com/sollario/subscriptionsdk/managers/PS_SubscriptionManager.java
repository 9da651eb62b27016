/*
 * Ties the store, the server and the local database together. setUp prepares the store and,
 * whether that succeeds or not, runs verify: getProducts (fetched once from the server and then
 * cached), then checkStoreSubscriptions, which brings the stored subscription rows in line with
 * Amazon's history or Google's inventory, then verifySingles, which hands over to the
 * single-edition manager; when that finishes it tells the restore listener and then the verified
 * listener. requestPermission reads only the database and the singles map, unless a login exists,
 * in which case the server decides. mBillingReady gates both purchase requests and the store
 * queries in checkStoreSubscriptions.
 */
package com.sollario.subscriptionsdk.managers;

import android.app.Activity;

import com.amazon.inapp.purchasing.Item;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.managers.standard.PS_SingleEditionManager;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;

/**
 * Entry point of the subscription SDK (platform 0 = Google, 1 = Amazon). Access to an edition is
 * granted for a recorded subscription of its publication, a verified single edition, or a
 * logged-in subscriber the server accepts.
 */
public class PS_SubscriptionManager
{
	private Activity mActivity;
	private int mPlatform;
	private ArrayList<String> mPubGuids;
	private PS_SubsDataSource mDataSource;
	private PS_LoginManager mLoginManager;
	private PS_BillingManager mBillingManager;
	private PS_SingleEditionManager mSingleManager;
	private ArrayList<PS_SubscriptionProduct> mProducts;
	private boolean mBillingReady = false;
	private PS_Misc.SubscriptionsVerifiedListener mVerifiedListener;

	public PS_SubscriptionManager(Activity activity, int platform, String publicKey, ArrayList<String> pubGuids)
	{
		mActivity = activity;
		mPlatform = platform;
		// A null guid list becomes empty, so a subscription whose payload names no publication is
		// then recorded for none.
		mPubGuids = pubGuids != null ? pubGuids : new ArrayList<String>();
		mDataSource = new PS_SubsDataSource(activity);
		mLoginManager = new PS_LoginManager(activity);
		mBillingManager = new PS_BillingManager(activity, platform, publicKey);
		// The single-edition manager shares the database and the Google helper, which is null on
		// Amazon.
		mSingleManager = new PS_SingleEditionManager(mDataSource, activity, platform, mBillingManager.getGooglePurchaseHelper(), activity.getPackageName());
	}

	/**
	 * Sets up the store, then verifies subscriptions and singles; the listener hears each time a
	 * verification ends.
	 */
	public void setUp(PS_Misc.SubscriptionsVerifiedListener listener)
	{
		mVerifiedListener = listener;
		mBillingManager.setUp(new PS_Misc.BillingReadyListener()
		{
			@Override
			public void onBillingReady(String appId)
			{
				// Set before verify so that checkStoreSubscriptions queries the store.
				mBillingReady = true;
				verify(null);
			}

			@Override
			public void onBillingNotSupported(int billingSupported)
			{
				TXLogger.recordActivity(mActivity, "Billing not supported: " + billingSupported);
				// Verification still runs without billing; checkStoreSubscriptions then skips the
				// store and leaves the stored rows as they are.
				verify(null);
			}
		});
	}

	public void destroy()
	{
		// The single manager is flagged and the verified listener dropped before the store and
		// database are closed, so verifications that end later reach no listener.
		mSingleManager.isDestroyed = true;
		mVerifiedListener = null;
		mBillingManager.destroy();
		mDataSource.close();
	}

	public PS_LoginManager getLoginManager()
	{
		return mLoginManager;
	}

	public PS_BillingManager getBillingManager()
	{
		return mBillingManager;
	}

	private ArrayList<PS_SubscriptionProduct> products()
	{
		// Before a successful fetch this returns an empty list, so loops over the products find
		// nothing instead of failing on null.
		return mProducts != null ? mProducts : new ArrayList<PS_SubscriptionProduct>();
	}

	/**
	 * The server's products, fetched once.
	 */
	public void getProducts(final PS_Misc.GetProductsListener listener)
	{
		// Only a successful fetch is cached; after a failure the next call asks the server again.
		if (mProducts != null)
		{
			listener.onSuccess(mProducts);
			return;
		}
		API_Helper.getProducts(mActivity, mPlatform, new PS_Misc.GetProductsListener()
		{
			@Override
			public void onSuccess(ArrayList<PS_SubscriptionProduct> products)
			{
				mProducts = products;
				listener.onSuccess(products);
			}

			@Override
			public void onFail()
			{
				listener.onFail();
			}
		});
	}

	public boolean doesAppUseSubscription()
	{
		for (PS_SubscriptionProduct product : products())
		{
			// One product that is not a single payment is enough; with no products loaded the
			// answer is false.
			if (!product.singlepayment)
			{
				return true;
			}
		}
		return false;
	}

	public boolean doesAppHaveSinglePurchases()
	{
		return !mSingleManager.isEmpty();
	}

	public ArrayList<String> getPurchasedEditions()
	{
		return new ArrayList<String>(mSingleManager.keySet());
	}

	public void requestPermission(String pguid, String eguid, PS_Misc.GetAccessListener listener)
	{
		// Local grants come first: any stored subscription row for the publication, or the edition
		// in the verified singles map. A null eguid skips the singles check.
		if (mDataSource.hasSubscription(pguid) || (eguid != null && mSingleManager.containsKey(eguid)))
		{
			listener.onAccessGranted();
		}
		else if (mLoginManager.isLoggedIn())
		{
			// Only with a login does the server decide; its answer goes straight to the listener.
			API_Helper.getAccess(mActivity, mLoginManager.getUserId(), pguid, eguid, listener);
		}
		else
		{
			listener.onAccessDenied();
		}
	}

	public void requestSubscriptionPurchase(Activity activity, String productId, final String pguid, final PS_Misc.PurchaseListener listener)
	{
		// Fails at once until the store has reported ready.
		if (!mBillingReady)
		{
			listener.onPurchaseFail();
			return;
		}
		// The publication guid travels as the payload and comes back from Google's inventory as
		// the developer payload in checkStoreSubscriptions, so later verifications record the
		// subscription for the same publication.
		mBillingManager.purchase(activity, productId, true, pguid, new PS_Misc.ItemPurchaseListener()
		{
			@Override
			public void onItemPurchased(Item.ItemType productType, final String productSku, String purchaseToken, String userId, String requestId)
			{
				// Recorded locally before the server hears of it, so access is granted even if the
				// server call fails; that failure is only logged.
				recordSubscription(productSku, purchaseToken, pguid);
				TXLogger.recordActivity(mActivity, "Subscription purchased: " + productSku);
				API_Helper.addSubscriptionPurchase(mActivity, mPlatform, userId, productSku, purchaseToken, pguid, new PS_Misc.APIFinishedListener()
				{
					@Override
					public void finished()
					{
					}

					@Override
					public void failed()
					{
						TXLogger.recordActivity(mActivity, "Server could not add subscription: " + productSku);
					}
				});
				// Success is reported without waiting for the server's reply.
				listener.onPurchaseSuccess();
			}

			@Override
			public void onPurchaseFailed()
			{
				listener.onPurchaseFail();
			}

			@Override
			public void onItemRevoked(String productSku, String purchaseToken, String requestId)
			{
				// A revocation reaching a purchase listener is reported as a failed purchase.
				listener.onPurchaseFail();
			}
		});
	}

	/**
	 * Buys a single edition. The edition is owned at once; the following verification hands the
	 * purchase to the server (Amazon through the stored singles, Google through the inventory).
	 */
	public void requestSinglePurchase(Activity activity, String itemId, final String eguid, final PS_Misc.PurchaseListener listener)
	{
		// A single needs its edition guid, which serves as both the payload and the map key.
		if (!mBillingReady || eguid == null)
		{
			listener.onPurchaseFail();
			return;
		}
		mBillingManager.purchase(activity, itemId, false, eguid, new PS_Misc.ItemPurchaseListener()
		{
			@Override
			public void onItemPurchased(Item.ItemType productType, String productSku, String purchaseToken, String userId, String requestId)
			{
				// Only Amazon writes a pending row here; its user id is the Amazon user, or an
				// empty string if none is known yet.
				if (mPlatform == 1)
				{
					PS_SubscriptionPurchase single = new PS_SubscriptionPurchase();
					single.product_id = productSku;
					single.edition_guid = eguid;
					single.user_id = userId;
					single.google_token = purchaseToken;
					mDataSource.addSinglePurchase(single);
				}
				// An empty purchase marks the edition as owned at once, so requestPermission
				// grants it before the server has confirmed anything.
				mSingleManager.put(eguid, new PS_SubscriptionPurchase());
				TXLogger.recordActivity(mActivity, "Single purchased: " + productSku + " for " + eguid);
				listener.onPurchaseSuccess();
				// Runs without a restore listener, so only the verified listener hears when it
				// ends.
				verifySingles(null);
			}

			@Override
			public void onPurchaseFailed()
			{
				listener.onPurchaseFail();
			}

			@Override
			public void onItemRevoked(String productSku, String purchaseToken, String requestId)
			{
				listener.onPurchaseFail();
			}
		});
	}

	public void restoreTransactions(PS_Misc.TransactionRestoreListener listener)
	{
		verify(listener);
	}

	/**
	 * Products load first because the Google subscription check and the single verification both
	 * loop over them; a failed fetch still continues, with whatever list products() returns.
	 */
	private void verify(final PS_Misc.TransactionRestoreListener restoreListener)
	{
		getProducts(new PS_Misc.GetProductsListener()
		{
			@Override
			public void onSuccess(ArrayList<PS_SubscriptionProduct> products)
			{
				checkStoreSubscriptions(restoreListener);
			}

			@Override
			public void onFail()
			{
				checkStoreSubscriptions(restoreListener);
			}
		});
	}

	/**
	 * Brings the recorded subscriptions in line with the store, then verifies the singles.
	 */
	private void checkStoreSubscriptions(final PS_Misc.TransactionRestoreListener restoreListener)
	{
		// Every branch below ends in this continuation, so each call leads to exactly one
		// verifySingles.
		final PS_Misc.TransactionRestoreListener next = new PS_Misc.TransactionRestoreListener()
		{
			@Override
			public void onTransactionsRestored()
			{
				verifySingles(restoreListener);
			}
		};
		// Without billing the store is not asked, and the stored subscription rows stay as they
		// are.
		if (!mBillingReady)
		{
			next.onTransactionsRestored();
		}
		else if (mPlatform == 1)
		{
			mBillingManager.restoreAmazonPurchases(new PS_Misc.ItemPurchaseListener()
			{
				@Override
				public void onItemPurchased(Item.ItemType productType, String productSku, String purchaseToken, String userId, String requestId)
				{
					// Amazon consumables are skipped here because they belong to the single
					// verification; with no payload, the subscription is recorded for every
					// publication of the app.
					if (productType == Item.ItemType.SUBSCRIPTION)
					{
						recordSubscription(productSku, purchaseToken, null);
					}
				}

				@Override
				public void onPurchaseFailed()
				{
				}

				@Override
				public void onItemRevoked(String productSku, String purchaseToken, String requestId)
				{
					// A revoked SKU removes every stored row of that product, across all
					// publications.
					mDataSource.deleteSubscription(productSku);
				}
			}, next);
		}
		else
		{
			mBillingManager.getGooglePurchaseHelper().queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
			{
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv)
				{
					// After a failed query the stored rows are left alone; the chain goes on
					// either way.
					if (result.isSuccess())
					{
						for (PS_SubscriptionProduct product : products())
						{
							if (product.singlepayment)
							{
								continue;
							}
							// A subscription product missing from the inventory has its rows
							// deleted, so access ends once the store stops reporting it.
							if (inv.hasPurchase(product.product_id))
							{
								Purchase purchase = inv.getPurchase(product.product_id);
								// The developer payload is the publication guid sent at purchase;
								// if it is empty or missing, all publications are used instead.
								recordSubscription(purchase.getSku(), purchase.getToken(), purchase.getDeveloperPayload());
							}
							else
							{
								mDataSource.deleteSubscription(product.product_id);
							}
						}
					}
					next.onTransactionsRestored();
				}
			});
		}
	}

	private void verifySingles(final PS_Misc.TransactionRestoreListener restoreListener)
	{
		mSingleManager.verify(mBillingManager.getUserId(), products(), mBillingReady, new PS_Misc.SubscriptionsVerifiedListener()
		{
			@Override
			public void onSubscriptionsVerified()
			{
				// The restore listener is told first, then the general one; either may be null.
				if (restoreListener != null)
				{
					restoreListener.onTransactionsRestored();
				}
				if (mVerifiedListener != null)
				{
					mVerifiedListener.onSubscriptionsVerified();
				}
			}
		});
	}

	/**
	 * Records a store subscription for its publication, or for all of the app's publications when
	 * the purchase does not name one.
	 */
	private void recordSubscription(String sku, String token, String pguid)
	{
		ArrayList<String> guids = new ArrayList<String>();
		// Example: with pubGuids [A, B], payload A writes one row for A, while a null or empty
		// payload writes two rows, for A and for B; with no pubGuids nothing is written.
		if (pguid != null && pguid.length() > 0)
		{
			guids.add(pguid);
		}
		else
		{
			guids.addAll(mPubGuids);
		}
		String name = sku;
		// The name falls back to the SKU when no product matches; if ids repeat, the last match
		// wins.
		for (PS_SubscriptionProduct product : products())
		{
			if (sku.equals(product.product_id))
			{
				name = product.name;
			}
		}
		for (String guid : guids)
		{
			PS_SubscriptionPurchase purchase = new PS_SubscriptionPurchase();
			purchase.product_id = sku;
			purchase.google_token = token;
			purchase.pub_guid = guid;
			purchase.name = name;
			purchase.user_id = mBillingManager.getUserId();
			// addSubscription replaces any row with the same product and publication, so repeated
			// verifications do not multiply rows.
			mDataSource.addSubscription(purchase);
		}
	}
}
