/*
 * Shows the results of a keyword search in a paged list. A search intent, from onCreate or
 * onNewIntent, goes through handleIntent, which saves the query as a recent suggestion, reports it
 * to UMeng analytics and starts page 1 on a fresh SearchDataEngine. The engine answers through
 * loadDataSuccess or loadDataFailure. setDataToList then switches the centre ViewAnimator and the
 * reusable footer to match the engine's mDataList and hasMorePage. Scrolling to the last row or
 * tapping either retry button asks the engine for the next page, and tapping a result opens
 * AppDetailActivity.
 */
package com.caldevex.market.client.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.caldevex.market.client.R;
import com.caldevex.market.client.adapter.SoftListAdapter;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.load.SearchDataEngine;
import com.caldevex.market.client.util.SearchSuggestionProvider;
import com.caldevex.market.client.util.Log;
import com.caldevex.market.client.util.UMengUtil;
import com.caldevex.market.client.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Soft/Game搜索结果
 */
public class SearchResultActivity extends SherlockActivity implements ListView.OnItemClickListener, 
													AbsListView.OnScrollListener,View.OnClickListener,DataEngine.LoadDataListener {
	private ListView mListView;
	private SoftListAdapter mListAdapter;
	private LinearLayout mLLLoading;
	private LinearLayout mLLRetry;
	private Button mBtnRetry;
	private ViewAnimator mViewAnimator;
	private Button mBtnFooterRetry;
	/**
	 * Inflated once and reused across searches; its children are switched by index: 0 while
	 * loading, 1 after a later page fails, 2 once hasMorePage is false.
	 */
	private ViewAnimator mll_footloading; // FootView的布局容器
	private String mKeyWords;
	/**
	 * Replaced on every search intent; the load callbacks read this field and ignore the
	 * DataEngine they are passed.
	 */
	private SearchDataEngine mSearchDataEngine;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_soft_list);
		
	    initModel();
	    initComponent();
		
		Intent intent = getIntent();
		// handleIntent runs after initModel and initComponent because it uses the data engine, the
		// footer and mViewAnimator.
		handleIntent(intent);
		
		// 给ActionBar设置一个返回上层功能的按钮
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void initComponent() {
		mViewAnimator=(ViewAnimator)findViewById(R.id.va_center_area);
		mListView=(ListView)findViewById(R.id.lv_control);
		mListAdapter=new SoftListAdapter(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		
		mLLLoading=(LinearLayout)findViewById(R.id.ll_loading_container);
		mLLRetry = (LinearLayout) findViewById(R.id.ll_retry);
		mBtnRetry = (Button)findViewById(R.id.btn_retry);
		mBtnRetry.setOnClickListener(this);
    	
    	LayoutInflater inflater = (LayoutInflater) this
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated with no parent so it can be attached later with addFooterView; setDataToList
    	// tests getParent()==null to tell whether that has happened.
    	mll_footloading = (ViewAnimator)inflater.inflate(R.layout.layout_list_footer, null);
    	mBtnFooterRetry = (Button)mll_footloading.findViewById(R.id.btn_retry);
    	mBtnFooterRetry.setOnClickListener(this);
	
	}
	
	private void initModel(){
		mSearchDataEngine=new SearchDataEngine(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this search and not the intent that started
		// the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {

		// 判断Intent是不是有搜索动作
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// 搜索前，先将复用的mll_footloading初始化状态,否则会显示正在加载....
			if(mll_footloading!=null){
				mll_footloading.setDisplayedChild(0);
			}
			mKeyWords = intent.getStringExtra(SearchManager.QUERY);

			// The authority and mode must match how the suggestion provider was set up, or saved
			// queries will not come back as suggestions.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
			suggestions.saveRecentQuery(mKeyWords, null);
			
			// 用户友盟统计搜索关键字
			UMengUtil.search(getApplicationContext(), mKeyWords);
			
			// Child 0 of the centre area is shown at the start of each search; setDataToList later
			// moves it to 1 for results or to 2 for an empty result.
			mViewAnimator.setDisplayedChild(0);
			HashMap<String, String> request = new HashMap<String,String>();
			//设置关键词为gb2312且url编码
			try {
				// Encodes the GB2312 bytes as percent escapes, with a space becoming '+'; if the
				// charset is unsupported, the raw keywords go into the request and are shown in a
				// toast.
				String key=URLEncoder.encode(mKeyWords, "GB2312");
				request.put("key", key);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				
				request.put("key", mKeyWords);
				Toast.makeText(this, mKeyWords, Toast.LENGTH_LONG).show();
			}
			// A new search always restarts at page 1 on a new engine, so only its own results fill
			// the list; later pages come only through loadNextPage.
			request.put("pageno", String.valueOf(1));
			mSearchDataEngine.setDelegate(null);
			mSearchDataEngine = new SearchDataEngine(this);
			mSearchDataEngine.loadData(request);

		}
	}
	// 滚动时更新适配器的忙碌标记
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// SCROLL_STATE_FLING 屏幕处于甩动（在滑到的时候用户的手指已经离开屏幕了）时
		case SCROLL_STATE_FLING:
			mListAdapter.mBusy = true;
			break;
		// SCROLL_STATE_IDLE 屏幕停止滚动时，为了滚动便利这里开始加载图片
		case SCROLL_STATE_IDLE:
			mListAdapter.mBusy = false;// 现在处于停止滚动状态，则需要加载图片
			mListAdapter.notifyDataSetChanged();
			break;
		// SCROLL_STATE_TOUCH_SCROLL 屏幕正在被拖动时
		case SCROLL_STATE_TOUCH_SCROLL:
			mListAdapter.mBusy = true;
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 判断是否加载下一页
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			// True whenever the last row, footer included, is on screen (e.g. 10 + 6 == 16). It
			// repeats on every scroll callback there, so loadNextPage must filter out duplicate
			// requests.
			Log.v("", "loading more page");
			// Manually loading more pages
			loadNextPage();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int position,
			long id) {
		// The footer row sits at position getCount(), e.g. position 16 with 16 results, so this
		// check ignores clicks on it.
		if(position<mListAdapter.getCount()){
			AppInfo data =(AppInfo)mListAdapter.getItem(position);
		
			Intent intent = new Intent(this,AppDetailActivity.class);
			intent.putExtra(AppDetailActivity.KEY_APP_INFO, data);
			intent.putExtra(AppDetailActivity.KEY_FROM, AppDetailActivity.FROM_LIST);
			startActivity(intent);
		}
	}

	
	
	// Manually loading more pages
	private void loadNextPage() {
		// This is the only filter between the repeated onScroll calls and the engine.
		if (mSearchDataEngine.isLoad()==false
				&& mSearchDataEngine.hasMorePage()) {
			Log.v("", "send request && more page");
			mSearchDataEngine.loadNextPage();
		}
	}

	@Override
	public void onClick(View v) {
		
		if (v == mBtnRetry) {
			// 点重试的按钮触发
			mLLLoading.setVisibility(View.VISIBLE);
			mLLRetry.setVisibility(View.GONE);

		} else if (v == mBtnFooterRetry) {
			mll_footloading.setDisplayedChild(0);
		}
		// Both retry buttons end here, and this call skips the isLoad and hasMorePage checks that
		// loadNextPage applies.
		mSearchDataEngine.loadNextPage();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void loadDataSuccess(DataEngine de) {
		setDataToList();
	}

	@Override
	public void loadDataFailure(DataEngine de, int errorCode) {
		// A JSON format error only shows the JSON error dialog and leaves the loading and retry
		// views as they are.
		if(errorCode == DataEngine.ERROR_JSON_FORMAT){
    		Util.showJsonErrorDlg(SearchResultActivity.this);
    	} else {
			// With no rows loaded yet, the whole screen switches to the retry layout; once rows
			// exist, only the footer shows its retry child and the list stays visible.
			if(mSearchDataEngine != null &&
					mSearchDataEngine.mDataList.size()==0 ){
				mLLLoading.setVisibility(View.GONE);
				mLLRetry.setVisibility(View.VISIBLE);
			}else{
				mll_footloading.setDisplayedChild(1);
			}
    	}
	}
	
	public void setDataToList(){
			// Runs after each successful load, and the adapter is given the engine's whole
			// mDataList each time.
			if ( mSearchDataEngine.mDataList.size()>0) {
					mViewAnimator.setDisplayedChild(1);
					if ( mSearchDataEngine.hasMorePage()==true) {
						//加上底部进度条，并保证底部进度条只有一份
						if(mll_footloading.getParent()==null){
							// Added before setAdapter on the first load, the order older Android
							// versions require for footers; the getParent check stops a later
							// search from adding it twice.
							mListView.addFooterView(mll_footloading);
							mListView.setFooterDividersEnabled(true);
						}
					}
					else{
						// With no further page, the footer shows its last child instead of the
						// loading one, even if it was never attached.
						mll_footloading.setDisplayedChild(2);
					}
					//首次加载时设置适配器
					if(mListView.getAdapter()==null){
						mListView.setAdapter(mListAdapter);
					}
					mListAdapter.setData(mSearchDataEngine.mDataList);
					mListAdapter.notifyDataSetChanged();

			}
			else if (mSearchDataEngine.mDataList.size() == 0) {
				// An empty result switches the centre area to child 2 and leaves the adapter
				// holding its previous data.
				mViewAnimator.setDisplayedChild(2);
			}
		}
}
