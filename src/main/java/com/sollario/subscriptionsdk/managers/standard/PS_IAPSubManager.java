package com.sollario.subscriptionsdk.managers.standard;

import android.app.Activity;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the store purchase managers. The manager is itself the map of verified purchases,
 * keyed by edition guid; verify() fills it and then tells subscriptionsVerifiedListener.
 */
public abstract class PS_IAPSubManager extends HashMap<String, PS_SubscriptionPurchase>
{
	/**
	 * Needed because HashMap is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	protected String TAG = getClass().getSimpleName();
	protected Activity mContext;
	protected int mPlatform;
	protected String mCurrentUser;
	/**
	 * Holds the products handed to verify(), on either platform.
	 */
	protected ArrayList<PS_SubscriptionProduct> googleProducts = new ArrayList<PS_SubscriptionProduct>();
	protected IabHelper iabHelper;
	protected PS_SubsDataSource mDataSource;
	public boolean isDestroyed = false;
	protected PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener;

	public PS_IAPSubManager(PS_SubsDataSource dataSource, Activity context, int platform, IabHelper helper)
	{
		mDataSource = dataSource;
		mContext = context;
		mPlatform = platform;
		iabHelper = helper;
	}

	protected abstract void verifyAmazonProduct();

	protected abstract IabHelper.QueryInventoryFinishedListener getInventoryListener();

	/**
	 * Starts verification for the store user with the server's products. On Google the store
	 * inventory is queried; when billing could not be set up the listener is handed a failure.
	 */
	public void verify(String currentUser, ArrayList<PS_SubscriptionProduct> products, boolean storeReady, PS_Misc.SubscriptionsVerifiedListener listener)
	{
		// Stored before the query starts, so the subclass callbacks can read them.
		mCurrentUser = currentUser;
		googleProducts = products;
		subscriptionsVerifiedListener = listener;
		// Amazon ignores storeReady.
		if (mPlatform == 1)
		{
			verifyAmazonProduct();
		}
		else if (storeReady)
		{
			iabHelper.queryInventoryAsync(getInventoryListener());
		}
		else
		{
			// Without billing, the inventory listener runs at once on this thread with a
			// billing-unavailable result and a null inventory. The listener must therefore cope
			// with null.
			getInventoryListener().onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
		}
	}
}
