/*
 * Opens the ranking screen from the main screen's header button, using a catalogue with more than
 * one page of apps. It checks that tabs 0 and 1 each request their subcategory's weekly ranking
 * and that scrolling to the end of a list fetches page 2. waitForTab selects a tab, finds that
 * tab's fragment by tag and waits until its list shows names.
 */
package com.caldevex.market.client.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.caldevex.market.client.ListRows;
import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ranking screen on a catalogue with more than a page of apps in the apps category. */
public class HotSoftActivityTest extends MarketTestBase {

	@Override
	protected String catalogue() {
		// Under this catalogue subcategory 2 has 24 entries: 20 on page 1 and 4 more on page 2, as
		// the scrolling test counts.
		return "src/test/resources/market/paging_catalogue.txt";
	}

	/** 首页's header 排行榜 button opens the ranking screen. */
	private HotSoftActivity openRanking() {
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.iv_all_subject).performClick();
		// The button only starts an intent, and the ranking screen is built from it here.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(HotSoftActivity.class, intent).setup().get();
	}

	/** The list of the ranking tab at index, once it shows rows. */
	private static ListView waitForTab(HotSoftActivity activity, int index) throws Exception {
		activity.getSupportActionBar().setSelectedNavigationItem(index);
		// The tag has FragmentPagerAdapter's form, the pager's view id and then the position, so
		// this lookup holds only while the tabs' pager uses that adapter.
		Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
		final ListView list = (ListView) page.getView().findViewById(R.id.lv_control);
		waitFor(() -> !ListRows.texts(list, R.id.soft_name).isEmpty());
		return list;
	}

	@Test
	public void tabsRankGamesAndAppsByWeek() throws Exception {
		HotSoftActivity activity = openRanking();
		assertEquals(Arrays.asList("益智游戏"), ListRows.texts(waitForTab(activity, 0), R.id.soft_name));
		assertTrue(server.getRequests().contains("command=ranking&subcategory=1&sort=week&pageno=1&pagesize=20"));
		// most downloads first
		assertEquals("应用13", ListRows.texts(waitForTab(activity, 1), R.id.soft_name).get(0));
		assertTrue(server.getRequests().contains("command=ranking&subcategory=2&sort=week&pageno=1&pagesize=20"));
	}

	@Test
	public void scrollToEndLoadsNextPage() throws Exception {
		final ListView list = waitForTab(openRanking(), 1);
		assertEquals(20, ListRows.texts(list, R.id.soft_name).size());
		// Selecting the last row stands for a scroll to the end, and that must request page 2.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> ListRows.texts(list, R.id.soft_name).size() == 24);
		assertTrue(server.getRequests().contains("command=ranking&subcategory=2&sort=week&pageno=2&pagesize=20"));
	}
}
