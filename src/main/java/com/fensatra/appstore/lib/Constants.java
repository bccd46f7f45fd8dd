package com.fensatra.appstore.lib;

/**
 * Keys of the values kept in DataManager, keys of Intent extras, and the input limits of the
 * keypad screens.
 */
public class Constants {

    // SharedPreferences keys
    public static final String DATA_IS_LOGIN = "is_login";
    public static final String DATA_SERVER_KEY = "server_key";
    public static final String DATA_IS_SELECT_SHOP = "is_select_shop";
    public static final String DATA_SHOP_ID = "shop_id";
    public static final String DATA_SHOP_NO = "shop_no";
    public static final String DATA_SHOP_NAME = "shop_name";
    public static final String DATA_STAFF = "staff";
    public static final String DATA_STAFF_ID = "staff_id";
    public static final String DATA_STAFF_PASS = "staff_pass";
    public static final String DATA_STAFF_ROLE_LIST = "staff_role_list";
    public static final String DATA_ST_TOKEN = "st_token";
    public static final String DATA_TIMEOUT = "timeout";

    // Intent extra keys
    public static final String POST_clerk_id = "clerk_id";
    public static final String POST_redeem_record = "redeem_record";
    public static final String POST_invoice_no = "invoice_no";
    public static final String POST_SUPPLIER_SLUG = "supplier_slug";
    public static final String POST_MONTHEND = "monthend";
    public static final String POST_DEPT_CODE = "dept_code";
    public static final String POST_REMARK_DATE = "remark_date";
    public static final String POST_AMOUNT = "amount";
    public static final String POST_CATEGORY_SLUG = "category_slug";
    public static final String POST_CATEGORY_NAME = "category_name";

    public static final int KEY_SHOPNO_LEN = 4;
    public static final int KEY_STAFF_PWD_LEN = 4;
    public static final int KEY_STAFF_MOBILE_LEN = 8;
    public static final int KEY_UPLOAD_IMG_MAX = 3;

    /**
     * Milliseconds without interaction after which a logged-in clerk is sent back to the clerk
     * list.
     */
    public static final long KEY_TIMEOUT = 10 * 60 * 1000;

    /**
     * The PIN a reset gives a clerk; KEY_STAFF_PWD_LEN digits.
     */
    public static final String DEFAULT_PASSWORD = "0000";
}
