/*
 * Fills the electricity screen's customer id from three sources in turn: the history of a bill
 * just paid, a phone contact from a test content provider, and a QR result pushed into the
 * scanner's callback. Each source is reached through the same import button. After each, the field
 * must hold that source's id, which differs from the one before.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.ScanQRSSNActivity;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The PLN customer id filled from the history of paid bills, from a contact, and from a scanned QR code. */
@RunWith(RobolectricTestRunner.class)
public class CustomerIdImportTest {

    /** The host's contacts: one person with one phone number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        /**
         * Returns one row only when the first selection argument is "7", the id appended to the
         * picked URI below. Any other query gets an empty cursor with the same three columns, and
         * args must hold at least one element.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            if ("7".equals(args[0])) c.addRow(new Object[]{7, "+62 812-3456-7890", "Pak Budi"});
            return c;
        }

        /**
         * Writes and type lookups are unsupported and answer null or zero.
         */
        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void fillsTheCustomerIdFromHistoryContactsAndQr() throws Exception {
        PLNActivity pln = UbpHost.open("PLN", PLNActivity.class);
        UbpHost.closeGuide(pln);
        UbpHost.tap(pln, R.id.input_product_code);
        UbpHost.tapText(pln, "PLN Pascabayar");
        UbpHost.type(pln, R.id.input_idpel, "538877665544");
        // Paying records a history entry, and the field is expected to be empty afterwards, so the
        // value it gets next must come from the history.
        UbpHost.inquireAndPay(pln);
        List<Accounts.Trx> log = UbpHost.history();
        // The name stored on the newest history record is the text tapped in the history list.
        String name = String.valueOf(log.get(log.size() - 1).extra.get("name"));
        SerialEditText idpel = pln.findViewById(R.id.input_idpel);
        assertEquals("", idpel.getValue());

        UbpHost.tap(pln, R.id.transaction_import_idpel);
        UbpHost.tapText(pln, "Riwayat");
        UbpHost.tapText(pln, name);
        assertEquals("538877665544", idpel.getValue());

        // Registers the provider under the contacts authority so the screen's lookup of the picked
        // URI reaches it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        UbpHost.tap(pln, R.id.transaction_import_idpel);
        UbpHost.tapText(pln, "Kontak");
        Intent pick = shadowOf(pln).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick is answered by hand with a URI ending in 7. The provider's "+62 812-3456-7890"
        // must arrive as 081234567890: +62 becomes a leading 0, and the spaces and dashes are
        // dropped.
        shadowOf(pln).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        UbpHost.idle();
        assertEquals("081234567890", idpel.getValue());

        UbpHost.tap(pln, R.id.transaction_import_idpel);
        UbpHost.tapText(pln, "Scan QR Code");
        ScanQRSSNActivity scan = UbpHost.follow(pln, ScanQRSSNActivity.class);
        BarcodeView camera = ((DecoratedBarcodeView) scan.findViewById(R.id.qr_barcode_scanner)).getBarcodeView();
        // The scanner's private callback field is read by reflection and given a QR result in
        // place of a camera decode. The scan screen's result is then handed back to the form by
        // hand.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(camera)).barcodeResult(
                new BarcodeResult(new Result("547700112233", null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(pln).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        UbpHost.idle();
        assertEquals("547700112233", idpel.getValue());
    }
}
