/*
 * Lists the subcategories of the category whose id is in mID and reports selections to the host
 * activity. On activity creation it asks SubCategoryDE for that id. A successful non-empty load is
 * saved into the Categorys cache, and the list is filled from that cache. Each resume refills from
 * the cache and, the first time the cache has entries, selects the first one as the default. mID
 * has to be set before onActivityCreated runs, because the request and every cache lookup use it.
 */
package com.caldevex.market.client.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevex.market.client.R;
import com.caldevex.market.client.app.Categorys;
import com.caldevex.market.client.entity.SubCategory;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.load.SubCategoryDE;
import com.caldevex.market.client.util.UMengUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * 子分类
 */
public class CategoryFragment extends  ListFragment implements DataEngine.LoadDataListener {
	private SubCategoryAdapter mAdapter;
	private OnSubCategorySelectedListener mCallback;
	private SubCategoryDE   mSubCategoryDE;
	public String mID;
	/**
	 * Stays true until the first default selection, so the first subcategory is auto-selected at
	 * most once per fragment instance.
	 */
	private Boolean isShowDefault = true;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 
		mAdapter = new SubCategoryAdapter(getActivity());
		setListAdapter(mAdapter);
		mSubCategoryDE = new SubCategoryDE(this);
		HashMap<String, String> request = new HashMap<String, String>();
		request.put("id", mID);
		mSubCategoryDE.loadData(request);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_with_empty, null);
	}
	
	 public interface OnSubCategorySelectedListener {
		 public void onSubCategorySelected(SubCategory cate,Boolean isDefault); 
	 }
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	        // The host activity must implement OnSubCategorySelectedListener; any other host fails
	        // here with a ClassCastException naming the activity.
	        mCallback = (OnSubCategorySelectedListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnSubCategorySelectedListener");
	    }
	}

	@Override
	public void loadDataSuccess(DataEngine engine) {
		// A null or empty result leaves both the cache and the list untouched.
		if(mSubCategoryDE.mCategorys!=null&&mSubCategoryDE.mCategorys.size()>0){
			Categorys.shareInstance().saveAppCategory(mSubCategoryDE.mCategorys, mID);
			setDataToList(Categorys.shareInstance().getCategorysById(mID));
		}
	}

	
	public class SubCategoryAdapter extends ArrayAdapter<SubCategory>  {
		public SubCategoryAdapter(Context context) {
			super(context, 0);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_category, null);
			} 
			TextView tvSubCategory = (TextView) convertView.findViewById(R.id.tv_categroy);
			SubCategory cate = getItem(position);
			tvSubCategory.setText(cate.name);
			return convertView;
		}

		public void addAll(Collection<? extends SubCategory> collection) {
			if (collection != null) {
				for (SubCategory item : collection) {
					add(item);
				}
			}
		}

	}

	@Override
	public void loadDataFailure(DataEngine engine, int errorCode) {
	}

	public void setDataToList(ArrayList<SubCategory> data){
		// The adapter is filled only while it is empty. With 3 rows already shown, a new list of 5
		// is ignored and only a redraw happens.
		if(data!=null&&mAdapter.getCount()<=0){
			mAdapter.clear();
			mAdapter.addAll(data);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		setDataToList(Categorys.shareInstance().getCategorysById(mID));
		
		ArrayList<SubCategory> cates = Categorys.shareInstance().getCategorysById(mID);
		// The default selection is made only here, so categories that arrive later through
		// loadDataSuccess are listed but not selected until the next resume.
		if(cates!=null&&cates.size()>0){
			if(isShowDefault){
				isShowDefault = false;
				mCallback.onSubCategorySelected(cates.get(0),true);
			}
		}
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        SubCategory cate =  mAdapter.getItem(position);
        // A tap reports the row with isDefault false, then logs a click event that carries the
        // category name.
        mCallback.onSubCategorySelected(cate,false);
        UMengUtil.click("选择分类："+cate.name);
    }
}
