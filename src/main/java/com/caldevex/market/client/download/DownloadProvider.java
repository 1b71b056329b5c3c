package com.caldevex.market.client.download;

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

public class DownloadProvider extends ContentProvider {
    public static final String TAG = "DownloadProvider";
    public static final String AUTHORITY = "com.caldevex.market.client.download";
    public static final Uri DOWNLOAD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");
    public static final Uri DOWNLOAD_CONTENT_ID_URI =
            Uri.parse("content://" + AUTHORITY + "/downloads/");
    public static final String DOWNLOAD_TYPE = "vnd.android.cursor.item/download";
    public static final String DOWNLOAD_LIST_TYPE = "vnd.android.cursor.dir/download";
    public static final String DB_NAME = "sjapkdata.db";

    private static final int DB_VERSION = 1;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int DOWNLOADS = 1;
    private static final int DOWNLOADS_ID = 2;

    private static final int ID_POSITION = 1;

    static
    {
        sUriMatcher.addURI(AUTHORITY, "downloads", DOWNLOADS);
        sUriMatcher.addURI(AUTHORITY, "downloads/#", DOWNLOADS_ID);
    }

    private SQLiteOpenHelper mOpenHelper = null;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();

        String qry;
        switch (sUriMatcher.match(uri)) {
        case DOWNLOADS:
            query.setTables(DownloadTable.TABLE_NAME);
            break;

        case DOWNLOADS_ID:
            query.setTables(DownloadTable.TABLE_NAME);
            qry = DownloadTable.COLUMN_ID + "=" + uri.getPathSegments().get(ID_POSITION);
            query.appendWhere(qry);
            break;

        default:
            throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        Cursor retval = query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        retval.setNotificationUri(getContext().getContentResolver(), uri);
        return retval;
    }

    @Override
    public String getType(Uri uri) {
        String retval = "";

        switch (sUriMatcher.match(uri)) {
        case DOWNLOADS:
            retval = DOWNLOAD_LIST_TYPE;
            break;

        case DOWNLOADS_ID:
            retval = DOWNLOAD_TYPE;
            break;

        default:
            throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
        }

        return retval;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        long id = 0;

        switch (sUriMatcher.match(uri)) {
        case DOWNLOADS:
            id = db.insert(DownloadTable.TABLE_NAME, null, values);

            if (id > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
                //return a uri for the newly inserted download
                return ContentUris.withAppendedId(uri, id);
            } else {
                throw new SQLException("insert row in db failure, uri:" + uri);
            }

        default:
            Log.d(TAG, "calling insert on an unknown/invalid URI: " + uri);
            throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int retval = 0;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String qry;

        switch (sUriMatcher.match(uri)) {
        case DOWNLOADS:
            retval = db.delete(DownloadTable.TABLE_NAME, selection, selectionArgs);
            break;

        case DOWNLOADS_ID:
            qry = DownloadTable.COLUMN_ID + "=" + uri.getPathSegments().get(ID_POSITION);
            if (selection != null) {
                qry = "(" + selection + ") AND " + qry;
            }
            retval = db.delete(DownloadTable.TABLE_NAME, qry, selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return retval;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int retval = 0;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String qry = "";

        switch (sUriMatcher.match(uri)) {
        case DOWNLOADS:
            retval = db.update(DownloadTable.TABLE_NAME, values, selection, selectionArgs);
            break;

        case DOWNLOADS_ID:
            qry = DownloadTable.COLUMN_ID + "=" + uri.getPathSegments().get(ID_POSITION);
            if (selection != null) {
                qry = "(" + selection + ") AND " + qry;
            }
            retval = db.update(DownloadTable.TABLE_NAME, values, qry, selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return retval;
    }

    /**
     *
     *    <h1>DatabaseHelper class - sets up the database and creates/deletes the tables.</h1>
     *
     *
     */
    private final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            onUpgrade(db, 0, DB_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // the tables are dropped and recreated on every upgrade
            createTable(db);
        }

        private void createTable(SQLiteDatabase db) {

            try {
                Log.e(TAG, "create downloads table!");
                db.execSQL("DROP TABLE IF EXISTS apps");
                db.execSQL("CREATE TABLE apps(" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                           /**main表字段**/
                           "title TEXT," + //程序名
                           "icon BLOB," + //程序icon
                           "appid INTEGER," + //程序id
                		       "filepath TEXT," + //程序文件路径
                		       "filepackage TEXT," + //程序包名
                		       "filevcode INTEGER," + //程序版本号
                		       "fileversion TEXT," +  //程序版本
                		       "filenewvcode INTEGER," + //程序新版本号
                		       "filenewversion TEXT," +  //程序新版本
                		       "filesize INTEGER," +     //程序大小
                		       "filenewsize INTEGER," +  //程序新版本大小
                		       "downfilename TEXT," +//下载的包名
                		       "iconurl TEXT," +  //图标url地址
                		       "updateurl TEXT"  //升级url地址
                		       + ");");
                db.execSQL("DROP TABLE IF EXISTS downloads");
                db.execSQL("CREATE TABLE downloads(" +
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                           /**main表字段**/
                           "title TEXT," + //程序名
                           "icon TEXT," + //程序icon
                           "appid INTEGER," + //程序id
                		       "url TEXT," + //程序下载地址
                		       "filepath TEXT," +  //程序文件路径
                		       "filetype INTEGER," +  //文件类型
                		       "offset INTEGER," + //已下载的偏移
                		       "filesize INTEGER," +  //程序大小
                		       "filepackage TEXT," +     //程序包名
                		       "filemd5 TEXT," +  //文件md5
                		       "filevcode TEXT," +//程序版本码
                           "fileversion TEXT," + //程序版本号
                		       "status INTEGER"  //下载状态
                		       + ");");
            } catch (SQLException ex) {
                Log.e(TAG, "couldn't create table in downloads database");
                throw ex;
            }
        }
    }
}
