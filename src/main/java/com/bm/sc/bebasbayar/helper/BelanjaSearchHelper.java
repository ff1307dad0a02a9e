package com.bm.sc.bebasbayar.helper;

import android.app.Activity;
import android.util.Log;

import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.util.format.Mapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the popular search terms as JSON in DataSession under "prop:temp:product:search:popular".
 */
public class BelanjaSearchHelper {

    public final static String POPULAR_SEARCH_NAME = "search";
    public final static String POPULAR_SEARCH_COUNT = "count";

    public static void loadPopularSearch(final Activity activity, boolean force_load) {

        // get the instance of session
        final DataSession dataSession = new DataSession(activity);

        // The cache is cleared before the request, so if the request fails nothing is cached and
        // the next call without force_load requests again.
        if (force_load) {
            // remove the current data
            dataSession.remove("prop:temp:product:search:popular");

            // reload popular search
            reqPopularSearch(activity, dataSession);

        } else {

            // get popular search from session
            String popularSearch = dataSession.retrieve("prop:temp:product:search:popular");

            // check the popular search data. if not exists or empty, request from api
            if (popularSearch.isEmpty()) {

                // request popular search from api
                reqPopularSearch(activity, dataSession);

            } else {

                Log.e("POPULAR_SEARCH", "loaded from cache");

            }
        }


    }


    /**
     * Runs without encryption or a progress indicator, and it sends no request message.
     */
    private static void reqPopularSearch(final Activity activity, final DataSession dataSession) {

        MessageComposer composer = new MessageComposer(6, "dataproduk/get_popular_search");

        composer.setIs_show_progress(false);
        composer.setIs_encrypted(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isDownloading) {
            }

            @Override
            public void afterProcess(BaseMessage output) {
                // A missing or wrongly typed "result" ends up here; it is only logged and nothing
                // is stored.
                try {
                    // convert the api response to bbpay api custom wrapper to make easier
                    APIMessageWrapper api_message = new APIMessageWrapper(output);

                    // get the data field from api
                    ArrayList<HashMap<String, Object>> popularSearch = (ArrayList<HashMap<String, Object>>) api_message.getItem("result");

                    // convert the api field to more readable field
                    for (HashMap<String, Object> search_data : popularSearch) {
                        // The API keys stay in each entry; "search" and "count" are added next to
                        // them so readers can use the constants.
                        search_data.put(POPULAR_SEARCH_NAME, search_data.get("keysearch"));
                        search_data.put(POPULAR_SEARCH_COUNT, search_data.get("jumlahcari"));
                    }

                    // store the search data to local session
                    dataSession.store("prop:temp:product:search:popular", Mapper.collectionToJSON(popularSearch).toString());

                    Log.e("POPULAR_SEARCH", "reloaded");

                } catch (Exception e) {
                    Log.e("POPULAR_SEARCH", "failed to get data");
                }
            }
        });

        MessageSender sender = new MessageSender(activity, composer);

        sender.execute();
    }


}
