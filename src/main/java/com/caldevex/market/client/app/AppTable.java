/*
 * Column names and DDL for the apps table that AppProvider creates and that AppManager.getOp
 * writes to. Running DROP_TABLE and then DB_CREATE rebuilds the table empty.
 */
package com.caldevex.market.client.app;

import android.provider.BaseColumns;

public class AppTable implements BaseColumns {
	public static final String TABLE_NAME = "apps";
	/**
	 * Matches BaseColumns._ID, which DB_CREATE uses for the primary key, so both constants name
	 * the same column.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	/**
	 * Declared as BLOB; getOp stores the entry's icon data in this column.
	 */
	public static final String COLUMN_ICON = "icon";
	public static final String COLUMN_APPID = "appid";
	public static final String COLUMN_FILEPATH = "filepath";
	public static final String COLUMN_FILEPACKAGE = "filepackage";
	/**
	 * getOp fills filevcode from getFileVCode and filenewvcode from getFileNewVCode, the two
	 * values isAppExist compares.
	 */
	public static final String COLUMN_FILEVCODE = "filevcode";
	public static final String COLUMN_FILEVERSION = "fileversion";
	public static final String COLUMN_FILENEWVCODE = "filenewvcode";
	public static final String COLUMN_FILENEWVERSION = "filenewversion";
	public static final String COLUMN_FILESIZE = "filesize";
	public static final String COLUMN_NEWFILESIZE = "filenewsize";
	public static final String COLUMN_DOWNFILENAME = "downfilename";
	public static final String COLUMN_ICONURL = "iconurl";
	public static final String COLUMN_UPDATEURL = "updateurl";
	
	/**
	 * With AUTOINCREMENT, SQLite does not reuse the ids of deleted rows.
	 */
	public static final String DB_CREATE = "CREATE TABLE "
			+ TABLE_NAME + "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_TITLE + " TEXT," + COLUMN_ICON + " BLOB,"
			+ COLUMN_APPID + " INTEGER,"
			+ COLUMN_FILEPATH + " TEXT," + COLUMN_FILEPACKAGE + " TEXT,"
			+ COLUMN_FILEVCODE + " INTEGER," + COLUMN_FILEVERSION + " TEXT,"
			+ COLUMN_FILENEWVCODE + " INTEGER," + COLUMN_FILENEWVERSION + " TEXT,"
			+ COLUMN_FILESIZE + " INTEGER,"+ COLUMN_NEWFILESIZE + " INTEGER,"+ COLUMN_DOWNFILENAME + " TEXT,"
			+ COLUMN_ICONURL + " TEXT,"
			+ COLUMN_UPDATEURL + " TEXT" + ");";
	
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
