package com.fensatra.appstore.lib;

/**
 * Both base URLs end in "/" so request paths can be appended directly. The system properties
 * admin.base.url and stocktake.base.url replace them, e.g. to reach the servers of stubs/.
 */
public class EnvironmentConfig {
    public static final String ADMIN_BASE_URL = System.getProperty("admin.base.url", "https://portal.merchant.example/portal/admin/");
    public static final String STOCKTAKE_BASE_URL = System.getProperty("stocktake.base.url", "https://portal.merchant.example/portal/stocktake/");
}
