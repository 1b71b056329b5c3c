/*
 * Opens app 1002's detail page and waits for its two snapshot thumbnails. Clicking the second must
 * start SnapshotActivity for a result, showing two pages at index 1. After the viewer closes and
 * RESULT_CANCELED is handed back, the detail page must still show two thumbnails.
 */
package com.caldevex.market.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.entity.AppInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A snapshot thumbnail opens the viewer at its index; coming back refills the thumbnails. */
public class SnapshotActivityTest extends MarketTestBase {

	@Test
	public void thumbnailOpensViewerAtItsIndexAndReturnRefills() throws Exception {
		AppInfo info = new AppInfo();
		info.app_id = "1002";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
				.putExtra("appInfo", info).putExtra("from", 0);
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
		final ViewGroup shots = (ViewGroup) detail.findViewById(R.id.snapshot_container);
		waitFor(() -> shots.getChildCount() == 2);

		shots.getChildAt(1).performClick();
		// The viewer is started for a result, so the detail page gets its answer only through
		// receiveResult below.
		Intent viewerIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(SnapshotActivity.class.getName(), viewerIntent.getComponent().getClassName());
		SnapshotActivity viewer = Robolectric.buildActivity(SnapshotActivity.class, viewerIntent).setup().get();
		assertEquals(2, viewer.mViewPager.getAdapter().getCount());
		assertEquals(1, viewer.mViewPager.getCurrentItem());

		viewer.onBackPressed();
		// Robolectric does not deliver the result itself, so the test hands RESULT_CANCELED with
		// no data to the detail page.
		shadowOf(detail).receiveResult(viewerIntent, Activity.RESULT_CANCELED, null);
		assertEquals(2, shots.getChildCount());
	}
}
