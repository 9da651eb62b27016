/* Stand-in for Amazon in-app purchasing's BasePurchasingObserver: receives the store's answers (does nothing
 * with them unless overridden). */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {

	final Context context;

	public BasePurchasingObserver(Context context) {
		this.context = context.getApplicationContext();
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
