/*
 * Opens AppDetailActivity the ways the app does, by app id from a list row or by package name from
 * the local lists, and waits on its ViewFlipper. Child 1 is the retry page, 2 the content and 3
 * the not-found page. The tests cover the shown fields and folding summary, picking among a
 * package's matches, retrying after a network failure or an id the server lacks, the AppInfo
 * parcel round trip, and the share text.
 */
package com.caldevex.market.client.ui;

import android.content.Intent;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.entity.AppInfo;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppDetailActivityTest extends MarketTestBase {

	/** Opened the way a list row opens it: the row's app, from a list. */
	private static AppDetailActivity openFromList(String appId) {
		AppInfo info = new AppInfo();
		info.app_id = appId;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
				.putExtra(AppDetailActivity.KEY_APP_INFO, info).putExtra(AppDetailActivity.KEY_FROM, AppDetailActivity.FROM_LIST);
		return Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
	}

	/** Opened the way the installed and update lists open it: by package. */
	private static AppDetailActivity openByPackage(String pkg) {
		// No AppInfo here: the package name is the only key the page gets.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
				.putExtra(AppDetailActivity.KEY_FROM, AppDetailActivity.FROM_LOCAL).putExtra(AppDetailActivity.KEY_PACKAGE_NAME, pkg);
		return Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
	}

	private static void waitForPage(AppDetailActivity activity, int child) throws Exception {
		final ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.va_center_area);
		waitFor(() -> flipper.getDisplayedChild() == child);
	}

	private static String text(AppDetailActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void detailByIdShowsAppAndFoldsDescription() throws Exception {
		AppDetailActivity activity = openFromList("1002");
		waitForPage(activity, 2);
		// Opened from a list, the page asks for its detail by id alone.
		assertTrue(server.getRequests().contains("command=softdetail&id=1002"));
		assertEquals("文件管家", text(activity, R.id.soft_name));
		assertEquals("作者：青木工作室", text(activity, R.id.soft_author));
		assertEquals("版本：3.1.0", text(activity, R.id.tv_soft_version));
		assertEquals("下载次数：38000", text(activity, R.id.tv_soft_download_count));
		assertEquals("评论 (2)", text(activity, R.id.btn_post_comment));
		assertTrue(text(activity, R.id.tv_soft_summary).startsWith("浏览和整理手机里的文件"));
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.snapshot_container)).getChildCount());

		TextView summary = (TextView) activity.findViewById(R.id.tv_soft_summary);
		// Clicks go to layout_summary, not to the text view, and each one toggles between 3 and
		// 1000 lines.
		assertEquals(3, summary.getMaxLines());
		activity.findViewById(R.id.layout_summary).performClick();
		assertEquals(1000, summary.getMaxLines());
		activity.findViewById(R.id.layout_summary).performClick();
		assertEquals(3, summary.getMaxLines());
	}

	@Test
	public void detailByPackageTakesHighestVersionOrShowsNotFound() throws Exception {
		AppDetailActivity activity = openByPackage("com.example.dailyledger");
		waitForPage(activity, 2);
		// By package, the page searches with pagesize 50 and, among several versions of the
		// package, shows the highest, 2.0.
		assertTrue(server.getRequests().contains("command=searchpkg&key=com.example.dailyledger&pageno=1&pagesize=50"));
		assertEquals("版本：2.0", text(activity, R.id.tv_soft_version));

		// An unknown package ends on the not-found page, not the retry page.
		waitForPage(openByPackage("com.example.unknown"), 3);
	}

	@Test
	public void failedLoadShowsRetryPageAndRetryLoads() throws Exception {
		// nothing listens on this port: the request fails
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Requests go through this proxy port, so the load fails and the retry page shows.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		AppDetailActivity activity = openFromList("1005");
		waitForPage(activity, 1);

		// Pointing the proxy back at the test server before the click lets the retried load
		// succeed.
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		activity.findViewById(R.id.btn_retry).performClick();
		waitForPage(activity, 2);
		assertEquals("极速播放器", text(activity, R.id.soft_name));
	}

	@Test
	public void appTheServerLacksShowsRetryPageAndRetryAsksAgain() throws Exception {
		// An id the catalogue lacks ends on the retry page, not the not-found page.
		AppDetailActivity activity = openFromList("9999");
		waitForPage(activity, 1);
		activity.findViewById(R.id.btn_retry).performClick();
		waitForPage(activity, 1);
		// Two identical queries: the retry repeats the same softdetail request.
		assertEquals(2, Collections.frequency(server.getRequests(), "command=softdetail&id=9999"));
	}

	@Test
	public void appInfoExtraKeepsItsChecksum() {
		AppInfo info = new AppInfo();
		info.app_id = "1002";
		// Any value does; only its equality after the round trip is checked.
		info.app_filemd5 = "9e107d9d372bb6826bd81d3542a419d6";
		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		// The parcel must be rewound to 0 before reading back what writeToParcel wrote.
		parcel.setDataPosition(0);
		assertEquals(info.app_filemd5, AppInfo.CREATOR.createFromParcel(parcel).app_filemd5);
		parcel.recycle();
	}

	@Test
	public void shareOpensChooserWithNameUrlAndDescription() throws Exception {
		AppDetailActivity activity = openFromList("1010");
		waitForPage(activity, 2);
		// The options menu is built on an actionbarsherlock MenuBuilder, and the item is found by
		// its title.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// If no item is titled Share, nothing starts, getNextStartedActivity returns null and
			// the test fails on it.
			if ("Share".equals(menu.getItem(i).getTitle())) {
				activity.onOptionsItemSelected(menu.getItem(i));
			}
		}
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The share text is the assertion message, so a failure prints all of it.
		assertTrue(text, text.contains("<天气预报>"));
		assertTrue(text, text.contains("http://www.market.example/1010.html"));
		assertTrue(text, text.contains("未来七天天气、空气质量和生活指数"));
	}
}
