package com.fensatra.appstore.testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.fensatra.appstore.AppStartTest;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.MainActivity;
import com.fensatra.appstore.activity.StaffActivity;
import com.fensatra.appstore.activity.StaffLoginActivity;
import com.fensatra.appstore.model.Menu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

/**
 * Walks the app's screens the way a clerk does, following each started activity as the app
 * joins them.
 */
public class Flow {

    /** Waits for the activity that from starts next, checks its class and creates it. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Ui.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Presses the keypad's keys for each digit of digits. */
    public static void keys(Activity activity, String digits) {
        int[] ids = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4,
                R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};
        for (char c : digits.toCharArray())
            activity.findViewById(ids[c - '0']).performClick();
    }

    /** From the launcher: the shop number and OK, then the clerk list. */
    public static StaffActivity selectShop(String shopNo) throws Exception {
        Activity login = AppStartTest.launch();
        ((EditText) login.findViewById(R.id.txt_shop)).setText(shopNo);
        login.findViewById(R.id.btn_ok).performClick();
        return next(login, StaffActivity.class);
    }

    /** Taps the clerk's row in the clerk list and opens PIN entry. */
    public static StaffLoginActivity pickClerk(StaffActivity staff, String clerkNumber) {
        ListView list = staff.findViewById(R.id.listview);
        Ui.waitFor(() -> list.getAdapter() != null && shadowOf(list).findIndexOfItemContainingText(clerkNumber) > 0);
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(clerkNumber));
        return next(staff, StaffLoginActivity.class);
    }

    /**
     * Shop, clerk and PIN as a clerk enters them; returns the menu. The device allowed the camera
     * and storage before, so the menu asks for nothing.
     */
    public static MainActivity loginToMenu(String shopNo, String clerkNumber, String pin) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StaffLoginActivity pinEntry = pickClerk(selectShop(shopNo), clerkNumber);
        keys(pinEntry, pin);
        return next(pinEntry, MainActivity.class);
    }

    /** Taps the menu entry with this key. */
    public static void tapMenu(MainActivity main, String key) {
        GridView grid = main.findViewById(R.id.menu_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((Menu) grid.getAdapter().getItem(i)).key.equals(key))
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
    }

    /** Takes the stand-in backend off the network, or brings it back with the data it had. */
    @SuppressWarnings("unchecked")
    public static void server(boolean up) {
        ((Consumer<Boolean>) System.getProperties().get("stub.up")).accept(up);
    }
}
