/*
 * Shows a clerk the shop's coupon redemption records as a paged list that can be filtered by
 * keyword and date range. Every load goes through getData, which sends the stored shop and staff
 * credentials plus the filters, then rebuilds or extends the shared data list and hands it to the
 * adapter. Pull-to-refresh and the search button reload from the first row. Scrolling to the end
 * appends the next page until a page comes back empty. onResume reloads as many rows as are
 * already shown, so returning to the screen keeps the list length.
 */
package com.fensatra.appstore.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fensatra.appstore.lib.JsonReplyHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.adapter.RedemptionRecordsListAdapter;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.lib.Tools;
import com.fensatra.appstore.model.RedemptionRecordObj;
import com.fensatra.appstore.obj.DatePickerDialog;
import com.fensatra.appstore.obj.MyTopbar;
import com.fensatra.appstore.obj.OnLoadMoreListener;
import com.fensatra.appstore.obj.RecyclerViewLoadMoreScroll;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedemptionRecordsActivity extends BaseActivity implements MyTopbar.TopbarListener, View.OnClickListener  {
    private MyTopbar topbar;
    private EditText txt_key,txt_date;
    private ImageView btn_search;
    private RecyclerViewLoadMoreScroll scrollListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView listview;
    private RedemptionRecordsListAdapter adapter;
    private List<RedemptionRecordObj> data;
    /**
     * Set while a request is in flight; getData ignores any call made while it is true, so a
     * refresh during a load-more is dropped rather than queued.
     */
    private Boolean isLoading = false;
    /**
     * Page size: every fresh load asks for at least this many rows, and each load-more asks for
     * exactly this many.
     */
    private int size = 10;
    /**
     * Becomes true only when a load-more page returns no rows; it then stops further load-more
     * requests until a later successful load returns rows or is not a load-more.
     */
    private boolean isMax = false;
    /**
     * Both start empty and are sent as they are until the date picker sets them; picking dates
     * does not reload by itself, so the next search, refresh or scroll load applies them.
     */
    private String dateStartStr ="", dateEndStr="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redemption_records);

        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        data = new ArrayList<>();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from row 0 using the larger of the shown count and the page size, e.g. 25 rows
        // shown gives from=0, size=25, while 4 rows gives size=10.
        getData(false, 0, (data!=null && data.size()>=size)?data.size():size);
    }

    private void initView() {
        btn_search  = (ImageView)findViewById(R.id.btn_search);
        txt_key = (EditText)findViewById(R.id.txt_key);
        txt_date = (EditText)findViewById(R.id.txt_date);
        listview = (RecyclerView)findViewById(R.id.listview);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_layout);
        btn_search.setOnClickListener(this);
        txt_date.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always restarts at row 0 with one page, so rows loaded earlier by
                // scrolling are dropped.
                getData(false,0,size);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listview.setLayoutManager(layoutManager);
        adapter = new RedemptionRecordsListAdapter(this, data);
        listview.setAdapter(adapter);
        scrollListener = new RecyclerViewLoadMoreScroll(layoutManager);
        scrollListener.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
               if(!isMax){
                   // The offset is the current row count, e.g. 20 rows loaded asks for rows 20 to
                   // 29.
                   getData(true, data.size(), size);
               }
            }
        });
        listview.addOnScrollListener(scrollListener);
    }

    /**
     * isMore marks a load-more request, from is the row offset and size the row count; the size
     * parameter shadows the field of the same name. A loading dialog stays up until the reply
     * arrives.
     */
    private void getData(final boolean isMore, final int from, int size) {
        if(!isLoading){
            isLoading=true;
            final MaterialDialog materialDialog  = Tools.getMaterialDialog(this, getString(R.string.pd_loading));
            materialDialog.show();
            String shop_id =   (String) DataManager.getDataByKey(RedemptionRecordsActivity.this, Constants.DATA_SHOP_ID, "");
            String login_clerk_id = (String) DataManager.getDataByKey(RedemptionRecordsActivity.this, Constants.DATA_STAFF_ID,"");
            String login_clerk_pass = (String) DataManager.getDataByKey(RedemptionRecordsActivity.this, Constants.DATA_STAFF_PASS,"");
            String keyword = txt_key.getText().toString();
            String date_start = dateStartStr;
            String date_end = dateEndStr;
            // Offset and count are sent as decimal strings.
            API.getRedemptionRecord(shop_id, login_clerk_id, login_clerk_pass, keyword, date_start, date_end, ""+from, ""+size, new JsonReplyHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i("appstore","getRedemptionRecord: "+response);
                    if(materialDialog!=null){materialDialog.dismiss();}
                    try {
                        if(response.getString("feedback").equals("success")) {
                            // A fresh load, or any request from row 0, replaces the list with a
                            // new one; only a load-more past row 0 appends to the existing rows.
                            if(!isMore || from==0)
                                data  = new ArrayList<>();
                            JSONArray list = response.getJSONArray("redeem_list");
                            for(int i=0;i<list.length();i++){
                                String id = list.getJSONObject(i).getString("id");
                                String member = list.getJSONObject(i).getString("member");
                                String staff = list.getJSONObject(i).getString("staff");
                                String coupon = list.getJSONObject(i).getString("coupon");
                                String date = list.getJSONObject(i).getString("date");
                                // The constructor takes coupon before staff, unlike the order the
                                // fields are read in.
                                data.add(new RedemptionRecordObj(id, member, coupon, staff, date));
                            }
                            adapter.refresh(data);
                            // An empty reply to a fresh load does not set isMax, so scrolling can
                            // still request more afterwards.
                            if(isMore && list.length()==0){
                                isMax=true;
                            }else{
                                isMax=false;
                            }
                        }else{
                            Toast.makeText(RedemptionRecordsActivity.this, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // If parsing fails partway through, the rows added before the failure are
                        // still shown.
                        adapter.refresh(data);
                        Toast.makeText(RedemptionRecordsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }finally {
                        // Runs on every success-path outcome, so the refresh spinner stops and
                        // isLoading is released even after a server-side error or bad JSON.
                        if(swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);
                        isLoading=false;
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The failure path releases the same state as the finally block above; isMax
                    // keeps its previous value.
                    if(swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                    isLoading=false;
                    if(materialDialog!=null){materialDialog.dismiss();}
                    Toast.makeText(RedemptionRecordsActivity.this, responseString, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void topbarInitView() {
        topbar.setInitView(getString(R.string.topbar_lbl_redemption_records), true, getString(R.string.topbar_lbl_back), R.drawable.btn_back,
                false,"",0, true);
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
        Tools.hideKeyboard(RedemptionRecordsActivity.this,v);
        if(v == btn_search){
            // Search restarts from row 0 using the current keyword and the stored dates.
            getData(false, 0, size);
        }else if(v == txt_date){
            // The picker opens on the previously chosen range.
            DatePickerDialog datePickerDialog = new DatePickerDialog(RedemptionRecordsActivity.this,dateStartStr,dateEndStr);
            datePickerDialog.setDatePickerDialogListener(new DatePickerDialog.DatePickerDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onOK(String from, String to) {
                    RedemptionRecordsActivity.this.dateStartStr = from;
                    RedemptionRecordsActivity.this.dateEndStr = to;
                    // A one-day range shows a single date; otherwise the field shows "from ~ to".
                    if(from.equals(to))
                        txt_date.setText(from);
                    else
                        txt_date.setText(from+" ~ "+to);
                }
            });
            datePickerDialog.show();
        }
    }




}
