/*
 * Shows one paged list of apps for a category and sort order, loaded through HotSoftDE, and opens
 * an app's detail screen on tap. setIntent must run before onResume, because onResume starts the
 * first-page request with the stored values. That request happens only once per fragment, since
 * the engine is created only when absent. On success, setDataToList switches the centre
 * ViewAnimator to the list or the empty child. On failure, the retry pane or the footer's retry
 * child is shown instead. Scrolling to the end asks the engine for the next page.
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
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.load.HotSoftDE;
import com.caldevex.market.client.ui.AppDetailActivity;
import com.caldevex.market.client.util.Log;
import com.caldevex.market.client.util.Util;

import java.util.HashMap;

public class HotFragment extends Fragment implements DataEngine.LoadDataListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {
	private static final String TAG = "HotFragment";
	public static final String INTENT_DATA_CATEGORY = "INTENT_DATA_CATEGORY";
	public static final String INTENT_DATA_SORT = "INTENT_DATA_SORT";
	private HotSoftDE mHotSoftDE;
	private SoftListAdapter mListAdapter;
	private ListView mListView;
	private ViewAnimator mViewAnimator;
	private LinearLayout mLLLoading;
	private LinearLayout mLLRetry;
	private Button mBtnRetry;
	/**
	 * Footer row whose children are 0 loading, 1 retry and 2 the no-more-pages state. It is
	 * inflated without a parent and added to the list only once data arrives.
	 */
	private ViewAnimator mll_footloading;
	private Button mBtnFooterRetry;
	private String mCategory;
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

		mll_footloading = (ViewAnimator)inflater.inflate(R.layout.layout_list_footer,null);
		mBtnFooterRetry = (Button) mll_footloading.findViewById(R.id.btn_retry);
		mBtnFooterRetry.setOnClickListener(this);
		
		Log.i(TAG, "onCreateView");
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is created here but attached to the ListView only in setDataToList, after
		// the footer is added.
		mListAdapter = new SoftListAdapter(getActivity());
		Log.i(TAG, "onActivityCreated");
	}
	
	public void setIntent(Intent intent){
		mCategory = intent.getStringExtra(INTENT_DATA_CATEGORY);
		mSort = intent.getStringExtra(INTENT_DATA_SORT);
	}
	
	private void requestWithIntent(){
		// A non-null engine means page 1 was already requested, so resuming again does not reload
		// or reset the list.
		if(mHotSoftDE==null){
			if(mll_footloading!=null)
				mll_footloading.setDisplayedChild(0);
			mHotSoftDE = new HotSoftDE(this);
			mViewAnimator.setDisplayedChild(0);
			HashMap<String, String> request = new HashMap<String, String>();
			request.put("category", mCategory);
			request.put("sort", mSort);
			request.put("pageno", "1");
			mHotSoftDE.loadData(request);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// The adapter's mBusy flag is set during touch scrolls and flings and cleared when
		// scrolling stops, with a redraw so the visible rows are bound again with the flag
		// cleared.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mListAdapter.mBusy = false;
			mListAdapter.notifyDataSetChanged();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mListAdapter.mBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mListAdapter.mBusy = true;
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True whenever the last row, footer included, is visible. It also holds for an empty
		// list (0 + 0 == 0), so loadNextPage does the guarding.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			Log.v("", "loading more page");
			loadNextPage();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer row's position equals getCount(), so a footer click is skipped here.
		if(position<mListAdapter.getCount()){
			AppInfo data =  (AppInfo)mListAdapter.getItem(position);
			Intent intent = new Intent(getActivity(), AppDetailActivity.class);
			intent.putExtra(AppDetailActivity.KEY_APP_INFO, data);
			intent.putExtra(AppDetailActivity.KEY_FROM, AppDetailActivity.FROM_LIST);
			startActivity(intent);
		}
	}

	private void loadNextPage() {
		// Skips the request when no engine exists yet, a load is already running, or the last page
		// has been reached.
		if (mHotSoftDE!=null&&!mHotSoftDE.isLoad() && mHotSoftDE.hasMorePage()) {
			Log.v("", "send request && more page");
			mHotSoftDE.loadNextPage();
		}
	}

	@Override
	public void onClick(View v) {
		// Both retry buttons call the engine directly, so they rely on mHotSoftDE existing, which
		// holds once a load has failed.
		if (v == mBtnRetry) {
			mLLLoading.setVisibility(View.VISIBLE);
			mLLRetry.setVisibility(View.GONE);
			mHotSoftDE.loadNextPage();
		}else if(v==mBtnFooterRetry){
			mll_footloading.setDisplayedChild(0);
			mHotSoftDE.loadNextPage();
		}
	}

	@Override
	public void onPause(){
		super.onPause();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		requestWithIntent();
	}

	@Override
	public void loadDataSuccess(DataEngine engine) {
		setDataToList();
	}

	@Override
	public void loadDataFailure(DataEngine engine, int errorCode) {
		// A JSON format error only shows the JSON error dialog and leaves the loading views as
		// they are.
		if(errorCode == DataEngine.ERROR_JSON_FORMAT){
			Util.showJsonErrorDlg(getActivity());
		}
		else if (mHotSoftDE!=null&&mHotSoftDE.mDataList.size() == 0) {
			mLLLoading.setVisibility(View.GONE);
			mLLRetry.setVisibility(View.VISIBLE);
		} else {
			mll_footloading.setDisplayedChild(1);
		}
	}

	public void setDataToList() {
		if (mHotSoftDE.mDataList.size() > 0) {
			mViewAnimator.setDisplayedChild(1);
			if (mHotSoftDE.hasMorePage()) {
				// The footer is added at most once. setAdapter is called again after addFooterView
				// so the ListView wraps the adapter together with the footer.
				if (mll_footloading.getParent() == null && mListView.getFooterViewsCount()<1) {
					mListView.addFooterView(mll_footloading);
					mListView.setFooterDividersEnabled(true);
					mListView.setAdapter(mListAdapter);
					Log.i(TAG, "getparent:"+mll_footloading.getParent()+" count:"+mListView.getFooterViewsCount());					
				}
			} else {
				// When the engine reports no more pages, the footer switches to child 2. If the
				// first page was also the last, the footer was never added and this has no visible
				// effect.
				mll_footloading.setDisplayedChild(2);
			}
			if (mListView.getAdapter() == null) {
				mListView.setAdapter(mListAdapter);
			}
			mListAdapter.setData(mHotSoftDE.mDataList);
			mListAdapter.notifyDataSetChanged();
		} else if (mHotSoftDE.mDataList.size() == 0) {
			// An empty result shows the centre animator's child 2.
			mViewAnimator.setDisplayedChild(2);
		}
	}
}
