/*
 * Opens the contact screen from the side menu after login and checks the phone and support lines
 * it shows. Tapping the mobile row must put that number on the clipboard. The export button must
 * announce a vCard download, run the download service once and write a vCard holding the mobile
 * number. The first new entry in the server's served log must be the vCard request.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.content.ClipboardManager;
import android.content.Context;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.service.BBDownloadManager;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The contact center from the config, a row copied, and the contacts exported as a vCard. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void contactsAndVcard() {
        Information info = Information.of(AppHost.server());
        // Taken before any app activity, this size makes get(before) below the first entry served
        // during this test, whatever earlier tests left in the log.
        int before = info.served().size();
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        InfoHost.sideMenu(home, "Tentang BebasBayar", "Hubungi Kami");
        AboutActivity about = AppHost.follow(AboutActivity.class);
        String shown = AppHost.visibleText(about.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains("Telepon: 021-50000001") && shown.contains("Email Support: bantuan@contoh.co.id"));

        AppHost.tap(about, R.id.bebasbayar_call_mobile);
        ClipboardManager clip = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("081200009000", clip.getPrimaryClip().getItemAt(0).getText().toString());

        AppHost.tap(about, R.id.btn_export);
        // The file name carries digits that vary, so the toast is matched by pattern rather than
        // compared whole.
        assertTrue(InfoHost.toast(), InfoHost.toast().matches("Mengunduh BebasBayar-\\d+\\.vcf"));
        assertEquals(1, AppHost.runServices(BBDownloadManager.class));
        String vcf = InfoHost.downloaded(".vcf");
        // The file is found by its .vcf suffix in the public Downloads folder, and only once it is
        // non-empty.
        assertTrue(vcf, vcf.startsWith("BEGIN:VCARD") && vcf.contains("TEL;TYPE=CELL:081200009000"));
        assertEquals("method:contact_vcf BEGIN:VCARD", info.served().get(before));
    }
}
