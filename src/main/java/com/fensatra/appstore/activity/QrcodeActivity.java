/*
 * Shows a redeem record's code as a QR image; the record comes in the intent as a serialized
 * extra. Without a record the content pane is hidden and no buttons are wired. The record button
 * and every back path open the redeem record list and close this screen, while the detail button
 * passes the same record to the detail screen and closes this one.
 */
package com.fensatra.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.model.Record;
import com.fensatra.appstore.obj.MyTopbar;

import net.glxn.qrgen.android.QRCode;

public class QrcodeActivity extends BaseActivity implements MyTopbar.TopbarListener, View.OnClickListener {
    private MyTopbar topbar;
    private RelativeLayout content_pane;
    private Button btn_record, btn_detail;
    private ImageView qrcode;

    private Record iniRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        iniRecord = (Record) getIntent().getSerializableExtra(Constants.POST_redeem_record);

        initView();
    }

    private void initView() {
        content_pane = (RelativeLayout) findViewById(R.id.content_pane);

        // INVISIBLE rather than GONE keeps the layout's space when there is no record.
        content_pane.setVisibility(iniRecord != null ? View.VISIBLE : View.INVISIBLE);

        if (iniRecord != null) {
            qrcode = (ImageView) findViewById(R.id.qrcode);
            btn_record = (Button) findViewById(R.id.btn_record);
            btn_detail = (Button) findViewById(R.id.btn_detail);

            btn_record.setOnClickListener(this);
            btn_detail.setOnClickListener(this);

            // QRGen encodes the record's code string into a bitmap for the image view.
            qrcode.setImageBitmap(QRCode.from(iniRecord.code).bitmap());
        }
    }

    @Override
    public void onClick(View v) {
        if(v == btn_record) {
            topbarLeft();
        } else if(v == btn_detail) {
            // finish() removes this screen, so going back from the detail screen skips the QR
            // page.
            if(iniRecord != null) {
                Intent intent = new Intent(QrcodeActivity.this, RedeemRecordDetailActivity.class);
                intent.putExtra(Constants.POST_redeem_record, iniRecord);
                startNewActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void topbarInitView() {
        topbar.setInitView(getString(R.string.topbar_lbl_qrcode), true, "",0, true, "",0, true);
    }

    @Override
    public void topbarLeft() {
        // Starts the record list explicitly instead of relying on the back stack.
        Intent intent = new Intent(QrcodeActivity.this, RedeemRecordActivity.class);
        startActivity(intent);
        finishActivity();
    }

    @Override
    public void topbarRight() {

    }

    @Override
    public void onBackPressed() {
        // After the default back handling, topbarLeft still opens the record list.
        super.onBackPressed();
        topbarLeft();
    }
}
