/*
 * Lets a logged-in clerk change their staff password on a screen with three fields: the current
 * password, the new password and a repeat of the new one. Input comes from an on-screen MyKeyboard
 * rather than the system keyboard. onTouch hides the soft input, onFocusChange shows the keypad
 * and tracks which field is current, and setEditor applies each key to that field. When a field
 * reaches the required length, setEditor moves focus to the next field. The OK button runs check,
 * which tests length and match, before save sends the change along with the stored staff
 * credentials.
 */
package com.fensatra.appstore.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fensatra.appstore.lib.JsonReplyHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.obj.MyKeyboard;
import com.fensatra.appstore.obj.MyTopbar;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements MyTopbar.TopbarListener, MyKeyboard.KeyboardListener, View.OnFocusChangeListener, View.OnClickListener, View.OnTouchListener {

    private MyTopbar topbar;
    private MyKeyboard myKeyboard;
    /**
     * currentEditor points at whichever of the three password fields last gained or lost focus,
     * and every keypad key is applied to it.
     */
    private EditText txt_password,txt_new_password,txt_new_password2,currentEditor;
    private Button btn_ok;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        myKeyboard = (MyKeyboard)findViewById(R.id.mykeyboard);
        myKeyboard.setKeyboardListener(this);
        // Kept invisible rather than gone, so it holds its layout space until a password field
        // takes focus.
        myKeyboard.setVisibility(View.INVISIBLE);

        txt_password = (EditText)findViewById(R.id.txt_password);
        txt_new_password = (EditText)findViewById(R.id.txt_new_password);
        txt_new_password2 = (EditText)findViewById(R.id.txt_new_password2);
        txt_password.setOnFocusChangeListener(this);
        txt_new_password.setOnFocusChangeListener(this);
        txt_new_password2.setOnFocusChangeListener(this);
        // Touch is routed through onTouch on all three fields so the system keyboard is dismissed
        // and only the custom keypad is used.
        txt_password.setOnTouchListener(this);
        txt_new_password.setOnTouchListener(this);
        txt_new_password2.setOnTouchListener(this);
        btn_ok = (Button)findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        initView();

    }


    private void initView() {

    }

    /**
     * Runs nothing unless check passes. The server receives the typed current and new passwords
     * plus the stored staff id and password. Success shows a toast and closes the screen; any
     * error only shows a toast, so the fields keep their contents.
     */
    private void save() {
       if(check()){
           String login_clerk_id = (String) DataManager.getDataByKey(SettingActivity.this, Constants.DATA_STAFF_ID,"");
           String login_clerk_pass = (String) DataManager.getDataByKey(SettingActivity.this, Constants.DATA_STAFF_PASS,"");
           String pwd = txt_password.getText().toString();
           String newpwd = txt_new_password.getText().toString();
            API.changePwd(pwd,newpwd,login_clerk_id,login_clerk_pass,new JsonReplyHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i("appstore","changePwd: "+response);
                    try {
                        if(response.getString("feedback").equals("success")) {
                            Toast.makeText(SettingActivity.this, R.string.alert_lbl_success, Toast.LENGTH_LONG).show();
                            finishActivity();
                        }else{
                            Toast.makeText(SettingActivity.this, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(SettingActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(SettingActivity.this, responseString, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Tests in a fixed order and stops at the first problem: current password length, new password
     * length, repeat length, then whether the two new passwords are equal. Only that first problem
     * gets a toast and focus.
     */
    private boolean check() {
        boolean valid = false;
        Log.i("devstudio",String.format("%d,%d,%d",txt_password.getText().toString().length(),txt_new_password.getText().toString().length(),txt_new_password2.getText().toString().length()));
        // Each length must equal KEY_STAFF_PWD_LEN exactly, so both shorter and longer input fail.
        if(txt_password.getText().toString().length()!=Constants.KEY_STAFF_PWD_LEN){
            Toast.makeText(SettingActivity.this, getString(R.string.alert_lbl_password), Toast.LENGTH_LONG).show();
            txt_password.requestFocus();
            txt_password.setFocusable(true);
        }else if(txt_new_password.getText().toString().length()!=Constants.KEY_STAFF_PWD_LEN){
            Toast.makeText(SettingActivity.this, getString(R.string.alert_lbl_new_password), Toast.LENGTH_LONG).show();
            txt_new_password.requestFocus();
            txt_new_password.setFocusable(true);
        }else if(txt_new_password2.getText().toString().length()!=Constants.KEY_STAFF_PWD_LEN){
            Toast.makeText(SettingActivity.this, getString(R.string.alert_lbl_new_password2), Toast.LENGTH_LONG).show();
            txt_new_password2.requestFocus();
            txt_new_password2.setFocusable(true);
        }else if(!txt_new_password2.getText().toString().equals(txt_new_password.getText().toString())){
            Toast.makeText(SettingActivity.this, getString(R.string.alert_lbl_new_password_nomatch), Toast.LENGTH_LONG).show();
            txt_new_password2.requestFocus();
            txt_new_password2.setFocusable(true);
        }else{
            valid = true;
        }
        return valid;
    }

    /**
     * Applies one keypad key to currentEditor: "clear" empties the field, "x" removes the last
     * character, and any other key is appended if there is room.
     */
    @Override
    public void setEditor(String key) {
        if (key =="clear")
            currentEditor.setText("");
        else if(key == "x"){
            // Deletion happens before the length check below, so it also works on a full field;
            // afterwards the field is one short and nothing is appended.
            if(currentEditor.getText().length()<=1)
                currentEditor.setText("");
            else
                currentEditor.setText(currentEditor.getText().subSequence(0,currentEditor.getText().length()-1));
        }

        // A full field accepts no more characters. With a required length of N, the key that
        // brings a field from N-1 to N characters moves focus to the next field. Filling the
        // repeat field leaves focus there because it has no successor.
        if(currentEditor.getText().length()< Constants.KEY_STAFF_PWD_LEN) {
            if (key != "clear" && key != "x")
                currentEditor.setText(currentEditor.getText().append(key));
            // a full password moves input on to the next field
            if(currentEditor.getText().length() == Constants.KEY_STAFF_PWD_LEN) {
                if(currentEditor==txt_password){
                    currentEditor = txt_new_password;
                }else if(currentEditor==txt_new_password){
                    currentEditor = txt_new_password2;
                }
                    currentEditor.requestFocus();
                currentEditor.setFocusable(true);
            }
        }
        // Keeps the caret at the end after each setText, so the next key appends at the end.
        currentEditor.setSelection(currentEditor.getText().length());
    }

    @Override
    public void topbarInitView() {
        topbar.setInitView(getString(R.string.topbar_lbl_resetpwd), true, getString(R.string.topbar_lbl_back), R.drawable.btn_back,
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
    public void onFocusChange(View v, boolean hasFocus) {
        if(v == txt_password || v == txt_new_password || v==txt_new_password2){
            // Focus loss also assigns currentEditor, so the field that gains focus next must
            // arrive after this to become current.
            currentEditor = (EditText)v;
            if(hasFocus)
                myKeyboard.setVisibility(View.VISIBLE);
            else
                myKeyboard.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == btn_ok){
            save();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The field still gets the touch so it can take focus, then the soft keyboard is hidden.
        // Returning true stops any further handling of the event.
        v.onTouchEvent(event);
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return true;
    }


}
