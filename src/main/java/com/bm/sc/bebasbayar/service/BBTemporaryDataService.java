/*
 * Refreshes the merchant's balance and unread count, then fills a local cache of reference lists
 * each time an intent is handled: flight airlines and routes, train stations, commissions, phone
 * credit and game voucher products, auto-debit products and calendar events. onHandleIntent
 * creates fresh session objects and calls updateMerchantInfo on every run. For each list it then
 * checks whether that list's DataSession keys are non-empty, and fetches the list again when any
 * key is empty or the intent asks to ignore the cache. Each fetch builds a MessageComposer and a
 * request and hands both to a MessageSender. Its MessageProcess callbacks mostly clear the old
 * keys in preProcess and store the parsed reply in afterProcess.
 */
package com.bm.sc.bebasbayar.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.bm.sc.bebasbayar.BBApplication;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.AutoDebitHelper;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.api.AutoDebitMessage;
import com.bm.sc.bebasbayar.message.api.CommissionMessage;
import com.bm.sc.bebasbayar.message.mp.PesawatMessage;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bertujuan untuk mendapatkan dan setting data user dan app.
 */
public class BBTemporaryDataService extends IntentService {

    /**
     * Sent as the "grupubp" parameter of the product request, and chosen as the default cache key
     * by selectType.
     */
    private static final String TYPE_PULSA = "pulsa";
    /**
     * Also sent as "grupubp". selectType matches it without regard to case to pick the game cache
     * key.
     */
    private static final String TYPE_GAME = "game";

    /**
     * Boolean intent extra. When it is true, every cached list is fetched again even if its keys
     * are filled. When it is absent, the extra defaults to false.
     */
    public static final String IGNORE_CACHE = "ign:cache";

    /**
     * Holds the cached reference lists under "prop:temp:..." keys. It is created anew for each
     * handled intent.
     */
    private DataSession dataSession;
    /**
     * Supplies the merchant id and pin sent with the requests. It also holds the balance and
     * unread count when no BaseActivity is showing.
     */
    private AppSession appSession;

    /**
     * IntentService uses the name passed to super to name its worker thread.
     */
    public BBTemporaryDataService() {
        super(BBTemporaryDataService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The sessions are built here rather than in the constructor, so the service Context is
        // ready when they are created.
        dataSession = new DataSession(this);
        appSession = new AppSession(this);

        // Read once and used by every cache check below, so a single forced refresh refetches all
        // lists.
        boolean is_ignore_cache = intent.getBooleanExtra(IGNORE_CACHE, false);

        // Mendapatkan data saldo dan pesan baru merchant
        updateMerchantInfo();

        // Loading data maskapai pesawat jika data belum tersedia di cache
        if (!is_ignore_cache &&
                !dataSession.retrieve("prop:temp:maskapai").isEmpty() &&
                !dataSession.retrieve("prop:temp:route").isEmpty() &&
                !dataSession.retrieve("prop:temp:maskapai:config").isEmpty()) {
            if (ApiConfig.isLoggable()) Log.e("LIST AIRPORT", "Load from Cache");
        } else
            getFlightData();

        // Loading data stasiun kereta jika data belum tersedia di cache
        if (!is_ignore_cache && !dataSession.retrieve("prop:temp:station").isEmpty()) {
            if (ApiConfig.isLoggable()) Log.e("LIST STATION", "Load from Cache");
        } else
            getStationData();

        // Loading data komisi jika data belum tersedia di cache
        if (!is_ignore_cache && !dataSession.retrieve("prop:temp:comm:group:map").isEmpty() &&
                !dataSession.retrieve("prop:temp:comm:product:map").isEmpty()) {
            if (ApiConfig.isLoggable()) Log.e("LIST COMMISSION", "Load from Cache");
        } else
            getCommission();

        // Loading data pulsa jika data belum tersedia di cache
        if (!is_ignore_cache && !dataSession.retrieve("prop:temp:pulsa:new").isEmpty()) {
            if (ApiConfig.isLoggable()) Log.e("LIST PULSA", "Load from Cache");
        } else
            getPulsaGameData(TYPE_PULSA);

        // Loading data game vouher jika data belum tersedia di cache
        if (!is_ignore_cache && !dataSession.retrieve("prop:temp:game:new").isEmpty()) {
            if (ApiConfig.isLoggable()) Log.e("LIST GAME", "Load from Cache");
        } else
            getPulsaGameData(TYPE_GAME);

        // Loading data produk autodebit
        if (!is_ignore_cache && !dataSession.retrieve("prop:temp:ad:pm").isEmpty()) {
            if (ApiConfig.isLoggable()) Log.e("LIST AUTO DEBIT", "Load from Cache");
        } else
            getAutoDebitData();

        // Loading data kalendar event
        if (!is_ignore_cache && !dataSession.retrieve("prop:temp:calendar:event:data").isEmpty()) {
            if (ApiConfig.isLoggable()) Log.e("LIST CALENDAR EVENT", "Load from Cache");
        } else
            getEvents();

    }

    /**
     * Fetches the merchant's current balance and unread counts and pushes them to the screen or to
     * AppSession. It runs on every intent, regardless of the cache.
     */
    private void updateMerchantInfo() {
        APIMessageWrapper mw = new APIMessageWrapper();
        // Both items go into the request message, so "idsc" carries the merchant id.
        mw.setItem("idsc", appSession.retrieve("prop:app:merchantid"));
        mw.setItem("expand", "false");

        MessageComposer mc = new MessageComposer(2, "merchants/newquicknews");
        mc.setRequest_method("GET");
        mc.setData_type(2);
        mc.setIs_credential(true);
        mc.setIs_show_progress(false);
        mc.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void backgroundProcess(long total, long current, boolean is_done) {

            }

            @Override
            public void afterProcess(BaseMessage baseMessage) {
                APIMessageWrapper mw = new APIMessageWrapper(baseMessage);
                // Only the first data entry is read. An OK reply with no entries changes nothing.
                if (mw.isOK() && !mw.getData().isEmpty()) {
                    Map<String, Object> data = mw.getData().get(0);
                    int n_message = Var.toInt(data.get("unread_messages"), 0);
                    int n_notify = Var.toInt(data.get("unread_notifications"), 0);

                    // The badge shows one total, for example 3 unread messages plus 2
                    // notifications gives "5".
                    final String newmail = String.valueOf(n_message + n_notify);
                    // Cuts everything from the first comma onward, then removes the dots. For
                    // example, "1.250.000,00" becomes "1.250.000" and then "1250000".
                    String balance = Var.toString(data.get("current_balance"), "").
                            replaceAll(",.*", "").replace(".", "");

                    // update status saldo dan pesan ketika UI-nya sudah terbentuk
                    Activity activity = ((BBApplication) getApplicationContext()).getCurrentActivity();
                    // Only a BaseActivity has updateBalance and updateNewMailCount. With any other
                    // screen, or none, the values are kept in AppSession instead.
                    if (activity != null && activity instanceof BaseActivity) {
                        final Activity finalActivity = activity;
                        final String finalBalance = balance;
                        // The reply callback may not run on the main thread, so the view updates
                        // are posted to the activity's UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) finalActivity).updateBalance(finalBalance);
                                ((BaseActivity) finalActivity).updateNewMailCount(newmail);
                            }
                        });
                    } else {
                        appSession.store("prop:app:balance", balance);
                        appSession.store("prop:app:newmail", newmail);
                    }

                }
            }
        });

        MessageSender sender = new MessageSender(this, mc);
        sender.setRequestMessage(mw);
        sender.execute();
    }

    /**
     * Makes two independent requests. The first fills the airline, route and airline-config keys
     * from one encrypted "AIRPORT" request. The second fills the favourite and domestic route
     * keys.
     */
    private void getFlightData() {
        PesawatMessage req = new PesawatMessage
                (appSession.retrieve("prop:app:merchantid"),
                        appSession.retrieve("prop:app:merchantpin"));
        // The product code "AIRPORT" selects what this request returns.
        req.setProductCode("AIRPORT");

        MessageComposer mc = new MessageComposer(1, "");
        mc.setRequest_method("POST");
        mc.setData_type(1);
        mc.setIs_show_progress(false);
        mc.setIs_credential(true);
        mc.setIs_encrypted(true);
        mc.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Removing all three keys before the request means that a failed or non-OK reply
                // leaves them empty. The next run's cache check then retries.
                dataSession.remove("prop:temp:maskapai");
                dataSession.remove("prop:temp:route");
                dataSession.remove("prop:temp:maskapai:config");
            }

            @Override
            public void backgroundProcess(long total, long current, boolean is_done) {

            }

            @Override
            public void afterProcess(BaseMessage baseMessage) {
                PesawatMessage res = new PesawatMessage(baseMessage);
                if (res.isOK()) {
                    // Each cached value is taken from a numbered field of the reply's additional
                    // data and stored as returned.
                    dataSession.store("prop:temp:maskapai", res.getValueFromAdditional_data(22));
                    dataSession.store("prop:temp:route", res.getValueFromAdditional_data(47));
                    dataSession.store("prop:temp:maskapai:config", res.getValueFromAdditional_data(25));
                }
            }
        });

        MessageSender sender = new MessageSender(BBTemporaryDataService.this, mc);
        sender.setRequestMessage(req);
        sender.execute();

        // Mendapatkan data rute favorit
        MessageComposer mcfavo = new MessageComposer(2, "ticketing/get_rute_airplane");
        mcfavo.setIs_cacheable(true);
        mcfavo.setIs_show_progress(false);
        mcfavo.setIs_encrypted(false);
        mcfavo.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Only the favourite key is cleared here. The domestic key keeps its old value
                // when this request fails.
                dataSession.remove("prop:temp:route:favorit");
            }

            @Override
            public void backgroundProcess(long total, long current, boolean is_done) {

            }

            @Override
            public void afterProcess(BaseMessage baseMessage) {
                APIMessageWrapper R = new APIMessageWrapper(baseMessage);
                if (R.isOK()) {
                    // The code expects the first data entry to contain "list_rute", holding a map
                    // under "Indonesia" and a list under "Destinasi Populer".
                    HashMap<String, Object> data = R.getData().
                            get(0);
                    HashMap<String, Object> listRute = (HashMap<String,
                            Object>) data.get("list_rute");

                    HashMap<String, Object> domestik = (HashMap<String, Object>) listRute.get("Indonesia");
                    ArrayList<HashMap<String, Object>> favo = (ArrayList<HashMap<String, Object>>) listRute.get("Destinasi Populer");

                    // The favourite routes are stored as a JSON array and the domestic routes as a
                    // JSON object.
                    dataSession.store("prop:temp:route:favorit", Mapper.collectionToJSON(favo).toString());
                    dataSession.store("prop:temp:route:domestik", Mapper.mapToJSON(domestik).toString());
                }
            }
        });

        MessageSender mfavo = new MessageSender(BBTemporaryDataService.this, mcfavo);
        mfavo.setRequestMessage(new APIMessageWrapper());
        mfavo.execute();

    }

    /**
     * Mendapatkan data stasiun kereta api dalam map
     */
    private void getStationData() {
        // No request message is set; the composer alone defines this request.
        MessageComposer mc = new MessageComposer(7, "stations");
        mc.setIs_encrypted(false);
        mc.setIs_show_progress(false);
        mc.setIs_cacheable(true);
        mc.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                dataSession.remove("prop:temp:station");
            }

            @Override
            public void backgroundProcess(long total, long current, boolean is_done) {

            }

            @Override
            public void afterProcess(BaseMessage baseMessage) {
                // The station list has no rc, so only a parsed reply (URC) is stored. An error
                // leaves the cache empty, and the train screen fetches it again.
                if (baseMessage.getResponse_code().equals(BaseMessage.RESULT_UNSPECIFIED))
                    dataSession.store("prop:temp:station",
                            Mapper.mapToJSON(baseMessage.getMap()).toString());
            }
        });
        new MessageSender(this, mc).execute();
    }

    private void getCommission() {
        CommissionMessage req = new CommissionMessage
                (appSession.retrieve("prop:app:merchantid"));

        // The path comes from CommissionMessage, which is built from the merchant id. Unlike the
        // other merchant requests, this one is sent without credentials.
        MessageComposer mc = new MessageComposer(2, req.getPath());
        mc.setRequest_method("GET");
        mc.setData_type(2);
        mc.setIs_show_progress(false);
        mc.setIs_credential(false);
        mc.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Both keys are cleared together, so a failed reply leaves both empty and the
                // cache check refetches them.
                dataSession.remove("prop:temp:comm:group:map");
                dataSession.remove("prop:temp:comm:product:map");
            }

            @Override
            public void backgroundProcess(long total, long current, boolean is_done) {

            }

            @Override
            public void afterProcess(BaseMessage baseMessage) {
                CommissionMessage res = new CommissionMessage(baseMessage);
                if (res.isOK()) {

                    // Store grup produk into map hierarchy
                    Map<String, Map<String, Object>> grupMap = new LinkedHashMap<>();
                    grupMap.put("TAGIHAN", new LinkedHashMap<String, Object>());
                    grupMap.put("RESERVASI TIKET", new LinkedHashMap<String, Object>());
                    grupMap.put("PULSA", new LinkedHashMap<String, Object>());
                    grupMap.put("VOUCHER GAME", new LinkedHashMap<String, Object>());
                    HashMap<String, Object> streamMap = new HashMap<>();
                    for (HashMap<String, Object> d : res.getData()) {
                        String grup_produk = Var.toString(d.get("grup_produk"), "");
                        String grup_produk_type = Var.toString(d.get("grup_produk_type"), "");
                        ArrayList<HashMap<String, Object>> grup_produk_list = Var.toArrayList(d.get("grup_produk_list"));
                        if (grupMap.containsKey(grup_produk_type)) {
                            // The cast works because LinkedHashMap extends HashMap.
                            HashMap<String, Object> mapGrup = (HashMap<String, Object>) grupMap.get(grup_produk_type);
                            // A repeated product group name under the same type replaces the
                            // earlier list.
                            mapGrup.put(grup_produk, grup_produk_list);
                        } else {
                            Map<String, Object> mapGrup = new LinkedHashMap<>();
                            mapGrup.put(grup_produk, grup_produk_list);
                            grupMap.put(grup_produk_type, mapGrup);
                        }

                        // collect commission
                        for (HashMap<String, Object> item : grup_produk_list) {
                            ArrayList<HashMap<String, Object>> purse = Var.toArrayList(item.get("produk_komisi"));
                            if (!purse.isEmpty()) {
                                HashMap<String, Object> comsetting = Var.toHashMap(purse.get(0).get("dsetting"));
                                String sc_product_id = Var.toString(item.get("produk_id"), "");
                                String comm = Var.toString(comsetting.get("feetransaksi"), "");
                                // Products with an empty id or an empty fee are left out of the
                                // map.
                                if (!sc_product_id.isEmpty() && !comm.isEmpty())
                                    streamMap.put(sc_product_id, comm);
                            }
                        }
                    }
                    dataSession.store("prop:temp:comm:group:map", Mapper.mapToJSON(grupMap).toString());
                    dataSession.store("prop:temp:comm:product:map", Mapper.mapToJSON(streamMap).toString());
                }
            }
        });

        MessageSender sender = new MessageSender(BBTemporaryDataService.this, mc);
        sender.setRequestMessage(req);
        sender.execute();
    }

    /**
     * Mendapatkan data produk pulsa/game
     *
     * @param key: tipe produk game/pulsa
     */
    private void getPulsaGameData(final String key) {
        APIMessageWrapper mw = new APIMessageWrapper();
        mw.setItem("id", appSession.retrieve("prop:app:merchantid"));
        mw.setItem("grupubp", key);

        MessageComposer mc = new MessageComposer(2, "products/ubp");
        mc.setRequest_method("GET");
        mc.setData_type(2);
        mc.setIs_credential(true);
        mc.setIs_show_progress(false);
        mc.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // The old product list is cleared first, so a failed reply leaves the key empty
                // and it is fetched again next time.
                dataSession.remove(selectType(key));
            }

            @Override
            public void backgroundProcess(long total, long current, boolean is_done) {

            }

            @Override
            public void afterProcess(BaseMessage baseMessage) {
                APIMessageWrapper mw = new APIMessageWrapper(baseMessage);
                if (mw.isOK())
                    dataSession.store(selectType(key), MessageParser.PulsaGame.
                            formatProduk((HashMap<String, Object>) mw.getItem("data")));
            }

            // Any key other than "game", compared without regard to case, maps to the pulsa cache
            // key.
            private String selectType(String key) {
                if (key.equalsIgnoreCase(TYPE_GAME))
                    return "prop:temp:game:new";
                else
                    return "prop:temp:pulsa:new";
            }
        });

        MessageSender sender = new MessageSender(BBTemporaryDataService.this, mc);
        sender.setRequestMessage(mw);
        sender.execute();
    }

    /**
     * Mendapatkan information mengenai autodebit
     */
    private void getAutoDebitData() {
        AutoDebitMessage req = new AutoDebitMessage
                (appSession.retrieve("prop:app:merchantid"),
                        appSession.retrieve("prop:app:merchantpin"), "autodebit/products");

        MessageComposer mc = new MessageComposer(2, req.getPath());
        mc.setRequest_method("GET");
        mc.setData_type(2);
        mc.setIs_credential(true);
        // This is the only fetch here that asks for the progress indicator.
        mc.setIs_show_progress(true);
        mc.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Cleared before the request, so a failed reply leaves the key empty and the next
                // run fetches it again.
                dataSession.remove("prop:temp:ad:pm");

            }

            @Override
            public void backgroundProcess(long total, long current, boolean is_done) {

            }

            @Override
            public void afterProcess(BaseMessage baseMessage) {
                AutoDebitMessage res = new AutoDebitMessage(baseMessage);
                if (res.isOK()) {
                    LinkedHashMap<String, Object> result =
                            AutoDebitHelper.parseMap(res.getData().get(0));
                    dataSession.store("prop:temp:ad:pm", Mapper.mapToJSON(result).toString());
                }
            }
        });

        MessageSender sender = new MessageSender(BBTemporaryDataService.this, mc);
        sender.setRequestMessage(req);
        sender.execute();
    }

    /**
     * Mendapatkan events
     */
    private void getEvents() {
        APIMessageWrapper mw = new APIMessageWrapper();
        mw.setItem("id_outlet", appSession.retrieve("prop:app:merchantid"));

        MessageComposer mc = new MessageComposer(2, "event");
        mc.setIs_show_progress(false);
        mc.setIs_encrypted(false);
        mc.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void backgroundProcess(long total, long current, boolean is_done) {

            }

            @Override
            public void afterProcess(BaseMessage baseMessage) {
                // The reply is checked directly for an "rc" of "00" instead of going through a
                // wrapper's isOK.
                if (baseMessage.getItem("rc") != null &&
                        baseMessage.getItem("rc").equals("00")) {
                    ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) baseMessage.getItem("data");
                    ArrayList<String> arrayList = new ArrayList<>();
                    // Each event map becomes its own JSON string, so the stored value is a JSON
                    // array of strings that each hold a JSON object, not an array of objects.
                    for (HashMap<String, Object> item : data) {
                        arrayList.add(Var.toString(Mapper.mapToJSON(item).toString(), ""));
                    }
                    dataSession.store("prop:temp:calendar:event:data", Mapper.collectionToJSON(arrayList).toString());
                }
            }
        });

        MessageSender sender = new MessageSender(BBTemporaryDataService.this, mc);
        sender.setRequestMessage(mw);
        sender.execute();
    }


}
