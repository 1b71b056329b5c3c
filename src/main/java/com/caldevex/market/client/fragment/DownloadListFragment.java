/*
 * Lists the downloads held by DownloadManager, opens an app's detail screen on tap, and offers a
 * long-press menu to delete a download. The rows are rebuilt from DownloadManager on every resume
 * and after each delete. App add, remove and update events from AppManager only redraw the
 * existing rows. The fragment listens to AppManager only between onResume and onPause.
 */
package com.caldevex.market.client.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caldevex.market.client.R;
import com.caldevex.market.client.app.AppManager;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.DownloadUtil;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.download.tasker.Downloader;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.ui.AppDetailActivity;
import com.caldevex.market.client.util.Util;
import com.caldevex.market.client.widget.DownloadAppItemView;

import java.util.Collection;
import java.util.List;

/**
 * 下载列表
 */
public class DownloadListFragment extends ListFragment implements AppManager.OnAppChangedListener,AdapterView.OnItemClickListener{
	DownloadAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_with_empty, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 
		List<Download> downloads = DownloadManager.getInstance().getDownloads();
		mAdapter = new DownloadAdapter(getActivity());
		mAdapter.addAll(downloads);
		setListAdapter(mAdapter);
		// The empty view is looked up in the activity's view tree, which contains this fragment's
		// inflated layout by the time onActivityCreated runs; its text is replaced with the
		// no-downloads message.
		TextView tv = (TextView)getActivity().findViewById(R.id.empty_view);
		tv.setText("暂无下载内容");
		getListView().setEmptyView(tv);
		getListView().setOnItemClickListener(this);
		// Long-pressing a row opens the menu built in onCreateContextMenu, whose single entry has
		// id 1001.
		registerForContextMenu(getListView());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("提示");
		menu.add(0, 1001, 0, "删除该下载");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any other menu item falls through and is still reported as handled, because true is
		// returned.
		if (item.getItemId() == 1001) {  
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Download download = mAdapter.getItem(menuInfo.position);
			// failed or finished: also remove the stored download record
			if(download.getStatus()==Downloader.STATUS_FAILED||download.getStatus()==Downloader.STATUS_FINISHED){
				DownloadUtil.delete(getActivity().getApplicationContext(), download);
				Util.deleteFile(download.getFilePath());
				DownloadManager.getInstance().cancelDownload(download.getAppId(), download.getUrl());
			}else{
				DownloadManager.getInstance().cancelDownload(download.getAppId(), download.getUrl());
				Util.deleteFile(download.getFilePath());
			}
			// Rebuilds the rows from DownloadManager so the deleted entry disappears.
			updateUI();
		}
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Download download = mAdapter.getItem(position);
		// Only app_id is set on the AppInfo passed to the detail screen; every other field stays
		// null.
		AppInfo appInfo = new AppInfo();
		appInfo.app_id = String.valueOf(download.getAppId());
		Intent intent = new Intent(getActivity(), AppDetailActivity.class);
		intent.putExtra(AppDetailActivity.KEY_APP_INFO, appInfo);
		intent.putExtra(AppDetailActivity.KEY_FROM, AppDetailActivity.FROM_LIST);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and removing in onPause keeps AppManager from calling into a paused
		// fragment.
		AppManager.getInstance().addListener(this);
		updateUI();
	}
	
	private void updateUI(){
		mAdapter.clear();
		List<Download> downloads = DownloadManager.getInstance().getDownloads();
		mAdapter.addAll(downloads);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AppManager.getInstance().removeListener(this);
	}
	
	@Override
	public void onAppAdded(String pkgName) {
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAppRemoved(String pkgName) {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAppUpdated(String pkgName) {
		mAdapter.notifyDataSetChanged();
	}
	
	public class DownloadAdapter extends ArrayAdapter<Download>  {
		public DownloadAdapter(Context context) {
			super(context, 0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadAppItemView downView = null;
			if (convertView == null) {
				// A recycled row already holds the inflated layout, so only the inner
				// DownloadAppItemView is looked up and rebound.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_download_app_item, null);
				downView = (DownloadAppItemView) convertView.findViewById(R.id.soft_item_view);
			} else {
				downView = (DownloadAppItemView) convertView.findViewById(R.id.soft_item_view);
			}
			downView.setDownload(getItem(position),false);
			return convertView;
		}

		/**
		 * A null collection is ignored; otherwise items are appended in iteration order.
		 */
		public void addAll(Collection<? extends Download> collection) {
			if (collection != null) {
				for (Download item : collection) {
					add(item);
				}
			}
		}

	}

}
