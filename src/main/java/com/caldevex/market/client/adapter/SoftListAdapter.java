/*
 * List adapter that binds a shared AppInfo list to recycled SoftItemView rows. Callers set the
 * data and the busy flag, then ask the list to redraw.
 */
package com.caldevex.market.client.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.widget.SoftItemView;

import java.util.ArrayList;

/**
 * Adapter over a list of AppInfo rows, each shown by a SoftItemView. While mBusy is true the rows
 * skip loading their icons.
 */
public class SoftListAdapter extends BaseAdapter {

	private ArrayList<AppInfo> mData;

	private Context mContext;
	public boolean mBusy = false;

	public SoftListAdapter(Context ctx) {
		mContext = ctx;
	}

	@Override
	public int getCount() {
		// A list not yet set counts as empty, so the view shows no rows before setData.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when the data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused as they come; the cast holds because this adapter only ever
		// creates SoftItemView rows.
		SoftItemView itemView = (SoftItemView) convertView;
		if (itemView == null) {
			itemView = new SoftItemView(mContext);
		}
		itemView.setAppInfo(mData.get(position), mBusy);
		return itemView;
	}

	/**
	 * Keeps the given list by reference; later changes to it show only when the list is redrawn.
	 */
	public void setData(ArrayList<AppInfo> datas) {
		this.mData = datas;
	}
}
