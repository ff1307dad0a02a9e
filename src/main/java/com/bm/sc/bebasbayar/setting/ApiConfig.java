package com.bm.sc.bebasbayar.setting;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bm.sc.bebasbayar.BuildConfig;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.util.format.Mapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Build settings, the address of the server, the failover configuration and the remote-config
 * look-ups.
 *
 * Every address comes from the system property "bb.server.url" (default
 * "http://127.0.0.1:8080"), so the app only ever talks to the server named there. Each host of
 * MessageSender gets its own path under that address: conf (host 0), api, mp, mp2, msi, msissn, spi, token.
 */
public class ApiConfig {

    /** Name of the preferences file every session class shares. */
    public static final String APP_SESSION = BuildConfig.PREF_KEY;

    public static final String SERVER_URL_PROPERTY = "bb.server.url";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";

    private static final int ENVIRONMENT_DEVELOPMENT = 0;
    private static final int ENVIRONMENT_STAGING = 1;
    private static final int ENVIRONMENT_PRODUCTION = 2;

    /** Remote-config key of the blog feed address (see fetchBlogConfig). */
    private static final String REMOTE_KEY_BLOG = "bb_api_blog";

    public static boolean isLoggable() {
        return BuildConfig.IS_LOGGABLE;
    }

    /** 2 for production, 1 for staging, 0 otherwise (BuildConfig.ENVIRONMENT). */
    public static int getEnvironment() {
        if ("production".equalsIgnoreCase(BuildConfig.ENVIRONMENT)) return ENVIRONMENT_PRODUCTION;
        if ("staging".equalsIgnoreCase(BuildConfig.ENVIRONMENT)) return ENVIRONMENT_STAGING;
        return ENVIRONMENT_DEVELOPMENT;
    }

    /** The server address without a trailing slash. */
    private static String getServerURL() {
        String url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL).trim();
        if (url.isEmpty()) url = DEFAULT_SERVER_URL;
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /** Addresses of the configuration call (host 0), tried in order. */
    public static String[] getServerURLs() {
        return new String[]{getServerURL() + "/conf"};
    }

    /**
     * The configuration used when the server's own cannot be had: a flat JSON object in the shape
     * of the configuration reply, keys being full property names. Lists are JSON arrays (stored as
     * sets), objects are stored one entry per key, and "BBMAXIPAY" marks the reply as valid.
     */
    public static String getFailoverConfig() {
        String base = getServerURL();
        LinkedHashMap<String, Object> conf = new LinkedHashMap<>();
        conf.put("BBMAXIPAY", "1");

        conf.put(ConfigSession.PROPERTY_LIST_API_URL, list(base + "/api"));
        conf.put(ConfigSession.PROPERTY_LIST_MP_URL, list(base + "/mp"));
        conf.put(ConfigSession.PROPERTY_LIST_MP_ALT_URL, list(base + "/mp2"));
        conf.put(ConfigSession.PROPERTY_LIST_MSI_URL, list(base + "/msi"));
        conf.put(ConfigSession.PROPERTY_LIST_MSI_SSN_URL, list(base + "/msissn"));
        conf.put(ConfigSession.PROPERTY_LIST_SPI_URL, list(base + "/spi"));
        conf.put(ConfigSession.PROPERTY_LIST_TOKEN_URL, list(base + "/token"));
        conf.put(ConfigSession.PROPERTY_API_BLOG, list(base + "/blog/wp-json/wp/v2/posts"));

        conf.put(ConfigSession.PROPERTY_LIST_SMS_CENTER, list("080000000001", "080000000002", "080000000003"));
        conf.put(ConfigSession.PROPERTY_LIST_INTRO_IMAGES, list(base + "/static/intro/1.png",
                base + "/static/intro/2.png", base + "/static/intro/3.png", base + "/static/intro/4.png"));
        conf.put(ConfigSession.PROPERTY_LIST_LATEST_FEATURE, list("Tampilan beranda baru",
                "Pembayaran lewat QR"));
        conf.put(ConfigSession.PROPERTY_LIST_START_CAROUSEL, list(base + "/static/carousel/1.png",
                base + "/static/carousel/2.png"));

        conf.put(ConfigSession.PROPERTY_APP_TOKEN, "local-sc-token");
        conf.put(ConfigSession.PROPERTY_APP_DEF_ID, "12006");
        conf.put(ConfigSession.PROPERTY_APP_MIN_VERSION_CODE, String.valueOf(BuildConfig.VERSION_CODE));
        conf.put(ConfigSession.PROPERTY_APP_MIN_VERSION_NAME, BuildConfig.VERSION_NAME);
        conf.put(ConfigSession.PROPERTY_APP_MASTER_ID, "10000");
        conf.put(ConfigSession.PROPERTY_APP_REG_GUIDE_INDEX, "1");

        LinkedHashMap<String, String> url = new LinkedHashMap<>();
        url.put(ConfigSession.KEY_URL_LANDING, base + "/");
        url.put(ConfigSession.KEY_URL_REG_GUIDE, base + "/panduan-daftar/");
        url.put(ConfigSession.KEY_URL_DASHBOARD, base + "/dashboard/");
        url.put(ConfigSession.KEY_URL_INVOICE, base + "/invoice/");
        url.put(ConfigSession.KEY_URL_FAVICON, base + "/static/favicon.png");
        url.put(ConfigSession.KEY_URL_LIVECHAT, base + "/livechat/");
        url.put(ConfigSession.KEY_URL_QR_STICKER, base + "/qrsticker/");
        url.put(ConfigSession.KEY_URL_STATIC_LANDING, base + "/static/");
        url.put(ConfigSession.KEY_URL_STATIC_DASHBOARD, base + "/static/dashboard/");
        url.put(ConfigSession.KEY_URL_SSN, base + "/ssn/");
        url.put(ConfigSession.KEY_URL_SSN_PRODUCT, base + "/ssn/product/");
        conf.put(ConfigSession.PROPERTY_URL, url);

        LinkedHashMap<String, String> exitShare = new LinkedHashMap<>();
        exitShare.put(ConfigSession.KEY_EXIT_SHARE_COMMISSION, "Rp 10.000");
        exitShare.put(ConfigSession.KEY_EXIT_SHARE_URL, base + "/share?ref=%s");
        exitShare.put(ConfigSession.KEY_EXIT_SHARE_TIMING, "7");
        conf.put(ConfigSession.PROPERTY_EXIT_SHARE, exitShare);

        return Mapper.mapToJSON(conf).toString();
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Fetches and activates the remote configuration; the callback gets whether the fetch
     * succeeded (the previous values stay in use when it did not).
     */
    public static void fetchRemoteConfig(Context context, final BBCallback<Boolean> callback) {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) remoteConfig.activateFetched();
                if (callback != null) callback.do_callback(0, task.isSuccessful());
            }
        });
    }

    /**
     * The remote-config value of key, with the defaults of the given XML resource, or null when
     * it has none; the callback gets it whether or not the fetch succeeded.
     */
    public static void fetchConfig(Context context, int xmlDefaults, final String key, final BBCallback<String> callback) {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(xmlDefaults);
        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) remoteConfig.activateFetched();
                String value = remoteConfig.getString(key);
                if (callback != null) callback.do_callback(0, value == null || value.isEmpty() ? null : value);
            }
        });
    }

    /**
     * The splash background address that the last server configuration gave
     * ("prop:conf:app:splash:bg"), or "" when it gave none.
     */
    public static void fetchSplashConfig(Context context, BBCallback<String> callback) {
        String url = new ConfigSession(context).retrieve(ConfigSession.PROPERTY_SPLASH_BG);
        if (callback != null) callback.do_callback(0, url);
    }

    /**
     * The blog feed address from the remote configuration, or null when it names none; callers
     * then read the list "prop:conf:api:blog" of the server configuration.
     */
    public static void fetchBlogConfig(Context context, final BBCallback<String> callback) {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) remoteConfig.activateFetched();
                String url = remoteConfig.getString(REMOTE_KEY_BLOG);
                if (callback != null) callback.do_callback(0, url == null || url.trim().isEmpty() ? null : url);
            }
        });
    }
}
