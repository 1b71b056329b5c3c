/*
 * Stand-in for UMeng feedback's com.umeng.fb.UMFeedbackService.
 * Plain stand-in: the feedback service is not rebuilt, so opening it shows a dialog saying so.
 * Only the members the app calls.
 */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;

public class UMFeedbackService {

	/** Shows the dialog 意见反馈 telling that the feedback service is a stand-in here. */
	public static void openUmengFeedbackSDK(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("意见反馈")
				.setMessage("此处的意见反馈服务是替身，无法提交反馈。")
				.setPositiveButton("确定", null)
				.show();
	}
}
