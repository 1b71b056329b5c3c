/*
 * Checks that the ranking screen's options item with id menu_refresh starts CaptureActivity. The
 * menu is built into a fresh MenuBuilder and the item is handled directly, with no window
 * involved, and the started intent's class name is compared.
 */
package com.caldevex.market.client.ui;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.R;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The ranking screen's scanner item opens the scanner. */
public class ScannerMenuTest extends MarketTestBase {

	@Test
	public void rankingMenuScanItemOpensCaptureActivity() {
		HotSoftActivity activity = launch(HotSoftActivity.class);
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_refresh));
		assertEquals(CaptureActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
