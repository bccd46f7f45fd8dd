package com.fensatra.appstore.lib;

/**
 * Both base URLs end in "/" so request paths can be appended directly.
 */
public class EnvironmentConfig {
    public static final String ADMIN_BASE_URL = "https://portal.merchant.example/portal/admin/";
    public static final String STOCKTAKE_BASE_URL = "https://portal.merchant.example/portal/stocktake/";
}
