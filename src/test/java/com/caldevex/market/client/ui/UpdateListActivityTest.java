/*
 * Installs twelve packages at the version codes given in codes, restarts the app manager and waits
 * until AppUtil.isNeedUpdated reports every one of them. It then opens the update list from the
 * manage screen and expects exactly those packages. Update all must queue a download for every row
 * except landlord and start one ACTION_VIEW per queued download.
 */
package com.caldevex.market.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.caldevex.market.client.ManageTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.app.AppEntry;
import com.caldevex.market.client.app.AppUtil;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.tasker.DownloadManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UpdateListActivityTest extends ManageTestBase {

	@Test
	public void newerVersionsListedAndUpdateAllQueuesAllButZip() throws Exception {
		// installed one version below the catalogue's; landlord's new version is a zip data package
		final Set<String> apps = new HashSet<String>();
		String[] names = { "torch", "recorder", "gomoku", "sudoku", "businfo", "xiangqi", "dailyledger", "linkup",
				"powersaver", "tankbattle", "weather", "landlord" };
		// codes is paired with names by index, so both arrays must keep the same length and order.
		int[] codes = { 11, 9, 15, 21, 14, 19, 11, 104, 200, 10, 29, 32 };
		for (int i = 0; i < names.length; i++) {
			apps.add("com.example." + names[i]);
			installPackage("com.example." + names[i], names[i], codes[i], false);
		}
		restartAppManager();
		// Polled until every package is reported as needing an update, so the list is not opened
		// before that.
		waitUntil(() -> {
			for (String pkg : apps) {
				if (!AppUtil.isNeedUpdated(app(), pkg)) {
					return false;
				}
			}
			return true;
		});
		Activity list = openManage(R.id.tv_upgrade);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		Set<String> rows = new HashSet<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			rows.add(((AppEntry) lv.getAdapter().getItem(i)).getFilePackage());
		}
		assertEquals(apps, rows);

		list.findViewById(R.id.btn_update_all).performClick();
		Set<String> queued = new HashSet<String>();
		for (Download d : DownloadManager.getInstance().getDownloads()) {
			queued.add(d.getFilePackage());
		}
		rows.remove("com.example.landlord");
		assertEquals(rows, queued);
		// One ACTION_VIEW is awaited per queued download: 12 rows minus landlord gives 11.
		for (int i = 0; i < queued.size(); i++) {
			waitStarted(Intent.ACTION_VIEW);
		}
	}
}
