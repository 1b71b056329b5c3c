/*
 * Stand-in for SlidingMenu's com.slidingmenu.lib.SlidingMenu.
 * The library is not served, so this is a small working replacement: a container holding the menu
 * panel under the content. Shown, the menu takes the left part (the behind width) and the content
 * moves right by that width; hidden, the menu is gone and the content covers it. A tap on the
 * moved content or a swipe to the left closes the menu; a swipe to the right opens it in
 * TOUCHMODE_FULLSCREEN. No animation. Only the members the app calls, plus the two setters
 * SlidingFragmentActivity uses.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** A swipe anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mMenu;
	private View mContent;
	private boolean mMenuShowing;
	private int mBehindWidth;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private int mTouchModeAbove;
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Sets the menu panel, kept under the content. */
	public void setMenu(View view) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = view;
		addView(view, 0, new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT));
		update();
	}

	/** Sets the content, kept above the menu. */
	public void setContent(View view) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = view;
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		update();
	}

	/** Width of the menu panel, in pixels. */
	public void setBehindWidth(int width) {
		mBehindWidth = width;
		if (mMenu != null) {
			mMenu.getLayoutParams().width = width;
			mMenu.requestLayout();
		}
		update();
	}

	/** Width of the shadow drawn at the content's left edge, from a dimension resource. */
	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	/** Shadow drawn at the content's left edge while the menu shows, from a drawable resource. */
	@SuppressWarnings("deprecation")
	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** The menu shows or hides at once here, so there is no fade to set. */
	public void setFadeDegree(float degree) {
	}

	/** How a touch on the content may open the menu (TOUCHMODE_FULLSCREEN: a swipe anywhere). */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/** Shows the menu beside the content. */
	public void showMenu() {
		mMenuShowing = true;
		update();
	}

	/** Hides the menu, the content covering the screen. */
	public void showContent() {
		mMenuShowing = false;
		update();
	}

	private void update() {
		if (mMenu != null) {
			mMenu.setVisibility(mMenuShowing ? VISIBLE : GONE);
		}
		if (mContent != null) {
			// The content moves by the full behind width at once, with no positions in between,
			// unlike the library, which slides it.
			mContent.setTranslationX(mMenuShowing ? mBehindWidth : 0);
		}
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// A touch on the moved content belongs to the menu's closing.
			return mMenuShowing && mDownX >= mBehindWidth;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				// Only TOUCHMODE_FULLSCREEN lets a swipe open the menu here. Any other mode never
				// does, including the library's TOUCHMODE_MARGIN, which in the library opens on a
				// swipe that starts at the left margin.
				return mMenuShowing ? dx < 0 : (dx > 0 && mTouchModeAbove == TOUCHMODE_FULLSCREEN);
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - mDownX;
			if (mMenuShowing && (mDownX >= mBehindWidth || dx < -mTouchSlop)) {
				showContent();
			} else if (!mMenuShowing && dx > mTouchSlop && mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
				showMenu();
			}
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenuShowing && mShadowDrawable != null) {
			mShadowDrawable.setBounds(mBehindWidth - mShadowWidth, 0, mBehindWidth, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}
}
