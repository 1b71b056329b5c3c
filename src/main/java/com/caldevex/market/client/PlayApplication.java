/*
 * Process start-up: starts a background HandlerThread, then gives the application context to the
 * installer, image, category, app and download singletons. It also registers a receiver for
 * package installs, removals and replacements, so the installed-app list follows the system. All
 * of this happens before any screen runs, because screens reach these objects only through static
 * accessors.
 */
package com.caldevex.market.client;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;

import com.caldevex.market.client.app.AppManager;
import com.caldevex.market.client.app.Categorys;
import com.caldevex.market.client.app.PackageReceiver;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.icon.ImageManager;
import com.caldevex.market.client.util.AppInstaller;
import com.caldevex.market.client.util.ImageProcessor;
import com.caldevex.market.client.util.UMengUtil;

/**
 * Sets up the process-wide singletons that the screens later read through getInstance(),
 * shareInstance() and static fields.
 */
public class PlayApplication extends Application {

	private HandlerThread mMainHandlerThread;

	@Override
	public void onCreate() {
		super.onCreate();
		// Started first: AppManager and DownloadManager post their loading onto its looper.
		mMainHandlerThread = new HandlerThread("PlayApplication");
		mMainHandlerThread.start();

		// The application context lives as long as the process, so a static reference to it
		// outlives every activity.
		UMengUtil.sContext = this;
		AppInstaller.init(this);
		ImageProcessor.init(this);
		ImageManager.initInstance(this);
		Categorys.initInstance(this);
		AppManager.initAppManager(this);
		DownloadManager.initDM(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI; without this data scheme the filter matches
		// none of them.
		filter.addDataScheme("package");
		registerReceiver(new PackageReceiver(), filter);
	}

	public HandlerThread getMainHandlerThread() {
		return mMainHandlerThread;
	}
}
