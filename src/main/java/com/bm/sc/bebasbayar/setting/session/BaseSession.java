/*
 * Wraps one private SharedPreferences file, named by ApiConfig.APP_SESSION and opened by every
 * session subclass. Single strings are stored encrypted with one process-wide AES key, while
 * string sets are stored as they are. Each construction first compares the installed versionCode
 * with the one saved at the last run and erases the whole file when they differ, and only then
 * makes sure the key exists. Subclasses supply the key constants and their own clear(), and do all
 * reads and writes through these shared helpers.
 */
package com.bm.sc.bebasbayar.setting.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.util.format.Encrypt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

public abstract class BaseSession {


    /**
     * Written with putInt rather than store, so it stays unencrypted and is read back with getInt.
     */
    private static final String APP_VERSION_IDENTIFIER
            = "BBMAXIPAY".replace(' ', ':') + ":app:ver:id";

    private SharedPreferences sharedPreferences;

    protected Context context;
    private static SecretKeySpec secretKeySpec;

    protected BaseSession(final Context context) {
        this.context = context;

        sharedPreferences = context.getSharedPreferences(ApiConfig.APP_SESSION,
                Context.MODE_PRIVATE);

        // The default is 0 when nothing has been saved. On a first run with versionCode 5, the 0
        // differs from 5, so the file is wiped and 5 is saved.
        int preValue = sharedPreferences.getInt(APP_VERSION_IDENTIFIER, 0);

        // Stays -1 if the package lookup fails. That -1 is then saved, so later runs that fail the
        // same way compare equal and do not wipe again.
        int postValue = -1;
        try {
            postValue = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // stored data is dropped whenever the installed version changes
        if (preValue != postValue) {
            // Must come before the putInt below. Otherwise this clear would also erase the version
            // code that was just written.
            clearAll();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(APP_VERSION_IDENTIFIER, postValue);
            editor.apply();
        }

        // Only the first session constructed in the process builds the key. Every later instance,
        // of any subclass, reuses it, so values written by one session decrypt in another.
        if (secretKeySpec == null) {
            secretKeySpec = Encrypt.generateAESKey("SESSION_KEY_PLACEHOLDER");
        }

    }


    /**
     * Clears the entire shared file: all subclasses' entries and the saved version code, not just
     * this subclass's keys.
     */
    public void clearAll() {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();

    }

    public void remove(final String key) {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();

    }

    public void store(final String key, final String val) {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The raw preference holds the encrypted form of val, so a direct getString on this key
        // does not return val.
        editor.putString(key, Encrypt.encryptAES(val, secretKeySpec));
        editor.apply();

    }

    public String retrieve(final String key) {

        String retResult = sharedPreferences.getString(key, "");

        // A missing key and an empty stored value both return "" without calling decrypt.
        if (retResult.isEmpty()) {
            return "";
        }

        return Encrypt.decryptAES(retResult, secretKeySpec);

    }

    public void storeSet(String key, Set<String> value) {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(key, value);
        editor.apply();

    }

    public Set<String> retrieveSet(final String key) {

        // Sets were written unencrypted by storeSet and are returned as they are. A missing or
        // empty set becomes a new HashSet, so the result is never null. A non-empty result is the
        // instance the preferences hold, which Android requires callers not to modify.
        Set<String> ret = sharedPreferences.getStringSet(key, null);

        if (ret == null || ret.isEmpty()) {
            return new HashSet<>();
        }

        return ret;

    }

    public void storeMap(final String prefix, HashMap<String, String> map) {

        // Each entry becomes its own encrypted key, prefix + ":" + entry key. For example, prefix
        // "prop:conf:url" with entry "landing" gives "prop:conf:url:landing", which
        // retrieveMap(prefix, "landing") reads back.
        for (String key : map.keySet()) {
            store(prefix + ":" + key, map.get(key));
        }

    }

    public String retrieveMap(final String prefix, final String key) {
        return retrieve(prefix + ":" + key);
    }

    public HashMap<String, String> retrieveByPrefix(final String prefix) {

        final Map<String, ?> all = sharedPreferences.getAll();
        final HashMap<String, String> m = new HashMap<>();

        for (String key : all.keySet()) {
            // This is a plain startsWith match, and the result keeps the full stored key. For
            // example, the entry comes back as "prop:conf:url:landing", not "landing".
            if (key.startsWith(prefix)) {
                String value = Encrypt.decryptAES(
                        String.valueOf(all.get(key)), secretKeySpec);

                m.put(key, value);

            }

        }

        return m;

    }

    public abstract void clear();

    SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

}
