/*
 * Settings screen with three actions: clear all downloads, open UMeng feedback, and check for a
 * newer client. The update check goes through a ClientUpdateDE whose listener is this fragment.
 * Starting a new check detaches the previous engine, and onDestroy detaches the current one.
 * Clearing runs on a ClearThread that does the file work off the main thread, and it posts the
 * progress dialog and the final toast to the main looper. One ProgressDialog is shared by both
 * actions and is shown only while the fragment is resumed.
 */
package com.caldevex.market.client.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.caldevex.market.client.R;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.DownloadUtil;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.download.tasker.Downloader;
import com.caldevex.market.client.load.ClientUpdateDE;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.util.UMengUtil;
import com.caldevex.market.client.util.Util;
import com.umeng.fb.UMFeedbackService;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置界面
 *
 */
public class SettingFragment extends Fragment implements View.OnClickListener,DataEngine.LoadDataListener {

	private ProgressDialog mPD;
	private LinearLayout mClearDownload;
	private LinearLayout mFeedBack;
	private LinearLayout mCheckUpdate;
	
	private ClientUpdateDE mClientUpdateDE;
	/**
	 * This is non-null while a clear is running and blocks a second one; the worker thread resets
	 * it when it finishes.
	 */
	private ClearThread mClearThread;
	/**
	 * The application's context, for the clear that may end after the screen has closed.
	 */
	private Context mAppContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is captured while the fragment is attached, because getActivity() can be
		// null once the screen has closed.
		mAppContext = getActivity().getApplicationContext();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A check for update answered after this screen has gone has no screen to show it on.
		if (mClientUpdateDE != null) {
			mClientUpdateDE.setDelegate(null);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_setting, null);
		
		mClearDownload = (LinearLayout) view.findViewById(R.id.ll_clearalldownload);
		mFeedBack = (LinearLayout) view.findViewById(R.id.ll_feedback);
		mCheckUpdate = (LinearLayout) view.findViewById(R.id.ll_checkupdate);
		
		mClearDownload.setOnClickListener(this);
		mFeedBack.setOnClickListener(this);
		mCheckUpdate.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == mClearDownload) {
			UMengUtil.click("设置－清除所有下载");
			confirmDeleteAllDownload();
		} else if (v == mFeedBack) {
			UMengUtil.click("设置-反馈");
			UMFeedbackService.openUmengFeedbackSDK(getActivity());
		} else if (v == mCheckUpdate) {
			UMengUtil.click("设置-检查新版本");
			// Any dialog left from an earlier click is dismissed before the shared dialog is shown
			// again with the new message.
			this.hideLoading();
			this.showLoading("正在检测新版本，请稍候！");
			// The previous engine is detached, so only the most recent check reports back here.
			if (mClientUpdateDE != null) {
				mClientUpdateDE.setDelegate(null);
			}
			mClientUpdateDE = new ClientUpdateDE(this);
			mClientUpdateDE.loadData(null);
		}
	}

	@Override
	public void loadDataSuccess(final DataEngine de) {
		this.hideLoading();
		// testUpdate reads mClientUpdateDE, which is the engine that last reported, since older
		// engines were detached.
		testUpdate();
	}

	@Override
	public void loadDataFailure(final DataEngine de, int err) {
		this.hideLoading();
	}
	
	private void testUpdate() {
		// The integer version codes are compared: local 12 against server "13" shows the dialog,
		// while server "12" or lower shows the no-update toast.
		int nVersion = Util.getVersion(getActivity().getApplicationContext());
		int nServerVer = Integer.parseInt(mClientUpdateDE.mAppInfo.app_vcode);
		
		// The download built from this AppInfo carries this app's own package name.
		mClientUpdateDE.mAppInfo.app_package = getActivity().getPackageName();
		
		if (nServerVer > nVersion) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.caldevex_com)
					.setMessage("检测到卓乐市场有更新?")
					.setNegativeButton(R.string.notnow, 
							new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).setPositiveButton(R.string.update, 
							new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							// The positive button queues the server's AppInfo in DownloadManager,
							// and the negative button does nothing.
							DownloadManager.getInstance().addDownload(
									mClientUpdateDE.mAppInfo, null);
						}						
					}).show();
		} else {
			Toast.makeText(getActivity(), "没有检测到新版本！", Toast.LENGTH_LONG).show();
		}
	}
	
	private void showLoading(String message) {
		// When the fragment is not resumed, nothing is shown. The dialog is created lazily once
		// and then reused with a new message.
		if (isResumed()) {
			if (mPD == null) {
				mPD = new ProgressDialog(getActivity());
			}
			mPD.setCancelable(true);
			mPD.setMessage(message);
			mPD.show();
		}
	}
	
	private void hideLoading() {
		// If no dialog was ever created, this does nothing.
		if (null != mPD) {
			mPD.dismiss();
		}
	}
	
	private void confirmDeleteAllDownload() {
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.caldevex_com)
			.setMessage("确认清除所有已经下载的安装包及其他信息吗?")
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A second confirm while a clear is still running is ignored.
					if (mClearThread == null) {
						mClearThread = new ClearThread();
						mClearThread.start();
					}
					
				}
				
			}).show();
	}
	
	private class ClearThread extends Thread {
		@Override
		public void run() {
			// The handler on the main looper puts the dialog and toast on the UI thread, while
			// clearAllDownload runs on this worker thread.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					showLoading("正在清理下载的文件和信息，请稍候！");	
				}
			});
			clearAllDownload();
			// The field is reset before the completion toast is posted, so a new clear can start
			// as soon as the work is done.
			mClearThread = null;
			
			// back on ui thread
			h.post(new Runnable() {
				@Override
				public void run() {
					// The application context is used here because the fragment may already be
					// detached when this runs.
					Toast.makeText(mAppContext, "已经清除所有下载数据！", Toast.LENGTH_LONG).show();
					hideLoading();
				}
			});
		}
	}
	
	private void clearAllDownload() {
		List<Download> downloads = 
				DownloadManager.getInstance().getDownloads();
		
		// The loop walks a snapshot taken here, so changes to the manager's list during the loop
		// do not affect it.
		List<Download> temp = new ArrayList<Download>(downloads);
		
		for (Download d : temp) {
			// Failed and finished downloads also go through DownloadUtil.delete, and their file is
			// deleted before cancelDownload. For other statuses the order is reversed.
			switch (d.getStatus()) {
			case Downloader.STATUS_FAILED:
			case Downloader.STATUS_FINISHED:
				DownloadUtil.delete(mAppContext, d);				
				Util.deleteFile(d.getFilePath());
				DownloadManager.getInstance().cancelDownload(
						d.getAppId(), d.getUrl());
				break;
			default:
				DownloadManager.getInstance().cancelDownload(
						d.getAppId(), d.getUrl());
				Util.deleteFile(d.getFilePath());
			}
		}
	}
}
