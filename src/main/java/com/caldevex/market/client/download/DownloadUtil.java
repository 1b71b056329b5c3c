package com.caldevex.market.client.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.caldevex.market.client.download.tasker.Downloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadUtil {

	public static Download dataFromCursor(Cursor cursor) {
		Download data = new Download();
		data.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		data.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		data.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
		data.setAppId(cursor.getLong(cursor.getColumnIndex("appid")));
		data.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		data.setFilePath(cursor.getString(cursor.getColumnIndex("filepath")));
		data.setFileType(cursor.getInt(cursor.getColumnIndex("filetype")));
		data.setOffset(cursor.getLong(cursor.getColumnIndex("offset")));
		data.setFileSize(cursor.getLong(cursor.getColumnIndex("filesize")));
		data.setFilePackage(cursor.getString(cursor
				.getColumnIndex("filepackage")));
		data.setFileMd5(cursor.getString(cursor.getColumnIndex("filemd5")));
		data.setFileVCode(cursor.getString(cursor.getColumnIndex("filevcode")));
		data.setFileVersion(cursor.getString(cursor
				.getColumnIndex("fileversion")));
		data.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		return data;
	}

	public static long insert(final Context ctx, Download data) {
		ContentValues cv = new ContentValues();

		cv.put(DownloadTable.COLUMN_TITLE, data.getTitle());
		cv.put(DownloadTable.COLUMN_ICON, data.getIcon());
		cv.put(DownloadTable.COLUMN_APPID, data.getAppId());
		cv.put(DownloadTable.COLUMN_URL, data.getUrl());
		cv.put(DownloadTable.COLUMN_FILEPATH, data.getFilePath());
		cv.put(DownloadTable.COLUMN_FILETYPE, data.getFileType());
		cv.put(DownloadTable.COLUMN_OFFSET, data.getOffset());
		cv.put(DownloadTable.COLUMN_FILESIZE, data.getFileSize());
		cv.put(DownloadTable.COLUMN_FILEPACKAGE, data.getFilePackage());
		cv.put(DownloadTable.COLUMN_FILEMD5, data.getFileMd5());
		cv.put(DownloadTable.COLUMN_FILEVCODE, data.getFileVCode());
		cv.put(DownloadTable.COLUMN_FILEVERSION, data.getFileVersion());
		cv.put(DownloadTable.COLUMN_STATUS, data.getStatus());

		long re = 0;
		try {
			Uri uri = ctx.getContentResolver().insert(
					DownloadProvider.DOWNLOAD_CONTENT_URI, cv);
			data.setId(ContentUris.parseId(uri));
			re = data.getId();

		} catch (SQLException e) {
			re = 0;
		}

		return re;

	}

	public static int update(final Context ctx, Download data) {

		Uri uri = ContentUris.withAppendedId(
				DownloadProvider.DOWNLOAD_CONTENT_ID_URI, data.getId());

		ContentValues cv = new ContentValues();

		cv.put(DownloadTable.COLUMN_TITLE, data.getTitle());
		cv.put(DownloadTable.COLUMN_ICON, data.getIcon());
		cv.put(DownloadTable.COLUMN_APPID, data.getAppId());
		cv.put(DownloadTable.COLUMN_URL, data.getUrl());
		cv.put(DownloadTable.COLUMN_FILEPATH, data.getFilePath());
		cv.put(DownloadTable.COLUMN_FILETYPE, data.getFileType());
		cv.put(DownloadTable.COLUMN_OFFSET, data.getOffset());
		cv.put(DownloadTable.COLUMN_FILESIZE, data.getFileSize());
		cv.put(DownloadTable.COLUMN_FILEPACKAGE, data.getFilePackage());
		cv.put(DownloadTable.COLUMN_FILEMD5, data.getFileMd5());
		cv.put(DownloadTable.COLUMN_FILEVCODE, data.getFileVCode());
		cv.put(DownloadTable.COLUMN_FILEVERSION, data.getFileVersion());
		cv.put(DownloadTable.COLUMN_STATUS, data.getStatus());

		return ctx.getContentResolver().update(uri, cv, null, null);
	}
	
	/**
	 * 删除对应的下载信息
	 * **/
	public static int delete(final Context ctx, Download data) {

		Uri uri = ContentUris.withAppendedId(
				DownloadProvider.DOWNLOAD_CONTENT_ID_URI, data.getId());
		return ctx.getContentResolver().delete(uri, null, null);
	}

	
	public static int deleteAll(final Context ctx) {
		return ctx.getContentResolver().delete(
				DownloadProvider.DOWNLOAD_CONTENT_URI, null, null);
	}
	/**
	 * 通过标示id查找对应的下载信息
	 * **/
	public static Download downloadFromId(final Context ctx, long id) {

		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = cr.query(DownloadProvider.DOWNLOAD_CONTENT_URI, null,
				"_id = ?", new String[] { "" + id }, null);

		Download data = null;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				data = dataFromCursor(cursor);
				cursor.close();
			}else{
				cursor.close();
			}

		}
		return data;
	}

	public static Download downloadFromAppId(final Context ctx, long appId) {

		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = cr.query(DownloadProvider.DOWNLOAD_CONTENT_URI, null,
				"appid = ?", new String[] { "" + appId }, null);

		Download data = null;

		if (cursor != null && cursor.moveToFirst()) {
			data = dataFromCursor(cursor);
			cursor.close();
		}else if (cursor != null) {
			cursor.close();
		}
		return data;
	}

	public static HashMap<String,Download> downloadFinished(final Context ctx) {

		HashMap<String,Download> result = new HashMap<String, Download>();
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = cr.query(DownloadProvider.DOWNLOAD_CONTENT_URI, null,
				"status = ?", new String[] { String.valueOf(Downloader.STATUS_FINISHED) }, null);

		if (cursor != null) {
			Log.i("", "downloadFinished:" + cursor.getCount());
			while (cursor.moveToNext()){
				Download data = dataFromCursor(cursor);
				result.put(String.valueOf(data.getAppId()), data);
				Log.i("", data.toString());
			}
			cursor.close();
			return result;
		}
		return result;
	}
	
	public static ArrayList<Download> getDownloads(final Context ctx,final Map<Long,Download> map){
		ArrayList<Download> result = new ArrayList<Download>();
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = cr.query(DownloadProvider.DOWNLOAD_CONTENT_URI, null,
				null, null, null);

    if (cursor != null) {
      Log.i("", "getDownloads:" + cursor.getCount());
      while (cursor.moveToNext()){
        Download data = dataFromCursor(cursor);
        result.add(data);
        map.put(data.getAppId(), data);
      }
      cursor.close();
      return result;
    }
    return result;
	}
	/**
	 * 通过标示url查找对应的下载信息
	 * **/
	public static Download downloadFromUrl(final Context ctx, String url) {

		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = cr.query(DownloadProvider.DOWNLOAD_CONTENT_URI, null,
				"url = ?", new String[] { url }, null);

		Download data = null;

		if (cursor != null && cursor.moveToFirst()) {
			data = dataFromCursor(cursor);
			cursor.close();
		}else if (cursor != null) {
			cursor.close();
		}
		return data;
	}
}
