/*
 * Handles custom JPush messages that name an app. The message's JSON extra supplies the app id,
 * title and text, and the id is passed to an AppDetailDE loader that calls back into this
 * receiver. On a successful load, the app's details decide whether to post a notification that
 * opens AppDetailActivity, and the post time is saved per package in a private preferences file.
 * The context, loader, title and text live in fields between onReceive and that callback, so the
 * callback depends on onReceive having set them. Notification-received and opened broadcasts are
 * only logged, and a failed load is ignored.
 */
package com.caldevex.market.client.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.caldevex.market.client.R;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.load.AppDetailDE;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.ui.AppDetailActivity;
import com.caldevex.market.client.util.Log;
import com.caldevex.market.client.util.Util;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushReceiver extends BroadcastReceiver implements DataEngine.LoadDataListener{
	private static final String LOG_TAG = "push";
	
	/**
	 * Preferences file mapping each package name to the last time a push notification was shown
	 * for it.
	 */
	private static final String PRE_NAME = "pre_push";
	/**
	 * Built as a long because 30 days is 2,592,000,000 ms, which is more than an int can hold;
	 * needNotify compares elapsed time against it.
	 */
	private static final long A_MONTH_MS = 30L * 24 * 60 * 60 * 1000;//30天毫秒
	
	private Context mContext;
	private AppDetailDE mDetailLoader;
	/**
	 * Set by parseExtra and used by showNotification as the notification title; mTextMsg likewise
	 * supplies the ticker and body text.
	 */
	private String mTitle;
	private String mTextMsg;
	
	private Random mRandom = new Random(System.currentTimeMillis());

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			Log.i(LOG_TAG, "[push] received notification");
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Log.i(LOG_TAG, "[push] notification clicked");
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
			Log.i(LOG_TAG, "[push] received message");
			// 透传方式
			Bundle bundle = intent.getExtras();
			String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			if (TextUtils.isEmpty(extra)) {
				Log.i(LOG_TAG, "[push] no extra params");
			} else {
				// A null result, from bad JSON or a missing appId, skips the load.
				String appID = parseExtra(extra);
				Log.i(LOG_TAG, "[push] appID = " + appID);
				if (!TextUtils.isEmpty(appID)) {// 有效的appID
					mContext = context;
					mDetailLoader = new AppDetailDE(this);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("id", appID);
					mDetailLoader.loadData(params);
				}
			}
		}
	}
	
	/**
	 * Returns the appId value, or null if the JSON cannot be parsed or has no appId. Title and
	 * message are read after appId, so if either is missing the appId is still returned and that
	 * field keeps its earlier value.
	 */
	private String parseExtra(String extra) {
		String result = null;
		try {
			JSONObject json = new JSONObject(extra);
			result = json.getString("appId");
			mTitle = json.getString("title");
			mTextMsg = json.getString("message");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void loadDataSuccess(DataEngine de) {
		AppInfo appInfo = mDetailLoader.mAppInfo;
		Log.i(LOG_TAG, "[push] appInfo = " + appInfo);
		// A null mAppInfo means no details came back, so nothing is shown or recorded.
		if ((appInfo != null) && needNotify(appInfo.app_package)) {
			showNotification(appInfo);
			//记录当前时间
			SharedPreferences share = mContext.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
			// The timestamp is written only after a notification is posted, which starts the
			// 30-day quiet period for that package.
			share.edit().putLong(appInfo.app_package, System.currentTimeMillis()).commit();
		}
	}
	
	/**
	 * True only when the package is not installed and its last notice is over 30 days old. A
	 * package never notified reads 0, so its first push always passes.
	 */
	private boolean needNotify(String app_package) {
		boolean result = false;
		PackageManager pm = mContext.getPackageManager();
		if (!Util.isInstalled(pm, app_package)) {
			SharedPreferences share = mContext.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
			long lastTime = share.getLong(app_package, 0);//没有为0
			if ((System.currentTimeMillis() - lastTime) > A_MONTH_MS) {
				result = true;
			}
		}
		return result;
	}

	private void showNotification(AppInfo appInfo) {
		Log.i(LOG_TAG, "[push] Show notification");
		Intent intent = new Intent(mContext, AppDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(AppDetailActivity.KEY_APP_INFO, appInfo);
		intent.putExtra(AppDetailActivity.KEY_FROM, AppDetailActivity.FROM_PUSH);
		// The notice id is also the request code, so each notice keeps its own app's intent.
		int notifyId = mRandom.nextInt(100000) + 97000012;
		PendingIntent pIntent = PendingIntent.getActivity(mContext, notifyId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new NotificationCompat.Builder(mContext)
		.setTicker(mTextMsg).setContentTitle(mTitle)
		.setContentText(mTextMsg)
		.setContentIntent(pIntent).setSmallIcon(R.drawable.icon)
		.setWhen(System.currentTimeMillis()).setOngoing(false)
		.setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
		.setOnlyAlertOnce(true).build();
	
		NotificationManager notificationManager = (NotificationManager) mContext
		.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(
				notifyId, notification);
	}

	@Override
	public void loadDataFailure(DataEngine de, int errorCode) {
		
	}
}
