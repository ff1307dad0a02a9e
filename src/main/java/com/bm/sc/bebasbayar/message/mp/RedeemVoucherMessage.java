/*
 * Builds a single point-redemption payment with product code "RDMPOINT", placing the token in
 * additional-data slot 0 of a nine-slot area.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.MPMessage;

public class RedeemVoucherMessage extends MPMessage {
    public RedeemVoucherMessage(String sourceNumber, String pin, String token) {
        setMsg_type("TRX");
        setProcessing_code("PAY");
        setIncludesValue("product_code", "RDMPOINT");
        setOutlet_id(sourceNumber);
        setPin(pin);
        setAdditional_dataValue(0, token);
    }

    @Override
    public int getAdditionalDataCapacity() {
        return 9;
    }
}
