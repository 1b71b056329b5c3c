/*
 * Stores downloads for apps 1003 and 1004, restarts the download manager and opens the downloaded
 * list from the manage screen. It checks each row's action and status text, then long-presses the
 * second row. The first item of the menu that opens deletes that download, leaving only app 1003
 * in the adapter.
 */
package com.caldevex.market.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevex.market.client.ManageTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.download.Download;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadedListActivityTest extends ManageTestBase {

	/**
	 * Joins the row's action text and status text with a space. row is a child index, so
	 * populateItems must have laid the rows out first.
	 */
	private static String state(ListView list, int row) {
		View v = list.getChildAt(row);
		return ((TextView) v.findViewById(R.id.tv_op_tips)).getText() + " "
				+ ((TextView) v.findViewById(R.id.tv_download_status)).getText();
	}

	@Test
	public void listsDownloadsWithStatesAndDeletesOne() throws Exception {
		storeDownload("1003", 3, 1000);
		Download failed = storeDownload("1004", 4, 1000);
		restartDownloadManager();
		Activity list = openManage(R.id.tv_download);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		shadowOf(lv).populateItems();
		assertEquals(2, lv.getChildCount());
		assertEquals("安装 下载完成", state(lv, 0));
		assertEquals("重试 下载失败", state(lv, 1));

		lv.getChildAt(1).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除该下载", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertTrue(gone(failed));
		shadowOf(lv).populateItems();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(1003, ((Download) lv.getAdapter().getItem(0)).getAppId());
	}
}
