/*
 * Drives a month-end stocktake form. The user picks a category, a supplier and a department from
 * popup lists, then opens either the stocktake detail screen or the complaint screen, with the
 * picks passed as intent extras. Each list is fetched over the API using the stored session token,
 * and each successful reply saves its refreshed token before the next request reads it. Fetched
 * lists are cached twice: as popup rows and as the raw items, which later map a picked display
 * name back to its slug or code. Choosing a category clears the supplier and refetches suppliers
 * for that category, while a STOCKTAKE_INIT event clears the picks but keeps the cached lists.
 */
package com.fensatra.appstore.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.ComplainActivity;
import com.fensatra.appstore.activity.StocktakeDetailActivity;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.event.EventObject;
import com.fensatra.appstore.event.base.EventType;
import com.fensatra.appstore.feedback.CategoryListData;
import com.fensatra.appstore.feedback.DeptListData;
import com.fensatra.appstore.feedback.SuppliersListData;
import com.fensatra.appstore.feedback.base.CategoryItem;
import com.fensatra.appstore.feedback.base.DeptsItem;
import com.fensatra.appstore.fragment.base.BaseFragment;
import com.fensatra.appstore.lib.APIManager;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.lib.Utils;
import com.fensatra.appstore.model.view.PopupListData;
import com.fensatra.appstore.obj.PopupListDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MonthendStocktakeFragment  extends BaseFragment implements View.OnClickListener {
    private static final String TAG = MonthendStocktakeFragment.class.getSimpleName();

    private EditText txt_suppliername, txt_categoryName, txt_deptname;
    private Button btn_stocktake, btn_complain;
    /**
     * Popup rows for the three pickers; each is null until its first successful fetch, and only a
     * non-empty list lets a tap reuse it instead of refetching.
     */
    private List<PopupListData> dataSupplierName, dataCategoryName, dataDeptname;
    /**
     * Picks that go into the intent extras, where null means nothing is picked; a null
     * supplierSlug blocks both buttons.
     */
    private String supplierSlug = null;
    private String categorySlug = null, categoryName = null;
    private String deptCode = null;

    /**
     * Raw items from the latest replies, kept so a picked name can be mapped back to its slug or
     * code; each fetch replaces these arrays rather than merging into them.
     */
    private SuppliersListData.SuppliersItem[] suppliersItems;
    private CategoryItem[] categoryItems;
    private DeptsItem[] deptItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_monthend_stocktake, container, false);
        initView(v);
        // Prefetches categories without showing the popup, so the first tap on the category field
        // can open the cached list at once.
        getCategoryList(false);

        return v;
    }

    private void initView(View v) {
        txt_suppliername = (EditText) v.findViewById(R.id.txt_suppliername);
        txt_categoryName = (EditText) v.findViewById(R.id.txt_invoiceno);
        txt_deptname = (EditText) v.findViewById(R.id.txt_dept_name);
        btn_stocktake = (Button) v.findViewById(R.id.btn_stocktake);
        btn_complain = (Button) v.findViewById(R.id.btn_complain);

        // Tapping any of the three text fields opens its picker through onClick, just as the
        // buttons start their flows.
        txt_categoryName.setOnClickListener(this);
        txt_suppliername.setOnClickListener(this);
        txt_deptname.setOnClickListener(this);
        btn_stocktake.setOnClickListener(this);
        btn_complain.setOnClickListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    //StocktakeInit 입력될때마다 초기화
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventObject event){
        Log.e(TAG, "onMessageEvent");
        // ThreadMode.MAIN runs this on the UI thread, so initData can touch the views directly;
        // events of any other type are ignored.
        if (event.type.equals(EventType.STOCKTAKE_INIT)) {
            initData();
        }
    }

    //초기화
    @Override
    public void initData(){
        // Clears only the picks and their text; the cached lists and raw items stay, so the next
        // tap shows a popup without a new request.
        txt_suppliername.setText("");
        supplierSlug = null;
        categorySlug = null;
        categoryName = null;

        txt_deptname.setText("");
        deptCode = null;

        txt_categoryName.setText("");
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity, and the stocktake button always starts the month-end flow
        // because it passes true.
        if (v == txt_categoryName) {
            getCategoryList(true);
        }else if (v == txt_suppliername)
            getSupplierList(true);
        else if (v == txt_deptname) {
            getDeptList(true);
        } else if (v == btn_stocktake) {
            stocktake(true);
        } else if (v == btn_complain) {
            complain();
        }
    }

    private void popupSuppliernameList() {
        PopupListDialog dialog = new PopupListDialog(getActivity(), dataSupplierName);
        // Only the supplier popup turns on search; the category and department popups do not.
        dialog.showSearch(true);
        dialog.setPopupListDialogCallback(new PopupListDialog.PopupListDialogCallback() {
            @Override
            public void onPopupListClick(int index, String name) {
                txt_suppliername.setText(name);
                // The slug is looked up by name, so if two active suppliers share a name, the
                // first in reply order wins.
                supplierSlug = getSlugByName(name);
            }
            @Override
            public void onPopupListCancel() {
            }
        });
        dialog.show();
    }

    private void popupDeptList() {
        PopupListDialog dialog = new PopupListDialog(getActivity(), dataDeptname);
        dialog.setPopupListDialogCallback(new PopupListDialog.PopupListDialogCallback() {
            @Override
            public void onPopupListClick(int index, String name) {
                txt_deptname.setText(name);
                // The first department with that name supplies the code.
                deptCode = getCodeByName(name);
            }
            @Override
            public void onPopupListCancel() {
            }
        });
        dialog.show();
    }

    private void stocktake(boolean monthend) {
        // The supplier is checked first, then the department by its shown text; the category is
        // optional, so its extras may be null. Example: with a supplier picked and the department
        // empty, only the department toast shows and no screen opens.
        if (supplierSlug == null) {
            Toast.makeText(getActivity(), R.string.alert_lbl_stock_input_supplier, Toast.LENGTH_SHORT)
                    .show();
        } else if (txt_deptname.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.alert_lbl_stock_input_dept, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Log.e(TAG, "stocktake::monthend[" + monthend + "]");
            Intent intent = new Intent(getActivity(), StocktakeDetailActivity.class);
            // Every pick travels as an extra, including the department code, with monthend passed
            // exactly as given.
            intent.putExtra(Constants.POST_CATEGORY_SLUG, categorySlug);
            intent.putExtra(Constants.POST_CATEGORY_NAME, categoryName);
            intent.putExtra(Constants.POST_MONTHEND, monthend);
            intent.putExtra(Constants.POST_SUPPLIER_SLUG, supplierSlug);
            intent.putExtra(Constants.POST_DEPT_CODE, deptCode);
            ((BaseActivity) getActivity()).startNewActivity(intent);
        }
    }

    private void complain() {
        // Needs only a supplier; unlike stocktake, it sends no department code and always marks
        // the flow as month-end.
        if (supplierSlug == null) {
            Toast.makeText(getActivity(), R.string.alert_lbl_stock_input_supplier, Toast.LENGTH_SHORT)
                    .show();
        }
        else {
            Intent intent = new Intent(getActivity(), ComplainActivity.class);
            intent.putExtra(Constants.POST_CATEGORY_SLUG, categorySlug);
            intent.putExtra(Constants.POST_CATEGORY_NAME, categoryName);
            intent.putExtra(Constants.POST_MONTHEND, true);
            intent.putExtra(Constants.POST_SUPPLIER_SLUG, supplierSlug);
            ((BaseActivity) getActivity()).startNewActivity(intent);
        }
    }

    private void popupCategorynameList() {
        PopupListDialog dialog = new PopupListDialog(getActivity(), dataCategoryName);
        dialog.setPopupListDialogCallback(new PopupListDialog.PopupListDialogCallback() {
            @Override
            public void onPopupListClick(int index, String name) {
                // The first row is the select label that getCategoryList adds; picking it clears
                // the category and reloads suppliers with no category slug.
                if (name.equals(getString(R.string.stock_lbl_select))) {
                    txt_categoryName.setText("");
                    categorySlug = null;
                    categoryName = null;
                    getSupplierList(false);
                } else {
                    txt_categoryName.setText(name);
                    categorySlug = getCategorySlugByName(name);
                    categoryName = name;
                    // A new category invalidates the supplier pick, and nulling dataSupplierName
                    // makes a supplier tap before the reply arrives fetch again instead of
                    // reopening the old list.
                    supplierSlug = null;
                    txt_suppliername.setText("");
                    dataSupplierName = null;
                    getSupplierList(false);
                }
            }
            @Override
            public void onPopupListCancel() {
            }
        });
        dialog.show();
    }

    private void getCategoryList(Boolean isPopup) {
        // Shows the cached popup only when asked to and the cache has rows; otherwise it always
        // fetches, and a fetch with isPopup false just refills the cache. Example: the prefetch
        // from onCreateView passes false, so a later tap with true finds the list filled and opens
        // it without a request.
        if (dataCategoryName != null && dataCategoryName.size() > 0 && isPopup) {
            popupCategorynameList();
        } else {
            // Reads the token saved by the previous reply, or an empty string if none is stored
            // yet.
            String st_token = (String) DataManager.getDataByKey(getActivity(), Constants.DATA_ST_TOKEN, "");
            APIManager.getInstance(getActivity()).categoryList(st_token, new AjaxCallback<String>() {
                @Override
                public void callback(String url, String object, AjaxStatus status) {
                    // The screen may have been left before the reply came.
                    if (!isAdded())
                        return;
                    Log.e(TAG, "getCategoryList");
                    CategoryListData category = Utils.parseJsonData(object, CategoryListData.class);
                    // A null parse result is treated as a network failure, while a parsed reply
                    // with status false shows the server's message instead.
                    if (category == null) {
                        Toast.makeText(getActivity(), getString(R.string.err_network),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (category.status) {
                        // The next request reads its token from here, so each successful reply
                        // must store its refreshed token.
                        DataManager.saveDataByKey(getActivity(), Constants.DATA_ST_TOKEN, category.params.st_token);
                        // A fresh list replaces the cache, so repeated fetches never duplicate
                        // rows.
                        dataCategoryName = new ArrayList<>();
                        categoryItems = category.params.categories;
                        // The select label always comes first and only active categories follow.
                        // Example: categories A active and B inactive give the popup rows select,
                        // A, while categoryItems still holds both.
                        dataCategoryName.add(new PopupListData(getString(R.string.stock_lbl_select), null, null));
                        for (CategoryItem item : category.params.categories) {
                            if (item.status) {
                                dataCategoryName.add(new PopupListData(item.name, null, null));
                            }
                        }
                        if (isPopup)
                            popupCategorynameList();
                    } else {
                        //alert msg
                        Toast.makeText(getActivity(), category.message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Uses the same cache-or-fetch rule as getCategoryList, but the request is filtered by the
     * current categorySlug, which may be null.
     */
    private void getSupplierList(Boolean isPopup) {
        if (dataSupplierName != null && dataSupplierName.size() > 0 && isPopup) {
            popupSuppliernameList();

        } else {
            String st_token = (String) DataManager.getDataByKey(getActivity(), Constants.DATA_ST_TOKEN, "");
            APIManager.getInstance(getActivity()).suppliersList(st_token, categorySlug, new AjaxCallback<String>() {
                @Override
                public void callback(String url, String object, AjaxStatus status) {
                    // The screen may have been left before the reply came.
                    if (!isAdded())
                        return;
                    Log.e(TAG, "getSupplierList");
                    SuppliersListData supplier = Utils.parseJsonData(object, SuppliersListData.class);
                    if (supplier == null) {
                        Toast.makeText(getActivity(), getString(R.string.err_network),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (supplier.status) {
                        DataManager.saveDataByKey(getActivity(), Constants.DATA_ST_TOKEN, supplier.params.st_token);
                        dataSupplierName = new ArrayList<>();
                        // All items are kept; the slug lookup skips the inactive ones, as the
                        // picker does.
                        suppliersItems = supplier.params.suppliers;
                        // Example: suppliers X active and Y inactive give the single popup row X,
                        // carrying X's background and font colors.
                        for (SuppliersListData.SuppliersItem item : supplier.params.suppliers) {
                            if (item.status) {
                                dataSupplierName.add(new PopupListData(item.name, item.bg_color, item.font_color));
                            }
                        }
                        if (isPopup)
                            popupSuppliernameList();
                    } else {
                        //alert msg
                        Toast.makeText(getActivity(), supplier.message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Same cache-or-fetch rule once more; departments have no active flag and no select row, so
     * every department in the reply becomes a row, in reply order.
     */
    private void getDeptList(Boolean isPopup) {
        if (dataDeptname != null && dataDeptname.size() > 0 && isPopup) {
            popupDeptList();
        } else {
            String st_token = (String) DataManager.getDataByKey(getActivity(), Constants.DATA_ST_TOKEN, "");
            APIManager.getInstance(getActivity()).departmentsList(st_token, new AjaxCallback<String>() {
                @Override
                public void callback(String url, String object, AjaxStatus status) {
                    // The screen may have been left before the reply came.
                    if (!isAdded())
                        return;
                    Log.e(TAG, "getDeptList");
                    DeptListData dept = Utils.parseJsonData(object, DeptListData.class);
                    if (dept == null) {
                        Toast.makeText(getActivity(), getString(R.string.err_network),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (dept.status) {
                        DataManager.saveDataByKey(getActivity(), Constants.DATA_ST_TOKEN, dept.params.st_token);
                        dataDeptname = new ArrayList<>();
                        deptItems = dept.params.departments;
                        for (DeptsItem item : dept.params.departments) {
                            dataDeptname.add(new PopupListData(item.name, null, null));
                        }
                        if (isPopup) {
                            popupDeptList();
                        }
                    } else {
                        //alert msg
                        Toast.makeText(getActivity(), dept.message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private String getCategorySlugByName(String name) {
        // Searches every category, active or not, and returns the first name match, or null if
        // none matches; categoryItems is set by the same successful fetch that fills the popup, so
        // a popup name has a source to match.
        for (CategoryItem item : categoryItems) {
            if (item.name.equals(name)) {
                return item.slug;
            }
        }
        return null;
    }

    private String getSlugByName(String name) {
        // Example: with Y inactive, getSlugByName for Y returns null even though Y is in
        // suppliersItems.
        for (SuppliersListData.SuppliersItem item : suppliersItems) {
            if (item.status && item.name.equals(name)) {
                return item.slug;
            }
        }
        return null;
    }

    //code Name으로 구하기
    private String getCodeByName(String name) {
        // Linear search over the last department reply, where the first name match wins and null
        // means no match.
        for (DeptsItem item : deptItems) {
            if (item.name.equals(name)) {
                return item.code;
            }
        }
        return null;
    }
}
