/*
 * Tests the update check that AppManager starts. Installed packages are sent to the server in
 * apps_info requests, and the answers decide which packages are stored as needing an update.
 * updates.txt supplies the newer versions. appsInfoRequests turns the server's request log into
 * the package list of each apps_info request, so tests can see how packages are batched.
 */
package com.caldevex.market.client.app;

import android.content.Intent;

import com.caldevex.market.client.ManageTestBase;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UpdateManagerTest extends ManageTestBase {

	private static final String NOTES = "com.example.notes";
	private static final String CLOCK = "com.example.clock";

	/** Lists com.example.notes at 30 before 20, and com.example.clock at 5. */
	@Override
	protected String catalogue() {
		return "src/test/resources/market/updates.txt";
	}

	private static List<String[]> appsInfoRequests() throws Exception {
		List<String[]> asked = new ArrayList<String[]>();
		// The log is copied first, since the app's threads may still add requests while it is
		// walked.
		for (String q : new ArrayList<String>(server.getRequests())) {
			if (q.startsWith("command=apps_info&apps=")) {
				// The apps value is URL-encoded with packages joined by a bar. The split escapes
				// the bar because a bare bar as a regex matches the empty string everywhere.
				asked.add(URLDecoder.decode(q.substring(q.indexOf("apps=") + 5), "UTF-8").split("\\|"));
			}
		}
		return asked;
	}

	@Test
	public void asksTenPackagesARequest() throws Exception {
		Set<String> installed = new HashSet<String>();
		for (int i = 1; i <= 23; i++) {
			// %02d pads to two digits, giving com.example.app01 up to com.example.app23.
			String pkg = String.format("com.example.app%02d", i);
			installPackage(pkg, pkg, 1, false);
			installed.add(pkg);
		}
		restartAppManager();
		waitUntil(() -> appsInfoRequests().size() == 3);
		List<Integer> sizes = new ArrayList<Integer>();
		Set<String> asked = new HashSet<String>();
		for (String[] batch : appsInfoRequests()) {
			sizes.add(batch.length);
			asked.addAll(Arrays.asList(batch));
		}
		Collections.sort(sizes);
		// 23 packages in batches of at most ten give 10, 10 and 3; sorting makes the order of the
		// requests irrelevant.
		assertEquals(Arrays.asList(3, 10, 10), sizes);
		// Compared as sets: every package was asked, though a package asked twice would not show
		// here.
		assertEquals(installed, asked);
	}

	@Test
	public void storesHighestNewerVersionOnly() throws Exception {
		installPackage(NOTES, "记事本", 10, false);
		installPackage(CLOCK, "时钟", 5, false);
		restartAppManager();
		waitUntil(() -> AppUtil.isNeedUpdated(app(), NOTES));
		AppEntry stored = AppUtil.getAppDescByPkgName(app(), NOTES);
		// The catalogue lists notes at 30 and at 20 and the installed version is 10, so the
		// highest newer version, 30, and its app id 3001 are kept.
		assertEquals(30, stored.getFileNewVCode());
		assertEquals(3001, stored.getAppId());
		// the entry the 可升级 list shows and 全部升级 downloads
		for (AppEntry entry : AppManager.getInstance().getEntries()) {
			if (entry.getFilePackage().equals(NOTES)) {
				assertEquals(30, entry.getFileNewVCode());
				assertEquals("3001", AppUtil.entry2Info(entry).app_id);
			}
		}
		// Clock is installed at 5, the version the catalogue lists, so it needs no update and
		// stays merely installed.
		assertEquals(false, AppUtil.isNeedUpdated(app(), CLOCK));
		assertEquals(AppManager.APP_EXIST, AppManager.getInstance().isAppExist(CLOCK));
	}

	@Test
	public void laterCheckFindsUpdatesToo() throws Exception {
		installPackage(NOTES, "记事本", 10, false);
		restartAppManager();
		waitUntil(() -> AppUtil.isNeedUpdated(app(), NOTES));
		installPackage(CLOCK, "时钟", 1, false);
		// The broadcast plus a second restart run another check, which now includes clock at
		// version 1, below the listed 5.
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, CLOCK);
		restartAppManager();
		waitUntil(() -> AppUtil.isNeedUpdated(app(), CLOCK));
	}

	@Test
	public void insertOfStoredPackageUpdatesItsRow() throws Exception {
		installPackage(NOTES, "记事本", 10, false);
		restartAppManager();
		AppEntry fresh = new AppEntry();
		fresh.setTitle("记事本");
		fresh.setFilePackage(NOTES);
		fresh.setFileVCode(11);
		// Inserting a package that is already stored changes its one row rather than adding
		// another, and 11 replaces the stored 10.
		assertEquals(1, AppUtil.insert(app(), fresh));
		assertEquals(11, AppUtil.getAppDescByPkgName(app(), NOTES).getFileVCode());
	}
}
