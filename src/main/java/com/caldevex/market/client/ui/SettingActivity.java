/*
 * Management screen for settings: supplies the SettingFragment that ManageActivity shows.
 */
package com.caldevex.market.client.ui;

import android.support.v4.app.Fragment;

import com.caldevex.market.client.fragment.SettingFragment;

/**
 * 管理－设置
 */
public class SettingActivity extends ManageActivity {

	@Override
	protected Fragment createFragment() {
		return new SettingFragment();
	}
}
