/*
 * Takes a PIN on an on-screen keyboard for the clerk chosen in StaffActivity and logs that clerk
 * in. initView reads the Staff object stored under DATA_STAFF. MyKeyboard feeds keys to setEditor,
 * which builds up the password field. Once the field reaches KEY_STAFF_PWD_LEN characters, login
 * sends staff.id and the PIN to API.login. A success reply stores the login flag, clerk id, pass
 * and permission set and opens MainActivity. Back and the left topbar button both clear DATA_STAFF
 * and return to a new StaffActivity.
 */
package com.fensatra.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.appstore.lib.JsonReplyHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.model.Staff;
import com.fensatra.appstore.obj.MyKeyboard;
import com.fensatra.appstore.obj.MyTopbar;

import cz.msebera.android.httpclient.Header;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffLoginActivity extends BaseActivity implements MyTopbar.TopbarListener, MyKeyboard.KeyboardListener {

    private MyTopbar topbar;
    private MyKeyboard myKeyboard;

    private TextView lbl_staff_no;
    private TextView lbl_staff_name;
    private EditText txt_password;

    /**
     * Loaded in initView; its id is what login sends with the PIN.
     */
    private Staff staff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_login);

        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        myKeyboard = (MyKeyboard) findViewById(R.id.mykeyboard);
        myKeyboard.setKeyboardListener(this);

        lbl_staff_no = (TextView) findViewById(R.id.lbl_staff_no);
        lbl_staff_name = (TextView) findViewById(R.id.lbl_staff_name);
        txt_password = (EditText) findViewById(R.id.txt_password);

        initView();
    }

    private void initView() {
        // When no clerk is stored, staff is null and both labels are cleared. The number label
        // shows the clerk's number in parentheses.
        staff = (Staff) DataManager.getJsonDataByKey(this, Constants.DATA_STAFF, Staff.class);
        if (staff != null){
            lbl_staff_no.setText(String.format("(%s)", staff.number));
            lbl_staff_name.setText(staff.dept + " - " + staff.name);
        }else{
            lbl_staff_no.setText("");
            lbl_staff_name.setText("");
        }
    }

    /**
     * The key "clear" empties the field, "x" deletes the last character, and any other key is
     * appended. Keys are only handled while the field is shorter than the PIN length. E.g. with a
     * length of 6, a sixth digit triggers login, and further keys are ignored until the reply
     * clears the field.
     */
    @Override
    public void setEditor(String key) {
        if (txt_password.getText().length() < Constants.KEY_STAFF_PWD_LEN){
            if (key == "clear"){
                txt_password.setText("");
            }else if (key == "x"){
                // With one character or none left, the field is emptied instead of taking a
                // subSequence.
                if (txt_password.getText().length() <= 1){
                    txt_password.setText("");
                }else{
                    txt_password.setText(txt_password.getText().subSequence(0, txt_password.getText().length()-1));
                }
            }else{
                // Appends to the field's Editable, then sets that same text back.
                txt_password.setText(txt_password.getText().append(key));
            }

            // log in automatically once the full PIN has been entered
            if (txt_password.getText().length() == Constants.KEY_STAFF_PWD_LEN){
                login(staff.id, txt_password.getText().toString());
            }
        }
    }


    private void login(String clerkId, String pwd){
        API.login(clerkId, pwd, new JsonReplyHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("appstore", "login: " + response);

                // The field is cleared on every reply that reaches onSuccess, whatever the
                // feedback, which lets the keyboard accept input again.
                txt_password.setText("");
                try {
                    if(response.getString("feedback").equals("success")){

                        String id = response.getJSONObject("clerk_auth").getString("id");
                        String pass = response.getJSONObject("clerk_auth").getString("pass");

                        JSONArray list = response.getJSONObject("clerk_auth").getJSONArray("permission_list");
                        // The HashSet drops any permission name that appears twice in the reply.
                        Set<String> permission_list = new HashSet<String>();
                        for (int i = 0; i < list.length(); i++){
                            permission_list.add(list.getString(i));
                        }

                        // Login flag, pass, clerk id and permission set are written before
                        // MainActivity starts.
                        DataManager.saveDataByKey(StaffLoginActivity.this, Constants.DATA_IS_LOGIN, true);
                        DataManager.saveDataByKey(StaffLoginActivity.this, Constants.DATA_STAFF_PASS, pass);
                        DataManager.saveDataByKey(StaffLoginActivity.this, Constants.DATA_STAFF_ID, id);
                        DataManager.saveDataByKey(StaffLoginActivity.this, Constants.DATA_STAFF_ROLE_LIST, permission_list);

                        Intent intent = new Intent(StaffLoginActivity.this, MainActivity.class);
                        startNewActivity(intent);
                        // Finishing keeps the login screen out of the back stack once MainActivity
                        // is shown.
                        finish();
                    }else{
                        Toast.makeText(StaffLoginActivity.this, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(StaffLoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Clearing the field on failure too re-enables PIN entry.
                txt_password.setText("");
                Toast.makeText(StaffLoginActivity.this, responseString, Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void topbarInitView() {
        topbar.setInitView("",
                false,
                getString(R.string.topbar_lbl_back),
                R.drawable.btn_back, false,
                "",
                0,
                true);
    }

    @Override
    public void topbarLeft() {
        // Storing null under DATA_STAFF removes the chosen clerk, so a new login screen needs a
        // fresh pick from StaffActivity.
        DataManager.saveJsonDataByKey(this, Constants.DATA_STAFF , null);
        Intent intent = new Intent(this, StaffActivity.class);
        startNewActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_enter_out, R.anim.slide_exit_out);
    }

    @Override
    public void topbarRight() {

    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like the left topbar button.
        topbarLeft();
    }
}
