/*
 * Base row view for the app lists. It inflates a shared row layout into itself, keeps its child
 * views in protected fields and routes taps on the right-hand button to onClick. Subclasses
 * override initView to adjust the layout after calling super, and override onClick to give the
 * button an action; here it does nothing.
 */
package com.caldevex.market.client.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.caldevex.market.client.R;

@SuppressLint("NewApi")
public class ItemView extends LinearLayout implements View.OnClickListener {

	protected CheckBox cbSelected;
	protected TextView tvSoftName;
	protected TextView tvOpTips;
	protected TextView tvSize;
	protected TextView tvDownloadStatus;

	protected ImageView ivOpIcon;
	protected MyImageView ivIcon;
	protected LinearLayout rButton;
	protected ProgressBar pbProgress;
	protected RatingBar rbScore;

	protected boolean mBusy;

	public ItemView(Context context) {
		super(context);
		initView();
	}

	public ItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * initView runs from every constructor, before any subclass field initializers, so an override
	 * may only use fields assigned here or in its own body.
	 */
	protected void initView() {
		View customView = LayoutInflater.from(getContext()).inflate(R.layout.merge_soft_item, this, true);

		if (customView != null) {
			cbSelected = (CheckBox) customView.findViewById(R.id.cb_select);
			tvSoftName = (TextView) customView.findViewById(R.id.soft_name);
			tvOpTips = (TextView) customView.findViewById(R.id.tv_op_tips);
			ivOpIcon = (ImageView) customView.findViewById(R.id.iv_op_icon);

			tvDownloadStatus = (TextView) customView.findViewById(R.id.tv_download_status);
			tvSize = (TextView) customView.findViewById(R.id.tv_size);
			ivIcon = (MyImageView) customView.findViewById(R.id.soft_icon);
			rbScore = (RatingBar) customView.findViewById(R.id.soft_rating);
			rButton = (LinearLayout) customView.findViewById(R.id.ll_rbutton);
			rButton.setOnClickListener(this);
			pbProgress = (ProgressBar) customView.findViewById(R.id.pb_progress);
		}
	}

	/**
	 * Empty here; DownloadAppItemView overrides it with an action for each download state.
	 */
	@Override
	public void onClick(View v) {
	}

}
