/*
 * Shows a paged list of apps for one category, subcategory and sort order, fetched by a SoftListDE
 * engine, and opens the detail screen for a tapped app. requestWithIntent starts a fresh engine at
 * page 1. The engine answers through loadDataSuccess or loadDataFailure, which switch the center
 * ViewAnimator between loading (0), list (1) and empty (2) and set the footer state. Scrolling to
 * the bottom and both retry buttons ask the same engine for the next page. onCreateView must run
 * before requestWithIntent.
 */
package com.caldevex.market.client.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.caldevex.market.client.R;
import com.caldevex.market.client.adapter.SoftListAdapter;
import com.caldevex.market.client.app.AppManager;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.entity.SubCategory;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.load.SoftListDE;
import com.caldevex.market.client.ui.AppDetailActivity;
import com.caldevex.market.client.util.Log;
import com.caldevex.market.client.util.Util;

import java.util.HashMap;

public class SoftListFragment extends Fragment implements DataEngine.LoadDataListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener,View.OnClickListener,AppManager.OnAppChangedListener{
	private static final String TAG = "SoftListFragment";
	public static final String INTENT_DATA_CATEGORY = "INTENT_DATA_CATEGORY";
	public static final String INTENT_DATA_SUBCATEGORY = "INTENT_DATA_SUBCATEGORY";
	public static final String INTENT_DATA_SORT = "INTENT_DATA_SORT";

	/**
	 * mll_footloading is the list footer: child 0 is set whenever a page is requested, child 1
	 * after a failed page (it holds the footer retry button), and child 2 once no pages remain.
	 */
	private ViewAnimator mViewAnimator,mll_footloading;
	private ListView mListView;
	private LinearLayout mLLLoading;
	private LinearLayout mLLRetry;
	private Button mBtnRetry,mBtnFooterRetry;
	private SoftListAdapter mListAdapter;
	private SoftListDE mSoftListDE;
	private String mCategory;
	private SubCategory mSubcategory;
	private String mSort;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_soft_list, null);
 
		mViewAnimator = (ViewAnimator) view.findViewById(R.id.va_center_area);
		mListView = (ListView) view.findViewById(R.id.lv_control);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		
		mLLLoading = (LinearLayout) view.findViewById(R.id.ll_loading_container);
		mLLRetry = (LinearLayout) view.findViewById(R.id.ll_retry);
		mBtnRetry = (Button) view.findViewById(R.id.btn_retry);
		mBtnRetry.setOnClickListener(this);
		
		mll_footloading = (ViewAnimator) inflater.inflate(R.layout.layout_list_footer, null);
		mBtnFooterRetry = (Button) mll_footloading.findViewById(R.id.btn_retry);
		mBtnFooterRetry.setOnClickListener(this);
		
		Log.i(TAG,"onCreateView");
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListAdapter = new SoftListAdapter(getActivity());
		Log.i(TAG,"onActivityCreated");
	}


	/**
	 * The previous engine's delegate is set to null before the engine is replaced, and the footer
	 * is reset to child 0. The subcategory extra must be present because its id is read directly.
	 * Each call starts at page "1" and puts the center area back on its loading child.
	 */
	public void requestWithIntent(Intent intent){
	    if(mSoftListDE != null){
            mSoftListDE.setDelegate(null);
        }
		if(mll_footloading != null){
            mll_footloading.setDisplayedChild(0);
        }
        mSoftListDE = new SoftListDE(this);
        mCategory = intent.getStringExtra(INTENT_DATA_CATEGORY);
        mSubcategory = (SubCategory) intent.getSerializableExtra(INTENT_DATA_SUBCATEGORY);
        mSort = intent.getStringExtra(INTENT_DATA_SORT);
        mViewAnimator.setDisplayedChild(0);
        HashMap<String, String> request = new HashMap<String, String>();
        request.put("category", mCategory);
        request.put("subcategory", mSubcategory.id);
        request.put("sort", mSort);
        request.put("pageno", "1");
        mSoftListDE.loadData(request);
	}
	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // On drag or fling the adapter's mBusy is raised. On idle it is cleared, and
        // notifyDataSetChanged makes the visible rows rebind with the flag off.
        switch (scrollState) {
		case SCROLL_STATE_IDLE:
			mListAdapter.mBusy = false;
			mListAdapter.notifyDataSetChanged();
			break;
		case SCROLL_STATE_FLING:
			mListAdapter.mBusy = true;
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			mListAdapter.mBusy = true;
			break;
		default:
			break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		// last item visible: fetch the next page
		if (firstVisibleItem + visibleItemCount == totalItemCount){
			Log.v("", "loading more page");
			// This fires on every scroll callback at the bottom, and also for an empty list (0 + 0
			// == 0), so loadNextPage's guard decides whether to request.
			loadNextPage();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer sits at position getCount(), so with 20 apps a tap at position 20 is outside
		// 0..19 and is ignored.
		if(position < mListAdapter.getCount()){
			AppInfo data = (AppInfo)mListAdapter.getItem(position);
			Intent intent = new Intent(getActivity(),AppDetailActivity.class);
			intent.putExtra(AppDetailActivity.KEY_APP_INFO, data);
			intent.putExtra(AppDetailActivity.KEY_FROM, AppDetailActivity.FROM_LIST);
			startActivity(intent);
		}
	}
	
	/**
	 * The repeated bottom-of-list callbacks only turn into a request when an engine exists, it is
	 * not already loading and it reports more pages.
	 */
	private void loadNextPage() {
		if (mSoftListDE != null && !mSoftListDE.isLoad()
				&& mSoftListDE.hasMorePage()) {
			Log.v("", "send request && more page");
			mSoftListDE.loadNextPage();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Both retry buttons continue with loadNextPage. The full-screen one first swaps the retry
		// panel back to the loading panel.
		if(v == mBtnRetry){
			mLLLoading.setVisibility(View.VISIBLE);
			mLLRetry.setVisibility(View.GONE);
			mSoftListDE.loadNextPage();
		}else if (v == mBtnFooterRetry) {
			mll_footloading.setDisplayedChild(0);
			mSoftListDE.loadNextPage();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the addListener call in onResume, so app-change events are only handled
		// while the fragment is resumed.
		AppManager.getInstance().removeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppManager.getInstance().addListener(this);
	}

	@Override
	public void loadDataSuccess(DataEngine engine) {
		setDataToList();
	}

	@Override
	public void loadDataFailure(DataEngine engine, int errorCode) {
		// A JSON format error shows the JSON error dialog. Other codes show the full-screen retry
		// if nothing has loaded yet, otherwise the footer retry.
		if(errorCode == DataEngine.ERROR_JSON_FORMAT){
			Util.showJsonErrorDlg(getActivity());
		}else if (mSoftListDE != null && mSoftListDE.mDataList.size() == 0) {
			mLLLoading.setVisibility(View.GONE);
			mLLRetry.setVisibility(View.VISIBLE);
		} else {
			mll_footloading.setDisplayedChild(1);
		}
	}
	
	/**
	 * The footer and adapter are attached once, guarded by the footer having no parent and the
	 * list having no footers. addFooterView comes before setAdapter.
	 */
	public void setDataToList() {
		if (mSoftListDE.mDataList.size() > 0) {
			mViewAnimator.setDisplayedChild(1);
			if (mll_footloading.getParent() == null && mListView.getFooterViewsCount() < 1) {
				mListView.addFooterView(mll_footloading);
				mListView.setFooterDividersEnabled(true);
				mListView.setAdapter(mListAdapter);
				Log.i(TAG,"getparent:" + mll_footloading.getParent() + " count:"+mListView.getFooterViewsCount());
			}
			if (!mSoftListDE.hasMorePage()) {
				mll_footloading.setDisplayedChild(2);
			}
			// With 20 or fewer rows the adapter is re-attached and invalidated, rebuilding the
			// list from the top. From 21 rows on (for example 40 after a second page), only
			// notifyDataSetChanged runs, so the scroll position is kept.
			if(mSoftListDE.mDataList.size() <= 20){
				mListAdapter.setData(mSoftListDE.mDataList);
				mListView.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetInvalidated();
			}else{
				mListAdapter.setData(mSoftListDE.mDataList);
				mListAdapter.notifyDataSetChanged();
			}
		} else if(mSoftListDE.mDataList.size() == 0){
			mViewAnimator.setDisplayedChild(2);
		}
	}

	/**
	 * mListAdapter is null until onActivityCreated, hence the check in each app-change handler.
	 */
	@Override
	public void onAppAdded(String pkgName) {
		if(mListAdapter != null){
			mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAppRemoved(String pkgName) {
		if(mListAdapter != null){
			mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAppUpdated(String pkgName) {
		if(mListAdapter != null){
			mListAdapter.notifyDataSetChanged();
		}
	}



}
