/*
 * With a catalogue whose market package has the app's own version code, an update check from the
 * setting screen must end in the 没有检测到新版本！ toast.
 */
package com.caldevex.market.client.ui;

import android.app.Activity;

import com.caldevex.market.client.ManageTestBase;
import com.caldevex.market.client.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingActivitySameVersionTest extends ManageTestBase {

	/** Its market package has the app's own version code. */
	@Override
	protected String catalogue() {
		return "src/test/resources/market/manage.txt";
	}

	@Test
	public void sameVersionTellsNoNewVersion() throws Exception {
		Activity setting = openManage(R.id.tv_setting);
		setting.findViewById(R.id.ll_checkupdate).performClick();
		waitUntil(() -> "没有检测到新版本！".equals(ShadowToast.getTextOfLatestToast()));
	}
}
