/*
 * Shows the current shop's points records in a list that can be pulled down to reload. getData
 * sends the stored shop id and clerk credentials to API.getPointRecordList, builds one Record per
 * entry in "rebate_records", and gives the whole list to a new RedeemRecordListAdapter. The
 * request runs from onResume, from the swipe gesture and from refresh, so the list is fetched
 * again each time the screen comes back to the front. The swipe spinner is stopped on both success
 * and failure replies.
 */
package com.fensatra.appstore.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.appstore.lib.JsonReplyHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.adapter.RedeemRecordListAdapter;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.model.Record;
import com.fensatra.appstore.obj.MyTopbar;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemRecordActivity extends BaseActivity implements
		MyTopbar.TopbarListener,View.OnClickListener
{

	private MyTopbar topbar;
	private TextView lbl_shopno;
	private TextView lbl_shopname;
	private ListView listView;
	/**
	 * Replaced with a new list on each successful reply, never added to across requests.
	 */
	private List<Record> data;

	private SwipeRefreshLayout swipeRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem_record);
		topbar = (MyTopbar) findViewById(R.id.mytopbar);
		topbar.setTopbarListener(this);

		initView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// onCreate is followed by onResume, so the first load also happens here and not in
		// onCreate.
		getData();
	}

	private void initView() {
		lbl_shopno = (TextView) findViewById(R.id.lbl_shopno);
		lbl_shopname = (TextView) findViewById(R.id.lbl_shopname);
		listView=(ListView) findViewById(R.id.listview);

		swipeRefreshLayout= (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh()
			{
				getData();
			}
		});
		// UI
		String shop_no = (String) DataManager.getDataByKey(this,
				Constants.DATA_SHOP_NO, "");
		String shop_name = (String) DataManager.getDataByKey(this,
				Constants.DATA_SHOP_NAME, "");
		lbl_shopno.setText(shop_no);
		lbl_shopname.setText(shop_name);
	}

	private void getData()
	{
		String shop_id = (String) DataManager.getDataByKey(this,
				Constants.DATA_SHOP_ID, "");
		// 店員
		String login_clerk_id = (String) DataManager.getDataByKey(this,
				Constants.DATA_STAFF_ID, "");
		String login_clerk_pass = (String) DataManager.getDataByKey(this,
				Constants.DATA_STAFF_PASS, "");
		API.getPointRecordList(shop_id, login_clerk_id, login_clerk_pass, new JsonReplyHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response)
			{
				Log.i("fensatra", "getPointRecordList: " + response);

				try
				{
					if (response.getString("feedback").equals("success"))
					{
						// A fresh list is built for each reply, so reloading never duplicates rows
						// already shown.
						data=new ArrayList<Record>();
						try
						{
							JSONArray records=response.getJSONArray("rebate_records");
							for (int i =0;i<records.length();i++)
							{
								JSONObject obj=records.getJSONObject(i);
								Record record=new Record(obj.getString("id"), obj.getString("invoice_no"), obj.getString("price"), obj.getString("code"));

								data.add(record);
							}
						} catch(JSONException ex) {
							ex.printStackTrace();
						}

						// Listview
						RedeemRecordListAdapter adapter = new RedeemRecordListAdapter(RedeemRecordActivity.this, data);
						// A new adapter is set on each load instead of updating the old one.
						listView.setAdapter(adapter);
					}
					else
					{
						// 失敗
						Toast.makeText(RedeemRecordActivity.this,
								response.getString("feedback_msg"),
								Toast.LENGTH_LONG).show();
					}
				} catch(JSONException e)
				{
				}


				// This runs after the parse attempt whether it worked or not, so the
				// pull-to-refresh spinner always stops once a success reply arrives.
				if(swipeRefreshLayout.isRefreshing())
				{
					swipeRefreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable)
			{
				if(swipeRefreshLayout.isRefreshing())
				{
					swipeRefreshLayout.setRefreshing(false);
				}
				Toast.makeText(RedeemRecordActivity.this, responseString, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Public entry point for reloading, with the same effect as a swipe.
	 */
	public void refresh()
	{
		getData();
	}

	@Override
	public void topbarInitView() {
		topbar.setInitView(getString(R.string.topbar_lbl_point_record), true, getString(R.string.topbar_lbl_back), R.drawable.btn_back, false, "", 0,true);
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
	}
}
