/*
 * Downloads packages from the detail page and checks the button text, progress bar, notifications
 * and stored Download records. The single button btn_downoropen reads 下载 to start, 取消 while
 * running, 安装 once the file is there, 打开 after the package is installed and 重试 after a failure,
 * and a click starts, cancels or resumes accordingly. A finished download sends an ACTION_VIEW
 * install intent for a file in DownloadManager's cache folder holding app_filesize times 1024
 * bytes. The last test stops the server mid-way, flips the stored head of the file and shows that
 * the resume keeps those bytes.
 */
package com.caldevex.market.client.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.caldevex.market.client.ManageTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.DownloadUtil;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.entity.AppInfo;

import java.io.File;
import java.io.RandomAccessFile;

import market.MarketServer;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppDetailDownloadTest extends ManageTestBase {

	/** Has two big files, to see downloads mid-way. */
	@Override
	protected String catalogue() {
		return "src/test/resources/market/manage.txt";
	}

	private static String button(AppDetailActivity detail) {
		return text(detail, R.id.btn_downoropen);
	}

	@Test
	public void downloadArrivesInFolderThenInstallIntent() throws Exception {
		final AppDetailActivity detail = detail("1003");
		assertEquals("下载", button(detail));
		detail.findViewById(R.id.btn_downoropen).performClick();
		Intent install = waitStarted(Intent.ACTION_VIEW);
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		// Canonical files compare the resolved paths, so a symlink or relative form on either side
		// does not fail the check.
		assertEquals(new File(DownloadManager.getDownloadCachePath()).getCanonicalFile(), file.getParentFile().getCanonicalFile());
		// app_filesize counts KiB: 1024 bytes per unit, exactly.
		assertEquals(softdetail("1003").getLong("app_filesize") * 1024, file.length());
		waitUntil(() -> button(detail).equals("安装"));

		// the system installer's package-added broadcast brings the completion notice
		installPackage("com.example.torch", "手电筒", 12, false);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.torch");
		waitUntil(() -> button(detail).equals("打开"));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		boolean completed = false;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// String.valueOf turns a missing text into "null" instead of throwing, so notices
			// without text are passed over.
			completed |= "安装完成，点击打开".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		assertTrue(completed);
	}

	@Test
	public void progressShowsUntilCancelled() throws Exception {
		final AppDetailActivity detail = detail("2001");
		detail.findViewById(R.id.btn_downoropen).performClick();
		final ProgressBar bar = (ProgressBar) detail.findViewById(R.id.pb_download);
		// Progress above 0 here and below 100 next catches the download mid-way, which the big
		// file makes possible.
		waitUntil(() -> bar.getProgress() > 0);
		assertEquals("取消", button(detail));
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(bar.getProgress() < 100);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("大地图", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		// The notice's progress lies strictly between 0 and its maximum, so it too shows the
		// download mid-way.
		assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) < n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		// The record is read before the cancel so it can be checked after the cancel.
		Download down = DownloadUtil.downloadFromAppId(app(), 2001);
		detail.findViewById(R.id.btn_downoropen).performClick();
		waitUntil(() -> button(detail).equals("下载"));
		assertTrue(gone(down));
	}

	@Test
	public void eachProgressNoticeOpensItsOwnApp() throws Exception {
		final AppDetailActivity map = detail("2001"), dict = detail("2002");
		map.findViewById(R.id.btn_downoropen).performClick();
		dict.findViewById(R.id.btn_downoropen).performClick();
		waitUntil(() -> ((ProgressBar) map.findViewById(R.id.pb_download)).getProgress() > 0
				&& ((ProgressBar) dict.findViewById(R.id.pb_download)).getProgress() > 0);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Two notices, one per download; each content intent must open the app whose name is its
		// title.
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			n.contentIntent.send();
			AppInfo opened = shadowOf(app()).getNextStartedActivity().getParcelableExtra("appInfo");
			assertEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), appInfo(opened.app_id).app_name);
		}
	}

	@Test
	public void failedDownloadRetriesFromStoredOffset() throws Exception {
		final AppDetailActivity detail = detail("2001");
		detail.findViewById(R.id.btn_downoropen).performClick();
		final ProgressBar bar = (ProgressBar) detail.findViewById(R.id.pb_download);
		waitUntil(() -> bar.getProgress() > 0);
		// The port is kept so the server can return at the address the download URL names.
		int port = server.getPort();
		// Stopping the server mid-download makes the transfer fail.
		server.stop();
		waitUntil(() -> button(detail).equals("重试"));
		Download failed = DownloadUtil.downloadFromAppId(app(), 2001);
		assertEquals(4, failed.getStatus());
		// A positive offset: part of the file was stored before the failure, the part a resume
		// must not fetch again.
		assertTrue(failed.getOffset() > 0);

		// mark the stored bytes: a resume keeps them, a fresh start would fetch them again
		byte[] mark = new byte[4096];
		RandomAccessFile file = new RandomAccessFile(failed.getFilePath(), "rw");
		file.readFully(mark);
		// XOR with 0xff flips every bit, so these bytes no longer match what the server sends.
		for (int i = 0; i < mark.length; i++) {
			mark[i] ^= 0xff;
		}
		file.seek(0);
		file.write(mark);
		file.close();
		// Same port and catalogue, so the stored download URL answers again.
		server = MarketServer.start(port, new File(catalogue()));
		detail.findViewById(R.id.btn_downoropen).performClick();
		// The click on 重试 resumes the download, and waiting for the install intent waits for it to
		// finish.
		File apk = new File(waitStarted(Intent.ACTION_VIEW).getData().getPath());

		assertEquals(softdetail("2001").getLong("app_filesize") * 1024, apk.length());
		byte[] head = new byte[mark.length];
		file = new RandomAccessFile(apk, "r");
		file.readFully(head);
		file.close();
		// The flipped bytes survive, so the resume wrote only from the stored offset onward.
		assertArrayEquals(mark, head);
		assertEquals(3, DownloadUtil.downloadFromAppId(app(), 2001).getStatus());
	}
}
