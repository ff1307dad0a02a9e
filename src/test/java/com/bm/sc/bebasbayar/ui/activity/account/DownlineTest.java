package com.bm.sc.bebasbayar.ui.activity.account;

import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Downlines (J18): the network summary, a new agent added under the user, the tree listing it. */
@RunWith(RobolectricTestRunner.class)
public class DownlineTest {

    @Test
    public void addDownlineAndSeeItInTheTree() {
        Accounts.Account agent = AccountHost.newAgent("Agen Jaringan", "BB0001");
        AccountHost.sideMenu(AppHost.login(agent.id, agent.pin), "Setting Akun Saya", "Akun Downline");
        DownlineActivity downline = AppHost.follow(DownlineActivity.class);
        AccountHost.waitText(downline, "BB0001 - Demo Agen");

        AccountHost.tap(downline, R.id.downline_fab_group_add);
        DownlineAddActivity add = AppHost.follow(DownlineAddActivity.class);
        shadowOf(add).setIsTaskRoot(false); // opened over DownlineActivity in the same task
        String phone = "0857" + (10000000 + System.nanoTime() % 90000000);
        ((EditText) add.findViewById(R.id.input_name)).setText("Budi Santoso Wibowo");
        ((EditText) add.findViewById(R.id.input_handphone)).setText(phone);
        ((EditText) add.findViewById(R.id.input_email)).setText("budi.santoso.wibowo@contoh.co.id");
        ((EditText) add.findViewById(R.id.input_nominal)).setText("50000");
        AccountHost.tap(add, R.id.input_bank);
        AccountHost.tapInDialog("Bank BRI");
        AccountHost.tap(add, R.id.btn_register);
        AccountHost.confirm("Pendaftaran berhasil");
        AccountHost.result(downline, add);
        final TextView total = downline.findViewById(R.id.downline_total);
        AppHost.waitFor("one downline", () -> total.getText().toString().equals("1"));
        assertEquals("1", ((TextView) downline.findViewById(R.id.downline_lv1)).getText().toString());

        Accounts.Account budi = AppHost.server().accounts.find(phone);
        assertNotNull(budi);
        assertEquals(agent.id, budi.upline);

        AccountHost.tap(downline, R.id.downline_fab_group_list);
        DownlineListActivity list = AppHost.follow(DownlineListActivity.class);
        AccountHost.tapText(list.findViewById(R.id.downline_list_holder), "Agen Jaringan");
        AccountHost.waitText(list, "Budi Santoso Wibowo");
        AccountHost.waitText(list, budi.id);
    }
}
