/*
 * Builds testimony requests for the "testimonies" route, fixed to appId "bb", with the content and
 * the merchant details added by setters.
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

public class TestimoniMessage extends APIMessage {

    public TestimoniMessage(BaseMessage message) {
        super(message);
    }

    public TestimoniMessage(String clientIdOutlet) {
        setItem("merchantId", clientIdOutlet);
        setItem("appId", "bb");
    }

    public void setContent(String content) {
        setItem("content", content);
    }

    public void setMerchantInfo(String namaKategori, String namaUsaha, String noHp) {
        // Joins the three values with ";", so ("A", "B", "0812") gives "A;B;0812". The item stored
        // is the StringBuilder object itself, not a String.
        setItem("merchantInfo", new StringBuilder(namaKategori).append(";").append(namaUsaha).append(";").append(noHp));
    }

    @Override
    public String getPath() {
        return "testimonies";
    }
}
