/*
 * Shows the apps of one subject in a paged list, titled with the subject. handleIntent reads the
 * subject id and title from the intent extras, resets the reusable footer and asks SubjectListDE
 * for page 1. The engine answers through loadDataSuccess or loadDataFailure, and setDataToList
 * switches the centre ViewAnimator and the footer to match mDataList and hasMorePage. Reaching the
 * last row or tapping a retry button requests the next page, and tapping an app opens
 * AppDetailActivity.
 */
package com.caldevex.market.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.caldevex.market.client.R;
import com.caldevex.market.client.adapter.SoftListAdapter;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.load.SubjectListDE;
import com.caldevex.market.client.util.Log;
import com.caldevex.market.client.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 专题列表
 */
public class SubjectListActivity extends SherlockActivity implements ListView.OnItemClickListener, 
													AbsListView.OnScrollListener,View.OnClickListener,DataEngine.LoadDataListener {
	private ListView mListView;
	private SoftListAdapter mListAdapter;
	private LinearLayout mLLLoading;
	private LinearLayout mLLRetry;
	private Button mBtnRetry;
	private ViewAnimator mViewAnimator;
	private Button mBtnFooterRetry;
	private ViewAnimator mll_footloading; // FootView的布局容器
	/**
	 * Created once in initModel and reused for every intent; the load callbacks read this field
	 * and ignore the DataEngine they are passed.
	 */
	private SubjectListDE mSubjectListDE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_soft_list);
		
	    initModel();
	    initComponent();
		
		Intent intent = getIntent();
		// Runs after initModel and initComponent because it uses mSubjectListDE and the footer.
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
    	
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated without a parent so that setDataToList can attach it as a list footer once,
    	// using getParent()==null as the test.
    	mll_footloading = (ViewAnimator)inflater.inflate(R.layout.layout_list_footer, null);
    	mBtnFooterRetry = (Button)mll_footloading.findViewById(R.id.btn_retry);
    	mBtnFooterRetry.setOnClickListener(this);
	}
	
	private void initModel(){
		mSubjectListDE=new SubjectListDE(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come first, because handleIntent reads this.getIntent() rather than its
		// parameter.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// 加载前，先将复用的mll_footloading初始化状态,否则会显示正在加载....
		if(mll_footloading!=null){
			mll_footloading.setDisplayedChild(0);
		}
		// 取出Bundle中的数据
		Bundle bundle = this.getIntent().getExtras();
		HashMap<String, String> request = new HashMap<String,String>();
		// The intent must carry extras; if getExtras returned null, bundle is null and this line
		// throws.
		request.put("id", bundle.getString("id"));
		request.put("pageno", "1");
		// Page 1 is requested from the same engine that served any earlier intent; no new engine
		// is created here.
		mSubjectListDE.loadData(request);

		String subject=bundle.getString("title");
		//设置标题为子专题标题
		this.setTitle(subject);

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
		// Holds whenever the last row, footer included, is visible, and also for an empty list
		// where 0 + 0 == 0, so the checks in loadNextPage decide whether a request goes out.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			Log.v("", "loading more page");
			// Manually loading more pages
			loadNextPage();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int position,
			long id) {
		// Positions at or past getCount() belong to the footer, e.g. position 8 with 8 apps, and
		// open nothing.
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
		// Filters the repeated onScroll calls: a page is requested only while isLoad() is false
		// and more pages exist.
		if (mSubjectListDE.isLoad()==false && mSubjectListDE.hasMorePage()) {
				Log.v("", "send request && more page");
				mSubjectListDE.loadNextPage();
		}
	}

	/**
	 * Both retry buttons end in a direct call to the engine's loadNextPage, without the isLoad and
	 * hasMorePage checks that this class's loadNextPage applies.
	 */
	@Override
	public void onClick(View v) {
		
		if (v == mBtnRetry) {
			// 点重试的按钮触发
			mLLLoading.setVisibility(View.VISIBLE);
			mLLRetry.setVisibility(View.GONE);

		} else if (v == mBtnFooterRetry) {
			mll_footloading.setDisplayedChild(0);
		}
		// 发送请求
		mSubjectListDE.loadNextPage();
		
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
		// A JSON format error only shows the JSON error dialog; the loading and retry views stay
		// as they are.
		if(errorCode == DataEngine.ERROR_JSON_FORMAT){
    		Util.showJsonErrorDlg(SubjectListActivity.this);
    	} else {
			// With no rows yet, the full-screen retry replaces the loading view; otherwise only
			// the footer switches to its retry child 1 and the loaded rows stay.
			if(mSubjectListDE != null &&
					mSubjectListDE.mDataList.size()==0 ){
				mLLLoading.setVisibility(View.GONE);
				mLLRetry.setVisibility(View.VISIBLE);
			}else{
				mll_footloading.setDisplayedChild(1);
			}
    	}
	}
	
	public void setDataToList(){
			// The centre area shows child 1 when rows exist and child 2 when the list is empty;
			// the adapter is updated only in the first case.
			if ( mSubjectListDE.mDataList.size()>0) {
					mViewAnimator.setDisplayedChild(1);
					if ( mSubjectListDE.hasMorePage()==true) {
						//加上底部进度条，并保证底部进度条只有一份
						if(mll_footloading.getParent()==null){
							// Attached before the first setAdapter, as older Android versions
							// require for footers, and only while it has no parent, so it is never
							// added twice.
							mListView.addFooterView(mll_footloading);
							mListView.setFooterDividersEnabled(true);
						}
					}
					else{
						// Child 2 of the footer replaces the loading child once hasMorePage is
						// false.
						mll_footloading.setDisplayedChild(2);
					}
					//首次加载时设置适配器
					if(mListView.getAdapter()==null){
						mListView.setAdapter(mListAdapter);
					}
					mListAdapter.setData(mSubjectListDE.mDataList);
					mListAdapter.notifyDataSetChanged();

			}
			else if (mSubjectListDE.mDataList.size() == 0) {
				mViewAnimator.setDisplayedChild(2);
			}
		}

}
