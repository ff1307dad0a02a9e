/*
 * A HashMap of message fields whose toString renders the map as JSON through Mapper.mapToJSON,
 * with shared key names for outlet, PIN, action and transaction id.
 */
package com.bm.sc.bebasbayar.message.qr;

import com.bm.sc.util.format.Mapper;

import java.util.HashMap;
import java.util.Map;

public class DataMessage extends HashMap<String, Object> {

    public static final String ID_OUTLET = "id_outlet";
    public static final String PIN = "pin";
    public static final String ACTION = "action";
    public static final String ID_TRANSAKSI = "id_transaksi";

    /**
     * Package-private, so only code in this package, such as SCTIMessage, can create an empty
     * instance.
     */
    DataMessage(){}

    /**
     * putAll copies the entries shallowly, so later additions to map are not seen here.
     */
    public DataMessage(Map map) {
        this.putAll(map);
    }

    @Override
    public String toString() {
        // each message has to convert to correct String
        return Mapper.mapToJSON(this).toString();
    }
}
