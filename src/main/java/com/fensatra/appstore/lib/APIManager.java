/*
 * Builds the form parameters for each stocktake-portal endpoint and sends them with one AQuery
 * owned by a lazily created singleton; replies reach the given AjaxCallback as text. Every call
 * except operatorLogin starts from token(), which puts st_token, and then adds its own fields.
 * ticket() gathers what both create calls share, and settle() what both settle calls share,
 * including the items as one JSON string. Optional strings go through putIfSet, and booleans are
 * sent as "1" or "0".
 */
package com.fensatra.appstore.lib;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.fensatra.appstore.model.StocktakeItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the stocktake portal. Every call is a POST to EnvironmentConfig.STOCKTAKE_BASE_URL; the
 * reply body, handed to the callback as text, is read with Utils.parseJsonData.
 */
public class APIManager {

    /**
     * Created on the first getInstance call and kept from then on; the context passed to later
     * calls is ignored.
     */
    private static APIManager instance;
    private AQuery aq;

    private APIManager(Context context) {
        aq = new AQuery(context);
    }

    public static synchronized APIManager getInstance(Context context) {
        // The application context is stored so the singleton does not keep alive the activity that
        // first asked for it.
        if (instance == null)
            instance = new APIManager(context.getApplicationContext());
        return instance;
    }

    private void post(String path, Map<String, Object> params, AjaxCallback<String> cb) {
        // A File value among the params makes AQuery send the request as multipart, which the
        // complaint images rely on.
        aq.ajax(EnvironmentConfig.STOCKTAKE_BASE_URL + path, params, String.class, cb);
    }

    private static Map<String, Object> token(String stToken) {
        Map<String, Object> params = new HashMap<>();
        params.put("st_token", stToken);
        return params;
    }

    /**
     * A null value is left out, so the server sees it as not set.
     */
    private static void putIfSet(Map<String, Object> params, String key, String value) {
        if (value != null)
            params.put(key, value);
    }

    private static String monthend(boolean monthend) {
        return monthend ? "1" : "0";
    }

    /**
     * Items as a JSON array of {"id", "quantity"}.
     */
    private static String items(List<StocktakeItem> items) {
        JSONArray array = new JSONArray();
        try {
            // Adds one object per item in list order, so two items give a two-element array.
            // quantity is item.num as stored, not cut to the whole number the list rows show.
            for (StocktakeItem item : items)
                array.put(new JSONObject().put("id", item.id).put("quantity", item.num));
        } catch (JSONException e) {
            // If building an entry fails, the array keeps the entries added before it and is still
            // returned.
            e.printStackTrace();
        }
        return array.toString();
    }

    public void operatorLogin(String clerkId, String clerkPass, String shopNo, AjaxCallback<String> cb) {
        Map<String, Object> params = new HashMap<>();
        params.put("clerk_id", clerkId);
        params.put("clerk_pass", clerkPass);
        params.put("shop_no", shopNo);
        // The only call sent without st_token.
        post("operator/login", params, cb);
    }

    public void suppliersList(String stToken, String categorySlug, AjaxCallback<String> cb) {
        Map<String, Object> params = token(stToken);
        putIfSet(params, "category_slug", categorySlug);
        post("suppliers", params, cb);
    }

    public void departmentsList(String stToken, AjaxCallback<String> cb) {
        post("departments", token(stToken), cb);
    }

    public void categoryList(String stToken, AjaxCallback<String> cb) {
        post("categories", token(stToken), cb);
    }

    public void createStocktakeTicket(String stToken, String supplierSlug, String invoiceNo, boolean monthend, String categorySlug, String deptCode, String remarkDate, String amount, AjaxCallback<String> cb) {
        // deptCode, remarkDate and amount are optional extras on top of the shared ticket fields;
        // complaint tickets send only the shared fields.
        Map<String, Object> params = ticket(stToken, supplierSlug, invoiceNo, monthend, categorySlug);
        putIfSet(params, "dept_code", deptCode);
        putIfSet(params, "remark_date", remarkDate);
        putIfSet(params, "amount", amount);
        post("stocktake/create", params, cb);
    }

    public void settleStocktakeTicket(String stToken, String ticketId, boolean monthend, List<StocktakeItem> items, String remark, AjaxCallback<String> cb) {
        Map<String, Object> params = settle(stToken, ticketId, monthend, items);
        putIfSet(params, "remark", remark);
        post("stocktake/settle", params, cb);
    }

    public void createComplaintTicket(String stToken, String supplierSlug, String invoiceNo, boolean monthend, String categorySlug, AjaxCallback<String> cb) {
        post("complaint/create", ticket(stToken, supplierSlug, invoiceNo, monthend, categorySlug), cb);
    }

    /**
     * Each image slot that holds a file is uploaded as image_N; empty (null) slots are skipped.
     */
    public void settleComplaintTicket(String stToken, String ticketId, boolean monthend, String reason, List<StocktakeItem> items, List<File> images, AjaxCallback<String> cb) {
        Map<String, Object> params = settle(stToken, ticketId, monthend, items);
        putIfSet(params, "reason", reason);
        // The index also counts null slots, so each name keeps its slot position: files in slots 0
        // and 2 go as image_0 and image_2, with no image_1.
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i) != null)
                params.put("image_" + i, images.get(i));
        }
        post("complaint/settle", params, cb);
    }

    public void stocktakeHistory(String stToken, String shopNo, boolean monthend, AjaxCallback<String> cb) {
        Map<String, Object> params = token(stToken);
        params.put("shop_no", shopNo);
        params.put("monthend", monthend(monthend));
        post("stocktake/history", params, cb);
    }

    public void stocktakeHistoryView(String stToken, String id, AjaxCallback<String> cb) {
        Map<String, Object> params = token(stToken);
        params.put("id", id);
        post("stocktake/view", params, cb);
    }

    private static Map<String, Object> ticket(String stToken, String supplierSlug, String invoiceNo, boolean monthend, String categorySlug) {
        Map<String, Object> params = token(stToken);
        putIfSet(params, "supplier_slug", supplierSlug);
        putIfSet(params, "invoice_no", invoiceNo);
        putIfSet(params, "category_slug", categorySlug);
        // monthend is always sent, while each of the three strings may be left out.
        params.put("monthend", monthend(monthend));
        return params;
    }

    private static Map<String, Object> settle(String stToken, String ticketId, boolean monthend, List<StocktakeItem> items) {
        Map<String, Object> params = token(stToken);
        params.put("ticket_id", ticketId);
        params.put("monthend", monthend(monthend));
        // The items go as a single JSON string field, not as repeated form fields.
        params.put("items", items(items));
        return params;
    }
}
