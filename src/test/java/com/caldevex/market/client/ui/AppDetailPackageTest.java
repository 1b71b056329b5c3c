/*
 * Takes the detail page of app 1003 through a package appearing and going away. The main button
 * reads 下载 while the package is absent and 打开 after a package-added broadcast, and pressing it
 * then launches the package's Main activity. Once the package is installed, the Delete action asks
 * for confirmation in a dialog and then starts ACTION_DELETE on the package URI. The second test
 * pauses the page around each package change, as a system installer or uninstaller covering it
 * would, and expects the button and the action bar to be current after resume.
 */
package com.caldevex.market.client.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.caldevex.market.client.ManageTestBase;
import com.caldevex.market.client.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class AppDetailPackageTest extends ManageTestBase {

	/**
	 * The detail page of app 1003 reacts to this package, so it has to stay the package that app
	 * has in the test catalogue.
	 */
	private static final String TORCH = "com.example.torch";

	@Test
	public void installedPackageOpensAndDeleteAsksUninstall() throws Exception {
		AppDetailActivity detail = detail("1003");
		assertEquals("下载", text(detail, R.id.btn_downoropen));

		installPackage(TORCH, "手电筒", 12, false);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, TORCH);
		assertEquals("打开", text(detail, R.id.btn_downoropen));
		detail.findViewById(R.id.btn_downoropen).performClick();
		Intent launch = waitStarted(Intent.ACTION_MAIN);
		assertEquals(TORCH + ".Main", launch.getComponent().getClassName());

		// The activity fills a fresh MenuBuilder itself. The item is then found by title, not by
		// position; delete stays null if no title matches, and the assertion below fails.
		MenuBuilder menu = new MenuBuilder(detail);
		detail.onCreateOptionsMenu(menu);
		MenuItem delete = null;
		for (int i = 0; i < menu.size(); i++) {
			if ("Delete".equals(menu.getItem(i).getTitle())) {
				delete = menu.getItem(i);
			}
		}
		assertNotNull(delete);
		detail.onOptionsItemSelected(delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("package:" + TORCH, waitStarted(Intent.ACTION_DELETE).getDataString());
	}

	@Test
	public void pageBackFromInstallerOrUninstallerShowsPackageState() throws Exception {
		ActivityController<AppDetailActivity> page = detailPage("1003");
		AppDetailActivity detail = page.get();
		page.pause(); // the system installer comes over the page
		installPackage(TORCH, "手电筒", 12, false);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, TORCH);
		page.resume();
		assertEquals("打开", text(detail, R.id.btn_downoropen));
		assertEquals(1, actionItems(detail, "Delete"));

		page.pause(); // and the system uninstaller
		shadowOf(app().getPackageManager()).deletePackage(TORCH);
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, TORCH);
		page.resume();
		assertEquals("下载", text(detail, R.id.btn_downoropen));
		assertEquals(0, actionItems(detail, "Delete"));
	}

	/** The action bar's items with this title, as the window shows them. */
	private static int actionItems(AppDetailActivity detail, String title) {
		// Runs pending main-thread work first, so that work posted on resume, such as a menu
		// rebuild, has reached the window before views are counted.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<View>();
		// Matching by content description also counts an item shown only as an icon; the result is
		// 0 when the item is hidden.
		detail.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.size();
	}
}
