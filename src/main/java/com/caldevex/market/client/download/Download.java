/*
 * Plain record of one download: the app it belongs to, where it comes from and where it is saved,
 * how far it got, and its state. Downloader reads it by app id, copies its live progress into
 * offset, fileSize and status, and writes it back. Cancelling deletes both the row and the file at
 * filePath.
 */
package com.caldevex.market.client.download;

/**
 * 下载信息, one row of the downloads table. status is one of Downloader.STATUS_*: 1 pending,
 * 2 running, 3 finished, 4 failed, 5 cancelled.
 */
public class Download {
	/**
	 * Row id in the downloads table, unlike appId, which ties the row to the market app.
	 */
	private long id;
	private String title;
	private String icon;
	private long appId;
	private String url;
	private String filePath;
	private int fileType;
	/**
	 * Downloader resumes from the smaller of this and the file's length; e.g. a stored 500000 with
	 * a 300000-byte file resumes at 300000.
	 */
	private long offset;
	private long fileSize;
	private String filePackage;
	private String fileMd5;
	/**
	 * Version code held as text here, while AppEntry keeps it as a long.
	 */
	private String fileVCode;
	private String fileVersion;
	private int status;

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

	/**
	 * 图标地址
	 */
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	/**
	 * 已下载的字节数
	 */
	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	/**
	 * 文件大小, -1 when unknown
	 */
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFilePackage() {
		return filePackage;
	}

	public void setFilePackage(String filePackage) {
		this.filePackage = filePackage;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}

	public String getFileVCode() {
		return fileVCode;
	}

	public void setFileVCode(String fileVCode) {
		this.fileVCode = fileVCode;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Leaves out icon, type, md5 and version fields.
		return "Download [id=" + id + ", title=" + title + ", appId=" + appId + ", url=" + url
				+ ", filePath=" + filePath + ", offset=" + offset + ", fileSize=" + fileSize
				+ ", filePackage=" + filePackage + ", status=" + status + "]";
	}
}
