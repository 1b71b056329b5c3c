/*
 * Launches the main screen and checks that its action bar is in tab mode with exactly three tabs,
 * 首页, 专题 and 管理, in that order.
 */
package com.caldevex.market.client.ui;

import com.actionbarsherlock.app.ActionBar;
import com.caldevex.market.client.MarketTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainActivityTest extends MarketTestBase {

	@Test
	public void launcherShowsThreeTabs() {
		MainActivity activity = launch(MainActivity.class);
		ActionBar ab = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, ab.getNavigationMode());
		assertEquals(3, ab.getTabCount());
		assertEquals("首页", ab.getTabAt(0).getText());
		assertEquals("专题", ab.getTabAt(1).getText());
		assertEquals("管理", ab.getTabAt(2).getText());
	}
}
