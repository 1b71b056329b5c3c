/*
 * Sends JPush custom-message broadcasts to the app's receiver and checks the notifications it
 * posts. A message with an appId makes one softdetail request. Unless that app's package is
 * installed, or was notified within the last 30 days according to the timestamps kept in the
 * pre_push preferences, it then posts a notice titled and worded from the message. The notice's
 * content intent opens AppDetailActivity with FROM_PUSH for that app. push serialises each
 * message: broadcast, drain the main looper, wait for the background load, drain again.
 */
package com.caldevex.market.client.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.ui.AppDetailActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push custom messages become notices that open the detail page. */
public class PushReceiverTest extends MarketTestBase {

	/**
	 * Long arithmetic matters: 31 days is 2,678,400,000 ms, past the int limit of 2,147,483,647.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void customMessageNotifiesAndOpensDetailFromPush() throws Exception {
		push(message("1002"));
		assertEquals(1, notices().size());

		Notification n = notices().get(0);
		assertEquals("新应用1002", shadowOf(n).getContentTitle().toString());
		assertEquals("快来试试1002", shadowOf(n).getContentText().toString());
		// Exactly one detail request: the notice's app is fetched from the server before the
		// notice is posted.
		assertEquals(1, countSoftdetail());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AppDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(AppDetailActivity.FROM_PUSH, open.getIntExtra("from", 0));
		assertEquals("1002", ((AppInfo) open.getParcelableExtra("appInfo")).app_id);

		// Building the page from the notice's own intent shows its extras are enough to load app
		// 1002.
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, open).setup().get();
		assertEquals("文件管家", ((TextView) detail.findViewById(R.id.soft_name)).getText().toString());
	}

	@Test
	public void noNoticeForInstalledAppOrExtraThatIsNotTheJson() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.filekeeper"; // 1002
		// The shadow package manager then reports com.example.filekeeper as installed.
		shadowOf(app.getPackageManager()).installPackage(installed);
		push(message("1002"));
		push("hello");
		// Valid JSON but without appId: nothing to look up, so no detail request either, as the
		// count of 1 below confirms.
		push("{\"title\":\"新应用\",\"message\":\"快来试试\"}");
		assertEquals(0, notices().size());
		// Only message 1002 reached the server; the other two were dropped before any load.
		assertEquals(1, countSoftdetail());
		// the same receiver still notifies for an app not installed
		push(message("1005"));
		assertEquals(1, notices().size());
	}

	@Test
	public void packagePushedInLast30DaysGetsNoNotice() throws Exception {
		long start = System.currentTimeMillis();
		SharedPreferences pre = app.getSharedPreferences("pre_push", 0);
		// 29 days old lies inside the 30-day window and 31 days old outside it.
		pre.edit().putLong("com.example.filekeeper", start - 29 * DAY) // 1002
				.putLong("com.example.fastplayer", start - 31 * DAY).commit(); // 1005
		push(message("1002"));
		assertEquals(0, notices().size());
		push(message("1005"));
		assertEquals(1, notices().size());
		// Showing 1005's notice rewrote its timestamp to a time at or after start.
		assertTrue(pre.getLong("com.example.fastplayer", 0) >= start);

		// the notice just shown starts 1005's quiet period
		push(message("1005"));
		assertEquals(1, notices().size());
	}

	@Test
	public void eachStandingNoticeOpensItsOwnApp() throws Exception {
		push(message("1002"));
		push(message("1005"));
		assertEquals(2, notices().size());
		for (Notification n : notices()) {
			// Firing each notice's intent and matching the opened app id to its title shows the
			// two pending intents stay distinct.
			n.contentIntent.send();
			AppInfo opened = shadowOf(app).getNextStartedActivity().getParcelableExtra("appInfo");
			assertEquals(shadowOf(n).getContentTitle().toString(), "新应用" + opened.app_id);
		}
	}

	/**
	 * Sends a custom message the way the push service does, then waits until the load it starts
	 * has answered. Robolectric hands every broadcast to one receiver instance, which keeps the
	 * message in fields, so messages are sent one at a time.
	 */
	private void push(String extra) throws Exception {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		intent.addCategory(app.getPackageName());
		intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
		app.sendBroadcast(intent);
		// Runs onReceive and anything it posts to the main thread, which starts the load.
		shadowOf(Looper.getMainLooper()).idle();
		// loads run one after another on this executor: this runs after the one just queued
		final AtomicBoolean loaded = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
		waitFor(loaded::get);
		// Delivers the load's result posted back to the main thread, where the notice is shown.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(String id) {
		return "{\"appId\":\"" + id + "\",\"title\":\"新应用" + id + "\",\"message\":\"快来试试" + id + "\"}";
	}

	private List<Notification> notices() {
		// Every notification the shadow NotificationManager holds for the app.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private int countSoftdetail() {
		int count = 0;
		for (String q : server.getRequests()) {
			if (q.contains("command=softdetail")) {
				count++;
			}
		}
		return count;
	}
}
