/*
 * A thin layer over the SQLite helper: each method gets the database from the helper, runs its
 * queries, inserts or deletes at once, and returns. Null strings pass through nn and become empty
 * strings, in stored values and in query arguments alike, so a null guid matches rows stored with
 * an empty one. close() is called when the owning manager is destroyed.
 */
package com.sollario.subscriptionsdk.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

/**
 * Reads and writes the stored subscriptions and single-edition purchases of PS_SubSQLHelper.
 */
public class PS_SubsDataSource
{
	private PS_SubSQLHelper dbHelper;

	public PS_SubsDataSource(Context context)
	{
		dbHelper = new PS_SubSQLHelper(context);
	}

	/**
	 * Selection arguments may not be null in Android's SQLite binding, and stored columns stay
	 * non-null this way as well.
	 */
	private static String nn(String value)
	{
		return value == null ? "" : value;
	}

	/**
	 * Stores a single edition bought from the store but not yet accepted by the server.
	 */
	public void addSinglePurchase(PS_SubscriptionPurchase purchase)
	{
		ContentValues values = new ContentValues();
		values.put(PS_SubSQLHelper.COLUMN_PRODUCT_ID, nn(purchase.product_id));
		values.put(PS_SubSQLHelper.COLUMN_EDITION_GUID, nn(purchase.edition_guid));
		values.put(PS_SubSQLHelper.COLUMN_USER_ID, nn(purchase.user_id));
		values.put(PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN, nn(purchase.google_token));
		// Buying the same edition again adds another row; getSingles keeps only the newest.
		dbHelper.getWritableDatabase().insert(PS_SubSQLHelper.TABLE_SINGLE_EDITIONS, null, values);
	}

	/**
	 * The stored singles keyed by edition guid.
	 */
	public IndexedHashMap<String, PS_SubscriptionPurchase> getSingles()
	{
		IndexedHashMap<String, PS_SubscriptionPurchase> singles = new IndexedHashMap<String, PS_SubscriptionPurchase>();
		// Ordered by row id, so the map's insertion order and the getByIndex positions follow
		// purchase order, and for a repeated edition the later row overwrites the earlier one.
		Cursor cursor = dbHelper.getReadableDatabase().query(PS_SubSQLHelper.TABLE_SINGLE_EDITIONS, null, null, null, null, null, PS_SubSQLHelper.COLUMN_ID);
		while (cursor.moveToNext())
		{
			PS_SubscriptionPurchase purchase = new PS_SubscriptionPurchase();
			purchase.product_id = cursor.getString(cursor.getColumnIndexOrThrow(PS_SubSQLHelper.COLUMN_PRODUCT_ID));
			purchase.edition_guid = cursor.getString(cursor.getColumnIndexOrThrow(PS_SubSQLHelper.COLUMN_EDITION_GUID));
			purchase.user_id = cursor.getString(cursor.getColumnIndexOrThrow(PS_SubSQLHelper.COLUMN_USER_ID));
			purchase.google_token = cursor.getString(cursor.getColumnIndexOrThrow(PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN));
			singles.put(purchase.edition_guid, purchase);
		}
		cursor.close();
		return singles;
	}

	public void deleteSinglePurchase(String editionGuid)
	{
		// Removes every row of that edition.
		dbHelper.getWritableDatabase().delete(PS_SubSQLHelper.TABLE_SINGLE_EDITIONS, PS_SubSQLHelper.COLUMN_EDITION_GUID + " = ?", new String[] { nn(editionGuid) });
	}

	/**
	 * Records a subscription for a publication, replacing an earlier row of the same product and
	 * publication.
	 */
	public void addSubscription(PS_SubscriptionPurchase purchase)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deleting first keeps at most one row per product and publication. Example: recording
		// product P for A and B gives two rows; recording P for A again replaces only A's row.
		db.delete(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, PS_SubSQLHelper.COLUMN_PRODUCT_ID + " = ? AND " + PS_SubSQLHelper.COLUMN_PUB_GUID + " = ?", new String[] { nn(purchase.product_id), nn(purchase.pub_guid) });
		ContentValues values = new ContentValues();
		values.put(PS_SubSQLHelper.COLUMN_PRODUCT_ID, nn(purchase.product_id));
		values.put(PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN, nn(purchase.google_token));
		values.put(PS_SubSQLHelper.COLUMN_PUB_GUID, nn(purchase.pub_guid));
		values.put(PS_SubSQLHelper.COLUMN_NAME, nn(purchase.name));
		values.put(PS_SubSQLHelper.COLUMN_USER_ID, nn(purchase.user_id));
		values.put(PS_SubSQLHelper.COLUMN_EXPIRY, nn(purchase.expiry));
		db.insert(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, null, values);
	}

	public boolean hasSubscription(String pubGuid)
	{
		Cursor cursor = dbHelper.getReadableDatabase().query(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, new String[] { PS_SubSQLHelper.COLUMN_ID }, PS_SubSQLHelper.COLUMN_PUB_GUID + " = ?", new String[] { nn(pubGuid) }, null, null, null);
		// moveToFirst is true when at least one row exists for the publication, whatever its
		// product.
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	/**
	 * Drops every stored subscription of a product the store no longer reports.
	 */
	public void deleteSubscription(String productId)
	{
		// The rows of every publication for the product go together, because the store reports
		// products, not publications.
		dbHelper.getWritableDatabase().delete(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, PS_SubSQLHelper.COLUMN_PRODUCT_ID + " = ?", new String[] { nn(productId) });
	}

	public void close()
	{
		dbHelper.close();
	}
}
