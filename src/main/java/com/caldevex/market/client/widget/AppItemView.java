/*
 * Shows one installed app as a list row and lets the user uninstall it. setAppEntry fills the row
 * from an AppEntry and remembers it. A tap on the right-hand button reaches onClick, which shows a
 * confirmation dialog built once per view. Confirming reads the entry bound at that moment, logs
 * the uninstall through UMengUtil and queues it with AppInstaller, so setAppEntry must have run
 * before the button is tapped.
 */
package com.caldevex.market.client.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldevex.market.client.R;
import com.caldevex.market.client.app.AppEntry;
import com.caldevex.market.client.util.AppInstaller;
import com.caldevex.market.client.util.UMengUtil;
import com.caldevex.market.client.util.Util;

public class AppItemView extends LinearLayout implements View.OnClickListener{
	
	protected TextView tvSoftName;
	protected TextView tvOpTips;
	protected TextView tvSize;
	protected TextView tvVersion;
	protected ImageView ivOpIcon;
	protected MyImageView ivIcon;
	protected LinearLayout rButton;
	
	protected boolean mBusy;
	protected AppEntry mEntry;

	public AppItemView(Context context) {
		super(context);
		initView();
	}

	public AppItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@SuppressLint("NewApi")
	public AppItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	protected void initView(){
		// Inflating with attachToRoot true puts the layout's views directly inside this
		// LinearLayout and returns this view, so every lookup below searches this row's own
		// children.
		View customView = LayoutInflater.from(getContext()).inflate(R.layout.merge_app_item, this, true);

		if (customView != null) {
			tvSoftName = (TextView) customView.findViewById(R.id.soft_name);
			tvOpTips = (TextView) customView.findViewById(R.id.tv_op_tips);
			ivOpIcon = (ImageView) customView.findViewById(R.id.iv_op_icon);
			tvSize = (TextView) customView.findViewById(R.id.tv_size);
			tvVersion = (TextView) customView.findViewById(R.id.tv_version);
			ivIcon = (MyImageView) customView.findViewById(R.id.soft_icon);
			rButton = (LinearLayout) customView.findViewById(R.id.ll_rbutton);
			// Only the right-hand button area is wired to onClick; taps elsewhere on the row do
			// not reach it.
			rButton.setOnClickListener(this);
		}
	}

	public void setAppEntry(AppEntry entry) {
		mEntry = entry;
		ivIcon.setImageDrawable(entry.getIcon());
		tvSoftName.setText(entry.getTitle());
		// The action label is always the delete text, because this row's only action is
		// uninstalling.
		tvOpTips.setText(R.string.delete);
		tvSize.setText(Util.getFileSize(entry.getFileSize()));
		// The version is shown with a leading v, so a file version of 2.1 reads v2.1.
		tvVersion.setText("v" + entry.getFileVersion());
	}

	@Override
	public void onClick(View v) {
		AlertDialog dialog = getDialog();
		// The message is set on every click because the cached dialog would otherwise keep the
		// app name from its first showing.
		dialog.setMessage("是否卸载应用 " + mEntry.getTitle());
		dialog.show();
	}
	
	private AlertDialog mConfirmDialog;
	
	private AlertDialog getDialog(){
		// The dialog is created on the first tap and reused afterwards. Its button listener reads
		// mEntry when pressed, so it acts on whatever entry is bound then, not the one bound when
		// the dialog was built.
		if(mConfirmDialog== null){
			mConfirmDialog = new AlertDialog.Builder(getContext()).
					setTitle("卸载应用").
					setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UMengUtil.uninstallSoft(getContext(), mEntry.getTitle(), 
									mEntry.getFilePackage(), mEntry.getFileVersion());
							AppInstaller.getInstance().enqueueUninstall(mEntry.getFilePackage());
						}
					}).
					setNegativeButton("取消", null).
					create();
		}
		return mConfirmDialog;
	}
}
