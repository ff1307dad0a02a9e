/*
 * Holds a QR API reply as a plain map keyed by rc, rd, data and the request and response times. A
 * new empty reply starts with blank rc and rd, so isSuccess stays false until rc is set to 00.
 */
package com.bm.sc.bebasbayar.message;

import com.bm.sc.util.format.Mapper;

import java.util.HashMap;
import java.util.Map;

/**
 * this class will contain QR API response data
 */
public class QRMessage extends HashMap<String, Object>{
    public static final String RC = "rc";         // response_code
    public static final String RD = "rd";         // description
    public static final String DATA = "data";
    public static final String TIME_REQUEST = "timerequest";
    public static final String TIME_RESPONSE = "timeresponse";

    public QRMessage(Map map) {
        putAll(map);
    }
    public QRMessage() {
        put(RC, "");
        put(RD, "");
    }

    public boolean isSuccess() {
        return get(RC).equals(BaseMessage.RESULT_OK);
    }

    public String toString() {
        // Prints through Mapper.mapToJSON instead of HashMap's default format.
        return Mapper.mapToJSON(this).toString();
    }
}
