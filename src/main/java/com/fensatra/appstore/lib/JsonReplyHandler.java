package com.fensatra.appstore.lib;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * loopj hands a failure with no body (a timeout, no connection) or with a JSON body to the
 * JSONObject form of onFailure. This sends it on to the String form that the app's handlers
 * override, with the JSON text or, without a body, the error's message.
 */
public class JsonReplyHandler extends JsonHttpResponseHandler {

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : throwable.getMessage(), throwable);
    }
}
