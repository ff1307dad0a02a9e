package com.bm.sc.bebasbayar.ui.activity.cash;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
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
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ReturnListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.Req;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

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

    @Test
    public void leavingTheLogEndsItsSubscription() throws Exception {
        CashHost.requireBroker();
        // The log subscribes to this agent's notices as its view is made.
        leave(openMine(CashHost.wallet()));
        // The broker drops the queue of a closed connection at once; this waits a little for it.
        Thread.sleep(1000);
        assertFalse("a notice to BB0001 still has a subscriber", noticeTaken("BB0001"));
    }

    @Test
    public void leavingTheLogStopsTheSenderLookup() throws Exception {
        CashHost.requireBroker();
        SpeedcashActivity wallet = CashHost.wallet();
        CashHost.transferAs("BB0002", "654321", "BB0001", 30000);
        StandInServer.Handler lookup = AppHost.server().route("api/merchants/checkid");
        AppHost.server().route("api/merchants/checkid", new StandInServer.Handler() {
            @Override
            public Object handle(Req r) {
                return Req.api("05", "Layanan sedang gangguan");
            }
        });
        try {
            final int before = lookups();
            ActivityController<MyQrCodeActivity> mine = openMine(wallet);
            CashHost.waitFor(mine.get(), "the sender lookup", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return lookups() > before;
                }
            });
            // Lets the failed answers come back (the clock stands still), so their retries are due in 10 s.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            leave(mine);
            int left = lookups();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals(left, lookups());
        } finally {
            AppHost.server().route("api/merchants/checkid", lookup);
        }
    }

    private static int lookups() {
        return Collections.frequency(AppHost.server().seen(), "api/merchants/checkid");
    }

    /** Taps "QR CODE SAYA" on the wallet hub and starts the screen it asks for, keeping its controller. */
    private static ActivityController<MyQrCodeActivity> openMine(SpeedcashActivity wallet) {
        CashHost.tapText(wallet, "QR CODE SAYA");
        Intent next;
        do {
            next = shadowOf(wallet).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(MyQrCodeActivity.class.getName()));
        return Robolectric.buildActivity(MyQrCodeActivity.class, next).setup();
    }

    /** Back until the screen finishes, then Android ends it. */
    private static void leave(ActivityController<MyQrCodeActivity> screen) {
        while (!screen.get().isFinishing()) screen.get().onBackPressed();
        screen.pause().stop().destroy();
    }

    /** Whether the broker hands a notice to this agent's id to any queue (it returns an unroutable mandatory one). */
    private static boolean noticeTaken(String agent) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(Req.text(((Map<?, ?>) AppHost.server().config().get("prop:conf:url")).get("rabbitmq")));
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            final boolean[] returned = new boolean[1];
            channel.addReturnListener(new ReturnListener() {
                @Override
                public void handleReturn(int code, String text, String exchange, String key, AMQP.BasicProperties p, byte[] body) {
                    returned[0] = true;
                }
            });
            channel.confirmSelect();
            channel.basicPublish("exchange-qrcode-services-notif", agent, true, new AMQP.BasicProperties(), "{}".getBytes("UTF-8"));
            channel.waitForConfirmsOrDie(5000);
            return !returned[0];
        }
    }
}
