/*
 * Creates the three tables of the local store on first open and does no migrations. name_value
 * holds single text values under a hashed key, and the two wide tables hold one transaction or
 * friend per row under the hash of its key.
 */
package com.talnoria.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database talnoria.db. The column order of txn_value and friend_value is the order
 * TalnoRiaDataSource reads by position. Row ids are hashes of a key (name, object id or email).
 */
public class TalnoRiaSQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "talnoria.db";
	/**
	 * onUpgrade does nothing, so raising this number leaves the existing tables unchanged.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String CREATE_NAME_VALUE = "CREATE TABLE name_value (_id INTEGER PRIMARY KEY, value TEXT)";

	private static final String CREATE_TXN_VALUE = "CREATE TABLE txn_value (_id INTEGER PRIMARY KEY, "
			+ "object_id TEXT, multiparty_id TEXT, updated_at TEXT, created_at TEXT, voided_at TEXT, "
			+ "amount REAL, type INTEGER, message TEXT, is_voided INTEGER, is_multiparty INTEGER, "
			+ "created_by TEXT, voided_by TEXT, sender TEXT, receiver TEXT, other TEXT, "
			+ "happenedAt TEXT, currency TEXT, imageUrl TEXT)";

	private static final String CREATE_FRIEND_VALUE = "CREATE TABLE friend_value (_id INTEGER PRIMARY KEY, "
			+ "object_id TEXT, email TEXT, created_at TEXT, updated_at TEXT, last_transacted TEXT, "
			+ "username TEXT, name TEXT, firstname TEXT, lastname TEXT, "
			+ "disable_notifications INTEGER, stop_emails INTEGER, balance TEXT, status INTEGER, "
			+ "profilePic TEXT, fbuid TEXT, transferDetails TEXT)";

	public TalnoRiaSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not yet exist, so it creates all three tables in one
	 * pass.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_NAME_VALUE);
		db.execSQL(CREATE_TXN_VALUE);
		db.execSQL(CREATE_FRIEND_VALUE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
