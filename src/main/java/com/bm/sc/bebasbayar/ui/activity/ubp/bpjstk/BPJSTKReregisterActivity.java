/*
 * Shows a participant's ID number, name and membership number from a string list passed in its
 * intent. Callers build the extras with composeBundle, and onCreate reads the list back under the
 * same key, looking up each value through BPJSTKPayActivity.get with BPJSMessage index constants.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.os.Bundle;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.message.mp.BPJSMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Re-registration screen: shows the participant data it is given.
 */
public class BPJSTKReregisterActivity extends BaseActivity {

    private static final String PESERTA_DATA_TAG = "peserta:data:tag";

    /**
     * Callers must pass a list laid out like a BPJSMessage additional-data list, because onCreate
     * reads it by those index constants.
     */
    public static Bundle composeBundle(ArrayList<String> data) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(PESERTA_DATA_TAG, data);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the participant found by get_data_peserta: NIK [9], name [10], KPJ number [20].
        ArrayList<String> data = getIntent().getStringArrayListExtra(PESERTA_DATA_TAG);
        ((TextView) findViewById(R.id.bpjs_field_noktp)).setText(BPJSTKPayActivity.get(data, BPJSMessage.ADD_NIK));
        ((TextView) findViewById(R.id.bpjs_field_name)).setText(BPJSTKPayActivity.get(data, BPJSMessage.ADD_CUSTOMER_NAME));
        ((TextView) findViewById(R.id.bpjs_field_kpj)).setText(BPJSTKPayActivity.get(data, BPJSMessage.ADD_KPJ));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_bpjstk_reregister;
    }

    @Override
    protected String getWikiNameSpace() {
        return "panduan_transaksi:ubp:bpjs";
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }
}
