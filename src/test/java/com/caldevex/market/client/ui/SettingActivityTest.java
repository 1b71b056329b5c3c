/*
 * Tests the setting screen: clearing all downloads after confirmation, the feedback dialog, and an
 * update offer that queues the app's own package and starts ACTION_VIEW on the downloaded file.
 * Two tests destroy the screen while work is running. A clear that ends afterwards must still show
 * its toast, and a late update answer must show nothing. waitDialog polls until the latest
 * AlertDialog is showing and is not a ProgressDialog.
 */
package com.caldevex.market.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.caldevex.market.client.ManageTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.fragment.SettingFragment;
import com.caldevex.market.client.load.DataEngine;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends ManageTestBase {

	/** The newest dialog the app shows, once it is an AlertDialog other than the loading one. */
	private static AlertDialog waitDialog() throws Exception {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so without this check the loading dialog would
			// end the wait before the answer arrives.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void clearsAllDownloadsAfterConfirm() throws Exception {
		Download done = storeDownload("1003", 3, 1000);
		Download failed = storeDownload("1004", 4, 1000);
		restartDownloadManager();
		Activity setting = openManage(R.id.tv_setting);
		setting.findViewById(R.id.ll_clearalldownload).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The toast marks the end of the clear, so the files are checked only after it appears.
		waitUntil(() -> "已经清除所有下载数据！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(gone(done) && gone(failed));
		// The manager's own list is checked too, not only the stored downloads.
		assertTrue(DownloadManager.getInstance().getDownloads().isEmpty());
	}

	@Test
	public void feedbackOpensFeedbackDialog() throws Exception {
		Activity setting = openManage(R.id.tv_setting);
		setting.findViewById(R.id.ll_feedback).performClick();
		assertEquals("意见反馈", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void newerVersionOfferedAndQueued() throws Exception {
		Activity setting = openManage(R.id.tv_setting);
		setting.findViewById(R.id.ll_checkupdate).performClick();
		AlertDialog offer = waitDialog();
		assertEquals("更新", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button posted, so the queued download is in the manager before it is
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, DownloadManager.getInstance().getDownloads().size());
		Download down = DownloadManager.getInstance().getDownloads().get(0);
		assertEquals(setting.getPackageName(), down.getFilePackage());
		// Compared as File objects: the started intent's data path must name the same file as the
		// download's path.
		assertEquals(new File(down.getFilePath()), new File(waitStarted(Intent.ACTION_VIEW).getData().getPath()));
	}

	@Test
	public void clearEndingAfterTheScreenClosedStillTellsIt() throws Exception {
		Download done = storeDownload("1003", 3, 1000);
		restartDownloadManager();
		ActivityController<SettingActivity> page = Robolectric.buildActivity(SettingActivity.class).setup();
		page.get().findViewById(R.id.ll_clearalldownload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The screen is destroyed before the clear can end, so the toast below must appear without
		// the activity.
		page.pause().stop().destroy();
		waitUntil(() -> "已经清除所有下载数据！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(gone(done));
	}

	@Test
	public void updateAnswerAfterTheScreenClosedIsDropped() throws Exception {
		ActivityController<SettingActivity> page = Robolectric.buildActivity(SettingActivity.class).setup();
		page.get().findViewById(R.id.ll_checkupdate).performClick();
		// The fragment's private field is read by reflection so the request can still be watched
		// after the screen is gone; renaming mClientUpdateDE breaks this test.
		Field engine = SettingFragment.class.getDeclaredField("mClientUpdateDE");
		engine.setAccessible(true);
		final DataEngine check = (DataEngine) engine.get(page.get().getSupportFragmentManager().findFragmentById(android.R.id.content));
		page.pause().stop().destroy();
		// the answer is read on the main thread, where the screen's callback used to follow
		waitUntil(() -> check.jsonObject != null);
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
