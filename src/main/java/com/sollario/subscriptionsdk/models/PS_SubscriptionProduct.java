package com.sollario.subscriptionsdk.models;

import java.util.ArrayList;

/**
 * A product the server offers: a subscription (monthly or annually) or a single payment; a special
 * single payment is offered only for editions published on one of dayOfWeek.
 */
public class PS_SubscriptionProduct
{
	/**
	 * The store sku, compared with purchase skus.
	 */
	public String product_id;
	public String name;
	public String display_price;
	/**
	 * Singles are skipped by the store subscription check and by doesAppUseSubscription.
	 */
	public boolean singlepayment;
	public boolean specialpayment;
	public boolean monthly;
	public boolean annually;
	public ArrayList<String> dayOfWeek = new ArrayList<String>();
}
