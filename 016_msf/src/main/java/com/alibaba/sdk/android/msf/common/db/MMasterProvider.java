/*
 * Content provider over a single SQLite table of identify records, with an authority formed from
 * the host app's package name plus a fixed suffix. onCreate has to run first: it fills the static
 * package and database names, registers the whole-table and row-id URI patterns, and creates the
 * open helper. Query, insert, update and delete each match the incoming URI. For the row form they
 * combine "_id=<id>" with any selection the caller passes. Unrecognised URIs throw
 * IllegalArgumentException.
 */
package com.alibaba.sdk.android.msf.common.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class MMasterProvider extends ContentProvider {

	/**
	 * Static and empty until onCreate sets it from the context, so code that reads it earlier sees
	 * "".
	 */
	public static String PACKAGE_NAME = "";
	public static final String MASTER_USERTASK_TABLE = "master_usertask";
	private static String DATABASE_NAME;
	private static final int DATABASE_VERSION = 1224;
	/**
	 * Codes the matcher returns for the whole-table pattern "usertask" and for the single-row
	 * pattern "usertask/#".
	 */
	private static final int MASTER_TASKS = 3;
	private static final int MASTER_TASKS_ID = 4;
	/**
	 * Shared by every instance because it is static; its patterns exist only after onCreate has
	 * called addURI.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	private DatabaseHelper mDatabase;

	@Override
	public boolean onCreate() {
		PACKAGE_NAME = getContext().getPackageName();
		DATABASE_NAME = PACKAGE_NAME + ".db";
		URI_MATCHER.addURI(PACKAGE_NAME + ".com.alibaba.sdk.android.msf.provider",
				"usertask", MASTER_TASKS);
		URI_MATCHER.addURI(PACKAGE_NAME + ".com.alibaba.sdk.android.msf.provider",
				"usertask/#", MASTER_TASKS_ID);

		mDatabase = new DatabaseHelper(getContext(), DATABASE_NAME);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int table = URI_MATCHER.match(uri);
		// Query returns null rather than throwing when no readable database is available.
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		if (db == null) {
			return null;
		}

		switch (table) {
		case MASTER_TASKS:
			return db.query(MASTER_USERTASK_TABLE, projection, selection, selectionArgs,
					null, null, sortOrder);
		case MASTER_TASKS_ID:
			long id = ContentUris.parseId(uri);
			String where = "_id=" + id;
			// The caller's selection is ANDed after the id. For example, .../usertask/7 with
			// selection "flag = ?" becomes "_id=7 and flag = ?", and selectionArgs still bind to
			// the caller's placeholders.
			if (selection != null && !"".equals(selection)) {
				where = where + " and " + selection;
			}
			return db.query(MASTER_USERTASK_TABLE, projection, where, selectionArgs, null,
					null, sortOrder);
		default:
			throw new IllegalArgumentException("uri Illegal" + uri);
		}

	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		if (db == null) {
			return null;
		}
		int table = URI_MATCHER.match(uri);
		switch (table) {
		case MASTER_TASKS:
			// "_id" is passed as the null-column hack, so empty values still insert a row.
			// SQLiteDatabase.insert returns -1 on failure, and that value is then appended as the
			// id.
			long id = db.insert(MASTER_USERTASK_TABLE, "_id", values);
			Uri newUri = ContentUris.withAppendedId(uri, id);
			// Observers are notified only for the whole-table insert; the row-id branch below
			// returns without notifying.
			getContext().getContentResolver().notifyChange(newUri, null);
			return newUri;
		case MASTER_TASKS_ID:
			id = db.insert(MASTER_USERTASK_TABLE, "_id", values);
			// The id in the incoming URI plays no part in the insert itself. For example,
			// .../usertask/5 with a new row id of 12 returns .../usertask/12.
			String uriPath = uri.toString();
			// replace the trailing id segment with the new row id
			String path = uri.toString().substring(0, uriPath.lastIndexOf("/") + 1) + id;
			return Uri.parse(path);
		default:
			throw new IllegalArgumentException("uri Illegal" + uri);
		}

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		int table = URI_MATCHER.match(uri);
		switch (table) {
		case MASTER_TASKS:
			// A null selection here deletes every row in the table. The returned value is the
			// number of rows removed.
			return db.delete(MASTER_USERTASK_TABLE, selection, selectionArgs);
		case MASTER_TASKS_ID:
			long id = ContentUris.parseId(uri);
			String where = "_id=" + id;
			if (selection != null && !"".equals(selection)) {
				where = where + " and " + selection;
			}
			return db.delete(MASTER_USERTASK_TABLE, where, selectionArgs);
		default:
			throw new IllegalArgumentException("uri Illegal" + uri);
		}

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		int table = URI_MATCHER.match(uri);
		switch (table) {
		case MASTER_TASKS:
			// The return value is the number of rows changed. As with delete, a null selection
			// applies the values to every row.
			return db.update(MASTER_USERTASK_TABLE, values, selection, selectionArgs);
		case MASTER_TASKS_ID:
			long id = ContentUris.parseId(uri);
			String where = "_id=" + id;
			if (selection != null && !"".equals(selection)) {
				where = where + " and " + selection;
			}
			return db.update(MASTER_USERTASK_TABLE, values, where, selectionArgs);
		default:
			throw new IllegalArgumentException("uri Illegal" + uri);
		}
	}

	/**
	 * Drops the table before creating it, so any existing rows are lost whenever this runs.
	 * Coordinates and mobile are stored as varchar, and flag defaults to 0. SQL errors are logged,
	 * not rethrown, so the helper's onCreate finishes even if the table was not built.
	 */
	private static void updateDatabase(SQLiteDatabase db) {
		String droptasksql = "DROP TABLE IF EXISTS " + MASTER_USERTASK_TABLE;
		String createtasksql = "CREATE TABLE " + MASTER_USERTASK_TABLE + "("
				+ "_id integer primary key autoincrement," + "imsi varchar(50),"
				+ "mobile varchar(50)," + "lot varchar(20)," + "lat varchar(20),"
				+ "ctime varchar(50)," + "vcode varchar(50)," + "imgb64 text,"
				+ "flag integer default 0" + ")";
		try {
			db.execSQL(droptasksql);
			db.execSQL(createtasksql);
		} catch (Exception e) {
			Log.e(MMasterProvider.class.getName(), "", e);
		}
	}

	/**
	 * SQLiteOpenHelper calls onCreate only when the database file is first created. onUpgrade has
	 * an empty body, so a change to DATABASE_VERSION leaves the existing table as it is.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			updateDatabase(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

}
