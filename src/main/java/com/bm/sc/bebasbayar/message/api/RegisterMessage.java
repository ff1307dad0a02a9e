/*
 * Builds a registration request from a name and phone number, choosing its route from the build
 * variant.
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.setting.Variant;

public class RegisterMessage extends APIMessage {

    public RegisterMessage(String nama, String telp) {
        setItem("nama", nama);
        setItem("no_hp", telp);
    }

    public RegisterMessage(BaseMessage message) {
        super(message);
    }

    @Override
    public String getPath() {
        // Checked on every getPath call: the SpeedCash variant uses "merchants/registration", and
        // every other variant uses "merchants/newregistration".
        if (!Variant.isSpeedCash()) {
            return "merchants/newregistration";
        }
        return "merchants/registration";
    }

}
