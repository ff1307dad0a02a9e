package com.bm.sc.bebasbayar.ui.activity.cash;

import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.util.format.RSA;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Pay by QR: an agent's QR and then a merchant's bill scanned from the wallet hub, checked and paid over RabbitMQ. */
@RunWith(RobolectricTestRunner.class)
public class QrPayTest {

    @Test
    public void merchantQrScannedAndPaid() throws Exception {
        CashHost.requireBroker();
        SpeedcashActivity wallet = CashHost.wallet();
        long from = CashHost.account("BB0001").balance, to = CashHost.account("BB0002").balance;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        CashHost.tapText(wallet, "SCAN QR");
        InvoiceActivity scanner = AppHost.follow(InvoiceActivity.class);
        // The sticker of agent BB0002: its id, encrypted with the key pair of the app's resources.
        String sticker = new RSA(scanner).encrypt("BB:QR:TRANSFER:BB0002");
        CashHost.scan((DecoratedBarcodeView) scanner.findViewById(R.id.qr_barcode_scanner), sticker);

        QRPayActivity pay = AppHost.follow(QRPayActivity.class);
        CashHost.waitText(pay, "Bayar Toko Agen OTP");
        ((EditText) pay.findViewById(R.id.scti_input)).setText("25000");
        AppHost.tap(pay, R.id.btn_pay);
        CashHost.waitText(pay, "Transfer ke Toko Agen OTP berhasil.");
        CashHost.waitText(pay, CashHost.rp(from - 25000));

        // Back to the scanner: a bill of the same merchant (a sale with its amount fixed) is paid next.
        pay.finish();
        CashHost.result(scanner, pay);
        CashHost.scan((DecoratedBarcodeView) scanner.findViewById(R.id.qr_barcode_scanner), new RSA(scanner).encrypt("BB:QR:BUY:INV-0001"));
        QRPayActivity bill = AppHost.follow(QRPayActivity.class);
        CashHost.waitText(bill, "Kopi susu 2 gelas, roti bakar 1");
        AppHost.tap(bill, R.id.btn_pay);
        CashHost.waitText(bill, "Pembayaran ke Toko Agen OTP berhasil.");
        CashHost.waitText(bill, CashHost.rp(from - 60000));
        assertEquals(from - 60000, CashHost.account("BB0001").balance);
        assertEquals(to + 60000, CashHost.account("BB0002").balance);
        assertEquals("1", AppHost.server().accounts.qrSales.get("INV-0001").get("status"));
    }
}
