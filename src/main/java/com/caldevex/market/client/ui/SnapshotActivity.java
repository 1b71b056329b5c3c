/*
 * Full-screen gallery of an app's snapshots. The AppInfo arrives in the intent under
 * AppDetailActivity's key and the start page under "index"; each page is a MyImageView loading one
 * picture URL.
 */
package com.caldevex.market.client.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.widget.MyImageView;

/**
 * 截图浏览: the app's snapshots full screen, one picture a page, opened at the given index.
 */
public class SnapshotActivity extends Activity {

	private AppInfo mAppInfo;
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppInfo = getIntent().getParcelableExtra(AppDetailActivity.KEY_APP_INFO);
		mViewPager = new ViewPager(this);
		mViewPager.setBackgroundColor(Color.BLACK);
		mViewPager.setAdapter(new SnapshotAdapter());
		// Set after the adapter because the pager clamps the index to the adapter's count; an
		// index past the end opens the last picture.
		mViewPager.setCurrentItem(getIntent().getIntExtra("index", 0));
		setContentView(mViewPager);
	}

	private class SnapshotAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mAppInfo.app_pictures.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the views themselves, since instantiateItem returns the view it adds.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			MyImageView view = new MyImageView(SnapshotActivity.this);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setSnapShotUrl(mAppInfo.app_pictures.get(position), true);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages leaving the pager's window are removed and rebuilt when revisited, so only a
			// few image views exist at once.
			container.removeView((View) object);
		}
	}
}
