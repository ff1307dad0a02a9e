package com.bm.sc.bebasbayar.ui.activity.cash;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.account.MyQrCodeActivity;
import com.bm.sc.util.format.RSA;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** My QR code made by the QR service, and the incoming transfers: today's list and one arriving over RabbitMQ. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyQrCodeTest {

    @Test
    public void qrCodeShownAndIncomingTransferListed() throws Exception {
        CashHost.requireBroker();
        SpeedcashActivity wallet = CashHost.wallet();
        long balance = CashHost.account("BB0001").balance;
        CashHost.transferAs("BB0002", "654321", "BB0001", 30000);
        CashHost.tapText(wallet, "QR CODE SAYA");
        final MyQrCodeActivity mine = AppHost.follow(MyQrCodeActivity.class);
        CashHost.waitFor(mine, "the QR code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView qr = mine.findViewById(R.id.qr_code_img);
                return qr.isShown() && qr.getDrawable() != null;
            }
        });
        // What a scanner reads from the picture: this agent's transfer code, encrypted as the app's scanners expect.
        Bitmap picture = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.qr_code_img)).getDrawable()).getBitmap();
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        assertEquals("BB:QR:TRANSFER:BB0001", new RSA(mine).decrypt(code));

        ((ViewPager) mine.findViewById(R.id.vertical_view_pager)).setCurrentItem(1);
        CashHost.waitText(mine, "Rp 30.000");
        // Agent BB0002 pays this agent again while the log is open: the notice adds a row on top.
        CashHost.transferAs("BB0002", "654321", "BB0001", 45000);
        CashHost.waitText(mine, "Rp 45.000");
        CashHost.waitText(mine, "Agen OTP (BB0002)");
        assertEquals(balance + 75000, CashHost.account("BB0001").balance);
    }
}
