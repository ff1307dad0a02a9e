package com.bm.sc.bebasbayar.handler;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import com.bm.sc.bebasbayar.iface.MessageProcess;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;

/**
 * Describes one HTTP call: target host, path, body and header maps, and flags. Defaults:
 * credentials, encryption and progress on; not cancelable; GET; form-encoded body; no retries.
 */
public class MessageComposer {

    /* begin::message host-reference */
    public static final int TO_CONF = 0;
    public static final int TO_MP = 1;
    public static final int TO_API = 2;
    public static final int TO_MSI = 3;
    public static final int TO_SPI = 4;
    public static final int TO_TOKEN = 5;
    public static final int TO_MSI_SSN = 6;
    public static final int TO_MP_ALT = 7;
    /**
     * Has no case in the constructor switch, so its tag uses the unknown prefix.
     */
    public static final int TO_CUSTOM = 99;

    /**
     * Host Reference
     * <ul>
     * <li>{@link #TO_CONF}</li>
     * <li>{@link #TO_MP}</li>
     * <li>{@link #TO_API}</li>
     * <li>{@link #TO_MSI}</li>
     * <li>{@link #TO_SPI}</li>
     * <li>{@link #TO_TOKEN}</li>
     * <li>{@link #TO_MSI_SSN}</li>
     * </ul>
     *
     * @see #getHost()
     */
    @IntDef({
            // CLASS retention means only lint checks this set. At runtime any int is accepted by
            // the constructor.
            TO_CONF,
            TO_MP,
            TO_API,
            TO_MSI,
            TO_SPI,
            TO_TOKEN,
            TO_MSI_SSN,
            TO_MP_ALT,

            TO_CUSTOM
    })
    @Retention(RetentionPolicy.CLASS)
    public @interface MessageHost {
    }

    /**
     * Host options for constructor
     *
     * @see #MessageComposer(int, String)
     * @see #TO_CONF
     * @see #TO_MP
     * @see #TO_API
     * @see #TO_MSI
     * @see #TO_SPI
     * @see #TO_TOKEN
     * @see #TO_MSI_SSN
     */
    private final int host;
    /**
     * Based on URI
     *
     * @see #MessageComposer(int, String)
     * @see #getPath()
     */
    private final String path;
    /**
     * @see #getMessage()
     * @see #addMessage(String, Object)
     */
    private final HashMap<String, Object> message = new HashMap<>();
    /**
     * @see #getHeader()
     * @see #addHeader(String, String)
     */
    private final HashMap<String, String> header = new HashMap<>();
    /**
     * Object of MessageProcess
     *
     * @see #getMessageProcess()
     * @see #setMessageProcess(MessageProcess)
     */
    private MessageProcess messageProcess = null;
    /**
     * @see #is_credential()
     * @see #setIs_credential(boolean)
     */
    private boolean is_credential = true;
    /**
     * @see #is_encrypted()
     * @see #setIs_encrypted(boolean)
     */
    private boolean is_encrypted = true;
    /**
     * @see #is_show_progress()
     * @see #setIs_show_progress(boolean)
     */
    private boolean is_show_progress = true;
    /**
     * @see #is_cancelable()
     * @see #setIs_cancelable(boolean)
     */
    private boolean is_cancelable = false;
    /**
     * Independent of cacheControl; setting one does not change the other.
     */
    private boolean cacheable = false;
    private CacheControl cacheControl;

    /**
     * Available message format
     * <p>
     * <ul>
     * <li>{@link #FORMAT_JSON}</li>
     * <li>{@link #FORMAT_FORM_ENCODED}</li>
     * </ul>
     *
     * @see #getData_type()
     * @see #setData_type(int)
     */
    @IntDef({
            FORMAT_JSON,
            FORMAT_FORM_ENCODED,
            FORMAT_PLAIN
    })
    @Retention(RetentionPolicy.CLASS)
    public @interface MessageFormat {
    }

    /**
     * Declared as byte but stored in the int data_type; the value widens without change. Setters
     * take any int at runtime, since the annotation is lint-only.
     */
    public static final byte FORMAT_JSON = 1;
    public static final byte FORMAT_FORM_ENCODED = 2;
    public static final byte FORMAT_PLAIN = 3;

    /**
     * @see #MessageComposer(int, String)
     * @see #getData_type()
     * @see #setData_type(int)
     */
    private int data_type = FORMAT_FORM_ENCODED;

    public static final String POST = "POST";
    public static final String GET = "GET";

    public static final String CT_PLAIN_KEY = "plain:holder";

    /**
     * Available http message method
     * <p>
     * <ul>
     * <li>{@link #POST}</li>
     * <li>{@link #GET}</li>
     * </ul>
     *
     * @see #getRequest_method()
     * @see #setRequest_method(String)
     */
    @StringDef({
            POST,
            GET
    })
    @Retention(RetentionPolicy.CLASS)
    public @interface HTTPMethod {
    }

    /**
     * @see #MessageComposer(int, String)
     * @see #getRetry_count()
     * @see #setRetry_count(int)
     */
    private int retry_count = 0;
    /**
     * @see #getRequest_method()
     * @see #setRequest_method(String)
     */
    private String request_method = GET;
    /**
     * @see #MessageComposer(int, String)
     * @see #getConnection_tag()
     * @see #setConnection_tag(String)
     */
    private String connection_tag;

    /**
     * Plain ints with no unit recorded in this class. The setters accept any value, including zero
     * or negative numbers, without checks.
     */
    private int connect_timeout = 10;
    private int read_timeout = 60;
    private int write_timeout = 300;

    public MessageComposer(@MessageHost int host, String path) {
        this.path = path;
        this.host = host;

        String timestamp = path;

        // A null path throws NullPointerException here, so callers must pass a string. An empty
        // path falls back to the current time in milliseconds, so the tag still gets a suffix, for
        // example "HOST_TO_CONF/" followed by the millis digits.
        if (timestamp.isEmpty()) {
            timestamp = String.valueOf(System.currentTimeMillis());
        }

        // The tag is the host label plus the path. For example, TO_API with "user/login" gives
        // "HOST_TO_API/user/login". Two composers with the same host and non-empty path get equal
        // tags.
        switch (host) {
            case TO_CONF:
                this.connection_tag = "HOST_TO_CONF/" + timestamp;
                break;
            case TO_MP:
                this.connection_tag = "HOST_TO_MP/" + timestamp;
                break;
            case TO_API:
                this.connection_tag = "HOST_TO_API/" + timestamp;
                break;
            case TO_MSI:
                this.connection_tag = "HOST_TO_MSI/" + timestamp;
                break;
            case TO_SPI:
                this.connection_tag = "HOST_TO_SPI/" + timestamp;
                break;
            case TO_TOKEN:
                this.connection_tag = "HOST_TO_TOKEN/" + timestamp;
                break;
            case TO_MSI_SSN:
                this.connection_tag = "HOST_TO_MSI_SSN/" + timestamp;
                break;
            case TO_MP_ALT:
                this.connection_tag = "HOST_TO_MP_ALT/" + timestamp;
                break;
            // TO_CUSTOM has no case of its own, so it lands here with "HOST_TO_UNKNOWN/". Any
            // other int that slips past lint does too.
            default:
                this.connection_tag = "HOST_TO_UNKNOWN/" + timestamp;
                break;
        }

        // Every instance starts with a 15-minute max-age control, even though cacheable starts
        // false. The two are set independently.
        this.cacheControl = new CacheControl.Builder()
                .maxAge(15, TimeUnit.MINUTES)
                .build();
    }

    /**
     * {@link #host}
     *
     * @return int ({@link #TO_CONF}, {@link #TO_MP}, {@link #TO_API}, {@link #TO_MSI}, {@link #TO_SPI}, {@link #TO_TOKEN}, ...)
     */
    @MessageHost
    public int getHost() {
        return host;
    }

    /**
     * {@link #path}
     *
     * @return String HTTP message URI
     */
    public String getPath() {
        return path;
    }

    /**
     * {@link #message}
     *
     * @return HashMap<String, Object>
     */
    public HashMap<String, Object> getMessage() {
        // Returns the live map, not a copy, so caller edits change what this composer holds.
        return message;
    }

    /**
     * {@link #message}
     *
     * @param key   String
     * @param value Object
     * @see #message
     */
    public void addMessage(String key, Object value) {
        // A repeated key replaces the earlier value. HashMap allows null keys and values.
        message.put(key, value);
    }

    /**
     * {@link #message}
     *
     * @param message HashMap<String, Object>
     * @see #message
     */
    public void addMessage(HashMap<String, Object> message) {
        // Existing keys are overwritten by the incoming map. A null map throws
        // NullPointerException.
        this.message.putAll(message);
    }

    /**
     * {@link #header}
     *
     * @return HashMap<String, String>
     */
    public HashMap<String, String> getHeader() {
        // Returns the live map; changes made through it are kept.
        return header;
    }

    /**
     * {@link #header}
     *
     * @param key   String
     * @param value String
     * @see #header
     */
    public void addHeader(String key, String value) {
        // A repeated header name replaces the earlier value, so only one value per name is held.
        header.put(key, value);
    }

    /**
     * {@link #header}
     *
     * @param header HashMap<String, String>
     * @see #header
     */
    public void addHeader(HashMap<String, String> header) {
        // Incoming entries overwrite existing ones with the same name. A null map throws
        // NullPointerException.
        this.header.putAll(header);
    }

    /**
     * {@link #messageProcess}
     *
     * @return MessageProcess
     */
    public MessageProcess getMessageProcess() {
        return messageProcess;
    }

    /**
     * {@link #messageProcess}
     *
     * @param messageProcess MessageProcess
     * @see #messageProcess
     * @see MessageProcess
     */
    public void setMessageProcess(MessageProcess messageProcess) {
        this.messageProcess = messageProcess;
    }

    /**
     * {@link #is_credential}
     *
     * @return boolean
     */
    public boolean is_credential() {
        return is_credential;
    }

    /**
     * {@link #is_credential}
     *
     * @param is_credential boolean
     * @see #is_credential
     */
    public void setIs_credential(boolean is_credential) {
        this.is_credential = is_credential;
    }

    /**
     * {@link #is_encrypted}
     *
     * @return boolean
     */
    public boolean is_encrypted() {
        return is_encrypted;
    }

    /**
     * {@link #is_encrypted}
     *
     * @param is_encrypted boolean
     * @see #is_encrypted
     */
    public void setIs_encrypted(boolean is_encrypted) {
        this.is_encrypted = is_encrypted;
    }

    /**
     * {@link #is_show_progress}
     *
     * @return boolean
     */
    public boolean is_show_progress() {
        return is_show_progress;
    }

    /**
     * {@link #is_show_progress}
     *
     * @param is_show_progress boolean
     * @see #is_show_progress
     */
    public void setIs_show_progress(boolean is_show_progress) {
        this.is_show_progress = is_show_progress;
    }

    /**
     * {@link #is_cancelable}
     *
     * @return boolean
     */
    public boolean is_cancelable() {
        return is_cancelable;
    }

    /**
     * {@link #is_cancelable}
     *
     * @param is_cancelable boolean
     * @see #is_cancelable
     */
    public void setIs_cancelable(boolean is_cancelable) {
        this.is_cancelable = is_cancelable;
    }

    /**
     * {@link #data_type}
     *
     * @return int ({@link #FORMAT_JSON}, {@link #FORMAT_FORM_ENCODED} )
     * @see #data_type
     */
    @MessageFormat
    public int getData_type() {
        return data_type;
    }

    /**
     * {@link #data_type}
     *
     * @param data_type int ({@link #FORMAT_JSON}, {@link #FORMAT_FORM_ENCODED} )
     * @see #data_type
     */
    public void setData_type(@MessageFormat int data_type) {
        this.data_type = data_type;
    }

    /**
     * {@link #retry_count}
     *
     * @return int
     * @see #retry_count
     */
    public int getRetry_count() {
        return retry_count;
    }

    /**
     * {@link #retry_count}
     *
     * @param retry_count int
     * @see #retry_count
     */
    public void setRetry_count(int retry_count) {
        // Stored as given; a negative count is not rejected here.
        this.retry_count = retry_count;
    }

    /**
     * {@link #request_method}
     *
     * @return String {@link #POST}, {@link #GET}
     * @see #request_method
     */
    @HTTPMethod
    public String getRequest_method() {
        return request_method;
    }

    /**
     * {@link #request_method}
     *
     * @param request_method String {@link #POST}, {@link #GET}
     * @see #request_method
     */
    public void setRequest_method(@HTTPMethod String request_method) {
        this.request_method = request_method;
    }

    /**
     * {@link #connection_tag}
     *
     * @return String
     * @see #connection_tag
     */
    public String getConnection_tag() {
        return connection_tag;
    }

    /**
     * {@link #connection_tag}
     *
     * @param connection_tag String
     * @see #connection_tag
     */
    public void setConnection_tag(String connection_tag) {
        // Replaces the tag built in the constructor; nothing here rebuilds it from host or path
        // afterwards.
        this.connection_tag = connection_tag;
    }

    public int getConnect_timeout() {
        return connect_timeout;
    }

    public void setConnect_timeout(int connect_timeout) {
        this.connect_timeout = connect_timeout;
    }

    public int getRead_timeout() {
        return read_timeout;
    }

    public void setRead_timeout(int read_timeout) {
        this.read_timeout = read_timeout;
    }

    public int getWrite_timeout() {
        return write_timeout;
    }

    public void setWrite_timeout(int write_timeout) {
        this.write_timeout = write_timeout;
    }

    public void setIs_cacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public boolean is_cacheable() {
        return cacheable;
    }

    public void setCacheControl(CacheControl cacheControl) {
        // Replaces the 15-minute default. Null is stored as is.
        this.cacheControl = cacheControl;
    }

    public CacheControl getCacheControl() {
        return cacheControl;
    }
}
