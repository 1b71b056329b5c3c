/*
 * Holds one installed app: its label, icon, package, version code and name, apk path and size,
 * plus the server's newer version, size, download name and URLs. An entry is built either from a
 * PackageInfo, which reads the system and looks up an existing row id through AppProvider, or
 * empty and filled by setters. The icon is kept twice, as a Drawable for display and as PNG bytes;
 * setIcon keeps the two in step.
 */
package com.caldevex.market.client.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 已经安装的app实体类, one row of the apps table. The new* fields hold the newer version the
 * market offers, if any.
 */
public class AppEntry {
	/**
	 * Row id in the apps table; stays 0 when the PackageInfo constructor finds no row for the
	 * package.
	 */
	private long id;
	private String title;
	private Drawable icon;
	/**
	 * PNG form of icon; the PackageInfo constructor and setIcon set this and icon together.
	 */
	private byte[] iconData;
	private long appId;
	private String filePath;
	private String filePackage;
	private long fileVCode;
	private String fileVersion;
	private long fileNewVCode;
	private String fileNewVersion;
	private long fileSize;
	private long newFilesize;
	private String downloadFileName;
	private String updateUrl;
	private String iconUrl;

	/**
	 * Empty entry, filled through the setters (AppUtil.dataFromCursor).
	 */
	public AppEntry() {
	}

	/**
	 * Entry for an installed package: label, icon (kept as PNG bytes), version and the apk file.
	 * If the apps table already holds the package, the entry takes that row's id, so that
	 * AppUtil.update and AppUtil.delete reach the row.
	 */
	public AppEntry(Context context, PackageInfo pi) {
		PackageManager pm = context.getPackageManager();
		title = pi.applicationInfo.loadLabel(pm).toString();
		icon = pi.applicationInfo.loadIcon(pm);
		iconData = toPng(icon);
		filePackage = pi.packageName;
		fileVCode = pi.versionCode;
		fileVersion = pi.versionName;
		filePath = pi.applicationInfo.sourceDir;
		// the host may give a package no apk path (Robolectric does for its packages)
		fileSize = filePath != null ? new File(filePath).length() : 0;
		// Only the id column is requested, so getLong(0) below reads it; when one package has
		// several rows, the first is taken.
		Cursor cursor = context.getContentResolver().query(AppProvider.APP_CONTENT_URI,
				new String[] { AppTable.COLUMN_ID }, AppTable.COLUMN_FILEPACKAGE + " = ?",
				new String[] { filePackage }, null);
		// A null cursor or an empty one leaves id at 0.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
	}

	/**
	 * 图标转为PNG数据
	 */
	private static byte[] toPng(Drawable drawable) {
		// A drawable with no intrinsic size reports -1 and is drawn at 48x48, so createBitmap
		// always gets positive sizes; e.g. a 72x72 icon gives a 72x72 bitmap, and a width of -1
		// gives 48.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG ignores the quality value, so the bytes are lossless either way.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * 设置图标数据; the drawable is decoded from it, none for null data.
	 */
	public void setIcon(Context context, byte[] data) {
		iconData = data;
		// A new bitmap is decoded on every call, so icon always matches iconData; null bytes clear
		// both.
		icon = data != null ? new BitmapDrawable(context.getResources(),
				BitmapFactory.decodeByteArray(data, 0, data.length)) : null;
	}

	public byte[] getIconData() {
		return iconData;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePackage() {
		return filePackage;
	}

	public void setFilePackage(String filePackage) {
		this.filePackage = filePackage;
	}

	public long getFileVCode() {
		return fileVCode;
	}

	public void setFileVCode(long fileVCode) {
		this.fileVCode = fileVCode;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public long getFileNewVCode() {
		return fileNewVCode;
	}

	public void setFileNewVCode(long fileNewVCode) {
		this.fileNewVCode = fileNewVCode;
	}

	public String getFileNewVersion() {
		return fileNewVersion;
	}

	public void setFileNewVersion(String fileNewVersion) {
		this.fileNewVersion = fileNewVersion;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getNewFilesize() {
		return newFilesize;
	}

	public void setNewFilesize(long newFilesize) {
		this.newFilesize = newFilesize;
	}

	public String getDownloadFileName() {
		return downloadFileName;
	}

	public void setDownloadFileName(String downloadFileName) {
		this.downloadFileName = downloadFileName;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	@Override
	public String toString() {
		// Prints identity and version fields only; icon bytes, sizes and URLs are left out.
		return "AppEntry [id=" + id + ", title=" + title + ", filePackage=" + filePackage
				+ ", fileVCode=" + fileVCode + ", fileVersion=" + fileVersion + ", fileNewVCode="
				+ fileNewVCode + "]";
	}
}
