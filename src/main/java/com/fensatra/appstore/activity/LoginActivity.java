/*
 * Shop-selection screen and startup router for the app. On creation it reads the stored
 * shop-selected and logged-in flags, plus Tools.checkTimeout, and forwards straight to
 * MainActivity or StaffActivity without showing itself, clearing the stored staff login when the
 * session has timed out. When no shop is stored yet, the user types a shop number, either through
 * the MyKeyboard callbacks in setEditor or through the OK button. getStaffList then sends it to
 * the server, and on success saves the shop's id, number and name before moving on to
 * StaffActivity.
 */
package com.fensatra.appstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fensatra.appstore.lib.JsonReplyHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.lib.Tools;
import com.fensatra.appstore.obj.MyKeyboard;
import com.fensatra.appstore.obj.MyTopbar;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements MyTopbar.TopbarListener,MyKeyboard.KeyboardListener, View.OnClickListener{
    private MyTopbar topbar;
    /**
     * Holds the shop number as it is typed; it is emptied after every server reply, good or bad,
     * so each attempt starts from a blank field.
     */
    private EditText txt_shop;
    private MyKeyboard myKeyboard;
    private Button btn_ok;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        topbar = (MyTopbar)findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        myKeyboard = (MyKeyboard)findViewById(R.id.mykeyboard);	//小鍵盤
        myKeyboard.setKeyboardListener(this);

        txt_shop = (EditText)findViewById(R.id.txt_shop);
        // The custom keypad starts hidden and the field stays editable, so setEditor only receives
        // keys once something makes the keypad visible.
        myKeyboard.setVisibility(View.GONE);
        txt_shop.setEnabled(true);
        btn_ok = (Button)findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        // Routing order: a stored shop is required before anything else, then a stored login, then
        // a session that has not timed out; with no shop stored the method falls through and this
        // screen stays up.
        if((Boolean) DataManager.getDataByKey(this, Constants.DATA_IS_SELECT_SHOP, false)){
            //已選門市
            if((Boolean) DataManager.getDataByKey(this, Constants.DATA_IS_LOGIN, false)){
                //已登入
                if(!Tools.checkTimeout(this)){
                    //檢查是否有逾時
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                    // finish() followed by return keeps the login screen out of the back stack and
                    // skips any later setup.
                    finish();
                    return;

                }else{
                    Toast.makeText(getBaseContext(), R.string.alert_lbl_timeout, Toast.LENGTH_SHORT).show();
                    //設置Flag為false並把變數清空
                    DataManager.saveDataByKey(this, Constants.DATA_IS_LOGIN, false);
                    DataManager.saveDataByKey(this, Constants.DATA_STAFF_PASS, "");
                    DataManager.saveDataByKey(this, Constants.DATA_STAFF_ID, "");
                    DataManager.saveDataByKey(this, Constants.DATA_STAFF_ROLE_LIST, "");

                    Intent intent = new Intent(this, StaffActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                    finish();
                    return;

                }
            }else{
                //前往選店員頁
                Intent intent = new Intent(this, StaffActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                finish();
                return;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The version check only runs while no shop is stored, which is the only case in which
        // this screen stays visible.
        if(!(Boolean) DataManager.getDataByKey(this, Constants.DATA_IS_SELECT_SHOP, false)) {
            Tools.getVersion(this);


        }
    }

    @Override
    public void setEditor(String key) {
        // Keys are ignored once the field has reached KEY_SHOPNO_LEN characters; at that point
        // getStaffList has already been fired for the full number.
        if(txt_shop.getText().length()<Constants.KEY_SHOPNO_LEN){
            // "clear" empties the field, "x" deletes the last character, and any other key string
            // is appended as typed.
            if(key =="clear"){
                txt_shop.setText("");
            }else if(key == "x"){
                if (txt_shop.getText().length() <=1) {
                    txt_shop.setText("");
                }else{
                    txt_shop.setText(txt_shop.getText().subSequence(0, (txt_shop.getText().length() - 1)));
                }
            }else{
                txt_shop.setText(txt_shop.getText().append(key));
            }

            // Reaching the exact length submits at once; for example, with a length of 4, the
            // fourth digit typed sends the number without pressing OK.
            if(txt_shop.getText().length()==Constants.KEY_SHOPNO_LEN){
                getStaffList(txt_shop.getText().toString());
            }
        }
    }

    //跟後台拿元成員
    private void getStaffList(String shopno) {

        API.getStaffList(shopno, new JsonReplyHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("fensatra", "getStaffList: "+response);
                // The field is cleared before the reply is parsed, so a failed or rejected lookup
                // leaves it empty and ready for a new number.
                txt_shop.setText("");
                try{

                    if(response.getString("feedback").equals("success")){

                        // The shop's id, number and name all come from the reply's shop_auth
                        // object; a missing key throws JSONException and the toast below shows its
                        // message.
                        DataManager.saveDataByKey(LoginActivity.this, Constants.DATA_SHOP_ID, response.getJSONObject("shop_auth").getString("id"));
                        DataManager.saveDataByKey(LoginActivity.this, Constants.DATA_SHOP_NO, response.getJSONObject("shop_auth").getString("number"));
                        DataManager.saveDataByKey(LoginActivity.this, Constants.DATA_SHOP_NAME, response.getJSONObject("shop_auth").getString("name"));

                        // The flag is set only after the shop fields are stored, so on the next
                        // launch onCreate skips this screen.
                        DataManager.saveDataByKey(LoginActivity.this, Constants.DATA_IS_SELECT_SHOP, true);

                        Intent intent = new Intent(LoginActivity.this, StaffActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                        finish();

                    }else{
                        // A reply other than "success" shows the server's feedback_msg and leaves
                        // the user on this screen.
                        Toast.makeText(LoginActivity.this, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
                    }
                }catch (JSONException e){
                    Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                txt_shop.setText("");
                Toast.makeText(LoginActivity.this, responseString, Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishAffinity();	//關閉所有Activity
   }

    @Override
    public void topbarInitView() {
        // The right-hand topbar button is labelled for the version check, which topbarRight
        // triggers.
        topbar.setInitView("", true, "", 0, true, getString(R.string.topbar_lbl_version), 0, false);   //左鈕, 右鈕
        topbar.showVersionCode(false);

    }

    @Override
    public void topbarLeft() {

    }

    @Override
    public void topbarRight() {
        Tools.getVersion(this);
    }

    @Override
    public void onClick(View v) {
        if(v==btn_ok){
            // The OK button sends whatever has been typed, of any non-zero length, unlike the
            // keypad path, which waits for the full length.
            if(!(txt_shop.getText().toString().isEmpty())){
                getStaffList(txt_shop.getText().toString());
            }
        }
    }
}
