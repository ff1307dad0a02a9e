/*
 * Builds the app's menu entries from the stored session and hands them out as sidebar groups,
 * home-grid lists, favourite lists and activity targets for path lookups. renewMenu must run
 * first: it reads the merchant id and the colon-separated privilege list from AppSession, rebuilds
 * every static MENU_* entry with its label, icons, target activity, extras and enabled flag, and
 * refills menuListMap with the entries that carry a favourite key. The list getters, pathSelector
 * and the favourite-key lookups only read those static fields, so before the first renewal they
 * find null, which needRenew reports. An optional MenuConfigInjector, set through
 * setMenuConfigInjector, is called after renewal and after the sidebar list and getListHomeGrid's
 * list are assembled.
 */
package com.bm.sc.bebasbayar.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.MenuGroupEntity;
import com.bm.sc.bebasbayar.adapter.entity.MenuListEntity;
import com.bm.sc.bebasbayar.iface.MenuConfigInjector;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.activity.account.BonusPoinActivity;
import com.bm.sc.bebasbayar.ui.activity.account.DetailActivity;
import com.bm.sc.bebasbayar.ui.activity.account.DevicesActivity;
import com.bm.sc.bebasbayar.ui.activity.account.DownlineActivity;
import com.bm.sc.bebasbayar.ui.activity.account.DownlineAddActivity;
import com.bm.sc.bebasbayar.ui.activity.account.GantiPinActivity;
import com.bm.sc.bebasbayar.ui.activity.account.MediaPromosiActivity;
import com.bm.sc.bebasbayar.ui.activity.account.RewardPointActivity;
import com.bm.sc.bebasbayar.ui.activity.account.SummaryActivity;
import com.bm.sc.bebasbayar.ui.activity.account.TestimoniActivity;
import com.bm.sc.bebasbayar.ui.activity.account.UpgradeActivity;
import com.bm.sc.bebasbayar.ui.activity.account.VoucherActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.AutoDebitActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.CashMiscActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.TransferActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.WithdrawActivity;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaActivity;
import com.bm.sc.bebasbayar.ui.activity.education.BookHistoryActivity;
import com.bm.sc.bebasbayar.ui.activity.education.PrintingTestActivity;
import com.bm.sc.bebasbayar.ui.activity.info.AboutActivity;
import com.bm.sc.bebasbayar.ui.activity.info.CommissionListActivity;
import com.bm.sc.bebasbayar.ui.activity.info.DownloadActivity;
import com.bm.sc.bebasbayar.ui.activity.info.HelpActivity;
import com.bm.sc.bebasbayar.ui.activity.info.NewsFeedActivity;
import com.bm.sc.bebasbayar.ui.activity.info.PromoActivity;
import com.bm.sc.bebasbayar.ui.activity.info.PulsaGamePriceActivity;
import com.bm.sc.bebasbayar.ui.activity.info.ReportingActivity;
import com.bm.sc.bebasbayar.ui.activity.info.TextTrxActivity;
import com.bm.sc.bebasbayar.ui.activity.mail.BroadcastActivity;
import com.bm.sc.bebasbayar.ui.activity.mail.ComplaintActivity;
import com.bm.sc.bebasbayar.ui.activity.mail.NotificationActivity;
import com.bm.sc.bebasbayar.ui.activity.ticket.BookingSearchActivity;
import com.bm.sc.bebasbayar.ui.activity.ticket.KeretaActivity;
import com.bm.sc.bebasbayar.ui.activity.ticket.PesawatActivity;
import com.bm.sc.bebasbayar.ui.activity.ticket.RefundListActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.AsuransiActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.CCActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.FinanceActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.GameActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.HPPascaActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.PDAMActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.PLNActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.PulsaActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.TVActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.TelkomActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.ZakatActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk.BPJSTKActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.FavoritFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.ListBeritaFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.TestimonyFragment;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class MenuConfig {

    /**
     * Optional hook; only one is held at a time and a later setMenuConfigInjector call replaces
     * it. Every method that calls it checks for null first, so leaving it unset just skips the
     * callbacks.
     */
    private static MenuConfigInjector menuConfigInjector;
    /**
     * Maps a favourite key to its entry, for the entries that can be saved as favourites. The
     * field is final but its contents are cleared and refilled by each renewMenu, so keys carry
     * the merchant id read at the latest renewal. A LinkedHashMap keeps the order in which
     * renewMenu put the entries, which is also the order the injector sees in onMenuRenew.
     */
    private static final LinkedHashMap<String, MenuListEntity> menuListMap = new LinkedHashMap<>();

    /**
     * Passing null removes the hook; the next renewMenu or list build then skips the callback.
     */
    public static void setMenuConfigInjector(MenuConfigInjector injector) {
        menuConfigInjector = injector;
    }

    /**
     * Rebuilds every static entry from the current session. Each entry is created as a new object,
     * given an extras Bundle where its target activity is shared with another entry, and enabled
     * when the privilege list holds its code; entries that can be favourites then get a key from
     * getFavoritKey(mid, menu) and go into menuListMap. Nothing else re-reads the session, so call
     * this again whenever the merchant id or privileges change, or the old flags and keys stay in
     * force.
     */
    public static void renewMenu(Context context) {
        AppSession session = new AppSession(context);
        // The merchant id prefixes every favourite key, so keys saved while one merchant id was
        // active are not found in menuListMap after a renewal under another id.
        String mid = session.retrieve("prop:app:merchantid");
        String privs = Var.toString(session.retrieve("prop:app:privilege"), "");
        // Splits, for example, "103:4022:4039" into ["103", "4022", "4039"]; contains() compares
        // whole codes, so a code "40" would not enable an entry gated on "4022". An empty
        // privilege string splits to [""], so every privilege-gated entry ends up disabled while
        // the ones set to true below stay enabled.
        List<String> priv_list = Arrays.asList(privs.split(":"));

        // Cleared before refilling so keys built with a previous merchant id do not survive;
        // entries are added back below in build order.
        menuListMap.clear();

        // Entries built with one icon and no setFavoritKey call, like this one, are reached
        // through the sidebar groups or pathSelector but never enter menuListMap, so a stored
        // favourite key can never resolve to them.
        MENU_DETAIL_AKUN = new MenuListEntity(context.getString(R.string.app_detail), R.drawable.ic_bb_detail_akun, DetailActivity.class);
        MENU_DETAIL_AKUN.setEnabled(priv_list.contains("1005"));

        MENU_GANTI_PIN = new MenuListEntity(context.getString(R.string.app_gpin), R.drawable.ic_bb_ganti_pin, GantiPinActivity.class);
        MENU_GANTI_PIN.setEnabled(priv_list.contains("1001"));

        MENU_UPGRADE_AKUN = new MenuListEntity(context.getString(R.string.app_upgrade), R.drawable.ic_bb_akun_saya, UpgradeActivity.class);
        MENU_UPGRADE_AKUN.setEnabled(priv_list.contains("1006"));

        MENU_RINGKASAN_AKUN = new MenuListEntity(context.getString(R.string.app_summary), R.drawable.ic_bb_ringkasan_akun, SummaryActivity.class);
        // Code 103 gates several unrelated entries below (summary, devices, reward, four of the
        // reports, shopping), so dropping it from the privilege list disables every entry gated on
        // it alone at the next renewal.
        MENU_RINGKASAN_AKUN.setEnabled(priv_list.contains("103"));

        MENU_PERANGKAT_SAYA = new MenuListEntity(context.getString(R.string.app_devices), R.drawable.ic_bb_devices, DevicesActivity.class);
        MENU_PERANGKAT_SAYA.setEnabled(priv_list.contains("103"));

        MENU_REWARD_POIN = new MenuListEntity(context.getString(R.string.app_reward), R.drawable.ic_bb_reward, R.drawable.ic_rewards, RewardPointActivity.class);
        MENU_REWARD_POIN.setEnabled(priv_list.contains("103"));

        MENU_DOWNLINE = new MenuListEntity(context.getString(R.string.app_downline), R.drawable.ic_bb_akun_downline, DownlineActivity.class);
        MENU_DOWNLINE.setEnabled(priv_list.contains("1009"));

        MENU_DOWNLINE_ADD = new MenuListEntity(context.getString(R.string.app_downline_add), R.drawable.ic_bb_add_downline, R.drawable.bb_account_affiliate, DownlineAddActivity.class);
        MENU_DOWNLINE_ADD.setEnabled(priv_list.contains("1009"));
        // The key is computed only after MENU_DOWNLINE_ADD holds the new entry, because
        // getFavoritKey(mid, menu) compares the entry against the MENU_* fields to choose a
        // suffix; the same assign-first, key-second order is kept for every favourite entry below.
        MENU_DOWNLINE_ADD.setFavoritKey(getFavoritKey(mid, MENU_DOWNLINE_ADD));
        // Using the entry's own key as the map key is what lets getListFavorit and
        // getFavoritKey(BaseActivity) turn a stored key back into this entry.
        menuListMap.put(MENU_DOWNLINE_ADD.getFavoritKey(), MENU_DOWNLINE_ADD);

        MENU_VOUCHER = new MenuListEntity(context.getString(R.string.app_voucher), R.drawable.ic_bb_voucher, VoucherActivity.class);
        MENU_VOUCHER.setEnabled(priv_list.contains("6001"));

        MENU_MEDIA_PROMOSI = new MenuListEntity(context.getString(R.string.app_affiliate_link), R.drawable.ic_bb_affiliation_tools, MediaPromosiActivity.class);
        MENU_MEDIA_PROMOSI.setEnabled(priv_list.contains("1009"));

        // Visits to the agent's referral link: an affiliate tool, like MENU_MEDIA_PROMOSI.
        MENU_BONUS_POIN = new MenuListEntity(context.getString(R.string.app_bonus_poin), R.drawable.ic_bb_reward_point, BonusPoinActivity.class);
        MENU_BONUS_POIN.setEnabled(priv_list.contains("1009"));

        // The three download entries share DownloadActivity and differ only in the integer put
        // under "tool:type:tag", read from integer resources. pathSelector copies an entry's
        // Bundle into the caller's extras, so this value is what travels with the launch and tells
        // the three targets apart.
        Bundle btEbookBundle = new Bundle();
        btEbookBundle.putInt("tool:type:tag", context.getResources().getInteger(R.integer.download_type_ebook));
        MENU_DL_EBOOK = new MenuListEntity(context.getString(R.string.app_promosi_ebook), R.drawable.ic_bb_download_ebook, DownloadActivity.class);
        MENU_DL_EBOOK.setBundle(btEbookBundle);
        // Enabled whatever the privileges are; the same holds for the other entries below that
        // call setEnabled(true) with no privilege test.
        MENU_DL_EBOOK.setEnabled(true);

        Bundle btPanduanBundle = new Bundle();
        btPanduanBundle.putInt("tool:type:tag", context.getResources().getInteger(R.integer.download_type_panduan));
        MENU_DL_PANDUAN = new MenuListEntity(context.getString(R.string.app_promosi_panduan), R.drawable.ic_bb_download_panduan, DownloadActivity.class);
        MENU_DL_PANDUAN.setBundle(btPanduanBundle);
        MENU_DL_PANDUAN.setEnabled(true);

        Bundle btBrosurBundle = new Bundle();
        btBrosurBundle.putInt("tool:type:tag", context.getResources().getInteger(R.integer.download_type_brosur));
        MENU_DL_BROSUR = new MenuListEntity(context.getString(R.string.app_promosi_brosur), R.drawable.ic_bb_download_brosur, DownloadActivity.class);
        MENU_DL_BROSUR.setBundle(btBrosurBundle);
        MENU_DL_BROSUR.setEnabled(true);

        Bundle btReportingBundle = new Bundle();
        // Every report entry opens ReportingActivity; the byte under "report:mode:tag" (2 here,
        // then 1, 4, 3 and 5 below) is the only thing separating them once launched, so each entry
        // needs its own value.
        btReportingBundle.putByte("report:mode:tag", (byte) 2);
        MENU_LAPORAN_TRANSAKSI = new MenuListEntity(context.getString(R.string.app_trx_report), R.drawable.ic_bb_laporan_transaksi, ReportingActivity.class);
        MENU_LAPORAN_TRANSAKSI.setBundle(btReportingBundle);
        MENU_LAPORAN_TRANSAKSI.setEnabled(priv_list.contains("103"));

        Bundle btReportingBundle2 = new Bundle();
        btReportingBundle2.putByte("report:mode:tag", (byte) 1);
        MENU_LAPORAN_SALDO = new MenuListEntity(context.getString(R.string.app_balance_report), R.drawable.ic_bb_laporan_mutasi, ReportingActivity.class);
        MENU_LAPORAN_SALDO.setBundle(btReportingBundle2);
        MENU_LAPORAN_SALDO.setEnabled(priv_list.contains("103"));

        Bundle btReportingBundle4 = new Bundle();
        btReportingBundle4.putByte("report:mode:tag", (byte) 4);
        MENU_LAPORAN_BONUS = new MenuListEntity(context.getString(R.string.app_bonus_report), R.drawable.ic_bb_laporan_komisi_afiliasi, ReportingActivity.class);
        MENU_LAPORAN_BONUS.setBundle(btReportingBundle4);
        MENU_LAPORAN_BONUS.setEnabled(priv_list.contains("103"));

        Bundle btReportingBundle6 = new Bundle();
        btReportingBundle6.putByte("report:mode:tag", (byte) 3);
        MENU_LAPORAN_CASHBACK = new MenuListEntity(context.getString(R.string.app_cashback_report), R.drawable.ic_bb_laporan_cashback, ReportingActivity.class);
        MENU_LAPORAN_CASHBACK.setBundle(btReportingBundle6);
        MENU_LAPORAN_CASHBACK.setEnabled(priv_list.contains("103"));

        Bundle btReportingBundle5 = new Bundle();
        btReportingBundle5.putByte("report:mode:tag", (byte) 5);
        MENU_LAPORAN_TRANSFER = new MenuListEntity(context.getString(R.string.app_transfer_receive_report), R.drawable.ic_bb_transfer_id, ReportingActivity.class);
        MENU_LAPORAN_TRANSFER.setBundle(btReportingBundle5);
        // Gated on 3011, the same code as MENU_CASH_TRANSFER, rather than on 103 like the other
        // report entries.
        MENU_LAPORAN_TRANSFER.setEnabled(priv_list.contains("3011"));
        MENU_LAPORAN_TRANSFER.setIs_new(true);

        // Auto-pay is both a favourite entry and the target of two pathSelector routes ("pages"
        // with "schedule" or "calendar", and host "autodb").
        MENU_AUTOBAYAR = new MenuListEntity(context.getString(R.string.app_autobayar), R.drawable.ic_bb_autodebit, R.drawable.bb_ft_autodebit, AutoDebitActivity.class);
        MENU_AUTOBAYAR.setEnabled(priv_list.contains("1022"));
        MENU_AUTOBAYAR.setFavoritKey(getFavoritKey(mid, MENU_AUTOBAYAR));
        menuListMap.put(MENU_AUTOBAYAR.getFavoritKey(), MENU_AUTOBAYAR);

        // Member mail is the default for host "mailbox" in pathSelector and also a favourite
        // entry; the complaint and notification entries below share its code 1020 but have no key.
        MENU_MAIL_MEMBER = new MenuListEntity(context.getString(R.string.app_mail_member), R.drawable.ic_bb_pesan_member, R.drawable.bb_mailbox, BroadcastActivity.class);
        MENU_MAIL_MEMBER.setEnabled(priv_list.contains("1020"));
        MENU_MAIL_MEMBER.setFavoritKey(getFavoritKey(mid, MENU_MAIL_MEMBER));
        menuListMap.put(MENU_MAIL_MEMBER.getFavoritKey(), MENU_MAIL_MEMBER);

        MENU_MAIL_COMPLAINT = new MenuListEntity(context.getString(R.string.app_mail_complaint), R.drawable.ic_bb_pesan_komplain, ComplaintActivity.class);
        MENU_MAIL_COMPLAINT.setEnabled(priv_list.contains("1020"));

        MENU_MAIL_NOTIFICATION = new MenuListEntity(context.getString(R.string.app_mail_notification), R.drawable.ic_bb_pesan_notifikasi, NotificationActivity.class);
        MENU_MAIL_NOTIFICATION.setEnabled(priv_list.contains("1020"));

        // Pulsa and pulsa data share PulsaActivity; the R.id put under "mode:tag" tells them apart
        // in the extras, and their favourite keys differ by the ":DATA" suffix that
        // getFavoritKey(mid, menu) adds to the data entry only.
        Bundle pulsaFavBundle = new Bundle();
        pulsaFavBundle.putInt("mode:tag", R.id.menu_item_pulsa_reg);
        MENU_UBP_PULSA = new MenuListEntity(context.getString(R.string.app_pulsa_reg), R.drawable.ic_bb_pulsa, R.drawable.bb_ubp_pulsa, PulsaActivity.class);
        MENU_UBP_PULSA.setEnabled(priv_list.contains("4022"));
        MENU_UBP_PULSA.setBundle(pulsaFavBundle);
        MENU_UBP_PULSA.setFavoritKey(getFavoritKey(mid, MENU_UBP_PULSA));
        menuListMap.put(MENU_UBP_PULSA.getFavoritKey(), MENU_UBP_PULSA);

        Bundle pulsaDataFavBundle = new Bundle();
        pulsaDataFavBundle.putInt("mode:tag", R.id.menu_item_pulsa_data);
        MENU_UBP_PULSA_DATA = new MenuListEntity(context.getString(R.string.app_pulsa_data), R.drawable.ic_bb_pulsa_data, R.drawable.bb_ubp_pulsa_data, PulsaActivity.class);
        MENU_UBP_PULSA_DATA.setEnabled(priv_list.contains("4022"));
        MENU_UBP_PULSA_DATA.setBundle(pulsaDataFavBundle);
        MENU_UBP_PULSA_DATA.setFavoritKey(getFavoritKey(mid, MENU_UBP_PULSA_DATA));
        menuListMap.put(MENU_UBP_PULSA_DATA.getFavoritKey(), MENU_UBP_PULSA_DATA);

        // Pulsa, pulsa data, game and topup all depend on code 4022, so that one code switches the
        // whole group on or off together.
        MENU_UBP_GAME = new MenuListEntity(context.getString(R.string.app_game), R.drawable.ic_bb_game, R.drawable.bb_ubp_game, GameActivity.class);
        MENU_UBP_GAME.setEnabled(priv_list.contains("4022"));
        MENU_UBP_GAME.setFavoritKey(getFavoritKey(mid, MENU_UBP_GAME));
        menuListMap.put(MENU_UBP_GAME.getFavoritKey(), MENU_UBP_GAME);

        Bundle topupFavBundle = new Bundle();
        // Topup reuses GameActivity with "group:produk" set to "topup"; its key gets ":TOPUP",
        // because otherwise it would equal the game entry's key and this put would replace the
        // game entry in menuListMap.
        topupFavBundle.putString("group:produk", "topup");
        MENU_UBP_TOPUP = new MenuListEntity(context.getString(R.string.app_topup), R.drawable.ic_payment_method, R.drawable.ic_topup, GameActivity.class);
        MENU_UBP_TOPUP.setEnabled(priv_list.contains("4022"));
        // Setting the key before the Bundle does no harm here, since the key depends only on the
        // merchant id, the activity class and which MENU_* field the entry is.
        MENU_UBP_TOPUP.setFavoritKey(getFavoritKey(mid, MENU_UBP_TOPUP));
        MENU_UBP_TOPUP.setBundle(topupFavBundle);
        menuListMap.put(MENU_UBP_TOPUP.getFavoritKey(), MENU_UBP_TOPUP);

        MENU_UBP_PLN = new MenuListEntity(context.getString(R.string.app_pln), R.drawable.ic_bb_pln, R.drawable.bb_ubp_pln, PLNActivity.class);
        MENU_UBP_PLN.setEnabled(priv_list.contains("4039"));
        MENU_UBP_PLN.setFavoritKey(getFavoritKey(mid, MENU_UBP_PLN));
        menuListMap.put(MENU_UBP_PLN.getFavoritKey(), MENU_UBP_PLN);

        MENU_UBP_PDAM = new MenuListEntity(context.getString(R.string.app_pdam), R.drawable.ic_bb_pdam, R.drawable.bb_ubp_pdam, PDAMActivity.class);
        MENU_UBP_PDAM.setEnabled(priv_list.contains("4011"));
        MENU_UBP_PDAM.setFavoritKey(getFavoritKey(mid, MENU_UBP_PDAM));
        menuListMap.put(MENU_UBP_PDAM.getFavoritKey(), MENU_UBP_PDAM);

        Bundle telkomFavBundle = new Bundle();
        // Telkom and Speedy both open TelkomActivity with a "menu:tag" of "TELEPON" or "SPEEDY";
        // the same strings are the suffixes getFavoritKey(mid, menu) adds and the product codes
        // getFavoritKey(BaseActivity) switches on, so the three places must stay in step.
        telkomFavBundle.putString("menu:tag", "TELEPON");
        MENU_UBP_TELKOM = new MenuListEntity(context.getString(R.string.app_telkom), R.drawable.ic_bb_telepon, R.drawable.bb_ubp_telkom, TelkomActivity.class);
        MENU_UBP_TELKOM.setBundle(telkomFavBundle);
        MENU_UBP_TELKOM.setEnabled(priv_list.contains("4023"));
        MENU_UBP_TELKOM.setFavoritKey(getFavoritKey(mid, MENU_UBP_TELKOM));
        menuListMap.put(MENU_UBP_TELKOM.getFavoritKey(), MENU_UBP_TELKOM);

        MENU_UBP_PASCA = new MenuListEntity(context.getString(R.string.app_hppasca), R.drawable.ic_bb_pasca, R.drawable.bb_ubp_pasca, HPPascaActivity.class);
        MENU_UBP_PASCA.setEnabled(priv_list.contains("4027"));
        MENU_UBP_PASCA.setFavoritKey(getFavoritKey(mid, MENU_UBP_PASCA));
        menuListMap.put(MENU_UBP_PASCA.getFavoritKey(), MENU_UBP_PASCA);

        Bundle speedyFavBundle = new Bundle();
        speedyFavBundle.putString("menu:tag", "SPEEDY");
        MENU_UBP_SPEEDY = new MenuListEntity(context.getString(R.string.app_speedy), R.drawable.ic_bb_speedy, R.drawable.bb_ubp_speedy, TelkomActivity.class);
        MENU_UBP_SPEEDY.setBundle(speedyFavBundle);
        MENU_UBP_SPEEDY.setEnabled(priv_list.contains("4025"));
        MENU_UBP_SPEEDY.setFavoritKey(getFavoritKey(mid, MENU_UBP_SPEEDY));
        menuListMap.put(MENU_UBP_SPEEDY.getFavoritKey(), MENU_UBP_SPEEDY);

        MENU_UBP_FINANCE = new MenuListEntity(context.getString(R.string.app_finance), R.drawable.ic_bb_cicilan, R.drawable.bb_ubp_finance, FinanceActivity.class);
        MENU_UBP_FINANCE.setEnabled(priv_list.contains("4007"));
        MENU_UBP_FINANCE.setFavoritKey(getFavoritKey(mid, MENU_UBP_FINANCE));
        menuListMap.put(MENU_UBP_FINANCE.getFavoritKey(), MENU_UBP_FINANCE);

        MENU_UBP_CC = new MenuListEntity(context.getString(R.string.app_cc), R.drawable.ic_bb_kartu_kredit, R.drawable.bb_ubp_cc, CCActivity.class);
        MENU_UBP_CC.setEnabled(priv_list.contains("4005"));
        MENU_UBP_CC.setFavoritKey(getFavoritKey(mid, MENU_UBP_CC));
        menuListMap.put(MENU_UBP_CC.getFavoritKey(), MENU_UBP_CC);

        MENU_UBP_TV = new MenuListEntity(context.getString(R.string.app_tv), R.drawable.ic_bb_tv_kabel, R.drawable.bb_ubp_tv, TVActivity.class);
        MENU_UBP_TV.setEnabled(priv_list.contains("4029"));
        MENU_UBP_TV.setFavoritKey(getFavoritKey(mid, MENU_UBP_TV));
        menuListMap.put(MENU_UBP_TV.getFavoritKey(), MENU_UBP_TV);

        Bundle asuransiFavBundle = new Bundle();
        // The general insurance entry carries an empty product key, while BPJSKS below carries
        // "ASRBPJSKS". Only BPJSKS gets a key suffix, so an AsuransiActivity whose product code
        // matches no case in getFavoritKey(BaseActivity) resolves through the plain class key to
        // this entry.
        asuransiFavBundle.putString("selected:product:key", "");
        MENU_UBP_ASURANSI = new MenuListEntity(context.getString(R.string.app_asuransi), R.drawable.ic_bb_asuransi, R.drawable.bb_ubp_asuransi, AsuransiActivity.class);
        MENU_UBP_ASURANSI.setBundle(asuransiFavBundle);
        MENU_UBP_ASURANSI.setEnabled(priv_list.contains("4009"));
        MENU_UBP_ASURANSI.setFavoritKey(getFavoritKey(mid, MENU_UBP_ASURANSI));
        menuListMap.put(MENU_UBP_ASURANSI.getFavoritKey(), MENU_UBP_ASURANSI);

        Bundle asuransiBundle = new Bundle();
        asuransiBundle.putString("selected:product:key", "ASRBPJSKS");
        MENU_UBP_BPJSKS = new MenuListEntity(context.getString(R.string.app_bpjsks_short), R.drawable.ic_bb_bpjsks, R.drawable.bb_ubp_bpjsks, AsuransiActivity.class);
        MENU_UBP_BPJSKS.setBundle(asuransiBundle);
        // BPJSKS and BPJSTK are both gated on 4046, though they open different activities and
        // BPJSTK needs no suffix.
        MENU_UBP_BPJSKS.setEnabled(priv_list.contains("4046"));
        MENU_UBP_BPJSKS.setFavoritKey(getFavoritKey(mid, MENU_UBP_BPJSKS));
        menuListMap.put(MENU_UBP_BPJSKS.getFavoritKey(), MENU_UBP_BPJSKS);

        MENU_UBP_BPJSTK = new MenuListEntity(context.getString(R.string.app_bpjs), R.drawable.ic_bb_bpjs, R.drawable.bb_ubp_bpjs, BPJSTKActivity.class);
        MENU_UBP_BPJSTK.setEnabled(priv_list.contains("4046"));
        MENU_UBP_BPJSTK.setFavoritKey(getFavoritKey(mid, MENU_UBP_BPJSTK));
        menuListMap.put(MENU_UBP_BPJSTK.getFavoritKey(), MENU_UBP_BPJSTK);

        MENU_UBP_ZAKAT = new MenuListEntity(context.getString(R.string.app_zakat), R.drawable.ic_bb_zakat, R.drawable.bb_ubp_zakat, ZakatActivity.class);
        MENU_UBP_ZAKAT.setEnabled(priv_list.contains("4048"));
        MENU_UBP_ZAKAT.setFavoritKey(getFavoritKey(mid, MENU_UBP_ZAKAT));
        menuListMap.put(MENU_UBP_ZAKAT.getFavoritKey(), MENU_UBP_ZAKAT);

        Bundle kaiFavBundle = new Bundle();
        // KAI and Railink share KeretaActivity and differ by "is:railink"; only Railink's key gets
        // a suffix (":ARS"), so KAI keeps the plain class key and getFavoritKey(BaseActivity)
        // picks between them through isRailink().
        kaiFavBundle.putBoolean("is:railink", false);
        MENU_TIKET_KAI = new MenuListEntity(context.getString(R.string.app_kereta), R.drawable.ic_bb_kereta, R.drawable.bb_tiket_kai, KeretaActivity.class);
        MENU_TIKET_KAI.setEnabled(priv_list.contains("4003"));
        MENU_TIKET_KAI.setBundle(kaiFavBundle);
        MENU_TIKET_KAI.setFavoritKey(getFavoritKey(mid, MENU_TIKET_KAI));
        menuListMap.put(MENU_TIKET_KAI.getFavoritKey(), MENU_TIKET_KAI);

        Bundle railinkFavBundle = new Bundle();
        railinkFavBundle.putBoolean("is:railink", true);
        MENU_TIKET_RAILINK = new MenuListEntity(context.getString(R.string.app_railink), R.drawable.ic_bb_railink, R.drawable.bb_tiket_railink, KeretaActivity.class);
        MENU_TIKET_RAILINK.setEnabled(priv_list.contains("4003"));
        MENU_TIKET_RAILINK.setBundle(railinkFavBundle);
        MENU_TIKET_RAILINK.setFavoritKey(getFavoritKey(mid, MENU_TIKET_RAILINK));
        menuListMap.put(MENU_TIKET_RAILINK.getFavoritKey(), MENU_TIKET_RAILINK);

        MENU_TIKET_PESAWAT = new MenuListEntity(context.getString(R.string.app_pesawat), R.drawable.ic_bb_pesawat, R.drawable.bb_tiket_pesawat, PesawatActivity.class);
        MENU_TIKET_PESAWAT.setEnabled(priv_list.contains("4019"));
        MENU_TIKET_PESAWAT.setFavoritKey(getFavoritKey(mid, MENU_TIKET_PESAWAT));
        menuListMap.put(MENU_TIKET_PESAWAT.getFavoritKey(), MENU_TIKET_PESAWAT);

        // Booking lookup and refund status share the flight code 4019 but have no favourite key,
        // so they are reachable only from the ticket group or, for booking, pathSelector's "book"
        // path.
        MENU_KODE_BOOKING_PESAWAT = new MenuListEntity(context.getString(R.string.app_search_pesawat), R.drawable.ic_bb_daftar_booking, BookingSearchActivity.class);
        MENU_KODE_BOOKING_PESAWAT.setEnabled(priv_list.contains("4019"));

        MENU_TIKET_PESAWAT_REFUND = new MenuListEntity(context.getString(R.string.app_refund_status), R.drawable.ic_bb_status_refund, RefundListActivity.class);
        MENU_TIKET_PESAWAT_REFUND.setEnabled(priv_list.contains("4019"));

        MENU_CASH_DEPOSIT = new MenuListEntity(context.getString(R.string.app_deposit), R.drawable.ic_bb_deposit, R.drawable.bb_cash_deposit, DepositActivity.class);
        MENU_CASH_DEPOSIT.setEnabled(priv_list.contains("3003"));
        MENU_CASH_DEPOSIT.setFavoritKey(getFavoritKey(mid, MENU_CASH_DEPOSIT));
        menuListMap.put(MENU_CASH_DEPOSIT.getFavoritKey(), MENU_CASH_DEPOSIT);

        MENU_CASH_TRANSFER = new MenuListEntity(context.getString(R.string.app_scti), R.drawable.ic_bb_transfer_id, R.drawable.bb_cash_transfer, TransferActivity.class);
        MENU_CASH_TRANSFER.setEnabled(priv_list.contains("3011"));
        MENU_CASH_TRANSFER.setFavoritKey(getFavoritKey(mid, MENU_CASH_TRANSFER));
        menuListMap.put(MENU_CASH_TRANSFER.getFavoritKey(), MENU_CASH_TRANSFER);

        MENU_CASH_OUT = new MenuListEntity(context.getString(R.string.app_withdrawal), R.drawable.ic_bb_tarik_bank, R.drawable.bb_fundraising, WithdrawActivity.class);
        // Enabled when the privilege list holds any one of the three codes.
        MENU_CASH_OUT.setEnabled(priv_list.contains("3005")||
                priv_list.contains("3027")||
                priv_list.contains("3009"));

        MENU_CASH_FUND = new MenuListEntity(context.getString(R.string.app_fundraising), R.drawable.ic_bb_fundraising, R.drawable.bb_fundraising, "");
        MENU_CASH_FUND.setEnabled(false);

        // Built with an empty-string target and disabled, so pathSelector's "cashout" path, which
        // maps here, falls back to HomeActivitySC.
        MENU_CASH_TO_CASH = new MenuListEntity(context.getString(R.string.app_cash_to_cash), R.drawable.ic_bb_kirim_uang, R.drawable.bb_fundraising, "");
        MENU_CASH_TO_CASH.setEnabled(false);

        MENU_CASH_MISC = new MenuListEntity(context.getString(R.string.app_cash_misc), R.drawable.ic_bb_cash_misc, R.drawable.bb_cash_misc, CashMiscActivity.class);
        MENU_CASH_MISC.setEnabled(priv_list.contains("4051"));
        MENU_CASH_MISC.setFavoritKey(getFavoritKey(mid, MENU_CASH_MISC));
        menuListMap.put(MENU_CASH_MISC.getFavoritKey(), MENU_CASH_MISC);

        MENU_ABOUT = new MenuListEntity(context.getString(R.string.app_contact_us), R.drawable.ic_bb_contact_us, AboutActivity.class);
        MENU_ABOUT.setEnabled(true);

        MENU_HELP = new MenuListEntity(context.getString(R.string.app_help), R.drawable.ic_bb_info, HelpActivity.class);
        MENU_HELP.setEnabled(true);

        Bundle cashbackTrxFavBundle = new Bundle();
        // Both commission lists open CommissionListActivity and differ only by the byte under
        // "commission:mode:tag": 2 for the transaction list, 1 for the affiliate list.
        cashbackTrxFavBundle.putByte("commission:mode:tag", (byte) 2);
        MENU_LIST_CASHBACK_TRX = new MenuListEntity(context.getString(R.string.app_trx_commission), R.drawable.ic_bb_trx_commission, CommissionListActivity.class);
        MENU_LIST_CASHBACK_TRX.setBundle(cashbackTrxFavBundle);
        MENU_LIST_CASHBACK_TRX.setEnabled(true);

        Bundle affiliateCommissionFavBundle = new Bundle();
        affiliateCommissionFavBundle.putByte("commission:mode:tag", (byte) 1);
        MENU_LIST_AFFILIATE_COMMISSION = new MenuListEntity(context.getString(R.string.app_affiliate_commission), R.drawable.ic_bb_affiliate_commission, CommissionListActivity.class);
        MENU_LIST_AFFILIATE_COMMISSION.setBundle(affiliateCommissionFavBundle);
        MENU_LIST_AFFILIATE_COMMISSION.setEnabled(true);

        MENU_LIST_TEXT_TRX = new MenuListEntity(context.getString(R.string.app_text_trx), R.drawable.ic_bb_text_trx, TextTrxActivity.class);
        MENU_LIST_TEXT_TRX.setEnabled(true);

        MENU_LIST_PULSA_GAME = new MenuListEntity(context.getString(R.string.app_pulsa_game_price), R.drawable.ic_bb_pulsa_game_price, PulsaGamePriceActivity.class);
        MENU_LIST_PULSA_GAME.setEnabled(true);

        /*belanja*/
        MENU_EDU_BOOK = new MenuListEntity(context.getString(R.string.app_edu_book), R.drawable.ic_bb_book, R.drawable.bb_edu_book, BelanjaActivity.class);
        // Book, shopping and seminar all open BelanjaActivity; book and seminar pass a
        // "tag:belanja" string from resources, while shopping passes no Bundle.
        MENU_EDU_BOOK.setEnabled(priv_list.contains("6004"));
        MENU_EDU_BOOK.setFavoritKey(getFavoritKey(mid, MENU_EDU_BOOK));
        MENU_EDU_BOOK.setIs_new(true);
        Bundle bookBuyBundle = new Bundle();
        bookBuyBundle.putString("tag:belanja", context.getString(R.string.shopping_tag_book));
        MENU_EDU_BOOK.setBundle(bookBuyBundle);
        menuListMap.put(MENU_EDU_BOOK.getFavoritKey(), MENU_EDU_BOOK);

        MENU_EDU_SHOPPING = new MenuListEntity(context.getString(R.string.app_edu_shopping), R.drawable.ic_bb_purchase, R.drawable.bb_cash_purchase, BelanjaActivity.class);
        MENU_EDU_SHOPPING.setEnabled(priv_list.contains("103"));
        MENU_EDU_SHOPPING.setIs_new(true);
        menuListMap.put(MENU_EDU_SHOPPING.getFavoritKey(), MENU_EDU_SHOPPING);

        // The seminar entry gets no favourite key and no map entry, so it appears only in the
        // sidebar's education group when that group is used.
        MENU_EDU_SEMINAR = new MenuListEntity(context.getString(R.string.app_edu_seminar), R.drawable.ic_bb_seminar, BelanjaActivity.class);
        MENU_EDU_SEMINAR.setEnabled(priv_list.contains("6005"));
        MENU_EDU_SEMINAR.setIs_new(true);
        Bundle acaraBuyBundle = new Bundle();
        acaraBuyBundle.putString("tag:belanja", context.getString(R.string.shopping_tag_seminar));
        MENU_EDU_SEMINAR.setBundle(acaraBuyBundle);

        MENU_EDU_BOOK_HISTORY = new MenuListEntity(context.getString(R.string.app_edu_book_history), R.drawable.ic_bb_purchase_history, BookHistoryActivity.class);
        // Enabled with either 6004 or 103, so it stays available to accounts that can shop but not
        // buy books.
        MENU_EDU_BOOK_HISTORY.setEnabled(priv_list.contains("6004") || priv_list.contains("103"));
        MENU_EDU_BOOK_HISTORY.setIs_new(true);

        // Appears only in the sidebar's experiment group, which is added only when
        // ApiConfig.isLoggable() returns true.
        MENU_EXP_PRINTING = new MenuListEntity(context.getString(R.string.app_print), R.drawable.ic_fi_print_bt, PrintingTestActivity.class);
        MENU_EXP_PRINTING.setEnabled(true);
        MENU_EXP_PRINTING.setIs_new(true);

        // Called last, so the hook sees the fully refilled map and every MENU_* field already
        // rebuilt.
        if (menuConfigInjector != null)
            menuConfigInjector.onMenuRenew(menuListMap);
    }

    /**
     * Builds a fresh list of sidebar groups on each call. Groups that wrap MENU_* entries reuse
     * the objects from the last renewMenu, with the enabled flags set then, while single-target
     * groups read the privilege list again here; renewMenu must have run first, or the item groups
     * receive null items.
     */
    public static ArrayList<MenuGroupEntity> getListSidebarMenu(Activity context) {
        AppSession session = new AppSession(context);
        String privs = Var.toString(session.retrieve("prop:app:privilege"), "");
        // Same split as in renewMenu; an empty privilege string leaves only groups enabled with
        // true.
        List<String> priv_list = Arrays.asList(privs.split(":"));

        // Single-target groups carry their own activity or fragment and enabled flag instead of a
        // list of items.
        MenuGroupEntity group_home = new MenuGroupEntity(context.getString(R.string.app_home), R.drawable.ic_bb_home);
        group_home.setActivity(HomeActivitySC.class);
        group_home.setEnabled(true);

        MenuGroupEntity group_favorit = new MenuGroupEntity(context.getString(R.string.app_favorit), R.drawable.ic_bb_favorit);
        // A new fragment is created on every call, so each sidebar build gets its own
        // FavoritFragment instance.
        group_favorit.setFragment(new FavoritFragment());
        group_favorit.setEnabled(true);

        MenuGroupEntity group_testimoni = new MenuGroupEntity(context.getString(R.string.app_testimoni), R.drawable.ic_bb_testimoni);
        group_testimoni.setFragment(new TestimonyFragment());
        group_testimoni.setEnabled(!session.retrieve("prop:app:merchantid").equals(new ConfigSession(context).retrieve("prop:conf:app:defid")));

        MenuGroupEntity group_deposit = new MenuGroupEntity(context.getString(R.string.app_deposit), R.drawable.ic_bb_deposit);
        group_deposit.setActivity(DepositActivity.class);
        group_deposit.setEnabled(priv_list.contains("3003"));

        MenuGroupEntity group_reward = new MenuGroupEntity(context.getString(R.string.app_reward), R.drawable.ic_bb_reward_point);
        group_reward.setActivity(RewardPointActivity.class);
        group_reward.setEnabled(priv_list.contains("3003"));
        group_reward.setIs_new(true);

        MenuGroupEntity group_edu_shopping = new MenuGroupEntity(context.getString(R.string.app_edu_shopping), R.drawable.ic_bb_purchase);
        group_edu_shopping.setActivity(BelanjaActivity.class);
        group_edu_shopping.setEnabled(priv_list.contains("103"));
        group_edu_shopping.setIs_new(true);

        // Item groups take the MENU_* objects as they stand, so an entry disabled at the last
        // renewal shows up here still disabled.
        MenuGroupEntity group_ubp = new MenuGroupEntity(context.getString(R.string.app_ubp), R.drawable.ic_bb_ubp);
        group_ubp.addItem(MENU_UBP_PULSA);
        group_ubp.addItem(MENU_UBP_PLN);
        group_ubp.addItem(MENU_UBP_TELKOM);
        group_ubp.addItem(MENU_UBP_SPEEDY);
        group_ubp.addItem(MENU_UBP_PDAM);
        group_ubp.addItem(MENU_UBP_PASCA);
        group_ubp.addItem(MENU_UBP_GAME);
        group_ubp.addItem(MENU_UBP_TOPUP);
        group_ubp.addItem(MENU_UBP_FINANCE);
        group_ubp.addItem(MENU_UBP_CC);
        group_ubp.addItem(MENU_UBP_TV);
        group_ubp.addItem(MENU_UBP_BPJSKS);
        group_ubp.addItem(MENU_UBP_ASURANSI);
        group_ubp.addItem(MENU_UBP_ZAKAT);

        MenuGroupEntity group_ticket = new MenuGroupEntity(context.getString(R.string.app_ticket), R.drawable.ic_bb_tiket);
        group_ticket.addItem(MENU_TIKET_KAI);
        group_ticket.addItem(MENU_TIKET_RAILINK);
        group_ticket.addItem(MENU_TIKET_PESAWAT);
        group_ticket.addItem(MENU_KODE_BOOKING_PESAWAT);
        group_ticket.addItem(MENU_TIKET_PESAWAT_REFUND);

        // Deposit is not in the cash group; it has its own top-level group at the head of the
        // list.
        MenuGroupEntity group_cash = new MenuGroupEntity(context.getString(R.string.app_cash), R.drawable.ic_bb_kirim_uang);
        group_cash.addItem(MENU_CASH_TRANSFER);
        group_cash.addItem(MENU_CASH_OUT);
        group_cash.addItem(MENU_CASH_MISC);

        MenuGroupEntity group_autodb = new MenuGroupEntity(context.getString(R.string.app_autodebit), R.drawable.ic_bb_autodebit);
        group_autodb.setActivity(AutoDebitActivity.class);
        group_autodb.setEnabled(priv_list.contains("1022"));

        MenuGroupEntity group_report = new MenuGroupEntity(context.getString(R.string.app_report), R.drawable.ic_bb_laporan);

        group_report.addItem(MENU_LAPORAN_TRANSAKSI);
        group_report.addItem(MENU_LAPORAN_SALDO);
        group_report.addItem(MENU_LAPORAN_TRANSFER);
        group_report.addItem(MENU_LAPORAN_CASHBACK);
        group_report.addItem(MENU_EDU_BOOK_HISTORY);

        MenuGroupEntity group_account = new MenuGroupEntity("Setting Akun Saya", R.drawable.ic_bb_akun_saya);
        group_account.addItem(MENU_DETAIL_AKUN);
        group_account.addItem(MENU_GANTI_PIN);
        group_account.addItem(MENU_UPGRADE_AKUN);
        group_account.addItem(MENU_RINGKASAN_AKUN);
        group_account.addItem(MENU_PERANGKAT_SAYA);
        group_account.addItem(MENU_DOWNLINE);
        group_account.addItem(MENU_MEDIA_PROMOSI);
        group_account.addItem(MENU_BONUS_POIN);

        MenuGroupEntity group_mailbox = new MenuGroupEntity(context.getString(R.string.app_mailbox), R.drawable.ic_bb_pesan);
        group_mailbox.addItem(MENU_MAIL_MEMBER);
        group_mailbox.addItem(MENU_MAIL_COMPLAINT);
        group_mailbox.addItem(MENU_MAIL_NOTIFICATION);

        MenuGroupEntity group_bantuan = new MenuGroupEntity(context.getString(R.string.app_bantuan), R.drawable.ic_bb_help);
        group_bantuan.addItem(MENU_LIST_CASHBACK_TRX);
        group_bantuan.addItem(MENU_LIST_TEXT_TRX);
        group_bantuan.addItem(MENU_LIST_PULSA_GAME);

        MenuGroupEntity group_education = new MenuGroupEntity(context.getString(R.string.app_education), R.drawable.ic_bb_edukasi);
        group_education.addItem(MENU_EDU_BOOK);
        group_education.addItem(MENU_EDU_SEMINAR);

        MenuGroupEntity group_about = new MenuGroupEntity(context.getString(R.string.app_contact_us), R.drawable.ic_bb_contact_us);
        group_about.setActivity(AboutActivity.class);
        group_about.setEnabled(true);

        MenuGroupEntity group_panduan = new MenuGroupEntity(context.getString(R.string.app_help), R.drawable.ic_bb_info);
        group_panduan.setActivity(HelpActivity.class);
        group_panduan.setEnabled(true);

        MenuGroupEntity group_newsfeed = new MenuGroupEntity(context.getString(R.string.app_newsfeed), R.drawable.ic_kabarberita);
        group_newsfeed.setActivity(NewsFeedActivity.class);
        group_newsfeed.setEnabled(true);

        MenuGroupEntity group_berita = new MenuGroupEntity("Daftar Promo", R.drawable.ic_menu_promo);
        group_berita.setFragment(new ListBeritaFragment());
        group_berita.setEnabled(true);

        MenuGroupEntity group_abouts = new MenuGroupEntity(context.getString(R.string.action_abouts), R.drawable.ic_tentangbebasbayar);
        group_abouts.addItem(MENU_ABOUT);
        // Testimoni and help items are built here rather than as MENU_* fields, so they exist only
        // inside this group and are absent from menuListMap and from pathSelector.
        MenuListEntity testimoni_menu = new MenuListEntity(context.getString(R.string.app_testimoni), R.drawable.ic_bb_testimoni, TestimoniActivity.class);
        testimoni_menu.setEnabled(true);
        group_abouts.addItem(testimoni_menu);

        MenuListEntity help_menu = new MenuListEntity(context.getString(R.string.app_help), R.drawable.ic_bb_info, HelpActivity.class);
        help_menu.setEnabled(true);
        group_abouts.addItem(help_menu);

        // The order of the add calls below is the order the caller receives.
        ArrayList<MenuGroupEntity> menu = new ArrayList<>();

        // The home group is left out when the sidebar is built for HomeActivitySC itself.
        if (!(context instanceof HomeActivitySC))
            menu.add(group_home);

        menu.add(group_deposit);
        menu.add(group_ubp);
        menu.add(group_ticket);
        menu.add(group_cash);
        menu.add(group_report);
        menu.add(group_bantuan);
        menu.add(group_favorit);

        if (!"BBMAXIPAY".equals("BBKLIKCELL") )
        menu.add(group_newsfeed);
        menu.add(group_berita);
        menu.add(group_mailbox);

        menu.add(group_abouts);
        menu.add(group_account);

        // The experiment group and its printing entry are built only on this path, so they are
        // absent from the list whenever ApiConfig.isLoggable() returns false.
        if (ApiConfig.isLoggable()) {
            MenuGroupEntity group_experiment = new MenuGroupEntity(context.getString(R.string.app_experiment), R.drawable.ic_assignment_late_black_36dp);
            group_experiment.setEnabled(true);
            group_experiment.setIs_new(true);
            group_experiment.addItem(MENU_EXP_PRINTING);
            menu.add(group_experiment);
        }

        // The injector gets this same list object, so groups it adds, removes or reorders reach
        // the caller.
        if (menuConfigInjector != null)
            menuConfigInjector.onGetListSidebarMenu(menu);

        return menu;
    }

    /**
     * Home grid in a fixed order, taken straight from the MENU_* fields; entries are not filtered
     * by isEnabled(), so disabled ones are included and renewMenu must have run or the list holds
     * nulls.
     */
    public static ArrayList<MenuListEntity> getListHomeGrid() {
        ArrayList<MenuListEntity> menu = new ArrayList<>();

        menu.add(MENU_CASH_DEPOSIT);
        menu.add(MENU_UBP_PULSA);
        menu.add(MENU_UBP_PULSA_DATA);
        menu.add(MENU_UBP_PLN);
        menu.add(MENU_TIKET_PESAWAT);

        menu.add(MENU_TIKET_KAI);
        menu.add(MENU_UBP_PDAM);
        menu.add(MENU_UBP_BPJSKS);
        menu.add(MENU_UBP_TELKOM);
        menu.add(MENU_UBP_SPEEDY);

        menu.add(MENU_UBP_TV);
        menu.add(MENU_UBP_FINANCE);
        menu.add(MENU_UBP_PASCA);
        menu.add(MENU_UBP_ASURANSI);

        menu.add(MENU_UBP_GAME);

        menu.add(MENU_EDU_SHOPPING);

        menu.add(MENU_TIKET_RAILINK);
        menu.add(MENU_EDU_BOOK);

        menu.add(MENU_UBP_CC);
        menu.add(MENU_CASH_TRANSFER);
        menu.add(MENU_CASH_OUT);

        menu.add(MENU_AUTOBAYAR);
        menu.add(MENU_MAIL_MEMBER);
        menu.add(MENU_CASH_MISC);
        menu.add(MENU_UBP_ZAKAT);

        // Same list object is returned, so any change the injector makes to it reaches the caller.
        if (menuConfigInjector != null)
            menuConfigInjector.onGetListHomeGrid(menu);

        return menu;
    }

    /**
     * Unlike getListHomeGrid it runs no injector hook, and it adds entries built on each call: a
     * "Promo" tile in one branch and a closing "Lainnya" tile. Shared entries are not filtered by
     * isEnabled().
     */
    public static ArrayList<MenuListEntity> getListHomeGridMain() {
        ArrayList<MenuListEntity> menu = new ArrayList<>();
        if(!"BBMAXIPAY".equals("BBKLIKCELL")) {
            MenuListEntity menuPromo = new MenuListEntity("Promo", R.drawable.ic_menu_promo, R.drawable.ic_menu_promo, PromoActivity.class);
            menuPromo.setEnabled(true);
            menu.add(menuPromo);
            menu.add(MENU_UBP_PULSA);
            menu.add(MENU_UBP_PULSA_DATA);
            menu.add(MENU_UBP_PLN);
        }else{
            menu.add(MENU_UBP_PULSA);
            menu.add(MENU_UBP_PULSA_DATA);
            menu.add(MENU_UBP_PLN);
            menu.add(MENU_UBP_CC);
        }
        menu.add(MENU_TIKET_PESAWAT);
        menu.add(MENU_TIKET_KAI);
        menu.add(MENU_UBP_PDAM);
        menu.add(MENU_UBP_BPJSKS);
        menu.add(MENU_UBP_TELKOM);
        menu.add(MENU_UBP_SPEEDY);
        menu.add(MENU_UBP_TV);
        menu.add(MENU_UBP_FINANCE);
        menu.add(MENU_UBP_PASCA);
        menu.add(MENU_UBP_ASURANSI);
        menu.add(MENU_UBP_GAME);

        // Built on every call and never put in menuListMap, so it cannot become a favourite; it
        // targets HomeActivitySC.
        MenuListEntity menuLainnya = new MenuListEntity("Lainnya", R.drawable.ic_menu_others, R.drawable.ic_menu_others, HomeActivitySC.class);
        menuLainnya.setEnabled(true);
        menu.add(menuLainnya);

        return menu;
    }

    /**
     * Secondary grid list; like getListHomeGridMain it does not filter by isEnabled() and calls no
     * injector hook.
     */
    public static ArrayList<MenuListEntity> getListHomeGridSub() {
        ArrayList<MenuListEntity> menu = new ArrayList<>();

        menu.add(MENU_UBP_TOPUP);
        if(!"BBMAXIPAY".equals("BBKLIKCELL")) {
            menu.add(MENU_UBP_CC);
            menu.add(MENU_REWARD_POIN);
        }
        menu.add(MENU_AUTOBAYAR);
        menu.add(MENU_EDU_SHOPPING);
        menu.add(MENU_TIKET_RAILINK);
        menu.add(MENU_EDU_BOOK);
        menu.add(MENU_UBP_ZAKAT);
        menu.add(MENU_MAIL_MEMBER);

        return menu;
    }

    /**
     * Starts with the deposit entry and appends the entry for each stored key in the set's
     * iteration order. Keys missing from menuListMap, such as ones saved under another merchant
     * id, give null and are skipped, and contains() drops repeats, so a stored deposit key does
     * not add deposit twice. Example: keys for PLN and deposit plus one unknown key give [deposit,
     * PLN]; an empty set gives [deposit], and a null set throws NullPointerException at the loop.
     */
    public static ArrayList<MenuListEntity> getListFavorit(Set<String> fav_keys) {
        ArrayList<MenuListEntity> list = new ArrayList<>();

        list.add(MENU_CASH_DEPOSIT);
        for (String key : fav_keys) {
            MenuListEntity entity = menuListMap.get(key);
            if (!list.contains(entity) && entity != null)
                list.add(entity);
        }

        return list;
    }

    /**
     * True until renewMenu has run in this process; MENU_CASH_DEPOSIT serves as the sign because
     * renewMenu assigns it on every call and nothing in this class sets it back to null.
     */
    public static boolean needRenew() {
        return MENU_CASH_DEPOSIT == null;
    }

    /**
     * Shorthand that passes a throwaway Bundle, so only the class comes back and the chosen
     * entry's extras (such as the "mode:tag" that separates pulsa from pulsa data) are lost.
     */
    public static Class<? extends Activity> pathSelector(String host, String path, String query) {
        return pathSelector(host, path, query, new Bundle());
    }

    /** As above; the extras of the entry it resolves to (a list's mode, say) are put into extras. */
    public static Class<? extends Activity> pathSelector(String host, String path, String query, Bundle extras) {
        // Stays null when host or path match no case, which leads to the HomeActivitySC fallback
        // below.
        MenuListEntity entity = null;
        // A switch on a null String throws NullPointerException, so host must be non-null; the
        // same holds for path under "pages", "help" and "mailbox", and for query when path is
        // "report".
        switch (host) {
            case "pages":
                switch (path) {
                    case "topup":
                        entity = MENU_UBP_TOPUP;
                        break;
                    case "pulsa":
                        entity = MENU_UBP_PULSA;
                        break;
                    case "pulsa_data":
                        entity = MENU_UBP_PULSA_DATA;
                        break;
                    case "vouchergame":
                        entity = MENU_UBP_GAME;
                        break;
                    case "phone":
                        entity = MENU_UBP_TELKOM;
                        break;
                    case "speedy":
                        entity = MENU_UBP_SPEEDY;
                        break;
                    case "pulsapasca":
                        entity = MENU_UBP_PASCA;
                        break;
                    case "electric":
                        entity = MENU_UBP_PLN;
                        break;
                    case "water":
                        entity = MENU_UBP_PDAM;
                        break;
                    case "multifinance":
                        entity = MENU_UBP_FINANCE;
                        break;
                    case "creditcard":
                        entity = MENU_UBP_CC;
                        break;
                    case "tvcable":
                        entity = MENU_UBP_TV;
                        break;
                    case "insurance":
                        entity = MENU_UBP_ASURANSI;
                        break;
                    case "scti":
                        entity = MENU_CASH_TRANSFER;
                        break;
                    case "cashout_bank":
                        entity = MENU_CASH_OUT;
                        break;
                    case "cashout_misc":
                        entity = MENU_CASH_MISC;
                        break;
                    case "cashout":
                        entity = MENU_CASH_TO_CASH;
                        break;
                    case "airplane":
                        entity = MENU_TIKET_PESAWAT;
                        break;
                    case "train":
                        entity = MENU_TIKET_KAI;
                        break;
                    case "railink":
                        entity = MENU_TIKET_RAILINK;
                        break;
                    case "book":
                        entity = MENU_KODE_BOOKING_PESAWAT;
                        break;
                    case "deposit":
                        entity = MENU_CASH_DEPOSIT;
                        break;
                    case "schedule":
                    // Both paths open the auto-pay entry, as does host "autodb" further down.
                    case "calendar":
                        entity = MENU_AUTOBAYAR;
                        break;
                    case "cashback_transaksi":
                        entity = MENU_LIST_CASHBACK_TRX;
                        break;
                    case "komisi_afiliasi":
                        entity = MENU_LIST_AFFILIATE_COMMISSION;
                        break;
                    case "harga_pulsa_game":
                        entity = MENU_LIST_PULSA_GAME;
                        break;
                    case "list_produk":
                        entity = MENU_LIST_TEXT_TRX;
                        break;
                    case "report":
                        // Example: query "mutation" picks MENU_LAPORAN_SALDO, whose Bundle adds
                        // "report:mode:tag" = 1 to extras, and ReportingActivity is returned if
                        // code 103 was present at the last renewal; any other query, including an
                        // empty one, gives the transaction report.
                        switch (query) {
                            case "mutation":
                                entity = MENU_LAPORAN_SALDO;
                                break;
                            case "bonus_komisi_trx":
                                entity = MENU_LAPORAN_CASHBACK;
                                break;
                            case "bonus_komisi_afiliasi":
                                entity = MENU_LAPORAN_BONUS;
                                break;
                            default:
                                entity = MENU_LAPORAN_TRANSAKSI;
                                break;
                        }
                        break;
                }
                break;
            case "help":
                switch (path) {
                    case "contact":
                        entity = MENU_ABOUT;
                        break;
                    case "ebook":
                        entity = MENU_DL_EBOOK;
                        break;
                    case "panduan_bisnis":
                        entity = MENU_DL_PANDUAN;
                        break;
                    // Unknown help paths fall back to the help entry rather than to home.
                    default:
                        entity = MENU_HELP;
                        break;
                }
                break;
            case "mailbox":
                switch (path) {
                    case "komplain":
                        entity = MENU_MAIL_COMPLAINT;
                        break;
                    case "notifikasi":
                        entity = MENU_MAIL_NOTIFICATION;
                        break;
                    // Unknown mailbox paths open the member mailbox.
                    default:
                        entity = MENU_MAIL_MEMBER;
                }
                break;
            case "penjualan":
            // Both hosts lead to the shopping entry; path and query are ignored for them and for
            // "autodb".
            case "belanja":
                entity = MENU_EDU_SHOPPING;
                break;
            case "autodb":
                entity = MENU_AUTOBAYAR;
                break;
        }

        // Disabled entries resolve to HomeActivitySC just as unknown ones do, so a route to a
        // feature the privilege list lacks lands on home and leaves extras untouched. putAll
        // copies the entry's keys over any same-named keys already in extras.
        if (entity != null && entity.isEnabled()) {
            if (entity.getBundle() != null) extras.putAll(entity.getBundle());
            // The cast to Class<? extends Activity> is unchecked, so its generic bound is not
            // verified when it runs.
            return (Class<? extends Activity>) entity.getActivity();
        } else
            return HomeActivitySC.class;
    }

    /**
     * Maps a running activity back to the favourite key of the entry it stands for, or "" when the
     * activity is not eligible or matches nothing. Activities shared by several entries are told
     * apart by their own state; others are looked up in menuListMap by the plain
     * merchant-id-and-class key.
     */
    public static String getFavoritKey(BaseActivity activity) {
        if (activity.isEligibleForFavorit()) {
            if ((activity instanceof TelkomActivity) || (activity instanceof AsuransiActivity)) {
                // A product code outside the three cases leaves the switch and goes on to the
                // plain lookup: for AsuransiActivity that finds MENU_UBP_ASURANSI, while
                // TelkomActivity finds nothing because both its entries carry suffixes, giving "".
                // A null product code throws NullPointerException in the switch.
                switch (((TransactionActivity) activity).getSelectedProductCode()) {
                    case "TELEPON":
                        return MENU_UBP_TELKOM.getFavoritKey();
                    case "SPEEDY":
                        return MENU_UBP_SPEEDY.getFavoritKey();
                    case "ASRBPJSKS":
                        return MENU_UBP_BPJSKS.getFavoritKey();
                }
            } else if (activity instanceof KeretaActivity) {
                // Returns directly, so the plain lookup below is never reached for this activity.
                return ((KeretaActivity) activity).isRailink() ? MENU_TIKET_RAILINK.getFavoritKey() : MENU_TIKET_KAI.getFavoritKey();
            } else if (activity instanceof PulsaActivity) {
                // Falls back to "" when MENU_UBP_PULSA has not been built yet.
                return ((PulsaActivity) activity).isAssignedAsData() ? MENU_UBP_PULSA_DATA.getFavoritKey() : (MENU_UBP_PULSA != null ? MENU_UBP_PULSA.getFavoritKey() : "");
            }

            // The merchant id is read fresh from the session here, so if it changed since the last
            // renewMenu the built key will not match the keys in menuListMap and the result is "".
            String mid = new AppSession(activity).retrieve("prop:app:merchantid");
            // Builds the unsuffixed key, for example "M01:" followed by the class name, which
            // matches only entries that getFavoritKey(mid, menu) gave no suffix.
            MenuListEntity menu = menuListMap.get(getFavoritKey(mid, activity.getClass()));
            if (menu != null)
                return menu.getFavoritKey();
        }

        return "";
    }

    /**
     * Key is the merchant id, a colon, then the fully qualified class name; with mid "M01" and
     * PLNActivity that gives "M01:com.bm.sc.bebasbayar.ui.activity.ubp.PLNActivity". A null mid
     * turns into the text "null" through string concatenation.
     */
    private static String getFavoritKey(String mid, Class<?> activity) {
        return mid + ":" + activity.getName();
    }

    /**
     * Adds a suffix for entries that share an activity with another favourite entry, keeping their
     * keys distinct in menuListMap; without it Speedy's put would replace Telkom's, Railink's
     * would replace KAI's, and so on. Example: the pulsa data entry with mid "M01" gets
     * "M01:com.bm.sc.bebasbayar.ui.activity.ubp.PulsaActivity:DATA". The comparison is against the
     * MENU_* fields, so the field must already hold this entry when renewMenu calls here.
     */
    private static String getFavoritKey(String mid, MenuListEntity menu) {
        String key = getFavoritKey(mid, menu.getActivity());
        if (menu.equals(MENU_UBP_TELKOM)) {
            key += ":TELEPON";
        } else if (menu.equals(MENU_UBP_SPEEDY)) {
            key += ":SPEEDY";
        } else if (menu.equals(MENU_UBP_BPJSKS)) {
            key += ":ASRBPJSKS";
        } else if (menu.equals(MENU_TIKET_RAILINK)) {
            key += ":ARS";
        } else if (menu.equals(MENU_UBP_PULSA_DATA)) {
            key += ":DATA";
        } else if (menu.equals(MENU_UBP_TOPUP)) {
            key += ":TOPUP";
        }
        return key;
    }

    /**
     * Entry fields are null until renewMenu assigns them and are replaced with new objects on each
     * renewal; code still holding an earlier entry keeps the flags and keys from that earlier
     * renewal.
     */
    private static MenuListEntity MENU_DETAIL_AKUN = null;
    private static MenuListEntity MENU_RINGKASAN_AKUN = null;
    private static MenuListEntity MENU_PERANGKAT_SAYA = null;
    private static MenuListEntity MENU_REWARD_POIN = null;
    private static MenuListEntity MENU_UPGRADE_AKUN = null;
    private static MenuListEntity MENU_DOWNLINE = null;
    private static MenuListEntity MENU_DOWNLINE_ADD = null;
    private static MenuListEntity MENU_GANTI_PIN = null;
    private static MenuListEntity MENU_MEDIA_PROMOSI = null;
    private static MenuListEntity MENU_BONUS_POIN = null;
    private static MenuListEntity MENU_VOUCHER = null;

    private static MenuListEntity MENU_LAPORAN_TRANSAKSI = null;
    private static MenuListEntity MENU_LAPORAN_SALDO = null;
    private static MenuListEntity MENU_LAPORAN_BONUS = null;
    private static MenuListEntity MENU_LAPORAN_CASHBACK = null;
    private static MenuListEntity MENU_LAPORAN_TRANSFER = null;
    private static MenuListEntity MENU_AUTOBAYAR = null;

    private static MenuListEntity MENU_MAIL_MEMBER = null;
    private static MenuListEntity MENU_MAIL_COMPLAINT = null;
    private static MenuListEntity MENU_MAIL_NOTIFICATION = null;

    private static MenuListEntity MENU_UBP_PULSA = null;
    private static MenuListEntity MENU_UBP_PULSA_DATA = null;
    private static MenuListEntity MENU_UBP_GAME = null;
    private static MenuListEntity MENU_UBP_TOPUP = null;
    private static MenuListEntity MENU_UBP_PLN = null;
    private static MenuListEntity MENU_UBP_PDAM = null;
    private static MenuListEntity MENU_UBP_TELKOM = null;
    private static MenuListEntity MENU_UBP_PASCA = null;
    private static MenuListEntity MENU_UBP_SPEEDY = null;
    private static MenuListEntity MENU_UBP_FINANCE = null;
    private static MenuListEntity MENU_UBP_CC = null;
    private static MenuListEntity MENU_UBP_TV = null;
    private static MenuListEntity MENU_UBP_ASURANSI = null;
    private static MenuListEntity MENU_UBP_BPJSTK = null;
    private static MenuListEntity MENU_UBP_BPJSKS = null;
    private static MenuListEntity MENU_UBP_ZAKAT = null;

    private static MenuListEntity MENU_TIKET_KAI = null;
    private static MenuListEntity MENU_TIKET_RAILINK = null;
    private static MenuListEntity MENU_TIKET_PESAWAT = null;
    private static MenuListEntity MENU_TIKET_PESAWAT_REFUND = null;
    private static MenuListEntity MENU_KODE_BOOKING_PESAWAT = null;

    /**
     * Public, and also the field needRenew tests; renewMenu assigns it on every call.
     */
    public static MenuListEntity MENU_CASH_DEPOSIT = null;
    private static MenuListEntity MENU_CASH_TRANSFER = null;
    private static MenuListEntity MENU_CASH_OUT = null;
    private static MenuListEntity MENU_CASH_FUND = null;
    private static MenuListEntity MENU_CASH_TO_CASH = null;
    private static MenuListEntity MENU_CASH_MISC = null;

    private static MenuListEntity MENU_ABOUT = null;
    private static MenuListEntity MENU_HELP = null;

    private static MenuListEntity MENU_LIST_CASHBACK_TRX = null;
    private static MenuListEntity MENU_LIST_AFFILIATE_COMMISSION = null;
    private static MenuListEntity MENU_LIST_TEXT_TRX = null;
    private static MenuListEntity MENU_LIST_PULSA_GAME = null;

    private static MenuListEntity MENU_DL_EBOOK = null;
    private static MenuListEntity MENU_DL_PANDUAN = null;
    private static MenuListEntity MENU_DL_BROSUR = null;

    /**
     * Public like MENU_CASH_DEPOSIT, so code outside this class can read these entries directly;
     * they are still null before the first renewMenu.
     */
    public static MenuListEntity MENU_EDU_BOOK = null;
    public static MenuListEntity MENU_EDU_SEMINAR = null;
    public static MenuListEntity MENU_EDU_BOOK_HISTORY = null;
    private static MenuListEntity MENU_EDU_SHOPPING = null;

    private static MenuListEntity MENU_EXP_PRINTING = null;
}
