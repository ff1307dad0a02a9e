/*
 * Static helpers for the ticketing screens: province-group offsets and trip-duration text, a table
 * of carrier entries with icons, a passenger-history picker, a daily-cached cashback lookup, and
 * builders and senders for flight and train request messages. Each network helper fills a message
 * from the session's merchant id and pin or from a caller's message. It then wires a
 * MessageComposer whose afterProcess parses the reply and reports through Affinity dialogs or a
 * BBCallback, and runs a MessageSender. A flight message from getPesawatMessageFromBundle can be
 * the base for pesawatCheckPrice, which copies it before adding schedule fields. Cashback lists
 * and the province table are cached in DataSession.
 */
package com.bm.sc.bebasbayar.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IntegerRes;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.PlaneScheduleEntity;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.holder.TicketDataHolder;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.KeretaMessage;
import com.bm.sc.bebasbayar.message.mp.PesawatMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.activity.ticket.PesawatFormActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TicketingHelper
{
    /**
     * Returns the group of prov2 minus the group of prov1, using a table of three groups keyed
     * "0", "1" and "2". For example, prov1 = 1 (group 0) and prov2 = 30 (group 2) give 2, and the
     * reverse gives -2. A province missing from every list counts as group 0. The result fits the
     * int offset parameter of getDuration.
     */
    public static int getSelisihWaktu(DataSession dataSession, int prov1, int prov2)
    {
        // Equal provinces are in the same group, so the table lookup is skipped.
        if(prov1 == prov2)
        {
            return 0;
        }

        // The group table is written to the session as JSON only when nothing is stored yet, and
        // later calls read it back from there.
        if(dataSession.retrieve("prop:temp:prop:province:selisih").isEmpty())
        {
            // A LinkedHashMap keeps the groups in key order, though the result does not depend on
            // that order, since each key is read for itself.
            HashMap selisih = new LinkedHashMap<>();
            selisih.put("0", new int[]{1, 4, 5, 9, 10, 11, 13, 14, 15, 20, 21, 22, 23, 24, 25, 26, 27, 28});
            selisih.put("1", new int[]{2, 3, 6, 7, 8, 12, 16, 17, 18, 19, 29, 34});
            selisih.put("2", new int[]{30, 31, 32, 33});

            dataSession.store("prop:temp:prop:province:selisih", Mapper.mapToJSON(selisih).toString());
        }

        int sel1 = 0, sel2 = 0;
        // Once read back from JSON, each group's array arrives as a list, which the cast below
        // relies on. Var.toInt turns whatever numeric type the parser produced into an int.
        Map<String, Object> map = Mapper.jsonToMap(dataSession.retrieve("prop:temp:prop:province:selisih"));
        for(Map.Entry<String, Object> entry : map.entrySet())
        {
            for(Object num : (ArrayList) entry.getValue())
            {
                int pr = Var.toInt(num, 0);

                // No early exit: the whole table is scanned, so if a number appeared in two groups
                // the later group would win.
                if (pr == prov1)
                {
                    // The group key is the numeric string "0", "1" or "2", so parseInt cannot fail
                    // on the table written above.
                    sel1 = Integer.parseInt(entry.getKey());
                }

                if (pr == prov2)
                {
                    sel2 = Integer.parseInt(entry.getKey());
                }
            }
        }

        return sel2 - sel1;
    }


    /**
     * Same as the three-argument form with no hour offset.
     */
    public static String getDuration(String start, String finish)
    {
        return TicketingHelper.getDuration(start, finish, 0);
    }

    /**
     * Formats the gap between two clock times as "<h>j <m>m". The hour offset is subtracted from
     * the hour difference, and a negative result wraps once by 24 hours. For example, "22:30" to
     * "01:15" with offset 0 gives hours 1 - 22 = -21 and minutes 15 - 30 = -15. The minutes borrow
     * to 45 and the hours drop to -22, which wraps to "2j 45m". With offset 1 the same times give
     * "1j 45m".
     */
    public static String getDuration(String start, String finish, int selisih)
    {
        // Colons are removed so that "HH:mm" and "HHmm" parse alike. After this, both strings need
        // at least two characters, or substring(0, 2) throws.
        if(start.contains(":"))
        {
            start = start.replace(":", "");
        }

        if(finish.contains(":"))
        {
            finish = finish.replace(":", "");
        }

        int jam1 = Var.toInt(start.substring(0, 2), 0);
        // Everything after the first two characters counts as minutes, so "0930" gives 9 hours and
        // 30 minutes. A part that does not parse becomes 0.
        int menit1 = Var.toInt(start.substring(2), 0);

        int jam2 = Var.toInt(finish.substring(0, 2), 0);
        int menit2 = Var.toInt(finish.substring(2), 0);

        int duration_hour = jam2 - jam1 - selisih;
        int duration_minute = menit2 - menit1;

        if (duration_minute < 0)
        {
            duration_minute += 60;
            duration_hour--;
        }

        // Only one day is added, so a trip that crosses midnight is handled. An offset large
        // enough to push the hours below -24 would still give a negative count.
        if (duration_hour < 0)
        {
            duration_hour += 24;
        }

        // When the minutes are zero, the text is just the hours and a trailing space, for example
        // "3j ".
        return duration_hour + "j " + (duration_minute > 0 ? duration_minute + "m" : "");
    }



    /**
     * Builds a new map on every call, keyed by product code, where each entry carries its icon and
     * has its aria data set to its own map key. That lets a selected entity lead back to its key.
     * Three entries share a code with an earlier entry, so they are stored under that code plus a
     * suffix ("_ID", "_IW", "_IN") rather than overwriting it. All 14 entries survive this way.
     */
    public static HashMap<String, ProdukListEntity> getMaskapaiMap()
    {
        HashMap<String, ProdukListEntity> maskapaiMap = new HashMap<>();

        ProdukListEntity airAsia = new ProdukListEntity("TPQZ", "Air Asia");
        airAsia.setDrawable_res(R.drawable.ic_bb_tpqz);
        airAsia.setAria_data(airAsia.getCode());
        maskapaiMap.put(airAsia.getCode(), airAsia);

        ProdukListEntity citilink = new ProdukListEntity("TPQG", "Citilink");
        citilink.setDrawable_res(R.drawable.ic_bb_tpqg);
        citilink.setAria_data(citilink.getCode());
        maskapaiMap.put(citilink.getCode(), citilink);

        ProdukListEntity xpressAir = new ProdukListEntity("TPXN", "Xpress Air");
        xpressAir.setDrawable_res(R.drawable.ic_bb_tpxn);
        xpressAir.setAria_data(xpressAir.getCode());
        maskapaiMap.put(xpressAir.getCode(), xpressAir);

        ProdukListEntity garuda = new ProdukListEntity("TPGA", "Garuda Indonesia");
        garuda.setDrawable_res(R.drawable.ic_bb_tpga);
        garuda.setAria_data(garuda.getCode());
        maskapaiMap.put(garuda.getCode(), garuda);

        ProdukListEntity kalstar = new ProdukListEntity("TPKP", "Kalstar");
        kalstar.setDrawable_res(R.drawable.ic_bb_tpkp);
        kalstar.setAria_data(kalstar.getCode());
        maskapaiMap.put(kalstar.getCode(), kalstar);

        ProdukListEntity lionAir = new ProdukListEntity("TPJT", "Lion Air");
        lionAir.setDrawable_res(R.drawable.ic_bb_tpjt);
        lionAir.setAria_data(lionAir.getCode());
        maskapaiMap.put(lionAir.getCode(), lionAir);

        ProdukListEntity mandala = new ProdukListEntity("TPRI", "Mandala");
        mandala.setDrawable_res(R.drawable.ic_bb_tpri);
        mandala.setAria_data(mandala.getCode());
        maskapaiMap.put(mandala.getCode(), mandala);

        ProdukListEntity sky = new ProdukListEntity("TPSY", "Sky Aviation");
        sky.setDrawable_res(R.drawable.ic_bb_tpsy);
        sky.setAria_data(sky.getCode());
        maskapaiMap.put(sky.getCode(), sky);

        ProdukListEntity sriwijaya = new ProdukListEntity("TPSJ", "Sriwijaya");
        sriwijaya.setDrawable_res(R.drawable.ic_bb_tpsj);
        sriwijaya.setAria_data(sriwijaya.getCode());
        maskapaiMap.put(sriwijaya.getCode(), sriwijaya);

        ProdukListEntity tns = new ProdukListEntity("TPMV", "Trans Nusa");
        tns.setDrawable_res(R.drawable.ic_bb_tpmv);
        tns.setAria_data(tns.getCode());
        maskapaiMap.put(tns.getCode(), tns);

        ProdukListEntity trigana = new ProdukListEntity("TPTN", "Trigana Air");
        trigana.setDrawable_res(R.drawable.ic_bb_tptn);
        trigana.setAria_data(trigana.getCode());
        maskapaiMap.put(trigana.getCode(), trigana);

        // The plain code already holds another entry, so both the key and the aria data get the
        // "_ID" suffix. getCode() on this entity still returns the bare code.
        ProdukListEntity batik = new ProdukListEntity("TPJT", "Batik Air");
        batik.setDrawable_res(R.drawable.ic_bb_tpjt_id);
        batik.setAria_data(batik.getCode() + "_ID");
        maskapaiMap.put(batik.getCode() + "_ID", batik);

        ProdukListEntity wings = new ProdukListEntity("TPJT", "Wings Air");
        wings.setDrawable_res(R.drawable.ic_bb_tpjt_iw);
        wings.setAria_data(wings.getCode() + "_IW");
        maskapaiMap.put(wings.getCode() + "_IW", wings);

        ProdukListEntity namAir = new ProdukListEntity("TPSJ", "Nam Air");
        namAir.setDrawable_res(R.drawable.ic_bb_tpsj_in);
        namAir.setAria_data(namAir.getCode() + "_IN");
        maskapaiMap.put(namAir.getCode() + "_IN", namAir);

        return maskapaiMap;
    }




    /**
     * Field names in the customer records returned by the passenger-history request. K_ID_OUTLET
     * is also used as a filter field in that request's query.
     */
    public static String
        K_NO_PELANGGAN = "no_pelanggan",
        K_NO_ID = "no_identitas",
        K_GELAR = "gelar",
        K_NAMA_DEPAN = "nama_depan",
        K_NAMA_BELAKANG = "nama_belakang",
        K_NO_HP = "no_hp",
        K_EMAIL = "email",
        K_KOTA = "kota",
        K_KODE_POS = "kode_pos" ,
        K_ALAMAT = "alamat",
        K_TGL_LAHIR = "tanggal_lahir",
        K_ID_OUTLET = "id_outlet";


    /**
     * Asks the "customers" endpoint for stored passengers of one product group and passenger type
     * at the current outlet, and shows them in an OptionListFragment. The selection comes back
     * under dialogRequestCode. id_group_produk is resolved as an integer resource and jenis_pax as
     * a string resource before they go into the filter.
     */
    public static void getPassengerHistory(final Activity activity, final FragmentManager fragmentManager, final int dialogRequestCode, final @IntegerRes int id_group_produk, final @StringRes int jenis_pax)
    {
        APIMessageWrapper requestMessage = new APIMessageWrapper();
        // The filter is a comma-separated list of "field-eq-value" terms. For example, a group of
        // 3 and outlet "M1" give "id_group_produk-eq-3,id_outlet-eq-M1,jenis_pax-eq-" followed by
        // the pax string.
        requestMessage.setItem("q", "id_group_produk-eq-" + activity.getResources().getInteger(id_group_produk) + "," + K_ID_OUTLET + "-eq-" + new AppSession(activity).retrieve("prop:app:merchantid") + ",jenis_pax-eq-" + activity.getString(jenis_pax));

        MessageComposer msgComposer = new MessageComposer(2, "customers");
        msgComposer.setIs_credential(true);
        msgComposer.setIs_show_progress(true);
        msgComposer.setRequest_method("GET");
        msgComposer.setData_type(2);
        msgComposer.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {

            }

            @Override
            public void backgroundProcess(long loading, long max, boolean as_percent)
            {

            }

            @Override
            public void afterProcess(BaseMessage base_response)
            {
                APIMessageWrapper response = new APIMessageWrapper(base_response);

                if(response.isOK())
                {
                    ArrayList<ProdukListEntity> pelangganList = new ArrayList<>();
                    for(HashMap<String, Object> pelanggan : response.getData())
                    {
                        // Values are made into strings before they are read, so the Var.toString
                        // calls below get strings with an empty fallback.
                        Mapper.sanitizeToString(pelanggan);

                        String gelar = Var.toString(pelanggan.get(K_GELAR), ""),
                                nama_depan = Var.toString(pelanggan.get(K_NAMA_DEPAN), ""),
                                nama_belakang = Var.toString(pelanggan.get(K_NAMA_BELAKANG), ""),
                                no_identitas = Var.toString(pelanggan.get(K_NO_ID), ""),
                                no_identitas_text = "Nomor Identitas: " + (no_identitas.isEmpty() ? "-" : no_identitas),
                                prefix = "";

                        int avatar = R.drawable.bb_ava_male;
                        // The titles MRS, MS and MISS (and the flight form's own Ny and Nn) get a
                        // female prefix and avatar. Any other title, including an empty one, falls
                        // to "Tn. " and the male avatar.
                        if(gelar.equals("MRS") || gelar.equals("Ny"))
                        {
                            prefix = "Ny. ";
                            avatar = R.drawable.bb_ava_female;
                        }
                        else if(gelar.equals("MS") || gelar.equals("MISS") || gelar.equals("Nn"))
                        {
                            prefix = "Nn. ";
                            avatar = R.drawable.bb_ava_female;
                        }
                        else
                        {
                            prefix = "Tn. ";
                        }

                        // The entity has an empty code. An empty last name leaves a trailing space
                        // after the first name.
                        ProdukListEntity item = new ProdukListEntity("", prefix + nama_depan + " " + nama_belakang);
                        item.setDrawable_res(avatar);
                        item.setSubname(no_identitas_text);
                        // The whole customer record rides along as aria data, so the picker's
                        // result can give back every field and not just the display name.
                        item.setAria_data(pelanggan);

                        pelangganList.add(item);
                    }

                    OptionListFragment optionListFragment = new OptionListFragment();
                    optionListFragment.setArguments(optionListFragment.setupDefaultBundle(dialogRequestCode, "Daftar Penumpang dalam Riwayat Transaksi", pelangganList));
                    optionListFragment.show(fragmentManager, "passenger_history_option");

                }
                else
                {
                    // On failure no dialog list is shown, only the server's message description.
                    Affinity.info(activity, false, response.getMessageDescription());
                }
            }
        });

        MessageSender sender = new MessageSender(activity, msgComposer);
        sender.setRequestMessage(requestMessage);
        sender.execute();
    }




    /**
     * Hands the cashback list of one product to the callback as a JSON string, always with code 0.
     * The list comes from the session cache when it was saved less than 24 hours ago, and
     * otherwise from the "products/offline-cashback" endpoint. No progress indicator is shown. A
     * missing or unreadable timestamp counts as 0, so the first call always fetches.
     */
    public static void getCashback(final Context context, final String id_produk, final BBCallback callback)
    {
        final DataSession ds = new DataSession(context);
        final AppSession aps = new AppSession(context);

        final String cashback_temp_name = "prop:temp:cashback:" + id_produk,
                cashback_temp_name_last_update = "prop:temp:cashback:last_update:" + id_produk;

        long last_update = Var.toLong(ds.retrieve(cashback_temp_name_last_update), 0L);
        // current_time is captured before the request, and that is the value stored as the new
        // timestamp when the reply arrives. For example, a save at 10:00 means a call at 09:59 the
        // next day still reads the cache, and one at 10:00 refetches.
        final long current_time = new Date().getTime();

        // the cached list is reloaded once a day
        if(current_time - last_update >= 24 * 60 * 60 * 1000)
        {
            APIMessageWrapper messageWrapper = new APIMessageWrapper();
            messageWrapper.setItem("id_outlet", aps.retrieve("prop:app:merchantid"));
            messageWrapper.setItem("id_produk", id_produk);

            MessageComposer composer = new MessageComposer(2, "products/offline-cashback");
            composer.setIs_encrypted(false);
            composer.setIs_show_progress(false);

            composer.setMessageProcess(new MessageProcess()
            {
                @Override
                public void preProcess()
                {
                    // The cached list is cleared before the request while the timestamp is left
                    // alone. If the reply is not a success, the cache stays empty, the callback
                    // gets null, and the next call tries again.
                    ds.remove(cashback_temp_name);
                }

                @Override
                public void backgroundProcess(long loading, long max, boolean as_percent)
                {

                }

                @Override
                public void afterProcess(BaseMessage base_response)
                {
                    APIMessageWrapper response = new APIMessageWrapper(base_response);

                    String cashback = null;
                    // The reply's "rc" item is treated as a list whose first string is the result
                    // code. Only "00" saves the data and the new timestamp.
                    ArrayList<String> rc = (ArrayList<String>) response.getItem("rc");
                    if(rc.get(0).equals("00"))
                    {
                        // The "data" collection is stored in the cache as JSON text, the same form
                        // later read from the cache branch.
                        cashback = Mapper.collectionToJSON((Collection) response.getItem("data")).toString();

                        ds.store(cashback_temp_name, cashback);
                        ds.store(cashback_temp_name_last_update, String.valueOf(current_time));
                    }

                    Log.w("CASHBACK", "CASHBACK " + id_produk + " RELOADED");
                    // This runs whether or not the request succeeded, so callers must accept a
                    // null list.
                    callback.do_callback(0, cashback);
                }
            });

            MessageSender sender = new MessageSender(context, composer);
            sender.setRequestMessage(messageWrapper);
            sender.execute();
        }
        else
        {
            Log.w("CASHBACK", "CASHBACK " + id_produk + " LOADED FROM CACHE");
            callback.do_callback(0, ds.retrieve(cashback_temp_name));
        }
    }

    /**
     * Picks the cashback for an amount from the product's cached or fetched tier list. A zero
     * amount answers at once with code 1 and value 0, and no request is made. Otherwise the first
     * tier whose min_price and max_price both include the amount, ends inclusive, gives its
     * "cashback" value as stored. If no tier matches, the value is 0.
     */
    public static void getCashback(final Context context, final String id_produk, final double nominal, final BBCallback callback)
    {
        if(nominal == 0)
        {
            callback.do_callback(1, 0);
            return;
        }

        TicketingHelper.getCashback(context, id_produk, new BBCallback()
        {
            @Override
            public void do_callback(int code, Object cashback_source)
            {
                String response = Var.toString(cashback_source, "");
                // When the list source is null or empty, the text passed on is empty, and the tier
                // list is expected to come out with no entries, so the answer is 0.
                ArrayList<HashMap<String, Object>> tiers = (ArrayList) Mapper.jsonToList(response);
                boolean found = false;
                for(HashMap<String, Object> tier : tiers)
                {
                    // Bounds that are missing or unreadable count as 0. For example, with tiers
                    // {0..500000: 5000} and {500001..1000000: 10000}, an amount of 500000 matches
                    // the first and gives 5000.
                    if(Var.toDouble(tier.get("min_price"), 0) <= nominal && Var.toDouble(tier.get("max_price"), 0) >= nominal)
                    {
                        found = true;
                        callback.do_callback(code, tier.get("cashback"));
                        // The loop stops at the first match, so overlapping tiers resolve to the
                        // earlier one in the list.
                        break;
                    }
                }

                if(!found)
                {
                    callback.do_callback(code, 0);
                }
            }
        });
    }

    /**
     * Sends a step-4 flight request built as a copy of trx_message, carrying the carrier code of
     * the chosen schedule and its four route parts in fields 22 to 25. On success the callback
     * gets the parsed reply with code R.id.plane_check_price_callback. On failure only an info
     * dialog is shown, and the callback is never called.
     */
    public static void pesawatCheckPrice(final Activity activity, final PesawatMessage trx_message, final PlaneScheduleEntity schedule, final BBCallback<PesawatMessage> callback)
    {
        final boolean isFormActivity = activity instanceof PesawatFormActivity;
        final PesawatMessage checkPriceRequest = new PesawatMessage(trx_message);
        checkPriceRequest.setProductCode(schedule.getMaskapai().getCode());
        checkPriceRequest.setStep(4);

        checkPriceRequest.setAdditional_dataValue(22, schedule.getRoute_0());
        checkPriceRequest.setAdditional_dataValue(23, schedule.getRoute_1());
        checkPriceRequest.setAdditional_dataValue(24, schedule.getRoute_2());
        checkPriceRequest.setAdditional_dataValue(25, schedule.getRoute_3());

        // Outside PesawatFormActivity, fields 16, 17 and 18 are forced to "1", "0" and "0" instead
        // of keeping what the copied message held.
        if(!isFormActivity)
        {
            checkPriceRequest.setAdditional_dataValue(16, "1");
            checkPriceRequest.setAdditional_dataValue(17, "0");
            checkPriceRequest.setAdditional_dataValue(18, "0");
        }

        MessageComposer composer = new MessageComposer(1, "");
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);

        // The progress indicator is shown only when the caller is not the form activity.
        composer.setIs_show_progress(!isFormActivity);

        composer.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {

            }

            @Override
            public void backgroundProcess(long loading, long max, boolean as_percent)
            {

            }

            @Override
            public void afterProcess(BaseMessage base_response)
            {
                PesawatMessage response = new PesawatMessage(base_response);
                if(response.isOK())
                {
                    callback.do_callback(R.id.plane_check_price_callback, response);
                }
                else
                {
                    Affinity.info(activity, false, response.getMessageDescription());
                }
            }
        });

        MessageSender sender = new MessageSender(activity, composer);
        sender.setRequestMessage(checkPriceRequest);
        sender.execute();
    }

    /**
     * Sends a step-7 payment for a booking held in dataHolder, using the session's merchant id and
     * pin. The booking code goes into field 48 and into customer_id_1, and the reference id into
     * reff_id. The callback runs only on success or on a response code of "60" or empty. Other
     * failures end in a dialog without calling back.
     */
    public static void pesawatDoPay(final Activity activity, TicketDataHolder dataHolder, final BBCallback<Boolean> callback)
    {
        final AppSession aps = new AppSession(activity);
        PesawatMessage trx_message = new PesawatMessage(aps.retrieve("prop:app:merchantid"), aps.retrieve("prop:app:merchantpin"));
        trx_message.setProductCode(dataHolder.getMaskapai());
        trx_message.setStep(7);

        trx_message.setIsPayment(true);
        trx_message.setAdditional_dataValue(48, dataHolder.getBookcode());
        trx_message.setIncludesValue("reff_id", dataHolder.getReffid());
        trx_message.setIncludesValue("customer_id_1", dataHolder.getBookcode());

        // A voucher code is sent as jenis_struk only when it is neither null nor empty.
        if(dataHolder.getVoucher_code() != null && !dataHolder.getVoucher_code().equals(""))
        {
            trx_message.setIncludesValue("jenis_struk", dataHolder.getVoucher_code());
        }

        MessageComposer composer = new MessageComposer(1, "");
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);
        composer.setMessageProcess(new MessageProcess()
        {

            @Override
            public void preProcess()
            {

            }

            @Override
            public void backgroundProcess(long loading, long max, boolean as_percent)
            {

            }

            @Override
            public void afterProcess(BaseMessage base_response)
            {
                final PesawatMessage response = new PesawatMessage(base_response);
                final boolean isOK = response.isOK();
                // A response code of "60" or an empty one leads to the same branch as success, and
                // not to the error handling below.
                final boolean timeoutFlag = (response.getResponse_code().equals("60") || response.getResponse_code().isEmpty());

                if(!isOK && !timeoutFlag)
                {
                    // For an insufficient balance, a confirm dialog offers the deposit screen, and
                    // DepositActivity is launched only when the user agrees.
                    if(response.isBalanceInsufficient())
                    {
                        Affinity.confirm(activity, R.drawable.bb_cash_deposit, activity.getString(R.string.error_balance_insufficient), activity.getString(R.string.info_deposit_endorsement, response.getMessageDescription()), new BBCallback<Boolean>()
                        {
                            @Override
                            public void do_callback(int code, Boolean any_value)
                            {
                                if(any_value)
                                {
                                    Affinity.launch(activity, DepositActivity.class);
                                }
                            }
                        });
                    }
                    else
                    {
                        Affinity.info(activity, false, response.getMessageDescription());
                    }
                }
                else
                {
                    // The dialog type is 1 on success and 2 otherwise. The caller's callback fires
                    // from this dialog's own callback with isOK, so a "60" or empty code arrives
                    // as false only after the dialog callback runs.
                    Affinity.info(activity, isOK ? 1 : 2, activity.getString(R.string.title_info), response.getMessageDescription(), new BBCallback<Boolean>()
                    {
                        @Override
                        public void do_callback(int code, Boolean any_value)
                        {
                            callback.do_callback(code, isOK);
                        }
                    });
                }
            }
        });

        MessageSender sender = new MessageSender(activity, composer);
        sender.setRequestMessage(trx_message);
        sender.execute();

    }

    /**
     * Sends a step-6 request with product code "AIRPORT" and field 19 set to "15" for the booking
     * with this reference id. It always shows an info dialog, with the plane_sms_sent text on
     * success and the server's description on failure. The callback is optional. When present, it
     * gets R.id.plane_sms_callback and the success flag after the dialog is shown.
     */
    public static void pesawatSendSMS(final Activity activity, final String reff_id, final BBCallback<Boolean> callback)
    {
        AppSession aps = new AppSession(activity);

        PesawatMessage message = new PesawatMessage(aps.retrieve("prop:app:merchantid"), aps.retrieve("prop:app:merchantpin"));
        message.setProductCode("AIRPORT");
        message.setStep(6);
        message.setAdditional_dataValue(19, "15");
        message.setIncludesValue("reff_id", reff_id);

        MessageComposer composer = new MessageComposer(1, "");
        composer.setRequest_method("POST");
        composer.setData_type(1);
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);
        composer.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {

            }

            @Override
            public void backgroundProcess(long loading, long max, boolean as_percent)
            {

            }

            @Override
            public void afterProcess(BaseMessage base_response)
            {
                final PesawatMessage response = new PesawatMessage(base_response);
                Affinity.info(activity, response.isOK(), response.isOK() ? activity.getString(R.string.plane_sms_sent) : response.getMessageDescription());

                if(callback != null)
                {
                    callback.do_callback(R.id.plane_sms_callback, response.isOK());
                }
            }
        });

        MessageSender sender = new MessageSender(activity, composer);
        sender.setRequestMessage(message);
        sender.execute();
    }



    /**
     * Builds a step-3, non-payment flight message from the session's merchant id and pin and a
     * bundle whose keys are field numbers written as strings. Fields 12 to 15 are strings that
     * default to "". Fields 16 to 18 are ints, defaulting to 0, and are turned into strings. For
     * example, a bundle with key "16" set to 2 gives field 16 the value "2".
     */
    public static PesawatMessage getPesawatMessageFromBundle(final Activity activity, Bundle bundle)
    {
        AppSession aps = new AppSession(activity);
        PesawatMessage msg = new PesawatMessage(aps.retrieve("prop:app:merchantid"), aps.retrieve("prop:app:merchantpin"));
        msg.setStep(3);
        msg.setIsPayment(false);

        // Field 9 is the current local time as yyyyMMddHHmmss, taken when the message is built,
        // not when it is sent.
        msg.setAdditional_dataValue(9, DateTime.format(new Date(),"yyyyMMddHHmmss"));
        msg.setAdditional_dataValue(15, bundle.getString(String.valueOf(15), ""));
        msg.setAdditional_dataValue(14, bundle.getString(String.valueOf(14), ""));

        msg.setAdditional_dataValue(12, bundle.getString(String.valueOf(12), ""));
        msg.setAdditional_dataValue(13, bundle.getString(String.valueOf(13), ""));

        msg.setAdditional_dataValue(16, String.valueOf(bundle.getInt(String.valueOf(16), 0)));
        msg.setAdditional_dataValue(17, String.valueOf(bundle.getInt(String.valueOf(17), 0)));
        msg.setAdditional_dataValue(18, String.valueOf(bundle.getInt(String.valueOf(18), 0)));

        return msg;
    }

    /**
     * Builds a train message with processing product code "NKAISCH" from the session's merchant id
     * and pin and a bundle keyed by field numbers written as strings. The int fields 18, 19, 20
     * and 85 become "0" when absent, since Bundle.getInt defaults to 0. The string fields 10 to 12
     * have no default, so an absent key passes null.
     */
    public static KeretaMessage getKeretaMessageFromBundle(Activity activity, Bundle bundle)
    {
        AppSession aps = new AppSession(activity);

        KeretaMessage msg = new KeretaMessage(aps.retrieve("prop:app:merchantid"), aps.retrieve("prop:app:merchantpin"));
        msg.setProcessingProductCode("NKAISCH");


        msg.setAdditional_dataValue(18, String.valueOf(bundle.getInt(String.valueOf(18))));
        msg.setAdditional_dataValue(19, String.valueOf(bundle.getInt(String.valueOf(19))));
        msg.setAdditional_dataValue(20, String.valueOf(bundle.getInt(String.valueOf(20))));
        msg.setAdditional_dataValue(85, String.valueOf(bundle.getInt(String.valueOf(85))));

        msg.setAdditional_dataValue(10, bundle.getString(String.valueOf(10)));
        msg.setAdditional_dataValue(11, bundle.getString(String.valueOf(11)));
        msg.setAdditional_dataValue(12, bundle.getString(String.valueOf(12)));

        return msg;
    }
}
