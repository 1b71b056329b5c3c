/*
 * Home screen: a ViewPager of three fragments kept in step with three action-bar tabs, so swiping
 * to a page selects its tab and tapping a tab moves the pager. The tab order added in onCreate
 * must match the page order in MainPageAdapter, because both sides map by position.
 */
package com.caldevex.market.client.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.caldevex.market.client.R;
import com.caldevex.market.client.fragment.MainFragment;
import com.caldevex.market.client.fragment.ManageFragment;
import com.caldevex.market.client.fragment.SubjectFragment;

/**
 * Launcher screen with three tabs: 首页, 专题 and 管理, one page each.
 */
public class MainActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener, ViewPager.OnPageChangeListener {
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new MainPageAdapter(this));
		mViewPager.setOnPageChangeListener(this);

		final ActionBar ab = getSupportActionBar();
		ab.addTab(ab.newTab().setText(R.string.tab_home).setTabListener(this));
		ab.addTab(ab.newTab().setText(R.string.tab_subject).setTabListener(this));
		ab.addTab(ab.newTab().setText(R.string.tab_manage).setTabListener(this));
		ab.setDisplayShowTitleEnabled(false);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab positions equal page indexes: 0 home, 1 subject, 2 manage.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onPageSelected(int position) {
		// Selecting the tab calls onTabSelected, which sets the same page again. The pager ignores
		// a move to its current page, so the two listeners do not loop.
		getSupportActionBar().setSelectedNavigationItem(position);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Builds each page's fragment on demand; getItem is only called for a position whose fragment
	 * the manager does not already hold.
	 */
	public static class MainPageAdapter extends FragmentPagerAdapter {
		Context mContext;
		public MainPageAdapter(FragmentActivity context) {
			super(context.getSupportFragmentManager());
			mContext = context;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int i) {
			// Any index other than 0 or 1 gives the manage page, so getCount must stay 3.
			if (i == 0) {
				return Fragment.instantiate(mContext, MainFragment.class.getName());
			} else if (i == 1) {
				return Fragment.instantiate(mContext, SubjectFragment.class.getName());
			}
			return Fragment.instantiate(mContext, ManageFragment.class.getName());
		}
	}
}
