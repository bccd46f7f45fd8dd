/*
 * Exercises the stocktake part of the app under Robolectric. A clerk signs in, the stocktake
 * screen performs its operator login, and two tab fragments (stocktake and month-end) appear. Each
 * form fills its supplier, department or category through PopupListDialog pickers and opens
 * StocktakeDetailActivity. There the counts are entered, confirmed and settled for a reference,
 * and a complaint can follow in ComplainActivity. Finished screens do not report back by
 * themselves in these tests, so returnTo hands their result to the stocktake screen and idles the
 * main looper. The lookup helpers take either an Activity or a View, so one set of helpers serves
 * screens, fragment views, list rows and dialog windows alike.
 */
package com.fensatra.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.appstore.activity.ComplainActivity;
import com.fensatra.appstore.activity.MainActivity;
import com.fensatra.appstore.activity.StocktakeActivity;
import com.fensatra.appstore.activity.StocktakeDetailActivity;
import com.fensatra.appstore.activity.StocktakeRecordActivity;
import com.fensatra.appstore.activity.StocktakeRecordDetailActivity;
import com.fensatra.appstore.fragment.MonthendStocktakeFragment;
import com.fensatra.appstore.fragment.StocktakeFragment;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.obj.PopupListDialog;
import com.fensatra.appstore.testsupport.Flow;
import com.fensatra.appstore.testsupport.Ui;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/** Stocktake: operator login, the two forms, the detail, the complaint and the records. */
@RunWith(RobolectricTestRunner.class)
public class StocktakeJobsTest {

    /**
     * Cell ids of a record row and its header, of a record detail's info rows, and of its item
     * table; rows() joins each row's cells with "|", so ITEM turns the item header into
     * "ID|Item|Qty|Unit|Price|Subtotal".
     */
    private static final int[] RECORD = {R.id.lbl_item_no, R.id.lbl_date, R.id.lbl_dept, R.id.lbl_person, R.id.lbl_invoiceno};
    private static final int[] INFO = {R.id.textView_title, R.id.textView_content};
    private static final int[] ITEM = {R.id.textView_id, R.id.textView_name, R.id.textView_quantity, R.id.textView_unit,
            R.id.textView_unit_price, R.id.textView_sub_total};

    /** The view of a screen or of a part of one. */
    private static View find(Object in, int id) {
        // Anything that is not an Activity is cast to View, so passing any other type throws
        // ClassCastException.
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    private static String text(Object in, int id) {
        return ((TextView) find(in, id)).getText().toString();
    }

    private static void type(Object in, int id, String text) {
        ((EditText) find(in, id)).setText(text);
    }

    private static void tap(Object in, int id) {
        find(in, id).performClick();
    }

    private static boolean shown(Object in, int id) {
        return find(in, id).isShown();
    }

    private static void toast(int message) {
        // Compares the latest toast with the string resource, then resets toasts; a later toast()
        // call therefore passes only if a new toast with that text was shown.
        assertEquals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    private static Intent started(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so a second call reads the next
        // started screen, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Adapter adapter(Activity a, int list) {
        // Blocks until the list's adapter is set, which happens once its data has loaded.
        Ui.waitFor(() -> ((ListView) a.findViewById(list)).getAdapter() != null);
        return ((ListView) a.findViewById(list)).getAdapter();
    }

    /** The texts of each child's cells, joined by "|"; a list's rows are laid out afresh. */
    private static List<String> rows(ViewGroup parent, int... cells) {
        // Only a ListView needs its rows laid out; other groups, such as the record detail's info
        // layout, already hold their children.
        if (parent instanceof ListView)
            shadowOf((ListView) parent).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            for (int cell : cells)
                row.add(text(parent.getChildAt(i), cell));
            // A cell with no text still counts, so a row with an empty count reads "Carrots|".
            rows.add(String.join("|", row));
        }
        return rows;
    }

    private static View row(ListView list, String name) {
        // The name's index among the laid-out rows is taken as the child index; a name that is
        // missing gives -1, and getChildAt then returns null.
        return list.getChildAt(rows(list, R.id.lbl_name).indexOf(name));
    }

    /** The list of the picker that is showing. */
    private static ListView popup() {
        // Pickers may be filled by a server reply, so the test waits until a PopupListDialog is
        // showing.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopupListDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.listview);
    }

    private static List<String> offered() {
        return rows(popup(), R.id.lbl_desc);
    }

    private static void choose(String entry) {
        // The entry's index among the picker's visible rows is the position clicked, so the entry
        // must be among them.
        shadowOf(popup()).performItemClick(offered().indexOf(entry));
    }

    /** Taps the field that opens a picker and picks the entry. */
    private static void pick(View form, int field, String entry) {
        tap(form, field);
        choose(entry);
    }

    private static View form(StocktakeActivity st, Class<? extends Fragment> tab) {
        for (Fragment f : st.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f))
                return f.getView();
        // A missing tab fails with the fragment class as its message.
        throw new AssertionError(tab);
    }

    /** A003, whose only menu entry is stocktake, opens the stocktake screen. */
    private static ActivityController<StocktakeActivity> stocktakeScreen() throws Exception {
        MainActivity menu = Flow.loginToMenu("1001", "A003", "3333");
        Flow.tapMenu(menu, "stock_take");
        // The menu starts the stocktake screen only after the operator login answers, so the test
        // peeks without consuming and lets started() take the intent.
        Ui.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        // Returns the controller, not the activity, so a test can recreate the screen before using
        // it.
        return Robolectric.buildActivity(StocktakeActivity.class, started(menu, StocktakeActivity.class)).setup();
    }

    /** The stocktake screen with its tabs. */
    private static StocktakeActivity openStocktake() throws Exception {
        StocktakeActivity st = stocktakeScreen().get();
        // The two tab fragments are added after the screen is set up; their views are needed by
        // form().
        Ui.waitFor(() -> st.getSupportFragmentManager().getFragments().size() == 2);
        return st;
    }

    /** A form's stocktake button opens the detail; its items have arrived. */
    private static StocktakeDetailActivity detail(StocktakeActivity st, View form) {
        tap(form, R.id.btn_stocktake);
        StocktakeDetailActivity detail = Flow.next(st, StocktakeDetailActivity.class);
        // Waits for the detail's item list, not just the screen.
        adapter(detail, R.id.listview);
        return detail;
    }

    /** The stocktake tab with Green Valley Produce, department Fresh and the invoice: the detail. */
    private static StocktakeDetailActivity openDetail(StocktakeActivity st, String invoice) {
        View form = form(st, StocktakeFragment.class);
        pick(form, R.id.txt_suppliername, "Green Valley Produce");
        pick(form, R.id.txt_dept_name, "Fresh");
        type(form, R.id.txt_invoiceno, invoice);
        return detail(st, form);
    }

    /** The counts and the remark typed in, stocktake, confirm, "no"; returns the reference. */
    private static String settle(StocktakeActivity st, StocktakeDetailActivity detail, String remark, String... counts) {
        // Counts come as name and count pairs, so ("Apples", "2", "Carrots", "3") types 2 on the
        // Apples row and 3 on the Carrots row; an odd count of arguments throws
        // ArrayIndexOutOfBoundsException at counts[i + 1].
        for (int i = 0; i < counts.length; i += 2)
            type(row(detail.findViewById(R.id.listview), counts[i]), R.id.txt_num, counts[i + 1]);
        type(detail, R.id.txt_remark, remark);
        // The first tap shows the confirm view and the second submits it; the result pane then
        // holds the reference.
        tap(detail, R.id.btn_stocktake);
        tap(detail, R.id.btn_stocktake);
        Ui.waitFor(() -> shown(detail, R.id.main2_pane));
        String reference = text(detail, R.id.lbl_code);
        // Declining the complaint finishes the detail, whose result is then passed back.
        tap(detail, R.id.btn_no);
        returnTo(st, detail);
        return reference;
    }

    /** The finished screen's result reaches the stocktake screen, which waits for it. */
    private static void returnTo(StocktakeActivity st, Activity done) {
        // Only a finishing screen has a final result to hand over.
        assertTrue(done.isFinishing());
        // Delivers the result by hand and then runs the main looper, so the stocktake screen's
        // handling, such as clearing its form, has run before the caller checks it.
        shadowOf(st).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The grid's image slot. */
    private static View slot(ComplainActivity c, int i) {
        // Runs main-looper tasks due within 100 ms so that the image grid has laid out its slots
        // before one is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((GridView) c.findViewById(R.id.listview_img)).getChildAt(i).findViewById(R.id.btn_add);
    }

    /** The image chooser the screen started for a result, if any. */
    private static ShadowActivity.IntentForResult chooser(Activity c) {
        ShadowActivity.IntentForResult next;
        // Drains every intent started for a result and returns the first chooser; null means none
        // was started, which a test uses to show that a filled slot does not open the chooser.
        while ((next = shadowOf(c).getNextStartedActivityForResult()) != null)
            if (Intent.ACTION_CHOOSER.equals(next.intent.getAction()))
                return next;
        return null;
    }

    /** Taps an empty slot and picks a 1200x900 photo in the chooser. */
    private static void pickImage(ComplainActivity c, int i) throws Exception {
        slot(c, i).performClick();
        File photo = File.createTempFile("photo", ".jpg");
        // Writes a blank 1200 by 900 JPEG to a temporary file; the complaint test finds it saved
        // at 600 by 450, half of each side.
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Fails with a NullPointerException if tapping the slot started no chooser, so this helper
        // is only for empty slots.
        shadowOf(c).receiveResult(chooser(c).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** The stocktake screen's right button: the records; one tab's list has arrived. */
    private static View recordTab(StocktakeActivity st, boolean monthend) {
        tap(st, R.id.btn_topbar_right);
        StocktakeRecordActivity records = Flow.next(st, StocktakeRecordActivity.class);
        Ui.waitFor(() -> records.getSupportFragmentManager().getFragments().size() == 2);
        for (Fragment f : records.getSupportFragmentManager().getFragments())
            if (f.getArguments().getBoolean("monthend") == monthend) {
                Ui.waitFor(() -> ((ListView) f.getView().findViewById(R.id.listview)).getAdapter() != null);
                return f.getView();
            }
        throw new AssertionError();
    }

    /** Taps the tab's first record: the info rows of its detail. */
    private static List<String> openRecord(View tab, List<String> items) {
        // Opens the newest record, which the tests expect at position 0.
        shadowOf((ListView) tab.findViewById(R.id.listview)).performItemClick(0);
        // The tab view's context is the records screen, which starts the detail.
        StocktakeRecordDetailActivity detail = Flow.next((Activity) tab.getContext(), StocktakeRecordDetailActivity.class);
        ViewGroup info = detail.findViewById(R.id.linearLayout_info);
        Ui.waitFor(() -> info.getChildCount() > 0);
        // The item table goes into the caller's list while the info rows are returned, so one call
        // yields both.
        items.addAll(rows(detail.findViewById(R.id.linearLayout_record), ITEM));
        return rows(info, INFO);
    }

    @Test
    public void operatorLoginStoresTokenAndOpensTabs() throws Exception {
        StocktakeActivity st = openStocktake();

        // A successful operator login leaves a non-empty token in the stored data.
        assertFalse(((String) DataManager.getDataByKey(st, Constants.DATA_ST_TOKEN, "")).isEmpty());
        TabLayout tabs = st.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        int[] titles = {R.string.stock_lbl_stocktake, R.string.stock_lbl_monthcheck};
        for (int i = 0; i < 2; i++) {
            assertEquals(st.getString(titles[i]), text(tabs.getTabAt(i).getCustomView(), R.id.textView_tab));
            assertTrue(tabs.getTabAt(i).getCustomView().isShown());
        }
    }

    @Test
    public void operatorLoginRefusalShowsServerMessage() throws Exception {
        MainActivity menu = Flow.loginToMenu("1001", "A001", "1111");
        // The server no longer knows the clerk's session (as after its restart).
        DataManager.saveDataByKey(menu, Constants.DATA_STAFF_PASS, "stale");
        Flow.tapMenu(menu, "stock_take");

        Ui.waitFor(() -> "Please log in again".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(menu).getNextStartedActivity());
        // A refused login starts no screen and leaves the token unset.
        assertEquals("", DataManager.getDataByKey(menu, Constants.DATA_ST_TOKEN, ""));
    }

    @Test
    public void afterTurningTheScreenAReturnClearsTheShownForm() throws Exception {
        ActivityController<StocktakeActivity> screen = stocktakeScreen();
        // Recreating the screen before the detail opens checks that a returned result still clears
        // the form on the new instance.
        screen.recreate();
        StocktakeActivity st = screen.get();
        Ui.waitFor(() -> st.getSupportFragmentManager().getFragments().size() == 2);
        StocktakeDetailActivity detail = openDetail(st, "INV-4");
        tap(detail, R.id.btn_topbar_left);
        returnTo(st, detail);
        View form = form(st, StocktakeFragment.class);
        // Joining the three fields lets one assertion prove that all of them are empty.
        assertEquals("", text(form, R.id.txt_invoiceno) + text(form, R.id.txt_suppliername) + text(form, R.id.txt_dept_name));
    }

    @Test
    public void stocktakeTabOpensDetail() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, StocktakeFragment.class);

        tap(form, R.id.txt_suppliername);
        assertEquals(Arrays.asList("Fresh Farm Dairy", "Green Valley Produce", "Polar Foods"), offered());
        // Row 1 of the picker is drawn in the highlight colour with white text.
        View row = popup().getChildAt(1);
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.lbl_desc)).getCurrentTextColor());
        // The search box sits in the dialog's window, so it is found through the decor view; an
        // upper-case query still leaves the one matching supplier.
        type(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_search, "VALLEY");
        Ui.waitFor(() -> popup().getAdapter().getCount() == 1);
        choose("Green Valley Produce");
        assertEquals("Green Valley Produce", text(form, R.id.txt_suppliername));
        pick(form, R.id.txt_dept_name, "Fresh");

        tap(form, R.id.txt_date_name);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) st.getFragmentManager().findFragmentByTag("");
        Calendar day = Calendar.getInstance();
        // Today is allowed and tomorrow is out of range, so no future date can be chosen.
        assertFalse(picker.isOutOfRange(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertTrue(picker.isOutOfRange(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
        // Month index 0 is January, because months here count from zero as in Calendar; the field
        // shows the date as year, month and day joined by dashes.
        picker.onDayOfMonthSelected(2024, 0, 9);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals("2024-01-09", text(form, R.id.txt_date_name));
        type(form, R.id.txt_invoiceno, "INV-77");
        type(form, R.id.txt_amount, "123.50");

        StocktakeDetailActivity detail = detail(st, form);
        assertEquals("INV-77", text(detail, R.id.lbl_invoiceno));
        assertEquals(3, adapter(detail, R.id.listview).getCount());
    }

    @Test
    public void stocktakeTabChecksSupplierInvoiceDeptInOrderAndComplainNeedsInvoice() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, StocktakeFragment.class);

        // The order of the checks is traced one gap at a time: complain asks only for an invoice,
        // while stocktake checks supplier, then invoice, then department.
        tap(form, R.id.btn_complain);
        toast(R.string.alert_lbl_stock_input_invoiceno);
        type(form, R.id.txt_invoiceno, "INV-5");
        tap(form, R.id.btn_stocktake);
        toast(R.string.alert_lbl_stock_input_supplier);
        pick(form, R.id.txt_suppliername, "Polar Foods");
        type(form, R.id.txt_invoiceno, "");
        tap(form, R.id.btn_stocktake);
        toast(R.string.alert_lbl_stock_input_invoiceno);
        type(form, R.id.txt_invoiceno, "INV-5");
        tap(form, R.id.btn_stocktake);
        toast(R.string.alert_lbl_stock_input_dept);
        // None of the refused taps started a screen.
        assertNull(shadowOf(st).getNextStartedActivity());

        tap(form, R.id.btn_complain);
        assertEquals("INV-5", started(st, ComplainActivity.class).getStringExtra(Constants.POST_invoice_no));
    }

    @Test
    public void monthendTabOpensDetailOfCategory() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, MonthendStocktakeFragment.class);

        // On this tab the invoice field picks a category, and its list begins with the "select"
        // entry.
        tap(form, R.id.txt_invoiceno);
        assertEquals(Arrays.asList(st.getString(R.string.stock_lbl_select), "Dairy", "Fresh Produce"), offered());
        choose("Fresh Produce");
        pick(form, R.id.txt_suppliername, "Green Valley Produce");
        pick(form, R.id.txt_invoiceno, "Dairy");
        // Changing the category to a different one clears the chosen supplier, and the supplier
        // picker then offers only that category's suppliers.
        assertEquals("", text(form, R.id.txt_suppliername));
        tap(form, R.id.txt_suppliername);
        assertEquals(Arrays.asList("Fresh Farm Dairy"), offered());
        choose("Fresh Farm Dairy");
        pick(form, R.id.txt_dept_name, "Grocery");

        StocktakeDetailActivity detail = detail(st, form);
        // For a month-end detail, the invoice row is labelled as the type and shows the category
        // name.
        assertEquals(st.getString(R.string.stock_lbl_type), text(detail, R.id.lbl_invoiceno_desc));
        assertEquals("Dairy", text(detail, R.id.lbl_invoiceno));
        assertTrue(detail.getIntent().getBooleanExtra(Constants.POST_MONTHEND, false));
        assertEquals(3, adapter(detail, R.id.listview).getCount());
    }

    @Test
    public void monthendTabNeedsSupplierAndDeptAndFirstCategoryEntryClears() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, MonthendStocktakeFragment.class);

        // Month-end needs a supplier for either button, and then a department for stocktake.
        tap(form, R.id.btn_complain);
        toast(R.string.alert_lbl_stock_input_supplier);
        tap(form, R.id.btn_stocktake);
        toast(R.string.alert_lbl_stock_input_supplier);
        pick(form, R.id.txt_invoiceno, "Fresh Produce");
        pick(form, R.id.txt_suppliername, "Green Valley Produce");
        tap(form, R.id.btn_stocktake);
        toast(R.string.alert_lbl_stock_input_dept);
        assertNull(shadowOf(st).getNextStartedActivity());

        // Picking the "select" entry clears the category, so the complaint below carries no
        // category slug.
        pick(form, R.id.txt_invoiceno, st.getString(R.string.stock_lbl_select));
        assertEquals("", text(form, R.id.txt_invoiceno));
        tap(form, R.id.btn_complain);
        Intent complain = started(st, ComplainActivity.class);
        assertEquals("green-valley", complain.getStringExtra(Constants.POST_SUPPLIER_SLUG));
        assertNull(complain.getStringExtra(Constants.POST_CATEGORY_SLUG));
        assertTrue(complain.getBooleanExtra(Constants.POST_MONTHEND, false));
    }

    @Test
    public void detailCountsConfirmsAndSettles() throws Exception {
        StocktakeActivity st = openStocktake();
        StocktakeDetailActivity detail = openDetail(st, "INV-9");
        ListView list = detail.findViewById(R.id.listview), confirm = detail.findViewById(R.id.listview2);

        assertEquals(Arrays.asList("Apples|kg|$16.00", "Carrots|kg|$9.50", "Lettuce|head|$7.80"),
                rows(list, R.id.lbl_name, R.id.lbl_unit, R.id.lbl_price));
        type(row(list, "Apples"), R.id.txt_num, "2");
        type(row(list, "Lettuce"), R.id.txt_num, "5");
        // The search filters the rows to names containing the text regardless of case; clearing it
        // brings back all three with their typed counts kept.
        type(detail, R.id.txt_search, "carr");
        Ui.waitFor(() -> rows(list, R.id.lbl_name).equals(Arrays.asList("Carrots")));
        type(detail, R.id.txt_search, "");
        Ui.waitFor(() -> list.getAdapter().getCount() == 3);

        tap(detail, R.id.btn_stocktake);
        // The confirm view replaces the list and holds only the rows with counts, as read-only
        // fields.
        assertTrue(confirm.isShown() && !list.isShown() && shown(detail, R.id.lbl_confirm));
        assertEquals(Arrays.asList("Apples|2", "Lettuce|5"), rows(confirm, R.id.lbl_name, R.id.txt_num));
        assertFalse(row(confirm, "Lettuce").findViewById(R.id.txt_num).isEnabled());
        tap(detail, R.id.btn_cancel);
        assertTrue(list.isShown() && !confirm.isShown());
        // Cancelling brings back the full list with the counts kept and editable.
        assertEquals(Arrays.asList("Apples|2", "Carrots|", "Lettuce|5"), rows(list, R.id.lbl_name, R.id.txt_num));
        assertTrue(row(list, "Apples").findViewById(R.id.txt_num).isEnabled());

        tap(detail, R.id.btn_stocktake);
        tap(detail, R.id.btn_stocktake);
        Ui.waitFor(() -> shown(detail, R.id.main2_pane));
        // The reference is "ST", six digits, a dash and a number.
        assertTrue(text(detail, R.id.lbl_code).matches("ST\\d{6}-\\d+"));
        // Choosing yes opens a complaint that carries the invoice and the supplier slug.
        tap(detail, R.id.btn_yes);
        Intent complain = started(detail, ComplainActivity.class);
        assertEquals("INV-9", complain.getStringExtra(Constants.POST_invoice_no));
        assertEquals("green-valley", complain.getStringExtra(Constants.POST_SUPPLIER_SLUG));
        returnTo(st, detail);
        View form = form(st, StocktakeFragment.class);
        assertEquals("", text(form, R.id.txt_invoiceno) + text(form, R.id.txt_suppliername) + text(form, R.id.txt_dept_name));
    }

    @Test
    public void detailNeedsCountOrRemarkAndComplainsForCategory() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, MonthendStocktakeFragment.class);
        pick(form, R.id.txt_invoiceno, "Dairy");
        pick(form, R.id.txt_suppliername, "Fresh Farm Dairy");
        pick(form, R.id.txt_dept_name, "Grocery");
        StocktakeDetailActivity detail = detail(st, form);
        ListView list = detail.findViewById(R.id.listview);
        View first = row(list, rows(list, R.id.lbl_name).get(0));
        type(first, R.id.txt_num, "3");
        // A count typed and then cleared counts as nothing entered, so the first tap is refused.
        type(first, R.id.txt_num, "");

        tap(detail, R.id.btn_stocktake);
        toast(R.string.alert_lbl_stock_noitems);
        assertFalse(shown(detail, R.id.lbl_confirm));
        type(detail, R.id.txt_remark, "Shelf empty");
        tap(detail, R.id.btn_stocktake);
        assertTrue(shown(detail, R.id.lbl_confirm));
        // A remark alone is enough: the confirm view opens with an empty list and the remark
        // locked.
        assertEquals(0, adapter(detail, R.id.listview2).getCount());
        assertFalse(detail.findViewById(R.id.txt_remark).isFocusable());
        tap(detail, R.id.btn_stocktake);
        Ui.waitFor(() -> shown(detail, R.id.main2_pane));

        tap(detail, R.id.btn_yes);
        Intent complain = started(detail, ComplainActivity.class);
        // A month-end complaint carries the category instead of an invoice number.
        assertNull(complain.getStringExtra(Constants.POST_invoice_no));
        assertEquals("dairy", complain.getStringExtra(Constants.POST_CATEGORY_SLUG));
        assertEquals("Dairy", complain.getStringExtra(Constants.POST_CATEGORY_NAME));
        assertTrue(complain.getBooleanExtra(Constants.POST_MONTHEND, false));
    }

    @Test
    public void detailWithoutTicketShowsErrorAndItsSearchAndButtonStayUsable() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, StocktakeFragment.class);
        pick(form, R.id.txt_suppliername, "Polar Foods");
        pick(form, R.id.txt_dept_name, "Fresh");
        type(form, R.id.txt_invoiceno, "INV-6");
        // Flow.server(false) makes the detail's load fail, so the screen shows the network error
        // toast.
        Flow.server(false);
        tap(form, R.id.btn_stocktake);
        StocktakeDetailActivity detail = Flow.next(st, StocktakeDetailActivity.class);
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        toast(R.string.err_network);

        // The search box still takes input, and stocktake reports that there are no items instead
        // of confirming.
        type(detail, R.id.txt_search, "a");
        tap(detail, R.id.btn_stocktake);
        toast(R.string.alert_lbl_stock_noitemsinfo);
        assertFalse(shown(detail, R.id.lbl_confirm));
    }

    @Test
    public void complaintUploadsItemsReasonAndImage() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, StocktakeFragment.class);
        pick(form, R.id.txt_suppliername, "Green Valley Produce");
        type(form, R.id.txt_invoiceno, "INV-3");
        tap(form, R.id.btn_complain);
        ComplainActivity c = Flow.next(st, ComplainActivity.class);
        ListView list = c.findViewById(R.id.listview);
        assertEquals("INV-3", text(c, R.id.lbl_invoiceno));

        tap(c, R.id.btn_additem);
        // The item picker offers only items that have not been added yet, so the second tap lacks
        // the first choice.
        assertEquals(Arrays.asList("Apples", "Carrots", "Lettuce"), offered());
        choose("Apples");
        tap(c, R.id.btn_additem);
        assertEquals(Arrays.asList("Carrots", "Lettuce"), offered());
        choose("Lettuce");
        assertEquals(Arrays.asList("Apples", "Lettuce"), rows(list, R.id.lbl_desc));
        // The delete button of row 0 removes that item.
        tap(list.getChildAt(0), R.id.btn_delete);
        assertEquals(Arrays.asList("Lettuce"), rows(list, R.id.lbl_desc));
        type(c, R.id.txt_reason, "Wilted");
        pickImage(c, 0);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "fensatra").listFiles();
        BufferedImage scaled = ImageIO.read(saved[0]);
        // Exactly one file is saved under the app folder on external storage, scaled down to half
        // of each side.
        assertEquals("1: 600x450", saved.length + ": " + scaled.getWidth() + "x" + scaled.getHeight());

        tap(c, R.id.btn_confirm);
        assertEquals(c.getString(R.string.stock_lbl_confirm_complain), text(c, R.id.lbl_title));
        assertEquals("Wilted", text(c, R.id.lbl_reason));
        // In the confirm view the reason, the add button and the image slot are all locked, and
        // rows lose their delete buttons.
        assertFalse(shown(c, R.id.txt_reason) || shown(c, R.id.btn_additem) || slot(c, 0).isEnabled());
        assertEquals(Arrays.asList("Lettuce"), rows(list, R.id.lbl_desc));
        assertFalse(shown(list.getChildAt(0), R.id.btn_delete));
        tap(c, R.id.btn_confirm);
        Ui.waitFor(() -> shown(c, R.id.main2_pane));
        // The second confirm submits; the reference is "CP", six digits, a dash and a number.
        assertTrue(text(c, R.id.lbl_code).matches("CP\\d{6}-\\d+"));

        tap(c, R.id.btn_ok);
        // OK finishes the complaint with RESULT_OK, and its return clears the stocktake form.
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        returnTo(st, c);
        assertEquals("", text(form, R.id.txt_invoiceno) + text(form, R.id.txt_suppliername));
    }

    @Test
    public void complaintNeedsItemsReasonAndImage() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, MonthendStocktakeFragment.class);
        pick(form, R.id.txt_suppliername, "Polar Foods");
        tap(form, R.id.btn_complain);
        ComplainActivity c = Flow.next(st, ComplainActivity.class);

        // The complaint needs items, a reason and an image; each missing part gives the same
        // toast.
        tap(c, R.id.btn_confirm);
        toast(R.string.alert_lbl_stock_noitems);
        tap(c, R.id.btn_additem);
        choose("Frozen Peas 1kg");
        tap(c, R.id.btn_confirm);
        toast(R.string.alert_lbl_stock_noitems);
        type(c, R.id.txt_reason, "Thawed");
        tap(c, R.id.btn_confirm);
        toast(R.string.alert_lbl_stock_noitems);
        pickImage(c, 1);
        assertTrue(shown((View) slot(c, 1).getParent(), R.id.icon));
        // Tapping a filled slot removes its image without opening the chooser.
        slot(c, 1).performClick();
        assertNull(chooser(c));
        assertFalse(shown((View) slot(c, 1).getParent(), R.id.icon));
        tap(c, R.id.btn_confirm);
        toast(R.string.alert_lbl_stock_noitems);

        pickImage(c, 1);
        tap(c, R.id.btn_confirm);
        assertEquals(c.getString(R.string.stock_lbl_confirm_complain), text(c, R.id.lbl_title));
        // Cancelling the confirm view brings back the editable form.
        tap(c, R.id.btn_cancel);
        assertEquals(c.getString(R.string.stock_lbl_complain), text(c, R.id.lbl_title));
        assertTrue(shown(c, R.id.txt_reason) && slot(c, 1).isEnabled());
    }

    @Test
    public void recordsListStocktakesAndShowDetail() throws Exception {
        StocktakeActivity st = openStocktake();
        // The amount is typed before the other fields and still reaches the record.
        type(form(st, StocktakeFragment.class), R.id.txt_amount, "88.80");
        String reference = settle(st, openDetail(st, "INV-21"), "Late", "Apples", "2", "Carrots", "3");

        View tab = recordTab(st, false);
        assertEquals(Arrays.asList("Amount|Date|Dept.|Clerk|Invoice"), rows(tab.findViewById(R.id.linearLayout_header), RECORD));
        List<String> shown = rows(tab.findViewById(R.id.listview), RECORD);
        assertEquals(1, shown.size());
        // The row shows amount, a date and time, department, clerk and invoice.
        assertTrue(shown.get(0), shown.get(0).matches("\\$88\\.80\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|Fresh\\|Carmen Lau\\|INV-21"));

        List<String> items = new ArrayList<>();
        // The detail shows the department's code rather than its name, and N.A. for empty values.
        assertEquals(Arrays.asList("Month-end|No", "Supplier|Green Valley Produce", "Reference|" + reference, "Invoice no.|INV-21",
                "Amount|$88.80", "Department|FRS", "Date|N.A.", "Remark|Late", "Clerk|Carmen Lau"), openRecord(tab, items));
        // Subtotals are quantity times price: 2 × $16.00 = $32.00 and 3 × $9.50 = $28.50.
        assertEquals(Arrays.asList("ID|Item|Qty|Unit|Price|Subtotal", "301|Apples|2|kg|$16.00|$32.00",
                "302|Carrots|3|kg|$9.50|$28.50"), items);
    }

    @Test
    public void monthendRecordsShowIdsAndRefresh() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, MonthendStocktakeFragment.class);
        pick(form, R.id.txt_suppliername, "Polar Foods");
        pick(form, R.id.txt_dept_name, "Bakery");
        String reference = settle(st, detail(st, form), "", "Frozen Peas 1kg", "4");

        View tab = recordTab(st, true);
        assertEquals(Arrays.asList("No.|Date|Dept.|Clerk|Invoice"), rows(tab.findViewById(R.id.linearLayout_header), RECORD));
        ListView list = tab.findViewById(R.id.listview);
        Adapter loaded = list.getAdapter();
        SwipeRefreshLayout refresh = tab.findViewById(R.id.refresh_layout);
        Ui.pull(refresh);
        // A pull replaces the adapter and stops the spinner.
        Ui.waitFor(() -> list.getAdapter() != loaded && !refresh.isRefreshing());
        // Month-end rows show the part of the reference after the dash, so a reference of the form
        // "ST123456-42" lists as "42"; the invoice cell stays empty.
        String id = reference.substring(reference.indexOf('-') + 1);
        assertTrue(rows(list, RECORD).get(0).matches(id + "\\|[-\\d :]+\\|Bakery\\|Carmen Lau\\|"));

        assertEquals(Arrays.asList("Month-end|Yes", "Supplier|Polar Foods", "Reference|" + reference, "Invoice no.|N.A.",
                "Amount|N.A.", "Department|BAK", "Date|N.A.", "Remark|N.A.", "Clerk|Carmen Lau"), openRecord(tab, new ArrayList<>()));
    }
}
