/* Stand-in for Amazon in-app purchasing's Item: only the kinds of product (Item.ItemType) are used. */
package com.amazon.inapp.purchasing;

public class Item {

	public enum ItemType {
		CONSUMABLE, SUBSCRIPTION
	}
}
