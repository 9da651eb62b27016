package com.sollario.subscriptionsdk.models;

/**
 * A stored purchase; the fields are the columns of PS_SubSQLHelper (subscriptions use pub_guid,
 * single editions edition_guid).
 */
public class PS_SubscriptionPurchase
{
	public String product_id;
	/**
	 * Also holds the Amazon purchase token, not only Google's.
	 */
	public String google_token;
	public String edition_guid;
	public String pub_guid;
	public String name;
	public String user_id;
	public String expiry;
}
