/*
 * Runs one stocktake session: it opens a ticket on the server, lets the user enter a count for
 * each item, shows the items with non-zero counts for confirmation, and then settles the ticket.
 * Intent extras choose either an invoice number or a category, and they also carry the month-end
 * flag, supplier, department, remark date and amount that are sent with the ticket. The mStatus
 * field drives setStatus, which switches the panes: INIT shows the editable list, CONFIRM shows
 * the summary in listview2, SUCCESS shows the reference code with a yes/no prompt, and CLOSE
 * finishes the screen. items holds the live counts edited through onStocktakeNumChange, and items2
 * holds the confirmed subset passed to the settle call.
 */
package com.fensatra.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.adapter.StocktakeListAdapter;
import com.fensatra.appstore.event.EventObject;
import com.fensatra.appstore.event.base.EventType;
import com.fensatra.appstore.feedback.CreateStocktakeTicketData;
import com.fensatra.appstore.feedback.SettleStocktakeTicketData;
import com.fensatra.appstore.feedback.base.SettleStocktakeTicketItem;
import com.fensatra.appstore.lib.APIManager;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.lib.Utils;
import com.fensatra.appstore.model.StocktakeItem;
import com.fensatra.appstore.obj.MyTopbar;

import cz.msebera.android.httpclient.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class StocktakeDetailActivity extends BaseActivity implements MyTopbar.TopbarListener, View.OnClickListener, StocktakeListAdapter.StocktakeListAdapterListener {
    private static final String TAG = StocktakeDetailActivity.class.getSimpleName();

    private MyTopbar topbar;

    private RelativeLayout main_pane;
    private TextView lbl_confirm, lbl_invoiceno, lbl_availitems_desc, lbl_invoiceno_desc, lbl_code;
    private Button btn_stocktake, btn_cancel, btn_yes, btn_no, btn_ok;
    private ListView listview, listview2;
    private RelativeLayout search_pane, main2_pane, main3_pane;
    private EditText txt_search, txt_remark;
    private ImageView btn_search;
    private StocktakeListAdapter adapter, adapter2;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Changes only through setStatus. onClick reads it to decide what the shared stocktake and
     * cancel buttons do.
     */
    private int mStatus = STATUS_INIT;
    private static final int STATUS_INIT = 0;
    private static final int STATUS_CONFIRM = 1;
    private static final int STATUS_SUCCESS = 2;
    private static final int STATUS_CLOSE = 3;

    private String invoiceno, categorySlug, categoryName, ticketId, supplierSlug, amount, remark, deptCode, remarkDate;
    /**
     * items stays null until the create-ticket callback succeeds. items2 is rebuilt by stocktake()
     * each time the user moves to the confirm state.
     */
    private List<StocktakeItem> items, itemsBak, items2;

    private boolean monthend;

    /**
     * Set only after a successful settle, and setRefCode reads its reference from here.
     */
    private SettleStocktakeTicketItem settleStocktakeTicketItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stocktake_detail);

        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        initView();
    }

    private void initView() {
        main_pane = (RelativeLayout) findViewById(R.id.main_pane);
        lbl_confirm = (TextView) findViewById(R.id.lbl_confirm);
        lbl_invoiceno = (TextView) findViewById(R.id.lbl_invoiceno);
        btn_stocktake = (Button) findViewById(R.id.btn_stocktake);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        listview = (ListView) findViewById(R.id.listview);
        listview2 = (ListView) findViewById(R.id.listview2);
        lbl_availitems_desc = (TextView) findViewById(R.id.lbl_availitems_desc);
        lbl_invoiceno_desc = (TextView) findViewById(R.id.lbl_invoiceno_desc);

        main2_pane = (RelativeLayout) findViewById(R.id.main2_pane);
        btn_yes = (Button) findViewById(R.id.btn_yes);
        btn_no = (Button) findViewById(R.id.btn_no);

        main3_pane = (RelativeLayout) findViewById(R.id.main3_pane);
        lbl_code = (TextView) findViewById(R.id.lbl_code);
        btn_ok = (Button) findViewById(R.id.btn_ok);

        btn_stocktake.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_yes.setOnClickListener(this);
        btn_no.setOnClickListener(this);
        btn_ok.setOnClickListener(this);

        // search
        search_pane = (RelativeLayout) findViewById(R.id.search_pane);
        txt_search = (EditText) findViewById(R.id.txt_search);
        btn_search = (ImageView) findViewById(R.id.btn_search);
        btn_search.setOnClickListener(this);

        txt_remark = (EditText) findViewById(R.id.txt_remark);

        txt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e(TAG, "onTextChanged[" + s + "]");
                // The list exists only once the ticket has loaded.
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        lbl_invoiceno.setText("");

        // This local variable shadows the field, so the field is assigned explicitly through
        // this.invoiceno.
        String invoiceno = getIntent().getStringExtra(Constants.POST_invoice_no);
        if (invoiceno != null) {
            Log.e(TAG, "initView::invoiceno[" + invoiceno + "]");
            this.invoiceno = invoiceno;
            lbl_invoiceno_desc.setText(R.string.stock_lbl_invoiceno);
            lbl_invoiceno.setText(invoiceno);
        } else {
            // Category extras are read only when no invoice number was passed, so the invoice
            // takes precedence. If neither is present, the label stays blank.
            categorySlug = getIntent().getStringExtra(Constants.POST_CATEGORY_SLUG);
            categoryName = getIntent().getStringExtra(Constants.POST_CATEGORY_NAME);
            Log.e(TAG, "initView::categorySlug[" + categorySlug + "]");
            if (categorySlug != null) {
                Log.e(TAG, "initView::categoryName[" + categoryName + "]");
                lbl_invoiceno_desc.setText(R.string.stock_lbl_type);
                lbl_invoiceno.setText(categoryName);
            }
        }

        // monthend
        monthend = getIntent().getBooleanExtra(Constants.POST_MONTHEND, false);
        deptCode = getIntent().getStringExtra(Constants.POST_DEPT_CODE);
        remarkDate = getIntent().getStringExtra(Constants.POST_REMARK_DATE);
        Log.e(TAG, "initView::monthend[" + monthend + "]");
        supplierSlug = getIntent().getStringExtra(Constants.POST_SUPPLIER_SLUG);
        amount = getIntent().getStringExtra(Constants.POST_AMOUNT);

        // Every extra above must be read before this point, because createStocktakeTicket sends
        // them with the request.
        setStatus(STATUS_INIT);

        createStocktakeTicket();
    }

    @Override
    public void onClick(View v) {
        // The same button means "stocktake" in INIT and "confirm" in CONFIRM. In SUCCESS it sits
        // inside the hidden main pane.
        if (v == btn_stocktake) {
            if (mStatus == STATUS_INIT)
                stocktake();
            else if (mStatus == STATUS_CONFIRM)
                confirm();
        } else if (v == btn_cancel) {
            if (mStatus == STATUS_INIT)
                finishActivity();
            else if (mStatus == STATUS_CONFIRM) {
                // Going back to INIT keeps the counts in items, so the user can adjust them.
                // adapter cannot be null here, because CONFIRM is only reached after the ticket
                // has loaded.
                setStatus(STATUS_INIT);
                adapter.refresh(items, mStatus != STATUS_CONFIRM);
            }
        } else if (v == btn_yes) {// complain
            // The yes/no buttons belong to the SUCCESS pane, so the previous screen is reset
            // before leaving in either case.
            prevPageInit();
            complain();
        } else if (v == btn_no) {// show reference code
            prevPageInit();
            setRefCode();
        } else if (v == btn_ok) {
            prevPageInit();
            finishActivity();
        }
    }

    private void stocktake() {
        // Without a loaded ticket there are no items to count.
        if (items == null) {
            Toast.makeText(this, R.string.alert_lbl_stock_noitemsinfo, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only items with a non-zero count are carried over, each as item.clone(). For example,
        // counts 0, 3, 0, 2 give items2 the second and fourth items.
        items2 = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).num == 0)
                continue;
            items2.add(items.get(i).clone());
        }

        remark = txt_remark.getText().toString();

        // The user may go on with only a remark and no counts, but at least one of the two is
        // required.
        if (items2.size() == 0 && TextUtils.isEmpty(remark)) {
            Toast.makeText(this, R.string.alert_lbl_stock_noitems, Toast.LENGTH_SHORT).show();
            return;
        }

        setStatus(STATUS_CONFIRM);
        // items2 is a new list on every call, so adapter2 has to be refreshed with it.
        adapter2.refresh(items2, mStatus != STATUS_CONFIRM);
    }

    private void confirm() {
        settleStocktakeTicket();
    }

    private void complain() {
        Intent intent = new Intent(this, ComplainActivity.class);
        // The ComplainActivity gets the same invoice-or-category choice that this screen was
        // opened with.
        if (!TextUtils.isEmpty(invoiceno))
            intent.putExtra(Constants.POST_invoice_no, invoiceno);
        else {
            intent.putExtra(Constants.POST_CATEGORY_SLUG, categorySlug);
            intent.putExtra(Constants.POST_CATEGORY_NAME, categoryName);
        }

        intent.putExtra(Constants.POST_MONTHEND, monthend);
        intent.putExtra(Constants.POST_SUPPLIER_SLUG, supplierSlug);

        startNewActivity(intent);
        prevPageInit();
        finish();
    }

    /**
     * Signals the previous screen to reset, both through the event bus and through RESULT_OK.
     */
    private void prevPageInit() {
        EventBus.getDefault().post(new EventObject(EventType.STOCKTAKE_INIT, true));
        Intent intent = new Intent(this, StocktakeActivity.class);
        // setResult only records the result. It is delivered to the caller when this activity
        // finishes.
        setResult(RESULT_OK, intent);
    }

    private void setRefCode() {
        setStatus(STATUS_CLOSE);
        lbl_code.setText(settleStocktakeTicketItem.reference);
    }

    private void setStatus(int status) {
        mStatus = status;

        topbarInitView();

        // CLOSE finishes the screen without touching any pane.
        if (status == STATUS_CLOSE)
            finishActivity();
        else {
            // main2_pane shows only in SUCCESS, and main3_pane is always hidden by this method.
            main_pane.setVisibility(status == STATUS_SUCCESS ? View.GONE : View.VISIBLE);
            main2_pane.setVisibility(status == STATUS_SUCCESS ? View.VISIBLE : View.GONE);
            main3_pane.setVisibility(View.GONE);

            if (main_pane.getVisibility() == View.VISIBLE) {
                lbl_availitems_desc.setText(status == STATUS_CONFIRM ? R.string.stock_lbl_stockitems : R.string.stock_lbl_availitems);
                btn_stocktake.setText(status == STATUS_CONFIRM ? R.string.stock_btn_confirm : R.string.stock_btn_stocktake);
                lbl_confirm.setVisibility(status == STATUS_CONFIRM ? View.VISIBLE : View.GONE);
                listview.setVisibility(status == STATUS_CONFIRM ? View.GONE : View.VISIBLE);
                listview2.setVisibility(status == STATUS_CONFIRM ? View.VISIBLE : View.GONE);
                search_pane.setVisibility(status == STATUS_CONFIRM ? View.GONE : View.VISIBLE);
                // In CONFIRM the remark can no longer be focused or clicked, and it gets the grey
                // border.
                txt_remark.setFocusable(status != STATUS_CONFIRM);
                txt_remark.setClickable(status != STATUS_CONFIRM);
                txt_remark.setBackgroundResource(status == STATUS_CONFIRM ? R.drawable.border_grey_c2 : R.drawable.border_black_c);
            }
        }
    }

    @Override
    public void onStocktakeNumChange(String id, String val) {
        try {
            Log.e(TAG, "onStocktakeNumChange[" + id + ", " + val + "]");
            // A cleared field counts as 0, so the item is no longer confirmed.
            for (StocktakeItem item : items) {
                // A non-numeric value such as "abc" throws here. It is caught below and the
                // exception message is shown in a toast. Because the parse sits inside the loop,
                // nothing is parsed when items is empty.
                Integer num = TextUtils.isEmpty(val) ? 0 : new Integer(val);
                Log.e(TAG, "items id:[" + item.id + "]");
                // Only the first item with a matching id is updated. Only items is searched, never
                // items2.
                if (item.id.equals(id)) {
                    item.num = num;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void topbarInitView() {
        // The two branches differ only in the fifth argument, which is true in SUCCESS and CLOSE.
        if (mStatus == STATUS_SUCCESS || mStatus == STATUS_CLOSE)
            topbar.setInitView(getString(R.string.topbar_lbl_stocktake), true, getString(R.string.topbar_lbl_back), R.drawable.btn_back, true, "", 0, true);
        else
            topbar.setInitView(getString(R.string.topbar_lbl_stocktake), true, getString(R.string.topbar_lbl_back), R.drawable.btn_back, false, "", 0, true);
    }

    @Override
    public void topbarLeft() {
        finishActivity();
    }

    @Override
    public void topbarRight() {
    }

    private void createStocktakeTicket() {
        // The session token is read from local storage under the DATA_ST_TOKEN key.
        final String st_token = (String) DataManager.getDataByKey(this, Constants.DATA_ST_TOKEN, "");

        APIManager apiManager = APIManager.getInstance(StocktakeDetailActivity.this);
        // Either invoiceno or categorySlug is null, depending on which extra opened the screen,
        // and both are passed as they are.
        apiManager.createStocktakeTicket(st_token, supplierSlug, invoiceno, monthend, categorySlug, deptCode, remarkDate, amount, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                Log.e(TAG, "createStocktakeTicket[" + object + "]");

                CreateStocktakeTicketData data = Utils.parseJsonData(object, CreateStocktakeTicketData.class);

                // A null parse result is reported as a network error. A false status shows the
                // server's own message instead.
                if (data == null)
                    Toast.makeText(StocktakeDetailActivity.this, getString(R.string.err_network), Toast.LENGTH_LONG).show();
                else if (data.status) {
                    Log.e(TAG, "items.length[" + data.params.items.length + "]");
                    ticketId = data.params.ticket_id;

                    items = new ArrayList<>();
                    items2 = new ArrayList<>();
                    itemsBak = new ArrayList<>();

                    for (CreateStocktakeTicketData.StocktakeItem item : data.params.items) {
                        // Every item starts with a count of 0, so nothing is counted until the
                        // user enters a number.
                        StocktakeItem item_ = new StocktakeItem(item.id, item.name, item.unit, 0, item.price, "", item.status);
                        items.add(item_);
                        itemsBak.add(item_.clone());
                    }

                    // Both adapters are built while mStatus is still INIT, so the flag passed to
                    // them is true.
                    adapter = new StocktakeListAdapter(StocktakeDetailActivity.this, items, mStatus != STATUS_CONFIRM);
                    adapter.setStocktakeListAdapterListener(StocktakeDetailActivity.this);
                    listview.setAdapter(adapter);

                    // adapter2 starts on the empty items2 list, and stocktake() later refreshes it
                    // with the confirmed items.
                    adapter2 = new StocktakeListAdapter(StocktakeDetailActivity.this, items2, mStatus != STATUS_CONFIRM);
                    adapter2.setStocktakeListAdapterListener(StocktakeDetailActivity.this);
                    listview2.setAdapter(adapter2);
                } else
                    Toast.makeText(StocktakeDetailActivity.this, data.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void settleStocktakeTicket() {
        final String st_token = (String) DataManager.getDataByKey(this, Constants.DATA_ST_TOKEN, "");

        APIManager apiManager = APIManager.getInstance(StocktakeDetailActivity.this);
        // Sends the ticket id from the create call, the confirmed items2 and the remark captured
        // in stocktake().
        apiManager.settleStocktakeTicket(st_token, ticketId, monthend, items2, remark, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                Log.e(TAG, "settleStocktakeTicket[" + object + "]");

                SettleStocktakeTicketData data = Utils.parseJsonData(object, SettleStocktakeTicketData.class);

                if (data == null)
                    Toast.makeText(StocktakeDetailActivity.this, getString(R.string.err_network), Toast.LENGTH_LONG).show();
                else if (data.status) {
                    Log.e(TAG, "reference[" + data.params.reference + "]");
                    settleStocktakeTicketItem = data.params;
                    lbl_code.setText(settleStocktakeTicketItem.reference);
                    // The reference label is filled before the status switches, so the SUCCESS
                    // pane already shows the code.
                    setStatus(STATUS_SUCCESS);
                } else
                    Toast.makeText(StocktakeDetailActivity.this, data.message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
