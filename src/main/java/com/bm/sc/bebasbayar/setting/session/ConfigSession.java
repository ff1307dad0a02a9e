/*
 * Stores server-supplied configuration under "prop:conf:" keys in the shared session store: app
 * tokens and version limits, URL lists, and grouped settings such as URLs, contact numbers and
 * order options. importMap takes a parsed map whose keys are the full property strings and finds
 * the public PROPERTY_* constants by reflection. It writes each matching entry as a string set, as
 * a group of encrypted sub-keys, or as one encrypted string. Grouped values land under PROPERTY +
 * ":" + sub-key, and clear() removes the plain keys plus exactly the sub-keys named by the KEY_*
 * constants.
 */
package com.bm.sc.bebasbayar.setting.session;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * The inherited clearAll wipes the file shared with AppSession, DataSession and CashOutSession,
 * whereas clear() below touches only configuration keys.
 */
public class ConfigSession extends BaseSession {

    /**
     * Its name does not start with PROPERTY_, so importMap never treats the bare prefix as a key.
     */
    public static final String MASTER_KEY = "prop:conf:"
    ;

    public static final String PROPERTY_APP_TOKEN = MASTER_KEY //
            + "app:token"
    ;

    public static final String PROPERTY_APP_DEF_ID = MASTER_KEY //
            + "app:defid"
    ;

    public static final String PROPERTY_APP_MIN_VERSION_CODE = MASTER_KEY //
            + "app:minversioncode"
    ;

    public static final String PROPERTY_APP_MIN_VERSION_NAME = MASTER_KEY //
            + "app:minversionname"
    ;

    public static final String PROPERTY_APP_REG_GUIDE_INDEX = MASTER_KEY //
            + "app:reg:guide:index"
    ;

    public static final String PROPERTY_APP_MASTER_ID = MASTER_KEY //
            + "app:master:id"
    ;

    public static final String PROPERTY_APP_INSECURE_SSL = MASTER_KEY //
            + "app:insecure:ssl"
    ;

    public static final String PROPERTY_LIST_API_URL = MASTER_KEY //
            + "list:api:url"
    ;

    public static final String PROPERTY_LIST_MP_URL = MASTER_KEY //
            + "list:mp:url"
    ;

    public static final String PROPERTY_LIST_MP_ALT_URL = MASTER_KEY //
            + "list:mp2:url"
    ;

    public static final String PROPERTY_LIST_MSI_URL = MASTER_KEY //
            + "list:msi:url"
    ;

    public static final String PROPERTY_LIST_MSI_SSN_URL = MASTER_KEY //
            + "list:msi:ssn:url"
    ;

    public static final String PROPERTY_LIST_SPI_URL = MASTER_KEY //
            + "list:spi:url"
    ;

    public static final String PROPERTY_LIST_TOKEN_URL = MASTER_KEY //
            + "list:token:url"
    ;

    public static final String PROPERTY_LIST_SMS_CENTER = MASTER_KEY //
            + "list:sms:center"
    ;

    public static final String PROPERTY_LIST_LATEST_FEATURE = MASTER_KEY //
            + "list:latest:feature"
    ;

    public static final String PROPERTY_LIST_INTRO_IMAGES = MASTER_KEY //
            + "list:intro:images"
    ;

    public static final String PROPERTY_LIST_START_CAROUSEL = MASTER_KEY //
            + "list:start:carousel"
    ;

    public static final String PROPERTY_LIST_PROMOTION_SPLASH = MASTER_KEY //
            + "list:promotion:splash"
    ;

    public static final String PROPERTY_LIST_PROMOTION_BANNER = MASTER_KEY //
            + "list:promotion:banner"
    ;

    public static final String PROPERTY_LIST_COMPLAINT_PLACEHOLDER = MASTER_KEY //
            + "list:complaint:placeholder"
    ;

    public static final String PROPERTY_LIST_QR_SSN = MASTER_KEY //
            + "list:qr:ssn"
    ;
    public static final String PROPERTY_LIST_SUPPORTED_BT_PRINTER = MASTER_KEY //
            + "list:bt:printer"
    ;

    /**
     * KEY_* constants are sub-keys, not full keys. For example, KEY_WIKI_PATH under PROPERTY_WIKI
     * is stored as "prop:conf:wiki:path". importMap skips these constants because their names lack
     * the PROPERTY_ start.
     */
    public static final String KEY_WIKI_PATH = "path";
    public static final String KEY_WIKI_USER = "user";
    public static final String KEY_WIKI_PASS = "pass";
    public static final String KEY_WIKI_BASE = "base";
    public static final String PROPERTY_WIKI = MASTER_KEY //
            + "wiki"
    ;

    public static final String KEY_URL_LANDING = "landing";
    public static final String KEY_URL_FAVICON = "favicon";
    public static final String KEY_URL_REG_GUIDE = "regguide";
    public static final String KEY_URL_DASHBOARD = "dashboard";
    public static final String KEY_URL_INVOICE = "invoice";
    public static final String KEY_URL_QR_STICKER = "qrsticker";
    public static final String KEY_URL_RABBITMQ = "rabbitmq";
    public static final String KEY_URL_LIVECHAT = "livechat";
    public static final String KEY_URL_STATIC_LANDING = "static_landing";
    public static final String KEY_URL_STATIC_DASHBOARD = "static_dashboard";
    public static final String KEY_URL_SSN = "ssn";
    public static final String KEY_URL_SSN_PRODUCT = "ssn_product";

    /**
     * A single URL is read with retrieveMap(PROPERTY_URL, KEY_URL_LANDING), which looks up
     * "prop:conf:url:landing".
     */
    public static final String PROPERTY_URL = MASTER_KEY //
            + "url"
    ;

    public static final String KEY_ORDER_MASKAPAI = "maskapai";
    public static final String KEY_ORDER_AUTO_DEBIT = "autodebit";

    public static final String PROPERTY_ORDER = MASTER_KEY //
            + "order"
    ;

    public static final String KEY_EXIT_SHARE_COMMISSION = "commission";
    public static final String KEY_EXIT_SHARE_URL = "url";
    public static final String KEY_EXIT_SHARE_TIMING = "timing";
    public static final String PROPERTY_EXIT_SHARE = MASTER_KEY //
            + "exitshare"
    ;

    public static final String KEY_PREFERENCE_PESAWAT = "pesawat";
    public static final String KEY_PREFERENCE_KERETA = "kereta";
    public static final String PROPERTY_PREFERENCE = MASTER_KEY //
            + "preference"
    ;

    /**
     * These KEY_PREFERENCE_* names are sub-keys of PROPERTY_CONTACT_CENTER, not of
     * PROPERTY_PREFERENCE, and clear() pairs them that way.
     */
    public static final String KEY_PREFERENCE_TELEPON = "telephone";
    public static final String KEY_PREFERENCE_HANDPHONE = "handphone";
    public static final String KEY_PREFERENCE_FAX = "fax";
    public static final String KEY_PREFERENCE_MARKETING = "marketing";
    public static final String KEY_PREFERENCE_SUPPORT = "support";
    public static final String PROPERTY_CONTACT_CENTER = MASTER_KEY //
            + "contact:center"
    ;

    /**
     * Used only as a string sub-key, giving the full key "prop:conf:custom:config:1levelinvite".
     */
    public static final String KEY_CUSTOM_CONF_ONE_LEVEL_INVITE = "1levelinvite";
    public static final String PROPERTY_CUSTOM_CONFIG = MASTER_KEY //
            + "custom:config"
    ;

    public static final String PROPERTY_API_BLOG = MASTER_KEY //
            + "api:blog"
    ;

    public static final String PROPERTY_SPLASH_BG = MASTER_KEY //
            + "app:splash:bg"
    ;

    public ConfigSession(final Context context) {
        super(context);
    }

    /**
     * Plain keys need one remove each. remove deletes the entry whether it held an encrypted
     * string or a set.
     */
    @Override
    public void clear() {

        remove(PROPERTY_APP_TOKEN);
        remove(PROPERTY_APP_DEF_ID);
        remove(PROPERTY_APP_MIN_VERSION_CODE);
        remove(PROPERTY_APP_MIN_VERSION_NAME);
        remove(PROPERTY_APP_REG_GUIDE_INDEX);
        remove(PROPERTY_APP_MASTER_ID);
        remove(PROPERTY_APP_INSECURE_SSL);

        remove(PROPERTY_LIST_API_URL);
        remove(PROPERTY_LIST_MP_URL);
        remove(PROPERTY_LIST_MP_ALT_URL);
        remove(PROPERTY_LIST_MSI_URL);
        remove(PROPERTY_LIST_MSI_SSN_URL);
        remove(PROPERTY_LIST_SPI_URL);
        remove(PROPERTY_LIST_TOKEN_URL);
        remove(PROPERTY_LIST_SMS_CENTER);
        remove(PROPERTY_LIST_LATEST_FEATURE);
        remove(PROPERTY_LIST_INTRO_IMAGES);
        remove(PROPERTY_LIST_START_CAROUSEL);
        remove(PROPERTY_LIST_PROMOTION_SPLASH);
        remove(PROPERTY_LIST_PROMOTION_BANNER);
        remove(PROPERTY_LIST_COMPLAINT_PLACEHOLDER);
        remove(PROPERTY_LIST_QR_SSN);
        remove(PROPERTY_LIST_SUPPORTED_BT_PRINTER);
        remove(PROPERTY_API_BLOG);
        remove(PROPERTY_SPLASH_BG);

        // Grouped values must be removed sub-key by sub-key, because storeMap writes nothing under
        // the bare group key. A sub-key that arrived through importMap without a matching KEY_*
        // constant here stays in place.
        remove(PROPERTY_WIKI + ":" + KEY_WIKI_PATH);
        remove(PROPERTY_WIKI + ":" + KEY_WIKI_USER);
        remove(PROPERTY_WIKI + ":" + KEY_WIKI_PASS);
        remove(PROPERTY_WIKI + ":" + KEY_WIKI_BASE);

        remove(PROPERTY_URL + ":" + KEY_URL_FAVICON);
        remove(PROPERTY_URL + ":" + KEY_URL_LANDING);
        remove(PROPERTY_URL + ":" + KEY_URL_REG_GUIDE);
        remove(PROPERTY_URL + ":" + KEY_URL_DASHBOARD);
        remove(PROPERTY_URL + ":" + KEY_URL_INVOICE);
        remove(PROPERTY_URL + ":" + KEY_URL_QR_STICKER);
        remove(PROPERTY_URL + ":" + KEY_URL_RABBITMQ);
        remove(PROPERTY_URL + ":" + KEY_URL_LIVECHAT);
        remove(PROPERTY_URL + ":" + KEY_URL_STATIC_LANDING);
        remove(PROPERTY_URL + ":" + KEY_URL_STATIC_DASHBOARD);
        remove(PROPERTY_URL + ":" + KEY_URL_SSN);
        remove(PROPERTY_URL + ":" + KEY_URL_SSN_PRODUCT);

        remove(PROPERTY_ORDER + ":" + KEY_ORDER_MASKAPAI);
        remove(PROPERTY_ORDER + ":" + KEY_ORDER_AUTO_DEBIT);

        remove(PROPERTY_EXIT_SHARE + ":" + KEY_EXIT_SHARE_COMMISSION);
        remove(PROPERTY_EXIT_SHARE + ":" + KEY_EXIT_SHARE_URL);
        remove(PROPERTY_EXIT_SHARE + ":" + KEY_EXIT_SHARE_TIMING);

        remove(PROPERTY_PREFERENCE + ":" + KEY_PREFERENCE_PESAWAT);
        remove(PROPERTY_PREFERENCE + ":" + KEY_PREFERENCE_KERETA);

        remove(PROPERTY_CONTACT_CENTER + ":" + KEY_PREFERENCE_TELEPON);
        remove(PROPERTY_CONTACT_CENTER + ":" + KEY_PREFERENCE_HANDPHONE);
        remove(PROPERTY_CONTACT_CENTER + ":" + KEY_PREFERENCE_FAX);
        remove(PROPERTY_CONTACT_CENTER + ":" + KEY_PREFERENCE_MARKETING);
        remove(PROPERTY_CONTACT_CENTER + ":" + KEY_PREFERENCE_SUPPORT);

        remove(PROPERTY_CUSTOM_CONFIG + ":" + KEY_CUSTOM_CONF_ONE_LEVEL_INVITE);
    }


    // stores every entry whose key matches the value of a PROPERTY_* field
    public void importMap(HashMap<String, Object> map) throws IllegalAccessException {

        // getFields returns public fields only, inherited ones included, in no fixed order. Order
        // does not matter here because each field is handled on its own.
        for (Field field : this.getClass().getFields()) {
            if (!field.getName().startsWith("PROPERTY_")) {
                continue;
            }

            // The fields are static, so the instance argument is ignored. The cast holds because
            // every PROPERTY_* field here is a String. IllegalAccessException is declared by
            // Field.get, but these fields are public.
            String key = (String) field.get(this);

            // Map entries whose key matches no PROPERTY_* value are ignored. A present key mapped
            // to null falls through to value.toString() and throws NullPointerException.
            if (map.containsKey(key)) {
                final Object value = map.get(key);

                // A list becomes an unencrypted string set. The LinkedHashSet drops duplicates, so
                // ["a", "b", "a"] is stored as {"a", "b"}.
                if (value instanceof ArrayList) {
                    storeSet(key, new LinkedHashSet<>((ArrayList<String>) value));
                } else if (value instanceof HashMap) {
                    storeMap(key, (HashMap<String, String>) value);
                } else {
                    store(key, value.toString());
                }

            }

        }


    }

}
