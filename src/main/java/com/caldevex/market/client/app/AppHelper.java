/*
 * Works out which APP_* state an app is in by asking, in a fixed order, the installer queue, the
 * installed-app cache in AppManager and the DownloadManager task records. Both methods use the
 * same order: one takes the package, id and URL from an AppInfo, the other from a Download. Both
 * rely on the AppInstaller, AppManager and DownloadManager singletons already existing, and
 * AppManager.getInstance returns null until initAppManager has run.
 */
package com.caldevex.market.client.app;

import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.download.tasker.DownloadStatus;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.util.AppInstaller;

public class AppHelper {
	/**
	 * States are checked in this order: installing, installed at the newest known version,
	 * downloading, download finished, download failed, and then either update available or not
	 * present.
	 */
	public final static int APP_NO_EXIST = 0;
	public final static int APP_INSTALLED = 1;
	public final static int APP_DOWNLOADED = 2;
	public final static int APP_DOWNLOADING = 3;
	public final static int APP_UPDATE = 4;
	public final static int APP_UPDATE_DOWNLOADED = 5;
	public final static int APP_DOWNLOAD_FAILURE = 6;
	public final static int APP_INSTALLING = 7;
	
	public static int getAppStatus(AppInfo info){
		boolean installing = false;
		if(AppInstaller.getInstance().isWaitingInstall(info.app_package) || AppInstaller.getInstance().isInstalling(info.app_package)){
			installing = true;
		}
		// AppManager reports APP_EXIST only when the package is cached and no higher version code
		// is known, and APP_UPDATE when a higher one is.
		int exist = AppManager.getInstance().isAppExist(info.app_package);
		int action = AppHelper.APP_NO_EXIST;
		if(installing){
			action = AppHelper.APP_INSTALLING;
		}else if(exist == AppManager.APP_EXIST){
			action = AppHelper.APP_INSTALLED;
		}else{
			// A non-null status means DownloadManager has a running task for this app id and URL.
			DownloadStatus d = DownloadManager.getInstance().isTaskDownload(info.getAppId(), info.app_url);
			if(d != null){
				action = AppHelper.APP_DOWNLOADING;
			}else{
				if(DownloadManager.getInstance().isTaskDownloadFinish(info.getAppId())){
					// Only APP_NOEXIST or APP_UPDATE can reach this branch, so the else case means
					// the finished file upgrades an installed app. For example, installed version
					// code 3 with 5 known and the download finished gives APP_UPDATE_DOWNLOADED.
					if(exist == AppManager.APP_NOEXIST){
						action = AppHelper.APP_DOWNLOADED;
					}else{
						action = AppHelper.APP_UPDATE_DOWNLOADED;
					}
				}else if(DownloadManager.getInstance().isTaskFailure(info.getAppId())){
					action = AppHelper.APP_DOWNLOAD_FAILURE;
				}else{
					// With no download record, an installed app that has a higher known version
					// code is APP_UPDATE, and anything else is not present.
					if(exist != AppManager.APP_NOEXIST){
						action = AppHelper.APP_UPDATE;
					}else{
						action = AppHelper.APP_NO_EXIST;
					}
				}
			}
		}
		return action;
	}
	
	/**
	 * Uses the same order as getAppStatus, keyed by the Download's package, app id and URL.
	 */
	public static int getDownloadStatus(Download d){
		boolean installing = false;
		if(AppInstaller.getInstance().isWaitingInstall(d.getFilePackage()) || AppInstaller.getInstance().isInstalling(d.getFilePackage())){
			installing = true;
		}
		int exist = AppManager.getInstance().isAppExist(d.getFilePackage());
		int action = AppHelper.APP_NO_EXIST;
		if(installing){
			action = AppHelper.APP_INSTALLING;
		}else if(exist == AppManager.APP_EXIST){
			action = AppHelper.APP_INSTALLED;
		}else{
			DownloadStatus df = DownloadManager.getInstance().isTaskDownload(d.getAppId(), d.getUrl());
			if(df != null){
				action = AppHelper.APP_DOWNLOADING;
			}else{
				if(DownloadManager.getInstance().isTaskDownloadFinish(d.getAppId())){
					if(exist == AppManager.APP_NOEXIST){
						action = AppHelper.APP_DOWNLOADED;
					}else{
						action = AppHelper.APP_UPDATE_DOWNLOADED;
					}
				}else if(DownloadManager.getInstance().isTaskFailure(d.getAppId())){
					action = AppHelper.APP_DOWNLOAD_FAILURE;
				}else{
					if(exist != AppManager.APP_NOEXIST){
						action = AppHelper.APP_UPDATE;
					}else{
						action = AppHelper.APP_NO_EXIST;
					}
				}
			}
		}
		return action;
	}
}
