/*
 * Binds a list of SubjectDE.SubjectInfo entries to rows that show "name(amount)" above a
 * description. It uses a view holder, so recycled rows skip the findViewById lookups. Rows appear
 * once data is passed in through setData.
 */
package com.caldevex.market.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldevex.market.client.R;
import com.caldevex.market.client.load.SubjectDE;

import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {

	public ArrayList<SubjectDE.SubjectInfo> mData;

	private LayoutInflater mInflater;
	public Boolean mBusy;
	
	public CategoryAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		// Null data counts as an empty list, so the ListView asks for no rows before setData has
		// been called.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position index itself, not the SubjectInfo at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder is built only when a row is first inflated and is stored as the view's tag,
		// so a recycled row gets its TextViews back from getTag.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.layout_list_item_category, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView
					.findViewById(R.id.l_text_categroy);
			holder.textDetail = (TextView) convertView
					.findViewById(R.id.l_text_detail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SubjectDE.SubjectInfo si = mData.get(position);
		// For example, name "Games" with amount 12 shows as "Games(12)".
		holder.text.setText(si.name + "(" + si.amount + ")");
		holder.textDetail.setText(si.description);
		// The subject id is kept on the title TextView's tag, so code holding that view can read
		// which subject the row stands for.
		holder.text.setTag(si.id);
		return convertView;
	}

	static class ViewHolder {
		TextView text;
		TextView textDetail;
	}

	/**
	 * Stores the list reference as given; the list only redraws after notifyDataSetChanged is
	 * called on this adapter.
	 */
	public void setData(ArrayList<SubjectDE.SubjectInfo> datas) {
		this.mData = datas;
	}

}
