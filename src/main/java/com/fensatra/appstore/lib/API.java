/*
 * Wraps each admin-portal endpoint as a static method that builds form parameters and passes them
 * to post. post adds the stored server key and the language, then sends the request through one
 * shared AsyncHttpClient. Calls made on behalf of the logged-in clerk start from clerk(), which
 * adds that clerk's id and password under login_clerk_id and login_clerk_pass. These are kept
 * apart from any clerk_id the call acts on. Redeem check and submit share their parameters through
 * redeem().
 */
package com.fensatra.appstore.lib;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fensatra.appstore.obj.MyApplication;

import java.util.concurrent.Executors;

/**
 * Calls of the admin portal. Every call is a POST to EnvironmentConfig.ADMIN_BASE_URL and carries
 * the server key that MyApplication.auth() stored and the API language; the reply is JSON with
 * "feedback" and, when it is not "success", "feedback_msg".
 */
public class API {

    /**
     * A single client serves the whole app, so the single-thread pool set below applies to every
     * call in this class.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    static {
        // loopj hands one HttpContext to all its requests, so two at once can read each other's
        // connection from it: the calls run one at a time.
        client.setThreadPool(Executors.newSingleThreadExecutor());
    }

    private static void post(String path, RequestParams params, JsonHttpResponseHandler handler) {
        // The key is read from DataManager on every call rather than cached, so a key saved after
        // startup is used from the next request on.
        params.put("server_key", (String) DataManager.getDataByKey(MyApplication.getInstance(), Constants.DATA_SERVER_KEY, ""));
        params.put("lang", DataManager.getAPILanguage());
        // The method returns at once. The handler hears back only after any earlier request queued
        // on the single worker thread has finished.
        client.post(EnvironmentConfig.ADMIN_BASE_URL + path, params, handler);
    }

    /**
     * Holds the credentials of the clerk performing the action. Calls that target another clerk
     * add that clerk under clerk_id as well, so both ids travel together.
     */
    private static RequestParams clerk(String clerkId, String clerkPass) {
        RequestParams params = new RequestParams();
        params.put("login_clerk_id", clerkId);
        params.put("login_clerk_pass", clerkPass);
        return params;
    }

    public static void auth(JsonHttpResponseHandler handler) {
        // auth and getVersion send nothing beyond the key and language that post adds.
        post("auth", new RequestParams(), handler);
    }

    public static void getVersion(JsonHttpResponseHandler handler) {
        post("version", new RequestParams(), handler);
    }

    public static void getStaffList(String shopno, JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("shop_no", shopno);
        post("shop/clerks", params, handler);
    }

    /**
     * Unlike the calls built on clerk(), login sends the credentials under clerk_id and password.
     */
    public static void login(String clerkId, String pwd, JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("clerk_id", clerkId);
        params.put("password", pwd);
        post("clerk/login", params, handler);
    }

    /**
     * pwd is the current password and newpwd its replacement, both sent next to the acting clerk's
     * login fields.
     */
    public static void changePwd(String pwd, String newpwd, String clerkId, String clerkPass, JsonHttpResponseHandler handler) {
        RequestParams params = clerk(clerkId, clerkPass);
        params.put("password", pwd);
        params.put("new_password", newpwd);
        post("clerk/password", params, handler);
    }

    public static void getStaffDetail(String id, JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("clerk_id", id);
        post("clerk/profile", params, handler);
    }

    public static void getDeptList(JsonHttpResponseHandler handler) {
        post("clerk/depts", new RequestParams(), handler);
    }

    public static void addStaff(String deptId, String name, String clerkNo, String phone, String password, String shopId, String clerkId, String clerkPass, JsonHttpResponseHandler handler) {
        RequestParams params = clerk(clerkId, clerkPass);
        params.put("dept_id", deptId);
        params.put("name", name);
        params.put("clerk_no", clerkNo);
        params.put("phone", phone);
        params.put("password", password);
        params.put("shop_id", shopId);
        post("clerk/add", params, handler);
    }

    /**
     * id is the clerk being edited and clerkId the one making the edit. Unlike addStaff, no
     * password parameter is sent.
     */
    public static void editStaff(String id, String deptId, String name, String clerkNo, String phone, String clerkId, String clerkPass, JsonHttpResponseHandler handler) {
        RequestParams params = clerk(clerkId, clerkPass);
        params.put("clerk_id", id);
        params.put("dept_id", deptId);
        params.put("name", name);
        params.put("clerk_no", clerkNo);
        params.put("phone", phone);
        post("clerk/edit", params, handler);
    }

    public static void deleteStaff(String id, String clerkId, String clerkPass, JsonHttpResponseHandler handler) {
        RequestParams params = clerk(clerkId, clerkPass);
        params.put("clerk_id", id);
        post("clerk/delete", params, handler);
    }

    /**
     * Constants.DEFAULT_PASSWORD holds the PIN that the app expects a clerk to have after this
     * reset.
     */
    public static void resetStaff(String id, String clerkId, String clerkPass, JsonHttpResponseHandler handler) {
        RequestParams params = clerk(clerkId, clerkPass);
        params.put("clerk_id", id);
        post("clerk/reset", params, handler);
    }

    public static void checkRedeem(String shortCode, String qrcode, String clerkId, String clerkPass, String shopId, JsonHttpResponseHandler handler) {
        // checkRedeem and submitRedeem send the same parameters from redeem(), and only the path
        // differs, so a submit can repeat exactly the codes that were checked.
        post("redeem/check", redeem(shortCode, qrcode, clerkId, clerkPass, shopId), handler);
    }

    public static void submitRedeem(String shortCode, String qrcode, String clerkId, String clerkPass, String shopId, JsonHttpResponseHandler handler) {
        post("redeem/submit", redeem(shortCode, qrcode, clerkId, clerkPass, shopId), handler);
    }

    /**
     * Both code fields are put on every redeem call, whichever of the two the caller actually has.
     */
    private static RequestParams redeem(String shortCode, String qrcode, String clerkId, String clerkPass, String shopId) {
        RequestParams params = clerk(clerkId, clerkPass);
        params.put("short_code", shortCode);
        params.put("qrcode", qrcode);
        params.put("shop_id", shopId);
        return params;
    }

    public static void addInvoice(String shopId, String invoiceNo, String amount, String clerkId, String clerkPass, JsonHttpResponseHandler handler) {
        RequestParams params = clerk(clerkId, clerkPass);
        params.put("shop_id", shopId);
        params.put("invoice_no", invoiceNo);
        params.put("amount", amount);
        post("rebate/add", params, handler);
    }

    public static void getPointRecordList(String shopId, String clerkId, String clerkPass, JsonHttpResponseHandler handler) {
        RequestParams params = clerk(clerkId, clerkPass);
        params.put("shop_id", shopId);
        post("rebate/records", params, handler);
    }

    public static void deletePointRecord(String id, String clerkId, String clerkPass, JsonHttpResponseHandler handler) {
        RequestParams params = clerk(clerkId, clerkPass);
        params.put("id", id);
        post("rebate/delete", params, handler);
    }

    /**
     * The paging values from and size go out as strings, so the caller formats the numbers.
     * keyword and the two dates narrow the records.
     */
    public static void getRedemptionRecord(String shopId, String clerkId, String clerkPass, String keyword, String dateStart, String dateEnd, String from, String size, JsonHttpResponseHandler handler) {
        RequestParams params = clerk(clerkId, clerkPass);
        params.put("shop_id", shopId);
        params.put("keyword", keyword);
        params.put("date_start", dateStart);
        params.put("date_end", dateEnd);
        params.put("from", from);
        params.put("size", size);
        post("redeem/records", params, handler);
    }
}
