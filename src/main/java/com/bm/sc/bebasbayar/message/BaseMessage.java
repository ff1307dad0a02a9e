/*
 * Base of request and reply messages: every field lives in one string-keyed map that subclasses
 * read and write, and each subclass decides which keys hold the response code and the description.
 * Every constructor path seeds via, appid and app_id. The copy constructor moves a message between
 * subclasses by copying the map and then setting the code and description again through the new
 * type's keys. Two factories build fixed error replies and raw-map wrappers.
 */
package com.bm.sc.bebasbayar.message;

import java.util.HashMap;

public abstract class BaseMessage {
    //Response Code
    // API RC
    public static final String RESULT_OK = "00";
    public static final String RESULT_NOK = "05";
    public static final String RESULT_BALANCE_INSUFFICIENT = "06";
    // INTERNAL RC
    public static final String RESULT_UNSPECIFIED = "URC";
    public static final String RESULT_UNPARSED = "NOT";
    public static final String RESULT_UNKNOWN = "IDK";
    public static final String RESULT_CANCELLED = "XYZ";

    public static final String GENERAL_ERROR = "Tidak dapat tersambung ke Server";

    public static final String INDEX_VIA = "via";
    public static final String INDEX_APPID = "appid";
    public static final String INDEX_APP_ID = "app_id";
    public static final String INDEX_VERSION_NAME = "version_name";
    public static final String INDEX_VERSION_CODE = "version_code";
    public static final String INDEX_UUID = "uuid";

    protected HashMap<String, Object> map = new HashMap<>();



    BaseMessage() {
        setItem(INDEX_VIA, "BBMAXIPAY");
        setItem(INDEX_APPID, "SPEEDCASH");
        setItem(INDEX_APP_ID, "SPEEDCASH");
    }

    protected BaseMessage(HashMap<String, Object> map) {
        // The defaults go in first, so any via, appid or app_id in the given map overrides them.
        this();
        this.map.putAll(map);
    }

    protected BaseMessage(BaseMessage base_message) {
        this(base_message.getMap());
        // Subclasses keep the code under different keys, so copying the map is not enough. Copying
        // an MPMessage with response_code 00 into an APIMessage leaves rc unset until this call
        // writes 00 under rc.
        if (!base_message.getResponse_code().equals(BaseMessage.RESULT_UNSPECIFIED))
            setResponse_code(base_message.getResponse_code());
        // Skipped for a blank description. An MPMessage source with no description still passes
        // GENERAL_ERROR, its fallback text.
        if (!base_message.getMessageDescription().isEmpty())
            setMessageDescription(base_message.getMessageDescription());
    }

    public void clear() {
        map.clear();
    }

    public void setItem(String key, Object value) {
        this.map.put(key, value);
    }

    public Object getItem(String key) {
        return map.get(key);
    }

    public HashMap<String, Object> getMap() {
        return map;
    }

    public abstract void setResponse_code(String response_code) ;

    public boolean isOK() {
        return getResponse_code().equals(RESULT_OK);
    }
    public boolean isCancelled() {
        return getResponse_code().equals(RESULT_CANCELLED);}
    public abstract String getResponse_code();

    public abstract String getMessageDescription();

    public String toString() {
        return map.toString();
    }

    public abstract void setMessageDescription(String msg);

    /**
     * Reply with a fixed code and description; its setters ignore writes and its map holds only
     * the three seeded keys.
     */
    public static BaseMessage getErrorInstance(final String _rc, final String _desc) {
        return new BaseMessage() {
            @Override
            public String getResponse_code() {return _rc;}
            @Override
            public String getMessageDescription() {
                return _desc;
            }

            @Override
            public void setResponse_code(String response_code) {

            }

            @Override
            public void setMessageDescription(String msg) {

            }
        };
    }

    /**
     * Wraps a raw map with code URC and a blank description, so the copy constructor skips both
     * and carries over the map alone.
     */
    public static BaseMessage getEmptyInstance(HashMap<String, Object> map) {
        return new BaseMessage(map) {
            @Override
            public String getResponse_code() {
                return BaseMessage.RESULT_UNSPECIFIED;
            }
            @Override
            public String getMessageDescription() {
                return "";
            }

            @Override
            public void setResponse_code(String response_code) {

            }

            @Override
            public void setMessageDescription(String msg) {

            }
        };
    }

}
