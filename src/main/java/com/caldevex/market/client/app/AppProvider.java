/*
 * A ContentProvider over a SQLite file whose apps table is reached at "applications" for all rows
 * and "applications/<id>" for one row. Each query, insert, update and delete picks its path from
 * the URI matcher code, and each write then notifies observers of the URI it was given. Any other
 * URI throws IllegalArgumentException. The helper creates the apps table and a downloads table,
 * and drops and recreates both whenever the version changes.
 */
package com.caldevex.market.client.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.caldevex.market.client.util.Log;

public class AppProvider extends ContentProvider {
	public static final String TAG = "AppProvider"; //$NON-NLS-1$
	private static final String DB_NAME = "sjapkdata.db";
	private static final int DB_VERSION = 1;
	public static final String AUTHORITY = "com.caldevex.market.client.app";
	public static final Uri APP_CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/applications");
	public static final Uri APP_CONTENT_ID_URI = Uri
			.parse("content://" + AUTHORITY + "/applications/");
	public static final String APP_LIST_TYPE = "vnd.android.cursor.dir/application";
	public static final String APP_TYPE = "vnd.android.cursor.item/application";
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	private SQLiteOpenHelper mOpenHelper = null;
	private static final int APPLICATIONS = 1;
	private static final int APPLICATIONS_ID = 2;
	/**
	 * For "applications/1" the path segments are "applications" and "1", so index 1 holds the row
	 * id.
	 */
	private static final int ID_POSITION = 1; // id in uri string, such as
												// content://..../applications/1
	static {

		sUriMatcher.addURI(AUTHORITY, "applications", APPLICATIONS);
		// "#" matches digits only, so a path like "applications/abc" matches neither pattern and
		// is rejected.
		sUriMatcher.addURI(AUTHORITY, "applications/#", APPLICATIONS_ID);
	}

	private final class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			// Creation goes through the upgrade path, so a new install and an upgrade end up with
			// the same schema.
			onUpgrade(db, 0, DB_VERSION);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The tables are always dropped before being recreated, so stored rows are lost
			// whenever DB_VERSION changes.
			createTable(db);
		}

		private void createTable(SQLiteDatabase db) {
			try {
				db.execSQL(AppTable.DROP_TABLE);
				db.execSQL(AppTable.DB_CREATE);
				db.execSQL("DROP TABLE IF EXISTS downloads");
				db.execSQL("CREATE TABLE downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT,icon TEXT,appid INTEGER,url TEXT,filepath TEXT,filetype INTEGER,offset INTEGER,filesize INTEGER,filepackage TEXT,filemd5 TEXT,filevcode TEXT,fileversion TEXT,status INTEGER);");
			} catch (SQLException ex) {
				Log.e(TAG, "couldn't create table in downloads database");
				// The exception is rethrown after logging, so opening the database fails.
				throw ex;
			}
		}
	}

	@Override
	public boolean onCreate() {
		// The database file is opened lazily, by the getReadableDatabase and getWritableDatabase
		// calls in each operation.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case APPLICATIONS:
			qb.setTables(AppTable.TABLE_NAME);

			break;
		case APPLICATIONS_ID:
			qb.setTables(AppTable.TABLE_NAME);
			// The id comes from the digits-only path segment, and the query builder joins it with
			// AND to any selection the caller passes.
			qb.appendWhere(AppTable.COLUMN_ID + "="
					+ uri.getPathSegments().get(ID_POSITION));

			break;
		default:
			throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// The cursor watches the requested URI, so the notifyChange calls in insert, update and
		// delete tell its observers to reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (sUriMatcher.match(uri)) {
		case APPLICATIONS:
			type = APP_LIST_TYPE;
			break;
		case APPLICATIONS_ID:
			type = APP_TYPE;
			break;

		default:
			throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = 0;
		switch (sUriMatcher.match(uri)) {
		// Only the list URI accepts inserts; an id URI falls through to the exception.
		case APPLICATIONS:
			rowId = db.insert(AppTable.TABLE_NAME, null, values);
			// SQLiteDatabase.insert returns -1 on failure, and this turns that into an
			// SQLException.
			if (rowId <= 0) {
				throw new SQLException("insert row in db failure, uri:" + uri);
			}
			break;
		default:
			Log.d(TAG, "calling insert on an unknown/invalid URI: " + uri);
			throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// Appends the new row id, so "applications" with row 12 becomes "applications/12";
		// AppManager reads the id back from this URI with ContentUris.parseId.
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case APPLICATIONS:
			count = db.delete(AppTable.TABLE_NAME, selection, selectionArgs);
			break;
		case APPLICATIONS_ID:
			String addsSelection = AppTable.COLUMN_ID + "="
					+ uri.getPathSegments().get(ID_POSITION);
			if (selection != null) {
				// For example, "applications/7" with selection "appid=?" becomes "(appid=?) AND
				// _id=7"; the parentheses stop an OR in the caller's selection from bypassing the
				// id filter.
				addsSelection = "(" + selection + ") AND " + addsSelection;
			}
			count = db
					.delete(AppTable.TABLE_NAME, addsSelection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case APPLICATIONS:
			count = db.update(AppTable.TABLE_NAME, values, selection,
					selectionArgs);
			break;
		case APPLICATIONS_ID:
			String addsSelection = AppTable.COLUMN_ID + "="
					+ uri.getPathSegments().get(ID_POSITION);
			if (selection != null) {
				// Joins the caller's selection with the id filter in the same way as delete.
				addsSelection = "(" + selection + ") AND " + addsSelection;
			}
			count = db.update(AppTable.TABLE_NAME, values, addsSelection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
		}
		// Observers are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
