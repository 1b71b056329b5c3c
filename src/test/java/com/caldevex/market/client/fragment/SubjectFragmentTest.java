package com.caldevex.market.client.fragment;

import android.content.Intent;
import android.widget.ListView;

import com.caldevex.market.client.ListRows;
import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.ui.MainActivity;
import com.caldevex.market.client.ui.SubjectListActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubjectFragmentTest extends MarketTestBase {

	@Test
	public void subjectsTabListsSubjectsAndOneOpensItsApps() throws Exception {
		MainActivity main = launch(MainActivity.class);
		main.getSupportActionBar().setSelectedNavigationItem(1);
		SubjectFragment page = (SubjectFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		final ListView list = page.getListView();
		waitFor(() -> ListRows.texts(list, R.id.l_text_categroy).size() == 3);
		assertEquals(Arrays.asList("装机必备(5)", "休闲时光(4)", "热门网游(4)"), ListRows.texts(list, R.id.l_text_categroy));
		assertTrue(server.getRequests().contains("command=subject&pageno=1&pagesize=20"));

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
}
