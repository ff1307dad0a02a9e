package com.bm.sc.bebasbayar.ui.activity.account;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.Accounts;
import standin.Area4Account;

import static org.junit.Assert.assertEquals;

/** Affiliate tools (J19): the agent's links in Media Promosi, and friends from the contacts invited. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AffiliateTest {

    /** The phone's contacts (the host's part): two friends. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                c.addRow(new Object[]{"1".equals(args[0]) ? "+62 812-3456-0001" : "0812 3456 0002"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            c.addRow(new Object[]{"1", "Andi Teman", 1});
            c.addRow(new Object[]{"2", "Citra Teman", 1});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void affiliateLinksAndInviteFromContacts() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        AccountHost.sideMenu(AppHost.login("BB0001", "123456"), "Setting Akun Saya", "Media Promosi");
        MediaPromosiActivity promo = AppHost.follow(MediaPromosiActivity.class);
        String code = Accounts.affiliateCode(AppHost.server().accounts.find("BB0001"));
        AccountHost.waitText(promo, AppHost.server().url() + "/web/?b=" + code);
        AccountHost.waitText(promo, AppHost.server().url() + "/web/play-store/?b=" + code);

        AccountHost.sideMenu(promo, "Setting Akun Saya", "Detail Akun");
        DetailActivity detail = AppHost.follow(DetailActivity.class);
        AccountHost.tap(detail, R.id.affiliate_link);
        View invite = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("komunitas")).getDialog()
                .getWindow().getDecorView();
        AccountHost.tapText(invite, "Ajak Teman dari Kontak");
        AccountHost.tapInDialog("Citra Teman");
        View contacts = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("1 Teman terpilih", ((TextView) contacts.findViewById(R.id.selected_label)).getText().toString());
        contacts.findViewById(R.id.btn_share).performClick();
        AccountHost.confirm("Sukses mengirimkan undangan ke teman terpilih");
        assertEquals(Arrays.asList("081234560002"), Area4Account.invited(AppHost.server(), "BB0001"));
    }
}
