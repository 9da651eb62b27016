/*
 * Groups the SDK's callback interfaces as nested types of one class that has no state or methods
 * of its own. Most pair a success callback with a failure one, covering purchases, product and
 * purchase lookups, billing readiness, access checks and restores.
 */
package com.sollario.subscriptionsdk;

import com.amazon.inapp.purchasing.Item;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;

public class PS_Misc {

	public interface PurchaseListener{
		public void onPurchaseSuccess();
		public void onPurchaseFail();
	}
	
	public interface SubsObserver{
		public void onSubsUpdated();
	}
	
	public interface APIFinishedListener{
		public void finished();
		public void failed();
	}

	public interface ReadyListener{
		public void onReady();
	}
	
	public interface ItemPurchaseListener{
		/**
		 * Item.ItemType is the Amazon in-app purchasing item type; a revocation reports neither
		 * type nor user id.
		 */
		public void onItemPurchased(Item.ItemType productType, String productSku, String purchaseToken, String userId, String requestId);
		public void onPurchaseFailed();
		public void onItemRevoked(String productSku, String purchaseToken, String requestId);
	}
	
	public interface GetProductsListener{
		public void onSuccess(ArrayList<PS_SubscriptionProduct> products);
		public void onFail();
	}
	
	public interface GetProductListener{
		/**
		 * Hands the product back as a raw JSON string plus user id, unlike GetProductsListener's
		 * parsed models.
		 */
		public void onSuccess(String productJson, String userId);
		public void onFail();
	}
	
	public interface GetSinglePurchasesListener{
		public void onSuccess(ArrayList<PS_EditionPurchase> purchases);
		public void onFail();
	}


	public interface SubscriptionsVerifiedListener {
		public void onSubscriptionsVerified();
	}

	public interface BillingReadyListener {
		/**
		 * Receives the billing support result as an int when billing is unavailable.
		 */
		public void onBillingNotSupported(int billingSupported);
		public void onBillingReady(String appId);
	}

	public interface GetAccessListener
	{
		public void onAccessGranted();
		public void onAccessDenied();
	}

	public interface TransactionRestoreListener {
		public void onTransactionsRestored();
	}
}
