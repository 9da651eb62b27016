/*
 * Checks the current user's single-edition (one-off) purchases and then reports to
 * subscriptionsVerifiedListener. On Google, singleInventoryQueryListener walks googleProducts;
 * each owned "inapp" purchase is registered through put, sent to the server and, once the server
 * accepts it, consumed. Each product calls semaphore.count() once on every branch, matching the
 * count the Semaphore is built with, and its onFinished starts checkExistingProducts. Amazon
 * enters at checkExistingProducts directly. That method resends locally stored singles on platform
 * 1, and its own Semaphore leads to getSinglePurchasesFromWeb, which puts each server-known
 * edition guid before notifying the listener.
 */
package com.sollario.subscriptionsdk.managers.standard;

import android.app.Activity;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.IndexedHashMap;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;

public class PS_SingleEditionManager extends PS_IAPSubManager
{
	private static final long serialVersionUID = 1L; //See details of Serializable interface
	/**
	 * Passed as the package name to addAmazonSinglePurchase; the Google path reads the package
	 * name from each Purchase instead.
	 */
	private String bundleID;

	public PS_SingleEditionManager(PS_SubsDataSource mDataSource, Activity context, int mPlatform, IabHelper iabHelper, String mBundleID)
	{
		super(mDataSource, context, mPlatform, iabHelper);
		this.bundleID = mBundleID;
	}

	////////////////////////////////////////
	//		     Amazon                    //
	////////////////////////////////////////

	@Override
	protected void verifyAmazonProduct()
	{
		// Amazon has no inventory query here, so verification starts with the singles stored in
		// the local database.
		checkExistingProducts();
	}

	@Override
	protected IabHelper.QueryInventoryFinishedListener getInventoryListener()
	{
		// Google inventory results go to the single-edition listener below rather than a
		// subscription one.
		return singleInventoryQueryListener;
	}

	////////////////////////////////////////
	//		      Google                   //
	////////////////////////////////////////

	protected IabHelper.QueryInventoryFinishedListener singleInventoryQueryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			if (result.isFailure())
			{
				// When the inventory query fails, the Google products are skipped and only stored
				// singles and the server list are checked.
				checkExistingProducts();
			}
			else
			{
				int count = googleProducts.size();
				// Built with one slot per product, so the next step waits for every product's
				// branch, including asynchronous server and consume callbacks.
				final Semaphore semaphore = new Semaphore(count, new SemaphoreListener()
				{
					@Override
					public void onFinished()
					{
						checkExistingProducts();
					}
				});

				for(final PS_SubscriptionProduct product : googleProducts)
				{
					String sku = product.product_id;

					if (inv.hasPurchase(sku))
					{
						final Purchase purchase = inv.getPurchase(sku);
						// Only one-off "inapp" items are reported and consumed; an owned item of
						// another type just counts its slot.
						if(purchase.getItemType().equals("inapp"))
						{

							Log.d(TAG, "Purchased: " + purchase.getOriginalJson());

							String pacakgeName = purchase.getPackageName();
							String SKU = purchase.getSku();
							String token = purchase.getToken();
							// The developer payload carries the edition guid that the purchase
							// unlocks.
							String eGuid = purchase.getDeveloperPayload();
							final String orderID = purchase.getOrderId();

							PS_SubscriptionPurchase placeholder = new PS_SubscriptionPurchase();
							// The edition is registered with an empty placeholder before the
							// server call, so it counts as owned whether or not that call
							// succeeds.
							put(eGuid, placeholder);

							API_Helper.addGoogleSinglePurchase(mContext, pacakgeName, mCurrentUser, SKU, token, eGuid, orderID, new PS_Misc.APIFinishedListener()
							{
								@Override
								public void finished()
								{
					            	// Consumption happens only after the server has recorded the
					            	// purchase; if the server call fails, the purchase is not
					            	// consumed and stays in the inventory for the next query.
					            	iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
					            	{
										@Override
										public void onConsumeFinished(Purchase purchase, IabResult result)
										{
											if(result.isFailure())
											{
												Log.d(TAG, "Failure consuming. Try again on app start");
											}
											else
											{
												Log.d(TAG, "Consumed single purchase");
											}
											// The slot is counted whether or not consumption
											// succeeded, so one bad consume cannot stall
											// verification.
											semaphore.count();
										}
							    	});
								}

								@Override
								public void failed()
								{
									Log.d(TAG, "Failure consuming. Try again on app start");
									semaphore.count();
								}
							});
						}
						else
						{
							Log.d(TAG, "Checking Single Edition: HAS SUB");
							semaphore.count();
						}
					}
					else
					{
						Log.d(TAG, "Checking Single Edition: NO Purchase");
						semaphore.count();
					}
				}
			}
		}
	};

	/**
	 * Resends each single stored in the local database, then fetches the server's list. On
	 * platform 1 every stored row gets one addAmazonSinglePurchase call, and each callback counts
	 * one semaphore slot.
	 */
	protected void checkExistingProducts()
	{
		//Check Existing Singles
		final IndexedHashMap<String, PS_SubscriptionPurchase> unverifiedSubscriptions = mDataSource.getSingles();

		int count = unverifiedSubscriptions.size();
		Log.d(TAG, "Unverified count " + count);
		final Semaphore semaphore = new Semaphore(count, new SemaphoreListener()
		{
			@Override
			public void onFinished()
			{
				getSinglePurchasesFromWeb();
			}
		});

		// Platform 1 is Amazon
		if (mPlatform == 1 && unverifiedSubscriptions.size() > 0)
		{
			for (int i = 0; i < unverifiedSubscriptions.size(); i++)
			{
				final PS_SubscriptionPurchase unverifiedSubscription = unverifiedSubscriptions.getByIndex(i);

				// The stored google_token column supplies the Amazon receipt value here, because
				// both platforms share one table layout.
				API_Helper.addAmazonSinglePurchase(mContext, bundleID, mCurrentUser, unverifiedSubscription.product_id, unverifiedSubscription.google_token, unverifiedSubscription.edition_guid,
						new PS_Misc.APIFinishedListener()
						{
							@Override
							public void finished()
							{
								// A row the server accepted is deleted so it is not resent on the
								// next check.
								mDataSource.deleteSinglePurchase(unverifiedSubscription.edition_guid);
								semaphore.count();
							}

							@Override
							public void failed()
							{
								TXLogger.recordActivity(mContext, "Amazon could not add: " + unverifiedSubscription.edition_guid);
								// On failure the row stays for a later retry, but the edition is
								// still registered locally so the user keeps access meanwhile.
								put(unverifiedSubscription.edition_guid, new PS_SubscriptionPurchase());
								semaphore.count();
							}
						});
			}
		}
	}

	private void getSinglePurchasesFromWeb()
	{
			// Runs after the local resend step, so the server's list reflects any purchases just
			// added.
			API_Helper.getSinglePurchase(mContext, mCurrentUser, mPlatform, mContext.getPackageName(), new PS_Misc.GetSinglePurchasesListener()
			{
				@Override
				public void onSuccess(ArrayList<PS_EditionPurchase> purchases)
				{
					for (PS_EditionPurchase singlePurchase : purchases)
					{
						// Every edition the server reports is put with an empty purchase;
						// duplicates of earlier puts just repeat the same key.
						put(singlePurchase.editionGuid, new PS_SubscriptionPurchase());
						Log.d(TAG, "Putting " + singlePurchase.editionGuid);
					}

					// The verified callback fires on both success and failure, unless the manager
					// was destroyed while the request was in flight.
					if (!isDestroyed)
					{
						subscriptionsVerifiedListener.onSubscriptionsVerified();
					}
				}

				@Override
				public void onFail()
				{
					if (!isDestroyed)
					{
						subscriptionsVerifiedListener.onSubscriptionsVerified();
					}
				}
			});
	}
}
