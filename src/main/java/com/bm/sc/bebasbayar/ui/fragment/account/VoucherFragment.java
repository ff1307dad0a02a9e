/*
 * Lists a merchant's vouchers grouped by type, using either the available-voucher or the
 * redeemed-voucher endpoint depending on the "type" argument. newInstance stores the type and
 * merchant id as arguments; onCreateView reads them and starts the request, and the callback
 * splits the vouchers into a saldo list and a list for all other types. Each non-empty list
 * becomes one VoucherTypeEntity shown by VoucherTypeAdapter, with saldo first. setUserVisibleHint
 * rebuilds the same groups from the cached lists whenever the page becomes visible after a
 * successful load.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.VoucherEntity;
import com.bm.sc.bebasbayar.adapter.entity.VoucherTypeEntity;
import com.bm.sc.bebasbayar.adapter.list.VoucherTypeAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VoucherFragment extends Fragment implements AdapterInvoker<VoucherTypeEntity> {

    /**
     * Selects the endpoint: TYPE_VOUCHERS uses the available-voucher path, and any other value,
     * including a missing argument read as 0, uses the redeemed path.
     */
    public static final int TYPE_MY_VOUCHER = 1;
    public static final int TYPE_VOUCHERS = 2;

    private final String PATH_MY_VOUCHER = "reward-point/get-redeemed-vouchers";
    private final String PATH_VOUCHERS = "reward-point/get-vouchers";
    /**
     * Only the exact type "VCRSALDO" goes to the saldo group; every other type is put in the
     * transaction group.
     */
    private final String TYPE_VOUCHER_SALDO = "VCRSALDO";
    private final String TYPE_VOUCHER_TRX = "SCVOUCHER";

    ViewGroup view;
    /**
     * Both lists stay null until the first successful response, which setUserVisibleHint checks
     * before it rebuilds anything.
     */
    private ArrayList<VoucherEntity> vcrSaldo;
    private ArrayList<VoucherEntity> vcrTrx;
    private ArrayList<VoucherTypeEntity> vcrType;
    private RecyclerView listVoucher;
    private VoucherTypeAdapter typeAdapter;
    private int type;
    private String merchant_id;

    public VoucherFragment() {
    }

    /**
     * The arguments survive fragment recreation, and onCreateView reads them back to build the
     * request.
     */
    public static VoucherFragment newInstance(int type, String merchant_id) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("merchant_id", merchant_id);
        VoucherFragment fragment = new VoucherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Does nothing before the view exists or before a successful load, so an early
            // visibility change leaves the adapter alone.
            if(listVoucher!=null && vcrTrx!=null && vcrSaldo!=null) {
                // Groups are rebuilt from the cached lists without a new request, and an empty
                // list adds no group.
                vcrType = new ArrayList<>();
                if (vcrSaldo.size() > 0) {
                    VoucherTypeEntity saldo = new VoucherTypeEntity(
                            TYPE_VOUCHER_SALDO,
                            getResources().getString(R.string.reward_point_type_saldo),
                            vcrSaldo.size()
                    );
                    saldo.setData(vcrSaldo);
                    vcrType.add(saldo);
                }
                if (vcrTrx.size() > 0) {
                    VoucherTypeEntity trx = new VoucherTypeEntity(
                            TYPE_VOUCHER_TRX,
                            getResources().getString(R.string.reward_point_type_trx),
                            vcrTrx.size()
                    );
                    trx.setData(vcrTrx);
                    vcrType.add(trx);
                }
                typeAdapter.updateList(vcrType);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_voucher, container, false);
        listVoucher = (RecyclerView) view.findViewById(R.id.container_voucher_type);
        listVoucher.setLayoutManager(new LinearLayoutManager(getActivity()));
        typeAdapter = new VoucherTypeAdapter(this);
        listVoucher.setAdapter(typeAdapter);

        //get data
        Bundle fromIntent = getArguments();
        // Without arguments, type stays 0 and merchant_id stays null.
        if(fromIntent != null) {
            type = fromIntent.getInt("type");
            merchant_id = fromIntent.getString("merchant_id");
        }

        // No request is sent without arguments; the adapter just gets an empty list.
        if (fromIntent != null) {
            getVoucherList();
        } else {
            typeAdapter.updateList(new ArrayList<VoucherTypeEntity>());
        }
        return view;
    }

    private void getVoucherList() {
        APIMessageWrapper requestMessage = new APIMessageWrapper();
        requestMessage.setItem("id_outlet", merchant_id);

        MessageComposer composer = new MessageComposer(
                2,
                type == TYPE_VOUCHERS ? PATH_VOUCHERS : PATH_MY_VOUCHER);
        composer.setIs_show_progress(false);
        composer.setIs_encrypted(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void backgroundProcess(long currentProgress, long progressLength, boolean isBackground) {

            }

            @Override
            public void afterProcess(BaseMessage responseMessage) {
                // A reply that arrives after the fragment was detached has no screen to fill.
                if (!isAdded()) return;
                vcrType = new ArrayList<>();
                if (responseMessage.getItem("rc") != null && responseMessage.getItem("rc").equals("00")) {
                    ConfigSession configSession = new ConfigSession(getInvokerActivity());
                    // The static landing URL from the config session is prefixed to each voucher's
                    // image path.
                    String landing = configSession.retrieveMap("prop:conf:url", "static_landing");
                    ArrayList<HashMap> data = (ArrayList<HashMap>) responseMessage.getItem("data");
                    vcrSaldo = new ArrayList<>();
                    vcrTrx = new ArrayList<>();
                    for (HashMap map : data) {
                        VoucherEntity v = new VoucherEntity();
                        v.setCaption(Var.toString(map.get("caption"), ""));
                        v.setImage(landing + Var.toString(map.get("image"), ""));
                        v.setType((String) map.get("type"));
                        v.setPoin(Var.toInt(map.get("point"), 0));
                        v.setDescription((String) map.get("description"));
                        v.setInstruction((String) map.get("instruction"));
                        v.setSk((String) map.get("sk"));
                        v.setRate(Var.toInt(map.get("rate"), 0));
                        v.setRateSubmitted(Var.toInt(map.get("rate_submitted"), 0));
                        v.setProducts((List) map.get("products"));
                        // Redeemed entries take their code from "redeem_code" and add rating and
                        // menu fields; available entries use "code" and an expiry date.
                        if (type == TYPE_MY_VOUCHER) {
                            v.setRated(Var.toInt(map.get("rated"), 0));
                            v.setCode((String) map.get("redeem_code"));
                            v.setKode_voucher((String) map.get("kode_voucher"));
                            v.setMenu_page((String) map.get("menu_page"));
                            v.setPurchased(true);
                        } else {
                            v.setCode((String) map.get("code"));
                            v.setDate_expired((String) map.get("expired"));
                            v.setPurchased(false);
                        }
                        if (v.getType().equals(TYPE_VOUCHER_SALDO))
                            vcrSaldo.add(v);
                        else vcrTrx.add(v);
                    }
                    // Each group's count is its list size; for example, 3 saldo and 2 other
                    // vouchers give two groups with counts 3 and 2.
                    if (vcrSaldo.size() > 0) {
                        VoucherTypeEntity saldo = new VoucherTypeEntity(
                                TYPE_VOUCHER_SALDO,
                                getResources().getString(R.string.reward_point_type_saldo),
                                vcrSaldo.size()
                        );
                        saldo.setData(vcrSaldo);
                        vcrType.add(saldo);
                    }
                    if (vcrTrx.size() > 0) {
                        VoucherTypeEntity trx = new VoucherTypeEntity(
                                TYPE_VOUCHER_TRX,
                                getResources().getString(R.string.reward_point_type_trx),
                                vcrTrx.size()
                        );
                        trx.setData(vcrTrx);
                        vcrType.add(trx);
                    }
                }

                // A failed response leaves vcrType empty and clears the screen, while vcrSaldo and
                // vcrTrx keep any earlier values for setUserVisibleHint.
                typeAdapter.updateList(vcrType);
            }
        });
        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(requestMessage);
        sender.execute();
    }


    @Override
    public void adapterResult(BaseAdapter fromAdapter, VoucherTypeEntity entity, int actionType) {

    }

    /**
     * Gives ConfigSession its context and lets the adapter reach the hosting activity.
     */
    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }
}
