/*
 * Wraps the app's private SharedPreferences file with untyped save and read calls, and layers JSON
 * on top of them. saveJsonDataByKey turns an object into a Gson string and stores it through
 * saveDataByKey. getJsonDataByKey reads that string back through getDataByKey and decodes it.
 * Reads pick the typed getter from the default value's type, so a key must be read with the same
 * type it was written with.
 */
package com.fensatra.appstore.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.fensatra.appstore.model.Staff;

import java.lang.reflect.Type;
import java.util.Set;

/**
 * Stores and reads values in the app's single "FensatraMerchant" SharedPreferences file, picking the
 * typed getter or setter from the runtime type of the value.
 */
public class DataManager {

    public static final String PREFS_NAME = "FensatraMerchant";

	/**
	 * The value must be a String, Boolean, Float, Integer, Long, a Set of Strings, or null. Null
	 * reaches the last branch as a null String, and any other type fails that String cast with a
	 * ClassCastException.
	 */
	public static void saveDataByKey(Context context, String key, Object value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Set<?>) {
			editor.putStringSet(key, (Set<String>) value);
		} else {
			editor.putString(key, (String) value);
		}
		// commit stores the change before returning, on the calling thread.
		editor.commit();

	}

	/**
	 * The runtime type of defaultObject selects the getter. A null or unlisted default falls
	 * through to reading a String with "" as its default.
	 */
	public static Object getDataByKey(Context context, String key,
			Object defaultObject) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_APPEND);
		if (defaultObject instanceof String) {
			return settings.getString(key, (String) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return settings.getBoolean(key, (Boolean) defaultObject);
		} else if (defaultObject instanceof Float) {
			return settings.getFloat(key, (Float) defaultObject);
		} else if (defaultObject instanceof Integer) {
			return settings.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Long) {
			return settings.getLong(key, (Long) defaultObject);
		} else if (defaultObject instanceof Set<?>) {
			return settings.getStringSet(key, (Set<String>) defaultObject);
		}
		return settings.getString(key, "");
	}

	public static void saveJsonDataByKey(Context context, String key,
			Object value) {
		Gson gson = new Gson();
		String json = gson.toJson(value);
		saveDataByKey(context, key, json);
	}

	/**
	 * Only Staff.class is decoded into its own type; any other dataType decodes the stored JSON as
	 * a String.
	 */
	public static Object getJsonDataByKey(Context context, String key,
			Type dataType) {
		Gson gson = new Gson();
		String json = (String) DataManager.getDataByKey(context, key, "");
		if (dataType.equals(Staff.class))
			return gson.fromJson(json, dataType);
		else
			return gson.fromJson(json, String.class);
	}
	public static String getAPILanguage(){
		return "hk";
	}

}
