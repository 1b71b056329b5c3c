/*
 * Management screen for downloads: ManageActivity shows the DownloadListFragment made here.
 */
package com.caldevex.market.client.ui;

import android.support.v4.app.Fragment;

import com.caldevex.market.client.fragment.DownloadListFragment;

/**
 * 管理－下载
 */
public class DownloadedListActivity extends ManageActivity {

	@Override
	protected Fragment createFragment() {
		return new DownloadListFragment();
	}
}
