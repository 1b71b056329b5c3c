package com.caldevex.market.client.download.tasker;

import com.caldevex.market.client.ManageTestBase;
import com.caldevex.market.client.download.DownloadUtil;
import com.caldevex.market.client.entity.AppInfo;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DownloadManagerTest extends ManageTestBase {

	@Test
	public void addDownloadRefusesFileNameWithPath() throws Exception {
		AppInfo info = appInfo("1003");
		for (String name : new String[] { "../" + info.app_filename, ".." }) {
			info.app_filename = name;
			assertFalse(name, DownloadManager.getInstance().addDownload(info, null));
		}
		assertNull(DownloadUtil.downloadFromAppId(app(), 1003));
		assertTrue(DownloadManager.getInstance().getDownloads().isEmpty());
	}
}
