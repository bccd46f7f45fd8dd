/*
 * Shows stocktake records on tabbed pages. A ViewPager is given a
 * StocktakeRecordFragmentPagerAdapter, the TabLayout is linked to it, and each tab then takes its
 * view from the adapter's getTabView. The top bar offers only a back action, which finishes the
 * screen.
 */
package com.fensatra.appstore.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.adapter.viewpager.StocktakeRecordFragmentPagerAdapter;
import com.fensatra.appstore.obj.MyTopbar;

public class StocktakeRecordActivity extends BaseActivity implements MyTopbar.TopbarListener, View.OnClickListener  {
    private static final String TAG = StocktakeRecordActivity.class.getSimpleName();

    private MyTopbar topbar;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private StocktakeRecordFragmentPagerAdapter pagerAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stocktake_record);

        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        initView();
    }

    @Override
    public void onClick(View v) {}


    @Override
    public void topbarInitView() {
        topbar.setInitView(getString(R.string.topbar_lbl_stock_take_record), true, getString(R.string.topbar_lbl_back), R.drawable.btn_back, false, "", 0, true);
    }

    @Override
    public void topbarLeft() {
        finishActivity();
    }

    @Override
    public void topbarRight() {}

    private void initView() {

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new StocktakeRecordFragmentPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds the tabs from the adapter's pages, so custom tab views can
        // only be set after this call.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(0);
        // Each tab index matches the page index that is passed to getTabView.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(pagerAdapter.getTabView(i));
        }
    }
}
