/*
 * Tests SubjectFragment on the second tab of MainActivity. It lists three subjects with their app
 * counts. A click on one starts SubjectListActivity, which loads that subject's apps and takes the
 * subject's row text as its title. A second test makes the load fail before the fragment has a
 * view and checks that the fragment can still build and show its page afterwards.
 */
package com.caldevex.market.client.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.caldevex.market.client.ListRows;
import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.ui.MainActivity;
import com.caldevex.market.client.ui.SubjectListActivity;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubjectFragmentTest extends MarketTestBase {

	@Test
	public void subjectsTabListsSubjectsAndOneOpensItsApps() throws Exception {
		MainActivity main = launch(MainActivity.class);
		main.getSupportActionBar().setSelectedNavigationItem(1);
		// FragmentPagerAdapter tags its fragments android:switcher: plus the pager id and the page
		// index; index 1 is this tab.
		SubjectFragment page = (SubjectFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		final ListView list = page.getListView();
		waitFor(() -> ListRows.texts(list, R.id.l_text_categroy).size() == 3);
		assertEquals(Arrays.asList("装机必备(5)", "休闲时光(4)", "热门网游(4)"), ListRows.texts(list, R.id.l_text_categroy));
		assertTrue(server.getRequests().contains("command=subject&pageno=1&pagesize=20"));

		// Position 1 is the second row, 休闲时光(4), whose list request below asks for id 2.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SubjectListActivity.class.getName(), intent.getComponent().getClassName());
		SubjectListActivity subject = Robolectric.buildActivity(SubjectListActivity.class, intent).setup().get();
		final ListView apps = (ListView) subject.findViewById(R.id.lv_control);
		waitFor(() -> !ListRows.texts(apps, R.id.soft_name).isEmpty());
		assertEquals(Arrays.asList("消除小方块", "数独挑战", "五子棋", "连连看"), ListRows.texts(apps, R.id.soft_name));
		assertTrue(server.getRequests().contains("command=subject_list&id=2&pageno=1&pagesize=20"));
		assertEquals("休闲时光(4)", subject.getTitle().toString());
	}

	@Test
	public void loadFailingBeforeTheViewIsBuiltLeavesAPageToShow() throws Exception {
		// nothing listens on this port: the request fails
		ServerSocket closed = new ServerSocket(0);
		// The socket is bound and closed again, giving a port nothing listens on, so requests
		// through that proxy fail at once.
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		// Only create runs, so the fragment added below has no view yet while its load fails.
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).create();
		SubjectFragment page = new SubjectFragment();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		// The private data engine is read by reflection so the test can wait for its load to end.
		Field engine = SubjectFragment.class.getDeclaredField("mSubjectDE");
		engine.setAccessible(true);
		final DataEngine load = (DataEngine) engine.get(page);
		// isLoad turning false is taken as the failed load having finished.
		waitFor(() -> !load.isLoad());
		// The failure came with no view built.
		assertNull(page.getView());
		// Starting the host now builds the view, and it must show despite the earlier failure.
		host.start().resume().visible();
		assertTrue(page.getView().isShown());
	}
}
