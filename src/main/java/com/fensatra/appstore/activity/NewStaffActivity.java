/*
 * Lets a staff member be created or, when the intent carries a clerk id, viewed, edited or
 * deleted. With no id the form opens at once in create mode. With an id, the profile is fetched,
 * then the department list, and only then does setInput fill the fields, so the department name
 * can be resolved. Password and mobile take their input from the on-screen MyKeyboard through
 * setEditor into whichever field is current, and the department field opens a picker fed by the
 * cached list. Save, edit and delete send the logged-in clerk's stored id and password, and close
 * the screen when the reply's feedback is "success".
 */
package com.fensatra.appstore.activity;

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
import com.fensatra.appstore.model.Dept;
import com.fensatra.appstore.model.Staff;
import com.fensatra.appstore.model.view.PopupListData;
import com.fensatra.appstore.obj.Callback;
import com.fensatra.appstore.obj.MyKeyboard;
import com.fensatra.appstore.obj.MyTopbar;
import com.fensatra.appstore.obj.PopupDialog;
import com.fensatra.appstore.obj.PopupListDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for topbar buttons, view clicks and MyKeyboard key presses.
 */
public class NewStaffActivity extends BaseActivity implements MyTopbar.TopbarListener, View.OnClickListener,
        MyKeyboard.KeyboardListener {
    private MyTopbar topbar;
    private MyKeyboard myKeyboard;

    /**
     * An empty string means create mode; any non-empty value is the clerk being edited and is sent
     * to the edit and delete calls.
     */
    private String iniID = "";
    /**
     * currentTxt is the field that MyKeyboard keys are written into; it is null until a field is
     * clicked, and the keyboard is only shown after it has been set.
     */
    private EditText txt_dept, txt_name, txt_no, txt_mobile, txt_password, currentTxt = null;
    private TextView lbl_password;
    private PopupListDialog dialog;
    private RelativeLayout main_pane;
    /**
     * Departments from the last successful fetch; null until then, and reused so later picker
     * opens skip the network.
     */
    private List<Dept> dataDept;
    /**
     * Department whose id is sent by save and edit; set by setInput in edit mode or by a pick in
     * the department popup.
     */
    private Dept currentDept;
    private Button btn_ok, btn_delete, btn_edit;
    /**
     * Profile loaded from the server; it stays null in create mode and until the detail request
     * succeeds.
     */
    private Staff staff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_staff);

        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        myKeyboard = (MyKeyboard) findViewById(R.id.mykeyboard);
        myKeyboard.setKeyboardListener(this);
        // Hidden until the password or mobile field is tapped.
        myKeyboard.setVisibility(View.GONE);

        main_pane = (RelativeLayout) findViewById(R.id.main_pane);
        txt_dept = (EditText) findViewById(R.id.txt_dept);
        txt_name = (EditText) findViewById(R.id.txt_name);
        txt_no = (EditText) findViewById(R.id.txt_no);
        txt_mobile = (EditText) findViewById(R.id.txt_mobile);
        txt_password = (EditText) findViewById(R.id.txt_password);
        lbl_password = (TextView) findViewById(R.id.lbl_password);

        txt_dept.setOnClickListener(this);
        txt_name.setOnClickListener(this);
        txt_no.setOnClickListener(this);
        txt_mobile.setOnClickListener(this);
        txt_password.setOnClickListener(this);

        main_pane.setOnClickListener(this);

        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_edit = (Button) findViewById(R.id.btn_edit);
        btn_ok.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_edit.setOnClickListener(this);

        main_pane.setVisibility(View.VISIBLE);

        // A missing extra is turned into "" so the isEmpty checks below can rely on a non-null
        // value.
        iniID = getIntent().getStringExtra(Constants.POST_clerk_id);
        if (iniID == null)
            iniID = "";

        getStaffDetail();
    }

    private void getStaffDetail() {
        // Create mode needs no server data, so the empty form is shown straight away.
        if (iniID.isEmpty()) {
            setInput();
        } else {
            API.getStaffDetail(iniID, new JsonReplyHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i("storeapp", "getStaffDetail: " + response);
                    try {
                        // The profile is kept, then departments are fetched with popup false, so
                        // setInput runs once they are known and can show the department's name
                        // rather than its id.
                        if (response.getString("feedback").equals("success")) {
                            JSONObject obj = response.getJSONObject("clerk_profile");
                            staff = new Staff(iniID, obj.getString("clerk_no"), obj.getString("dept_id"),
                                    obj.getString("name"), obj.getString("phone"));
                            getDeptList(false);
                        } else {
                            Toast.makeText(NewStaffActivity.this, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(NewStaffActivity.this, responseString, Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    /**
     * Switches the form between create and edit layouts; it also sets the topbar title, because
     * that depends on iniID.
     */
    private void setInput() {
        topbarInitView();

        // Create layout: the password is shown and required, only OK is offered, and the number is
        // editable.
        if (iniID.isEmpty() || staff == null) {
            lbl_password.setVisibility(View.VISIBLE);
            txt_password.setVisibility(View.VISIBLE);
            btn_ok.setVisibility(View.VISIBLE);
            btn_delete.setVisibility(View.GONE);
            btn_edit.setVisibility(View.GONE);

            txt_no.setEnabled(true);
            txt_no.setBackgroundResource(R.drawable.border_black);
        } else {
            // Starts with the staff's department id and an empty name, then scans the list for a
            // matching id. For example, with staff.dept "3" and an entry {id "3", name "Sales"},
            // the result is ("3", "Sales"); with no match the name stays empty.
            currentDept = new Dept(staff.dept, "");
            if (dataDept != null && dataDept.size() > 0) {
                for (int i = 0; i < dataDept.size(); i++)
                    if (dataDept.get(i).id.equals(staff.dept)) {
                        currentDept = new Dept(staff.dept, dataDept.get(i).name);
                    }
            }

            // If no department matched, this field is blank and check() refuses to save until one
            // is picked.
            txt_dept.setText(currentDept.name);
            txt_name.setText(staff.name);
            txt_no.setText(staff.number);
            txt_mobile.setText(staff.phone);

            // The password is hidden in edit mode, and check() skips it because it only tests the
            // password while it is visible.
            lbl_password.setVisibility(View.GONE);
            txt_password.setVisibility(View.GONE);
            btn_ok.setVisibility(View.GONE);
            btn_delete.setVisibility(View.VISIBLE);
            btn_edit.setVisibility(View.VISIBLE);

            // The staff number cannot be changed once the staff member exists.
            txt_no.setEnabled(false);
            txt_no.setBackgroundResource(R.drawable.border_grey);
        }

        main_pane.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Every click hides the custom keyboard first; only the password and mobile branches show
        // it again.
        myKeyboard.setVisibility(View.GONE);

        if(v == btn_ok) {
            save();
        } else if(v == btn_delete) {
            delete();
        } else if(v == btn_edit) {
            edit();
        } else if(v == txt_dept) {
            currentTxt = txt_dept;
            // true means open the picker, fetching the departments first if none are cached.
            getDeptList(true);
        } else if(v == txt_password) {
            // Password and mobile are typed only through MyKeyboard, which writes into currentTxt
            // via setEditor.
            hideKeyboard();
            currentTxt = txt_password;
            myKeyboard.setVisibility(View.VISIBLE);
        } else if(v == txt_mobile) {
            hideKeyboard();
            currentTxt = txt_mobile;
            myKeyboard.setVisibility(View.VISIBLE);
        } else if(v == txt_no) {
            // Name and number are typed normally; they are only recorded as current here.
            currentTxt = txt_no;
        } else if(v == txt_name) {
            currentTxt = txt_name;
        } else if(v == main_pane) {
            // Tapping the background removes focus from the last tapped field.
            if(currentTxt != null)
                currentTxt.clearFocus();
        }
    }

    @Override
    public void setEditor(String key) {
        if (key == "clear") {
            currentTxt.setText("");
        } else if (key == "x") {
            if (currentTxt.getText().length() <= 1)
                currentTxt.setText("");
            else
                currentTxt.setText(currentTxt.getText().subSequence(0, currentTxt.getText().length() - 1));
        } else {
            if (currentTxt == txt_password) {
                if (currentTxt.getText().length() < Constants.KEY_STAFF_PWD_LEN)
                    currentTxt.setText(currentTxt.getText().append(key));
            } else if (currentTxt == txt_mobile) {
                if (currentTxt.getText().length() < Constants.KEY_STAFF_MOBILE_LEN)
                    currentTxt.setText(currentTxt.getText().append(key));
            } else
                currentTxt.setText(currentTxt.getText().append(key));
        }

        // Puts the cursor at the end after each change, since setText would otherwise leave it
        // elsewhere.
        currentTxt.setSelection(currentTxt.getText().length());
    }

    /**
     * Create path: after validation it sends the form, the new password, the shop id and the
     * logged-in clerk's credentials, each read from DataManager with "" as the default.
     */
    private void save() {
        if(!check())
            return;

        String dept_id = currentDept.id;
        String name = txt_name.getText().toString();
        String clerk_no = txt_no.getText().toString();
        String phone = txt_mobile.getText().toString();
        String password = txt_password.getText().toString();
        String shop_id = (String) DataManager.getDataByKey(this, Constants.DATA_SHOP_ID, "");
        String login_clerk_id = (String) DataManager.getDataByKey(this, Constants.DATA_STAFF_ID, "");
        String login_clerk_pass = (String) DataManager.getDataByKey(this, Constants.DATA_STAFF_PASS, "");

        API.addStaff(dept_id, name, clerk_no, phone, password, shop_id, login_clerk_id, login_clerk_pass, new JsonReplyHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("storeapp", "addStaff: " + response);
                try {
                    // On success the screen closes; otherwise the server's feedback_msg is shown.
                    if (response.getString("feedback").equals("success")) {
                        Toast.makeText(NewStaffActivity.this, R.string.alert_lbl_success, Toast.LENGTH_LONG).show();
                        finishActivity();
                    } else {
                        Toast.makeText(NewStaffActivity.this, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(NewStaffActivity.this, responseString, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Checks fields in screen order: department, name, number, mobile, then password only if it is
     * visible. The first empty one gets a message and focus, and the rest are not checked; with
     * name and mobile both empty, only the name message appears.
     */
    private boolean check() {
        if(txt_dept.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.alert_lbl_newstaff_dept), Toast.LENGTH_LONG).show();
            txt_dept.requestFocus();
            txt_dept.setFocusable(true);
            return false;
        } else if(txt_name.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.alert_lbl_newstaff_name), Toast.LENGTH_LONG).show();
            txt_name.requestFocus();
            txt_name.setFocusable(true);
            return false;
        } else if(txt_no.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.alert_lbl_newstaff_no), Toast.LENGTH_LONG).show();
            txt_no.requestFocus();
            txt_no.setFocusable(true);
            return false;
        } else if(txt_mobile.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.alert_lbl_newstaff_mobile), Toast.LENGTH_LONG).show();
            txt_mobile.requestFocus();
            txt_mobile.setFocusable(true);
            return false;
        } else if(txt_password.getVisibility() == View.VISIBLE && txt_password.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.alert_lbl_newstaff_pwd), Toast.LENGTH_LONG).show();
            txt_password.requestFocus();
            txt_password.setFocusable(true);
            return false;
        }

        return true;
    }

    /**
     * Edit path: the same fields as save, keyed by iniID, but without a password or shop id.
     */
    private void edit() {
        if(!check())
            return;

        String dept_id = currentDept.id;
        String name = txt_name.getText().toString();
        String clerk_no = txt_no.getText().toString();
        String phone = txt_mobile.getText().toString();
        String login_clerk_id = (String) DataManager.getDataByKey(this, Constants.DATA_STAFF_ID, "");
        String login_clerk_pass = (String) DataManager.getDataByKey(this, Constants.DATA_STAFF_PASS, "");

        API.editStaff(iniID, dept_id, name, clerk_no, phone, login_clerk_id, login_clerk_pass, new JsonReplyHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("storeapp", "editStaff: " + response);
                try {
                    if (response.getString("feedback").equals("success")) {
                        Toast.makeText(NewStaffActivity.this, R.string.alert_lbl_success, Toast.LENGTH_LONG).show();
                        finishActivity();
                    } else {
                        Toast.makeText(NewStaffActivity.this, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(NewStaffActivity.this, responseString, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks for confirmation, showing the staff number and name, before anything is sent;
     * deleteStaff runs only from the popup's onClick. The delete button is shown only after staff
     * has been loaded.
     */
    private void delete() {
        PopupDialog popupDialog = new PopupDialog(NewStaffActivity.this, String.format(getString(R.string.lbl_staffmgr_deleteall), staff.number, staff.name));
        popupDialog.setPopupDialogCallback(new Callback.PopupDialogCallback() {
            @Override
            public void onClick() {
                deleteStaff();
            }
        });
        popupDialog.show();
    }

    /**
     * Removes the clerk identified by iniID, authorised with the stored login credentials.
     */
    private void deleteStaff() {
        String login_clerk_id = (String) DataManager.getDataByKey(this, Constants.DATA_STAFF_ID, "");
        String login_clerk_pass = (String) DataManager.getDataByKey(this, Constants.DATA_STAFF_PASS, "");

        API.deleteStaff(iniID, login_clerk_id, login_clerk_pass, new JsonReplyHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("storeapp", "deleteStaff: " + response);
                try {
                    if (response.getString("feedback").equals("success")) {
                        Toast.makeText(NewStaffActivity.this, R.string.alert_lbl_success, Toast.LENGTH_LONG).show();
                        finishActivity();
                    } else {
                        Toast.makeText(NewStaffActivity.this, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(NewStaffActivity.this, responseString, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds one row per department in list order, so a picked row's index maps straight back into
     * dataDept. Does nothing when there are no departments.
     */
    private void popupList() {
        if (dataDept == null || dataDept.size() == 0)
            return;

        List<PopupListData> data = new ArrayList<PopupListData>();
        for (int i = 0; i < dataDept.size(); i++) {
            data.add(new PopupListData(dataDept.get(i).name, null, null));
        }

        // Closes a picker that is still open so two do not stack.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        dialog = new PopupListDialog(NewStaffActivity.this, data);
        dialog.setPopupListDialogCallback(new PopupListDialog.PopupListDialogCallback() {
            @Override
            public void onPopupListClick(int index, String name) {
                // The index matches dataDept because rows were built in the same order.
                currentDept = dataDept.get(index);
                txt_dept.setText(name);
            }

            @Override
            public void onPopupListCancel() {
            }
        });
        dialog.show();
    }

    /**
     * A cached list is reused only when opening the picker; with popup false the list is always
     * fetched again before setInput.
     */
    private void getDeptList(final Boolean popup) {
        if(dataDept != null && dataDept.size() > 0 && popup) {
            popupList();
            return;
        }

        API.getDeptList(new JsonReplyHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("storeapp", "getDeptList: "+response);
                try {
                    if (response.getString("feedback").equals("success")) {
                        // Each successful fetch replaces the cache; if the array fails to parse
                        // partway, the departments read before the error are kept.
                        dataDept = new ArrayList<Dept>();

                        try {
                            JSONArray clerkDepts = response.getJSONArray("clerk_depts");
                            for (int i = 0; i < clerkDepts.length(); i++) {
                                JSONObject obj = clerkDepts.getJSONObject(i);
                                Dept dept = new Dept(obj.getString("id"), obj.getString("name"));
                                dataDept.add(dept);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        // The caller's flag decides whether the reply opens the picker or fills
                        // the form.
                        if(popup)
                            popupList();
                        else
                        setInput();
                    } else {
                        Toast.makeText(NewStaffActivity.this, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(NewStaffActivity.this, responseString, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void topbarInitView() {
        // The title depends on whether an id was passed in.
        if (!iniID.isEmpty()) {
            topbar.setInitView(getString(R.string.topbar_lbl_newstaff_edit), true,
                    getString(R.string.topbar_lbl_back), R.drawable.btn_back, false, "", 0, true);
        } else {
            topbar.setInitView(getString(R.string.topbar_lbl_newstaff), true,
                    getString(R.string.topbar_lbl_back), R.drawable.btn_back, false, "", 0, true);
        }
    }

    /**
     * The back button closes the screen without saving.
     */
    @Override
    public void topbarLeft() {
        finishActivity();
    }

    @Override
    public void topbarRight() {
    }
}
