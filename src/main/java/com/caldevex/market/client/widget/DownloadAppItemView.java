/*
 * Shows one download as a list row whose labels and button action follow the state AppHelper
 * reports for it. setDownload binds the row and, while DownloadManager still has a running task
 * for it, registers the view as that task's listener. update then takes progress and posts it to
 * the main looper. onClick runs the action for the current state (cancel, retry, install, open or
 * update) and rebinds at once, so the labels match the new state.
 */
package com.caldevex.market.client.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.caldevex.market.client.R;
import com.caldevex.market.client.app.AppHelper;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.download.tasker.DownloadStatus;
import com.caldevex.market.client.download.tasker.Downloader;
import com.caldevex.market.client.util.AppInstaller;
import com.caldevex.market.client.util.UMengUtil;
import com.caldevex.market.client.util.Util;

public class DownloadAppItemView extends ItemView implements DownloadManager.DownloadListener {

	private Download mDownload;

	public DownloadAppItemView(Context context) {
		super(context);
	}

	public DownloadAppItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadAppItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView() {
		super.initView();
		// The inherited row layout has a rating bar, which a download row hides.
		rbScore.setVisibility(View.GONE);
	}

	public void setDownload(final Download download, boolean busy) {
		mDownload = download;
		// busy is passed to the icon loader. While busy, a missing icon shows the default image
		// and no load starts.
		mBusy = busy;

		tvSoftName.setText(download.getTitle());
		ivIcon.setImageUrl(download.getIcon(), true, mBusy);
		// The op icon is reset first because only the failure and installed states set their own.
		// Without the reset, a reused row would keep an icon from a previous binding.
		ivOpIcon.setImageResource(R.drawable.state_0);
		tvSize.setText(Util.getFileSize(mDownload.getFileSize()));

		int status = AppHelper.getDownloadStatus(mDownload);
		switch (status) {
		case AppHelper.APP_DOWNLOADING:
			tvOpTips.setText(R.string.cancel);
			tvDownloadStatus.setVisibility(View.GONE);

			// The progress bar and the listener are set up only when DownloadManager still has a
			// task for this app id and URL.
			DownloadStatus item = DownloadManager.getInstance().isTaskDownload(mDownload.getAppId(),
					mDownload.getUrl());
			if (item != null) {
				pbProgress.setVisibility(View.VISIBLE);
				pbProgress.setProgress(item.getProgress());
				DownloadManager.getInstance().addListener(mDownload.getAppId(), this);
			}
			break;
		case AppHelper.APP_DOWNLOAD_FAILURE:
			tvOpTips.setText(R.string.retry);
			ivOpIcon.setImageResource(R.drawable.ic_retry);
			pbProgress.setVisibility(View.GONE);
			tvDownloadStatus.setVisibility(View.VISIBLE);
			tvDownloadStatus.setText(R.string.download_failure);
			break;
		case AppHelper.APP_UPDATE_DOWNLOADED:
			tvOpTips.setText(R.string.update);
			pbProgress.setVisibility(View.GONE);
			tvDownloadStatus.setVisibility(View.VISIBLE);
			tvDownloadStatus.setText(R.string.download_finished);
			break;
		case AppHelper.APP_INSTALLED:
			tvOpTips.setText(R.string.open);
			ivOpIcon.setImageResource(R.drawable.state_ok);
			pbProgress.setVisibility(View.GONE);
			tvDownloadStatus.setVisibility(View.VISIBLE);
			tvDownloadStatus.setText(R.string.install_finished);
			break;
		case AppHelper.APP_INSTALLING:
			tvOpTips.setText(R.string.installing);
			pbProgress.setVisibility(View.GONE);
			tvDownloadStatus.setVisibility(View.VISIBLE);
			tvDownloadStatus.setText(R.string.installing);
			break;
		case AppHelper.APP_DOWNLOADED:
			tvOpTips.setText(R.string.install);
			pbProgress.setVisibility(View.GONE);
			tvDownloadStatus.setVisibility(View.VISIBLE);
			tvDownloadStatus.setText(R.string.download_finished);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Context context = getContext();
		// The state is read again rather than taken from setDownload, so the action matches the
		// download's current state even if it changed after the row was bound.
		int status = AppHelper.getDownloadStatus(mDownload);
		switch (status) {
		case AppHelper.APP_DOWNLOADING:
			DownloadManager.getInstance().cancelDownload(mDownload.getAppId(), mDownload.getUrl());
			break;
		case AppHelper.APP_DOWNLOAD_FAILURE:
			// This row is handed over as the listener for the retried download.
			DownloadManager.getInstance().retryDownload(mDownload, this);
			break;
		case AppHelper.APP_DOWNLOADED:
			AppInstaller.getInstance().enqueueInstall(mDownload.getFilePath(), mDownload.getFilePackage());
			UMengUtil.installSoft(context.getApplicationContext(), mDownload.getTitle(), mDownload.getFilePackage(),
					mDownload.getFileVersion());
			break;
		case AppHelper.APP_INSTALLED:
			Util.apkRun(getContext(), mDownload.getFilePackage());
			break;
		case AppHelper.APP_UPDATE_DOWNLOADED:
			AppInstaller.getInstance().enqueueInstall(mDownload.getFilePath(), mDownload.getFilePackage());
			UMengUtil.updateSoft(context.getApplicationContext(), mDownload.getTitle(), mDownload.getFilePackage(),
					mDownload.getFileVersion());
			break;
		}
		// Rebinding after the action refreshes the labels, icon and progress bar from the state
		// AppHelper reports at this point.
		setDownload(mDownload, mBusy);
	}

	@Override
	public void update(final DownloadStatus status) {
		// Views are changed only inside a Runnable posted to the main looper, so update may be
		// called from any thread.
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i("View", status.toString());
				// Finished, failed and cancelled downloads cause a full rebind. Any other code
				// only moves the progress bar.
				if(status.status == Downloader.STATUS_CANCELLED||status.status == Downloader.STATUS_FAILED
						||status.status == Downloader.STATUS_FINISHED){
					setDownload(mDownload, mBusy);
				}else{
					pbProgress.setVisibility(View.VISIBLE);
					pbProgress.setProgress(status.getProgress());
				}
			}
		});
	}

}
