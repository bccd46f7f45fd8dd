/*
 * Runs the screen where a clerk enters an invoice number and amount to create a points record.
 * Taps on the two fields choose which one the custom on-screen keyboard edits, and setEditor
 * applies key strings to that field. After check passes, save sends the entry together with the
 * stored shop and clerk credentials through API.addInvoice. A successful reply is turned into a
 * Record and handed to QrcodeActivity, and this screen is closed.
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
import com.fensatra.appstore.obj.MyKeyboard;
import com.fensatra.appstore.obj.MyTopbar;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemActivity extends BaseActivity implements
		MyTopbar.TopbarListener, View.OnClickListener,MyKeyboard.KeyboardListener {

	private MyTopbar topbar;
	private TextView lbl_shopno;
	private TextView lbl_shopname;
	private RelativeLayout main_pane;
	private EditText txt_no;
	private EditText txt_amount;
	private Button btn_ok;
	// 軟鍵盤
	private EditText currentTxt = null;
	/**
	 * Starts hidden in initView and is shown only after a tap on one of the two fields.
	 */
	private MyKeyboard myKeyboard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem);
		topbar = (MyTopbar) findViewById(R.id.mytopbar);
		topbar.setTopbarListener(this);

		initView();
	}

	/**
	 * Shop number and name come from DataManager and fall back to empty labels when nothing is
	 * stored.
	 */
	private void initView() {
		myKeyboard=(MyKeyboard) findViewById(R.id.mykeyboard);
		myKeyboard.setKeyboardListener(this);
		myKeyboard.setVisibility(View.GONE);
		lbl_shopno = (TextView) findViewById(R.id.lbl_shopno);
		lbl_shopname = (TextView) findViewById(R.id.lbl_shopname);
		main_pane = (RelativeLayout) findViewById(R.id.main_pane);
		txt_no = (EditText) findViewById(R.id.txt_no);
		txt_amount = (EditText) findViewById(R.id.txt_amount);
		
		txt_no.setOnClickListener(this);
		txt_amount.setOnClickListener(this);
		main_pane.setOnClickListener(this);
		
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		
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
		topbar.setInitView(getString(R.string.topbar_lbl_point), true, getString(R.string.topbar_lbl_back), R.drawable.btn_back, false, "", 0,true);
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
		// Every click hides the custom keyboard first, so a tap on the button or the background
		// leaves it closed, and a field tap reopens it.
		myKeyboard.setVisibility(View.GONE);
		if(v==btn_ok)
		{
			save();
		}
		else if(v==txt_amount)
		{
			hideKeyboard();
			// Records which field later key strings go to, before the keyboard is made visible.
			currentTxt=txt_amount;
			myKeyboard.setVisibility(View.VISIBLE);
		}
		else if(v==txt_no)
		{
			hideKeyboard();
			currentTxt=txt_no;
			myKeyboard.setVisibility(View.VISIBLE);
		}
		else if(v==main_pane)
		{
			// A background tap clears focus only from the last field chosen; before any field is
			// tapped there is nothing to clear.
			if(currentTxt!=null)
			{
				currentTxt.clearFocus();
			}
		}
	}

	/**
	 * Does nothing unless check passes, so at most one request goes out per valid tap.
	 */
	private void save()
	{
		if (check())
		{
			String invoice_no=txt_no.getText().toString();
			String amount=txt_amount.getText().toString();
			String shop_id = (String) DataManager.getDataByKey(this,
					Constants.DATA_SHOP_ID, "");
			// 店員
			String login_clerk_id = (String) DataManager.getDataByKey(this,
					Constants.DATA_STAFF_ID, "");
			String login_clerk_pass = (String) DataManager.getDataByKey(this,
					Constants.DATA_STAFF_PASS, "");

			// Shop id and clerk id and password are the stored values, or empty strings when none
			// are stored.
			API.addInvoice(shop_id, invoice_no, amount, login_clerk_id, login_clerk_pass, new JsonReplyHandler()
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response)
				{
					Log.i("fensatra", "addInvoice: " + response);
					try
					{
						// The server reports its result in the "feedback" field, and any value
						// other than "success" shows the server's "feedback_msg".
						if (response.getString("feedback").equals("success"))
						{
							String id=response.getJSONObject("rebate_qr").getString("id");
							String code=response.getJSONObject("rebate_qr").getString("code");
							String invoice_no=response.getJSONObject("rebate_qr").getString("invoice_no");
							// The reply's "price" becomes the record's amount, in the constructor
							// order id, invoice number, amount, code.
							String amount=response.getJSONObject("rebate_qr").getString("price");
							
							Record record=new Record(id,invoice_no, amount, code);
							
							
							Intent intent = new Intent(RedeemActivity.this, QrcodeActivity.class);
							intent.putExtra(Constants.POST_redeem_record, record);
							startNewActivity(intent);
							// The form is closed after the QR screen starts, so going back does
							// not return to the submitted entry.
							finish();
						}
						else
						{
							// 失敗
							Toast.makeText(RedeemActivity.this,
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
					Toast.makeText(RedeemActivity.this, responseString,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	
	/**
	 * Checks the invoice number before the amount, so only the first empty field gets a toast and
	 * focus.
	 */
	private boolean check() {
		boolean result = false;

		if (txt_no.getText().toString().equals(""))
		{
			Toast.makeText(RedeemActivity.this,
					getString(R.string.alert_lbl_point_no),
					Toast.LENGTH_LONG).show();
			txt_no.requestFocus();
			txt_no.setFocusable(true);

		}else if(txt_amount.getText().toString().equals(""))
		{
			Toast.makeText(RedeemActivity.this,
					getString(R.string.alert_lbl_point_amount),
					Toast.LENGTH_LONG).show();
			txt_amount.requestFocus();
			txt_amount.setFocusable(true);

		}
		 else {
			result = true;
		}

		return result;
	}

	/**
	 * Edits currentTxt by key string: "clear" empties it, "x" drops the last character, and
	 * anything else is appended. For example "x" on "123" gives "12", "x" on "5" gives "", and "7"
	 * on "12" gives "127".
	 */
	public void setEditor(String key)
	{
		if("clear".equals(key))
		{
			currentTxt.setText("");
		}
		else if("x".equals(key))
		{
			if(currentTxt.getText().length() <= 1)
			{
				currentTxt.setText("");
			}
			else
			{
				currentTxt.setText(currentTxt.getText().subSequence(0, currentTxt.getText().length() - 1));
			}
		}
		else
		{	
			currentTxt.setText(currentTxt.getText().append(key));
		}
		// Moves the cursor back to the end, because replacing the text with setText would
		// otherwise leave it at the start.
		currentTxt.setSelection(currentTxt.getText().length());
	}
}
