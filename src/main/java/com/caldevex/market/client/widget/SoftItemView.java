/*
 * Binds a catalogue app to a list row and keeps the row in step with the app's install and
 * download state. setAppInfo asks AppHelper for the current status, fills the icon, name, size and
 * rating, and picks the action label and whether the progress bar or the rating bar shows. While
 * the app is downloading, it registers the row with the DownloadManager singleton. onClick acts on
 * the status at click time, then calls setAppInfo again to redraw. update takes progress callbacks
 * and posts the view changes to the main looper.
 */
package com.caldevex.market.client.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.caldevex.market.client.R;
import com.caldevex.market.client.app.AppHelper;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.DownloadUtil;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.download.tasker.DownloadStatus;
import com.caldevex.market.client.download.tasker.Downloader;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.util.Util;

public class SoftItemView extends ItemView implements View.OnClickListener,
		DownloadManager.DownloadListener {

	/**
	 * Set by setAppInfo and read by onClick and update, so setAppInfo must run before either of
	 * them.
	 */
	protected AppInfo mAppInfo;

	@SuppressLint("NewApi")
	public SoftItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SoftItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SoftItemView(Context context) {
		super(context);
	}

	/**
	 * Redraws the row from appInfo. busy is stored in mBusy and passed to the icon loader, and
	 * onClick and update pass the stored value back in when they redraw.
	 */
	public void setAppInfo(AppInfo appInfo, boolean busy) {
		// Drop any earlier registration first so a reused row stops receiving progress for the app
		// it showed before. Only APP_DOWNLOADING registers the row again.
		DownloadManager.getInstance().removeListener(this);
		mAppInfo = appInfo;
		mBusy = busy;
		ivIcon.setImageUrl(mAppInfo.app_icon, true, busy);
		tvSoftName.setText(mAppInfo.app_name);
		String percent = "90";
		if (percent != null) {
			tvOpTips.setText(percent + "%");
		} else {
			if (mAppInfo.app_price.equalsIgnoreCase("1")) {
				tvOpTips.setText(R.string.free);
			} else {
				tvOpTips.setText(R.string.install);
			}
		}
		ivOpIcon.setImageResource(R.drawable.state_0);
		// app_file_size is a decimal string of kilobytes: "512" becomes 524,288 bytes before
		// formatting, and a non-numeric value throws NumberFormatException.
		tvSize.setText(Util.getFileSize(Long.parseLong(mAppInfo.app_file_size) * 1024));
		tvDownloadStatus.setVisibility(View.GONE);
		// The rating is halved, so a rated value of "8" shows as 4 stars. Only branches that show
		// the rating bar apply it.
		float score = (float) (Float.parseFloat(mAppInfo.app_rated) / 2.0);
		int status = AppHelper.getAppStatus(mAppInfo);
		// Each branch sets the action label and picks the progress bar or the rating bar.
		// APP_DOWNLOADING leaves both visibilities as the previous binding set them when the
		// manager has no status for the task.
		switch (status) {
		case AppHelper.APP_NO_EXIST:
			tvOpTips.setText(R.string.install);
			pbProgress.setVisibility(View.GONE);
			rbScore.setVisibility(View.VISIBLE);
			rbScore.setRating(score);
			break;
		case AppHelper.APP_INSTALLED:
			tvOpTips.setText(R.string.open);
			ivOpIcon.setImageResource(R.drawable.state_ok);
			pbProgress.setVisibility(View.GONE);
			rbScore.setVisibility(View.VISIBLE);
			rbScore.setRating(score);
			break;
		case AppHelper.APP_DOWNLOADED:
			tvOpTips.setText(R.string.install);
			pbProgress.setVisibility(View.GONE);
			rbScore.setVisibility(View.VISIBLE);
			rbScore.setRating(score);
			break;
		case AppHelper.APP_DOWNLOADING:
			tvOpTips.setText(R.string.cancel);
			DownloadStatus s = DownloadManager.getInstance().isTaskDownload(
					mAppInfo.getAppId(), mAppInfo.app_url);
			if (s != null) {
				pbProgress.setVisibility(View.VISIBLE);
				rbScore.setVisibility(View.GONE);
				pbProgress.setProgress(s.getProgress());
				// Keyed by app id, so update is called as this task progresses. The removeListener
				// at the start of the next setAppInfo drops the registration.
				DownloadManager.getInstance().addListener(mAppInfo.getAppId(),this);
			}
			break;
		case AppHelper.APP_UPDATE:
			tvOpTips.setText(R.string.update);
			pbProgress.setVisibility(View.GONE);
			rbScore.setVisibility(View.VISIBLE);
			rbScore.setRating(score);
			break;
		case AppHelper.APP_UPDATE_DOWNLOADED:
			tvOpTips.setText(R.string.update);
			pbProgress.setVisibility(View.GONE);
			rbScore.setVisibility(View.VISIBLE);
			rbScore.setRating(score);
			break;
		case AppHelper.APP_DOWNLOAD_FAILURE:
			tvOpTips.setText(R.string.retry);
			ivOpIcon.setImageResource(R.drawable.ic_retry);
			pbProgress.setVisibility(View.GONE);
			rbScore.setVisibility(View.VISIBLE);
			rbScore.setRating(score);
			break;
		case AppHelper.APP_INSTALLING:
			tvOpTips.setText(R.string.installing);
			pbProgress.setVisibility(View.GONE);
			// The rating bar keeps whatever visibility the previous binding gave it. The status
			// text shows the installing label instead.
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
				DownloadManager.getInstance().addDownload(mAppInfo, this);
			}else{
				Util.showMessageBox(getContext());
			}
			break;
		case AppHelper.APP_INSTALLED:// 运行
			Util.apkRun(getContext(), mAppInfo.app_package);
			break;
		case AppHelper.APP_DOWNLOADED:
			Download d = DownloadUtil.downloadFromAppId(getContext(),
					mAppInfo.getAppId());
			// Installs from the file path stored for this app's finished download.
			Util.startInstall(getContext().getApplicationContext(),d.getFilePath());
			break;
		case AppHelper.APP_DOWNLOADING:// 取消下载
			DownloadManager.getInstance().cancelDownload(mAppInfo.getAppId(),
					mAppInfo.app_url);
			break;
		case AppHelper.APP_UPDATE:
			if(!Util.isZip(mAppInfo.app_filename)){
				DownloadManager.getInstance().addDownload(mAppInfo, this);
			}else{
				Util.showMessageBox(getContext());
			}
			break;
		case AppHelper.APP_UPDATE_DOWNLOADED:
			d = DownloadUtil.downloadFromAppId(getContext(), mAppInfo.getAppId());
			Util.startInstall(getContext().getApplicationContext(),d.getFilePath());
			break;
		case AppHelper.APP_DOWNLOAD_FAILURE:// 重新下载
			DownloadManager.getInstance().addDownload(mAppInfo, this);
			break;
		case AppHelper.APP_INSTALLING:
			break;
		}
		// Redraws with the status as it stands after the action. If a download is now running,
		// this also registers the row for progress.
		setAppInfo(mAppInfo, mBusy);
	}

	@Override
	public void update(final DownloadStatus status) {
		// Any thread may call update, so the view changes are posted to the main looper, the only
		// thread that may touch views.
		Handler h = new Handler(getContext().getMainLooper());
		h.post(new Runnable() {
			public void run() {
				Log.i("View", status.toString());
				// Finished, failed and cancelled downloads rebuild the whole row. Any other value
				// only advances the progress bar.
				if (status.status != Downloader.STATUS_CANCELLED
						&& status.status != Downloader.STATUS_FAILED
						&& status.status != Downloader.STATUS_FINISHED) {
					pbProgress.setVisibility(VISIBLE);
					rbScore.setVisibility(GONE);
					pbProgress.setProgress(status.getProgress());
				} else {
					setAppInfo(mAppInfo, mBusy);
				}
			}
		});
	}
}
