/*
 * Walks the SMS transaction format screen. Picking a category and then a group shows the format,
 * the group's product table and its SMS centre number. Tapping the format and choosing the
 * Telkomsel option starts an SMS intent to that centre, with the format as its body. Two backs
 * return to the list showing "PLN PRABAYAR", whose print is carried out by BBDownloadManager. The
 * first request the Information log recorded after login must be that print call.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.service.BBDownloadManager;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.RobolectricTestRunner;

import standin.Information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS formats from products/infotext by category and group, sent to a centre by SMS, and printed. */
@RunWith(RobolectricTestRunner.class)
public class TextTrxTest {

    @Test
    public void formatsToSmsCentre() {
        Information info = Information.of(AppHost.server());
        // The log size before login is the index of this test's first logged request.
        int before = info.served().size();
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        InfoHost.sideMenu(home, "Bantuan", "Format SMS Transaksi");
        TextTrxActivity txt = AppHost.follow(TextTrxActivity.class);
        RecyclerView rows = (RecyclerView) txt.findViewById(R.id.act_txt_recycler);
        InfoHost.tapRow(rows, "PULSA");
        InfoHost.tapRow(rows, "TELKOMSEL");
        AppHost.waitForText(rows, "KODE.NOMORHP.PIN");
        String table = AppHost.visibleText(txt.findViewById(R.id.txt_list_product_table));
        // The product table lists code then name, one per line, so "S10" is directly followed by
        // "Simpati 10.000".
        assertTrue(table, table.contains("S10\nSimpati 10.000\n"));
        assertEquals("081200001111", ((TextView) txt.findViewById(R.id.act_txt_telkomsel)).getText().toString());

        InfoHost.tapRow(rows, "KODE.NOMORHP.PIN");
        // Earlier activity starts are cleared so that the next one read is the SMS intent.
        shadowOf((Application) RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        InfoHost.tapOption(txt, "Telkomsel");
        Intent sms = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The SMS goes to the same number the screen shows for Telkomsel, and the tapped format is
        // its sms_body.
        assertEquals("sms:081200001111", sms.getDataString());
        assertEquals("KODE.NOMORHP.PIN", sms.getStringExtra("sms_body"));

        txt.onBackPressed();
        // The second back leaves the group as well, and the list then shows "PLN PRABAYAR".
        txt.onBackPressed();
        AppHost.waitForText(rows, "PLN PRABAYAR");
        AppHost.tap(txt, R.id.btn_print);
        AppHost.runServices(BBDownloadManager.class);
        assertTrue(InfoHost.downloaded("-InfoTransaksiTeks.pdf").startsWith("Format SMS Transaksi untuk BB0001"));
        // The print call is logged with its method, its title and the agent id.
        assertEquals("method:info_list_produk Format SMS Transaksi untuk BB0001", info.served().get(before));
    }
}
