/*
 * Scans a member's QR code and redeems the coupon it carries in two server steps. The camera
 * decodes continuously, and the first QR result moves currentStep from 0 to 1 and calls
 * checkQrcode; later scans are ignored. checkQrcode asks the server about the code and, on
 * success, shows the member's details and photo in a confirmation popup. Confirming calls submit
 * with the same code, and cancelling closes the screen. Every outcome after a scan, whether
 * success, server error, network failure or bad JSON, ends in finishActivity, often after a
 * message dialog, so each visit handles at most one code.
 */
package com.fensatra.appstore.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.fensatra.appstore.lib.JsonReplyHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.obj.Callback;
import com.fensatra.appstore.obj.MyTopbar;
import com.fensatra.appstore.obj.PopupAlertDialog;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanCouponActivity extends BaseActivity implements MyTopbar.TopbarListener, View.OnClickListener {
    private static final String TAG = ScanCouponActivity.class.getSimpleName();
    private MyTopbar topbar;
    private CompoundBarcodeView barcodeScannerView;
    private TextView lbl_status;
    // 0 while waiting for a code, 1 once a code has been scanned
    private int currentStep;
    /**
     * The code text from the accepted scan, kept so the confirmation can submit the same value
     * that was checked.
     */
    private String qrcode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_coupon);
        qrcode="";
        currentStep = 0;
        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);
        lbl_status = (TextView)findViewById(R.id.lbl_status);
        barcodeScannerView = (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // Continuous decoding keeps calling the callback for every frame it decodes, which is why
        // the callback needs its own one-shot gate.
        barcodeScannerView.decodeContinuous(callback);
        initView();
    }

    private void initView() {

    }

    /**
     * Results without text and barcodes other than QR are dropped silently, and scanning goes on.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null) {
                if (result.getBarcodeFormat().equals(BarcodeFormat.QR_CODE)) {
                    // Nothing in the shown code resets currentStep to 0, so only the first QR code
                    // per screen visit is checked.
                    if (currentStep == 0){
                        currentStep = 1;
                        qrcode = result.getText();
                        checkQrcode(qrcode);
                    }
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The camera preview runs only while the screen is in the foreground, so it is resumed and
        // paused together with the activity.
        barcodeScannerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeScannerView.pause();
    }

    /**
     * Sends the scanned code with the stored staff id, staff password and shop id, with an empty
     * first argument. A success reply must contain a redeem_checking object holding the five
     * member and coupon fields read below.
     */
    private void checkQrcode(final String qrcode) {
        String login_clerk_id = (String) DataManager.getDataByKey(ScanCouponActivity.this, Constants.DATA_STAFF_ID,"");
        String login_clerk_pass = (String) DataManager.getDataByKey(ScanCouponActivity.this, Constants.DATA_STAFF_PASS,"");
        String shop_id =   (String) DataManager.getDataByKey(ScanCouponActivity.this, Constants.DATA_SHOP_ID, "");
        API.checkRedeem("",qrcode,login_clerk_id,login_clerk_pass,shop_id,new JsonReplyHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("appstore","checkRedeem: "+response);
                try {
                    if(response.getString("feedback").equals("success")) {
                        String member_number = response.getJSONObject("redeem_checking").getString("member_number");
                        String member_name = response.getJSONObject("redeem_checking").getString("member_name");
                        String member_phone = response.getJSONObject("redeem_checking").getString("member_phone");
                        String member_photo = response.getJSONObject("redeem_checking").getString("member_photo");
                        String coupon_name = response.getJSONObject("redeem_checking").getString("coupon_name");
                        // The localized template receives member number, name, phone and coupon
                        // name in that order.
                        String desc = String.format(ScanCouponActivity.this.getString(R.string.lbl_scan_redeem_desc_content),member_number,member_name,member_phone,coupon_name);
                        // The popup's cancel closes the screen without redeeming; its confirm goes
                        // on to submit.
                        alert(desc, member_photo, new Callback.PopupAlertDialogCallback() {
                            @Override
                            public void onCancel() {
                                finishActivity();
                            }

                            @Override
                            public void onClick() {
                               submit(qrcode);
                            }
                        });
                    }else{
                        showMessageDialog(response.getString("feedback_msg"), new Runnable() {
                            @Override
                            public void run() {
                                finishActivity();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A missing field or malformed reply closes the screen with no message.
                    finishActivity();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showMessageDialog(responseString, new Runnable() {
                    @Override
                    public void run() {
                        finishActivity();
                    }
                });
            }
        });
    }

    /**
     * Second step, reached only from the confirmation popup. It repeats the check call's argument
     * layout, and each reply leads to a message dialog whose runnable closes the screen.
     */
    private void submit(String qrcode) {
        String login_clerk_id = (String) DataManager.getDataByKey(ScanCouponActivity.this, Constants.DATA_STAFF_ID,"");
        String login_clerk_pass = (String) DataManager.getDataByKey(ScanCouponActivity.this, Constants.DATA_STAFF_PASS,"");
        String shop_id =   (String) DataManager.getDataByKey(ScanCouponActivity.this, Constants.DATA_SHOP_ID, "");
        API.submitRedeem("",qrcode,login_clerk_id,login_clerk_pass,shop_id,new JsonReplyHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("appstore","submitRedeem: "+response);
                try {
                    if(response.getString("feedback").equals("success")) {
                        showMessageDialog(getString(R.string.alert_lbl_success), new Runnable() {
                            @Override
                            public void run() {
                                finishActivity();
                            }
                        });
                    }else{
                        showMessageDialog(response.getString("feedback_msg"), new Runnable() {
                            @Override
                            public void run() {
                                finishActivity();
                            }
                        });
                    }
                } catch (JSONException e) {
                    finishActivity();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG,"onFailure["+responseString+"]");
                showMessageDialog(responseString, new Runnable() {
                    @Override
                    public void run() {
                        finishActivity();
                    }
                });
            }
        });
    }


    /**
     * Shows a popup with the description text and the image at imgUrl, and passes its cancel and
     * confirm events to callback.
     */
    private void alert(String desc, String imgUrl, Callback.PopupAlertDialogCallback callback) {
        PopupAlertDialog alertDialog = new PopupAlertDialog(ScanCouponActivity.this,desc,imgUrl);
        alertDialog.setPopupDialogCallback(callback);
        alertDialog.show();
    }

    @Override
    public void topbarInitView() {
        topbar.setInitView(getString(R.string.topbar_lbl_scan), true, getString(R.string.topbar_lbl_back), R.drawable.btn_back,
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

    }

}
