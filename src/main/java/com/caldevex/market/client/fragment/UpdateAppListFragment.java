/*
 * Lists installed apps that have a newer version available, taken from AppManager's entries. The
 * user can open an app's detail screen or queue downloads for all listed updates with one button.
 * refreshApps rebuilds the adapter from scratch. It runs on creation, on each resume, and on each
 * add, remove or update event that AppManager delivers between onResume and onPause.
 */
package com.caldevex.market.client.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.caldevex.market.client.R;
import com.caldevex.market.client.app.AppEntry;
import com.caldevex.market.client.app.AppManager;
import com.caldevex.market.client.app.AppUtil;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.ui.AppDetailActivity;
import com.caldevex.market.client.util.Util;
import com.caldevex.market.client.widget.UpdateAppItemView;

import java.util.List;

public class UpdateAppListFragment extends ListFragment implements AppManager.OnAppChangedListener,AdapterView.OnItemClickListener,View.OnClickListener{
	
	private Button mBtnUpdateAll;
	private AppAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_update_list, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new AppAdapter(getActivity());
		refreshApps();
		setListAdapter(mAdapter);
		// The empty-state text and the update-all button are looked up in the activity's view
		// tree, not in the fragment's.
		TextView tv = (TextView) getActivity().findViewById(R.id.empty_view);
		tv.setText("暂无可升级应用");
		getListView().setEmptyView(tv);
		mBtnUpdateAll = (Button) getActivity().findViewById(R.id.btn_update_all);
		mBtnUpdateAll.setOnClickListener(this);
		getListView().setOnItemClickListener(this);
	}
	
	public class AppAdapter extends ArrayAdapter<AppEntry>{
		public AppAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UpdateAppItemView appView;
			// The row layout's root must be an UpdateAppItemView for both casts to hold; recycled
			// rows are reused.
			if(convertView == null){
				appView = (UpdateAppItemView) View.inflate(getContext(), R.layout.layout_update_item, null);
			}else{
				appView = (UpdateAppItemView) convertView;
			}
			appView.setAppEntry(getItem(position),false);
			return appView;
		}
	}
	
	@Override
	public void onClick(View v) {
		// queue a download for every listed update, skipping zip packages
		for(int i = 0 ; i < mAdapter.getCount();i++){
			AppEntry entry = mAdapter.getItem(i);
			AppInfo info = AppUtil.entry2Info(entry);
			if(!Util.isZip(info.app_filename))
				DownloadManager.getInstance().addDownload(info,null);
		}
		// The rows are rebound after the downloads are queued, so each item redraws.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AppEntry entry = mAdapter.getItem(position);
		// The detail screen is opened by package name and marked as coming from the local list.
		if(entry != null){
			Intent intent = new Intent(getActivity(),AppDetailActivity.class);
			intent.putExtra(AppDetailActivity.KEY_FROM, AppDetailActivity.FROM_LOCAL);
			intent.putExtra(AppDetailActivity.KEY_PACKAGE_NAME, entry.getFilePackage());
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppManager.getInstance().addListener(this);
		refreshApps();
	}

	@Override
	public void onPause() {
		super.onPause();
		AppManager.getInstance().removeListener(this);
	}
	
	private void refreshApps(){
		// Clearing first keeps repeated refreshes from piling up duplicate rows.
		mAdapter.clear();
		List<AppEntry> entries = AppManager.getInstance().getEntries();
		for(AppEntry entry : entries){
			// Only entries whose new version code exceeds the installed one are kept: installed 5
			// with new 7 is listed, 7 with 7 is not.
			if(entry.getFileNewVCode() > entry.getFileVCode()){
				mAdapter.add(entry);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAppAdded(String pkgName) {
		refreshApps();
	}

	@Override
	public void onAppRemoved(String pkgName) {
		refreshApps();
	}

	@Override
	public void onAppUpdated(String pkgName) {
		refreshApps();
	}
	
}
