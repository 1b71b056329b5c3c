/*
 * Tests the home list of MainActivity. It loads the catalogue with one search request of page size
 * 100 and shows 26 apps, with 手电筒 third. A click on that row starts AppDetailActivity carrying the
 * app with id 1003, while a click on the header row starts nothing.
 */
package com.caldevex.market.client.fragment;

import android.content.Intent;
import android.widget.ListView;

import com.caldevex.market.client.ListRows;
import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.ui.AppDetailActivity;
import com.caldevex.market.client.ui.MainActivity;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainFragmentTest extends MarketTestBase {

	@Test
	public void homeListShowsCatalogueAndRowOpensDetail() throws Exception {
		MainActivity activity = launch(MainActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.lv_soft);
		// The adapter counts the header, so positions beyond the header count mean data has
		// arrived.
		waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
		assertTrue(server.getRequests().contains("command=search&key=&pageno=1&pagesize=100"));
		List<String> names = ListRows.texts(list, R.id.soft_name);
		assertEquals(26, names.size());
		assertEquals("手电筒", names.get(2));

		// Item clicks use positions counted with headers, so the row of 手电筒, index 2, sits at the
		// header count plus 2.
		int pos = list.getHeaderViewsCount() + 2;
		list.performItemClick(null, pos, pos);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
		AppInfo info = intent.getParcelableExtra(AppDetailActivity.KEY_APP_INFO);
		assertEquals("1003", info.app_id);

		// the header row around its four buttons opens nothing
		list.performItemClick(null, 0, 0);
		// Position 0 was the header, so no activity may have been started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
