/*
 * Robolectric tests that drive the coupon screens end to end. Each test logs in through
 * Flow.loginToMenu, opens screens from the main menu, and reads results off the dialogs that
 * ShadowDialog records. Scans are simulated by calling the scanner view's own BarcodeCallback. The
 * records list is driven by scrolling and by pulling its refresh layout. Redemptions stick within
 * a test, as the second scan of the same code shows. The helpers at the bottom fetch the latest
 * dialog and idle the main looper so replies land before assertions.
 */
package com.fensatra.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fensatra.appstore.activity.MainActivity;
import com.fensatra.appstore.activity.RedemptionRecordsActivity;
import com.fensatra.appstore.activity.ScanCouponActivity;
import com.fensatra.appstore.model.Menu;
import com.fensatra.appstore.obj.DatePickerDialog;
import com.fensatra.appstore.obj.PopupAlertDialog;
import com.fensatra.appstore.testsupport.Flow;
import com.fensatra.appstore.testsupport.Ui;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.savvi.rangedatepicker.CalendarPickerView;
import com.squareup.timessquare.CalendarCellView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Coupon redemption by scanned QR code and by short code, and the redemption records. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {

    /**
     * Scanned texts for three coupons; the tests tie each one to the member and coupon its confirm
     * popup describes.
     */
    private static final String GRACE_QR = "CPN-7F3A91D2", HENRY_QR = "CPN-2B6C44E0", IVY_QR = "CPN-9D1E07B3";

    @Test
    public void scanRedeemsConfirmedCouponThenClosesAndTheCodeIsUsedUp() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A001", "1111");
        ScanCouponActivity scanner = openScanner(main);
        scan(scanner, GRACE_QR, BarcodeFormat.QR_CODE);
        PopupAlertDialog popup = popup();
        String desc = ((TextView) popup.findViewById(R.id.lbl_desc)).getText().toString();
        // Each detail is checked on its own, with the whole text as the failure message, so the
        // order and layout of the description do not matter.
        for (String s : new String[]{"M10001", "Grace Lee", "98760001", "HK$50 Cash Coupon"})
            assertTrue(desc, desc.contains(s));
        ImageView photo = popup.findViewById(R.id.img_photo);
        // The member photo arrives after the popup is shown, so its drawable must be present
        // before confirming.
        Ui.waitFor(() -> photo.getDrawable() != null);
        popup.findViewById(R.id.btn_ok).performClick();
        assertEquals("Done.", message());
        ok();
        assertTrue(scanner.isFinishing());

        // The server has it redeemed: a second scan is refused with its message, then the screen closes.
        scanner = openScanner(main);
        scan(scanner, GRACE_QR, BarcodeFormat.QR_CODE);
        assertEquals("Coupon already redeemed", message());
        // After a refusal the scanner stays open until the message is dismissed, as the
        // isFinishing checks on either side of ok() show.
        assertFalse(scanner.isFinishing());
        ok();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scanIgnoresOtherFormatsAndLaterResultsAndCancelRedeemsNothing() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A002", "2222");
        ScanCouponActivity scanner = openScanner(main);
        // A CODE_128 result is ignored, so the QR scan that follows is the first one acted on.
        scan(scanner, GRACE_QR, BarcodeFormat.CODE_128);
        scan(scanner, HENRY_QR, BarcodeFormat.QR_CODE);
        PopupAlertDialog popup = popup();
        // A third scan while the popup is open must not replace it: the latest dialog is still the
        // same popup and still describes the second coupon.
        scan(scanner, IVY_QR, BarcodeFormat.QR_CODE);
        Ui.settle();
        assertEquals(popup, ShadowDialog.getLatestDialog());
        assertTrue(((TextView) popup.findViewById(R.id.lbl_desc)).getText().toString().contains("Henry Yip"));
        // Cancel closes the scanner without redeeming, so scanning the same code again below still
        // brings up its confirm popup.
        popup.findViewById(R.id.btn_cancel).performClick();
        assertTrue(scanner.isFinishing());

        scanner = openScanner(main);
        scan(scanner, HENRY_QR, BarcodeFormat.QR_CODE);
        assertTrue(((TextView) popup().findViewById(R.id.lbl_desc)).getText().toString().contains("Free Coffee"));
    }

    @Test
    public void unknownCouponShowsServerMessageOnBothRoutes() throws Exception {
        MainActivity main = Flow.loginToMenu("2002", "B002", "5555");
        ScanCouponActivity scanner = openScanner(main);
        // A code the server does not know comes back with the server's message on the scan route,
        // and OK then closes the scanner.
        scan(scanner, "CPN-00000000", BarcodeFormat.QR_CODE);
        assertEquals("Unknown coupon", message());
        ok();
        assertTrue(scanner.isFinishing());

        enterShortCode(main, "Z0Z0Z0");
        assertEquals("Unknown coupon", message());
        ok();
        // The short-code route runs in dialogs over the menu, so dismissing the error leaves the
        // menu activity open.
        assertFalse(main.isFinishing());
    }

    @Test
    public void shortCodeRedeemsConfirmedCouponOnceOnly() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A001", "1111");
        enterShortCode(main, "P4X8Z1");
        PopupAlertDialog popup = popup();
        String desc = ((TextView) popup.findViewById(R.id.lbl_desc)).getText().toString();
        for (String s : new String[]{"M10002", "Henry Yip", "98760002", "Free Coffee"})
            assertTrue(desc, desc.contains(s));
        popup.findViewById(R.id.btn_ok).performClick();
        assertEquals("Done.", message());
        ok();

        enterShortCode(main, "P4X8Z1");
        assertEquals("Coupon already redeemed", message());
    }

    @Test
    public void recordsListRedemptionsAndSearchByKeyword() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A002", "2222");
        // Two coupons are redeemed by short code, so the list holds exactly two rows. Row 0 shows
        // the later one, so the newest records come first.
        redeem(main, "K7Q2M9");
        redeem(main, "P4X8Z1");
        RedemptionRecordsActivity records = openRecords(main);
        RecyclerView list = records.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Henry Yip", text(row, R.id.lbl_member));
        assertEquals("Free Coffee", text(row, R.id.lbl_coupon));
        assertEquals("Ben Wong", text(row, R.id.lbl_staff));
        // Only the start of the date column is compared: today's yyyy-MM-dd, whatever time part
        // follows.
        assertTrue(text(row, R.id.lbl_date).startsWith(today()));

        ((EditText) records.findViewById(R.id.txt_key)).setText("cash");
        // The keyword "cash" set just above matches only the other coupon, so the search leaves
        // one row and its member at row 0.
        records.findViewById(R.id.btn_search).performClick();
        loaded();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Grace Lee", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.lbl_member));
    }

    @Test
    public void dateFieldPicksRangeOrOneDayAndSearchFiltersByIt() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A001", "1111");
        redeem(main, "T9R3W5");
        RedemptionRecordsActivity records = openRecords(main);
        RecyclerView list = records.findViewById(R.id.listview);
        EditText date = records.findViewById(R.id.txt_date);

        // Builds a range from the 10th to the 20th of last month. The one redemption made today
        // lies outside it, so the search returns no rows.
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        from.add(Calendar.MONTH, -1);
        from.set(Calendar.DAY_OF_MONTH, 10);
        to.setTime(from.getTime());
        to.set(Calendar.DAY_OF_MONTH, 20);
        pickDates(date, from, to);
        String day = "yyyy-MM-dd";
        // A range shows as two yyyy-MM-dd dates joined by " ~ ", while a single picked day shows
        // as that date alone, as checked further down.
        assertEquals(format(from, day) + " ~ " + format(to, day), date.getText().toString());
        records.findViewById(R.id.btn_search).performClick();
        loaded();
        assertEquals(0, list.getAdapter().getItemCount());

        // Tapping only today gives a one-day filter that does include today's redemption.
        pickDates(date, Calendar.getInstance());
        assertEquals(today(), date.getText().toString());
        records.findViewById(R.id.btn_search).performClick();
        loaded();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void scrollingLoadsPagesUntilOneIsEmptyAndPullReloadsFromStart() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A001", "1111");
        // Eleven short codes give eleven records. The first page holds ten, and scrolling to the
        // end loads the eleventh.
        for (String code : "K7Q2M9 P4X8Z1 T9R3W5 JL0001 JL0002 JL0003 JL0004 JL0005 JL0006 JL0007 JL0008".split(" "))
            redeem(main, code);
        RedemptionRecordsActivity records = openRecords(main);
        RecyclerView list = records.findViewById(R.id.listview);
        assertEquals(10, list.getAdapter().getItemCount());
        toEnd(list);
        loaded();
        assertEquals(11, list.getAdapter().getItemCount());
        // Each page load shows a loading dialog, so one more shown dialog means one more page
        // request.
        int shown = ShadowDialog.getShownDialogs().size();
        toEnd(list);
        loaded();
        assertEquals("the next page is asked for", shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(11, list.getAdapter().getItemCount());
        toEnd(list);
        assertEquals("no page is asked for after an empty one", shown + 1, ShadowDialog.getShownDialogs().size());

        // Scrolling back to the top comes first so the pull can start a refresh. The refresh
        // reloads from the first page, and the list returns to ten rows with the newest redemption
        // at row 0.
        list.scrollBy(0, -10000);
        Ui.pull(records.findViewById(R.id.refresh_layout));
        Ui.waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("Jack Lam", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.lbl_member));
    }

    @Test
    public void scanWithServerDownShowsErrorAndOkCloses() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A001", "1111");
        ScanCouponActivity scanner = openScanner(main);
        // The server is switched off only after the scanner has opened, so only the redeem request
        // meets it, and its error text is expected to contain "refused".
        Flow.server(false);
        scan(scanner, GRACE_QR, BarcodeFormat.QR_CODE);
        assertTrue(message().contains("refused"));
        ok();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void recordsThatFailToLoadComeOnTheNextPull() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A002", "2222");
        redeem(main, "K7Q2M9");
        Flow.server(false);
        // A failed first load reports its error as a toast, not a dialog.
        RedemptionRecordsActivity records = openRecords(main);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));

        Flow.server(true);
        Ui.pull(records.findViewById(R.id.refresh_layout));
        RecyclerView list = records.findViewById(R.id.listview);
        Ui.waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    // ---- walking the screens

    /** Menu entry "scanner", then the given choice of the scan type list. */
    private static void chooseScanType(MainActivity main, int which) {
        Flow.tapMenu(main, "scanner");
        MaterialDialog list = latest();
        // The list's rows exist only after the looper has run, so it is idled before a row is
        // looked up.
        idle();
        // which indexes the list's rows: 0 leads to the camera scanner and 1 to the short-code
        // input, as openScanner and enterShortCode use them.
        list.getRecyclerView().findViewHolderForAdapterPosition(which).itemView.performClick();
    }

    private static ScanCouponActivity openScanner(MainActivity main) {
        chooseScanType(main, 0);
        return Flow.next(main, ScanCouponActivity.class);
    }

    private static void enterShortCode(MainActivity main, String code) {
        chooseScanType(main, 1);
        MaterialDialog input = latest();
        input.getInputEditText().setText(code);
        input.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Confirms the popup and dismisses the success message, leaving the menu ready for the next
     * code.
     */
    private static void redeem(MainActivity main, String code) {
        enterShortCode(main, code);
        popup().findViewById(R.id.btn_ok).performClick();
        assertEquals("Done.", message());
        ok();
    }

    private static RedemptionRecordsActivity openRecords(MainActivity main) {
        Flow.tapMenu(main, "redemption_records");
        RedemptionRecordsActivity records = Flow.next(main, RedemptionRecordsActivity.class);
        loaded();
        return records;
    }

    /** Hands a decoded code to the callback the screen gave the scanner view, as the decoder does. */
    private static void scan(ScanCouponActivity scanner, String text, BarcodeFormat format) {
        CompoundBarcodeView view = scanner.findViewById(R.id.zxing_barcode_scanner);
        // The callback is a private field of the scanner's BarcodeView, so it is read by
        // reflection. The result carries only text and format, with no raw bytes or points.
        BarcodeCallback callback = ReflectionHelpers.getField(view.getBarcodeView(), "callback");
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, format), null));
    }

    /** Opens the date field's picker, taps each date in its month, and confirms. */
    private static void pickDates(EditText field, Calendar... dates) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        CalendarPickerView calendar = picker.findViewById(R.id.calendar_view);
        for (Calendar date : dates) {
            // Each date is scrolled into view and the looper idled so the cells of its month exist
            // before the matching cell is searched for.
            calendar.scrollToDate(date.getTime());
            idle();
            cell(calendar, format(date, "yyyy-MM-dd")).performClick();
        }
        picker.findViewById(R.id.btn_confirm).performClick();
    }

    private static View cell(ViewGroup group, String day) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Cells of neighbouring months shown in a month's grid are skipped, so a date matches
            // only in its own month. The cell's date comes from its tag's getDate, called by
            // reflection.
            if (v instanceof CalendarCellView && ((CalendarCellView) v).isCurrentMonth()
                    && new SimpleDateFormat("yyyy-MM-dd").format((Date) ReflectionHelpers.callInstanceMethod(v.getTag(), "getDate")).equals(day))
                return v;
            if (v instanceof ViewGroup && (v = cell((ViewGroup) v, day)) != null)
                return v;
        }
        return null;
    }

    /** Scrolls the list down to its last row. */
    private static void toEnd(RecyclerView list) {
        // Scrolling up a little first makes the big downward scroll move the list with dy above
        // zero, even when it already sits at its end. RecyclerViewLoadMoreScroll ignores scrolls
        // with dy of zero or less.
        list.scrollBy(0, -100);
        list.scrollBy(0, 10000);
    }


    // ---- what the screens show

    private static MaterialDialog latest() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static PopupAlertDialog popup() {
        // The condition holds only for a PopupAlertDialog that is showing, so an older dialog that
        // is still the latest one does not count.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopupAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (PopupAlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for a message dialog with an OK button and returns its text. */
    private static String message() {
        Ui.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The condition holds only for a showing MaterialDialog whose OK button is visible, so
            // a dialog without a visible OK is not taken for a message.
            return d instanceof MaterialDialog && d.isShowing()
                    && ((MaterialDialog) d).getActionButton(DialogAction.POSITIVE).getVisibility() == View.VISIBLE;
        });
        return latest().getContentView().getText().toString();
    }

    private static void ok() {
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        // Idling after OK lets whatever the dismissal sets off, such as the scanner finishing, run
        // before the next assertion.
        idle();
    }

    /** Waits until the loading dialog of the records screen is gone. */
    private static void loaded() {
        // The condition is that the latest dialog, the loading one, is no longer showing. The
        // looper is then idled so the list can lay out its new rows.
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        idle();
    }

    /** Gives a result that would be acted on time to come back. */
    private static void idle() {
        // Runs posted work and short delays within 100 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String format(Calendar c, String pattern) {
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
