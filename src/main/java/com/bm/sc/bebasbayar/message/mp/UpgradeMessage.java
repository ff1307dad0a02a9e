/*
 * Builds an account-management request ("TRX"/"ACCMNGMT") for an outlet and PIN, or wraps a
 * received BaseMessage. The product code is not set at construction; setDoUpgrade picks it
 * afterwards.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class UpgradeMessage extends MPMessage {
    public static final int ADD_UPGRADE_TO_LEVEL = 0;

    public static final int ADD_REQUIREMENT_STATUS = 1;
    public static final int ADD_REQUIREMENT_FULLFILLED = 2;
    public static final int ADD_REQUIREMENT_REQUIRED = 3;
    public static final int ADD_REQUIREMENT_PRICE = 4;

    public UpgradeMessage(BaseMessage message) {
        super(message);
    }

    public UpgradeMessage(String outletId, String pin) {
        setMsg_type("TRX");
        setProcessing_code("ACCMNGMT");
        setOutlet_id(outletId);
        setPin(pin);
    }

    /**
     * The two-argument constructor leaves product_code unset, so a caller building a request
     * supplies it here: true selects the upgrade code and false the check code.
     */
    public void setDoUpgrade(boolean doUpgrade) {
        if (doUpgrade) {
            setIncludesValue("product_code", "UPGRDACC");
        } else {
            setIncludesValue("product_code", "CEKUPGRD");
        }
    }

    @Override
    public int getAdditionalDataCapacity() {
        return 1;
    }
}
