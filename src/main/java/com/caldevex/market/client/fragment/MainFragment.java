/*
 * Home screen that shows one page of apps from a SearchDataEngine query under a header of four
 * category buttons. The query starts once in onCreate, and loadDataSuccess and each onResume copy
 * the engine's mDataList into the SoftListAdapter. The root view is inflated once and reused by
 * later onCreateView calls. Portrait and landscape headers are both inflated and kept, and
 * onConfigurationChanged swaps which one is attached. Scroll state drives the adapter's mBusy
 * flag, and AppManager callbacks received between onResume and onPause only redraw the rows.
 */
package com.caldevex.market.client.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.caldevex.market.client.R;
import com.caldevex.market.client.adapter.SoftListAdapter;
import com.caldevex.market.client.app.AppManager;
import com.caldevex.market.client.app.Categorys;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.load.SearchDataEngine;
import com.caldevex.market.client.ui.AllSoftActivity;
import com.caldevex.market.client.ui.AppDetailActivity;
import com.caldevex.market.client.ui.HotSoftActivity;
import com.caldevex.market.client.util.UMengUtil;

import java.util.HashMap;

/**
 * 首页
 * 
 * 
 */
public class MainFragment extends Fragment implements DataEngine.LoadDataListener,
		AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener,
		AppManager.OnAppChangedListener {

	/**
	 * The engine both runs the query and holds its results in mDataList, which setDataToList
	 * reads.
	 */
	private SearchDataEngine mNewDE;

	private SoftListAdapter mAdapter;
	private ListView mListView;

	private View mMainView;
	private View mHeadLand;
	private View mHead;
	private ImageView mAllApp;
	private ImageView mAllGame;
	private ImageView mAllSubject;
	private ImageView mNetGame;
	private ImageView mAllAppLand;
	private ImageView mAllGameLand;
	private ImageView mAllSubjectLand;
	private ImageView mNetGameLand;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter and engine live as long as the fragment rather than its view, so the query
		// runs once per fragment and not each time the view is rebuilt.
		mAdapter = new SoftListAdapter(getActivity());
		mNewDE = new SearchDataEngine(this);
		loadData();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A reused view must first leave its old parent, because Android refuses to add a view
		// that already has a parent to another container.
		if (mMainView != null) {
			// 复用已创建的视图，先从原父容器中移除
			ViewGroup vg = (ViewGroup) mMainView.getParent();
			if (vg != null) {
				vg.removeView(mMainView);
			}
		} else {
			mMainView = inflater.inflate(R.layout.fragment_main, null);

			// Both headers are inflated up front; only the one for the current orientation is
			// attached, and the other is kept for onConfigurationChanged.
			mHead = inflater.inflate(R.layout.layout_soft_head, null);
			mHeadLand = inflater.inflate(R.layout.layout_soft_head_land, null);

			mListView = (ListView) mMainView.findViewById(R.id.lv_soft);

			// If the orientation is neither landscape nor portrait, no header is attached.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mListView.addHeaderView(mHeadLand);
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mListView.addHeaderView(mHead);
			}

			// Both header sets get listeners, so the buttons work whichever header is attached,
			// and onClick matches either copy.
			mAllApp = (ImageView) mHead.findViewById(R.id.iv_all_app);
			mAllApp.setOnClickListener(this);
			mAllGame = (ImageView) mHead.findViewById(R.id.iv_all_game);
			mAllGame.setOnClickListener(this);
			mAllSubject = (ImageView) mHead.findViewById(R.id.iv_all_subject);
			mAllSubject.setOnClickListener(this);
			mNetGame = (ImageView) mHead.findViewById(R.id.iv_net_game);
			mNetGame.setOnClickListener(this);

			mAllAppLand = (ImageView) mHeadLand.findViewById(R.id.iv_all_app);
			mAllAppLand.setOnClickListener(this);
			mAllGameLand = (ImageView) mHeadLand.findViewById(R.id.iv_all_game);
			mAllGameLand.setOnClickListener(this);
			mAllSubjectLand = (ImageView) mHeadLand
					.findViewById(R.id.iv_all_subject);
			mAllSubjectLand.setOnClickListener(this);
			mNetGameLand = (ImageView) mHeadLand.findViewById(R.id.iv_net_game);
			mNetGameLand.setOnClickListener(this);

			mListView.setOnScrollListener(this);
			mListView.setOnItemClickListener(this);

			// The adapter is set after the header is added, the same order that
			// onConfigurationChanged keeps.
			mListView.setAdapter(mAdapter);
		}

		return mMainView;
	}

	@Override
	public void loadDataSuccess(DataEngine de) {
		setDataToList();
	}

	/**
	 * A failed load is ignored, and the list keeps whatever mDataList already holds.
	 */
	@Override
	public void loadDataFailure(DataEngine de, int err) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the rows on return, so app states that changed meanwhile are shown.
		setDataToList();
		AppManager.getInstance().addListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AppManager.getInstance().removeListener(this);
	}

	public void setDataToList() {
		// The adapter is given the engine's list; before the first success this is whatever the
		// engine starts with.
		mAdapter.setData(mNewDE.mDataList);
		mAdapter.notifyDataSetChanged();
	}

	private void loadData() {
		// The query has an empty key and asks for page 1 with 100 items, so at most one page of
		// 100 apps is shown.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", "");
		params.put("pageno", String.valueOf(1));
		params.put("pagesize", String.valueOf(100));
		mNewDE.loadData(params);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// mBusy is true while the user drags or flings and false once scrolling stops, and then
		// the rows are redrawn.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mAdapter.mBusy = false;
			mAdapter.notifyDataSetChanged();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mAdapter.mBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mAdapter.mBusy = true;
			break;
		default:
			break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by reference. Each portrait/landscape pair leads to the same screen:
		// three open AllSoftActivity with a category, and the fourth opens HotSoftActivity with no
		// extra.
		if (v == mAllGame || v == mAllGameLand) {
			Intent intent = new Intent(getActivity(), AllSoftActivity.class);
			intent.putExtra(AllSoftActivity.INTENT_DATA, Categorys.CATEGORY_GAME);
			getActivity().startActivity(intent);
			UMengUtil.click("首页－游戏");
		} else if (v == mAllApp || v == mAllAppLand) {
			Intent intent = new Intent(getActivity(), AllSoftActivity.class);
			intent.putExtra(AllSoftActivity.INTENT_DATA, Categorys.CATEGORY_APP);
			getActivity().startActivity(intent);
			UMengUtil.click("首页－应用");
		} else if (v == mNetGame || v == mNetGameLand) {
			Intent intent = new Intent(getActivity(), AllSoftActivity.class);
			intent.putExtra(AllSoftActivity.INTENT_DATA, Categorys.CATEGORY_P2PGAME);
			getActivity().startActivity(intent);
			UMengUtil.click("首页－网游");
		} else if (v == mAllSubject || v == mAllSubjectLand) {
			Intent intent = new Intent(getActivity(), HotSoftActivity.class);
			getActivity().startActivity(intent);
			UMengUtil.click("首页－排行榜");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// parent.getAdapter() is the list's header-aware wrapper, so position counts the header
		// row; using mAdapter.getItem(position) here would be off by one.
		AppInfo info = (AppInfo) parent.getAdapter().getItem(position);
		// the header row around the four buttons has no app
		if (info == null) {
			return;
		}
		Intent intent = new Intent(getActivity(), AppDetailActivity.class);
		// The list screen is given the whole AppInfo, not just a package name.
		intent.putExtra(AppDetailActivity.KEY_APP_INFO, info);
		intent.putExtra(AppDetailActivity.KEY_FROM, AppDetailActivity.FROM_LIST);
		startActivity(intent);
	}

	@Override
	public void onAppAdded(String pkgName) {
		// The data is unchanged; notifying only makes the rows redraw so they show the new install
		// state.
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

	/**
	 * The new header is added while the adapter is detached, keeping header-before-adapter order.
	 * The rows are kept.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any orientation other than landscape is treated as portrait here, unlike in
		// onCreateView.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Removing a header that is not attached just returns false, so removing the other
			// orientation's header is harmless.
			mListView.removeHeaderView(mHead);
			mListView.setAdapter(null);
			mListView.addHeaderView(mHeadLand);
			mListView.setAdapter(mAdapter);
		} else {
			mListView.removeHeaderView(mHeadLand);
			mListView.setAdapter(null);
			mListView.addHeaderView(mHead);
			mListView.setAdapter(mAdapter);
		}
	}
}
