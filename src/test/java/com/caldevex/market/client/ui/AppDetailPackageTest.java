package com.caldevex.market.client.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.caldevex.market.client.ManageTestBase;
import com.caldevex.market.client.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AppDetailPackageTest extends ManageTestBase {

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
}
