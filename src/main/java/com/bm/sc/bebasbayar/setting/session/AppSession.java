/*
 * Holds the merchant's signed-in profile, balance, points, lock flag and auth token as encrypted
 * strings in the preference store that BaseSession opens. Each value sits under a key built from
 * the "prop:app:" prefix. Callers write through the inherited store and read with retrieve, and
 * the three boolean checks read those same keys back. clear() deletes the profile keys one at a
 * time, while the inherited clearAll wipes the whole store shared with the other sessions.
 */
package com.bm.sc.bebasbayar.setting.session;

import android.content.Context;

public class AppSession extends BaseSession {

    /**
     * Because every key below starts with this prefix, retrieveByPrefix(MASTER_KEY) picks up only
     * app entries, not the "prop:conf:" or "prop:temp:" entries that live in the same preference
     * file.
     */
    public static final String MASTER_KEY = "prop:app:"
    ;

    public static final String PROPERTY_MERCHANT_ID = MASTER_KEY //
            + "merchantid"
    ;

    public static final String PROPERTY_MERCHANT_PIN = MASTER_KEY //
            + "merchantpin"
    ;

    public static final String PROPERTY_LOG_FROM_SOSMED = MASTER_KEY //
            + "logged:sosmed"
    ;

    public static final String PROPERTY_SMARTLOCK_PROPERTIES = MASTER_KEY //
            + "logged:smartlock:properties"
    ;

    public static final String PROPERTY_MERCHANT_NEW_MAIL = MASTER_KEY //
            + "newmail"
    ;

    public static final String PROPERTY_OWNER_NAME = MASTER_KEY //
            + "ownername"
    ;

    public static final String PROPERTY_BALANCE = MASTER_KEY //
            + "balance"
    ;

    public static final String PROPERTY_HANDPHONE = MASTER_KEY //
            + "handphone"
    ;

    public static final String PROPERTY_EMAIL = MASTER_KEY //
            + "email"
    ;

    public static final String PROPERTY_ADDRESS = MASTER_KEY //
            + "merchantaddress"
    ;

    public static final String PROPERTY_CITY = MASTER_KEY //
            + "merchantcity"
    ;

    public static final String PROPERTY_PROVINCE = MASTER_KEY //
            + "merchantprovince"
    ;

    public static final String PROPERTY_POSTCODE = MASTER_KEY //
            + "merchantpostcode"
    ;

    public static final String PROPERTY_LOCK = MASTER_KEY //
            + "lock"
    ;

    public static final String PROPERTY_COMISSION = MASTER_KEY //
            + "commission"
    ;

    public static final String PROPERTY_LEVEL = MASTER_KEY //
            + "level"
    ;

    public static final String PROPERTY_GENDER = MASTER_KEY //
            + "gender"
    ;

    public static final String PROPERTY_MERCHANT_NAME = MASTER_KEY //
            + "merchantname"
    ;

    public static final String PROPERTY_REGISTRATION_DETAIL = MASTER_KEY //
            + "regdetail"
    ;

    public static final String PROPERTY_PRIVILEGE = MASTER_KEY //
            + "privilege"
    ;

    public static final String PROPERTY_AUTH_TOKEN = MASTER_KEY //
            + "token"
    ;

    /**
     * This key is itself a prefix of PROPERTY_CART_DATA, so retrieveByPrefix(PROPERTY_CART) also
     * returns every "prop:app:shopping:cart:data:..." entry.
     */
    public static final String PROPERTY_CART = MASTER_KEY //
            + "shopping:cart"
    ;

    /**
     * Use :identifier postfix
     */
    public static final String PROPERTY_CART_DATA = MASTER_KEY //
            + "shopping:cart:data:"
    ;

    public static final String PROPERTY_MERCHANT_POINT = MASTER_KEY //
            + "merchant:point"
    ;

    public static final String PROPERTY_AVAILABLE_REWARD_POIN = MASTER_KEY //
            + "merchant:point:reward:available"
    ;

    public AppSession(final Context context) {
        super(context);
    }

    /**
     * Removes each key this class declares except PROPERTY_CART and the entries under
     * PROPERTY_CART_DATA, so a cart outlives clear(). The cart goes only with clearAll or with the
     * version-change wipe in BaseSession.
     */
    @Override
    public void clear() {

        remove(PROPERTY_MERCHANT_ID);
        remove(PROPERTY_MERCHANT_PIN);
        remove(PROPERTY_LOG_FROM_SOSMED);
        remove(PROPERTY_SMARTLOCK_PROPERTIES);
        remove(PROPERTY_MERCHANT_NEW_MAIL);
        remove(PROPERTY_OWNER_NAME);
        remove(PROPERTY_BALANCE);
        remove(PROPERTY_HANDPHONE);
        remove(PROPERTY_EMAIL);
        remove(PROPERTY_ADDRESS);
        remove(PROPERTY_PROVINCE);
        remove(PROPERTY_CITY);
        remove(PROPERTY_POSTCODE);
        remove(PROPERTY_LOCK);
        remove(PROPERTY_COMISSION);
        remove(PROPERTY_LEVEL);
        remove(PROPERTY_GENDER);
        remove(PROPERTY_MERCHANT_NAME);
        remove(PROPERTY_REGISTRATION_DETAIL);
        remove(PROPERTY_PRIVILEGE);
        remove(PROPERTY_AUTH_TOKEN);
        remove(PROPERTY_MERCHANT_POINT);
        remove(PROPERTY_AVAILABLE_REWARD_POIN);

    }

    /**
     * Any non-empty decrypted value counts as locked, even "0" or "false". An absent key reads as
     * "" and gives false.
     */
    public boolean isLocked() {
        return !retrieve(PROPERTY_LOCK).isEmpty();
    }

    /**
     * Both the merchant id and the PIN must be non-empty. If either is missing or was removed by
     * clear(), the session is invalid.
     */
    public boolean isSessionValid() {
        return !retrieve(PROPERTY_MERCHANT_ID).isEmpty() && !retrieve(PROPERTY_MERCHANT_PIN).isEmpty();
    }

    /**
     * True as soon as any non-empty value is stored under PROPERTY_LOG_FROM_SOSMED.
     */
    public boolean loggedFromSocmed() {
        return !retrieve(PROPERTY_LOG_FROM_SOSMED).isEmpty();
    }

}
