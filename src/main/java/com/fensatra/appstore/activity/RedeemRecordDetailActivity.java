/*
 * Shows one points record passed in the Intent and lets the clerk reopen its QR code or delete it.
 * The record arrives as a Serializable extra under Constants.POST_redeem_record and fills the
 * invoice and amount fields. Reopening the QR code, the top bar back action and the system back
 * key all open QrcodeActivity with that same record. Deleting asks for confirmation in a
 * PopupDialog, then sends the record id with the stored clerk credentials to
 * API.deletePointRecord, and on success goes to RedeemRecordActivity.
 */
package com.fensatra.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.appstore.lib.JsonReplyHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.model.Record;
import com.fensatra.appstore.obj.Callback;
import com.fensatra.appstore.obj.MyTopbar;
import com.fensatra.appstore.obj.PopupDialog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemRecordDetailActivity extends BaseActivity implements
		MyTopbar.TopbarListener, View.OnClickListener {

	private MyTopbar topbar;
	private TextView lbl_shopno;
	private TextView lbl_shopname;
	private RelativeLayout main_pane;
	private EditText txt_no;
	private EditText txt_amount;
	private Button btn_qrcode;
	private Button btn_delete;
	/**
	 * Null when the Intent carries no record, in which case both fields stay empty.
	 */
	private Record iniRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem_record_detail);
		topbar = (MyTopbar) findViewById(R.id.mytopbar);
		topbar.setTopbarListener(this);

		// The views must be looked up before the record is read, since the record fills txt_no and
		// txt_amount.
		initView();
		iniRecord=(Record)getIntent().getSerializableExtra(Constants.POST_redeem_record);
		if (iniRecord!=null)
		{
			txt_no.setText(iniRecord.invoice_no);
			txt_amount.setText(iniRecord.amount);
		}
	}

	private void initView() {
		lbl_shopno = (TextView) findViewById(R.id.lbl_shopno);
		lbl_shopname = (TextView) findViewById(R.id.lbl_shopname);
		main_pane = (RelativeLayout) findViewById(R.id.main_pane);
		txt_no = (EditText) findViewById(R.id.txt_no);
		txt_amount = (EditText) findViewById(R.id.txt_amount);
		
		txt_no.setOnClickListener(this);
		txt_amount.setOnClickListener(this);
		main_pane.setOnClickListener(this);
		
		btn_qrcode = (Button) findViewById(R.id.btn_qrcode);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_qrcode.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		
		// UI
		String shop_no = (String) DataManager.getDataByKey(this,
				Constants.DATA_SHOP_NO, "");
		String shop_name = (String) DataManager.getDataByKey(this,
				Constants.DATA_SHOP_NAME, "");
		lbl_shopno.setText(shop_no);
		lbl_shopname.setText(shop_name);
	}

	@Override
	public void topbarInitView() {
		topbar.setInitView(getString(R.string.topbar_lbl_point_record_detail), true, getString(R.string.topbar_lbl_back), R.drawable.btn_back, false, "", 0,true);
	}

	@Override
	public void topbarLeft() {
		// The same record is passed on, so the QR screen shows the code of the entry being viewed.
		Intent intent = new Intent(RedeemRecordDetailActivity.this, QrcodeActivity.class);
		intent.putExtra(Constants.POST_redeem_record, iniRecord);
		startActivity(intent);
		finishActivity();
	}

	@Override
	public void topbarRight() {
		
	}

	@Override
	public void onClick(View v) {
		if(v==btn_qrcode)
		{
			// Reuses the top bar back action, so this button and the back arrow both go to the QR
			// code screen.
			topbarLeft();
		}else if(v==btn_delete)
		{
			PopupDialog popupDialog = new PopupDialog(RedeemRecordDetailActivity.this, getString(R.string.lbl_point_delete));
			popupDialog.setPopupDialogCallback(new Callback.PopupDialogCallback() {
				@Override
				public void onClick() {
					// The request is sent only after the clerk confirms in the dialog.
					delete(iniRecord.id);
				}
			});
			popupDialog.show();
		}
	}

	private void delete(String ID)
	{
		// 店員
		String login_clerk_id = (String) DataManager.getDataByKey(this,
				Constants.DATA_STAFF_ID, "");
		String login_clerk_pass = (String) DataManager.getDataByKey(this,
				Constants.DATA_STAFF_PASS, "");

		// Only the record id and the clerk id and password are sent; no shop id is included.
		API.deletePointRecord(ID, login_clerk_id, login_clerk_pass, new JsonReplyHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response)
			{
				Log.i("fensatra", "deletePointRecord: " + response);
				try
				{
					if (response.getString("feedback").equals("success"))
					{
						Toast.makeText(RedeemRecordDetailActivity.this,
								R.string.alert_lbl_success,
								Toast.LENGTH_LONG).show();
						// A new list screen is opened, and its onResume fetches a list without the
						// deleted entry.
						Intent intent = new Intent(RedeemRecordDetailActivity.this, RedeemRecordActivity.class);
						startActivity(intent);
						finishActivity();
					}
					else
					{
						// 失敗
						Toast.makeText(RedeemRecordDetailActivity.this,
								response.getString("feedback_msg"),
								Toast.LENGTH_LONG).show();
					}
				} catch(JSONException e)
				{
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable)
			{
				Toast.makeText(RedeemRecordDetailActivity.this, responseString,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// The default back handling runs first, and then the top bar back step, so the system back
		// key also opens the QR code screen for this record.
		super.onBackPressed();
		topbarLeft();
	}
}
