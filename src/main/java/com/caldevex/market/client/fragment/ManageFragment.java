/*
 * Management menu with four text entries, each of which starts its own activity and records a
 * UMeng click event. The views are found in onCreateView, and their listeners are attached in
 * onActivityCreated.
 */
package com.caldevex.market.client.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldevex.market.client.R;
import com.caldevex.market.client.ui.DownloadedListActivity;
import com.caldevex.market.client.ui.InstalledListActivity;
import com.caldevex.market.client.ui.SettingActivity;
import com.caldevex.market.client.ui.UpdateListActivity;
import com.caldevex.market.client.util.UMengUtil;

/**
 * 管理界面
 * 
 */
public final class ManageFragment extends Fragment implements View.OnClickListener {

	private TextView mInstalled;
	private TextView mUpgrade;
	private TextView mDownload;
	private TextView mSetting;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// This inflates the menu layout, and the four entries are looked up in it below.
		View view = inflater.inflate(R.layout.fragment_manage, null);

		mInstalled = (TextView) view.findViewById(R.id.tv_installed);
		mUpgrade = (TextView) view.findViewById(R.id.tv_upgrade);
		mDownload = (TextView) view.findViewById(R.id.tv_download);
		mSetting = (TextView) view.findViewById(R.id.tv_setting);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onActivityCreated runs after onCreateView, so all four fields are set by this point.
		mInstalled.setOnClickListener(this);
		mUpgrade.setOnClickListener(this);
		mDownload.setOnClickListener(this);
		mSetting.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The dispatch uses the view id; any id other than the four does nothing. Each case starts
		// its activity first and then records the click label.
		switch (v.getId()) {
		case R.id.tv_installed:
			Intent installedIntent = new Intent(getActivity(),
					InstalledListActivity.class);
			startActivity(installedIntent);
			UMengUtil.click("管理-已安装");
			break;
		case R.id.tv_upgrade:
			Intent updateIntent = new Intent(getActivity(),
					UpdateListActivity.class);
			startActivity(updateIntent);
			UMengUtil.click("管理-可升级");
			break;
		case R.id.tv_download:
			Intent downloadIntent = new Intent(getActivity(),
					DownloadedListActivity.class);
			startActivity(downloadIntent);
			UMengUtil.click("管理-下载");
			break;
		case R.id.tv_setting:
			Intent settingIntent = new Intent(getActivity(),
					SettingActivity.class);
			startActivity(settingIntent);
			UMengUtil.click("管理-设置");
			break;
		}
	}
}
