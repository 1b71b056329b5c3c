/*
 * Reads and writes the stored app rows through AppProvider's content URIs, finding a row by its id
 * for update and delete and by the filepackage column for lookups. dataFromCursor turns one cursor
 * row into an AppEntry, and both getAppDescByPkgName and loadAllApp rely on it. insert and update
 * write the same fourteen columns, so their column names must stay in step with the names
 * dataFromCursor reads. isInstalled and isNeedUpdated answer only from this stored table, through
 * getAppDescByPkgName.
 */
package com.caldevex.market.client.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.caldevex.market.client.entity.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 已经安装的app实体类的操作
 * 
 */
public class AppUtil {

	/**
     * 判断一个App是否安装
     * @param context
     * @param pkgname
     * @return
     */
	public static boolean isInstalled(Context context, String pkgname) {
		// The package name must match the filepackage column exactly; a missing row gives false.
		return getAppDescByPkgName(context, pkgname) != null;
	}

	/**
     * 判断App是否需要更新
     * 判断安装包版本是否大于当前已安装版本
     * @param context
     * @param pkgname
     * @return
     */
	public static boolean isNeedUpdated(Context context, String pkgname) {
		boolean flag = false;
		AppEntry desc = getAppDescByPkgName(context, pkgname);
		// The stored newer version code must be strictly greater: filevcode 5 with filenewvcode 7
		// gives true, while 7 and 7 gives false, and so does a package with no row.
		if (desc != null && desc.getFileNewVCode() > desc.getFileVCode()) {
			flag = true;
		}
		return flag;
	}

	/**
	 * AppEntry to AppInfo
	 * 
	 * @param appEntry
	 * @return
	 */
	public static AppInfo entry2Info(AppEntry appEntry) {
		AppInfo appInfo = new AppInfo();
		// Numeric ids and codes become strings through String.valueOf, so an id of 12 becomes
		// "12".
		appInfo.app_id = String.valueOf(appEntry.getAppId());
		appInfo.app_name = appEntry.getTitle();
		appInfo.app_version = appEntry.getFileVersion();
		appInfo.app_vcode = String.valueOf(appEntry.getFileVCode());
		appInfo.app_package = appEntry.getFilePackage();
		// Only a null icon URL is swapped for ""; the other string fields are copied as they are
		// and may be null.
		appInfo.app_icon = appEntry.getIconUrl() != null ? appEntry
				.getIconUrl() : "";
		// The size and URL come from the newer file (filenewsize, updateurl), so the AppInfo
		// describes the download that is on offer.
		appInfo.app_file_size = String.valueOf(appEntry.getNewFilesize());
		appInfo.app_url = appEntry.getUpdateUrl();
		appInfo.app_filename = appEntry.getDownloadFileName();
		return appInfo;
	}

	/**
	 * 读取cursor中数据
	 * 
	 * @param cursor
	 * @return
	 */
	public static AppEntry dataFromCursor(Context context, Cursor cursor) {
		AppEntry appEntry = new AppEntry();
		// Every column is found by name, so the cursor must sit on a row and its query must
		// project all of these columns, as the null projections in this class do.
		appEntry.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		appEntry.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		// The icon is read as raw bytes, and setIcon also receives the context.
		appEntry.setIcon(context, cursor.getBlob(cursor.getColumnIndex("icon")));
		appEntry.setAppId(cursor.getLong(cursor.getColumnIndex("appid")));
		appEntry.setFilePath(cursor.getString(cursor.getColumnIndex("filepath")));
		appEntry.setFilePackage(cursor.getString(cursor.getColumnIndex("filepackage")));
		appEntry.setFileVCode(cursor.getLong(cursor.getColumnIndex("filevcode")));
		appEntry.setFileVersion(cursor.getString(cursor.getColumnIndex("fileversion")));
		appEntry.setFileNewVCode(cursor.getLong(cursor.getColumnIndex("filenewvcode")));
		appEntry.setFileNewVersion(cursor.getString(cursor.getColumnIndex("filenewversion")));
		appEntry.setDownloadFileName(cursor.getString(cursor.getColumnIndex("downfilename")));
		appEntry.setFileSize(cursor.getLong(cursor.getColumnIndex("filesize")));
		appEntry.setNewFilesize(cursor.getLong(cursor.getColumnIndex("filenewsize")));
		appEntry.setUpdateUrl(cursor.getString(cursor.getColumnIndex("updateurl")));
		appEntry.setIconUrl(cursor.getString(cursor.getColumnIndex("iconurl")));
		return appEntry;
	}

	/**
	 * 如果存在就更新,如果不存在就插入
	 * 
	 * @param entry
	 */
	public static long insert(Context context, AppEntry entry) {
		// Upsert keyed by filepackage. An existing row returns update's changed-row count, while a
		// new row returns its row id, or -1 on SQLException. The entry takes the stored row's id,
		// since update addresses the row by id.
		if (isAppSaved(context, entry)) {
			entry.setId(getAppDescByPkgName(context, entry.getFilePackage()).getId());
			return update(context, entry);
		}

		// The column set here must match the one in update and the names read in dataFromCursor,
		// or a stored field would not read back.
		ContentValues values = new ContentValues();
		values.put("title", entry.getTitle());
		values.put("icon", entry.getIconData());
		values.put("appid", entry.getAppId());
		values.put("filepath", entry.getFilePath());
		values.put("filepackage", entry.getFilePackage());
		values.put("filevcode", entry.getFileVCode());
		values.put("fileversion", entry.getFileVersion());
		values.put("filenewvcode", entry.getFileNewVCode());
		values.put("filenewversion", entry.getFileNewVersion());
		values.put("filesize", entry.getFileSize());
		values.put("filenewsize", entry.getNewFilesize());
		values.put("downfilename", entry
				.getDownloadFileName());
		values.put("updateurl", entry.getUpdateUrl());
		values.put("iconurl", entry.getIconUrl());

		try {
			// The provider returns the URI of the new row, and parseId takes the row id from its
			// last path segment; that id is then copied into the entry.
			Uri uri = context.getContentResolver().insert(AppProvider.APP_CONTENT_URI,values);
			long id = ContentUris.parseId(uri);
			entry.setId(id);
			return entry.getId();
		} catch (SQLException e) {
			return -1;
		}

	}

	/**
	 * 更新数据库中数据
	 * 
	 * @param entry
	 * @return
	 */
	public static long update(Context context, AppEntry entry) {
		// The row is found by entry.getId(), so the entry must already carry its stored id; the
		// result is the number of changed rows, which is 0 when no row has that id.
		Uri uri = ContentUris.withAppendedId(AppProvider.APP_CONTENT_ID_URI, entry.getId());
		ContentValues values = new ContentValues();
		values.put("title", entry.getTitle());
		values.put("icon", entry.getIconData());
		values.put("appid", entry.getAppId());
		values.put("filepath", entry.getFilePath());
		values.put("filepackage", entry.getFilePackage());
		values.put("filevcode", entry.getFileVCode());
		values.put("fileversion", entry.getFileVersion());
		values.put("filenewvcode", entry.getFileNewVCode());
		values.put("filenewversion", entry.getFileNewVersion());
		values.put("filesize", entry.getFileSize());
		values.put("filenewsize", entry.getNewFilesize());
		values.put("downfilename", entry.getDownloadFileName());
		values.put("updateurl", entry.getUpdateUrl());
		values.put("iconurl", entry.getIconUrl());
		// The id URI alone picks the row, so no selection is passed.
		return context.getContentResolver().update(uri, values, null, null);
	}

	/**
	 * 删除本地数据库中数据
	 * 
	 * @param entry
	 * @return
	 */
	public static int delete(Context context, AppEntry entry) {
		// Returns the number of rows deleted, 0 when that id is not stored.
		Uri uri = ContentUris.withAppendedId(AppProvider.APP_CONTENT_ID_URI, entry.getId());
		return context.getContentResolver().delete(uri, null, null);
	}
	/**
	 * 删除本地数据库中所有数据
	 * 
	 * @param entry
	 * @return
	 */
	public static int deleteAll(Context context, AppEntry entry) {
		// No selection is passed, so every row under the table URI is deleted, whatever the entry
		// holds; the result is the count removed.
		Uri uri = AppProvider.APP_CONTENT_URI;
		return context.getContentResolver().delete(uri, null, null);
	}
	/**
	 * 根据包名，从数据库中读取对应数据
	 * 
	 * @param packageName
	 * @return
	 */
	public static AppEntry getAppDescByPkgName(Context context,
			String packageName) {
		AppEntry appDesc;
		// A null projection returns all columns, which dataFromCursor needs.
		Cursor cursor = context.getContentResolver().query(
				AppProvider.APP_CONTENT_URI, null,
				"filepackage = ?",
				new String[] { packageName }, null);
		// When several rows share the package, only the first is read; the cursor is closed on
		// both branches.
		if (null != cursor && cursor.moveToFirst()) {
			appDesc = AppUtil.dataFromCursor(context, cursor);
			cursor.close();
		} else {
			appDesc = null;
			if (cursor != null) {
				cursor.close();
			}
		}
		return appDesc;
	}

	/**
	 * 加载所有软件，除了本身软件
	 * 
	 * @return
	 */
	public static List<AppEntry> loadAllApp(Context context) {
		List<AppEntry> entries = new ArrayList<AppEntry>();
		// The app's own package is left out of the result.
		String selfPkg = context.getPackageName();
		AppEntry entry = null;
		Cursor cursor = context.getContentResolver().query(
				AppProvider.APP_CONTENT_URI,null,null,null,null);
		if (cursor != null) {
			// The cursor starts before the first row, so moveToNext visits every row, the first
			// one included.
			while (cursor.moveToNext()
					&& !cursor.isAfterLast()) {
				entry = AppUtil.dataFromCursor(context, cursor);
				// The comparison ignores case, and a row whose filepackage is null is kept,
				// because equalsIgnoreCase(null) is false.
				if (selfPkg.equalsIgnoreCase(entry.getFilePackage())) {
					Log.v("", "pkg is equal to self");
					continue;
				}else {
					entries.add(entry);
				}
			}
			cursor.close();
		}
		return entries;
	}

	/**
	 * 判断app是否存在数据库中
	 * 
	 * @param entry
	 * @return
	 */
	public static boolean isAppSaved(Context context, AppEntry entry) {
		Cursor cursor = context.getContentResolver().query(
				AppProvider.APP_CONTENT_URI, null,
				"filepackage = ?",
				new String[] { entry.getFilePackage() }, null);
		// Any count above zero counts as saved; this matches on filepackage only, not on the
		// entry's id.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return false;
	}
}
