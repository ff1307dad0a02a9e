/*
 * Maps a promotion view-type key to the list adapter that renders it, passing the same invoker and
 * source ID to whichever adapter it builds. getPromotionAdapter tests the key against the
 * constants in order and returns a new adapter on each call; any key that matches none of the
 * tests, including the splash key, yields a splash adapter.
 */
package com.bm.sc.bebasbayar.helper;

import com.bm.sc.bebasbayar.adapter.list.AbstractPromotionAdapter;
import com.bm.sc.bebasbayar.adapter.list.promotion.BannerPromotionAdapter;
import com.bm.sc.bebasbayar.adapter.list.promotion.EmailPromotionAdapter;
import com.bm.sc.bebasbayar.adapter.list.promotion.SalesLetterPromotionAdapter;
import com.bm.sc.bebasbayar.adapter.list.promotion.SplashPromotionAdapter;
import com.bm.sc.bebasbayar.adapter.list.promotion.TextPromotionAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;

import java.util.HashMap;

public class PromotionAdapterFactory {

    public static final String P_BANNER = "p_banner"; //banner promotion
    public static final String P_SMS = "p_sms"; //text promotion

    public static final String P_SPLASH = "p_splash"; //splash promotion
    public static final String P_TWITTER = "p_twitter"; //text promotion
    public static final String P_MEME = "p_meme"; //sales letter promotion

    public static final String P_EMAIL="p_sl_email";
    public static final String P_TEXT="p_sl_text";

    /**
     * viewType must not be null, since each test calls equals on it.
     */
    public static AbstractPromotionAdapter getPromotionAdapter(AdapterInvoker<HashMap<String,Object>> invoker,String viewType,String sourceId){
        if(viewType.equals(P_BANNER)){
            return new BannerPromotionAdapter(invoker,sourceId);
        }
        if(viewType.equals(P_TEXT) || viewType.equals(P_MEME)){
            return new SalesLetterPromotionAdapter(invoker,sourceId);
        }
        if((viewType.equals(P_SMS) || viewType.equals(P_TWITTER))){
            // The flag is true only for the twitter key, so SMS and twitter share one adapter
            // class that differs by that flag.
            return new TextPromotionAdapter(invoker,sourceId,viewType.equals(P_TWITTER));
        }
        if(viewType.equals(P_EMAIL)){
            return new EmailPromotionAdapter(invoker,sourceId);
        }
        return new SplashPromotionAdapter(invoker,sourceId);
    }
}
