/*
 * Groups UI helpers (hiding the keyboard, building and showing dialogs) with an app-update check
 * and an idle-timeout check. getVersion asks API.getVersion for the server's version record and
 * passes the android entry's integer number to checkVersion. When that number beats the installed
 * versionCode, alertWithCallback shows a message whose OK button opens the download link.
 * resetTimeout and checkTimeout share one stored time: the first writes it through DataManager,
 * and the second measures how long ago it was.
 */
package com.fensatra.appstore.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fensatra.appstore.R;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Tools {

	/**
	 * Does nothing when either argument is null; the view only supplies the window token the
	 * keyboard belongs to.
	 */
	public static void hideKeyboard(Context context, View view) {
		if (context == null || view == null)
			return;
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Returns the dialog unshown and not cancellable by the user, so the caller must show and
	 * dismiss it. The title text becomes the body content.
	 */
	public static MaterialDialog getMaterialDialog(Context context, String title) {
		return new MaterialDialog.Builder(context).backgroundColor(Color.WHITE)
				.content(title)
				.cancelable(false)
				.build();
	}

	/**
	 * Shows a message the user can close only with the OK button, which just dismisses it.
	 */
	public static void alert(Context context, String strMsg) {

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(strMsg).setCancelable(false)
				.setPositiveButton(context.getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
		AlertDialog dialog = alert.create();
		dialog.show();

	}

	public interface AlertListener {
		void callback();
	}

	/**
	 * Same dialog as alert, but tapping OK runs listener.callback(). Since the back key and
	 * outside taps do not close it, the user reaches the callback through OK.
	 */
	public static void alertWithCallback(Context context, String strMsg, AlertListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(strMsg).setCancelable(false)
				.setPositiveButton(context.getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.callback();
					}
				});
		AlertDialog dialog = alert.create();
		dialog.show();

	}

	public static void getVersion(final Context context) {
		API.getVersion(new JsonReplyHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i("appstore","getVersion: "+response);

				// Expects feedback equal to "success" and a version.android object holding code,
				// update, number and link; without code nothing is shown. A missing key or a
				// non-numeric number throws and ends in a toast with the exception message.
				try {
					if (response.getString("feedback").equals("success")) {
						JSONObject androidObj = response.getJSONObject("version").getJSONObject("android");
						if (androidObj.has("code")) {
							String versionName = androidObj.getString("code");
							String isUpdateEnable = androidObj.getString("update");
							String updateNum = androidObj.getString("number");
							String updateLink = androidObj.getString("link");
							int versionNumber = Integer.parseInt(updateNum);


							checkVersion(context, versionNumber, isUpdateEnable, updateLink);
						}

					} else {

						Toast.makeText(context, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
					}

				} catch (Exception ex) {
					Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, java.lang.Throwable throwable) {
				Toast.makeText(context, responseString, Toast.LENGTH_LONG).show();
			}

		});
	}

	/**
	 * Compares dotted version names segment by segment, padding the shorter one with zeros.
	 * Current "1.2" against store "1.10" gives 2 vs 10, so an update is offered, while "1.2.0"
	 * against "1.2" ties on every segment and offers nothing. A non-numeric segment throws
	 * NumberFormatException, which this method does not catch.
	 */
	public static void checkVersion(final Context context, String updateVersion, String isUpdateEnable, final String updateLink) {
		if (isUpdateEnable.equals("enable")) {
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				final String currentVersionName = pInfo.versionName;
				Log.i("appstore","version:"+ currentVersionName +"," + updateVersion);
				if (!updateVersion.equals(currentVersionName)) {
					Boolean isNeedUpdate = false;
					String[] currentVersionArray = currentVersionName.split("\\.");
					String[] storeVersionArray = updateVersion.split("\\.");

					int maxLength = Math.max(currentVersionArray.length,storeVersionArray.length);
					for (int i = 0;i<maxLength;i++) {
						Integer v1 = i < currentVersionArray.length ? Integer.parseInt(currentVersionArray[i]) : 0;
						Integer v2 = i < storeVersionArray.length ? Integer.parseInt(storeVersionArray[i]) : 0;
						Log.i("appstore","version:"+ v1 + "," + v2);
						int diff = v1.compareTo(v2);
						if (diff != 0) {
							isNeedUpdate = diff > 0 ? false : true;
							break;
						}
					}
					if (isNeedUpdate) {
						String msg = context.getString(R.string.alert_lbl_version);
						Tools.alertWithCallback(context, msg, new AlertListener() {
							@Override
							public void callback() {
								Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateLink));
								context.startActivity(viewIntent);
							}
						});
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Offers the update only when the server number is strictly greater than the installed
	 * versionCode: 12 against 11 prompts, while 11 against 11 or 12 does not. Nothing happens
	 * unless isUpdateEnable is exactly "enable".
	 */
	public static void checkVersion(final Context context, int updateVersion, String isUpdateEnable, final String updateLink) {
		if (isUpdateEnable.equals("enable")) {
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				final int currentVersionName = pInfo.versionCode;
				Log.i("appstore","version:"+ currentVersionName +"," + updateVersion);
				Boolean isNeedUpdate = false;
				if (updateVersion > currentVersionName) {
					isNeedUpdate = true;
				}

				if (isNeedUpdate) {
					String msg = context.getString(R.string.alert_lbl_version);
					Tools.alertWithCallback(context, msg, new AlertListener() {
						@Override
						public void callback() {
							Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateLink));
							context.startActivity(viewIntent);
						}
					});
				}

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Stores local time as text with one-second precision under Constants.DATA_TIMEOUT;
	 * checkTimeout parses it back with the same pattern.
	 */
	public static void resetTimeout(Context context){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = sdf.format(new Date());
		DataManager.saveDataByKey(context, Constants.DATA_TIMEOUT,time);
	}

	public static boolean checkTimeout(Context context){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lasttime = (String)DataManager.getDataByKey(context, Constants.DATA_TIMEOUT, "");
		// A missing or empty stored time counts as not timed out, and so does an unparsable one.
		if (lasttime == null || lasttime.isEmpty()) {

		}else {
			try {
				long last = sdf.parse(lasttime).getTime();
				long now  = new Date().getTime();
				long diff = now - last;
				// Elapsed milliseconds are compared with Constants.KEY_TIMEOUT. Stored 10:00:00
				// and now 10:05:00 give 300000, which times out only if it exceeds that limit.
				if (diff > Constants.KEY_TIMEOUT) {
					return true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

}
