/*
 * Caches lists, fetched data with their last-request markers, per-item maps and display markers
 * under "prop:temp:" keys in the shared session store. All reads and writes go through the
 * inherited BaseSession methods. clear() removes the lists and data it names. The other keys
 * survive until clearAll or a version-change wipe in BaseSession: the shown markers and the
 * calendar, cashback, referral, shop-category, search and showcase entries.
 */
package com.bm.sc.bebasbayar.setting.session;

import android.content.Context;

/**
 * Adds no behaviour beyond clear(). Every access goes through BaseSession with these constant
 * keys.
 */
public class DataSession extends BaseSession {

    public static final String MASTER_KEY = "prop:temp:"
    ;

    public static final String PROPERTY_LIST_PROVINCE = MASTER_KEY //
            + "province"
    ;

    public static final String PROPERTY_LIST_CITY = MASTER_KEY //
            + "city"
    ;

    public static final String PROPERTY_LIST_PAYMENT = MASTER_KEY //
            + "payment"
    ;

    public static final String PROPERTY_LIST_BANK = MASTER_KEY //
            + "bank"
    ;

    public static final String PROPERTY_LIST_BANK_VA = MASTER_KEY //
            + "bank:va"
    ;

    /**
     * PROPERTY_LIST_PULSA is a prefix of PROPERTY_LIST_PULSA_NEW, and PROPERTY_LIST_GAME is a
     * prefix of PROPERTY_LIST_GAME_NEW. A retrieveByPrefix on the shorter key therefore also
     * returns the "new" entry.
     */
    public static final String PROPERTY_LIST_PULSA = MASTER_KEY //
            + "pulsa"
    ;

    public static final String PROPERTY_LIST_PULSA_NEW = MASTER_KEY //
            + "pulsa:new"
    ;

    public static final String PROPERTY_LIST_GAME = MASTER_KEY //
            + "game"
    ;

    public static final String PROPERTY_LIST_GAME_NEW = MASTER_KEY //
            + "game:new"
    ;

    public static final String PROPERTY_LIST_CASH = MASTER_KEY //
            + "cash"
    ;

    public static final String PROPERTY_LIST_MASKAPAI = MASTER_KEY //
            + "maskapai"
    ;

    public static final String PROPERTY_LIST_MASKAPAI_CONFIG = MASTER_KEY //
            + "maskapai:config"
    ;

    public static final String PROPERTY_LIST_ROUTE = MASTER_KEY //
            + "route"
    ;

    public static final String PROPERTY_LIST_ROUTE_FAVORIT = MASTER_KEY //
            + "route:favorit"
    ;

    public static final String PROPERTY_LIST_ROUTE_DOMESTIK = MASTER_KEY //
            + "route:domestik"
    ;

    public static final String PROPERTY_LIST_STATION = MASTER_KEY //
            + "station"
    ;

    public static final String PROPERTY_TRAIN_BOOK_DATA = MASTER_KEY
            + "train:book"
    ;

    public static final String PROPERTY_BPJS_PROVINCE = MASTER_KEY //
            + "bpjs:province"
    ;

    public static final String PROPERTY_BPJS_CITY = MASTER_KEY //
            + "bpjs:city"
    ;

    public static final String PROPERTY_BPJS_CITY_ALL = MASTER_KEY //
            + "bpjs:city:all"
    ;

    public static final String PROPERTY_BPJS_BRANCH = MASTER_KEY //
            + "bpjs:branch"
    ;

    public static final String PROPERTY_BROADCASH_NEWS_LAST_REQUEST = MASTER_KEY
            + "broadcast:news:last:request"
    ;

    public static final String PROPERTY_BROADCASH_NEWS_DATA = MASTER_KEY
            + "broadcast:news:data"
    ;

    public static final String PROPERTY_CALENDAR_EVENT_LAST_REQUEST = MASTER_KEY
            + "calendar:event:last:request"
    ;

    public static final String PROPERTY_CALENDAR_EVENT_DATA = MASTER_KEY
            + "calendar:event:data"
    ;

    public static final String PROPERTY_PROMO_LAST_REQUEST = MASTER_KEY
            + "promo:last:request"
    ;

    public static final String PROPERTY_PROMO_DATA = MASTER_KEY
            + "promo:data"
    ;

    public static final String PROPERTY_HOME_PROMO_LAST_SHOWN = MASTER_KEY
            + "home:promo:last:shown"
    ;

    public static final String PROPERTY_BANNER_LAST_SHOWN = MASTER_KEY
            + "banner:last:shown"
    ;

    public static final String PROPERTY_INTRO_SHOWN = MASTER_KEY
            + "intro:shown"
    ;

    public static final String PROPERTY_SHARE_LAST_SHOWN = MASTER_KEY
            + "share:last:shown"
    ;

    /**
     * Built on the same master prefix, so the full key is "prop:temp:prop:province:selisih".
     */
    public static final String PROPERTY_PROPINSI_SELISIH_WAKTU = MASTER_KEY
            + "prop:province:selisih"
    ;

    public static final String PROPERTY_TEXT_TRX_MAP = MASTER_KEY
            + "trx:txt"
    ;

    public static final String PROPERTY_AUTO_DEBIT_PRODUCT_MAP = MASTER_KEY
            + "ad:pm"
    ;

    public static final String PROPERTY_COMMISSION_PRODUCT_MAP = MASTER_KEY
            + "comm:product:map"
    ;

    public static final String PROPERTY_COMMISSION_GROUP_MAP = MASTER_KEY
            + "comm:group:map"
    ;

    /**
     * Ends in ":", leaving room for an appended suffix. Because "prop:temp:cashback:" is also a
     * prefix of PROPERTY_CASHBACK_LAST_UPDATE, retrieveByPrefix(PROPERTY_CASHBACK) returns the
     * last-update entries as well.
     */
    public static final String PROPERTY_CASHBACK = MASTER_KEY
            + "cashback:"
    ;

    public static final String PROPERTY_CASHBACK_LAST_UPDATE = MASTER_KEY
            + "cashback:last_update:"
    ;

    /**
     * The trailing ":" leaves room for a suffix. clear() removes no key under this prefix, so such
     * entries persist after it.
     */
    public static final String PROPERTY_REFFERAL_CODE = MASTER_KEY
            + "referral:code:"
    ;

    public static final String PROPERTY_PRODUCT_SHOP_CATEGORY_LAST_REQUEST = MASTER_KEY
            + "product:shop_category:last:request"
    ;

    public static final String PROPERTY_PRODUCT_SHOP_CATEGORY = MASTER_KEY
            + "product:shop_category"
    ;

    public static final String PROPERTY_PRODUCT_SEARCH_POPULAR = MASTER_KEY
            + "product:search:popular"
    ;

    public static final String PROPERTY_SHOWCASE_MAIN_LAST_SHOWN = MASTER_KEY
            + "showcase:main:last:shown"
    ;

    public static final String PROPERTY_SHOWCASE_HOME_LAST_SHOWN = MASTER_KEY
            + "showcase:home:last:shown"
    ;

    /**
     * Each construction reruns BaseSession's version check. The first session built after an app
     * update therefore wipes this cache along with the rest of the store.
     */
    public DataSession(final Context context) {
        super(context);
    }

    /**
     * Removes thirty keys and none of the other sessions' entries. Keys not named here survive:
     * for example, PROPERTY_INTRO_SHOWN is still set after clear().
     */
    @Override
    public void clear() {
        remove(PROPERTY_TEXT_TRX_MAP);
        remove(PROPERTY_AUTO_DEBIT_PRODUCT_MAP);
        remove(PROPERTY_COMMISSION_PRODUCT_MAP);
        remove(PROPERTY_COMMISSION_GROUP_MAP);
        remove(PROPERTY_LIST_BANK);
        remove(PROPERTY_LIST_BANK_VA);
        remove(PROPERTY_LIST_PROVINCE);
        remove(PROPERTY_LIST_CITY);
        remove(PROPERTY_LIST_PAYMENT);
        remove(PROPERTY_LIST_PULSA);
        remove(PROPERTY_LIST_PULSA_NEW);
        remove(PROPERTY_LIST_GAME);
        remove(PROPERTY_LIST_GAME_NEW);
        remove(PROPERTY_LIST_CASH);
        remove(PROPERTY_LIST_MASKAPAI);
        remove(PROPERTY_LIST_MASKAPAI_CONFIG);
        remove(PROPERTY_LIST_ROUTE);
        remove(PROPERTY_LIST_ROUTE_FAVORIT);
        remove(PROPERTY_LIST_ROUTE_DOMESTIK);
        remove(PROPERTY_LIST_STATION);
        remove(PROPERTY_TRAIN_BOOK_DATA);
        remove(PROPERTY_BROADCASH_NEWS_LAST_REQUEST);
        remove(PROPERTY_BROADCASH_NEWS_DATA);
        remove(PROPERTY_PROMO_LAST_REQUEST);
        remove(PROPERTY_PROMO_DATA);
        remove(PROPERTY_BPJS_PROVINCE);
        remove(PROPERTY_BPJS_CITY);
        remove(PROPERTY_BPJS_CITY_ALL);
        remove(PROPERTY_BPJS_BRANCH);
        remove(PROPERTY_PROPINSI_SELISIH_WAKTU);

    }

}
