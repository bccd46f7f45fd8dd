package com.fensatra.appstore.testsupport;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.appstore.AppStartTest;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the README's command that starts the app against a running server
 * (mvn -q test -Dtest=FirstScreen -Dadmin.base.url=... -Dstocktake.base.url=...). Robolectric
 * creates MyApplication and the manifest's launcher activity, as the app's host does; once the
 * server key has arrived, the texts the first screen shows are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstScreen {

    @Test
    public void printFirstScreen() throws Exception {
        Activity activity = AppStartTest.launch();
        Ui.waitFor(() -> !((String) DataManager.getDataByKey(activity, Constants.DATA_SERVER_KEY, "")).isEmpty());
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
