package com.bm.sc.bebasbayar.ui.activity.cash;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A scheduled phone-credit purchase added from the home grid's more menu, listed, edited and removed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AutoDebitTest {

    @Test
    public void scheduleAddedEditedListedAndRemoved() {
        CashHost.more("Bayar Otomatis");
        AutoDebitActivity first = AppHost.follow(AutoDebitActivity.class);
        // The first AutoDebitActivity asks for an OTP; once it is sent, a second instance opens
        // with the schedule list, and later steps use that one.
        AppHost.tap(first, R.id.input_otp_bb);
        ((EditText) first.findViewById(R.id.input_otp_bb)).setText("123456");
        AppHost.tap(first, R.id.btn_popup);
        AutoDebitActivity auto = AppHost.follow(AutoDebitActivity.class);

        CashHost.tapText(auto, "PULSA");
        CashHost.tapText(auto, "Pulsa Telkomsel");
        CashHost.tapText(auto, "Telkomsel 10.000");
        AutoDebitAddActivity add = AppHost.follow(AutoDebitAddActivity.class);
        // Choosing "Sekali" in the schedule-type picker makes a single run, which the save message
        // reports as "1 kali".
        AppHost.tap(add, R.id.input_schedule_type);
        CashHost.tapText(add, "Sekali");
        ((EditText) add.findViewById(R.id.input_subject)).setText("Pulsa kantor");
        ((EditText) add.findViewById(R.id.panel_idpel).findViewWithTag(AutoDebitAddActivity.ID_PEL1_TAG)).setText("081234567890");
        // The customer-number field is set above by the activity's own tag constant, inside its
        // panel.
        AppHost.tap(add, R.id.btn_save);
        CashHost.waitText(add, "disimpan: 1 kali");
        AppHost.confirmDialog();
        CashHost.result(auto, add);
        CashHost.waitText(auto, "Pulsa kantor");
        Map<String, Object> schedule = null;
        // The schedule is found by agent and product code; if several match, the last one wins,
        // and if none does, schedule stays null and the next line fails.
        for (Map<String, Object> s : AppHost.server().accounts.autodebits.values()) {
            if ("BB0001".equals(s.get("merchant")) && "S10".equals(s.get("id_produk"))) schedule = s;
        }
        assertEquals("081234567890", schedule.get("id_pelanggan"));

        // tapInRow uses row 0, so this relies on the new schedule being the first row.
        tapInRow(auto, R.id.btn_edit);
        AutoDebitAddActivity edit = AppHost.follow(AutoDebitAddActivity.class);
        CashHost.waitText(edit, "081234567890");
        ((EditText) edit.findViewById(R.id.input_subject)).setText("Pulsa Bogor");
        AppHost.tap(edit, R.id.btn_save);
        CashHost.waitText(edit, "diperbarui");
        AppHost.confirmDialog();
        // As after the add, the result must be passed back before the list shows the new subject.
        CashHost.result(auto, edit);
        CashHost.waitText(auto, "Pulsa Bogor");

        // The detail dialog is closed before its reply arrives; the reply must not crash the app.
        int details = Collections.frequency(AppHost.server().seen(), "api/autodebit/schedule");
        ((ViewGroup) auto.findViewById(R.id.auto_list_view)).getChildAt(0).findViewById(R.id.btn_detail).performClick();
        // Runs the pending fragment transaction so the detail dialog can be found by its tag at
        // once.
        auto.getSupportFragmentManager().executePendingTransactions();
        BaseDialogFragment detail = (BaseDialogFragment) auto.getSupportFragmentManager().findFragmentByTag(AutoDebitActivity.class.getName());
        // Tapping the toolbar logo closes the dialog, and the pending transactions run again so it
        // is gone before the reply.
        detail.getRootView().findViewById(R.id.frame_toolbar_logo).performClick();
        auto.getSupportFragmentManager().executePendingTransactions();
        // Passes once the server has logged one more detail call than before the tap, so that call
        // is answered with the dialog already closed.
        AppHost.waitFor("the detail reply", () -> Collections.frequency(AppHost.server().seen(), "api/autodebit/schedule") > details);

        tapInRow(auto, R.id.btn_trash);
        // Deleting goes through two dialogs, the question and then the result message, each closed
        // with confirmDialog.
        CashHost.waitText(auto, "Hapus jadwal bayar otomatis ini?");
        AppHost.confirmDialog();
        CashHost.waitText(auto, "dihapus");
        AppHost.confirmDialog();
        // The id is read from the map found earlier, so the lookup still works after the server
        // drops the entry.
        assertNull(AppHost.server().accounts.autodebits.get(schedule.get("id_scheduler")));
    }

    /** Taps a button of the first row of the schedule list. */
    private static void tapInRow(AutoDebitActivity auto, int button) {
        ViewGroup list = auto.findViewById(R.id.auto_list_view);
        View row = list.getChildAt(0);
        row.findViewById(button).performClick();
        // Runs the main looper's queued work so the click's effects are done before the caller
        // waits or asserts.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
