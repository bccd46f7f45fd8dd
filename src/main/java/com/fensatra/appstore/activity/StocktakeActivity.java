/*
 * Hosts the stocktake screen as swipeable tabs. StocktakeFragmentPagerAdapter supplies the pages
 * to the ViewPager, and the TabLayout mirrors them with custom tab views from the same adapter.
 * The right topbar button opens StocktakeRecordActivity. Any activity result asks the adapter to
 * reload its data through initData.
 */
package com.fensatra.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.adapter.viewpager.StocktakeFragmentPagerAdapter;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.obj.MyTopbar;

public class StocktakeActivity extends BaseActivity implements MyTopbar.TopbarListener, View.OnClickListener {
    private static final String TAG = StocktakeActivity.class.getSimpleName();

    private MyTopbar topbar;

    private EditText txt_invoiceno;
    private EditText txt_suppliername;
    private Button btn_stocktake;
    private Button btn_monthcheck;
    private Button btn_complain;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private StocktakeFragmentPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stocktake);

        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        initView();
    }

    private void initView(){
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new StocktakeFragmentPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates one tab per adapter page, so the loop below must come after
        // it to find those tabs.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);

        // Each tab's default view is replaced by the view the adapter builds for that index.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(pagerAdapter.getTabView(i));
        }
    }

    @Override
    public void onClick(View v) {
        
    }

    @Override
    public void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
    }

    private void initData(){
        // Does nothing when pagerAdapter has not been created.
        if (pagerAdapter != null) pagerAdapter.initData();
    }

    private void complain(){

    }

    @Override
    public void topbarInitView() {
        topbar.setInitView(getString(R.string.topbar_lbl_stock_take),
                true,
                getString(R.string.topbar_lbl_back),
                R.drawable.btn_back,
                false,
                "",
                R.drawable.icon_stocktake_record,
                false);
    }

    @Override
    public void topbarLeft() {
        finishActivity();
    }

    @Override
    public void topbarRight() {
        Intent intent = new Intent(this, StocktakeRecordActivity.class);
        startNewActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the pages after any returning activity, whatever the request and result codes.
        initData();
    }

    private void getSupplierList(Boolean popup) {

    }

    private String getSlugByName(String name) {
        return null;
    }
}
