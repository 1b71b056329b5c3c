/*
 * Shows hot games and hot apps as two swipeable pages tied to two action-bar tabs. onCreate sets
 * up the ViewPager with MyPageAdapter, adds the tabs in the same order as the pages and switches
 * the action bar to tab navigation. Picking a tab moves the pager through onTabSelected, and
 * swiping selects the tab through onPageSelected, so tab index and page position must stay equal.
 * The menu opens the QR code scanner or search, and onResume and onPause report to MobclickAgent.
 */
package com.caldevex.market.client.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.zxing.client.android.CaptureActivity;
import com.caldevex.market.client.R;
import com.caldevex.market.client.app.Categorys;
import com.caldevex.market.client.fragment.HotFragment;
import com.caldevex.market.client.util.UMengUtil;
import com.umeng.analytics.MobclickAgent;

public class HotSoftActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener, ViewPager.OnPageChangeListener {
	// Theme
	public static int THEME = R.style.Theme_Sherlock_Light;
	// The views
	SearchView mSearchView;
	ViewPager mViewPager;
	// Navigation
	private boolean useLogo = false;
	private boolean showHomeUp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		MobclickAgent.onError(this);
		// Getting the ViewPager and setting it's PagerAdapter
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new MyPageAdapter(this));
		mViewPager.setOnPageChangeListener(this);
		// Getting the supportActionBar and setting the default navigation
		// mode
		final ActionBar ab = getSupportActionBar();
		// showHomeUp is false here, but the end of onCreate turns home-as-up on again, and that
		// later call is what takes effect.
		ab.setDisplayHomeAsUpEnabled(showHomeUp);
		ab.setDisplayUseLogoEnabled(useLogo);
		// Adding the tabs using the default listener
		ab.addTab(ab.newTab().setText(R.string.hot_game).setTabListener(this));
		ab.addTab(ab.newTab().setText(R.string.hot_app).setTabListener(this));
		// Tabs were added while the bar was in its default mode; this switches to tab mode and
		// hides the title.
		showTabsNav();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.main_menu, menu);
		menu.findItem(R.id.menu_search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to true so the three handled items are consumed; anything else takes super's
		// answer.
		boolean bRet = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		// This menu id starts the QR code CaptureActivity and logs the click.
		case R.id.menu_refresh:
			// 启动二维码
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivity(intent);
			UMengUtil.click("排行榜－启动二维码");
			break;
		case R.id.menu_search:
			onSearchRequested();
			UMengUtil.click("排行榜－启动搜索");
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}

	private void showDropDownNav() {
		final ActionBar ab = getSupportActionBar();
		if (ab.getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST) {
			ab.setDisplayShowTitleEnabled(false);
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		}
	}

	private void showTabsNav() {
		final ActionBar ab = getSupportActionBar();
		if (ab.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			ab.setDisplayShowTitleEnabled(false);
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the tab is selected, switch to the
		// corresponding page in the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// When swiping between pages, select the corresponding tab.
		getSupportActionBar().setSelectedNavigationItem(position);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * The pageradapter for the viewpager
	 * 
	 */
	public static class MyPageAdapter extends FragmentPagerAdapter {
		Context mContext;
		public MyPageAdapter(FragmentActivity context) {
			super(context.getSupportFragmentManager());
			mContext = context;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int i) {
			// The fragment gets its category and sort through an Intent passed to setIntent, not
			// through fragment arguments.
			HotFragment fragment = (HotFragment) Fragment.instantiate(mContext, HotFragment.class.getName());
			Intent intent = new Intent();
			if (i == 0) {
				intent.putExtra(HotFragment.INTENT_DATA_CATEGORY, Categorys.CATEGORY_GAME);
				intent.putExtra(HotFragment.INTENT_DATA_SORT, Categorys.SORT_WEEK);
				fragment.setIntent(intent);
			} else if (i == 1) {
				intent.putExtra(HotFragment.INTENT_DATA_CATEGORY, Categorys.CATEGORY_APP);
				intent.putExtra(HotFragment.INTENT_DATA_SORT, Categorys.SORT_WEEK);
				fragment.setIntent(intent);
			} else if (i == 2) {
				intent.putExtra(HotFragment.INTENT_DATA_CATEGORY, Categorys.CATEGORY_GAME);
				intent.putExtra(HotFragment.INTENT_DATA_SORT, Categorys.SORT_WEEK);
				fragment.setIntent(intent);
			} else {
				intent.putExtra(HotFragment.INTENT_DATA_CATEGORY, Categorys.CATEGORY_APP);
				intent.putExtra(HotFragment.INTENT_DATA_SORT, Categorys.SORT_WEEK);
				fragment.setIntent(intent);
			}
			return fragment;
		}
	}
	
	@Override
	protected void onResume() {
		// Reported on each resume and paired with onPause, so MobclickAgent can time the visit.
		super.onResume();
		MobclickAgent.onResume(this);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
