/*
 * Drives the category screen against a catalogue whose subcategory 21 holds 23 apps, more than one
 * 20-row page. openApps reaches the screen through the main page's button and waits until the
 * subcategory list exists. The screen first shows the bundled subcategories and then replaces them
 * with the server's list, which later launches show. The tests cover the menu, picking a
 * subcategory, switching the sort from new to hot, and fetching page 2 when the list is scrolled
 * to its end.
 */
package com.caldevex.market.client.ui;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.caldevex.market.client.ListRows;
import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.app.Categorys;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Category screen on a catalogue with more than a page of apps in one subcategory. */
public class AllSoftActivityTest extends MarketTestBase {

	@Override
	protected String catalogue() {
		return "src/test/resources/market/paging_catalogue.txt";
	}

	/** 首页's header 应用 button opens the category screen; the bundled subcategories are ready by then. */
	private AllSoftActivity openApps() throws Exception {
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.iv_all_app).performClick();
		// The started intent is captured instead of followed, then reused to build the activity,
		// so its extras match a real tap.
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Checked for null before isEmpty, since the list may not exist yet while it loads.
		waitFor(() -> Categorys.shareInstance().getCategorysById(Categorys.CATEGORY_APP) != null
				&& !Categorys.shareInstance().getCategorysById(Categorys.CATEGORY_APP).isEmpty());
		return Robolectric.buildActivity(AllSoftActivity.class, intent).setup().get();
	}

	private static ListView menu(AllSoftActivity activity) {
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
	}

	/**
	 * The list once it shows the answer to the last request: the default subcategory and the sort
	 * navigation each ask for the first page, and only the later one's answer is shown.
	 */
	private static ListView waitForList(AllSoftActivity activity) throws Exception {
		final ViewAnimator center = (ViewAnimator) activity.findViewById(R.id.va_center_area);
		// Child 1 of the animator is the list; waiting for both requests keeps the first,
		// superseded answer from passing the check.
		waitFor(() -> firstPageRequests() == 2 && center.getDisplayedChild() == 1);
		return (ListView) activity.findViewById(R.id.lv_control);
	}

	private static int firstPageRequests() {
		int n = 0;
		for (String request : server.getRequests()) {
			// Matching "&pageno=1&" with both ampersands keeps pageno=10 and similar out of the
			// count, across every sort and subcategory.
			if (request.startsWith("command=softlists") && request.contains("&pageno=1&")) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void menuFromAssetsThenServerAndPickedSubcategoryListed() throws Exception {
		AllSoftActivity activity = openApps();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		// first run: the bundled subcategories; the first one is listed, newest first
		assertEquals(Arrays.asList("系统工具", "影音播放", "生活服务"), ListRows.texts(menu(activity), R.id.tv_categroy));
		assertEquals("应用23", ListRows.texts(waitForList(activity), R.id.soft_name).get(0));
		assertTrue(server.getRequests().contains("command=softlists&subcategory=2&id=21&sort=new&pageno=1&pagesize=20"));
		// the server's subcategories are kept and shown next time
		waitFor(() -> "全部应用".equals(Categorys.shareInstance().getCategorysById(Categorys.CATEGORY_APP).get(0).name));
		activity = openApps();
		ListView menu = menu(activity);
		assertEquals(Arrays.asList("全部应用", "新增分类"), ListRows.texts(menu, R.id.tv_categroy));

		// Position 1 is 新增分类; the screen's title follows the picked subcategory.
		menu.performItemClick(null, 1, 1);
		final ListView list = (ListView) activity.findViewById(R.id.lv_control);
		waitFor(() -> ListRows.texts(list, R.id.soft_name).equals(Arrays.asList("新增应用")));
		assertEquals("新增分类", activity.getTitle().toString());
	}

	@Test
	public void sortSwitchChangesRequestAndOrder() throws Exception {
		AllSoftActivity activity = openApps();
		final ListView list = waitForList(activity);
		// Navigation item 1 selects sort=hot, which moves 应用13 to the top in place of 应用23.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor(() -> "应用13".equals(ListRows.texts(list, R.id.soft_name).get(0)));
		assertTrue(server.getRequests().contains("command=softlists&subcategory=2&id=21&sort=hot&pageno=1&pagesize=20"));
	}

	@Test
	public void scrollToEndLoadsNextPage() throws Exception {
		AllSoftActivity activity = openApps();
		final ListView list = waitForList(activity);
		assertEquals(20, ListRows.texts(list, R.id.soft_name).size());
		// Selecting the last of the 20 rows reaches the end of the list and asks for page 2,
		// adding 3 rows for 23.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> ListRows.texts(list, R.id.soft_name).size() == 23);
		assertTrue(server.getRequests().contains("command=softlists&subcategory=2&id=21&sort=new&pageno=2&pagesize=20"));
	}
}
