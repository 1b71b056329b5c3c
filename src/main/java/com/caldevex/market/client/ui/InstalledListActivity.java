/*
 * Management screen for installed apps: ManageActivity adds the InstalledAppListFragment made
 * here.
 */
package com.caldevex.market.client.ui;

import android.support.v4.app.Fragment;

import com.caldevex.market.client.fragment.InstalledAppListFragment;

/**
 * 管理－已安装
 */
public class InstalledListActivity extends ManageActivity {

	@Override
	protected Fragment createFragment() {
		return new InstalledAppListFragment();
	}
}
