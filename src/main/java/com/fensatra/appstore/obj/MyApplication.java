/*
 * Application subclass that keeps a static handle to itself, checks for a session timeout once a
 * second and, at start, requests a server key that it stores through DataManager. When
 * Tools.checkTimeout reports a timeout while the login flag is set, the flag is cleared and the
 * login screen replaces the current task.
 */
package com.fensatra.appstore.obj;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.LoginActivity;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.lib.Tools;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null before that runs.
     */
    private static MyApplication mInstance;
    private final Handler handler = new Handler();
    /**
     * Reschedules itself after each run, so the timeout check repeats once a second for the life
     * of the process.
     */
    private Runnable sendUpdatesToUI = new Runnable() {
        @Override
        public void run() {
            checkTimeout();
            handler.postDelayed(this, 1000 * 1);
        }
    };

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        handler.postDelayed(sendUpdatesToUI, 1000 * 1);

        auth();
    }

    private void checkTimeout() {
        if (Tools.checkTimeout(this)) {
            callback();
        }
    }

    public void callback() {
        Boolean isLogin = (Boolean) DataManager.getDataByKey(this, Constants.DATA_IS_LOGIN, false);
        if (isLogin) {
            Toast.makeText(getBaseContext(), R.string.alert_lbl_timeout, Toast.LENGTH_SHORT).show();
            // The flag is cleared before launching, so later ticks see the user as logged out and
            // do not open the login screen again.
            DataManager.saveDataByKey(MyApplication.this, Constants.DATA_IS_LOGIN, false);
            Intent intent = new Intent(MyApplication.this, LoginActivity.class);
            // These flags start LoginActivity in a fresh task and drop the existing back stack;
            // NEW_TASK is required when starting an activity from an Application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    public void auth() {
        // Any non-success feedback, missing field or request failure calls auth again at once, so
        // requests repeat until one stores server_key.
        API.auth(new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("fensatra", "auth: " + response.optString("feedback"));

                try {
                    if (response.getString("feedback").equals("success")) {
                        String server_key = response.getString("server_key");
                        DataManager.saveDataByKey(mInstance, Constants.DATA_SERVER_KEY, server_key);
                    } else {
                        auth();
                    }
                } catch (JSONException e) {
                    auth();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                auth();
            }
        });
    }
}
