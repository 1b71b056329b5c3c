/*
 * Stand-in for SlidingMenu's com.slidingmenu.lib.app.SlidingFragmentActivity.
 * The library is not served, so this is a small working replacement on ActionBarSherlock's
 * SherlockFragmentActivity: the content view and the behind (menu) view are held side by side in
 * one SlidingMenu, which is the activity's content. The action bar stays put. Only the members
 * the app calls.
 */
package com.slidingmenu.lib.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mAttached;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	/** Sets the menu panel from a layout. */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
		attach();
	}

	/** Sets the content beside the menu panel from a layout. */
	@Override
	public void setContentView(int layoutResID) {
		mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, null));
		attach();
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** Only the content slides here, never the action bar, so there is nothing to set. */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
	}

	/** Makes the SlidingMenu the activity's content once, so both views are found by id. */
	private void attach() {
		if (!mAttached) {
			mAttached = true;
			super.setContentView(mSlidingMenu);
		}
	}
}
