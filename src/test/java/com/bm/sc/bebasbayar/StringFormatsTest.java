/*
 * Formats each listed string resource with sample arguments through Robolectric's resources and
 * collects every failure rather than stopping at the first. The first element of each CALLS row is
 * the resource id and the rest are the arguments. The formatted text is checked for leftover
 * format specifiers and for the text of each argument, and any exception thrown while formatting
 * is recorded as well. The single assertion at the end reports everything that was collected, one
 * failure per line.
 */
package com.bm.sc.bebasbayar;

import android.app.Application;
import android.text.SpannableString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Every string the code formats takes the arguments its callers pass (count and types, from
 * getString(R.string.x, ...) in src/main/java): none throws MissingFormatArgument or
 * IllegalFormatConversion, none leaves a placeholder unfilled or drops an argument.
 */
@RunWith(RobolectricTestRunner.class)
public class StringFormatsTest {
    /**
     * This is a CharSequence but not a String, so these rows model a hint passed as the field
     * name; String.valueOf still yields its plain text for the containment check below.
     */
    private static final CharSequence HINT = new SpannableString("Nomor Rekening");

    /** string, then sample arguments of the types the callers pass. */
    private static final Object[][] CALLS = {
            // forms: a hint or a label as the field name
            {R.string.error_required_field, HINT},
            {R.string.error_invalid_field, HINT},
            {R.string.error_invalid_name, "Nama Depan"},
            {R.string.error_maxlength, HINT, 64},
            {R.string.error_dupicate_field, "Nomor Identitas", "3273010101010001"},
            {R.string.error_date_range, 31},
            {R.string.error_login_facebook, "facebook"},
            // start, login, account
            {R.string.info_version_client, "1.2", 73},
            {R.string.info_version_client_short, "1.2"},
            {R.string.info_version_server, "1.3", "80"},
            {R.string.splash_permission_status, "Diijinkan"},
            {R.string.info_get_otp, "BEBASBAYAR"},
            {R.string.sosmed_connected_greet, "Budi"},
            {R.string.sosmed_connected_invite, "Budi Santoso"},
            {R.string.reset_pin_warning, "08111, atau 08222"},
            {R.string.device_text_info, "0812****7890"},
            {R.string.detail_upload_terms, "KTP"},
            {R.string.detail_upload_terms_info_1, "KTP"},
            {R.string.detail_upload_terms_info_2, "KTP"},
            {R.string.detail_upload_terms_info_3, "KTP"},
            {R.string.auto_heading_segment, "S01"},
            {R.string.auto_heading_group, "PLN"},
            {R.string.auto_heading_product, "PLN Pascabayar"},
            // rewards and promotion
            {R.string.reward_count_poin, "1.250"},
            {R.string.confirm_redeem, "500", "Voucher Pulsa 10rb"},
            {R.string.info_redeem_voucher_sukses, "VC123", "Voucher Pulsa 10rb"},
            {R.string.qr_bonus_poin_info, "20"},
            {R.string.bonus_visitor_count, 12},
            {R.string.bonus_visitor_date, "5 Mei 2019"},
            {R.string.info_export_finished, "bonus.csv"},
            {R.string.promotion_page, "2"},
            {R.string.promotion_banner, "2"},
            {R.string.promotion_posting, ""},
            {R.string.promotion_sms, ""},
            {R.string.promotion_twitter, ""},
            {R.string.promotion_email, ""},
            {R.string.promotion_meme, ""},
            {R.string.promotion_banner_template, "https://bb.example/landing", "BB0001", "https://bb.example/landing", "b1.png"},
            // payments, deposit, QR
            {R.string.pulsa_product_label, "Telkomsel 10rb", "S10"},
            {R.string.pulsa_cashback_label, "Rp 100"},
            {R.string.info_deposit_endorsement, "Saldo tidak cukup."},
            {R.string.qr_success_msg_transfer, "Toko Maju"},
            {R.string.qr_success_msg_buy, "Toko Maju", "TRX001"},
            {R.string.deposit_instruction_alfa_3, "081234567890"},
            {R.string.deposit_transfer_tujuan, "Bank BCA"},
            {R.string.deposit_response_limit_hint, 2, "05-Mei-2019 10:00"},
            {R.string.deposit_response_digit_va_hint, "VA BNI"},
            {R.string.deposit_instruction_va, "VA BNI"},
            {R.string.deposit_instruction_va_atm_title, " BNI"},
            {R.string.deposit_instruction_va_ib_title, " BNI"},
            {R.string.deposit_instruction_va_mb_title, " BNI"},
            {R.string.deposit_instruction_atm_va_bni_4, "8808"},
            {R.string.deposit_instruction_ib_va_bni_4, "8808"},
            {R.string.deposit_instruction_mb_va_bni_4, "8808"},
            {R.string.deposit_instruction_atm_va_bri_4, "8808"},
            {R.string.deposit_instruction_ib_va_bri_4, "8808"},
            {R.string.deposit_instruction_mb_va_bri_4, "8808"},
            // tickets
            {R.string.train_chosen_seat, "12A, 12B"},
            {R.string.train_chosen_wagon, "EKS-1"},
            {R.string.train_err_passenger_limit_exceed, 4},
            {R.string.plane_transit_note, "Soekarno-Hatta"},
            {R.string.plane_passenger_birthdate, "01-Januari-1990"},
            // shop
            {R.string.shopping_adapter_result_category, "buku", "Pendidikan"},
            {R.string.shopping_detail_seller_label, "Toko Buku"},
            {R.string.shopping_detail_expedition_label, "JNE - JNE Reguler"},
            {R.string.shopping_detail_voucher_label, "VC123"},
            {R.string.shopping_product_weight, 250},
            // downloads and printing
            {R.string.info_download_started, "laporan.pdf"},
            {R.string.process_download_file, "laporan.pdf"},
            {R.string.info_download_finished, "laporan.pdf"},
            {R.string.error_download_file, "laporan.pdf"},
            {R.string.print_confirm_connect, "BT-PRINTER"},
    };

    @Test
    public void formattedStringsTakeTheirCallersArguments() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> failed = new ArrayList<>();
        for (Object[] call : CALLS) {
            // The id comes first as a boxed Integer, because each row is an Object array that
            // mixes it with the arguments.
            int id = (Integer) call[0];
            // Everything after the id becomes the varargs array; a row holding only an id would
            // give an empty array and format with no arguments.
            Object[] args = java.util.Arrays.copyOfRange(call, 1, call.length);
            // The entry name, such as error_maxlength, labels each failure so the report points at
            // the resource rather than at a number.
            String name = app.getResources().getResourceEntryName(id);
            try {
                // Goes through Context.getString with the argument array, the same path as the
                // app's own getString(R.string.x, ...) calls.
                String text = app.getString(id, args);
                // (?s) lets the dot cross newlines, so multi-line strings are checked whole. Any
                // percent sign followed directly by s, d or f, with an optional position such as
                // 2$, counts as unfilled, so a literal percent sign written before one of those
                // letters would be reported too.
                if (text.matches("(?s).*%(\\d+\\$)?[sdf].*")) failed.add(name + ": placeholder left in \"" + text + "\"");
                for (Object arg : args) {
                    // Each argument must appear in its String form, for example the Integer 64 as
                    // "64". This catches arguments the format never references, which
                    // String.format ignores silently.
                    if (!text.contains(String.valueOf(arg))) failed.add(name + ": drops \"" + arg + "\" in \"" + text + "\"");
                }
            } catch (RuntimeException e) {
                // MissingFormatArgumentException and IllegalFormatConversionException are both
                // RuntimeExceptions, so they land here with their class name and message instead
                // of aborting the loop.
                failed.add(name + ": " + e);
            }
        }
        // The joined list is the assertion message, so one run names every broken string at once;
        // the test passes only when nothing was collected.
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
