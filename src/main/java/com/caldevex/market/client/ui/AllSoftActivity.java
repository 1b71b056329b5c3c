/*
 * Shows the software list for one top-level category, with that category's subcategories in a
 * sliding side menu and a sort choice in the action bar's list navigation. The category id comes
 * from the INTENT_DATA extra, and the first subcategory of that category is the starting
 * selection. Picking a subcategory in the menu or a sort in the action bar each builds an intent
 * holding the category id, subcategory and sort key and passes it to
 * SoftListFragment.requestWithIntent, so the list reloads with the current pair. The menu opens by
 * itself the first time the activity resumes, and Back closes it before leaving.
 */
package com.caldevex.market.client.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.caldevex.market.client.R;
import com.caldevex.market.client.app.Categorys;
import com.caldevex.market.client.entity.SubCategory;
import com.caldevex.market.client.fragment.CategoryFragment;
import com.caldevex.market.client.fragment.SoftListFragment;
import com.caldevex.market.client.util.UMengUtil;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;

public class AllSoftActivity extends SlidingFragmentActivity implements 
		CategoryFragment.OnSubCategorySelectedListener,ActionBar.OnNavigationListener{

	private SoftListFragment mSoftListFragment;
	private String mID;
	private SubCategory mSubCategory;
	
	public static String INTENT_DATA = "SUBCATAGORY";
	
	private SlidingMenu sm;
	
	
	/**
	 * Sort keys are indexed by the action bar's selected position, so the entries of
	 * R.array.soft_sort must follow this same order and number no more than three.
	 */
	private static String[] sorts = new String[]{"new","hot","best"};
	

	/**
	 * Cleared on the first onResume so the menu opens automatically only once per activity
	 * instance.
	 */
	private Boolean isShowMenu=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		
		// The extra must be present and name a known category: mID.equals below would fail on
		// null, and get(0) needs at least one subcategory.
		mID = getIntent().getStringExtra(INTENT_DATA);
		mSubCategory = Categorys.shareInstance().getCategorysById(mID).get(0);
		
		//设置标题
		if (mID.equals(Categorys.CATEGORY_APP)) {
			setTitle(R.string.cate_app);
		} else if (mID.equals(Categorys.CATEGORY_GAME)) {
			setTitle(R.string.cate_game);
		}else if (mID.equals(Categorys.CATEGORY_P2PGAME)) {
			setTitle(R.string.cate_p2pgame);
		}
		
		//设置 分类菜单
		setBehindContentView(R.layout.menu_frame);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		CategoryFragment categoryFragment = new CategoryFragment();
		// The menu fragment receives the same category id, set before the transaction is
		// committed.
		categoryFragment.mID = mID;
		transaction.replace(R.id.menu_frame, categoryFragment);
		transaction.commit();
		
		//设置手势菜单
		sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		// The menu width follows the measured text width rather than a fixed dimension, so it
		// grows with the user's font scale.
		sm.setBehindWidth((int) calcMenuWidth());
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
		//返回按钮
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.content_frame);
		mSoftListFragment = new SoftListFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mSoftListFragment).commit();
		
		//设置ActionBar不随菜单滑动
		setSlidingActionBarEnabled( false );
		
		//设置 排序标题
		ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(),R.array.soft_sort,R.layout.sherlock_spinner_item);
		
		sortAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(sortAdapter, this);
	}
	
	/**
	 * Returns, in pixels, the width of a fixed sample string drawn at 18sp, which becomes the
	 * sliding menu's width.
	 */
	private float calcMenuWidth() {
		TextView tv = new TextView(this);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		return tv.getPaint().measureText("边窗口小部件边");
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // finish() runs before the superclass call, and the returned value still comes
	            // from super.
	            finish();
	            // 调用父类的方法
	            result = super.onOptionsItemSelected(item);
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;
	}
	
    @Override
	public void onBackPressed() {
    	if (sm.isMenuShowing()) {
    		sm.showContent();
		} else {
			super.onBackPressed();
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
        if(isShowMenu){
        	isShowMenu=false;
    		getSlidingMenu().showMenu();
    	}
	    MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
    	super.onPause();
	    MobclickAgent.onPause(this);
    }
    
	@Override
	public void onSubCategorySelected(SubCategory cate, Boolean isDefault) {
		mSubCategory = cate;
		
		Intent intent = new Intent();
		intent.putExtra(SoftListFragment.INTENT_DATA_CATEGORY, mID);
		intent.putExtra(SoftListFragment.INTENT_DATA_SUBCATEGORY, cate);
		// The current sort is read back from the action bar so a new subcategory keeps the chosen
		// order.
		int index=getSupportActionBar().getSelectedNavigationIndex();
		intent.putExtra(SoftListFragment.INTENT_DATA_SORT, sorts[index]);
		mSoftListFragment.requestWithIntent(intent);
		setTitle(cate.name);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-measured because the pixel width of sp-sized text depends on the current
		// configuration.
		sm.setBehindWidth((int) calcMenuWidth());
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Intent intent = new Intent();
		intent.putExtra(SoftListFragment.INTENT_DATA_CATEGORY, mID);
		intent.putExtra(SoftListFragment.INTENT_DATA_SUBCATEGORY, mSubCategory);
		// The sort index is read from the action bar rather than from itemPosition.
		int index=getSupportActionBar().getSelectedNavigationIndex();
		intent.putExtra(SoftListFragment.INTENT_DATA_SORT, sorts[index]);
		mSoftListFragment.requestWithIntent(intent);
		// mSubCategory still holds the default from onCreate until the menu picks another, so the
		// title then shows that default's name.
		setTitle(mSubCategory.name);
		
		UMengUtil.click("分类排序:"+sorts[index]);
		return true;
	}
	
}
