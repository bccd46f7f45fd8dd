/*
 * Shows the clerks of the currently selected shop as a list and lets the user pick one to log in
 * as. The shop number and name are read through DataManager. The list is fetched with
 * API.getStaffList on every resume and on each swipe-to-refresh. The reply handler builds a Staff
 * list whose index 0 is a header row made from string resources. Tapping any row but the header
 * saves that Staff under DATA_STAFF and hands over to StaffLoginActivity, which reads it back. The
 * right topbar button blanks the shop selection and returns to LoginActivity.
 */
package com.fensatra.appstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.appstore.lib.JsonReplyHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.adapter.StaffListAdapter;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.lib.Tools;
import com.fensatra.appstore.model.Staff;
import com.fensatra.appstore.obj.MyTopbar;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffActivity extends Activity implements MyTopbar.TopbarListener {

    private MyTopbar topbar;

    private TextView lbl_shopinfo;

    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Sets up the views and listeners but does not fetch the list, because onResume, which always
     * follows onCreate, does the first fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff);

        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        lbl_shopinfo = (TextView) findViewById(R.id.lbl_shopinfo);
        listView = (ListView) findViewById(R.id.listview);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // A pull-down reruns the same fetch as onResume; both reply paths stop the spinner again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Tools.getVersion(this);

        // Fetching here rather than in onCreate reloads the list every time the screen comes back
        // to the foreground.
        getData();
    }

    private void initView() {
        String shop_no = (String) DataManager.getDataByKey(this, Constants.DATA_SHOP_NO, "");
        String shop_name = (String) DataManager.getDataByKey(this, Constants.DATA_SHOP_NAME, "");
        // The shop number goes in parentheses on the first line and the name on the second; e.g.
        // "A01" and "Central" show as "(A01)" over "Central". With nothing stored, both default to
        // "" and the label shows "()" over an empty line.
        lbl_shopinfo.setText(String.format("(%s)\n%s", shop_no, shop_name));
    }

    private void getData(){
        // The shop number is read fresh on each call; when none is stored, the empty default is
        // still passed to the API.
        String shop_no = (String) DataManager.getDataByKey(this, Constants.DATA_SHOP_NO, "");

        getStaffList(shop_no);
    }

    private void getStaffList(String shopno){
        API.getStaffList(shopno, new JsonReplyHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("appstore", "getStaffList: " + response);

                try {
                    // Only a feedback of "success" builds the list; any other value shows
                    // feedback_msg. A missing key throws JSONException, which the outer catch
                    // shows as a toast.
                    if(response.getString("feedback").equals("success")){

                        // Declared final so the click listener below can look rows up by position.
                        final List<Staff> data = new ArrayList<Staff>();

                        // first row acts as the column header
                        Staff staff_header = new Staff( "",
                                StaffActivity.this.getString(R.string.lbl_stafflist_no),
                                StaffActivity.this.getString(R.string.lbl_stafflist_dept),
                                StaffActivity.this.getString(R.string.lbl_stafflist_name),
                                StaffActivity.this.getString(R.string.lbl_stafflist_phone) );
                        // With the header at index 0, list positions match data indices: position
                        // 1 is the first clerk from the reply.
                        data.add(staff_header);

                        // If an entry lacks a field, the inner catch stops the loop but keeps the
                        // header and the rows already added. The adapter is then still set with
                        // that partial list.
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

                        // A new adapter replaces the old one on each reply, so a refresh does not
                        // add rows twice.
                        StaffListAdapter adapter = new StaffListAdapter(StaffActivity.this, data);
                        listView.setAdapter(adapter);

                        // The listener is set again on each reply so it reads this reply's data
                        // list.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Position 0 is the header row and is ignored; e.g. tapping
                                // position 2 stores data.get(2), the second clerk.
                                if (position > 0){
                                    // StaffLoginActivity.initView reads this object back from
                                    // DATA_STAFF.
                                    DataManager.saveJsonDataByKey(view.getContext(), Constants.DATA_STAFF , data.get(position));

                                    Intent intent = new Intent(view.getContext(), StaffLoginActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                                    // This screen is finished; the back path of StaffLoginActivity
                                    // starts a new StaffActivity instead of returning to this one.
                                    finish();
                                }
                            }
                        });

                    }else{
                        Toast.makeText(StaffActivity.this, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(StaffActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // The spinner is reset after both success and error outcomes, since it may have
                // been started by a swipe.
                if (swipeRefreshLayout.isRefreshing()){
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (swipeRefreshLayout.isRefreshing()){
                    swipeRefreshLayout.setRefreshing(false);
                }
                Toast.makeText(StaffActivity.this, responseString, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void topbarInitView() {
        topbar.setInitView("",
                false,
                getString(R.string.topbar_lbl_version),
                0, false,
                getString(R.string.topbar_lbl_setting),
                R.drawable.btn_setting,
                false);
        topbar.showVersionCode(true);
    }

    @Override
    public void topbarLeft() {
        Tools.getVersion(this);
    }

    @Override
    public void topbarRight() {
        // Blanks the stored shop id, number and name and clears DATA_IS_SELECT_SHOP before
        // switching to LoginActivity.
        DataManager.saveDataByKey(this, Constants.DATA_SHOP_ID, "");
        DataManager.saveDataByKey(this, Constants.DATA_SHOP_NO, "");
        DataManager.saveDataByKey(this, Constants.DATA_SHOP_NAME, "");
        DataManager.saveDataByKey(this, Constants.DATA_IS_SELECT_SHOP, false);

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_enter_out, R.anim.slide_exit_out);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, finishAffinity also closes the activities below this
        // one in the task.
        super.onBackPressed();
        finishAffinity();
    }
}
