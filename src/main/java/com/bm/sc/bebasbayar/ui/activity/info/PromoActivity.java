/*
 * Shows promotions in a list, either from a session cache while it is fresh or fetched from the
 * server, and opens a tapped promo's page in a web dialog with tracking parameters. getPromo
 * chooses between the two paths using the cached data and its age in seconds. Both paths add to
 * the same adapter and toggle the loading, list and empty views the same way. A successful fetch
 * with an affiliate entry writes the raw response map, the time and that entry back to the
 * session, and the cache path reads them from there.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.PromoEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.PromosiMessage;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.LiveChatFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PromoActivity extends BaseActivity implements FlexibleAdapter.OnItemClickListener {

    /**
     * Base URL put in front of promo links that are not absolute. It is read once in onCreate from
     * the "prop:conf:url" map.
     */
    private String url_landing;
    private ArrayList<PromoEntity> data_promo = new ArrayList<>();
    private FlexibleAdapter<PromoEntity> adapter;
    private RecyclerView flp_list;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_list_promo;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url_landing = configSession.retrieveMap("prop:conf:url", "landing");

        flp_list = findViewById(R.id.flp_list);
        flp_list.setLayoutManager(new SmoothScrollLinearLayoutManager(this));
        flp_list.setNestedScrollingEnabled(false);
        // The adapter starts empty and is attached before loading, so either path in getPromo only
        // has to add items to it.
        adapter = new FlexibleAdapter<>(new ArrayList<PromoEntity>(), this);
        flp_list.setAdapter(adapter);
        getPromo();
    }

    private void getPromo() {
        long last_request = Var.toLong(dataSession.retrieve("prop:temp:promo:last:request"), 0);
        long now = System.currentTimeMillis() / 1000;
        int cache_duration = getResources().getInteger(R.integer.broadcast_news_cache_duration);
        String items = dataSession.retrieve("prop:temp:promo:data");
        // The cache is used only when the stored data is non-empty and younger than the duration.
        // For example, stored at 1000, now 1300 and duration 600 gives an age of 300, which is
        // under 600, so no request is sent; at an age of 600 or more it fetches again. The
        // duration comes from the same resource as the news cache.
        if (!items.isEmpty() && (now - last_request)  < cache_duration) {
            if (ApiConfig.isLoggable()) Log.e("CONTENT PROMO HOME", "Load from Cache");
            // The cached JSON is the whole response map, so PromosiMessage rebuilds the same
            // packed promo list that the network path produced.
            PromosiMessage message = new PromosiMessage(Mapper.jsonToMap(items));
            data_promo.clear();
            data_promo = new ArrayList<>(message.getPackedData());
            adapter.addItems(0, data_promo);

            // The first "afiliasi" entry is saved in the session as the referral code.
            ArrayList links = Var.toArrayList(message.getItem("afiliasi"));
            if (!links.isEmpty()) {
                dataSession.store("prop:temp:referral:code:", (String) links.get(0));
            }

            findViewById(R.id.flp_list_loading).setVisibility(View.GONE);
            if (data_promo.size() > 0) {
                flp_list.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.flp_list_empty).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.empty_text)).setText("Belum ada promo untuk Anda, terus gunakan aplikasi BebasBayar untuk mendapatkan ratusan promo spesial untuk Anda.");
            }
        } else {

            // Asks for published promos for this merchant's outlet id, as a GET request without
            // credentials or a progress indicator.
            PromosiMessage mPromo = new PromosiMessage("p_code");
            mPromo.setItem("is_published", "1");
            mPromo.setItem("outletid", new AppSession(this).retrieve("prop:app:merchantid"));
            MessageComposer mc = new MessageComposer(2, mPromo.getPath());
            mc.setRequest_method("GET");
            mc.setData_type(2);
            mc.setIs_credential(false);
            mc.setIs_show_progress(false);
            mc.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {

                }

                @Override
                public void afterProcess(BaseMessage item) {
                    findViewById(R.id.flp_list_loading).setVisibility(View.GONE);
                    PromosiMessage message = new PromosiMessage(item);
                    // A fresh list is used, so a failed response shows the empty view even if
                    // data_promo held items before.
                    data_promo = new ArrayList<>();
                    if (message.isOK()) {
                        data_promo.addAll(message.getPackedData());
                        adapter.addItems(0, data_promo);

                        ArrayList links = Var.toArrayList(message.getItem("afiliasi"));
                        // The response is cached only when it carries an affiliate entry. A
                        // successful response without one is still shown, but the promos are
                        // fetched again next time.
                        if (!links.isEmpty()) {
                            long now = System.currentTimeMillis() / 1000;
                            dataSession.store("prop:temp:promo:last:request", String.valueOf(now));
                            dataSession.store("prop:temp:promo:data", Mapper.mapToJSON(message.getMap()).toString());
                            dataSession.store("prop:temp:referral:code:", (String) links.get(0));
                        }
                    }

                    if (data_promo.size() > 0) {
                        flp_list.setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.flp_list_empty).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.empty_text)).setText("Belum ada promo untuk Anda, terus gunakan aplikasi BebasBayar untuk mendapatkan ratusan promo spesial untuk Anda.");
                    }
                }

                @Override
                public void backgroundProcess(long bytesRead, long contentLength, boolean done) {

                }
            });
            MessageSender md = new MessageSender(this, mc);
            md.setRequestMessage(mPromo);
            md.execute();
        }
    }

    @Override
    public boolean onItemClick(View view, int position) {
        PromoEntity item = adapter.getItem(position);
        Map<String, Object> params = new HashMap<String, Object>();
        // utm_source becomes "bbmaxipayv1.2", utm_campaign is the promo id, and utm_content is its
        // title.
        params.put("utm_source", "BBMAXIPAY".toLowerCase() + "v1.2");
        params.put("utm_campaign", item.getId());
        params.put("utm_content", item.getTitle());
        params.put("utm_medium", "promo-kunjungi");
        Bundle bundle = new Bundle();
        // A link starting with "http" is used as is. Any other link is treated as a path under
        // url_landing and also gets lite=true; for example, "/promo/x" becomes url_landing +
        // "/promo/x".
        String actual_link = item.getUrl_link().startsWith("http") ? item.getUrl_link() : (url_landing + item.getUrl_link());
        if (!item.getUrl_link().startsWith("http")) params.put("lite", "true");
        bundle.putString("title", "Promo BebasBayar");
        bundle.putString("url", actual_link);
        bundle.putBoolean("isShare", true);
        // The map is a HashMap, which is Serializable, so the cast holds.
        bundle.putSerializable("params", (Serializable) params);
        LiveChatFragment lccoidf = new LiveChatFragment();
        lccoidf.setArguments(bundle);
        lccoidf.show(getSupportFragmentManager(), "Promo BebasBayar");
        return false;
    }

}
