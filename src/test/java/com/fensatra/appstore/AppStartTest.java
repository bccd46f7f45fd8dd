/*
 * Robolectric test that the app opens on the shop-entry login screen and obtains a server key.
 * launch() asks the package manager for the launcher intent, so it follows whichever activity the
 * manifest marks as launcher. It then builds that activity with the same intent and runs it
 * through its start-up with setup(). The test reuses launch() and then checks the screen and the
 * stored key.
 */
package com.fensatra.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.fensatra.appstore.activity.LoginActivity;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.obj.MyApplication;
import com.fensatra.appstore.testsupport.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the manifest's launcher activity the way the launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The component gives the launcher class only as a name; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void startShowsShopEntryAndFetchesServerKey() throws Exception {
        Activity activity = launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertTrue(activity instanceof LoginActivity);
        Button ok = activity.findViewById(R.id.btn_ok);
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertTrue(ok.getText().length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_shop).getVisibility());
        // This check passes only once a non-empty value has been stored under DATA_SERVER_KEY,
        // which is read here with an empty default.
        Ui.waitFor(() -> !((String) DataManager.getDataByKey(activity, Constants.DATA_SERVER_KEY, "")).isEmpty());
    }
}
