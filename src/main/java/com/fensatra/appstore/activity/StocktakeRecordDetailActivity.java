/*
 * Shows the details of one stocktake record, chosen by the "id" extra. onCreate reads the id and
 * calls getRecordList, which asks APIManager for the record using the stored token. On success it
 * saves the returned token, then rebuilds two lists: labelled info rows (initBaseInfo feeding
 * addBaseInfo) and an item table (initBaseRecord feeding addBaseRecord). The flags isFirstInfo and
 * isFirstRecord are shared between each init method and its add method. Each init method must set
 * its flag before adding rows, so that the first row added has its divider hidden. A progress
 * dialog covers the request from before the call until the end of the callback.
 */
package com.fensatra.appstore.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.feedback.StocktakeHistoryViewData;
import com.fensatra.appstore.lib.APIManager;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.lib.Utils;
import com.fensatra.appstore.obj.MyTopbar;

public class StocktakeRecordDetailActivity extends BaseActivity implements MyTopbar.TopbarListener, View.OnClickListener {

    private static final String TAG = StocktakeRecordDetailActivity.class.getSimpleName();

    /**
     * Both containers are emptied and refilled on every successful response, so they only ever
     * hold rows from the latest response.
     */
    private LinearLayout llBaseInfo, llBaseRecord;

    private String id;

    /**
     * True only until the first row after a rebuild has been added; the add methods read it to
     * hide that row's divider and then clear it.
     */
    private boolean isFirstInfo = false, isFirstRecord = false;

    private MyTopbar topbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stocktake_record_detail);

        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        llBaseInfo = (LinearLayout) findViewById(R.id.linearLayout_info);
        llBaseRecord = (LinearLayout) findViewById(R.id.linearLayout_record);

        topbar.setTopbarListener(this);

        // Without extras no request is made, so both lists stay empty and no progress dialog
        // appears.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            id = bundle.getString("id");

            Log.e(TAG, "id[" + id + "]");

            getRecordList();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void topbarInitView() {

        topbar.setInitView(getString(R.string.topbar_lbl_stock_take_record), true, getString(R.string.topbar_lbl_back),
                R.drawable.btn_back, false, "", 0, true);
    }

    @Override
    public void topbarLeft() {

        finishActivity();
    }

    @Override
    public void topbarRight() {

    }

    /**
     * 获取入库记录列表
     */
    private void getRecordList() {

        // Defaults to "" when nothing is stored. A successful response overwrites it, so each
        // request sends the token returned by the previous one.
        String st_token = (String) DataManager.getDataByKey(this, Constants.DATA_ST_TOKEN, "");

        showProgress(true);
        APIManager.getInstance(this).stocktakeHistoryView(st_token, id, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {

                Log.e(TAG, "getRecordList[" + object + "]");

                StocktakeHistoryViewData data = Utils.parseJsonData(object, StocktakeHistoryViewData.class);

                // A response that cannot be parsed into StocktakeHistoryViewData is shown to the
                // user as the generic network error.
                if (data == null) {
                    Toast.makeText(StocktakeRecordDetailActivity.this, getString(R.string.err_network),
                            Toast.LENGTH_LONG).show();
                } else if (data.status) {

                    // The new token is stored before the views are built, so it is kept for the
                    // next request.
                    DataManager.saveDataByKey(StocktakeRecordDetailActivity.this, Constants.DATA_ST_TOKEN,
                            data.params.st_token);

                    initBaseInfo(data.params.stocktake, data.params.supplier);
                    initBaseRecord(data.params.items);

                } else {
                    Toast.makeText(StocktakeRecordDetailActivity.this, data.message, Toast.LENGTH_LONG).show();
                }

                // Reached on every branch, so the dialog is always dismissed once the response has
                // been handled.
                showProgress(false);
            }
        });
    }

    /**
     * 初始化信息
     */
    private void initBaseInfo(StocktakeHistoryViewData.Stocktake stocktake, StocktakeHistoryViewData.Supplier supplier) {

        // Clearing first keeps a repeated load from stacking duplicate rows.
        llBaseInfo.removeAllViews();

        // Set just before the first addBaseInfo call, so only the "month check" row loses its
        // divider.
        isFirstInfo = true;

        addBaseInfo(getString(R.string.record_lbl_monthcheck), stocktake.monthend ? "Yes" : "No");
        addBaseInfo(getString(R.string.record_lbl_suppliername), supplier.name);
        addBaseInfo(getString(R.string.record_lbl_reference), stocktake.reference);
        addBaseInfo(getString(R.string.record_lbl_invoiceno), stocktake.invoice);
        // TextUtils.isEmpty is also true for null. An empty amount is passed on unchanged, so
        // addBaseInfo shows "N.A." rather than a bare "$"; "12.50" becomes "$12.50".
        addBaseInfo(getString(R.string.record_lbl_amount), TextUtils.isEmpty(stocktake.amount) ? stocktake.amount : ("$" + stocktake.amount));
        addBaseInfo(getString(R.string.record_lbl_department), stocktake.dept_code);
        addBaseInfo(getString(R.string.record_lbl_date_back), stocktake.remark_date);
        addBaseInfo(getString(R.string.record_lbl_remark), stocktake.remark);
        addBaseInfo(getString(R.string.record_lbl_clerk_name), stocktake.clerk_name);
    }

    /**
     * 初始化商品详情
     */
    private void initBaseRecord(StocktakeHistoryViewData.Item[] itemList) {

        llBaseRecord.removeAllViews();

        isFirstRecord = true;

        // The header row is an Item filled with column labels. isTitle is true, so it gets black
        // text and a bordered background, and its values get no "$" prefix.
        addBaseRecord(new StocktakeHistoryViewData().new Item(getString(R.string.record_lbl_item_id),
                getString(R.string.record_lbl_item_name), getString(R.string.record_lbl_item_quantity),
                getString(R.string.record_lbl_item_unit), getString(R.string.record_lbl_item_unit_price),
                getString(R.string.record_lbl_item_sub_totla)), true);

        // One row is added per item, in array order, after the header.
        for (StocktakeHistoryViewData.Item item : itemList) {
            addBaseRecord(item, false);
        }
    }

    /**
     * 添加条目
     */
    private void addBaseInfo(String title, String content) {

        // Each call inflates a new row view and appends it to llBaseInfo.
        View view = getLayoutInflater().inflate(R.layout.item_stocktake_detail_info, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.textView_title);
        TextView tvContent = (TextView) view.findViewById(R.id.textView_content);
        View divider = view.findViewById(R.id.view_divider);

        // Only the first row after initBaseInfo has its divider hidden; every later row keeps it
        // visible.
        divider.setVisibility(isFirstInfo ? View.GONE : View.VISIBLE);

        isFirstInfo = false;

        tvTitle.setText(title);
        // Null or empty values are shown as "N.A.".
        tvContent.setText(TextUtils.isEmpty(content) ? "N.A." : content);

        llBaseInfo.addView(view);
    }

    /**
     * 添加条目
     */
    private void addBaseRecord(StocktakeHistoryViewData.Item itemBean, boolean isTitle) {

        View view = getLayoutInflater().inflate(R.layout.item_stocktake_detail_record, null);

        TextView tvId = (TextView) view.findViewById(R.id.textView_id);
        TextView tvName = (TextView) view.findViewById(R.id.textView_name);
        TextView tvQuantity = (TextView) view.findViewById(R.id.textView_quantity);
        TextView tvUnit = (TextView) view.findViewById(R.id.textView_unit);
        TextView tvUnitPrice = (TextView) view.findViewById(R.id.textView_unit_price);
        TextView tvSubTotal = (TextView) view.findViewById(R.id.textView_sub_total);

        View divider = view.findViewById(R.id.view_divider);

        LinearLayout llMain = (LinearLayout) view.findViewById(R.id.linearLayout_main);

        if (isTitle) {
            // initBaseRecord sets isFirstRecord just before adding the header, so the header's
            // divider is hidden. The flag is not cleared here, so the first data row also sees it.
            divider.setVisibility(isFirstRecord ? View.GONE : View.VISIBLE);

            llMain.setBackgroundResource(R.drawable.border_grey_stocktake_record);

            tvId.setTextColor(ContextCompat.getColor(this, R.color.black));
            tvName.setTextColor(ContextCompat.getColor(this, R.color.black));
            tvQuantity.setTextColor(ContextCompat.getColor(this, R.color.black));
            tvUnit.setTextColor(ContextCompat.getColor(this, R.color.black));
            tvUnitPrice.setTextColor(ContextCompat.getColor(this, R.color.black));
            tvSubTotal.setTextColor(ContextCompat.getColor(this, R.color.black));

            tvId.setText(itemBean.id);
            tvName.setText(itemBean.name);
            tvQuantity.setText(itemBean.quantity);
            tvUnit.setText(itemBean.unit);
            tvUnitPrice.setText(itemBean.price);
            tvSubTotal.setText(itemBean.count_price);

        } else {
            // Only the first data row after the header sees the flag still set. Its divider is
            // hidden and the flag cleared. Later data rows never touch the divider, so it keeps
            // the visibility set in the row layout.
            if (isFirstRecord) {
                divider.setVisibility(isFirstRecord ? View.GONE : View.VISIBLE);
                isFirstRecord = false;
            }

            tvId.setText(itemBean.id);
            tvName.setText(itemBean.name);
            tvQuantity.setText(itemBean.quantity);
            tvUnit.setText(itemBean.unit);
            // Only data rows get the currency prefix. For example, price "3" with count_price "6"
            // shows "$3" and "$6".
            tvUnitPrice.setText("$" + itemBean.price);
            tvSubTotal.setText("$" + itemBean.count_price);
        }

        llBaseRecord.addView(view);
    }
}
