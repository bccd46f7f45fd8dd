/*
 * Manager view of the selected shop's clerks, listed with StaffMgrListAdapter, plus a button that
 * opens NewStaffActivity. initView wires the views and fills the shop labels once. The list is
 * fetched on every resume and on swipe-to-refresh, and each reply is parsed into a Staff list with
 * a header row first. Rows get no click listener here. Returning from NewStaffActivity resumes
 * this screen, which triggers a reload.
 */
package com.fensatra.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.appstore.lib.JsonReplyHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.adapter.StaffMgrListAdapter;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.model.Staff;
import com.fensatra.appstore.obj.MyTopbar;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffManagerActivity extends BaseActivity implements MyTopbar.TopbarListener, View.OnClickListener {

    private MyTopbar topbar;

    private TextView lbl_shopno;
    private TextView lbl_shopname;

    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private Button btn_new;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_manager);

        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        // initView must run before onResume because getData relies on listView and
        // swipeRefreshLayout being set.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume makes the list reflect changes made in NewStaffActivity after
        // returning.
        getData();
    }

    private void initView() {
        btn_new = (Button) findViewById(R.id.btn_new);
        btn_new.setOnClickListener(this);

        lbl_shopno = (TextView) findViewById(R.id.lbl_shopno);
        lbl_shopname = (TextView) findViewById(R.id.lbl_shopname);
        listView = (ListView) findViewById(R.id.listview);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });

        // The shop number and name go into separate labels; each defaults to "" when nothing is
        // stored.
        String shop_no = (String) DataManager.getDataByKey(this, Constants.DATA_SHOP_NO, "");
        String shop_name = (String) DataManager.getDataByKey(this, Constants.DATA_SHOP_NAME, "");
        lbl_shopno.setText(shop_no);
        lbl_shopname.setText(shop_name);

        // Moves the button to the end of its parent's drawing order so it is drawn above views
        // that overlap it.
        btn_new.bringToFront();
    }

    private void getData(){
        String shop_no = (String) DataManager.getDataByKey(this, Constants.DATA_SHOP_NO, "");

        getStaffList(shop_no);
    }

    private void getStaffList(String shopno){
        API.getStaffList(shopno, new JsonReplyHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("appstore", "getStaffList: " + response);

                try {
                    // Only "success" fills the list; other feedback shows feedback_msg as a toast.
                    if(response.getString("feedback").equals("success")){

                        final List<Staff> data = new ArrayList<Staff>();

                        // first row acts as the column header
                        Staff staff_header = new Staff( "",
                                StaffManagerActivity.this.getString(R.string.lbl_stafflist_no),
                                StaffManagerActivity.this.getString(R.string.lbl_stafflist_dept),
                                StaffManagerActivity.this.getString(R.string.lbl_stafflist_name),
                                StaffManagerActivity.this.getString(R.string.lbl_stafflist_phone));
                        // The header sits at index 0 of the data the adapter receives, ahead of
                        // every clerk.
                        data.add(staff_header);

                        // If an entry lacks a field, the loop stops, but the header and the rows
                        // already added are still shown.
                        try {
                            JSONArray stafflist = response.getJSONObject("shop_auth").getJSONArray("clerk_list");
                            for (int i=0; i<stafflist.length(); i++){
                                JSONObject obj = stafflist.getJSONObject(i);

                                Staff staff = new Staff( obj.getString("id"),
                                        obj.getString("number"),
                                        obj.getString("dept"),
                                        obj.getString("name"),
                                        obj.getString("phone") );

                                data.add(staff);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        // A fresh adapter replaces the previous one, so a refresh does not
                        // duplicate rows.
                        StaffMgrListAdapter adapter = new StaffMgrListAdapter(StaffManagerActivity.this, data);
                        listView.setAdapter(adapter);

                    }else{
                        Toast.makeText(StaffManagerActivity.this, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {

                }
                // A JSONException in the outer block ends with no message, but the spinner is
                // still reset here.
                if (swipeRefreshLayout.isRefreshing()){
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (swipeRefreshLayout.isRefreshing()){
                    swipeRefreshLayout.setRefreshing(false);
                }
                Toast.makeText(StaffManagerActivity.this, responseString, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void topbarInitView() {
        topbar.setInitView(getString(R.string.topbar_lbl_staffmgr),
                true,
                getString(R.string.topbar_lbl_back),
                R.drawable.btn_back,
                false,
                "",
                0,
                true);
    }

    @Override
    public void topbarLeft() {
        finishActivity();
    }

    @Override
    public void topbarRight() {

    }

    @Override
    public void onClick(View v) {
        // btn_new is the only view registered with this listener.
        if (v == btn_new){
            Intent intent = new Intent(this, NewStaffActivity.class);
            startNewActivity(intent);
        }
    }
}
