package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.os.Bundle;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Re-registration screen; it only supplies its layout and help namespace.
 */
public class BPJSTKReregisterActivity extends BaseActivity {

    private static final String PESERTA_DATA_TAG = "peserta:data:tag";

    /**
     * Packs participant data under PESERTA_DATA_TAG as extras for starting this activity.
     */
    public static Bundle composeBundle(ArrayList<String> data) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(PESERTA_DATA_TAG, data);
        return bundle;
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
