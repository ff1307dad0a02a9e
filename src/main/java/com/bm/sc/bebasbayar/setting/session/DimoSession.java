/*
 * Keeps two on/off flags in the base session store, where "1" means on and a missing key means
 * off. clear removes both flags and the request key.
 */
package com.bm.sc.bebasbayar.setting.session;

import android.content.Context;

public class DimoSession extends BaseSession {
    private static final String PROPERTY_HAS_BEEN_REQUESTED = "prop:dimo:is:req";
    private static final String EULA_SHOULD_SHOWN = "prop:dimo:is:eula";
    public static final String PROPERTY_REQUEST_KEY = "prop:dimo:req:key";
    private static final String MASTER_KEY = "prop:dimo:";

    public DimoSession(Context context) { super(context); }

    @Override
    public void clear() {
        remove(PROPERTY_HAS_BEEN_REQUESTED);
        remove(EULA_SHOULD_SHOWN);
        remove(PROPERTY_REQUEST_KEY);
    }

    /**
     * False deletes the key instead of storing "0", so hasBeenRequested only reads true between a
     * true call and the next false call or clear.
     */
    public void setRequested(boolean hr) {
        if (hr) store(PROPERTY_HAS_BEEN_REQUESTED, "1");
        else remove(PROPERTY_HAS_BEEN_REQUESTED);
    }

    public boolean hasBeenRequested() {
        return retrieve(PROPERTY_HAS_BEEN_REQUESTED).equals("1");
    }

    /**
     * Uses the same "1"-or-removed scheme as setRequested.
     */
    public void setEULAShow(boolean show) {
        if(show) store(EULA_SHOULD_SHOWN, "1");
        else remove(EULA_SHOULD_SHOWN);
    }

    public boolean shouldEULAShown() {
        return retrieve(EULA_SHOULD_SHOWN).equals("1");
    }
}
