/*
 * Main menu shown after a staff member has logged in. onCreate builds six possible menu entries,
 * keeps only those whose key appears in the stored staff role set, and shows them in a two-column
 * grid. setMenu dispatches a tapped entry by its key: most entries open another activity.
 * Stock-take first verifies the operator through APIManager and stores a token. The scanner entry
 * offers camera scanning or a typed short code, which is checked with API.checkRedeem, shown with
 * the member's details and photo, and redeemed through API.submitRedeem only after the user
 * confirms. The topbar buttons log out or open settings.
 */
package com.fensatra.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.fensatra.appstore.lib.JsonReplyHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.adapter.MenuListAdapter;
import com.fensatra.appstore.feedback.OperatorLoginData;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.APIManager;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.lib.Utils;
import com.fensatra.appstore.model.Menu;
import com.fensatra.appstore.obj.Callback;
import com.fensatra.appstore.obj.MyTopbar;
import com.fensatra.appstore.obj.PopupAlertDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements MyTopbar.TopbarListener, View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    private GridView menu_list;
    /**
     * dataAll lists every menu entry; data is the role-filtered subset that the adapter displays,
     * so grid positions index into data.
     */
    private List<Menu> data, dataAll;
    private MenuListAdapter adapter;

    private MyTopbar topbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        // check permission
        checkPermission(null);

        data = new ArrayList<>();
        dataAll = new ArrayList<>();

        // Each key must match both a role name stored for the staff member and a branch in
        // setMenu, or the entry never shows or does nothing when tapped.
        dataAll.add(new Menu("scanner", getString(R.string.menu_btn_scanner), R.drawable.btn_menu_qrcode));
        dataAll.add(new Menu("clerk_manager", getString(R.string.menu_btn_clerk_manager), R.drawable.btn_menu_staff));
        dataAll.add(new Menu("rebate", getString(R.string.menu_btn_rebate), R.drawable.btn_menu_points));
        dataAll.add(new Menu("rebate_records", getString(R.string.menu_btn_rebate_records), R.drawable.btn_menu_redeem));
        dataAll.add(new Menu("stock_take", getString(R.string.menu_btn_stock_take), R.drawable.btn_menu_stock));
        dataAll.add(new Menu("redemption_records", getString(R.string.menu_btn_redemption_records), R.drawable.btn_menu_record));

        // Without a stored role set the default empty set is used, so the grid is empty.
        Set<String> permission_list = (Set<String>) DataManager.getDataByKey(this, Constants.DATA_STAFF_ROLE_LIST, new HashSet<>());
        for (int i = 0; i < dataAll.size(); i++) {
            Menu menu = dataAll.get(i);
            // Filtering keeps the order of dataAll; for example, roles {"rebate","scanner"} give
            // the grid scanner first, then rebate.
            if (permission_list.contains(menu.key)) {
                data.add(menu);
            }
        }

        initView();
    }

    private void initView() {

        menu_list = (GridView) findViewById(R.id.menu_list);
        // Two columns with no spacing; all six entries fill three rows.
        menu_list.setNumColumns(2);
        menu_list.setVerticalSpacing(0);
        menu_list.setHorizontalSpacing(0);

        adapter = new MenuListAdapter(this, data);
        menu_list.setAdapter(adapter);
        menu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setMenu(position);
            }
        });
    }

    private void setMenu(int position) {
        // The position comes from the filtered list, so the key is looked up in data, not dataAll.
        String key = data.get(position).key;
        if (key.equals("scanner")) {
            // The scanner entry opens a chooser instead of going straight to a scanner.
            popupScanSelectDialog();
        } else if (key.equals("clerk_manager")) {
            Intent intent = new Intent(this, StaffManagerActivity.class);
            startNewActivity(intent);
        } else if (key.equals("rebate")) {
            Intent intent = new Intent(this, RedeemActivity.class);
            startNewActivity(intent);
        } else if (key.equals("rebate_records")) {
            Intent intent = new Intent(this, RedeemRecordActivity.class);
            startNewActivity(intent);
        } else if (key.equals("stock_take")) {
            // Stock-take needs a server-issued token before StocktakeActivity can open, so it goes
            // through operatorLogin first.
            operatorLogin();
        } else if (key.equals("redemption_records")) {
            Intent intent = new Intent(this, RedemptionRecordsActivity.class);
            startNewActivity(intent);
        }

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void topbarInitView() {
        topbar.setInitView("", false, getString(R.string.topbar_lbl_logout), R.drawable.btn_logout, false, getString(R.string.topbar_lbl_resetpwd), R.drawable.btn_setting, false);
    }

    @Override
    public void topbarLeft() {
        // Logout clears the same staff fields that LoginActivity clears on timeout, keeping the
        // shop selection, then returns to staff selection.
        DataManager.saveDataByKey(this, Constants.DATA_IS_LOGIN, false);
        DataManager.saveDataByKey(this, Constants.DATA_STAFF_PASS, "");
        DataManager.saveDataByKey(this, Constants.DATA_STAFF_ID, "");
        DataManager.saveDataByKey(this, Constants.DATA_STAFF_ROLE_LIST, "");

        Intent intent = new Intent(this, StaffActivity.class);
        startActivity(intent);
        finishActivity();
    }

    @Override
    public void topbarRight() {
        Intent intent = new Intent(this, SettingActivity.class);
        startNewActivity(intent);
    }

    /**
     * 盤點帳戶驗證
     */
    private void operatorLogin() {
        // The progress indicator is switched off at the end of the callback on every branch,
        // including a reply that cannot be parsed.
        showProgress(true);
        final String login_clerk_id = (String) DataManager.getDataByKey(this, Constants.DATA_STAFF_ID, "");
        final String login_clerk_pass = (String) DataManager.getDataByKey(this, Constants.DATA_STAFF_PASS, "");
        final String shop_no = (String) DataManager.getDataByKey(this, Constants.DATA_SHOP_NO, "");
        // Uses the logged-in staff credentials and the stored shop number, not the shop id that
        // the coupon calls below use.
        APIManager.getInstance(this).operatorLogin(login_clerk_id, login_clerk_pass, shop_no, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                Log.e(TAG, "operatorLogin[" + object + "]");

                // This local data is the parsed reply; it hides the menu list field of the same
                // name inside the callback.
                OperatorLoginData data = Utils.parseJsonData(object, OperatorLoginData.class);
                // A null parse result is reported as a network error, whatever the raw reply held.
                if (data == null) {
                    Toast.makeText(MainActivity.this, getString(R.string.err_network), Toast.LENGTH_LONG).show();
                } else if (data.status) {
                    // The token is saved before StocktakeActivity starts so that the new screen
                    // can read it from storage.
                    DataManager.saveDataByKey(MainActivity.this, Constants.DATA_ST_TOKEN, data.params.st_token);
                    Intent intent = new Intent(MainActivity.this, StocktakeActivity.class);
                    startNewActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, data.message, Toast.LENGTH_LONG).show();
                }

                showProgress(false);
            }
        });
    }

    private void popupScanSelectDialog() {
        new MaterialDialog.Builder(this)
                .items(R.array.scan_type)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Index 0 of the scan_type array opens the camera scanner; index 1 asks
                        // for a typed short code; any other index does nothing.
                        if (which == 0) {
                            Intent intent = new Intent(MainActivity.this, ScanCouponActivity.class);
                            startNewActivity(intent);
                        } else if (which == 1) {
                            popupInputShortCodeDialog();
                        }
                    }
                })
                .cancelable(true)
                .show();
    }

    private void popupInputShortCodeDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.lbl_scan_short_code)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // The typed text is sent as entered, even when empty.
                        checkShortCode(input.toString());
                    }
                })
                .show();
    }

    /**
     * 優惠券短碼驗證
     */
    private void checkShortCode(final String shortCode) {
        final String login_clerk_id = (String) DataManager.getDataByKey(this, Constants.DATA_STAFF_ID, "");
        final String login_clerk_pass = (String) DataManager.getDataByKey(this, Constants.DATA_STAFF_PASS, "");
        final String shop_id = (String) DataManager.getDataByKey(this, Constants.DATA_SHOP_ID, "");
        // A first check call that only validates the code and returns member and coupon details;
        // nothing is redeemed until the user confirms.
        API.checkRedeem(shortCode, "", login_clerk_id, login_clerk_pass, shop_id, new JsonReplyHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("fensatra", "checkRedeem: " + response);
                try {
                    if (response.getString("feedback").equals("success")) {
                        // All five fields come from the redeem_checking object; if any key is
                        // missing, a JSONException is shown as a toast and no dialog appears.
                        String member_number = response.getJSONObject("redeem_checking").getString("member_number"); //會員編號
                        String member_name = response.getJSONObject("redeem_checking").getString("member_name"); 	//會員名稱
                        String member_phone = response.getJSONObject("redeem_checking").getString("member_phone");	//會員手機

                        String member_photo = response.getJSONObject("redeem_checking").getString("member_photo");

                        String coupon_name = response.getJSONObject("redeem_checking").getString("coupon_name");
                        String desc = String.format(getString(R.string.lbl_scan_redeem_desc_content), member_number, member_name, member_phone, coupon_name);
                        // The dialog shows the formatted member and coupon details plus the member
                        // photo; cancelling does nothing.
                        alert(desc, member_photo, new Callback.PopupAlertDialogCallback() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onClick() {
                                // Only confirming redeems the code, reusing the same short code
                                // that was checked.
                                submit(shortCode);
                            }
                        });

                    } else {
                        showMessageDialog(response.getString("feedback_msg"), new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } catch (JSONException ex) {
                    Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showMessageDialog(responseString, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * 優惠券核銷
     */
    private void submit(String qrcode) {
        final String login_clerk_id = (String) DataManager.getDataByKey(this, Constants.DATA_STAFF_ID, "");
        final String login_clerk_pass = (String) DataManager.getDataByKey(this, Constants.DATA_STAFF_PASS, "");
        final String shop_id = (String) DataManager.getDataByKey(this, Constants.DATA_SHOP_ID, "");
        // Redeems the code with the same staff credentials and shop id as the check call.
        API.submitRedeem(qrcode, "", login_clerk_id, login_clerk_pass, shop_id, new JsonReplyHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("fensatra", "submitRedeem: " + response);
                try {
                    if (response.getString("feedback").equals("success")) {

                        // On success only a message is shown; the user stays on the menu.
                        showMessageDialog(getString(R.string.alert_lbl_success), new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                    } else {
                        showMessageDialog(response.getString("feedback_msg"), new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } catch (JSONException e) {
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "onFailure[" + responseString + "]");
                showMessageDialog(responseString, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });

    }

    /**
     * Builds the confirmation popup with text and an image address, attaches the callback, then
     * shows it.
     */
    private void alert(String desc, String imgUrl, Callback.PopupAlertDialogCallback callback) {
        PopupAlertDialog alertDialog = new PopupAlertDialog(this, desc, imgUrl);
        alertDialog.setPopupDialogCallback(callback);
        alertDialog.show();
    }

}
