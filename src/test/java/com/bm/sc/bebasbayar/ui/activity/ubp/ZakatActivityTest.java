/*
 * Pays a zakat opened from the Lainnya menu, filling in the donor, region and amount and checking
 * the confirm screen before paying. A second test leaves the app just after opening and checks
 * that the provider list still appears after coming back.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.os.Looper;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** A zakat from the side grid ("Lainnya"): provider, product, donor, province and city, amount, inquiry, pay. */
@RunWith(RobolectricTestRunner.class)
public class ZakatActivityTest {

    @Test
    public void paysAZakat() {
        ZakatActivity screen = UbpHost.open("Zakat", ZakatActivity.class);
        long before = UbpHost.balance();

        UbpHost.tapText(screen, "Rumah Zakat");
        UbpHost.tapText(screen, "Zakat");
        UbpHost.type(screen, R.id.input_name, "Hendra Wijaya");
        UbpHost.type(screen, R.id.input_notelp, "081234500000");
        UbpHost.type(screen, R.id.input_alamat, "Jl. Kenanga 5");
        UbpHost.tap(screen, R.id.input_propinsi);
        UbpHost.tapText(screen, "DKI Jakarta");
        UbpHost.tap(screen, R.id.input_kota);
        UbpHost.tapText(screen, "Kota Jakarta Selatan");
        UbpHost.type(screen, R.id.input_nominal, "150000");

        // The confirm screen shows the name in upper case and joins address, city and province
        // into one line.
        String receipt = UbpHost.inquireAndPay(screen, "HENDRA WIJAYA", "Jl. Kenanga 5, Kota Jakarta Selatan, DKI Jakarta",
                "Jumlah Donasi\nRp150.000");
        // RZZ and the phone number are what the server logs as product and customer.
        UbpHost.paid(before, receipt, "RZZ", "081234500000");
    }

    /** The user leaves the app right after opening the screen; the provider list shows once back. */
    @Test
    public void leavingAtOnceThenComingBackShowsTheProviders() {
        ZakatActivity screen = UbpHost.open("Zakat", ZakatActivity.class);
        AppHost.leaveApp();
        // A second of main-looper time passes while the app is away, so pending posted work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.bringBack(screen);
        UbpHost.tapText(screen, "Rumah Zakat");
        UbpHost.tapText(screen, "Zakat");
    }
}
