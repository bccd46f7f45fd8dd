/*
 * Drives the manager's staff screens under Robolectric, from sign-in through the clerk list to the
 * new, edit, delete and PIN-reset forms. open must run first, because it sets both fields: the
 * menu that signInAs later logs out from, and the controller of the list. When a form is started,
 * form() pauses and stops the list. Once the form finishes, backToList restarts the list and waits
 * for it to reload. Rows are found by clerk number through the adapter and then laid out as views,
 * so tests can read labels and tap the per-row buttons.
 */
package com.fensatra.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.appstore.activity.MainActivity;
import com.fensatra.appstore.activity.NewStaffActivity;
import com.fensatra.appstore.activity.StaffActivity;
import com.fensatra.appstore.activity.StaffLoginActivity;
import com.fensatra.appstore.activity.StaffManagerActivity;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.model.Staff;
import com.fensatra.appstore.obj.PopupDialog;
import com.fensatra.appstore.obj.PopupListDialog;
import com.fensatra.appstore.testsupport.Flow;
import com.fensatra.appstore.testsupport.Ui;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Staff management as a manager runs it: the clerk list, new, edit, delete and PIN reset. */
@RunWith(RobolectricTestRunner.class)
public class StaffManagerJobsTest {

    /**
     * Set by open and reused by signInAs, whose logout tap on this menu only works once the list
     * above it has finished.
     */
    private MainActivity menu;
    /**
     * Kept as a controller rather than an activity so the tests can move the list through pause,
     * stop, restart and resume by hand.
     */
    private ActivityController<StaffManagerActivity> mgr;

    /** Signs in and taps the menu's staff entry; waits for the clerk list. */
    private StaffManagerActivity open(String shop, String clerk, String pin) throws Exception {
        menu = Flow.loginToMenu(shop, clerk, pin);
        Flow.tapMenu(menu, "clerk_manager");
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Checks that the menu tap started the list, then builds the list from that same intent so
        // any extras the menu set reach it.
        assertEquals(StaffManagerActivity.class.getName(), intent.getComponent().getClassName());
        mgr = Robolectric.buildActivity(StaffManagerActivity.class, intent).setup();
        // The adapter stays null until the clerk list arrives, so polling for a non-null adapter
        // is the sign that loading is done.
        Ui.waitFor(() -> list().getAdapter() != null);
        return mgr.get();
    }

    private ListView list() {
        return mgr.get().findViewById(R.id.listview);
    }

    /** The manager's row of the clerk with this number, or -1. */
    private int row(String number) {
        // Each item is cast to Staff and matched on its number; a number that is not listed gives
        // -1.
        ListAdapter a = list().getAdapter();
        // Starts at 1 because position 0 is the header row, as the first test shows by finding the
        // header labels there with the edit button invisible.
        for (int i = 1; i < a.getCount(); i++)
            if (((Staff) a.getItem(i)).number.equals(number))
                return i;
        return -1;
    }

    private View rowView(int pos) {
        // Lays out the rows so that child views exist before one is read.
        shadowOf(list()).populateItems();
        // Children cover only the visible rows, so the adapter position is shifted by the first
        // visible position; with the list scrolled to 0, position 2 is child 2.
        return list().getChildAt(pos - list().getFirstVisiblePosition());
    }

    private String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Taps the row's button (reset or edit). */
    private void tap(String number, int button) {
        rowView(row(number)).findViewById(button).performClick();
    }

    /** The sub-screen has closed: the list comes back to the front and reloads. */
    private void backToList(Activity sub) {
        assertTrue(sub.isFinishing());
        // The reload puts a new adapter on the list, so the old adapter's identity is kept to tell
        // when the fresh list has arrived.
        ListAdapter before = list().getAdapter();
        // Moves the stopped list back to the front, which is what triggers its reload.
        mgr.restart().start().resume();
        Ui.waitFor(() -> list().getAdapter() != before);
    }

    /** The form the list starts, in front of the list. */
    private NewStaffActivity form() {
        // Flow.next yields the screen the list just started, of the expected class.
        NewStaffActivity form = Flow.next(mgr.get(), NewStaffActivity.class);
        // Stops the list as if the form covered it; backToList's restart depends on the list
        // having been stopped first.
        mgr.pause().stop();
        return form;
    }

    private NewStaffActivity newStaff() {
        mgr.get().findViewById(R.id.btn_new).performClick();
        return form();
    }

    private NewStaffActivity edit(String number) {
        tap(number, R.id.btn_edit);
        NewStaffActivity form = form();
        // An opened clerk hides the OK button, because editing uses the edit button instead; the
        // test treats that hidden button as the sign that the clerk's data has been filled in.
        Ui.waitFor(() -> form.findViewById(R.id.btn_ok).getVisibility() == View.GONE);
        return form;
    }

    private EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Taps the department field and picks the entry from the picker the server's list fills. */
    private void pickDept(NewStaffActivity form, String name) {
        form.findViewById(R.id.txt_dept).performClick();
        // The picker is filled from the server's list, so the test waits until a PopupListDialog
        // is actually showing.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopupListDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView lv = picker.findViewById(R.id.listview);
        // Asserts that the entry exists first, so a missing department fails here rather than
        // through a click at index -1.
        assertTrue(shadowOf(lv).findIndexOfItemContainingText(name) >= 0);
        shadowOf(lv).performItemClick(shadowOf(lv).findIndexOfItemContainingText(name));
        // Choosing an entry must also close the picker.
        assertFalse(picker.isShowing());
    }

    /** Taps a keypad field and presses the digits. */
    private void keypad(NewStaffActivity form, int id, String digits) {
        form.findViewById(id).performClick();
        // Tapping one of these fields opens the app's own keypad instead of the system keyboard.
        assertEquals(View.VISIBLE, form.findViewById(R.id.mykeyboard).getVisibility());
        // The tests show that the keypad caps the length: nine digits typed into the mobile field
        // leave eight, and five typed into the PIN field leave four.
        Flow.keys(form, digits);
    }

    /** The latest dialog is the app's confirm popup with this text; taps confirm or cancel. */
    private void answer(String expected, boolean confirm) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Checks the dialog type, that it is showing and its exact text before answering, so a
        // wrong or stale popup fails the test.
        assertTrue(d instanceof PopupDialog && d.isShowing());
        assertEquals(expected, text(d.findViewById(R.id.lbl_desc)));
        d.findViewById(confirm ? R.id.btn_confirm : R.id.btn_cancel).performClick();
        assertFalse(d.isShowing());
    }

    private void waitToast(String text) {
        // The toast appears only after the server answers, so its text is polled.
        Ui.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Back from the list, the manager logs out; the clerk picks its row and enters pin. */
    private void signInAs(String clerk, String pin) {
        // The list's top-left button finishes the list; the menu's own top-left button then logs
        // out and starts the clerk picker.
        mgr.get().findViewById(R.id.btn_topbar_left).performClick();
        assertTrue(mgr.get().isFinishing());
        menu.findViewById(R.id.btn_topbar_left).performClick();
        StaffLoginActivity pinEntry = Flow.pickClerk(Flow.next(menu, StaffActivity.class), clerk);
        Flow.keys(pinEntry, pin);
        // Reaching the menu again proves that the PIN was accepted.
        Flow.next(pinEntry, MainActivity.class);
    }

    @Test
    public void managerSeesShopAndClerksAndRefreshes() throws Exception {
        StaffManagerActivity m = open("1001", "A001", "1111");
        assertEquals("1001", text(m.findViewById(R.id.lbl_shopno)));
        assertEquals("Harbour Road", text(m.findViewById(R.id.lbl_shopname)));
        // Four rows: the header plus three clerks, which the loop below checks as positions 1 to
        // 3.
        assertEquals(4, list().getAdapter().getCount());
        View header = rowView(0);
        assertEquals(m.getString(R.string.lbl_stafflist_dept), text(header.findViewById(R.id.lbl_staff_dept)));
        assertEquals(m.getString(R.string.lbl_stafflist_name), text(header.findViewById(R.id.lbl_staff_name)));
        assertEquals(View.INVISIBLE, header.findViewById(R.id.btn_edit).getVisibility());
        View ben = rowView(row("A002"));
        assertEquals("Cashier", text(ben.findViewById(R.id.lbl_staff_dept)));
        assertEquals("Ben Wong", text(ben.findViewById(R.id.lbl_staff_name)));
        for (int i = 1; i < 4; i++) {
            assertEquals(View.VISIBLE, rowView(i).findViewById(R.id.btn_reset).getVisibility());
            assertEquals(View.VISIBLE, rowView(i).findViewById(R.id.btn_edit).getVisibility());
        }

        // pull to refresh fetches the list again and stops the spinner
        ListAdapter before = list().getAdapter();
        // After the pull, the wait ends only once a new adapter is in place and the spinner has
        // been stopped.
        Ui.pull(m.findViewById(R.id.refresh_layout));
        Ui.waitFor(() -> list().getAdapter() != before);
        assertFalse(((SwipeRefreshLayout) m.findViewById(R.id.refresh_layout)).isRefreshing());
    }

    @Test
    public void newClerkIsListedAndSignsInWithItsPin() throws Exception {
        open("1001", "A001", "1111");
        NewStaffActivity form = newStaff();
        assertEquals(View.GONE, form.findViewById(R.id.btn_delete).getVisibility());
        pickDept(form, "Warehouse");
        assertEquals("Warehouse", text(field(form, R.id.txt_dept)));
        field(form, R.id.txt_name).setText("Fiona Tse");
        field(form, R.id.txt_no).setText("A009");
        keypad(form, R.id.txt_mobile, "912345678");
        keypad(form, R.id.txt_password, "24680");
        // Nine digits were typed but eight were kept, and the PIN likewise kept four of five.
        assertEquals("91234567", text(field(form, R.id.txt_mobile)));
        assertEquals("2468", text(field(form, R.id.txt_password)));
        form.findViewById(R.id.btn_ok).performClick();
        Ui.waitFor(form::isFinishing);
        backToList(form);
        View fiona = rowView(row("A009"));
        assertEquals("Warehouse", text(fiona.findViewById(R.id.lbl_staff_dept)));
        assertEquals("Fiona Tse", text(fiona.findViewById(R.id.lbl_staff_name)));
        // Signs in with the PIN that was entered on the form, proving the server stored it.
        signInAs("A009", "2468");
    }

    @Test
    public void newClerkNamesFirstMissingFieldThenServerRefusesUsedNumber() throws Exception {
        open("1001", "A001", "1111");
        NewStaffActivity form = newStaff();
        View ok = form.findViewById(R.id.btn_ok);
        // The empty form is submitted repeatedly; each time, the toast names the first field that
        // is still missing, in the order department, name, number, mobile, PIN.
        ok.performClick();
        assertEquals(form.getString(R.string.alert_lbl_newstaff_dept), ShadowToast.getTextOfLatestToast());
        pickDept(form, "Cashier");
        ok.performClick();
        assertEquals(form.getString(R.string.alert_lbl_newstaff_name), ShadowToast.getTextOfLatestToast());
        field(form, R.id.txt_name).setText("Gary Lam");
        ok.performClick();
        assertEquals(form.getString(R.string.alert_lbl_newstaff_no), ShadowToast.getTextOfLatestToast());
        // This number belongs to an existing clerk, so the local checks pass and only the server
        // refuses it.
        field(form, R.id.txt_no).setText("A002");
        ok.performClick();
        assertEquals(form.getString(R.string.alert_lbl_newstaff_mobile), ShadowToast.getTextOfLatestToast());
        keypad(form, R.id.txt_mobile, "93330000");
        ok.performClick();
        assertEquals(form.getString(R.string.alert_lbl_newstaff_pwd), ShadowToast.getTextOfLatestToast());
        keypad(form, R.id.txt_password, "1212");
        ok.performClick();
        waitToast("Clerk number A002 is already in use");
        // After the refusal the form stays open, so the input is not lost.
        assertFalse(form.isFinishing());
    }

    @Test
    public void editSavesDeptNameAndMobile() throws Exception {
        open("1001", "A001", "1111");
        NewStaffActivity form = edit("A002");
        assertEquals(form.getString(R.string.topbar_lbl_newstaff_edit), text(form.findViewById(R.id.lbl_topbar_title)));
        assertEquals("Cashier", text(field(form, R.id.txt_dept)));
        assertEquals("Ben Wong", text(field(form, R.id.txt_name)));
        assertEquals("A002", text(field(form, R.id.txt_no)));
        // The clerk number is the key and cannot be edited; the PIN field is hidden, because PINs
        // change only through a reset.
        assertFalse(field(form, R.id.txt_no).isEnabled());
        assertEquals("91230002", text(field(form, R.id.txt_mobile)));
        assertEquals(View.GONE, form.findViewById(R.id.txt_password).getVisibility());
        pickDept(form, "Management");
        field(form, R.id.txt_name).setText("Ben Wong Jr");
        // An empty digit string only opens the keypad; the clear key then empties the old number
        // before the new one is typed.
        keypad(form, R.id.txt_mobile, "");
        form.findViewById(R.id.btn_key_clear).performClick();
        Flow.keys(form, "98887777");
        assertEquals("98887777", text(field(form, R.id.txt_mobile)));
        // Edits are saved with the edit button, since OK is hidden in this mode.
        form.findViewById(R.id.btn_edit).performClick();
        Ui.waitFor(form::isFinishing);
        backToList(form);
        View ben = rowView(row("A002"));
        assertEquals("Management", text(ben.findViewById(R.id.lbl_staff_dept)));
        assertEquals("Ben Wong Jr", text(ben.findViewById(R.id.lbl_staff_name)));
        // The row shows only department and name, so the phone number is checked on the Staff item
        // itself.
        assertEquals("98887777", ((Staff) list().getAdapter().getItem(row("A002"))).phone);
    }

    @Test
    public void deleteAsksWithNumberAndNameAndCancelKeepsClerk() throws Exception {
        open("1001", "A001", "1111");
        NewStaffActivity form = edit("A003");
        form.findViewById(R.id.btn_delete).performClick();
        // The confirm text carries the clerk's number and name; cancelling keeps the clerk, and
        // leaving through the top-left button still reloads the list.
        answer("Delete clerk A003 Carmen Lau?", false);
        form.findViewById(R.id.btn_topbar_left).performClick();
        backToList(form);
        assertTrue(row("A003") > 0);

        form = edit("A003");
        form.findViewById(R.id.btn_delete).performClick();
        answer("Delete clerk A003 Carmen Lau?", true);
        Ui.waitFor(form::isFinishing);
        backToList(form);
        assertEquals(-1, row("A003"));
        // One clerk fewer than the four rows of the first test (header included).
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void resetMakesDefaultPinTheClerksPin() throws Exception {
        open("2002", "B001", "4444");
        tap("B002", R.id.btn_reset);
        // The prompt names the clerk and the default PIN, which is then used to sign in as that
        // clerk.
        answer("Reset the PIN of clerk B002 Emily Ng to " + Constants.DEFAULT_PASSWORD + "?", true);
        waitToast(mgr.get().getString(R.string.alert_lbl_success));
        signInAs("B002", Constants.DEFAULT_PASSWORD);
    }
}
