/*
 * Shows the installed-app entries kept by AppManager in a list and opens a detail screen for a
 * tapped row. The adapter is filled once in onActivityCreated and rebuilt from
 * AppManager.getEntries() on every resume and on each add, remove or update callback. Callbacks
 * are received only between onResume and onPause. On a removal the adapter is searched before it
 * is rebuilt, so the removed app's title is still available for the toast.
 */
package com.caldevex.market.client.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.caldevex.market.client.R;
import com.caldevex.market.client.app.AppEntry;
import com.caldevex.market.client.app.AppManager;
import com.caldevex.market.client.ui.AppDetailActivity;
import com.caldevex.market.client.widget.AppItemView;

import java.util.Collection;
import java.util.List;

/**
 * 已安装
 *
 */
public class InstalledAppListFragment extends ListFragment implements AppManager.OnAppChangedListener,AdapterView.OnItemClickListener {

	AppAdapter mAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.list_with_empty, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is created here, and onResume runs after onActivityCreated, so refreshApps
		// always finds mAdapter set.
		mAdapter = new AppAdapter(getActivity());
		List<AppEntry> entries = AppManager.getInstance().getEntries();
		Log.i("", "AppManager size:" + entries.size());
		// This uses the overridden addAll below, which adds the entries one by one and adds
		// nothing for a null list.
		mAdapter.addAll(entries);
		setListAdapter(mAdapter);
		
		getListView().setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AppEntry info = mAdapter.getItem(position);
		if(info!=null){
			Intent intent = new Intent(getActivity(),AppDetailActivity.class);
			// The local detail screen gets only the package name, not a full entry object.
			intent.putExtra(AppDetailActivity.KEY_FROM, AppDetailActivity.FROM_LOCAL);
			intent.putExtra(AppDetailActivity.KEY_PACKAGE_NAME, info.getFilePackage());
			startActivity(intent);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Changes made while the fragment was paused are picked up by the refresh that follows
		// registration.
		AppManager.getInstance().addListener(this);
		refreshApps();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AppManager.getInstance().removeListener(this);
	}
	
	private void refreshApps(){
		// The list is cleared before refilling so rows are not doubled; three entries refreshed
		// twice still show three rows.
		mAdapter.clear();
		List<AppEntry> entries = AppManager.getInstance().getEntries();
		mAdapter.addAll(entries);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAppAdded(String pkgName) {
		refreshApps();
	}

	@Override
	public void onAppRemoved(String pkgName) {
		// The lookup reads the rows that are still shown, before refreshApps replaces them; it
		// returns null if the package is not listed, and then no toast is shown.
		AppEntry info = mAdapter.getAppEntry(pkgName);
		if(info!=null){
			Toast.makeText(getActivity(), info.getTitle()+" 卸载成功",Toast.LENGTH_SHORT).show();
		}
		refreshApps();
	}

	@Override
	public void onAppUpdated(String pkgName) {
		refreshApps();
	}
	
	/**
     * 已安装应用列表适配器
     */
    public class AppAdapter extends ArrayAdapter<AppEntry> {
        public AppAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the base class's.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	// A recycled row is reused as is, and both branches take the same AppItemView child,
        	// which is rebound to the current position's entry.
        	AppItemView appView = null;
            if (convertView == null) {
            	convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_app_item, null);
            	appView = (AppItemView) convertView.findViewById(R.id.soft_item_view);
            } else {
            	appView = (AppItemView) convertView.findViewById(R.id.soft_item_view);
            }
            
            appView.setAppEntry(getItem(position));
            return convertView;
        }
        
        @Override
        public void addAll(Collection<? extends AppEntry> collection) {
        	if (collection != null) {
                for (AppEntry entry : collection) {
                	this.add(entry);
                }
            }
        }
        
        /**
         * This is a linear scan that returns the first entry whose package equals packageName, or
         * null when none matches.
         */
        public AppEntry getAppEntry(String packageName) {
        	for (int i = 0; i < this.getCount(); i++) {
        		AppEntry info = this.getItem(i);
        		if (info.getFilePackage().equals(packageName)) {
        			return info;
        		}
        	}
        	return null;
        }
    }
}
