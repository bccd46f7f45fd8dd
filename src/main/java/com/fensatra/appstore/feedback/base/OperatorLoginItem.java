/*
 * Login payload carrying the session token and its expiry, both as text.
 */
package com.fensatra.appstore.feedback.base;

public class OperatorLoginItem {
    public String st_token;
    public String st_token_expiry;
}
