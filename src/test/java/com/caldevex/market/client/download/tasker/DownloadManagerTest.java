/*
 * Tests three guards of the download side. addDownload refuses file names that carry a path. A
 * download added while the stored ones are still loading survives that load. A content URI naming
 * one row limits update and delete to that row, whatever selection the caller passes.
 */
package com.caldevex.market.client.download.tasker;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.caldevex.market.client.ManageTestBase;
import com.caldevex.market.client.PlayApplication;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.DownloadProvider;
import com.caldevex.market.client.download.DownloadUtil;
import com.caldevex.market.client.entity.AppInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadManagerTest extends ManageTestBase {

	@Test
	public void addDownloadRefusesFileNameWithPath() throws Exception {
		AppInfo info = appInfo("1003");
		// Both a name with a parent path and .. alone must be refused, and afterwards nothing is
		// stored or listed.
		for (String name : new String[] { "../" + info.app_filename, ".." }) {
			info.app_filename = name;
			assertFalse(name, DownloadManager.getInstance().addDownload(info, null));
		}
		assertNull(DownloadUtil.downloadFromAppId(app(), 1003));
		assertTrue(DownloadManager.getInstance().getDownloads().isEmpty());
	}

	@Test
	public void downloadAddedBeforeStoredOnesAreLoadedIsListed() throws Exception {
		storeDownload("1004", 4, 10);
		Looper loader = ((PlayApplication) app()).getMainHandlerThread().getLooper();
		// Pausing the handler thread's looper holds back the stored-download load that initDM
		// posts, so the addDownload below comes first.
		shadowOf(loader).pause();
		DownloadManager.getInstance().shutdown();
		DownloadManager.initDM(app());
		assertTrue(DownloadManager.getInstance().addDownload(appInfo("1003"), null));
		shadowOf(loader).unPause();
		idleHandlerThread();
		// One stored download plus one added: the load must merge into the list rather than
		// replace it.
		assertEquals(2, DownloadManager.getInstance().getDownloads().size());
	}

	@Test
	public void rowAddressLimitsCallerSelectionToThatRow() throws Exception {
		Download done = storeDownload("1003", 3, 10);
		storeDownload("1004", 4, 10);
		Uri row = ContentUris.withAppendedId(DownloadProvider.DOWNLOAD_CONTENT_URI, done.getId());
		ContentValues values = new ContentValues();
		values.put("status", 5);
		// The selection matches both rows, status 3 and status 4, yet only the addressed row
		// changes; the other keeps 4.
		assertEquals(1, app().getContentResolver().update(row, values, "status = 4 OR status = 3", null));
		assertEquals(4, DownloadUtil.downloadFromAppId(app(), 1004).getStatus());
		// The addressed row now has status 5 and matches; the other row, still at 4, also matches
		// the selection but must stay.
		assertEquals(1, app().getContentResolver().delete(row, "status = 4 OR status = 5", null));
		assertNotNull(DownloadUtil.downloadFromAppId(app(), 1004));
	}
}
