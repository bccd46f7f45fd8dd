/*
 * Builds a two-tab pager whose two pages are both StocktakeRecordFragment instances, told apart by
 * a "monthend" boolean argument, and supplies a custom tab view for each title. Pages are created
 * in the constructor, and getItem returns them. instantiateItem then overwrites each array slot
 * with the fragment the manager actually shows. This keeps initData, which forwards to every
 * BaseFragment page, working on the live fragments.
 */
package com.fensatra.appstore.adapter.viewpager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.appstore.R;
import com.fensatra.appstore.fragment.StocktakeRecordFragment;
import com.fensatra.appstore.fragment.base.BaseFragment;

public class StocktakeRecordFragmentPagerAdapter  extends FragmentPagerAdapter{
	private Fragment[] fragments;
	private String[] tabTitles;
	private View[] tabViews;
	private int currentPosition;
	private Context context;
	
	public StocktakeRecordFragmentPagerAdapter(FragmentManager fm, Context c) {
		super(fm);
		context = c;
		// The titles follow the page order: stocktake first, then month-end. getCount and the tab
		// views take their size from this array.
		tabTitles = new String[]{
				c.getString(R.string.stock_lbl_stocktake),
				c.getString(R.string.stock_lbl_monthcheck)};

		fragments = new Fragment[2];
		fragments[0] = new StocktakeRecordFragment();
		Bundle bundle = new Bundle();
		// The first page gets false and the second gets true; this argument is all that tells the
		// two pages apart.
		bundle.putBoolean("monthend", false);
		fragments[0].setArguments(bundle);

		fragments[1] = new StocktakeRecordFragment();
		bundle = new Bundle();
		bundle.putBoolean("monthend", true);
		fragments[1].setArguments(bundle);

		initTabView();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments[position];
	}

	/**
	 * Keeps the fragment that the manager shows, which after a recreation is the one it restored
	 * rather than the one made in the constructor, so initData reaches the visible tabs.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragments[position] = (Fragment) super.instantiateItem(container, position);
		return fragments[position];
	}
	public void initData(){
		if(fragments != null){
			for(Fragment f : fragments){
				if(f instanceof BaseFragment){
					((BaseFragment)f).initData();
				}
			}
		}
	}
	@Override
	public int getCount() {
		return tabTitles.length;
	}

	private void initTabView() {
		tabViews = new View[tabTitles.length];
		currentPosition = 0;
		for(int i=0; i<tabViews.length; i++){
			// Inflated without a parent, so the layout's root parameters are dropped; the next
			// line sets match-parent in both directions explicitly.
			tabViews[i] = LayoutInflater.from(context).inflate(R.layout.tab_stocktake, null);
			tabViews[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			TextView tabTextview = (TextView)tabViews[i].findViewById(R.id.textView_tab);
			tabTextview.setText(tabTitles[i]);
			setTabView(tabViews[i], i==currentPosition);
		}
		
	}
	
	/**
	 * Returns the view built in the constructor for each position, so repeated calls return the
	 * same view object.
	 */
	public View getTabView(int position) {
		return tabViews[position];
	}
	
	private void setTabView(View view, boolean isSelected){
	}
}
