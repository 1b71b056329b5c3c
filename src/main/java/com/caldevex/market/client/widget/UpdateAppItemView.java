/*
 * Shows one installed app that has a newer version, using the same status-driven flow as the
 * catalogue rows. setAppEntry keeps the AppEntry for its icon and version strings, converts it to
 * an AppInfo and passes that to setAppInfo. setAppInfo reads the status from AppHelper, sets the
 * action label and progress, and registers with DownloadManager while a download runs. onClick
 * performs the action for the current status, sends finished downloads to the AppInstaller queue,
 * reports them through UMengUtil, and then redraws. update posts progress to the main thread.
 */
package com.caldevex.market.client.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.caldevex.market.client.R;
import com.caldevex.market.client.app.AppEntry;
import com.caldevex.market.client.app.AppHelper;
import com.caldevex.market.client.app.AppUtil;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.DownloadUtil;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.download.tasker.DownloadStatus;
import com.caldevex.market.client.download.tasker.Downloader;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.util.AppInstaller;
import com.caldevex.market.client.util.UMengUtil;
import com.caldevex.market.client.util.Util;

public class UpdateAppItemView extends ItemView implements View.OnClickListener,
		DownloadManager.DownloadListener {

	/**
	 * Set only by setAppEntry. setAppInfo reads its version strings, so setAppEntry must be called
	 * before setAppInfo is first used.
	 */
	protected AppEntry mAppEntry;
	protected AppInfo mAppInfo;
	/**
	 * The icon is taken from the entry and shown as a drawable. Unlike the catalogue rows, no URL
	 * is loaded, so busy plays no part in the icon here.
	 */
	private Drawable mIcon;
	@SuppressLint("NewApi")
	public UpdateAppItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UpdateAppItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UpdateAppItemView(Context context) {
		super(context);
	}

	/**
	 * The icon and the entry are stored before the call because setAppInfo reads both of them.
	 */
	public void setAppEntry(AppEntry entry,boolean busy) {
		mIcon=entry.getIcon();
		mAppEntry = entry;
		setAppInfo(AppUtil.entry2Info(entry),busy);
	}

	/**
	 * Also called by onClick and update with the stored mAppInfo. Those redraws keep the icon and
	 * versions from the last entry.
	 */
	public void setAppInfo(AppInfo info,boolean busy) {
		// Unregisters first so a recycled row stops following the previous app's download.
		DownloadManager.getInstance().removeListener(this);
		mAppInfo = info;
		mBusy = busy;
		ivIcon.setImageDrawable(mIcon);
		tvSoftName.setText(mAppInfo.app_name);
		// Shows the installed version with the new version in brackets. APP_INSTALLING replaces
		// this text with the installing label.
		tvDownloadStatus.setText(mAppEntry.getFileVersion()+" ("+mAppEntry.getFileNewVersion()+")");
		// app_file_size is in KB, as in the catalogue rows: "2048" becomes 2,097,152.
		tvSize.setText(Util.getFileSize(Long.parseLong(mAppInfo.app_file_size)*1024));
		// This row never shows a rating. The version text takes its place.
		rbScore.setVisibility(View.GONE);
		ivOpIcon.setImageResource(R.drawable.state_0);
		// Every branch except APP_DOWNLOADING shows the version text. APP_DOWNLOADING hides it and
		// shows progress only when the manager still holds a status for the task.
		int status = AppHelper.getAppStatus(mAppInfo);
		switch (status) {
		case AppHelper.APP_NO_EXIST:
			tvOpTips.setText(R.string.install);
			pbProgress.setVisibility(View.GONE);
			tvDownloadStatus.setVisibility(View.VISIBLE);
			break;
		case AppHelper.APP_INSTALLED:
			tvOpTips.setText(R.string.open);
			pbProgress.setVisibility(View.GONE);
			tvDownloadStatus.setVisibility(View.VISIBLE);
			break;
		case AppHelper.APP_DOWNLOADED:
			tvOpTips.setText(R.string.install);
			pbProgress.setVisibility(View.GONE);
			tvDownloadStatus.setVisibility(View.VISIBLE);
			break;
		case AppHelper.APP_DOWNLOADING:
			tvOpTips.setText(R.string.cancel);
			tvDownloadStatus.setVisibility(View.GONE);
			DownloadStatus s = DownloadManager.getInstance().isTaskDownload(
					mAppInfo.getAppId(),mAppInfo.app_url);
			if(s!=null){
				pbProgress.setVisibility(View.VISIBLE);
				pbProgress.setProgress(s.getProgress());
				// Keyed by app id so update receives this task's progress until the next
				// setAppInfo removes the row.
				DownloadManager.getInstance().addListener(mAppInfo.getAppId(), this);
			}
			break;
		case AppHelper.APP_UPDATE:
			tvOpTips.setText(R.string.update);
			pbProgress.setVisibility(View.GONE);
			tvDownloadStatus.setVisibility(View.VISIBLE);
			break;
		case AppHelper.APP_UPDATE_DOWNLOADED:
			tvOpTips.setText(R.string.update);
			pbProgress.setVisibility(View.GONE);
			tvDownloadStatus.setVisibility(View.VISIBLE);
			break;
		case AppHelper.APP_DOWNLOAD_FAILURE:
			tvOpTips.setText(R.string.retry);
			pbProgress.setVisibility(View.GONE);
			tvDownloadStatus.setVisibility(View.VISIBLE);
			break;
		case AppHelper.APP_INSTALLING:
			tvOpTips.setText(R.string.installing);
			pbProgress.setVisibility(View.GONE);
			tvDownloadStatus.setVisibility(View.VISIBLE);
			tvDownloadStatus.setText(R.string.installing);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int status = AppHelper.getAppStatus(mAppInfo);
		switch (status) {
		case AppHelper.APP_NO_EXIST:// 安装
			if(!Util.isZip(mAppInfo.app_filename)){
				DownloadManager.getInstance().addDownload(mAppInfo,this);
			}else{
				Util.showMessageBox(getContext());
			}
			break;
		case AppHelper.APP_INSTALLED:// 运行
			Util.apkRun(getContext(), mAppInfo.app_package);
			break;
		case AppHelper.APP_DOWNLOADED:
			Download d = DownloadUtil.downloadFromAppId(getContext(),mAppInfo.getAppId());
			// The install is queued with the downloaded file's path and package rather than
			// started directly. The install is then reported with the download's title, package
			// and version.
			AppInstaller.getInstance().enqueueInstall(d.getFilePath(),d.getFilePackage());
			UMengUtil.installSoft(getContext().getApplicationContext(),d.getTitle(),d.getFilePackage(),d.getFileVersion());
			break;
		case AppHelper.APP_DOWNLOADING:// 取消下载
			// Cancels by app id and URL, the same pair setAppInfo uses to look up the task's
			// status.
			DownloadManager.getInstance().cancelDownload(mAppInfo.getAppId(),mAppInfo.app_url);
			break;
		case AppHelper.APP_UPDATE:
			if(!Util.isZip(mAppInfo.app_filename)){
				DownloadManager.getInstance().addDownload(mAppInfo,this);
			}else{
				Util.showMessageBox(getContext());
			}
			break;
		case AppHelper.APP_UPDATE_DOWNLOADED:
			d = DownloadUtil.downloadFromAppId(getContext(),
					mAppInfo.getAppId());
			AppInstaller.getInstance().enqueueInstall(d.getFilePath(),d.getFilePackage());
			// Same as APP_DOWNLOADED, but it is reported as an update instead of an install.
			UMengUtil.updateSoft(getContext().getApplicationContext(),d.getTitle(),d.getFilePackage(),d.getFileVersion());
			break;
		case AppHelper.APP_DOWNLOAD_FAILURE:// 重新下载
			DownloadManager.getInstance().addDownload(mAppInfo,this);
			break;
		case AppHelper.APP_INSTALLING:
			break;
		}
		// Redraws from the status after the action, so the label, progress bar and listener
		// registration match what the action just changed.
		setAppInfo(mAppInfo,mBusy);
	}

	@Override
	public void update(final DownloadStatus status) {
		// A new Handler on the main looper is made for each callback, so the views are changed on
		// the UI thread whichever thread delivers the status.
		Handler h = new Handler(getContext().getMainLooper());
		h.post(new Runnable() {
			public void run() {
				Log.i("View", status.toString());
				// Finished, failed and cancelled downloads redraw the row from the current app
				// status. Any other value shows progress and hides the version text.
				if(status.status != Downloader.STATUS_CANCELLED
						&& status.status != Downloader.STATUS_FAILED
						&& status.status != Downloader.STATUS_FINISHED){
					pbProgress.setVisibility(VISIBLE);
					pbProgress.setProgress(status.getProgress());
					tvDownloadStatus.setVisibility(GONE);
					rbScore.setVisibility(GONE);
				}else{
					setAppInfo(mAppInfo, mBusy);
				}
			}
		});
	}
}
