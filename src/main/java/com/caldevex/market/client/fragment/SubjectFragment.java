/*
 * Shows the list of subjects, loaded by a SubjectDE engine that starts in onCreate, and opens
 * SubjectListActivity for a tapped subject. The view tree is inflated once and kept in mMainView,
 * so later onCreateView calls hand back the same tree. setDataToList applies results only while
 * the fragment is resumed, and onResume calls it again so data that arrived earlier is shown then.
 * The footer, adapter and scroll listener are attached on the first non-empty result, so paging by
 * scroll only starts after data is shown.
 */
package com.caldevex.market.client.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.caldevex.market.client.R;
import com.caldevex.market.client.adapter.CategoryAdapter;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.load.SubjectDE;
import com.caldevex.market.client.ui.SubjectListActivity;
import com.caldevex.market.client.util.Log;
import com.caldevex.market.client.util.UMengUtil;
import com.caldevex.market.client.util.Util;

public class SubjectFragment extends ListFragment implements View.OnClickListener,DataEngine.LoadDataListener,AbsListView.OnScrollListener {
	private ViewAnimator mViewAnimator,mll_footloading;
	private LinearLayout mLLLoading;
	private LinearLayout mLLRetry;
	private Button mBtnRetry,mBtnFooterRetry;
	private SubjectDE mSubjectDE;
	private CategoryAdapter mCategoryAdapter;
	private View mMainView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSubjectDE = new SubjectDE(this);
		// Loading begins before any view exists, so a failure can arrive while mMainView is still
		// null, a case loadDataFailure handles.
		mSubjectDE.loadData(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// reuse the view built earlier, detached from its old parent if the fragment manager left
		// it one
		if(mMainView != null){
			ViewGroup vg = (ViewGroup) mMainView.getParent();
			if (vg != null) {
				vg.removeView(mMainView);
			}
			return mMainView;
		}
		mMainView = inflater.inflate(R.layout.activity_subject, null);

		mViewAnimator = (ViewAnimator) mMainView.findViewById(R.id.va_center_area);
		mLLLoading = (LinearLayout) mMainView.findViewById(R.id.ll_loading_container);
		mLLRetry = (LinearLayout) mMainView.findViewById(R.id.ll_retry);
		mBtnRetry = (Button) mMainView.findViewById(R.id.btn_retry);
		mBtnRetry.setOnClickListener(this);
		
		mll_footloading = (ViewAnimator) inflater.inflate(R.layout.layout_list_footer, null);
		mBtnFooterRetry = (Button) mll_footloading.findViewById(R.id.btn_retry);
		mBtnFooterRetry.setOnClickListener(this);
		
		mCategoryAdapter = new CategoryAdapter(getActivity());
		return mMainView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position,long id) {
		super.onListItemClick(l, v, position, id);
		// Positions at or past getCount() belong to the footer and are ignored. The subject id is
		// the tag of the row's text view and the name is its text.
		if(position < mCategoryAdapter.getCount()){
			TextView text = (TextView)v.findViewById(R.id.l_text_categroy);
			final String subSubjectID = (String)text.getTag();
			final String subSubjectName = text.getText().toString();
			startSubject(subSubjectID, subSubjectName);
			Log.v("", "Tag is:" + subSubjectID);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == mBtnRetry){
			mLLLoading.setVisibility(View.VISIBLE);
			mLLRetry.setVisibility(View.GONE);
			mSubjectDE.loadNextPage();
		}else if (v == mBtnFooterRetry) {
			mll_footloading.setDisplayedChild(0);
			mSubjectDE.loadNextPage();
		}
	}
	
	private void startSubject(String subSubjectID, String subSubjectName) {
		Intent intent = new Intent(getActivity(),SubjectListActivity.class);
		intent.putExtra("id", subSubjectID);
		intent.putExtra("title", subSubjectName);
		// Opens the subject screen with "id" and "title" extras under request code 100, then
		// records a click event through UMengUtil named after the subject.
		startActivityForResult(intent, 100);
		UMengUtil.click("进入专题：" + subSubjectName);
	}

	@Override
	public void loadDataFailure(DataEngine engine, int errCode) {
		// Same rule as elsewhere: a JSON format error shows the JSON dialog, no data shows the
		// full-screen retry, and partial data shows the footer retry.
		if(errCode == DataEngine.ERROR_JSON_FORMAT){
			Util.showJsonErrorDlg(getActivity());
		}else if (mMainView == null) {
			// The load from onCreate failed before the views were built; onResume then shows the
			// empty page.
		}else if (mSubjectDE != null && mSubjectDE.mDataList.size() == 0) {
			mLLLoading.setVisibility(View.GONE);
			mLLRetry.setVisibility(View.VISIBLE);
		} else {
			mll_footloading.setDisplayedChild(1);
		}
	}

	@Override
	public void loadDataSuccess(DataEngine engine) {
		setDataToList();
	}
	
	public void setDataToList() {
		// When not resumed nothing happens here; the next onResume repeats the call and shows the
		// data.
		if(isResumed()){
			if (mSubjectDE.mDataList != null && mSubjectDE.mDataList.size() > 0) {
				mViewAnimator.setDisplayedChild(1);
				// First non-empty result: the footer goes in before the adapter, and only now is
				// the scroll listener registered.
				if (mll_footloading.getParent() == null
						&& getListView().getFooterViewsCount() < 1) {
					getListView().addFooterView(mll_footloading);
					getListView().setFooterDividersEnabled(true);
					getListView().setAdapter(mCategoryAdapter);
					getListView().setOnScrollListener(this);
					Log.i("",
							"getparent:" + mll_footloading.getParent() + " count:" + getListView().getFooterViewsCount());
				}
				if (!mSubjectDE.hasMorePage()) {
					mll_footloading.setDisplayedChild(2);
				}
				mCategoryAdapter.setData(mSubjectDE.mDataList);
				mCategoryAdapter.notifyDataSetChanged();
			} else if (mSubjectDE.mDataList.size() == 0) {
				mViewAnimator.setDisplayedChild(2);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Busy flag as in the app list: raised on drag or fling, cleared on idle, with a refresh
		// so the visible rows rebind.
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			mCategoryAdapter.mBusy = false;
			mCategoryAdapter.notifyDataSetChanged();
			break;
		case SCROLL_STATE_FLING:
			mCategoryAdapter.mBusy = true;
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			mCategoryAdapter.mBusy = true;
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// last item visible: fetch the next page
		if (firstVisibleItem + visibleItemCount == totalItemCount)
		{
			Log.v("", "loading more page");
			loadNextPage();
		}
	}
	
	/**
	 * A page is requested only when the engine is not already loading and more pages remain, so
	 * repeated bottom-of-list callbacks send one request.
	 */
	private void loadNextPage() {
		if (mSubjectDE != null && !mSubjectDE.isLoad()
				&& mSubjectDE.hasMorePage()) {
			Log.v("", "send request && more page");
			mSubjectDE.loadNextPage();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setDataToList();
	}
}
