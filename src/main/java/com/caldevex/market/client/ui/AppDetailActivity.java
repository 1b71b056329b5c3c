/*
 * Shows one app's detail page and drives a single button that downloads, installs, opens, updates
 * or cancels that app. The AppInfo comes straight from the intent (push), from an AppDetailDE
 * fetch by id (list), or from a SearchPkNameDE lookup by package name (local). Loader callbacks
 * feed updateUI, which fills the views and flips the ViewFlipper: child 0 while loading, 1 on
 * failure, 2 with data, 3 when the package search finds nothing. checkAppStatus labels the button
 * from AppHelper's status, and the click handler switches on that same status. Download progress
 * arrives through update(), and package changes arrive through the AppManager listener held
 * between onResume and onPause.
 */
package com.caldevex.market.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.jpush.android.api.JPushInterface;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.caldevex.market.client.R;
import com.caldevex.market.client.app.AppHelper;
import com.caldevex.market.client.app.AppManager;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.DownloadUtil;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.download.tasker.DownloadStatus;
import com.caldevex.market.client.download.tasker.Downloader;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.load.AppDetailDE;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.load.SearchPkNameDE;
import com.caldevex.market.client.util.AppInstaller;
import com.caldevex.market.client.util.UMengUtil;
import com.caldevex.market.client.util.Util;
import com.caldevex.market.client.widget.MyImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public final class AppDetailActivity extends SherlockActivity
		implements DataEngine.LoadDataListener, DownloadManager.DownloadListener, AppManager.OnAppChangedListener {

	/**
	 * Intent extra holding one of FROM_LIST, FROM_PUSH or FROM_LOCAL. When it is absent, onCreate
	 * treats the open as FROM_LIST.
	 */
	public static final String KEY_FROM = "from";

	/**
	 * Read in onCreate and sent only by searchPkgName, which runs just for FROM_LOCAL.
	 */
	public static final String KEY_PACKAGE_NAME = "package_name";

	/**
	 * Parcelable AppInfo read in onCreate and passed on unchanged to CommentListActivity and
	 * SnapshotActivity.
	 */
	public static final String KEY_APP_INFO = "appInfo";

	/**
	 * The intent's AppInfo must carry app_id, because loadDetailData reads it to fetch the full
	 * record.
	 */
	public static final int FROM_LIST = 0;

	/**
	 * The intent's AppInfo is shown as-is with no fetch, and onCreate dereferences it, so it must
	 * be present.
	 */
	public static final int FROM_PUSH = 1;
	
	/**
	 * Local opens get no Share item and a comment button without a count.
	 */
	public static final int FROM_LOCAL = 2;
	
	/**
	 * Format string whose single %s receives app_id when showShareDialog builds the share text.
	 */
	private static final String share_url = "http://www.market.example/%s.html";
	
	private MyImageView mIvAppIcon;

	private TextView mTvAppName;

	private RatingBar mRating;

	private TextView mTvAuthor;

	private TextView mTvVersion;

	private TextView mTvSize;

	private TextView mTvDownloadCount;

	private TextView mTvDescription;

	private ViewFlipper mViewFlipper;

	private Button mBtnRetry;

	private ImageButton mArrowBtn;

	/**
	 * Flipped on each tap of the summary row: true shows up to 1000 description lines, false shows
	 * 3.
	 */
	private boolean isShowingAll = false;

	private LinearLayout mSnapshotContainer;

	private RelativeLayout mShowHideSummary;

	private ProgressBar mProgressBar;

	private Button mBtnDownOrOpen;

	private Button mBtnComment;

	/**
	 * Kept so loadDataSuccess can tell the engines apart by identity. A retry replaces it, so a
	 * callback from the older engine matches neither branch and only rebuilds the menu.
	 */
	private AppDetailDE mDetailLoader;
	
	private SearchPkNameDE mSearchPkNameDE;

	/**
	 * Built on first use and reused afterwards, so its message keeps the app name from that
	 * moment.
	 */
	private AlertDialog mDeleteDialog;

	/**
	 * Main-thread handler used to delay the status refresh after a download ends.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Replaced by whatever a loader returns. For a local open it stays null until the search
	 * succeeds, which is why onResume and the menu check it.
	 */
	private AppInfo mAppInfo;

	private int mFrom;
	
	private String mPkgName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("应用详情");
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_app_detail);
		// where the detail page was opened from
		mFrom = getIntent().getIntExtra(KEY_FROM, FROM_LIST);
		// get app info
		mAppInfo = getIntent().getParcelableExtra(KEY_APP_INFO);
		// get package name
		mPkgName = getIntent().getStringExtra(KEY_PACKAGE_NAME);
		
		findViews();
		// 根據Intent中的信息來加載數據
		if (mFrom == FROM_PUSH) {
			UMengUtil.pushToAppDetail(mAppInfo.app_name, mAppInfo.app_package, mAppInfo.app_version);
			updateUI(mAppInfo);
		} else if (mFrom == FROM_LIST) {
			loadDetailData();
			mViewFlipper.setDisplayedChild(0);
		} else if(mFrom == FROM_LOCAL) {
			searchPkgName();
			mViewFlipper.setDisplayedChild(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// add delete button
		if (mAppInfo != null && Util.isInstalled(getPackageManager(), mAppInfo.app_package)) {
			menu.add("Delete").setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if(mFrom != FROM_LOCAL) {
			menu.add("Share").setIcon(R.drawable.ic_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Delete and Share leave consume false, so super still receives those items.
		// onOptionsItemSelected matches items by title, so these titles must equal the ones added
		// in onCreateOptionsMenu.
		boolean consume = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			consume = true;
		} else if ("Delete".equals(item.getTitle())) {
			showDeleteDialog();
			UMengUtil.click("软件详情－删除软件");
		} else if("Share".equals(item.getTitle())) {
			showShareDialog();
			UMengUtil.click("软件详情－分享");
		}
		return consume || super.onOptionsItemSelected(item);
	}

	/**
	 * 显示分享窗口
	 */
	private void showShareDialog() {
		// The text is the app name, then the share link built from app_id, then a separator line,
		// then the description, or nothing when it is null.
		StringBuilder content = new StringBuilder();
		content.append("我在示例市场发现一款不错的应用 <")
			.append(mAppInfo.app_name)
			.append("> , 推荐给你~")
			.append("\r\n")
			.append(String.format(share_url, mAppInfo.app_id))
			.append("\r\n\r\n----------\r\n")
			.append(mAppInfo.app_description !=null ? mAppInfo.app_description : "");
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "给你分享一款不错的应用");
		shareIntent.putExtra(Intent.EXTRA_TEXT, content.toString());
		startActivity(Intent.createChooser(shareIntent, "分享到"));
	}

	private void showDeleteDialog() {
		if (mDeleteDialog == null) {
			mDeleteDialog = new AlertDialog.Builder(this)
					.setTitle("卸载应用")
					.setMessage("是否卸载" + mAppInfo.app_name)
					.setNegativeButton("取消", null)
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UMengUtil.uninstallSoft(getApplicationContext(), mAppInfo.app_name, mAppInfo.app_package, mAppInfo.app_version);
							// Uninstall only queues a request. The button and menu change later,
							// when AppManager reports the removal through onAppRemoved.
							AppInstaller.getInstance().enqueueUninstall(mAppInfo.app_package);
						}
					})
					.create();
		}
		mDeleteDialog.show();
	}

	/** 初始化控件 **/
	@SuppressWarnings("deprecation")
	private void findViews() {
		mIvAppIcon = (MyImageView) findViewById(R.id.soft_icon);
		mTvAppName = (TextView) findViewById(R.id.soft_name);
		mRating = (RatingBar) findViewById(R.id.soft_rating);
		mViewFlipper = (ViewFlipper) findViewById(R.id.va_center_area);
		mBtnRetry = (Button) findViewById(R.id.btn_retry);
		// Retry repeats the load onCreate started for the same source. Push opens have no load to
		// repeat, so a click there does nothing.
		mBtnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFrom == FROM_LIST) {
					loadDetailData();
					mViewFlipper.setDisplayedChild(0);
				} else if(mFrom == FROM_LOCAL) {
					searchPkgName();
					mViewFlipper.setDisplayedChild(0);
				}
			}
		});
		mTvAuthor = (TextView) findViewById(R.id.soft_author);
		mTvVersion = (TextView) findViewById(R.id.tv_soft_version);
		mTvSize = (TextView) findViewById(R.id.soft_file_size);
		mTvDownloadCount = (TextView) findViewById(R.id.tv_soft_download_count);
		mTvDescription = (TextView) findViewById(R.id.tv_soft_summary);
		mArrowBtn = (ImageButton) findViewById(R.id.ib_arrow);
		mShowHideSummary = (RelativeLayout) findViewById(R.id.layout_summary);
		mShowHideSummary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowingAll = !isShowingAll;
				if (isShowingAll) {
					mArrowBtn.setImageResource(R.drawable.ic_up_arrow);
					// 1000 works as no practical limit, while 3 is the collapsed height.
					mTvDescription.setMaxLines(1000);
					UMengUtil.click("软件详情－扩大软件说明");
				} else {
					mArrowBtn.setImageResource(R.drawable.ic_down_arrow);
					mTvDescription.setMaxLines(3);
					UMengUtil.click("软件详情－缩小软件说明");
				}
			}
		});
		mSnapshotContainer = (LinearLayout) findViewById(R.id.snapshot_container);
		mProgressBar = (ProgressBar) findViewById(R.id.pb_download);
		mBtnDownOrOpen = (Button) findViewById(R.id.btn_downoropen);
		mBtnComment = (Button) findViewById(R.id.btn_post_comment);
		mBtnComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppDetailActivity.this, CommentListActivity.class);
				intent.putExtra(KEY_APP_INFO, mAppInfo);
				startActivity(intent);
				UMengUtil.click("软件详情－查看评论");
			}
		});

		mBtnDownOrOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These cases must match the labels set in checkAppStatus(). APP_INSTALLING
				// falls to default, so a click does nothing.
				int status = AppHelper.getAppStatus(mAppInfo);
				switch (status) {
				case AppHelper.APP_NO_EXIST:
					// check local zip
					if (Util.isZip(mAppInfo.app_filename)) {
						Util.showMessageBox(AppDetailActivity.this);
					} else {
						// addDownload registers this page as the download listener. The following
						// checkAppStatus relabels the button from the status AppHelper now
						// reports.
						DownloadManager.getInstance().addDownload(mAppInfo, AppDetailActivity.this);
						if(mFrom == FROM_PUSH) {
							UMengUtil.pushToDownload(mAppInfo.app_name, mAppInfo.app_package, mAppInfo.app_version);
						}
						checkAppStatus();
						UMengUtil.click("软件详情－下载软件");
					}
					break;
				case AppHelper.APP_DOWNLOADED:
					// APP_DOWNLOADED expects a stored Download for this app id, whose file path and
					// package are handed to the installer.
					Download download = DownloadUtil.downloadFromAppId(AppDetailActivity.this, mAppInfo.getAppId());
					AppInstaller.getInstance().enqueueInstall(download.getFilePath(), download.getFilePackage());
					UMengUtil.installSoft(getApplicationContext(), download.getTitle(), download.getFilePackage(), download.getFileVersion());
					UMengUtil.click("软件详情－安装软件");
					break;
				case AppHelper.APP_INSTALLED:
					Util.apkRun(AppDetailActivity.this, mAppInfo.app_package);
					UMengUtil.click("软件详情－打开软件");
					break;
				case AppHelper.APP_UPDATE:
					// check local zip
					if (Util.isZip(mAppInfo.app_filename)) {
						Util.showMessageBox(AppDetailActivity.this);
					} else {
						DownloadManager.getInstance().addDownload(mAppInfo, AppDetailActivity.this);
						checkAppStatus();
						if(mFrom == FROM_PUSH) {
							UMengUtil.pushToDownload(mAppInfo.app_name, mAppInfo.app_package, mAppInfo.app_version);
						}
						UMengUtil.click("软件详情－下载更新");
					}
					break;
				case AppHelper.APP_UPDATE_DOWNLOADED:
					Download updateDownload = DownloadUtil.downloadFromAppId(AppDetailActivity.this, mAppInfo.getAppId());
					AppInstaller.getInstance().enqueueInstall(updateDownload.getFilePath(), updateDownload.getFilePackage());
					UMengUtil.updateSoft(getApplicationContext(), updateDownload.getTitle(), updateDownload.getFilePackage(), updateDownload.getFileVersion());
					break;
				case AppHelper.APP_DOWNLOADING:
					// The button is not relabelled here. update() receives STATUS_CANCELLED and
					// refreshes it.
					DownloadManager.getInstance().cancelDownload(mAppInfo.getAppId(), mAppInfo.app_url);
					break;
				case AppHelper.APP_DOWNLOAD_FAILURE:
					DownloadManager.getInstance().addDownload(mAppInfo, AppDetailActivity.this);
					checkAppStatus();
					UMengUtil.click("软件详情－重试下载");
					break;
				default:
					break;
				}
			}
		});
	}

	/** 开始加载数据 */
	private void loadDetailData() {
		// A fresh engine per call, sending app_id under "id". Its result returns through
		// loadDataSuccess, where the identity check matches only this newest engine.
		mDetailLoader = new AppDetailDE(this);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", mAppInfo.app_id);
		mDetailLoader.loadData(params);
	}
	
	/** 根据包名，在服务器中查找该应用 */
	private void searchPkgName() {
		// Sends mPkgName under "packagename". A null result from this engine shows child 3 rather
		// than the error child.
		mSearchPkNameDE = new SearchPkNameDE(this);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("packagename", mPkgName);
		mSearchPkNameDE.loadData(params);
	}

	/** 根据加载到的数据刷新UI */
	@SuppressWarnings("deprecation")
	private void updateUI(AppInfo appInfo) {
		// A null result shows the same child as a load failure, so the retry button applies.
		if (appInfo == null) {
			mViewFlipper.setDisplayedChild(1);
		} else {
			// Running this before the assignment is fine because every caller has already stored
			// appInfo in mAppInfo.
			checkAppStatus();
			mAppInfo = appInfo;
			mViewFlipper.setDisplayedChild(2);
			// app icon
			mIvAppIcon.setImageUrl(appInfo.app_icon, true, false);
			mTvAppName.setText(appInfo.app_name);
			// Halves the value for the star bar; for example, 7 becomes 3.5 stars.
			mRating.setRating(appInfo.getRating() / 2.0f);
			// app_file_size is a numeric string in KB, e.g. "2048" becomes 2,097,152. A
			// non-numeric or null string throws NumberFormatException.
			long size = Long.valueOf(appInfo.app_file_size) * 1024;
			mTvSize.setText("大小：" + Util.getFileSize(size));
			mTvAuthor.setText("作者：" + (appInfo.app_author != null ? appInfo.app_author : "未知"));
			mTvVersion.setText("版本：" + (appInfo.app_version != null ? appInfo.app_version : ""));
			mTvDownloadCount.setText("下载次数：" + (appInfo.app_download_count != null ? appInfo.app_download_count : ""));
			if (appInfo.app_description != null) {
				mTvDescription.setText(appInfo.app_description);
			} else {
				// Only the arrow hides when there is no description. The summary row still toggles
				// on tap.
				mArrowBtn.setVisibility(View.GONE);
			}
			// 屏幕截图
			if (mAppInfo.app_pictures == null || mAppInfo.app_pictures.isEmpty()) {
				// With no screenshots, only the divider is hidden and the container stays empty.
				findViewById(R.id.snap_shot_divider).setVisibility(View.GONE);
			} else {
				fillSnapshot();
			}
			if (mFrom != FROM_LOCAL) {
				mBtnComment.setText(String.format("评论 (%s)", mAppInfo.app_rated_count));
			} else {
				mBtnComment.setText("评论");
			}
		}
	}

	/** 显示截图图片 */
	private void fillSnapshot() {
		// Each thumbnail is 105×170 dp with 3 dp on each side, converted with the screen density.
		// At density 2.0 that gives 210×340 px with 6 px margins, and one LayoutParams instance is
		// shared by every view.
		float density = getResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (105 * density), (int) (170 * density));
		int margin = (int) (3 * density);
		lp.setMargins(margin, 0, margin, 0);
		String url;
		for (int i = 0; i < mAppInfo.app_pictures.size(); i++) {
			url = mAppInfo.app_pictures.get(i);
			MyImageView view = new MyImageView(this);
			mSnapshotContainer.addView(view, lp);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setSnapShotUrl(url, true);
			// The tag holds the list index that snapshotClickListener sends to SnapshotActivity as
			// "index".
			view.setTag(i);
			view.setOnClickListener(snapshotClickListener);
		}
	}

	/**
	 * Clears the thumbnails before returning, and onActivityResult adds them back. Because
	 * fillSnapshot appends without clearing, this pairing keeps one set in the container.
	 */
	private View.OnClickListener snapshotClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			Intent intent = new Intent(AppDetailActivity.this, SnapshotActivity.class);
			intent.putExtra(KEY_APP_INFO, mAppInfo);
			intent.putExtra("index", index);
			startActivityForResult(intent, 0);
			mSnapshotContainer.removeAllViews();
			UMengUtil.click("软件详情－查看截图");
		}
	};

	/**
	 * Every result refills the thumbnails whatever the request or result code. This page requests
	 * a result only from SnapshotActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		fillSnapshot();
	};

	/** 根据应用状态刷新界面 */
	private void checkAppStatus() {
		// The progress bar is hidden first and made visible again only for
		// APP_DOWNLOADING and APP_DOWNLOAD_FAILURE.
		int status = AppHelper.getAppStatus(mAppInfo);
		mProgressBar.setVisibility(View.GONE);
		switch (status) {
		case AppHelper.APP_NO_EXIST:
			mBtnDownOrOpen.setText(R.string.download);
			break;
		case AppHelper.APP_DOWNLOADED:
		case AppHelper.APP_UPDATE_DOWNLOADED:
			mBtnDownOrOpen.setText(R.string.install);
			break;
		case AppHelper.APP_INSTALLED:
			mBtnDownOrOpen.setText(R.string.open);
			break;
		case AppHelper.APP_UPDATE:
			mBtnDownOrOpen.setText(R.string.update);
			break;
		case AppHelper.APP_DOWNLOADING:
			mBtnDownOrOpen.setText(R.string.cancel);
			mProgressBar.setVisibility(View.VISIBLE);
			// check download status
			DownloadStatus downloadStatus = DownloadManager.getInstance().isTaskDownload(mAppInfo.getAppId(),
					mAppInfo.app_url);
			if (downloadStatus != null) {
				mProgressBar.setProgress(downloadStatus.getProgress());
				DownloadManager.getInstance().addListener(mAppInfo.getAppId(), this);
			}
			break;
		case AppHelper.APP_DOWNLOAD_FAILURE:
			mProgressBar.setVisibility(View.VISIBLE);
			mBtnDownOrOpen.setText(R.string.retry);
			break;
		case AppHelper.APP_INSTALLING:
			mBtnDownOrOpen.setText(R.string.installing);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Package changes reach this page only between onResume and onPause, so the button and menu
		// catch up here with changes made while the page was away (installer, uninstaller).
		AppManager.getInstance().addListener(this);
		// A local open can resume before its search returns. In that case there is no app to check
		// yet.
		if (mAppInfo != null) {
			checkAppStatus();
			supportInvalidateOptionsMenu();
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppManager.getInstance().removeListener(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// JPush is told about each start, paired with the stop report in onStop.
		JPushInterface.activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		JPushInterface.activityStopped(this);
	}

	@Override
	public void loadDataSuccess(DataEngine engine) {
		// A successful detail load can still return null AppInfo, and updateUI then shows the
		// error child.
		if (engine == mDetailLoader) {
			mAppInfo = mDetailLoader.mAppInfo;
			updateUI(mAppInfo);
		} else if(engine == mSearchPkNameDE){
			mAppInfo = mSearchPkNameDE.mAppInfo;
			if(mAppInfo != null) {
				updateUI(mAppInfo);
			} else {
				mViewFlipper.setDisplayedChild(3);
			}
		}
		// Menu contents depend on mAppInfo and its install state, so the menu is rebuilt after
		// either engine answers.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void loadDataFailure(DataEngine engine, int errorCode) {
		// Either engine's failure lands here. The error code is not used, and the retry button
		// chooses what to reload.
		mViewFlipper.setDisplayedChild(1);
		supportInvalidateOptionsMenu();
	}

	@Override
	public void update(final DownloadStatus status) {
		// Status updates may come from a download thread, so view changes are moved to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Finished, failed and cancelled downloads rebuild the button from AppHelper 30 ms
				// later. Every other status only moves the bar.
				if (status.status != Downloader.STATUS_CANCELLED && status.status != Downloader.STATUS_FAILED
						&& status.status != Downloader.STATUS_FINISHED) {
					mProgressBar.setProgress(status.getProgress());
				} else {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							checkAppStatus();
						}
					}, 30);
				}
			}
		});
	}

	@Override
	public void onAppAdded(String pkgName) {
		checkAppStatus();
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onAppRemoved(String pkgName) {
		checkAppStatus();
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onAppUpdated(String pkgName) {
		checkAppStatus();
		supportInvalidateOptionsMenu();
	}

}
