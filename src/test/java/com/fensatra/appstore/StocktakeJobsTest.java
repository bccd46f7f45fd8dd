package com.fensatra.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.GridView;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/** Stocktake: operator login, the two forms, detail, complaint and records. */
@RunWith(RobolectricTestRunner.class)
public class StocktakeJobsTest {

    @Before
    public void grantPermissions() {
        // As a device where the clerk has allowed them: the menu asks for no permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    private static void tap(View v, int id) {
        v.findViewById(id).performClick();
    }

    private static void toast(int message) {
        assertEquals(RuntimeEnvironment.getApplication().getString(message), String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    /** The form of a stocktake tab. */
    private static View form(StocktakeActivity st, Class<? extends Fragment> tab) {
        for (Fragment f : st.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f))
                return f.getView();
        throw new AssertionError(tab);
    }

    /** The list of the picker that is showing, with its rows laid out. */
    private static ListView popup() {
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopupListDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        shadowOf(list).populateItems();
        return list;
    }

    private static List<String> names(ListView list) {
        return names(list, R.id.lbl_desc);
    }

    /** The label of each row, the rows laid out afresh. */
    private static List<String> names(ListView list, int label) {
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(text(list.getChildAt(i), label));
        return names;
    }

    private static View row(ListView list, String name) {
        return list.getChildAt(names(list, R.id.lbl_name).indexOf(name));
    }

    /** The texts of each child's cells, joined by "|". */
    private static List<String> rows(ViewGroup parent, int... cells) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            for (int cell : cells)
                row.add(text(parent.getChildAt(i), cell));
            rows.add(String.join("|", row));
        }
        return rows;
    }

    private static final int[] RECORD = {R.id.lbl_item_no, R.id.lbl_date, R.id.lbl_dept, R.id.lbl_person, R.id.lbl_invoiceno};
    private static final int[] INFO = {R.id.textView_title, R.id.textView_content};
    private static final int[] ITEM = {R.id.textView_id, R.id.textView_name, R.id.textView_quantity, R.id.textView_unit,
            R.id.textView_unit_price, R.id.textView_sub_total};

    /** In the detail: the counts and the remark typed in, stocktake, confirm; closes with "no" and returns the reference. */
    private static String settle(StocktakeDetailActivity detail, String remark, String... counts) {
        View screen = detail.getWindow().getDecorView();
        ListView list = detail.findViewById(R.id.listview);
        for (int i = 0; i < counts.length; i += 2)
            type(row(list, counts[i]), R.id.txt_num, counts[i + 1]);
        type(screen, R.id.txt_remark, remark);
        tap(screen, R.id.btn_stocktake);
        tap(screen, R.id.btn_stocktake);
        Ui.waitFor(() -> detail.findViewById(R.id.main2_pane).isShown());
        String reference = text(screen, R.id.lbl_code);
        tap(screen, R.id.btn_no);
        assertTrue(detail.isFinishing());
        return reference;
    }

    /** The stocktake screen's right button: the records, with the list of one tab loaded. */
    private static View recordTab(StocktakeActivity st, boolean monthend) {
        st.findViewById(R.id.btn_topbar_right).performClick();
        StocktakeRecordActivity records = Flow.next(st, StocktakeRecordActivity.class);
        Ui.waitFor(() -> records.getSupportFragmentManager().getFragments().size() == 2);
        for (Fragment f : records.getSupportFragmentManager().getFragments())
            if (f.getArguments().getBoolean("monthend") == monthend) {
                ListView list = f.getView().findViewById(R.id.listview);
                Ui.waitFor(() -> list.getAdapter() != null);
                return f.getView();
            }
        throw new AssertionError();
    }

    /** Opens the detail of the first record of the tab. */
    private static LinearLayout openRecord(View tab) {
        ListView list = tab.findViewById(R.id.listview);
        shadowOf(list).performItemClick(0);
        StocktakeRecordDetailActivity detail = Flow.next((Activity) tab.getContext(), StocktakeRecordDetailActivity.class);
        LinearLayout info = detail.findViewById(R.id.linearLayout_info);
        Ui.waitFor(() -> info.getChildCount() == 9);
        return info;
    }

    /** A finger pulls the list down and lets go. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, 10 + i * 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(layout.isRefreshing());
        // Robolectric runs the spinner's animation but draws no frame, and the end of a view's
        // animation is reported to the view by the frame that draws it: that report is made here.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof ImageView)
                end.invoke(layout.getChildAt(i));
    }

    /** The grid's image slot, the grid laid out. */
    private static View slot(ComplainActivity c, int i) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((GridView) c.findViewById(R.id.listview_img)).getChildAt(i).findViewById(R.id.btn_add);
    }

    /** The image chooser started for a result, passing over the screens started before it. */
    private static ShadowActivity.IntentForResult chooser(Activity c) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(c).getNextStartedActivityForResult()) != null)
            if (Intent.ACTION_CHOOSER.equals(next.intent.getAction()))
                return next;
        return null;
    }

    /** Taps an empty slot and picks a 1200x900 photo in the chooser that opens. */
    private static void pickImage(ComplainActivity c, int i) throws IOException {
        slot(c, i).performClick();
        ShadowActivity.IntentForResult chooser = chooser(c);
        File photo = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(c).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** From the stocktake tab: Green Valley Produce, department Fresh and the invoice; the detail with its items. */
    private static StocktakeDetailActivity openDetail(StocktakeActivity st, String invoice) {
        View form = form(st, StocktakeFragment.class);
        pick(form, R.id.txt_suppliername, "Green Valley Produce");
        pick(form, R.id.txt_dept_name, "Fresh");
        type(form, R.id.txt_invoiceno, invoice);
        tap(form, R.id.btn_stocktake);
        StocktakeDetailActivity detail = Flow.next(st, StocktakeDetailActivity.class);
        ListView items = detail.findViewById(R.id.listview);
        Ui.waitFor(() -> items.getAdapter() != null);
        return detail;
    }

    /** Taps the field that opens a picker and picks the entry. */
    private static void pick(View form, int field, String entry) {
        tap(form, field);
        ListView list = popup();
        shadowOf(list).performItemClick(names(list).indexOf(entry));
    }

    /** Taps the menu's stocktake entry at its position among the clerk's entries. */
    private static void tapStocktake(MainActivity menu, int position) {
        GridView grid = menu.findViewById(R.id.menu_list);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /** A003, whose only entry is stocktake, opens the stocktake screen; its tabs are created. */
    private static StocktakeActivity openStocktake() throws Exception {
        MainActivity menu = Flow.loginToMenu("1001", "A003", "3333");
        tapStocktake(menu, 0);
        StocktakeActivity st = Flow.next(menu, StocktakeActivity.class);
        Ui.waitFor(() -> st.getSupportFragmentManager().getFragments().size() == 2);
        return st;
    }

    @Test
    public void operatorLoginStoresTokenAndOpensTabs() throws Exception {
        StocktakeActivity st = openStocktake();

        assertFalse(((String) DataManager.getDataByKey(st, Constants.DATA_ST_TOKEN, "")).isEmpty());
        TabLayout tabs = st.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        int[] titles = {R.string.stock_lbl_stocktake, R.string.stock_lbl_monthcheck};
        for (int i = 0; i < 2; i++) {
            TextView title = tabs.getTabAt(i).getCustomView().findViewById(R.id.textView_tab);
            assertEquals(st.getString(titles[i]), title.getText().toString());
            assertTrue(title.isShown());
        }
    }

    @Test
    public void operatorLoginRefusalShowsServerMessage() throws Exception {
        MainActivity menu = Flow.loginToMenu("1001", "A001", "1111");
        // The server no longer knows the clerk's session (as after its restart).
        DataManager.saveDataByKey(menu, Constants.DATA_STAFF_PASS, "stale");
        tapStocktake(menu, 4);

        Ui.waitFor(() -> "Please log in again".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("", DataManager.getDataByKey(menu, Constants.DATA_ST_TOKEN, ""));
    }

    @Test
    public void stocktakeTabOpensDetail() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, StocktakeFragment.class);

        tap(form, R.id.txt_suppliername);
        ListView list = popup();
        assertEquals(Arrays.asList("Fresh Farm Dairy", "Green Valley Produce", "Polar Foods"), names(list));
        View row = list.getChildAt(1);
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) row.findViewById(R.id.relativeLayout_main).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.lbl_desc)).getCurrentTextColor());
        type(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_search, "VALLEY");
        Ui.waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        assertEquals(Arrays.asList("Green Valley Produce"), names(list));
        shadowOf(list).performItemClick(0);
        assertEquals("Green Valley Produce", text(form, R.id.txt_suppliername));

        pick(form, R.id.txt_dept_name, "Fresh");
        assertEquals("Fresh", text(form, R.id.txt_dept_name));

        tap(form, R.id.txt_date_name);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) st.getFragmentManager().findFragmentByTag("");
        Calendar day = Calendar.getInstance();
        assertFalse(picker.isOutOfRange(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertTrue(picker.isOutOfRange(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
        picker.onDayOfMonthSelected(2024, 0, 9);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals("2024-01-09", text(form, R.id.txt_date_name));

        type(form, R.id.txt_invoiceno, "INV-77");
        type(form, R.id.txt_amount, "123.50");
        tap(form, R.id.btn_stocktake);

        StocktakeDetailActivity detail = Flow.next(st, StocktakeDetailActivity.class);
        assertEquals("INV-77", text(detail.getWindow().getDecorView(), R.id.lbl_invoiceno));
        ListView items = detail.findViewById(R.id.listview);
        Ui.waitFor(() -> items.getAdapter() != null);
        assertEquals(3, items.getAdapter().getCount());
    }

    @Test
    public void stocktakeTabChecksSupplierInvoiceDeptInOrderAndComplainNeedsInvoice() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, StocktakeFragment.class);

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
        assertNull(shadowOf(st).getNextStartedActivity());

        tap(form, R.id.btn_complain);
        Intent complain = shadowOf(st).getNextStartedActivity();
        assertEquals(ComplainActivity.class.getName(), complain.getComponent().getClassName());
        assertEquals("INV-5", complain.getStringExtra(Constants.POST_invoice_no));
    }

    @Test
    public void monthendTabOpensDetailOfCategory() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, MonthendStocktakeFragment.class);

        tap(form, R.id.txt_invoiceno);
        assertEquals(Arrays.asList(st.getString(R.string.stock_lbl_select), "Dairy", "Fresh Produce"), names(popup()));
        shadowOf(popup()).performItemClick(2);
        pick(form, R.id.txt_suppliername, "Green Valley Produce");
        pick(form, R.id.txt_invoiceno, "Dairy");
        assertEquals("", text(form, R.id.txt_suppliername));
        tap(form, R.id.txt_suppliername);
        assertEquals(Arrays.asList("Fresh Farm Dairy"), names(popup()));
        shadowOf(popup()).performItemClick(0);
        pick(form, R.id.txt_dept_name, "Grocery");
        tap(form, R.id.btn_stocktake);

        StocktakeDetailActivity detail = Flow.next(st, StocktakeDetailActivity.class);
        View screen = detail.getWindow().getDecorView();
        assertEquals(st.getString(R.string.stock_lbl_type), text(screen, R.id.lbl_invoiceno_desc));
        assertEquals("Dairy", text(screen, R.id.lbl_invoiceno));
        assertTrue(detail.getIntent().getBooleanExtra(Constants.POST_MONTHEND, false));
        ListView items = detail.findViewById(R.id.listview);
        Ui.waitFor(() -> items.getAdapter() != null);
        assertEquals(3, items.getAdapter().getCount());
    }

    @Test
    public void monthendTabNeedsSupplierAndDeptAndFirstCategoryEntryClears() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, MonthendStocktakeFragment.class);

        tap(form, R.id.btn_complain);
        toast(R.string.alert_lbl_stock_input_supplier);
        tap(form, R.id.btn_stocktake);
        toast(R.string.alert_lbl_stock_input_supplier);
        pick(form, R.id.txt_invoiceno, "Fresh Produce");
        pick(form, R.id.txt_suppliername, "Green Valley Produce");
        tap(form, R.id.btn_stocktake);
        toast(R.string.alert_lbl_stock_input_dept);
        assertNull(shadowOf(st).getNextStartedActivity());

        pick(form, R.id.txt_invoiceno, st.getString(R.string.stock_lbl_select));
        assertEquals("", text(form, R.id.txt_invoiceno));
        Ui.waitFor(() -> {
            tap(form, R.id.txt_suppliername);
            boolean all = popup().getAdapter().getCount() == 3;
            ShadowDialog.getLatestDialog().dismiss();
            return all;
        });
        tap(form, R.id.btn_complain);
        Intent complain = shadowOf(st).getNextStartedActivity();
        assertEquals(ComplainActivity.class.getName(), complain.getComponent().getClassName());
        assertEquals("green-valley", complain.getStringExtra(Constants.POST_SUPPLIER_SLUG));
        assertNull(complain.getStringExtra(Constants.POST_CATEGORY_SLUG));
        assertTrue(complain.getBooleanExtra(Constants.POST_MONTHEND, false));
    }

    @Test
    public void detailCountsConfirmsAndSettles() throws Exception {
        StocktakeActivity st = openStocktake();
        StocktakeDetailActivity detail = openDetail(st, "INV-9");
        View screen = detail.getWindow().getDecorView();
        ListView list = detail.findViewById(R.id.listview);

        assertEquals(Arrays.asList("Apples", "Carrots", "Lettuce"), names(list, R.id.lbl_name));
        assertEquals("$16.00", text(row(list, "Apples"), R.id.lbl_price));
        assertEquals("kg", text(row(list, "Apples"), R.id.lbl_unit));
        type(row(list, "Apples"), R.id.txt_num, "2");
        type(row(list, "Lettuce"), R.id.txt_num, "5");
        type(screen, R.id.txt_search, "carr");
        Ui.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Carrots"), names(list, R.id.lbl_name));
        type(screen, R.id.txt_search, "");
        Ui.waitFor(() -> list.getAdapter().getCount() == 3);

        tap(screen, R.id.btn_stocktake);
        ListView confirm = detail.findViewById(R.id.listview2);
        assertTrue(confirm.isShown() && !list.isShown() && detail.findViewById(R.id.lbl_confirm).isShown());
        assertEquals(Arrays.asList("Apples", "Lettuce"), names(confirm, R.id.lbl_name));
        assertEquals("5", text(row(confirm, "Lettuce"), R.id.txt_num));
        assertFalse(row(confirm, "Lettuce").findViewById(R.id.txt_num).isEnabled());
        tap(screen, R.id.btn_cancel);
        assertTrue(list.isShown() && !confirm.isShown());
        assertEquals("2", text(row(list, "Apples"), R.id.txt_num));
        assertTrue(row(list, "Apples").findViewById(R.id.txt_num).isEnabled());

        tap(screen, R.id.btn_stocktake);
        tap(screen, R.id.btn_stocktake);
        Ui.waitFor(() -> detail.findViewById(R.id.main2_pane).isShown());
        assertTrue(text(screen, R.id.lbl_code).matches("ST\\d{6}-\\d+"));
        tap(screen, R.id.btn_yes);
        Intent complain = shadowOf(detail).getNextStartedActivity();
        assertEquals(ComplainActivity.class.getName(), complain.getComponent().getClassName());
        assertEquals("INV-9", complain.getStringExtra(Constants.POST_invoice_no));
        assertEquals("green-valley", complain.getStringExtra(Constants.POST_SUPPLIER_SLUG));
        assertTrue(detail.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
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
        tap(form, R.id.btn_stocktake);
        StocktakeDetailActivity detail = Flow.next(st, StocktakeDetailActivity.class);
        View screen = detail.getWindow().getDecorView();
        Ui.waitFor(() -> ((ListView) detail.findViewById(R.id.listview)).getAdapter() != null);

        tap(screen, R.id.btn_stocktake);
        toast(R.string.alert_lbl_stock_noitems);
        assertFalse(detail.findViewById(R.id.lbl_confirm).isShown());
        type(screen, R.id.txt_remark, "Shelf empty");
        tap(screen, R.id.btn_stocktake);
        assertTrue(detail.findViewById(R.id.lbl_confirm).isShown());
        assertEquals(0, ((ListView) detail.findViewById(R.id.listview2)).getAdapter().getCount());
        assertFalse(detail.findViewById(R.id.txt_remark).isFocusable());
        tap(screen, R.id.btn_stocktake);
        Ui.waitFor(() -> detail.findViewById(R.id.main2_pane).isShown());

        tap(screen, R.id.btn_yes);
        Intent complain = shadowOf(detail).getNextStartedActivity();
        assertEquals(ComplainActivity.class.getName(), complain.getComponent().getClassName());
        assertNull(complain.getStringExtra(Constants.POST_invoice_no));
        assertEquals("dairy", complain.getStringExtra(Constants.POST_CATEGORY_SLUG));
        assertEquals("Dairy", complain.getStringExtra(Constants.POST_CATEGORY_NAME));
        assertTrue(complain.getBooleanExtra(Constants.POST_MONTHEND, false));
    }

    @Test
    public void complaintUploadsItemsReasonAndImage() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, StocktakeFragment.class);
        pick(form, R.id.txt_suppliername, "Green Valley Produce");
        type(form, R.id.txt_invoiceno, "INV-3");
        tap(form, R.id.btn_complain);
        ComplainActivity c = Flow.next(st, ComplainActivity.class);
        View screen = c.getWindow().getDecorView();
        assertEquals("INV-3", text(screen, R.id.lbl_invoiceno));

        tap(screen, R.id.btn_additem);
        assertEquals(Arrays.asList("Apples", "Carrots", "Lettuce"), names(popup()));
        shadowOf(popup()).performItemClick(0);
        tap(screen, R.id.btn_additem);
        assertEquals(Arrays.asList("Carrots", "Lettuce"), names(popup()));
        shadowOf(popup()).performItemClick(1);
        ListView list = c.findViewById(R.id.listview);
        assertEquals(Arrays.asList("Apples", "Lettuce"), names(list));
        tap(list.getChildAt(0), R.id.btn_delete);
        assertEquals(Arrays.asList("Lettuce"), names(list));
        type(screen, R.id.txt_reason, "Wilted");
        pickImage(c, 0);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "fensatra").listFiles();
        assertEquals(1, saved.length);
        BufferedImage scaled = ImageIO.read(saved[0]);
        assertEquals(600, scaled.getWidth());
        assertEquals(450, scaled.getHeight());

        tap(screen, R.id.btn_confirm);
        assertEquals(c.getString(R.string.stock_lbl_confirm_complain), text(screen, R.id.lbl_title));
        assertEquals("Wilted", text(screen, R.id.lbl_reason));
        assertFalse(c.findViewById(R.id.txt_reason).isShown() || c.findViewById(R.id.btn_additem).isShown());
        assertEquals(Arrays.asList("Lettuce"), names(list));
        assertFalse(list.getChildAt(0).findViewById(R.id.btn_delete).isShown());
        assertFalse(slot(c, 0).isEnabled());
        tap(screen, R.id.btn_confirm);
        Ui.waitFor(() -> c.findViewById(R.id.main2_pane).isShown());
        assertTrue(text(screen, R.id.lbl_code).matches("CP\\d{6}-\\d+"));

        tap(screen, R.id.btn_ok);
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(form, R.id.txt_invoiceno) + text(form, R.id.txt_suppliername));
    }

    @Test
    public void complaintNeedsItemsReasonAndImage() throws Exception {
        StocktakeActivity st = openStocktake();
        View form = form(st, MonthendStocktakeFragment.class);
        pick(form, R.id.txt_suppliername, "Polar Foods");
        tap(form, R.id.btn_complain);
        ComplainActivity c = Flow.next(st, ComplainActivity.class);
        View screen = c.getWindow().getDecorView();

        tap(screen, R.id.btn_confirm);
        toast(R.string.alert_lbl_stock_noitems);
        tap(screen, R.id.btn_additem);
        shadowOf(popup()).performItemClick(0);
        ShadowToast.reset();
        tap(screen, R.id.btn_confirm);
        toast(R.string.alert_lbl_stock_noitems);
        type(screen, R.id.txt_reason, "Thawed");
        ShadowToast.reset();
        tap(screen, R.id.btn_confirm);
        toast(R.string.alert_lbl_stock_noitems);
        pickImage(c, 1);
        assertTrue(((View) slot(c, 1).getParent()).findViewById(R.id.icon).isShown());
        slot(c, 1).performClick();
        assertNull(chooser(c));
        assertFalse(((View) slot(c, 1).getParent()).findViewById(R.id.icon).isShown());
        ShadowToast.reset();
        tap(screen, R.id.btn_confirm);
        toast(R.string.alert_lbl_stock_noitems);
        assertEquals(c.getString(R.string.stock_lbl_complain), text(screen, R.id.lbl_title));

        pickImage(c, 1);
        tap(screen, R.id.btn_confirm);
        assertEquals(c.getString(R.string.stock_lbl_confirm_complain), text(screen, R.id.lbl_title));
        tap(screen, R.id.btn_cancel);
        assertEquals(c.getString(R.string.stock_lbl_complain), text(screen, R.id.lbl_title));
        assertTrue(c.findViewById(R.id.txt_reason).isShown() && slot(c, 1).isEnabled());
    }

    @Test
    public void recordsListStocktakesAndShowDetail() throws Exception {
        StocktakeActivity st = openStocktake();
        type(form(st, StocktakeFragment.class), R.id.txt_amount, "88.80");
        String reference = settle(openDetail(st, "INV-21"), "Late", "Apples", "2", "Carrots", "3");

        View tab = recordTab(st, false);
        assertEquals(Arrays.asList("Amount|Date|Dept.|Clerk|Invoice"), rows(tab.findViewById(R.id.linearLayout_header), RECORD));
        ListView list = tab.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        List<String> shown = rows(list, RECORD);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0), shown.get(0).matches("\\$88\\.80\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|Fresh\\|Carmen Lau\\|INV-21"));

        LinearLayout info = openRecord(tab);
        assertEquals(Arrays.asList("Month-end|No", "Supplier|Green Valley Produce", "Reference|" + reference, "Invoice no.|INV-21",
                "Amount|$88.80", "Department|FRS", "Date|N.A.", "Remark|Late", "Clerk|Carmen Lau"), rows(info, INFO));
        assertEquals(Arrays.asList("ID|Item|Qty|Unit|Price|Subtotal", "301|Apples|2|kg|$16.00|$32.00", "302|Carrots|3|kg|$9.50|$28.50"),
                rows(((View) info.getParent()).getRootView().findViewById(R.id.linearLayout_record), ITEM));
    }

    @Test
    public void monthendRecordsRefreshAndShowIds() throws Exception {
        StocktakeActivity st = openStocktake();
        View tab = recordTab(st, true);
        ListView list = tab.findViewById(R.id.listview);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(Arrays.asList("No.|Date|Dept.|Clerk|Invoice"), rows(tab.findViewById(R.id.linearLayout_header), RECORD));

        // While the list is open, a month-end stocktake is settled on the screen behind it.
        View form = form(st, MonthendStocktakeFragment.class);
        pick(form, R.id.txt_suppliername, "Polar Foods");
        pick(form, R.id.txt_dept_name, "Bakery");
        tap(form, R.id.btn_stocktake);
        StocktakeDetailActivity detail = Flow.next(st, StocktakeDetailActivity.class);
        Ui.waitFor(() -> ((ListView) detail.findViewById(R.id.listview)).getAdapter() != null);
        String reference = settle(detail, "", "Frozen Peas 1kg", "4");

        pull(tab.findViewById(R.id.refresh_layout));
        Ui.waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(((SwipeRefreshLayout) tab.findViewById(R.id.refresh_layout)).isRefreshing());
        shadowOf(list).populateItems();
        String id = reference.substring(reference.indexOf('-') + 1);
        assertTrue(rows(list, RECORD).get(0).matches(id + "\\|[-\\d :]+\\|Bakery\\|Carmen Lau\\|"));

        assertEquals(Arrays.asList("Month-end|Yes", "Supplier|Polar Foods", "Reference|" + reference, "Invoice no.|N.A.",
                "Amount|N.A.", "Department|BAK", "Date|N.A.", "Remark|N.A.", "Clerk|Carmen Lau"), rows(openRecord(tab), INFO));
    }
}
