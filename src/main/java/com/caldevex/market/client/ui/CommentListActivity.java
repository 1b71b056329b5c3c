/*
 * Shows every comment for one app and lets the user post a new comment with an optional star
 * rating. onCreate reads the app id from the launching intent and asks a ViewCommentDE for page 1;
 * this activity is that engine's listener, and it switches the central ViewAnimator between
 * loading (0), list (1) and empty (2). Scrolling to the bottom asks the same engine for further
 * pages through a footer that shows loading, retry or end. The publish menu item opens a dialog
 * that is built once; its results go through PostCommentDE and RatingDE to a separate listener,
 * which puts the posted comment at the top of the list.
 */
package com.caldevex.market.client.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.caldevex.market.client.R;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.entity.Comment;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.load.PostCommentDE;
import com.caldevex.market.client.load.RatingDE;
import com.caldevex.market.client.load.ViewCommentDE;
import com.caldevex.market.client.util.UMengUtil;
import com.caldevex.market.client.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentListActivity extends SherlockActivity implements
		AbsListView.OnScrollListener, View.OnClickListener, DataEngine.LoadDataListener {

	private ViewAnimator mViewAnimator;
	private LinearLayout mLLLoading;
	private LinearLayout mLLRetry;
	private Button mBtnRetry;
	private Button mBtnFooterRetry;
	private ViewAnimator mll_footloading;

	private ListView mListView;

	private CommentAdapter mListAdapter;
	private ViewCommentDE mCommentDataEngine;
	private String mAppId;
	private Dialog mCommentDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("全部评论");

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_comment_list);

		// init comp and data
		initComponent();
		mCommentDataEngine = new ViewCommentDE(this);
		firstLoadData();
	}

	private void firstLoadData() {
		Intent intent = getIntent();
		// The AppInfo extra must be present, since its app_id is read straight away and is reused
		// for paging and posting.
		AppInfo appInfo = intent.getParcelableExtra(AppDetailActivity.KEY_APP_INFO);
		mAppId = appInfo.app_id;
		mViewAnimator.setDisplayedChild(0);

		HashMap<String, String> request = new HashMap<String, String>();
		request.put("id", mAppId);
		request.put("pageno", "1");
		mCommentDataEngine.loadData(request);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("publish").setIcon(R.drawable.ic_comment)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			bRet = true;
		} else {
			// The publish item has no id, so it is matched by the title given in
			// onCreateOptionsMenu; the event is still passed on to super.
			if ("publish".equals(item.getTitle())) {
				showCommentDialog();
				UMengUtil.click("评论－发表评论");
			}
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}

	private void initComponent() {
		mViewAnimator = (ViewAnimator) findViewById(R.id.va_center_area);
		mLLLoading = (LinearLayout) findViewById(R.id.ll_loading_container);
		mLLRetry = (LinearLayout) findViewById(R.id.ll_retry);
		mBtnRetry = (Button) findViewById(R.id.btn_retry);
		mBtnRetry.setOnClickListener(this);

		// ListView
		mListView = (ListView) findViewById(R.id.lv_control);
		mListView.setEmptyView(findViewById(R.id.empty_view));
		mListView.setOnScrollListener(this);

		// footload
		mll_footloading = (ViewAnimator) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.layout_list_footer, null);

		mBtnFooterRetry = (Button) mll_footloading
				.findViewById(R.id.btn_retry);
		mBtnFooterRetry.setOnClickListener(this);
		// Adapter
		mListAdapter = new CommentAdapter();
	}

	protected void showCommentDialog() {
		// The dialog is built on first use and reused, so the same RatingBar and EditText keep
		// their state between openings; Cancel clears them, while OK leaves clearing to the
		// success listener.
		if (null == mCommentDialog) {
			View view = View.inflate(this, R.layout.layout_comment_dialog, null);
			final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
			final EditText contentEt = (EditText) view.findViewById(R.id.et_content);
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			mCommentDialog = build.setTitle("发表评论")
			.setView(view)
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ratingBar.setRating(0f);
					contentEt.setText("");
				}
			})
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					float rating = ratingBar.getRating();
					String content = contentEt.getText().toString();
					postComment(rating, content);
				}
			}).create();
		}
		mCommentDialog.show();
	}

	private void postComment(float rating, String content) {
		// Text that is null or only whitespace is rejected with a toast, and nothing is sent.
		if (null != content && content.trim().length() != 0) {
			// 发表评论
			HashMap<String, String> commentRequest = new HashMap<String, String>();
			commentRequest.put("id", mAppId);
			commentRequest.put("text", content);
			commentRequest.put("userid", "0");
			DataEngine postCommentDE = new PostCommentDE(mCommentListener);
			postCommentDE.loadData(commentRequest);
			
			// 如果评了分，提交评分
			if(rating!=0f){
				HashMap<String,String> ratingRequest = new HashMap<String, String>();
				ratingRequest.put("id", mAppId);
				ratingRequest.put("score", String.valueOf((int)(rating*2)));
				ratingRequest.put("userid", "0");
				DataEngine ratingDE = new RatingDE(mCommentListener);
				ratingDE.loadData(ratingRequest);
			}
		}else{
			Toast.makeText(CommentListActivity.this,
					"发表内容不能为空", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shared by the comment and the rating requests, but only PostCommentDE results are acted on,
	 * so a rating's outcome gives no feedback.
	 */
	private DataEngine.LoadDataListener mCommentListener = new DataEngine.LoadDataListener()
	{
		@Override
		public void loadDataSuccess(DataEngine dataEngine) 
		{
			if ( dataEngine instanceof PostCommentDE )
			{
				Toast.makeText(CommentListActivity.this,
						"发表评论成功", Toast.LENGTH_SHORT).show();
				
				// 清楚评论内容
				Window win = mCommentDialog.getWindow();
				RatingBar ratingBar = (RatingBar) win.findViewById(R.id.ratingBar);
				ratingBar.setRating(0f);
				EditText et = (EditText) win.findViewById(R.id.et_content);
				Comment comment = new Comment();
				comment.nickname = "匿名用户";
				comment.text = et.getText().toString();
				mListAdapter.add(comment);
				// With no comments loaded the list was never shown: show it with this one.
				if (mListView.getAdapter() == null) {
					mListView.setAdapter(mListAdapter);
				}
				mViewAnimator.setDisplayedChild(1);
				et.setText("");				
			}
		}

		@Override
		public void loadDataFailure(DataEngine dataEngine, int code) 
		{
			if ( dataEngine instanceof PostCommentDE )
			{
				Toast.makeText(CommentListActivity.this,
						"发表评论失败", Toast.LENGTH_SHORT).show();
			}
		}		
	};
	
	@Override
	public void loadDataSuccess(DataEngine dataEngine) {
		setDataToList();
	}

	/**
	 * Runs after each successful page load and rebuilds the view from the engine's whole
	 * mDataList.
	 */
	public void setDataToList() {
		if (mCommentDataEngine.mDataList.size() > 0) {
			mViewAnimator.setDisplayedChild(1);

			// listview_footer
			if (mCommentDataEngine.hasMorePage()) {
				// A null parent means the footer is not yet attached, which keeps addFooterView
				// from adding it twice.
				if (mll_footloading.getParent() == null) {
					mListView.addFooterView(mll_footloading);
					mListView.setFooterDividersEnabled(true);
				}
			} else {
				// With no further page, the footer shows its third child, the end state.
				mll_footloading.setDisplayedChild(2);
			}

			// 设置内容到ListView
			if (mListView.getAdapter() == null) {
				mListView.setAdapter(mListAdapter);
			}

			// The adapter takes the engine's list itself and not a copy, so a comment added later
			// goes into that same list.
			mListAdapter.setData(mCommentDataEngine.mDataList);
			mListAdapter.notifyDataSetChanged();
		}else if(mCommentDataEngine.mDataList.size()==0){
			mViewAnimator.setDisplayedChild(2);
		}
	}

	@Override
	public void loadDataFailure(DataEngine dataEngine, int code) {
		// A JSON format error shows a dialog. Any other failure shows the full-screen retry panel
		// if nothing has loaded yet, or the footer's retry child otherwise.
		if (code == DataEngine.ERROR_JSON_FORMAT) {
			Util.showJsonErrorDlg(this);
		} else {
			if (mCommentDataEngine != null
					&& mCommentDataEngine.mDataList.size() == 0) {
				mLLLoading.setVisibility(View.GONE);
				mLLRetry.setVisibility(View.VISIBLE);
			} else {
				mll_footloading.setDisplayedChild(1);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mCommentDataEngine != null && !mCommentDataEngine.isLoad()) {
			// This is true when the last row, counting the footer, is on screen: with first 5,
			// visible 10 and total 15, the next page is requested. Nothing is requested while
			// isLoad() is true.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (mCommentDataEngine.hasMorePage()) {
					mCommentDataEngine.loadNextPage();
				} else {
					mListView.removeFooterView(mll_footloading);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnRetry) {
			mViewAnimator.setDisplayedChild(0);
			mLLLoading.setVisibility(View.VISIBLE);
			mLLRetry.setVisibility(View.GONE);
		} else if (v == mBtnFooterRetry) {
			mll_footloading.setDisplayedChild(0);
		}
		// Both retry buttons end here, after resetting their own loading display.
		mCommentDataEngine.loadNextPage();
	}

	/**
	 * Keeps the rows for the ListView. add puts a comment at index 0, so a newly posted comment
	 * shows first.
	 */
	private static class CommentAdapter extends BaseAdapter {

		private List<Comment> mData = new ArrayList<Comment>();

		public void addAll(List<Comment> data) {
			if (data != null) {
				mData.addAll(data);
				notifyDataSetChanged();
			}
		}

		public void setData(List<Comment> data) {
			mData = data;
		}

		public void add(Comment comment) {
			if (null != comment) {
				mData.add(0, comment);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position is used.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (null == convertView) {
				convertView = View.inflate(parent.getContext(),
						R.layout.layout_comment_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mUser = (TextView) convertView
						.findViewById(R.id.tv_user);
				viewHolder.mContent = (TextView) convertView
						.findViewById(R.id.tv_comment_content);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Comment item = mData.get(position);
			viewHolder.mUser.setText("名称：" + item.nickname);
			viewHolder.mContent.setText("内容：" + item.text);

			return convertView;
		}
		
		/**
		 * Cached as the recycled row's tag, so getView looks up the two TextViews only when a row
		 * is first inflated.
		 */
		class ViewHolder{
			TextView mUser, mContent;
		}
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
}
