/*
 * Builds list requests for the "im/listid" route through a Builder. The Builder collects "from"
 * (required) and two optional ids, and build passes itself to the private constructor. The
 * constructor copies them into the message with a fixed "+label" sort and trx "1".
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

public class MerchantListMessage extends APIMessage {

    public MerchantListMessage(BaseMessage message) {
        super(message);
    }

    /**
     * Optional fields left null are omitted rather than sent, so the request carries only what the
     * builder set.
     */
    private MerchantListMessage(Builder builder) {
        setItem("sort", "+label");
        setItem("trx", "1");
        setItem("from", builder.from);

        if (builder.idproduk != null) {
            setItem("idproduk", builder.idproduk);
        }

        if (builder.idpel != null) {
            setItem("idpel", builder.idpel);
        }
    }

    @Override
    public String getPath() {
        return "im/listid";
    }

    public static class Builder {

        /**
         * Final and required by the only Builder constructor, so every built message has a "from"
         * field.
         */
        private final String from;
        private String idproduk;
        private String idpel;

        public Builder(String from) {
            this.from = from;
        }

        public Builder setIdProduk(String idproduk) {
            this.idproduk = idproduk;
            return this;
        }

        /**
         * Stores the value that the constructor sends under the "idpel" key.
         */
        public Builder setBillinfoIndex(String idpel) {
            this.idpel = idpel;
            return this;
        }

        /**
         * Each call creates a new message from the builder's current fields, so one builder can
         * produce several requests.
         */
        public MerchantListMessage build() {
            return new MerchantListMessage(this);
        }
    }
}
