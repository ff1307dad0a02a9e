/*
 * Shows the published promos for the merchant's outlet, loaded from a cached response when it is
 * recent enough and otherwise from a GET request. onViewCreated creates the adapter first and then
 * calls getPromo, because both paths end in adapter calls. The cache lives in DataSession as a
 * request time in seconds plus the response map serialized to JSON. It is written only when the
 * response is OK and its afiliasi list is non-empty. The first afiliasi entry becomes the
 * adapter's masked id on both paths.
 */
package com.bm.sc.bebasbayar.ui.fragment.home;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.PromoEntity;
import com.bm.sc.bebasbayar.adapter.list.PromoAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.PromosiMessage;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import java.util.ArrayList;

/**
 * adapterResult is empty, so taps reported by PromoAdapter cause no action here.
 */
public class ListPromoFragment extends Fragment implements AdapterInvoker<PromoEntity> {
    private PromoAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_promo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        adapter = new PromoAdapter(this);

        // RecyclerView Handler
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.flp_list);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(adapter);

        getPromo();
    }

    private void getPromo() {
        final DataSession dataSession = new DataSession(getActivity());
        // With no stored time the value is 0, which makes the elapsed time the full current epoch
        // and fails the freshness test.
        long last_request = Var.toLong(dataSession.retrieve("prop:temp:promo:last:request"), 0);
        long now_time = System.currentTimeMillis() / 1000;
        int cache_window = getResources().getInteger(R.integer.broadcast_news_cache_duration);
        String last_data = dataSession.retrieve("prop:temp:promo:data");

        // The cache is used only when data exists and the elapsed seconds are below the window.
        // Example: with a window of 300 and a request 120 s ago the cache is read; at 300 s or
        // more a new request is sent.
        if (!last_data.isEmpty() && (now_time - last_request) < cache_window) {
            if (ApiConfig.isLoggable()) {
                Log.e("CONTENT PROMO", "Load from Cache");
            }

            PromosiMessage tmsg = new PromosiMessage(Mapper.jsonToMap(last_data));
            ArrayList<PromoEntity> arrpackedData = new ArrayList<>(tmsg.getPackedData());
            // The same masked id is applied here as on the network path, so cached and fresh lists
            // are rendered alike.
            ArrayList<String> aff = Var.toArrayList(tmsg.getItem("afiliasi"));
            if (!aff.isEmpty()) {
                adapter.setMasked_id(aff.get(0));
            }

            adapter.updateList(arrpackedData);
        } else {
            // p_code is passed to PromosiMessage as given; its path then becomes the request path
            // below.
            PromosiMessage userMessage = new PromosiMessage("p_code");
            userMessage.setItem("is_published", "1");
            userMessage.setItem("outletid", new AppSession(getActivity()).retrieve("prop:app:merchantid"));

            MessageComposer mC = new MessageComposer(2, userMessage.getPath());
            mC.setRequest_method("GET");
            mC.setData_type(2);
            mC.setIs_credential(false);
            mC.setIs_show_progress(false);
            mC.setMessageProcess(new MessageProcess() {
                @Override
                public void backgroundProcess(long progress, long length, boolean up) {

                }

                @Override
                public void preProcess() {
                    // The adapter shows its loading state while the request runs.
                    adapter.setLoadingState(true);
                }

                @Override
                public void afterProcess(BaseMessage response) {
                    PromosiMessage tmsg = new PromosiMessage(response);
                    ArrayList<PromoEntity> arrpackedData = new ArrayList<>();
                    if (tmsg.isOK()) {
                        arrpackedData.addAll(tmsg.getPackedData());
                        ArrayList<String> aff = Var.toArrayList(tmsg.getItem("afiliasi"));
                        if (!aff.isEmpty()) {
                            // The timestamp and the data are stored together, so a cached body is
                            // always paired with the time it was fetched.
                            long now_time = System.currentTimeMillis() / 1000;
                            dataSession.store("prop:temp:promo:last:request", String.valueOf(now_time));
                            dataSession.store("prop:temp:promo:data", Mapper.mapToJSON(tmsg.getMap()).toString());
                            adapter.setMasked_id(aff.get(0));
                        }
                    }

                    // updateList runs even on failure, with an empty list.
                    adapter.updateList(arrpackedData);
                }
            });

            MessageSender sender = new MessageSender(getActivity(), mC);
            sender.setRequestMessage(userMessage);
            sender.execute();
        }
    }

    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }

    @Override
    public void adapterResult(BaseAdapter inviter, PromoEntity obj, int id) {

    }
}
