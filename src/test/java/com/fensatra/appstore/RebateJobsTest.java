/*
 * Drives the rebate screens end to end under Robolectric, tapping views the way a clerk would.
 * Each test logs in through Flow, fills the rebate form with the on-screen keypad, and follows the
 * started activities into the QR screen, the record list and the record detail. A Record moves
 * between these screens as a serializable intent extra under Constants.POST_redeem_record, which
 * the record helper reads back to compare invoice numbers, amounts and codes. Later screens list
 * only what earlier steps created, so every test makes its own rebates first.
 */
package com.fensatra.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.appstore.activity.MainActivity;
import com.fensatra.appstore.activity.QrcodeActivity;
import com.fensatra.appstore.activity.RedeemActivity;
import com.fensatra.appstore.activity.RedeemRecordActivity;
import com.fensatra.appstore.activity.RedeemRecordDetailActivity;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.model.Record;
import com.fensatra.appstore.testsupport.Flow;
import com.fensatra.appstore.testsupport.Ui;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RebateJobsTest {

    @Test
    public void rebateSendsInvoiceAndShowsItsQrCode() throws Exception {
        // The form header is expected to show shop 1001 with the name "Harbour Road".
        RedeemActivity form = open(Flow.loginToMenu("1001", "A001", "1111"), "rebate", RedeemActivity.class);
        assertEquals("1001", text(form, R.id.lbl_shopno));
        assertEquals("Harbour Road", text(form, R.id.lbl_shopname));
        View keypad = form.findViewById(R.id.mykeyboard);
        // The keypad stays hidden until an input field is tapped, and it stays visible when the
        // tap moves on to the amount field.
        assertEquals(View.GONE, keypad.getVisibility());

        form.findViewById(R.id.txt_no).performClick();
        assertEquals(View.VISIBLE, keypad.getVisibility());
        // Flow.keys types into whichever field was tapped last, so the tap order decides where
        // "4471" and "250" land.
        Flow.keys(form, "4471");
        form.findViewById(R.id.txt_amount).performClick();
        assertEquals(View.VISIBLE, keypad.getVisibility());
        Flow.keys(form, "250");
        assertEquals("4471", text(form, R.id.txt_no));
        assertEquals("250", text(form, R.id.txt_amount));
        form.findViewById(R.id.btn_ok).performClick();

        QrcodeActivity qr = Flow.next(form, QrcodeActivity.class);
        // The form finishes as it starts the QR screen, so it cannot be returned to from there.
        assertTrue(form.isFinishing());
        Record r = record(qr);
        assertEquals("4471", r.invoice_no);
        assertEquals("250", r.amount);
        // Only the "RB-<id>-" prefix of the code is checked; the rest of the code is not asserted.
        assertTrue(r.code.startsWith("RB-" + r.id + "-"));
        // Reads the pixels back out of the shown bitmap and decodes them with ZXing. This proves
        // the image really encodes the record's code, not merely that an image is present.
        Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        int[] px = new int[image.getWidth() * image.getHeight()];
        image.getPixels(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), px)));
        assertEquals(r.code, new QRCodeReader().decode(bits).getText());
    }

    @Test
    public void rebateNeedsInvoiceNumberThenAmount() throws Exception {
        RedeemActivity form = open(Flow.loginToMenu("1001", "A002", "2222"), "rebate", RedeemActivity.class);
        // With both fields empty, the invoice-number alert shows. Once a number is typed, the
        // amount alert shows instead.
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals(form.getString(R.string.alert_lbl_point_no), ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.txt_no).performClick();
        Flow.keys(form, "9");
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals(form.getString(R.string.alert_lbl_point_amount), ShadowToast.getTextOfLatestToast());
        // Neither failed submit starts an activity or finishes the form.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(!form.isFinishing());
    }

    @Test
    public void qrScreenOpensRecordsDetailAndGoesBackToRecords() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A002", "2222");
        // Only the QR screen's intent is kept. Each block below builds a fresh QrcodeActivity from
        // it, because every button tested leaves the screen it was tapped on.
        Intent qrIntent = rebate(main, "5120", "88").getIntent();

        QrcodeActivity qr = Robolectric.buildActivity(QrcodeActivity.class, qrIntent).setup().get();
        qr.findViewById(R.id.btn_record).performClick();
        ListView list = Flow.next(qr, RedeemRecordActivity.class).findViewById(R.id.listview);
        // The list loads asynchronously, so this waits until the adapter exists and holds the one
        // rebate made above.
        Ui.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        qr = Robolectric.buildActivity(QrcodeActivity.class, qrIntent).setup().get();
        qr.findViewById(R.id.btn_detail).performClick();
        RedeemRecordDetailActivity detail = Flow.next(qr, RedeemRecordDetailActivity.class);
        assertEquals("5120", text(detail, R.id.txt_no));
        assertTrue(qr.isFinishing());

        qr = Robolectric.buildActivity(QrcodeActivity.class, qrIntent).setup().get();
        // Back from the QR screen opens the record list rather than the form and finishes the QR
        // screen.
        qr.onBackPressed();
        Flow.next(qr, RedeemRecordActivity.class);
        assertTrue(qr.isFinishing());
    }

    @Test
    public void recordListShowsRecordsOpensQrAndDeletesAfterAsking() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A002", "2222");
        Record first = record(rebate(main, "1001001", "120"));
        rebate(main, "1001002", "75");

        RedeemRecordActivity records = open(main, "rebate_records", RedeemRecordActivity.class);
        // Rows come newest first: 1001002 is row 0 and the earlier 1001001 is row 1.
        ListView list = rows(records, 2);
        assertEquals("1001002", rowText(list, 0, R.id.txt_no));
        assertEquals("75", rowText(list, 0, R.id.txt_amount));
        assertEquals("1001001", rowText(list, 1, R.id.txt_no));
        assertEquals("120", rowText(list, 1, R.id.txt_amount));

        // Row 1's QR button must reopen the older record, which is matched by its code.
        row(list, 1).findViewById(R.id.btn_qrcode).performClick();
        assertEquals(first.code, record(Flow.next(records, QrcodeActivity.class)).code);
        assertTrue(records.isFinishing());

        // The list finished when it opened the QR screen, so it is reopened from the menu; both
        // records are still there.
        records = open(main, "rebate_records", RedeemRecordActivity.class);
        list = rows(records, 2);
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        // Cancel closes the question without deleting anything, so the same row 0 is deleted again
        // and confirmed this time.
        confirm(records, R.id.btn_cancel);
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        confirm(records, R.id.btn_confirm);
        // list was reassigned above and so is not effectively final; this copy lets the lambda
        // capture it.
        ListView shown = list;
        Ui.waitFor(() -> shown.getAdapter().getCount() == 1);
        assertEquals(records.getString(R.string.alert_lbl_success), ShadowToast.getTextOfLatestToast());
        // Deleting row 0 removed the newer 1001002, leaving only 1001001.
        assertEquals("1001001", rowText(list, 0, R.id.txt_no));
    }

    @Test
    public void recordDetailShowsRecordOpensQrAndDeletes() throws Exception {
        MainActivity main = Flow.loginToMenu("1001", "A001", "1111");
        // A second rebate ensures the list still has 7001 to show after 7002 is deleted.
        rebate(main, "7001", "30");
        QrcodeActivity qr = rebate(main, "7002", "45");
        Record r = record(qr);
        qr.findViewById(R.id.btn_detail).performClick();
        RedeemRecordDetailActivity detail = Flow.next(qr, RedeemRecordDetailActivity.class);
        assertEquals("7002", text(detail, R.id.txt_no));
        assertEquals("45", text(detail, R.id.txt_amount));

        // The detail's QR button reopens the same record's QR screen and finishes the detail.
        detail.findViewById(R.id.btn_qrcode).performClick();
        qr = Flow.next(detail, QrcodeActivity.class);
        assertEquals(r.code, record(qr).code);
        assertTrue(detail.isFinishing());

        qr.findViewById(R.id.btn_detail).performClick();
        detail = Flow.next(qr, RedeemRecordDetailActivity.class);
        detail.findViewById(R.id.btn_delete).performClick();
        confirm(detail, R.id.btn_confirm);
        // Deleting from the detail opens the record list with the one remaining record.
        ListView list = rows(Flow.next(detail, RedeemRecordActivity.class), 1);
        assertTrue(detail.isFinishing());
        assertEquals("7001", rowText(list, 0, R.id.txt_no));
    }

    // ---- helpers

    /** Taps the menu entry with this key and opens its screen. */
    private static <T extends Activity> T open(MainActivity main, String key, Class<T> screen) {
        Flow.tapMenu(main, key);
        return Flow.next(main, screen);
    }

    /** Makes a rebate on the Rebate screen as a clerk does; returns the QR screen it opens. */
    private static QrcodeActivity rebate(MainActivity main, String no, String amount) {
        RedeemActivity form = open(main, "rebate", RedeemActivity.class);
        form.findViewById(R.id.txt_no).performClick();
        Flow.keys(form, no);
        form.findViewById(R.id.txt_amount).performClick();
        Flow.keys(form, amount);
        form.findViewById(R.id.btn_ok).performClick();
        return Flow.next(form, QrcodeActivity.class);
    }

    /**
     * Returns the Record the screen was started with, or null if its intent carries no such extra.
     */
    private static Record record(Activity screen) {
        return (Record) screen.getIntent().getSerializableExtra(Constants.POST_redeem_record);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Blocks until the list's adapter exists and holds exactly count rows, then returns the list.
     */
    private static ListView rows(Activity records, int count) {
        ListView list = records.findViewById(R.id.listview);
        Ui.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Under Robolectric the list has no child views until populateItems lays them out. pos is a
     * child index, so it matches the adapter position only while every row is laid out.
     */
    private static View row(ListView list, int pos) {
        shadowOf(list).populateItems();
        return list.getChildAt(pos);
    }

    private static String rowText(ListView list, int pos, int id) {
        return ((TextView) row(list, pos).findViewById(id)).getText().toString();
    }

    /** The delete question is up; taps one of its buttons. */
    private static void confirm(Activity screen, int button) {
        // Checks that the latest dialog is the delete question, taps the chosen button, and
        // requires the dialog to close for either button.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(screen.getString(R.string.lbl_point_delete), ((TextView) ask.findViewById(R.id.lbl_desc)).getText().toString());
        ask.findViewById(button).performClick();
        assertTrue(!ask.isShowing());
    }
}
