/*
 * Exercises the community features reached from the side menu, the dashboard and a push message:
 * affiliate links and contact invites, visitor bonus points, reward-point redemption and its help
 * page, testimony and the registration survey. Contacts replaces the phone's contacts provider
 * with two fixed entries, and tests that read contacts register it first under the contacts
 * authority. Each test drives the screens and then checks the server's records through AccountMenu
 * or the text shown. The tall-screen qualifier lets lists lay out more rows at once, which lookups
 * by child index and by text rely on.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.service.BBFirebaseListenerService;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.fragment.cash.InvoiceHelpFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.Accounts;
import standin.AccountMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Affiliate tools, visitor bonus points, reward points, testimony and the registration survey. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CommunityTest {

    /** The phone's contacts (the host's part): two friends with a number each. */
    public static class Contacts extends ContentProvider {
        /**
         * Reports the provider as ready. The write and type methods return null or 0 and change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Phone-number queries are matched by URI prefix, so a URI with an appended id also
            // matches. They return one number chosen by the first selection argument: "1" gives
            // the +62 form with dashes, and anything else gives the 0-prefixed form with spaces.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                c.addRow(new Object[]{"1".equals(args[0]) ? "+62 812-3456-0001" : "0812 3456 0002"});
                return c;
            }
            // Any other URI lists both contacts, ids 1 and 2, each marked as having a phone
            // number, whatever the projection or selection.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            c.addRow(new Object[]{"1", "Andi Teman", 1});
            c.addRow(new Object[]{"2", "Citra Teman", 1});
            return c;
        }
    }

    @Test
    public void affiliateLinksAndInviteFromContacts() {
        // The provider must be registered before the app queries contacts in the invite dialog.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        AppHost.sideMenu(AppHost.login("BB0001", "123456"), "Setting Akun Saya", "Media Promosi");
        MediaPromosiActivity promo = AppHost.follow(MediaPromosiActivity.class);
        // Both promo links carry the agent's affiliate code as the b parameter: one to the landing
        // page and one to its play-store path.
        String code = Accounts.affiliateCode(AppHost.server().accounts.find("BB0001"));
        AccountHost.waitText(promo, AppHost.server().url() + "/web/?b=" + code);
        AccountHost.waitText(promo, AppHost.server().url() + "/web/play-store/?b=" + code);

        View contacts = pickCitraToInvite(promo);
        // The picker must count exactly one chosen friend.
        assertEquals("1 Teman terpilih", ((TextView) contacts.findViewById(R.id.selected_label)).getText().toString());
        contacts.findViewById(R.id.btn_share).performClick();
        AccountHost.confirm("Sukses mengirimkan undangan ke teman terpilih");
        // The second contact's number 0812 3456 0002 must reach the server with its spaces
        // removed, as 081234560002.
        assertEquals(Arrays.asList("081234560002"), AccountMenu.invited(AppHost.server(), "BB0001"));
    }

    /** A friend chosen before a search hides the row is still invited. */
    @Test
    public void inviteReachesAFriendTheSearchHides() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Accounts.Account agent = AccountHost.newAgent("Agen Undang", "BB0001");
        View contacts = pickCitraToInvite(AppHost.login(agent.id, agent.pin));
        ((EditText) contacts.findViewById(R.id.fren_search)).setText("Andi");
        // Lets the search filter settle, so the chosen row is hidden before sharing.
        AccountHost.idle();
        contacts.findViewById(R.id.btn_share).performClick();
        AccountHost.confirm("Sukses mengirimkan undangan ke teman terpilih");
        // Only the friend chosen before the search is invited, not the one the search leaves
        // shown.
        assertEquals(Arrays.asList("081234560002"), AccountMenu.invited(AppHost.server(), agent.id));
    }

    @Test
    public void visitorBonusPointsListTheVisitsToTheAgentsLink() throws Exception {
        Accounts.Account agent = AccountHost.newAgent("Agen Bonus", "BB0001");
        HomeActivitySC home = AppHost.login(agent.id, agent.pin);
        // Two visitors come to the agent's referral page (the exit-share link) from a forum.
        String link = String.format(new ConfigSession(home).retrieveMap("prop:conf:exitshare", "url"), agent.id);
        // Two visits with a forum referrer, each of which must answer 200.
        for (int i = 0; i < 2; i++) {
            HttpURLConnection visit = (HttpURLConnection) new URL(link).openConnection();
            visit.setRequestProperty("Referer", "https://forum.contoh.example/agen");
            assertEquals(200, visit.getResponseCode());
        }
        // Two more come with no referrer, one to each of Media Promosi's links.
        String landing = new ConfigSession(home).retrieveMap("prop:conf:url", "landing"), code = "?b=" + Accounts.affiliateCode(agent);
        // One visit to each promo link, both built from the configured landing URL and the b code.
        for (String promo : new String[]{landing + code, landing + "play-store/" + code}) {
            assertEquals(200, ((HttpURLConnection) new URL(promo).openConnection()).getResponseCode());
        }
        AppHost.sideMenu(home, "Setting Akun Saya", "Bonus Poin Afiliasi");
        BonusPoinActivity bonus = AppHost.follow(BonusPoinActivity.class);
        // The default range (a month up to today) lists today's row; the totals count every visit.
        Calendar today = Calendar.getInstance();
        // The row text joins the day of month, the short month name in the default locale, the
        // visitor count and the points with newlines. Four visits give 40 points, ten each.
        AccountHost.waitText(bonus, today.get(Calendar.DAY_OF_MONTH) + "\n" + today.getDisplayName(Calendar.MONTH,
                Calendar.SHORT, Locale.getDefault()) + "\nPengunjung: 4\nPoin: 40\nDetail\n");
        AccountHost.waitText(bonus, "Total pengunjung\n4\nTotal poin\n40\n");
        // Detail on the row opens the visitor breakdown.
        AccountHost.tapText(bonus.findViewById(R.id.poin_recycler_container), "Detail");
        BonusPoinVisitorActivity visitors = AppHost.follow(BonusPoinVisitorActivity.class);
        // Visits are grouped by referrer and path. The two forum visits land on the registration
        // path with the agent as ref and are shown once, with a count of 2.
        AccountHost.waitText(visitors, "https://forum.contoh.example/agen\n/web/daftar?ref=" + agent.id + "\n2 pengunjung\n");
        // Visits without a referrer show a dash and are counted per promo path, one each.
        AccountHost.waitText(visitors, "-\n/web/" + code + "\n1 pengunjung\n-\n/web/play-store/" + code + "\n1 pengunjung\n");
    }

    private RewardPointActivity open(Accounts.Account agent) {
        // Reaches the reward screen through the dashboard's Lainnya item and then Poin Reward, not
        // through the side menu.
        HomeActivitySC home = AppHost.login(agent.id, agent.pin);
        AccountHost.tapText(home.findViewById(R.id.dashboard_container), "Lainnya");
        AccountHost.tapText(home.getWindow().getDecorView(), "Poin Reward");
        return AppHost.follow(RewardPointActivity.class);
    }

    @Test
    public void redeemVoucherWithPoints() {
        Accounts.Account agent = AccountHost.newAgent("Agen Poin", "BB0001");
        // 1500 points are set directly on the server record: enough for the 1000-point voucher,
        // leaving 500.
        agent.points = 1500;
        RewardPointActivity reward = open(agent);
        // The first voucher's price label, shown with a dot as the thousands separator.
        AccountHost.waitText(reward, "1.000 Poin");
        final TextView label = reward.findViewById(R.id.vcr_poin_label);
        // 1500 is shown as 1.500, so the label is matched by its start.
        AppHost.waitFor("the points", () -> label.getText().toString().startsWith("1.5"));

        ((RecyclerView) reward.findViewById(R.id.rv_reward)).getChildAt(0).performClick();
        DetailVoucherActivity detail = AppHost.follow(DetailVoucherActivity.class);
        AccountHost.waitText(detail, "Voucher Saldo Rp 10.000");
        AccountHost.tap(detail, R.id.dv_redeem);
        // The confirmation names the price and the voucher, and a second dialog then reports
        // success.
        AccountHost.confirm("Tukar 1000 poin dengan voucher Voucher Saldo Rp 10.000?");
        AccountHost.confirm("Berhasil redeem voucher");
        AccountHost.result(reward, detail);

        // After the result goes back, the reward screen's label must show 1500 minus 1000, that is
        // 500.
        AppHost.waitFor("the points after", () -> label.getText().toString().equals("500 Poin"));
        assertEquals(500, agent.points);
        // The first voucher code on the server must appear in the dialog opened by the my-voucher
        // link.
        String code = AccountMenu.voucherCodes(AppHost.server(), agent.id).get(0);
        AccountHost.tap(reward, R.id.vm_my_voucher_more);
        assertTrue(AccountHost.dialogText(code).contains(code));
    }

    @Test
    public void helpShowsTheRewardGuide() {
        RewardPointActivity reward = open(AccountHost.newAgent("Agen Bantuan", "BB0001"));
        Toolbar bar = reward.findViewById(R.id.toolbar);
        // The help item is looked for only once the toolbar menu has it, since the menu can be
        // built after the screen opens.
        AppHost.waitFor("the help in the menu", () -> bar.getMenu().findItem(R.id.menu_item_help) != null);
        bar.getMenu().performIdentifierAction(R.id.menu_item_help, 0);
        AccountHost.idle();
        // The guide is a dialog fragment found by its title tag, with a WebView inside its dialog.
        InvoiceHelpFragment help = (InvoiceHelpFragment) reward.getSupportFragmentManager().findFragmentByTag("Cara pakai Poin BebasBayar");
        WebView web = AccountHost.find(help.getDialog().getWindow().getDecorView(), WebView.class);
        // The WebView must have loaded a page bundled in the app's assets.
        assertEquals("file:///android_asset/html/panduan_reward_point.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sendTestimony() {
        AppHost.sideMenu(AppHost.login("BB0001", "123456"), "Tentang BebasBayar", "Testimoni");
        TestimoniActivity testimony = AppHost.follow(TestimoniActivity.class);
        ((EditText) testimony.findViewById(R.id.ft_testimony)).setText("Aplikasinya cepat dan mudah dipakai.");
        AccountHost.tap(testimony, R.id.btn_submit);
        AccountHost.confirm("Testimoni Anda telah terkirim, terima kasih");
        // Sending must clear the field.
        assertEquals("", ((EditText) testimony.findViewById(R.id.ft_testimony)).getText().toString());

        // false selects the testimony list; the survey test passes true for survey replies.
        List<Map<String, Object>> got = AccountMenu.received(AppHost.server(), false);
        Map<String, Object> last = got.get(got.size() - 1);
        assertEquals("Aplikasinya cepat dan mudah dipakai.", last.get("content"));
        // The merchant info is the owner name, province and city joined by semicolons.
        assertEquals("Demo Agen;DKI Jakarta;Kota Jakarta Selatan", last.get("merchantInfo"));
    }

    @Test
    public void registrationSurveyFromPush() {
        // Contacts must be registered because the survey's phone field is filled from a picked
        // contact.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        AppHost.login("BB0001", "123456");
        // The push data asks for the registration survey display, and mid 77 is also the
        // notification id read below.
        Map<String, String> data = new HashMap<>();
        data.put("display", "srv_reg");
        data.put("title", "Survei");
        data.put("message", "Darimana Anda mengetahui kami?");
        data.put("mid", "77");
        // The listener service is created directly and handed the message, as a push delivery
        // would do.
        Robolectric.setupService(BBFirebaseListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("app@gcm").setData(data).build());
        AccountHost.idle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's pending intent gives back the intent it wraps, which is then launched
        // as if the user had tapped it.
        Intent tapped = shadowOf(shadowOf(nm).getNotification(77).contentIntent).getSavedIntent();
        SurveyRegisterActivity survey = AppHost.launch(SurveyRegisterActivity.class, tapped);

        // The third option is the one the server later records as from friend.
        AccountHost.tap(survey, R.id.option3);
        AccountHost.tap(survey, R.id.phone_ic);
        Intent pick = AccountHost.startedForResult(survey, Intent.ACTION_PICK);
        // The picked URI ends in id 1, so the provider returns the +62 form of the first number.
        shadowOf(survey).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        // The field must keep only the national digits: +62 and the separators are dropped, giving
        // 81234560001.
        assertEquals("81234560001", ((EditText) survey.findViewById(R.id.phone_number)).getText().toString());
        AccountHost.tap(survey, R.id.btn_confirm);
        AccountHost.waitText(survey, "Response Anda telah kami terima");

        // true reads the survey replies. The wait ends once any reply has arrived, and then the
        // last one is checked.
        AppHost.waitFor("the survey at the server", () -> !AccountMenu.received(AppHost.server(), true).isEmpty());
        List<Map<String, Object>> got = AccountMenu.received(AppHost.server(), true);
        Map<String, Object> last = got.get(got.size() - 1);
        assertEquals("friend", last.get("from"));
        assertEquals("81234560001", last.get("data"));
        assertEquals("BB0001", last.get("id_outlet"));
        // Done closes the survey, and the home screen must be the next activity.
        AccountHost.tap(survey, R.id.btn_done);
        AppHost.follow(HomeActivitySC.class);
    }

    /** From the side menu's account details, the invite dialog's contact picker with "Citra Teman" chosen. */
    private static View pickCitraToInvite(BaseActivity from) {
        // Opens Detail Akun from the given activity's side menu, then taps the affiliate link.
        AppHost.sideMenu(from, "Setting Akun Saya", "Detail Akun");
        DetailActivity detail = AppHost.follow(DetailActivity.class);
        AccountHost.tap(detail, R.id.affiliate_link);
        // The invite dialog belongs to the fragment tagged komunitas, so its text is tapped under
        // that dialog's decor view.
        View invite = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("komunitas")).getDialog()
                .getWindow().getDecorView();
        AccountHost.tapText(invite, "Ajak Teman dari Kontak");
        // Chooses the second contact in the picker dialog.
        AccountHost.tapInDialog("Citra Teman");
        // The picker is the most recently shown dialog, so its decor view is returned for
        // counting, searching and sharing.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
