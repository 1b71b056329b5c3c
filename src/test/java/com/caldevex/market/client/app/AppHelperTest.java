/*
 * Checks which status AppHelper.getAppStatus picks when an app is in several states at once.
 * Installing wins over installed, installed wins over downloading, and finished or failed
 * downloads win over an available update. installed fakes both the host install and the app's own
 * bookkeeping. It adds the package to AppManager and sets the newer version code on its entry, and
 * that code is where the update state comes from.
 */
package com.caldevex.market.client.app;

import android.content.Intent;
import android.os.Looper;

import com.caldevex.market.client.ManageTestBase;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.util.AppInstaller;

import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AppHelperTest extends ManageTestBase {

	/** Installs the package as the host and the app's receiver would, with the newer version code the market knows (0: none). */
	private static void installed(AppInfo app, int versionCode, int newVersionCode) {
		installPackage(app.app_package, app.app_name, versionCode, false);
		AppManager.getInstance().addPackage(app.app_package);
		newVersion(app, newVersionCode);
	}

	private static void newVersion(AppInfo app, int newVersionCode) {
		for (AppEntry entry : AppManager.getInstance().getEntries()) {
			if (entry.getFilePackage().equals(app.app_package)) {
				// Every entry with the package gets the code, so duplicate entries would all
				// change.
				entry.setFileNewVCode(newVersionCode);
			}
		}
	}

	@Test
	public void installingBeatsInstalledBeatsDownloading() throws Exception {
		AppInfo torch = appInfo("1003");
		// a server that never answers keeps the download running
		ServerSocket silent = new ServerSocket(0);
		try {
			// The download URL points at a socket that is bound but never answers, so the download
			// keeps waiting and stays in the downloading state.
			torch.app_url = "http://localhost:" + silent.getLocalPort() + "/" + torch.app_filename;
			installed(torch, 12, 0);
			DownloadManager.getInstance().addDownload(torch, null);
			// With no newer version known, installed wins over the running download.
			assertEquals(AppHelper.APP_INSTALLED, AppHelper.getAppStatus(torch));
			// the installer hands its intent to the main queue: while the test holds the queue, it is installing
			synchronized (Looper.getMainLooper().getQueue()) {
				// Holding the main queue's monitor keeps the installer from posting its intent, so
				// the install is still pending when getAppStatus runs.
				AppInstaller.getInstance().enqueueInstall("/sdcard/" + torch.app_filename, torch.app_package);
				assertEquals(AppHelper.APP_INSTALLING, AppHelper.getAppStatus(torch));
			}
			// After the lock is released, the wait ends once the install intent has been started;
			// from then on the status no longer reads installing.
			waitStarted(Intent.ACTION_VIEW);
			newVersion(torch, 13);
			// A newer version code turns the package into one with an update, and the running
			// download now wins.
			assertEquals(AppHelper.APP_DOWNLOADING, AppHelper.getAppStatus(torch));
		} finally {
			// Cancelled in finally so the hanging download does not outlive the test.
			DownloadManager.getInstance().cancelDownload(torch.getAppId(), torch.app_url);
			silent.close();
		}
	}

	@Test
	public void finishedAndFailedDownloadsBeatUpdate() throws Exception {
		AppInfo torch = appInfo("1003");
		AppInfo saver = appInfo("1004");
		AppInfo weather = appInfo("1010");
		// Status 3 is reported as APP_DOWNLOADED and 4 as APP_DOWNLOAD_FAILURE, as the asserts
		// below show; each file already holds 1000 bytes.
		storeDownload(torch.app_id, 3, 1000);
		storeDownload(saver.app_id, 4, 1000);
		restartDownloadManager();
		assertEquals(AppHelper.APP_DOWNLOADED, AppHelper.getAppStatus(torch));
		assertEquals(AppHelper.APP_DOWNLOAD_FAILURE, AppHelper.getAppStatus(saver));
		assertEquals(AppHelper.APP_NO_EXIST, AppHelper.getAppStatus(weather));
		installed(torch, 11, 12);
		installed(saver, 200, 201);
		installed(weather, 29, 30);
		// Once an update is known, a finished download reads as update downloaded and a failed one
		// still as failure. An app with no download reads as plain update.
		assertEquals(AppHelper.APP_UPDATE_DOWNLOADED, AppHelper.getAppStatus(torch));
		assertEquals(AppHelper.APP_DOWNLOAD_FAILURE, AppHelper.getAppStatus(saver));
		assertEquals(AppHelper.APP_UPDATE, AppHelper.getAppStatus(weather));
	}
}
