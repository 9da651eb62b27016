/* Stand-in for the Google billing sample helper's Purchase: one purchase of an item type ("inapp" or
 * "subs"), read from the store's purchase JSON (orderId, packageName, productId, developerPayload, token). */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String itemType;
	private final String originalJson;
	private final JSONObject json;

	/**
	 * No signature is taken, unlike the sample's three-argument constructor.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	public String getItemType() {
		return itemType;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	public String getPackageName() {
		return json.optString("packageName");
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getDeveloperPayload() {
		return json.optString("developerPayload");
	}

	public String getToken() {
		return json.optString("token", json.optString("purchaseToken"));
	}
}
