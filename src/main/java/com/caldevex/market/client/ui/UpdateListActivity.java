/*
 * Management screen for apps with updates: supplies UpdateAppListFragment for ManageActivity to
 * show.
 */
package com.caldevex.market.client.ui;

import android.support.v4.app.Fragment;

import com.caldevex.market.client.fragment.UpdateAppListFragment;

/**
 * 管理－可升级
 */
public class UpdateListActivity extends ManageActivity {

	@Override
	protected Fragment createFragment() {
		return new UpdateAppListFragment();
	}
}
