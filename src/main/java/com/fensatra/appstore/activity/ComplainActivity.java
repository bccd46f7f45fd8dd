/*
 * Runs a three-step complaint flow against either an invoice number or a category, both passed in
 * the starting intent. On creation it asks APIManager for a complaint ticket; the response
 * supplies ticketId and the candidate items kept in itemsBak. The user picks items through a popup
 * list, types a reason and fills image slots. The status field drives the screen: 0 is editing, 1
 * is review, 2 shows the returned reference. Confirming in step 1 sends the items, reason and
 * images to settle the ticket, and OK in step 2 posts STOCKTAKE_INIT and returns RESULT_OK.
 */
package com.fensatra.appstore.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.adapter.ComplainListAdapter;
import com.fensatra.appstore.adapter.UploadImgListAdapter;
import com.fensatra.appstore.event.EventObject;
import com.fensatra.appstore.event.base.EventType;
import com.fensatra.appstore.feedback.CreateStocktakeTicketData;
import com.fensatra.appstore.feedback.SettleStocktakeTicketData;
import com.fensatra.appstore.lib.APIManager;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.lib.Utils;
import com.fensatra.appstore.model.StocktakeItem;
import com.fensatra.appstore.model.view.PopupListData;
import com.fensatra.appstore.obj.MyTopbar;
import com.fensatra.appstore.obj.PopupListDialog;

import cz.msebera.android.httpclient.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Acts as its own click handler and as the listener for both adapters, so row deletes and slot
 * taps come back into the lists held here.
 */
public class ComplainActivity extends BaseActivity implements MyTopbar.TopbarListener, View.OnClickListener,
        ComplainListAdapter.ComplainListAdapterListener,
        UploadImgListAdapter.UploadImgListAdapterListener {
    private final static String TAG = ComplainActivity.class.getSimpleName();

    private MyTopbar topbar;

    private RelativeLayout main_pane;
    private TextView lbl_title;
    private TextView lbl_invoiceno;
    private TextView lbl_invoiceno_desc;
    private TextView lbl_reason_desc;
    private TextView lbl_reason;
    private EditText txt_reason;
    private Button btn_confirm;
    private Button btn_cancel;
    private ListView listview;
    private GridView listview_img;
    private RelativeLayout main2_pane;
    private TextView lbl_code;
    private Button btn_ok;
    private ComplainListAdapter adapter;
    private UploadImgListAdapter adapterImg;

    private ImageView btn_additem;
    private TextView lbl_upload;

    private String invoiceno;
    private String categorySlug;
    private String categoryName;
    private boolean monthend;
    private List<StocktakeItem> items;
    /**
     * Null until the first ticket response arrives; after that it holds every item the server
     * offered, whether or not it has been chosen.
     */
    private List<StocktakeItem> itemsBak;
    /**
     * Parallel to itemsIdData: entry i is the popup label for the item whose id is itemsIdData
     * entry i.
     */
    private List<PopupListData> itemsData;
    private List<String> itemsIdData;
    /**
     * Fixed-length slot list where null marks an empty slot; it keeps its length because slots are
     * only ever set, never added or removed.
     */
    private List<File> itemsImg;
    /**
     * Slot waiting for a picked image; -1 until a slot is tapped, so uploadImage ignores a result
     * that no tap asked for.
     */
    private int currentUploadIndex = -1;
    private String supplierSlug;
    /**
     * 0 editing, 1 review, 2 finished; only setStatus changes it.
     */
    private int status = 0;
    private String ticketId;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain);

        topbar = (MyTopbar) findViewById(R.id.mytopbar);
        topbar.setTopbarListener(this);

        // Starts empty so that, without an invoice extra, initView's isEmpty check falls through
        // to the category label.
        invoiceno = "";
        itemsData = new ArrayList<>();
        itemsIdData = new ArrayList<>();
        items = new ArrayList<>();

        itemsImg = new ArrayList<>();
        // Pre-filling with nulls gives the grid one cell per allowed image and lets set(position)
        // work on every slot.
        for(int i=0; i< Constants.KEY_UPLOAD_IMG_MAX; i++) {
            itemsImg.add(null);
        }

        // The invoice number and the category are alternatives: when the invoice extra is present,
        // categorySlug and categoryName stay null.
        String invoiceno_tmp = getIntent().getStringExtra(Constants.POST_invoice_no);
        if(invoiceno_tmp != null) {
            invoiceno = invoiceno_tmp;
        }
        else {
            categorySlug = getIntent().getStringExtra(Constants.POST_CATEGORY_SLUG);
            categoryName = getIntent().getStringExtra(Constants.POST_CATEGORY_NAME);
        }
        monthend = getIntent().getBooleanExtra(Constants.POST_MONTHEND, false);
        supplierSlug = getIntent().getStringExtra(Constants.POST_SUPPLIER_SLUG);

        // With popup false the response only stores ticketId and itemsBak and opens no list.
        createComplaintTicket(false);

        initView();
        // Must run after initView because setStatus shows and hides the views found there.
        setStatus(0);
    }

    private void initView() {
        main_pane = (RelativeLayout)findViewById(R.id.main_pane);
        lbl_title = (TextView)findViewById(R.id.lbl_title);
        lbl_invoiceno = (TextView)findViewById(R.id.lbl_invoiceno);
        lbl_invoiceno_desc = (TextView)findViewById(R.id.lbl_invoiceno_desc);
        lbl_reason_desc = (TextView)findViewById(R.id.lbl_reason_desc);
        lbl_reason = (TextView)findViewById(R.id.lbl_reason);
        txt_reason = (EditText)findViewById(R.id.txt_reason);
        btn_confirm = (Button)findViewById(R.id.btn_confirm);
        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        listview = (ListView)findViewById(R.id.listview);

        listview_img = (GridView)findViewById(R.id.listview_img);
        btn_additem = (ImageView)findViewById(R.id.btn_additem);
        lbl_upload = (TextView)findViewById(R.id.lbl_upload);

        main2_pane = (RelativeLayout)findViewById(R.id.main2_pane);
        lbl_code = (TextView)findViewById(R.id.lbl_code);
        btn_ok = (Button)findViewById(R.id.btn_ok);

        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_additem.setOnClickListener(this);
        btn_ok.setOnClickListener(this);

        // The header shows the invoice number when there is one, otherwise the category name.
        if(!TextUtils.isEmpty(invoiceno)) {
            lbl_invoiceno_desc.setText(R.string.stock_lbl_invoiceno);
            lbl_invoiceno.setText(invoiceno);
        }
        else {
            lbl_invoiceno_desc.setText(R.string.stock_lbl_type);
            lbl_invoiceno.setText(categoryName);
        }

        // status is still 0 here, so both adapters start with the flag true.
        adapter = new ComplainListAdapter(this, items, status!=1);
        adapter.setComplainListAdapterListener(this);
        listview.setAdapter(adapter);

        // setItemsImg measures one cell per three, so its height math depends on this column
        // count.
        listview_img.setNumColumns(3);
        listview_img.setVerticalSpacing(0);
        listview_img.setHorizontalSpacing(0);
        adapterImg = new UploadImgListAdapter(this, itemsImg, status!=1);
        adapterImg.setUploadImgListAdapterListener(this);
        listview_img.setAdapter(adapterImg);
    }
    @Override
    public void onClick(View view) {
        // The confirm button validates and moves to review in step 0, and settles the ticket in
        // step 1; in step 2 it does nothing.
        if(view == btn_confirm) {
            if(status==0)
                complain();
            else if(status==1)
                confirm();
        }
        else if(view == btn_cancel) {
            // Cancel leaves the screen in step 0 but only returns to editing in step 1, keeping
            // the chosen items, reason and images.
            if(status==0)
                finishActivity();
            else if(status==1)
                complainCancel();
        }
        else if(view == btn_additem) {
            // Passes popup true, so a cached itemsBak is reused and a server request is made only
            // if none has arrived yet.
            if(status==0)
                createComplaintTicket(true);
        }
        else if(view == btn_ok) {
            // The result and the STOCKTAKE_INIT event are set before finishing, because a result
            // set after finish would not reach the caller.
            prevPageInit();
            finishActivity();
        }
    }

    private void prevPageInit() {
        // Unlike the back button, this path notifies listeners and returns RESULT_OK with an
        // intent naming StocktakeActivity.
        EventBus.getDefault().post(new EventObject(EventType.STOCKTAKE_INIT, true));
        Intent intent = new Intent(this, StocktakeActivity.class);
        setResult(RESULT_OK, intent);
    }
    private void popupItemList() {
        // Does nothing at all when itemsBak is null or empty; createComplaintTicket shows the
        // toast for the empty case.
        if(itemsBak != null && itemsBak.size() != 0) {
            // Collects the ids already chosen so the popup offers only the rest; with itemsBak A,
            // B, C and B chosen, the list shows A and C and itemsIdData becomes [A, C].
            List<String> itemsIdSelectedData = new ArrayList<>();
            for(int i=0; i<items.size(); i++) {
                itemsIdSelectedData.add(items.get(i).id);
            }
            itemsData = new ArrayList<>();
            itemsIdData = new ArrayList<>();
            for(int i=0; i<itemsBak.size(); i++) {
                if(!itemsIdSelectedData.contains(itemsBak.get(i).id)) {
                    itemsData.add(new PopupListData(itemsBak.get(i).name, null, null));
                    itemsIdData.add(itemsBak.get(i).id);
                }
            }
            // itemsData was just created above, so only the size test can fail here, which happens
            // once every item is already chosen.
            if(itemsData !=  null && itemsData.size() != 0) {
                PopupListDialog dialog = new PopupListDialog(this, itemsData);
                dialog.setPopupListDialogCallback(new PopupListDialog.PopupListDialogCallback() {
                    @Override
                    public void onPopupListClick(int index, String name) {
                        if(items == null) {
                            items = new ArrayList<>();
                        }
                        for(int i=0; i < itemsBak.size(); i++) {
                            // The popup index maps through itemsIdData back to itemsBak; in the A,
                            // C example, index 1 resolves to C.
                            if(itemsBak.get(i).id.equals(itemsIdData.get(index))) {
                                // Adds the result of clone() rather than the itemsBak entry
                                // itself.
                                items.add(itemsBak.get(i).clone());
                                break;
                            }
                        }
                        // Rebuilds the adapter and resizes the list so the new row is visible.
                        setItems();
                    }
                    @Override
                    public void onPopupListCancel() {

                    }
                });
                dialog.show();
            }
            else{
                Toast.makeText(this,
                        R.string.alert_lbl_stock_noitemsdata, Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void complain() {
        // At least one filled slot is required; the order of slots does not matter.
        boolean isHaveImg = false;
        for(File f: itemsImg) {
            if(f != null) {
                isHaveImg = true;
                break;
            }
        }

        // A missing item list, reason or image all give the same toast, so the message does not
        // say which one is missing.
        if(items.size()==0
                || txt_reason.getText().toString().isEmpty()
                || !isHaveImg) {
            Toast.makeText(this,
                    R.string.alert_lbl_stock_noitems, Toast.LENGTH_SHORT).show();
        }
        else {
            setStatus(1);
        }
    }
    private void complainCancel() {
        setStatus(0);
    }
    private void confirm() {
        settleComplaintTicket();
    }

    private void setStatus(int status) {
        // Stored first because topbarInitView, setItems and setItemsImg all read status.
        this.status = status;
        topbarInitView();
        if(status==2) {
            main_pane.setVisibility(View.GONE);
            main2_pane.setVisibility(View.VISIBLE);
        }
        else  {
            main_pane.setVisibility(View.VISIBLE);
            main2_pane.setVisibility(View.GONE);
            if(status==0) {
                lbl_title.setText(R.string.stock_lbl_complain);
                btn_additem.setVisibility(View.VISIBLE);
                lbl_reason.setVisibility(View.GONE);
                txt_reason.setVisibility(View.VISIBLE);

                // Edits the existing layout params, so the upload label is anchored below the
                // reason input while editing.
                RelativeLayout.LayoutParams layoutRules = (RelativeLayout.LayoutParams) lbl_upload.getLayoutParams();
                layoutRules.addRule(RelativeLayout.BELOW, R.id.txt_reason);
                lbl_upload.setLayoutParams(layoutRules);
            }
            else if(status==1) {
                lbl_title.setText(R.string.stock_lbl_confirm_complain);
                btn_additem.setVisibility(View.GONE);
                // In review the typed reason is shown read-only in a label and the input is
                // hidden.
                lbl_reason.setText(txt_reason.getText().toString());
                lbl_reason.setVisibility(txt_reason.getText().toString().isEmpty()?View.GONE: View.VISIBLE);
                txt_reason.setVisibility(View.GONE);

                RelativeLayout.LayoutParams layoutRules = (RelativeLayout.LayoutParams) lbl_upload.getLayoutParams();
                // Re-anchors the upload label under whichever reason view is visible in review.
                layoutRules.addRule(RelativeLayout.BELOW, txt_reason.getText().toString().isEmpty()?R.id.lbl_reason_desc:R.id.lbl_reason);
                lbl_upload.setLayoutParams(layoutRules);
            }
            // Both lists are rebuilt on every change between steps 0 and 1 so the adapters get the
            // flag status!=1, which is false only in review.
            setItems();
            setItemsImg();
        }
    }
    private void setItems() {
        if(items == null){
            items = new ArrayList<>();
        }

        if(adapter != null) {
            // Passes the current list and flag; every add or delete goes through here.
            adapter.refresh(items, status!=1);
            // Size the list to the full height of its rows
            int totalHeight = 0;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listview.getWidth(), View.MeasureSpec.AT_MOST);
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listview);
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listview.getLayoutParams();
            // Adds dividers between rows, one fewer than the row count; e.g. three 100px rows with
            // a 2px divider give 300 + 2*2 = 304.
            params.height = totalHeight + (listview.getDividerHeight() * Math.max(0, listview.getCount() - 1));
            listview.setLayoutParams(params);
            listview.requestLayout();
        }
    }
    private void setItemsImg() {

        if(itemsImg == null){
            itemsImg = new ArrayList<>();
        }

        if(adapterImg != null) {
            // The grid uses the same flag as the item list: false only in review.
            adapterImg.refresh(itemsImg, status!=1);
            int totalHeight = 0;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listview_img.getWidth(), View.MeasureSpec.AT_MOST);
            // One cell per row of the grid, which has three columns (set in initView).
            for (int i = 0; i < adapterImg.getCount(); i += 3) {
                // Measures only the first cell of each row, assuming all cells in a row share its
                // height.
                View listItem = adapterImg.getView(i, null, listview_img);
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listview_img.getLayoutParams();
            // No spacing term is added because initView sets both spacings to 0; e.g. six slots
            // with 200px cells measure cells 0 and 3 for 400px.
            params.height = totalHeight;
            listview_img.setLayoutParams(params);
            listview_img.requestLayout();
        }
    }

    @Override
    public void onComplainDelete(int position) {
        // Out-of-range positions are ignored, so a stale tap cannot remove the wrong row or throw.
        if(position>=0 && position<items.size()) {
            items.remove(position);
            setItems();
        }
    }

    @Override
    public void onUploadImg(int position) {
        if(position>=0 && position<itemsImg.size()) {
            // Tapping an empty slot opens the picker for that slot, while tapping a filled one
            // clears it without asking.
            if(itemsImg.get(position) == null){
                currentUploadIndex = position;
                upload();
            }
            else {
                itemsImg.set(position, null);
                setItemsImg();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage decides whether this result came from its picker and calls back only in that
        // case.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source) {
                e.printStackTrace();
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source) {
                try {
                    Bitmap photo = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    int max_width = 600;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    int height;
                    // Images up to 600px wide are kept at full size and quality 100; wider ones
                    // are scaled to 600px and saved at quality 75.
                    if(photo.getWidth() <= max_width) {
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    }
                    else {
                        // Keeps the aspect ratio with integer division; e.g. 1200x900 gives
                        // 900*600/1200 = 450, so 600x450.
                        height = photo.getHeight() * max_width / photo.getWidth();
                        photo = Bitmap.createScaledBitmap(photo, max_width, height, true);
                        photo.compress(Bitmap.CompressFormat.JPEG, 75, bytes);
                    }


                    // The resized copy goes under a folder named fensatra on external storage,
                    // with a random UUID name so copies never overwrite each other.
                    File sdcard = Environment.getExternalStorageDirectory();
                    File folder = new File(sdcard.getAbsoluteFile(), "fensatra");
                    if(!folder.exists()){
                        folder.mkdir();
                    }
                    File newFile =  new File(folder.getAbsoluteFile(), UUID.randomUUID().toString() + ".jpg");
                    newFile.createNewFile();
                    FileOutputStream fo = new FileOutputStream(newFile);
                    fo.write(bytes.toByteArray());
                    fo.close();

                    // The picker's own file is left as is; only the resized copy goes into the
                    // slot.
                    uploadImage(newFile);
                    photo.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ComplainActivity.this, ComplainActivity.this.getString(R.string.alert_lbl_fail), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    private void upload() {
        // The picked image comes back through onActivityResult, which relies on currentUploadIndex
        // having been set first.
        EasyImage.openChooser(this, getResources().getString(R.string.stock_lbl_choose_image), true);
    }
    /**
     * Nothing is sent to the server here; the slot files are sent later with itemsImg in
     * settleComplaintTicket.
     */
    void uploadImage(File imageFile) {

        // Put the picked image into the selected slot
        if( currentUploadIndex>=0 && currentUploadIndex<itemsImg.size()) {
            itemsImg.set(currentUploadIndex, imageFile);
            setItemsImg();
        }
    }

    @Override
    public void topbarInitView() {
        // Steps 0 and 1 differ from step 2 only in the fifth argument.
        if(status == 0 || status == 1) {
            topbar.setInitView(getString(R.string.topbar_lbl_complain), true, getString(R.string.topbar_lbl_back), R.drawable.btn_back, false, "", 0, true);
        }
        else {
            topbar.setInitView(getString(R.string.topbar_lbl_complain), true, getString(R.string.topbar_lbl_back), R.drawable.btn_back, true, "", 0, true);
        }
    }

    @Override
    public void topbarLeft() {
        // Closes without setting a result or posting STOCKTAKE_INIT, unlike the OK button in step
        // 2.
        finishActivity();
    }

    @Override
    public void topbarRight() {

    }

    private void createComplaintTicket(Boolean popup) {
        // A request is made from onCreate (popup false) or while nothing is cached; otherwise the
        // cached itemsBak is used. A tap on add before the first response arrives therefore sends
        // a second request.
        if(itemsBak == null || !popup) {
            // The token is read with an empty-string default and is sent as it is.
            String st_token = (String) DataManager.getDataByKey(this, Constants.DATA_ST_TOKEN, "");
            APIManager.getInstance(this).createComplaintTicket(st_token, supplierSlug, invoiceno, monthend, categorySlug, new AjaxCallback<String>() {
                @Override
                public void callback(String url, String object, AjaxStatus status) {
                    Log.e(TAG, "createComplaintTicket[" + object + "]");
                    CreateStocktakeTicketData data = Utils.parseJsonData(object, CreateStocktakeTicketData.class);
                    // A null parse result is treated as a network error; the screen stays usable
                    // but itemsBak stays null.
                    if (data == null) {
                        Toast.makeText(ComplainActivity.this, ComplainActivity.this.getString(R.string.err_network), Toast.LENGTH_LONG).show();
                    } else {
                        if (data.status) {
                            Log.e(TAG, "items.length[" + data.params.items.length + "]");
                            // Every successful response replaces ticketId and itemsBak, so the
                            // last one to arrive wins.
                            ticketId = data.params.ticket_id;
                            itemsBak = new ArrayList<>();
                            for(CreateStocktakeTicketData.StocktakeItem ticketItem :data.params.items) {

                                // Copies id, name, unit, price and status from the server item and
                                // fills the other two constructor arguments with 0 and an empty
                                // string.
                                StocktakeItem item = new StocktakeItem(
                                        ticketItem.id,
                                        ticketItem.name,
                                        ticketItem.unit,
                                        0,
                                        ticketItem.price,
                                        "",
                                        ticketItem.status
                                );

                                itemsBak.add(item);
                            }
                            // Only the add-button path opens the list; the startup request just
                            // fills the cache.
                            if(itemsBak != null && itemsBak.size()>0 && popup) {
                                popupItemList();
                            }
                        } else {
                            Toast.makeText(ComplainActivity.this, data.message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
        else {
            // The cache exists but the server offered no items, so the user gets a message instead
            // of an empty popup.
            if(itemsBak.size()>0) {
                popupItemList();
            }
            else {
                Toast.makeText(this, getString(R.string.alert_lbl_stock_noitemsinfo), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void settleComplaintTicket() {
        String st_token = (String) DataManager.getDataByKey(this, Constants.DATA_ST_TOKEN, "");
        // The progress indicator is hidden at the start of the callback, before the result is
        // checked, so it goes away whether the response succeeds, fails or cannot be parsed.
        showProgress(true);
        APIManager.getInstance(this).settleComplaintTicket(st_token,
                ticketId,
                monthend,
                txt_reason.getText().toString(),
                items,
                itemsImg,
                new AjaxCallback<String>() {
                    @Override
                    public void callback(String url, String object, AjaxStatus status) {
                        Log.e(TAG, "settleComplaintTicket[" + object + "]");
                        SettleStocktakeTicketData data = Utils.parseJsonData(object, SettleStocktakeTicketData.class);

                        showProgress(false);

                        if (data == null) {
                            Toast.makeText(ComplainActivity.this, ComplainActivity.this.getString(R.string.err_network), Toast.LENGTH_LONG).show();

                        } else {
                            if (data.status) {
                                Log.e(TAG, "reference[" + data.params.reference + "]");
                                // The screen switches to the result pane before the reference is
                                // shown; on any failure it stays in review so the user can retry
                                // or cancel.
                                setStatus(2);
                                lbl_code.setText(data.params.reference);

                            } else {
                                Toast.makeText(ComplainActivity.this, data.message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }
}
