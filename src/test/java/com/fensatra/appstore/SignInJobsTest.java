/*
 * Walks the sign-in side of the app under Robolectric: start-up version check, shop lookup, clerk
 * list, PIN login, the role-filtered menu, logout, session timeout and PIN change. Tests move
 * between screens through Flow and assert on toasts, started intents and values saved through
 * DataManager. Shop, clerk and timeout state persists there across launches, so
 * AppStartTest.launch can start the app again to check what a fresh start does with that state.
 * Flow.server switches server access off and on so that failed lookups can be exercised.
 */
package com.fensatra.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.appstore.activity.LoginActivity;
import com.fensatra.appstore.activity.MainActivity;
import com.fensatra.appstore.activity.SettingActivity;
import com.fensatra.appstore.activity.StaffActivity;
import com.fensatra.appstore.activity.StaffLoginActivity;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Tools;
import com.fensatra.appstore.model.Menu;
import com.fensatra.appstore.testsupport.Flow;
import com.fensatra.appstore.testsupport.Ui;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, shop, clerk list, PIN login, menu, logout, timeout and PIN change, as a clerk does them. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String stored(String key) {
        // Uses "" as the default, so a cleared key and a never-set key read the same.
        return (String) DataManager.getDataByKey(app(), key, "");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitToast(String text) {
        // Polls until the latest toast has exactly this text, for replies that arrive after a
        // background request.
        Ui.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A finger tap on a view. */
    private static void tap(View v) {
        // Sends a raw down and up pair 50 ms apart at point (5,5) instead of performClick, so
        // listeners that handle touch events fire as they would for a finger.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static List<String> menuKeys(MainActivity main) {
        // Collects the keys of the Menu items in grid order, so tests can compare both which
        // entries appear and their order.
        ListAdapter adapter = ((GridView) main.findViewById(R.id.menu_list)).getAdapter();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            keys.add(((Menu) adapter.getItem(i)).key);
        return keys;
    }

    /** Stores a last-interaction time older than KEY_TIMEOUT, the way Tools.resetTimeout stores one. */
    private static void idleSinceLongAgo() {
        // Moves the time back by KEY_TIMEOUT milliseconds plus one more minute. For example, a
        // 600000 ms timeout stores a time eleven minutes ago, already past the limit when next
        // compared with now.
        String old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - Constants.KEY_TIMEOUT - 60000));
        DataManager.saveDataByKey(app(), Constants.DATA_TIMEOUT, old);
    }

    private static SettingActivity openPinChange(MainActivity main) {
        // The menu's top-bar right button opens settings. Touching the current PIN field there is
        // what brings up the keypad.
        main.findViewById(R.id.btn_topbar_right).performClick();
        SettingActivity setting = Flow.next(main, SettingActivity.class);
        tap(setting.findViewById(R.id.txt_password));
        return setting;
    }

    // 1. Start: version check

    @Test
    public void versionButtonOnShopScreenOffersNoUpdateWhenServerHasThisVersion() throws Exception {
        Activity login = AppStartTest.launch();
        login.findViewById(R.id.btn_topbar_right).performClick();
        Ui.settle();
        // With the server on the same version, neither an update dialog nor a toast appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void higherEnabledVersionOffersUpdateAndOkOpensLink() throws Exception {
        Activity login = AppStartTest.launch();
        // A higher version 2 that is marked "disable" raises no dialog; only the "enable" call
        // below does.
        Tools.checkVersion(login, 2, "disable", "http://localhost/app.apk");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Tools.checkVersion(login, 2, "enable", "http://localhost/app.apk");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(login.getString(R.string.alert_lbl_version), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK button, so the VIEW intent for the link is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/app.apk", view.getDataString());
    }

    // 2. Select shop

    @Test
    public void knownShopOpensClerkListAndIsRemembered() throws Exception {
        Flow.selectShop("1001");
        // Shop number 1001 is saved as id "1", and a new launch then skips shop entry and goes to
        // the clerk list.
        assertEquals("1", stored(Constants.DATA_SHOP_ID));
        Flow.next(AppStartTest.launch(), StaffActivity.class);
    }

    @Test
    public void shopKeypadSendsAtFullLengthOkSendsShortAndEmptyNothing() throws Exception {
        Activity login = AppStartTest.launch();
        EditText shop = login.findViewById(R.id.txt_shop);
        // The keypad is hidden on this screen (LoginActivity sets it GONE); its keys still work.
        Flow.keys(login, "999");
        // Three digits stay in the field without a lookup. The fourth digit reaches full length
        // and sends the lookup, whose failure toast also clears the field.
        assertEquals("999", shop.getText().toString());
        Flow.keys(login, "9");
        waitToast("Unknown shop number");
        assertEquals("", shop.getText().toString());

        // OK on an empty field sends nothing, while OK on the short "100" does send a lookup; that
        // lookup fails and produces the second toast.
        login.findViewById(R.id.btn_ok).performClick();
        shop.setText("100");
        login.findViewById(R.id.btn_ok).performClick();
        Ui.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("", shop.getText().toString());
        // After settling, the count is still two and nothing was started, which confirms the empty
        // OK sent no request.
        Ui.settle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void shopLookupWithServerDownShowsErrorAndKeypadTriesAgain() throws Exception {
        Activity login = AppStartTest.launch();
        EditText shop = login.findViewById(R.id.txt_shop);
        // Waits until start-up has stored a server key before access is switched off.
        Ui.waitFor(() -> !stored(Constants.DATA_SERVER_KEY).isEmpty());
        Flow.server(false);
        Flow.keys(login, "1001");
        Ui.waitFor(() -> shop.getText().length() == 0);
        // The failure toast carries the connection error and the field is emptied, so typing the
        // number again retries once the server is back.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));

        Flow.server(true);
        Flow.keys(login, "1001");
        Flow.next(login, StaffActivity.class);
    }

    // 3. Clerk list

    @Test
    public void clerkListShowsShopAndClerksAndTapOpensPinEntry() throws Exception {
        StaffActivity staff = Flow.selectShop("1001");
        // The header shows the shop number in brackets, then the shop name on a new line.
        assertEquals("(1001)\nHarbour Road", text(staff, R.id.lbl_shopinfo));
        ListView list = staff.findViewById(R.id.listview);
        Ui.waitFor(() -> list.getAdapter() != null);
        // Row 0 is a header row showing the label string, followed by shop 1001's three clerks, so
        // the count is 4.
        String[] numbers = {staff.getString(R.string.lbl_stafflist_no), "A001", "A002", "A003"};
        assertEquals(numbers.length, list.getAdapter().getCount());
        for (int i = 0; i < numbers.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(numbers[i], ((TextView) row.findViewById(R.id.lbl_staff_no)).getText().toString());
        }

        StaffLoginActivity pin = Flow.pickClerk(staff, "A002");
        assertEquals("(A002)", text(pin, R.id.lbl_staff_no));
        // The PIN screen shows the clerk number in brackets and "role - name" below it.
        assertEquals("Cashier - Ben Wong", text(pin, R.id.lbl_staff_name));
    }

    @Test
    public void pullDownReloadsClerkList() throws Exception {
        StaffActivity staff = Flow.selectShop("1001");
        ListView list = staff.findViewById(R.id.listview);
        Ui.waitFor(() -> list.getAdapter() != null);
        // Keeping the first adapter lets the wait tell a reload, which sets a new adapter, apart
        // from the old list; the wait also requires the spinner to have stopped.
        ListAdapter first = list.getAdapter();
        SwipeRefreshLayout refresh = staff.findViewById(R.id.refresh_layout);
        Ui.pull(refresh);
        Ui.waitFor(() -> list.getAdapter() != first && !refresh.isRefreshing());
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void settingsButtonForgetsShopAndReturnsToShopEntry() throws Exception {
        StaffActivity staff = Flow.selectShop("2002");
        staff.findViewById(R.id.btn_topbar_right).performClick();
        LoginActivity entry = Flow.next(staff, LoginActivity.class);
        // The stored shop number is cleared, and the shop entry screen stays open without
        // forwarding anywhere.
        assertEquals("", stored(Constants.DATA_SHOP_NO));
        assertFalse(entry.isFinishing());
        assertNull(shadowOf(entry).peekNextStartedActivity());
    }

    // 4. PIN login and menu

    @Test
    public void pinLoginOpensMenuWithTheClerksPermissions() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A001", "1111");
        // A001 sees six entries in this order, while A003 below sees only stock_take, so the menu
        // follows each clerk's roles.
        assertEquals(Arrays.asList("scanner", "clerk_manager", "rebate", "rebate_records", "stock_take",
                "redemption_records"), menuKeys(main));

        main.findViewById(R.id.btn_topbar_left).performClick();
        StaffLoginActivity pin = Flow.pickClerk(Flow.next(main, StaffActivity.class), "A003");
        // A four-digit PIN submits by itself; no OK tap is needed.
        Flow.keys(pin, "3333");
        assertEquals(Arrays.asList("stock_take"), menuKeys(Flow.next(pin, MainActivity.class)));
    }

    @Test
    public void wrongPinShowsServerMessageAndClearsField() throws Exception {
        StaffLoginActivity pin = Flow.pickClerk(Flow.selectShop("1001"), "A001");
        Flow.keys(pin, "1112");
        waitToast("Wrong PIN");
        assertEquals("", text(pin, R.id.txt_password));
        // A refused PIN saves no clerk id.
        assertEquals("", stored(Constants.DATA_STAFF_ID));
    }

    @Test
    public void backFromPinEntryReturnsToClerkList() throws Exception {
        StaffLoginActivity pin = Flow.pickClerk(Flow.selectShop("1001"), "A003");
        pin.onBackPressed();
        Flow.pickClerk(Flow.next(pin, StaffActivity.class), "A001");
    }

    // 5. Logout

    @Test
    public void logoutReturnsToClerkListAndClearsClerk() throws Exception {
        MainActivity main = Flow.loginToMenu("2002", "B002", "5555");
        main.findViewById(R.id.btn_topbar_left).performClick();
        Flow.next(main, StaffActivity.class);
        assertTrue(main.isFinishing());
        // The default is true, so a missing flag would fail this check; only a stored false
        // passes.
        assertFalse((Boolean) DataManager.getDataByKey(app(), Constants.DATA_IS_LOGIN, true));
        assertEquals("", stored(Constants.DATA_STAFF_ID));
        assertEquals("", stored(Constants.DATA_STAFF_PASS));
        assertEquals("", stored(Constants.DATA_STAFF_ROLE_LIST));
    }

    // 6. Session timeout

    @Test
    public void idleSessionTimesOutToClerkList() throws Exception {
        Flow.loginToMenu("1001", "A002", "2222");
        idleSinceLongAgo();
        // Advancing the main looper lets pending work, including the timeout check, run. That
        // check toasts and starts LoginActivity through the application, which is why the intent
        // is read from the application's shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app().getString(R.string.alert_lbl_timeout), ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The shop is still stored, so LoginActivity forwards to the clerk list.
        Flow.next(Robolectric.buildActivity(LoginActivity.class, intent).setup().get(), StaffActivity.class);
    }

    @Test
    public void launchWithinTimeoutOpensMenuAndAfterItClerkList() throws Exception {
        Flow.loginToMenu("1001", "A002", "2222");
        // A launch within the timeout goes straight to the menu. After the stored time is aged, a
        // launch toasts the timeout, opens the clerk list and clears the saved PIN.
        Flow.next(AppStartTest.launch(), MainActivity.class);

        idleSinceLongAgo();
        Activity login = AppStartTest.launch();
        assertEquals(app().getString(R.string.alert_lbl_timeout), ShadowToast.getTextOfLatestToast());
        Flow.next(login, StaffActivity.class);
        assertEquals("", stored(Constants.DATA_STAFF_PASS));
    }

    // 7. Change password

    @Test
    public void pinChangeWithKeypadThenNewPinLogsIn() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A002", "2222");
        SettingActivity setting = openPinChange(main);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.mykeyboard).getVisibility());
        // Twelve digits fill the three four-digit fields in turn: current 2222, new 6789, repeat
        // 6789.
        Flow.keys(setting, "222267896789");
        assertEquals("2222 6789 6789", text(setting, R.id.txt_password) + " " + text(setting, R.id.txt_new_password)
                + " " + text(setting, R.id.txt_new_password2));
        setting.findViewById(R.id.btn_ok).performClick();
        // The change request completes in the background, and the screen finishes once it
        // succeeds.
        Ui.waitFor(setting::isFinishing);

        main.findViewById(R.id.btn_topbar_left).performClick();
        StaffLoginActivity pin = Flow.pickClerk(Flow.next(main, StaffActivity.class), "A002");
        Flow.keys(pin, "6789");
        Flow.next(pin, MainActivity.class);
    }

    @Test
    public void pinChangeChecksEachFieldThenServerRefusesWrongCurrentPin() throws Exception {
        SettingActivity setting = openPinChange(Flow.loginToMenu("1001", "A002", "2222"));
        View ok = setting.findViewById(R.id.btn_ok);
        // The fields are checked in order, and each short or empty field gets its own toast.
        ok.performClick();
        assertEquals(setting.getString(R.string.alert_lbl_password), ShadowToast.getTextOfLatestToast());
        // "999912" fills current as 9999 and leaves "12" in the new field, which is still too
        // short.
        Flow.keys(setting, "999912");
        ok.performClick();
        assertEquals(setting.getString(R.string.alert_lbl_new_password), ShadowToast.getTextOfLatestToast());
        // "34" completes the new PIN as 1234 and "123" goes into the repeat field, which is still
        // short.
        Flow.keys(setting, "34123");
        ok.performClick();
        assertEquals(setting.getString(R.string.alert_lbl_new_password2), ShadowToast.getTextOfLatestToast());
        // The repeat field becomes 1235, now full but different from 1234.
        Flow.keys(setting, "5");
        ok.performClick();
        assertEquals(setting.getString(R.string.alert_lbl_new_password_nomatch), ShadowToast.getTextOfLatestToast());

        // The x key removes the last digit, so typing "4" makes the repeat 1234, which matches;
        // only the server can refuse current PIN 9999 now.
        setting.findViewById(R.id.btn_key_x).performClick();
        Flow.keys(setting, "4");
        ok.performClick();
        waitToast("Wrong current PIN");
        assertFalse(setting.isFinishing());
    }
}
