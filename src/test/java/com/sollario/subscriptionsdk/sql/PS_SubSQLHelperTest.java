/*
 * Checks that PS_SubSQLHelper creates the subscriptions and single-editions tables and that
 * removeAll and onUpgrade leave them empty but usable. Rows are inserted directly through the
 * SQLiteDatabase the helper opens.
 */
package com.sollario.subscriptionsdk.sql;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PS_SubSQLHelperTest {

	private long insertEdition(SQLiteDatabase db, String token) {
		ContentValues v = new ContentValues();
		v.put(PS_SubSQLHelper.COLUMN_PRODUCT_ID, "single.may");
		v.put(PS_SubSQLHelper.COLUMN_EDITION_GUID, "e1");
		v.put(PS_SubSQLHelper.COLUMN_USER_ID, "u1");
		v.put(PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN, token);
		// Returns the new row id, or -1 when SQLite rejects the row.
		return db.insert(PS_SubSQLHelper.TABLE_SINGLE_EDITIONS, null, v);
	}

	@Test
	public void createsBothTablesAndEmptiesThemOnRemoveAllAndUpgrade() {
		PS_SubSQLHelper helper = new PS_SubSQLHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues sub = new ContentValues();
		for (String c : new String[] {PS_SubSQLHelper.COLUMN_PRODUCT_ID, PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN, PS_SubSQLHelper.COLUMN_PUB_GUID,
				PS_SubSQLHelper.COLUMN_NAME, PS_SubSQLHelper.COLUMN_USER_ID, PS_SubSQLHelper.COLUMN_EXPIRY})
			sub.put(c, c + "-value");
		// Row id 1 shows the subscriptions table was created empty and accepts every listed
		// column.
		assertEquals(1, db.insert(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, null, sub));
		assertEquals(1, insertEdition(db, "tok"));
		// The token column refuses null, so insert returns -1 instead of adding a row.
		assertEquals(-1, insertEdition(db, null));
		helper.removeAll(db);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, PS_SubSQLHelper.TABLE_SUBSCRIPTIONS));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, PS_SubSQLHelper.TABLE_SINGLE_EDITIONS));
		// Inserting after removeAll succeeds, so the tables are emptied rather than dropped.
		assertTrue(insertEdition(db, "tok") > 0);
		helper.onUpgrade(db, 1, 2);
		// Upgrading from version 1 to 2 clears the single-editions table, including the row just
		// added.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, PS_SubSQLHelper.TABLE_SINGLE_EDITIONS));
	}
}
