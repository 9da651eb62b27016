/*
 * Defines the SQLite schema for stored subscriptions and single-edition purchases. onCreate builds
 * both tables on first open. onUpgrade and removeAll drop and rebuild them, so either one empties
 * all stored rows.
 */
package com.sollario.subscriptionsdk.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PS_SubSQLHelper extends SQLiteOpenHelper
{
	    /**
	     * Subscription rows store the product, purchase token, publication guid, name, user and
	     * expiry, all as text.
	     */
	    public static final String TABLE_SUBSCRIPTIONS = "tblsubscriptions";
	    public static final String COLUMN_ID = "id";
	    public static final String COLUMN_PRODUCT_ID = "product_id";
	    public static final String COLUMN_GOOGLE_TOKEN = "google_token";
	    public static final String COLUMN_PUB_GUID = "pub_guid";
	    public static final String COLUMN_NAME = "name";
	    public static final String COLUMN_USER_ID = "user_id";
	    public static final String COLUMN_EXPIRY = "expiry";


	    /**
	     * The single-edition table reuses the id, product, user and token column names and adds
	     * only the edition guid.
	     */
	    public static final String TABLE_SINGLE_EDITIONS = "tblsingleeditions";
	    public static final String COLUMN_EDITION_GUID = "edition_guid";

	    private static final String DATABASE_NAME = "sollario_subscriptions.db";
	    /**
	     * Raising this value runs onUpgrade on the next open, which discards all existing rows
	     * rather than migrating them.
	     */
	    private static final int DATABASE_VERSION = 1;

	    // Database creation sql statement
	    private static final String SUBSCRIPTIONS_DATABASE_CREATE = "create table "
	        + TABLE_SUBSCRIPTIONS + "( " + COLUMN_ID
	        + " integer primary key autoincrement, " 
	        + COLUMN_PRODUCT_ID
	        + " text not null, " 
	        + COLUMN_GOOGLE_TOKEN
	        + " text not null, " 
	        + COLUMN_PUB_GUID
	        + " text not null, "
	        + COLUMN_NAME
	        + " text not null, "
	        + COLUMN_USER_ID
	        + " text not null, "
	        + COLUMN_EXPIRY
	        + " text not null);";
	    
	    /**
	     * Every column is not null, so each insert must supply product, edition guid, user and
	     * token or it will fail.
	     */
	    private static final String SINGLE_EDITIONS_DATABASE_CREATE = "create table "
		        + TABLE_SINGLE_EDITIONS + "( " + COLUMN_ID
		        + " integer primary key autoincrement, " 
		        + COLUMN_PRODUCT_ID
		        + " text not null, " 
		        + COLUMN_EDITION_GUID
		        + " text not null, "
		        + COLUMN_USER_ID
		        + " text not null, "
		        + COLUMN_GOOGLE_TOKEN
		        + " text not null);";

	    public PS_SubSQLHelper(Context context)
	    {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase database)
	    {
	        database.execSQL(SUBSCRIPTIONS_DATABASE_CREATE);
	        database.execSQL(SINGLE_EDITIONS_DATABASE_CREATE);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase database, int oldVersion,
	        int newVersion)
	    {
	        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBSCRIPTIONS);
	        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SINGLE_EDITIONS);
	        // Recreating through onCreate keeps the rebuilt schema identical to a fresh install.
	        onCreate(database);
	    }
	    
	    /**
	     * Empties both tables by dropping and recreating them; the caller must pass a writable
	     * database.
	     */
	    public void removeAll(SQLiteDatabase database){
	    	// The switch constant always selects case 1, so the body always runs.
	    	switch(1){
		    	case 1:
		        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBSCRIPTIONS);
		        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SINGLE_EDITIONS);
		        onCreate(database);
		        break;
	    	}

	    }
}
