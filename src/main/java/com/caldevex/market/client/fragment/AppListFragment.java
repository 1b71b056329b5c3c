/*
 * Shows the app entries held by the AppManager singleton in a list, one AppItemView per row. The
 * adapter is filled once when the activity is created and rebuilt from AppManager on every resume,
 * so the list picks up entries that changed while the fragment was paused.
 */
package com.caldevex.market.client.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.caldevex.market.client.R;
import com.caldevex.market.client.app.AppEntry;
import com.caldevex.market.client.app.AppManager;
import com.caldevex.market.client.widget.AppItemView;

import java.util.Collection;
import java.util.List;

/**
 * 应用列表
 */
public class AppListFragment extends ListFragment{
	AppAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_with_empty, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new AppAdapter(getActivity());
		List<AppEntry> entries = AppManager.getInstance().getEntries();
		Log.i("","AppManager size:"+entries.size());
		mAdapter.addAll(entries);
		setListAdapter(mAdapter);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Clearing first stops the refill from appending a second copy of the entries already
		// added in onActivityCreated.
		mAdapter.clear();
		List<AppEntry> entries = AppManager.getInstance().getEntries();
		mAdapter.addAll(entries);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	public class AppAdapter extends ArrayAdapter<AppEntry>  {
		public AppAdapter(Context context) {
			super(context, 0);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			AppItemView appView = null;
			// A recycled row already holds the inflated layout, so only the inner AppItemView is
			// looked up and rebound to the entry at this position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_app_item, null);
				appView = (AppItemView) convertView.findViewById(R.id.soft_item_view);
			} else {
				appView = (AppItemView) convertView.findViewById(R.id.soft_item_view);
			}
			appView.setAppEntry(getItem(position));

			return convertView;
		}

		/**
		 * Adds items one at a time; a null collection leaves the adapter unchanged.
		 */
		public void addAll(Collection<? extends AppEntry> collection) {
			if (collection != null) {
				for (AppEntry item : collection) {
					add(item);
				}
			}
		}

	}

}
