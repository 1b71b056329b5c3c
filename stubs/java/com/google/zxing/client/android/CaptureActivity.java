/*
 * Stand-in for zxing's com.google.zxing.client.android.CaptureActivity.
 * Plain stand-in: scanning needs a camera device, which is not rebuilt here, so the screen only
 * says so. Its view is built in code.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets no result, unlike zxing's, which returns what it scanned.
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText("扫描需要摄像头设备，此处不可用");
		setContentView(text);
	}
}
