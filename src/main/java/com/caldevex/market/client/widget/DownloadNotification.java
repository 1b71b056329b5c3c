/*
 * Posts and clears the status-bar notifications for one download. Each instance takes a block of
 * three notification ids from a shared static counter: the base id for the ongoing progress
 * notice, base+1 for the installing notice and base+2 for the completion notice, so several
 * downloads can be shown side by side. updateProgress stores the title and refreshes the progress
 * notice, using a RemoteViews layout below Ice Cream Sandwich and NotificationCompat otherwise.
 * The installing and completion notices show whatever title updateProgress last stored.
 */
package com.caldevex.market.client.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.caldevex.market.client.R;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.tasker.Downloader;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.ui.AppDetailActivity;

public class DownloadNotification {
	private Context mContext;

	private NotificationManager mNotificationManager;

	private int notifyId;

	/** 串行计数，防止开启多个通知的时候冲突 */
	private static int curNotifyId = 1001;

	private String mAppName;

	/**
	 * Time of the first progress post; -1 means nothing has been posted yet. Every later update
	 * reuses it as the notification time, so the notice keeps a fixed timestamp.
	 */
	private long mFirstShown = -1;

	public DownloadNotification(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyId = curNotifyId;

		// Stepping by 3 reserves base, base+1 and base+2. The first instance gets 1001 to 1003 and
		// the second gets 1004 to 1006.
		curNotifyId += 3;// add by 3
	}

	public void updateProgress(Download download) {
		mAppName = download.getTitle();
		updateActiveNotification(download);
	}

	private void updateActiveNotification(Download download) {

		// A finished, failed or cancelled download gets no progress update.
		if (download.getStatus() == Downloader.STATUS_FINISHED
				|| download.getStatus() == Downloader.STATUS_FAILED
				|| download.getStatus() == Downloader.STATUS_CANCELLED) {
			return;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			updateActiveNotificationV3(download);
		} else {
			updateActiveNotificationV4(download);
		}
	}

	private void updateActiveNotificationV4(Download download) {
		// Create the intent that goes to the detail view
		AppInfo appInfo = new AppInfo();
		appInfo.app_id = String.valueOf(download.getAppId());
		Intent intent = new Intent(mContext, AppDetailActivity.class);
		intent.putExtra(AppDetailActivity.KEY_APP_INFO, appInfo);
		intent.putExtra(AppDetailActivity.KEY_FROM, AppDetailActivity.FROM_LIST);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if (mFirstShown == -1) {
			mFirstShown = System.currentTimeMillis();
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		// A file size of -1 makes the bar indeterminate. Size and offset are cast to int, so the
		// bar's maximum and position are the byte counts themselves.
		builder.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setContentTitle(mAppName)
				.setContentInfo(buildPercentageLabel(download.getFileSize(), download.getOffset()))
				.setContentText(mContext.getText(R.string.downloading))
				.setProgress((int) download.getFileSize(), (int) download.getOffset(), download.getFileSize() == -1)
				.setContentIntent(PendingIntent.getActivity(mContext, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setWhen(mFirstShown);
		mNotificationManager.notify(notifyId, builder.build());
	}

	private void updateActiveNotificationV3(Download download) {
		Notification n = new Notification();
		int iconResource = android.R.drawable.stat_sys_download;
		n.icon = iconResource;

		n.flags |= Notification.FLAG_ONGOING_EVENT;

		RemoteViews expandedView = new RemoteViews(mContext.getPackageName(), R.layout.status_bar_ongoing_event_progress_bar);

		StringBuilder title = new StringBuilder(mAppName);

		expandedView.setTextViewText(R.id.description, mContext.getText(R.string.downloading));
		expandedView.setTextViewText(R.id.title, title);
		expandedView.setViewVisibility(R.id.paused_text, View.GONE);
		expandedView.setProgressBar(R.id.progress_bar, (int) download.getFileSize(), (int) download.getOffset(), download
				.getFileSize() == -1);

		expandedView.setTextViewText(R.id.progress_text, buildPercentageLabel(download.getFileSize(), download.getOffset()));

		expandedView.setImageViewResource(R.id.appIcon, iconResource);
		n.contentView = expandedView;

		// Create the intent that goes to the detail view
		AppInfo appInfo = new AppInfo();
		appInfo.app_id = String.valueOf(download.getAppId());
		Intent intent = new Intent(mContext, AppDetailActivity.class);
		intent.putExtra(AppDetailActivity.KEY_APP_INFO, appInfo);
		intent.putExtra(AppDetailActivity.KEY_FROM, AppDetailActivity.FROM_LIST);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		n.contentIntent = PendingIntent.getActivity(mContext, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (mFirstShown == -1) {
			mFirstShown = System.currentTimeMillis();
		}
		n.when = mFirstShown;

		mNotificationManager.notify(notifyId, n);
	}

	public void hideProgress() {
		mNotificationManager.cancel(notifyId);
	}

	public void updateInstalling() {
		Notification noti = new NotificationCompat.Builder(mContext)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(mAppName).setOngoing(true)
				.setContentText(mContext.getText(R.string.installing))
				.setOnlyAlertOnce(true).setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT)).build();

		// The installing notice uses base+1, so it can be shown and cancelled separately from the
		// progress notice.
		mNotificationManager.notify(notifyId + 1, noti);
	}

	public void hideInstalling() {
		mNotificationManager.cancel(notifyId + 1);
	}
	
	/***
	 * 下载完成，通知用户 
	 * @param download
	 */
	public void updateCompletedNotification(Download download) {
		// The installing notice is cleared first, so the completion notice replaces it instead of
		// appearing next to it.
		hideInstalling();

		// Only a finished download posts a completion notice. Tapping it opens the app's launch
		// activity, or does nothing if the package has none.
		if (download.getStatus() == Downloader.STATUS_FINISHED) {
			PackageManager pkgMgr = mContext.getPackageManager();
			Intent intent = pkgMgr.getLaunchIntentForPackage(download.getFilePackage());
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent = new Intent();
			}

			Notification noti = new NotificationCompat.Builder(mContext)
					.setWhen(System.currentTimeMillis())
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setContentTitle(mAppName).setOngoing(false)
					.setContentText(mContext.getText(R.string.notification_download_complete))
					.setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true).setOnlyAlertOnce(true)
					.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)).build();

			mNotificationManager.notify(notifyId + 2, noti);
		}
	}

	/**
	 * Removes the progress, installing and completion notices together. Ids owned by other
	 * instances are untouched.
	 */
	public void cancelNotification() {
		mNotificationManager.cancel(notifyId);
		mNotificationManager.cancel(notifyId + 1);
		mNotificationManager.cancel(notifyId + 2);
	}

	private String buildPercentageLabel(long totalBytes, long currentBytes) {
		// A zero or negative size, including the unknown size -1, gives an empty label instead of
		// a division by zero.
		if (totalBytes <= 0) {
			return "";
		}
		// Multiplying before dividing keeps integer precision: 500 of 2000 bytes gives
		// 100*500/2000 = 25, shown as 25%.
		return (int) (100 * currentBytes / totalBytes) + "%";
	}
}
