/*
 * Installs two user packages and a third with the last flag set to true, restarts the app manager
 * and opens the installed list from the manage screen. The first test expects both the list and
 * AppUtil.loadAllApp to hold exactly the user packages, and a row click to open a detail page
 * named for the package. The second expects the row's uninstall button to confirm and then start
 * ACTION_DELETE, and the removal broadcast to drop the row and show a toast.
 */
package com.caldevex.market.client.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.caldevex.market.client.ManageTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.app.AppEntry;
import com.caldevex.market.client.app.AppUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class InstalledListActivityTest extends ManageTestBase {

	/**
	 * The packages the list must hold. com.example.settings, installed with the last flag true,
	 * must be left out.
	 */
	private static final Set<String> USER_APPS = new HashSet<String>(Arrays.asList("com.example.filekeeper", "com.example.torch"));

	private void installApps() throws Exception {
		installPackage("com.example.filekeeper", "文件管家", 30, false);
		installPackage("com.example.torch", "手电筒", 12, false);
		installPackage("com.example.settings", "设置", 1, true);
		restartAppManager();
	}

	private static Set<String> rows(ListView list) {
		Set<String> pkgs = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Collected as a set, so the row order does not matter.
			pkgs.add(((AppEntry) list.getAdapter().getItem(i)).getFilePackage());
		}
		return pkgs;
	}

	@Test
	public void listsInstalledUserAppsAndOpensDetailByPackage() throws Exception {
		installApps();
		Activity list = openManage(R.id.tv_installed);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		assertEquals(USER_APPS, rows(lv));
		Set<String> stored = new HashSet<String>();
		for (AppEntry e : AppUtil.loadAllApp(app())) {
			stored.add(e.getFilePackage());
		}
		assertEquals(USER_APPS, stored);

		int row = 0;
		// The row is looked up by package because the list order is not asserted.
		while (!((AppEntry) lv.getAdapter().getItem(row)).getFilePackage().equals("com.example.filekeeper")) {
			row++;
		}
		shadowOf(lv).performItemClick(row);
		final Activity detail = start(shadowOf(list).getNextStartedActivity());
		// The detail page fills in asynchronously, so the test polls until the app name shows.
		waitUntil(() -> text(detail, R.id.soft_name).equals("文件管家"));
	}

	@Test
	public void rowButtonAsksUninstallAndRemovalDropsRowWithToast() throws Exception {
		installApps();
		Activity list = openManage(R.id.tv_installed);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Rows must be laid out before getChildAt(0) can return a row.
		shadowOf(lv).populateItems();
		String pkg = ((AppEntry) lv.getAdapter().getItem(0)).getFilePackage();
		String title = ((AppEntry) lv.getAdapter().getItem(0)).getTitle();
		lv.getChildAt(0).findViewById(R.id.ll_rbutton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent uninstall = waitStarted(Intent.ACTION_DELETE);
		assertEquals("package:" + pkg, uninstall.getDataString());

		shadowOf(app().getPackageManager()).deletePackage(pkg);
		// The removal broadcast is what refreshes the list. The toast then joins the removed row's
		// title with 卸载成功.
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, pkg);
		Set<String> left = new HashSet<String>(USER_APPS);
		left.remove(pkg);
		assertEquals(left, rows(lv));
		assertEquals(title + " 卸载成功", ShadowToast.getTextOfLatestToast());
	}
}
