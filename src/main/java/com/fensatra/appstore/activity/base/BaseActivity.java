/*
 * Base screen that the app's activities extend. Every resume and every user interaction resets the
 * app's timeout through Tools.resetTimeout. Activities are started and finished with paired slide
 * animations, and started with a fixed request code. showProgress can be called from any thread
 * and keeps at most one loading dialog. checkPermission and requestMultiplePermissions request
 * missing storage and camera permissions on Android 6.0 and later, and onRequestPermissionsResult
 * logs the outcome. showMessageDialog shows a one-button dialog that runs a callback on OK.
 */
package com.fensatra.appstore.activity.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fensatra.appstore.R;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.lib.Tools;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {

    /**
     * Null whenever no loading dialog is showing; showProgress relies on this to avoid creating a
     * second one.
     */
    private MaterialDialog progress;

    /**
     * Only set in onCreate, so hideKeyboard works only after onCreate has run.
     */
    InputMethodManager imm;

    /**
     * Activities opened through startNewActivity report their results to onActivityResult with
     * this code.
     */
    private static final int STOCKTAKE_CODE = 999;

    /**
     * Sent with permission requests and checked in onRequestPermissionsResult to pick out their
     * answers.
     */
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Returning to the screen counts as activity for the timeout.
        checkTimeout();
    }

    @Override
    public void onUserInteraction() {

        super.onUserInteraction();

        // Any touch, key or trackball event resets the timeout.
        checkTimeout();
    }

    private void checkTimeout() {

        Tools.resetTimeout(this);
    }

    public void startNewActivity(Intent intent) {

        startActivityForResult(intent, STOCKTAKE_CODE);

        // Called right after starting, so the slide replaces the default transition.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    public void finishActivity() {

        finish();

        // Uses the reverse slide of the one used in startNewActivity.
        overridePendingTransition(R.anim.slide_enter_out, R.anim.slide_exit_out);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        overridePendingTransition(R.anim.slide_enter_out, R.anim.slide_exit_out);
    }

    public void showProgress(final boolean isShow) {

        // Runs on the UI thread, so network callbacks can call it directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isShow) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // Repeated show calls reuse the existing dialog. Because it is not cancelable,
                    // Back cannot dismiss it; only showProgress(false) can.
                    if (progress == null) {
                        progress = new MaterialDialog.Builder(BaseActivity.this).content(R.string.pd_loading)
                                .progress(true, 0).cancelable(false).show();
                    }
                } else {
                    if (progress != null) {
                        progress.dismiss();
                        // Clearing the reference lets the next show call create a new dialog.
                        progress = null;
                    }

                }
            }
        });
    }

    // 隐藏键盘
    public void hideKeyboard() {

        View v = getCurrentFocus();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public void checkPermission(String permission) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();
            // A null argument checks both the storage and camera groups. Any other value matches
            // neither group and requests nothing.
            if (permission == null || permission.equals(Manifest.permission_group.STORAGE)) {
                if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }

            if (permission == null || permission.equals(Manifest.permission_group.CAMERA)) {
                if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.CAMERA);
                }
            }

            // A request is made only when at least one permission is missing.
            if (permissions.size() > 0) {
                requestMultiplePermissions(permissions);
            }
        }

    }

    public void requestMultiplePermissions(List<String> permissions) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // A null or empty list returns without showing any system prompt.
        if (permissions == null || permissions.size() <= 0) {
            return;
        }

        String[] needCheckPermissions = permissions.toArray(new String[permissions.size()]);
        requestPermissions(needCheckPermissions, REQUEST_CODE);

        Log.i("fensatra", "permissions = " + permissions.toString());
    }

    /**
     * @param requestCode
     *            请求码
     * @param permissions
     *            申请的内容
     * @param grantResults
     *            申请成功失败状态
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 请求被中断时 grantResults 为空
        if (requestCode == REQUEST_CODE && grantResults.length > 0) {
            // Only the first result is checked. If READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE
            // and CAMERA were requested, only the read-storage answer is logged, and nothing else
            // is done with it.
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.i("fensatra", "onRequestPermissionsResult granted=" + granted);
        }
    }

    /**
     * 带有按钮的对话框
     */
    protected void showMessageDialog(String content, final Runnable callback) {

        // Because it is not cancelable, the dialog closes only through OK, which runs the
        // callback.
        new MaterialDialog.Builder(this).content(content).positiveText(R.string.btn_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        callback.run();
                    }
                }).cancelable(false).show();
    }
}
