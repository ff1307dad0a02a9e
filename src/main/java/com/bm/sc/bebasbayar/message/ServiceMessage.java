/*
 * Map of Serializable values that describes a service call. The constructor stores the service tag
 * and the numeric mid, and setters add the data, method and request_method entries that the
 * getters read back.
 */
package com.bm.sc.bebasbayar.message;

import java.io.Serializable;
import java.util.HashMap;

public class ServiceMessage extends HashMap<String, Serializable> {

    public ServiceMessage(HashMap<String, Serializable> hashMap) {
        super(hashMap);
    }

    public ServiceMessage(String prefixTAG, int messageID) {
        put("service", prefixTAG);
        put("mid", messageID);
    }


    public void setData(Serializable data) {
        put("data", data);
    }

    public void setMethod(String methodName) {
        put("method", methodName);
    }

    public void setRequestMethod(String requestMethod) {
        put("request_method", requestMethod);
    }

    public Serializable getData() {
        return get("data");
    }

    public int getMid() {
        // Unboxes the Integer that the constructor stored under mid.
        return (Integer) get("mid");
    }


    public String getService() {
        return (String) get("service");
    }

}
