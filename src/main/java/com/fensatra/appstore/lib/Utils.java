/*
 * Turns a JSON reply's results member into a typed object with Gson.
 */
package com.fensatra.appstore.lib;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class Utils {

    // Log
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Any failure, such as bad JSON, no results key or a shape Gson cannot map to mClass, returns
     * null instead of throwing.
     */
    public static <T> T parseJsonData(String jsonString, Class<T> mClass) {

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String jsonResult = jsonObject.getString("results");

            if (jsonResult != null) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                return gson.fromJson(jsonResult, mClass);
            }
        } catch (Exception ignored) {
        }

        return null;
    }
}
