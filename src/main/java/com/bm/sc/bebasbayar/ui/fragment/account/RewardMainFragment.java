/*
 * Shows the outlet's reward point balance, the vouchers it can redeem, and the vouchers it has
 * already redeemed. When the view is created, the point request runs first and its callback then
 * asks for the available vouchers, while the redeemed-voucher request runs on its own. All three
 * requests send the merchant id from AppSession as "id_outlet". my_poin is shared between the
 * point callback and the point-detail dialog, and list_redeem_voucher is shared between the
 * redeemed-voucher callback and the redeemed-list dialog. A voucher action of type 1 goes through
 * a confirmation step and then a redeem request, and a successful redemption reloads the redeemed
 * list.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.GridSpacingItemDecoration;
import com.bm.sc.bebasbayar.adapter.entity.VoucherEntity;
import com.bm.sc.bebasbayar.adapter.list.MyVoucherAdapter;
import com.bm.sc.bebasbayar.adapter.list.VoucherAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.MPMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.RedeemVoucherMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.account.DetailVoucherActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.RewardPointDetailDialog;
import com.bm.sc.bebasbayar.ui.fragment.dialog.VoucherRedeemListDialog;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for the point-detail label and the redeemed-count button, and as the
 * AdapterInvoker that both voucher adapters report item actions to.
 */
public class RewardMainFragment extends Fragment implements View.OnClickListener,
        AdapterInvoker<VoucherEntity> {

    /**
     * Endpoint paths given to MessageComposer with type 2, one for redeemed vouchers and one for
     * available vouchers.
     */
    private final String PATH_MY_VOUCHER = "reward-point/get-redeemed-vouchers";
    private final String PATH_VOUCHERS = "reward-point/get-vouchers";
    private final String TYPE_VOUCHER_SALDO = "VCRSALDO";
    private final String TYPE_VOUCHER_TRX = "SCVOUCHER";

    private AppSession appSession;
    private RecyclerView voucher_list;
    private RecyclerView my_voucher_list;
    private TextView myVoucher;
    private ViewGroup view;
    private VoucherAdapter adapter;
    private MyVoucherAdapter madapter;
    /**
     * Rebuilt from scratch on every redeemed-voucher response and read by onClick when the count
     * button opens the list dialog, so it stays null until the first response arrives.
     */
    private ArrayList<VoucherEntity> list_redeem_voucher;
    private RelativeLayout vm_my_voucher_more;
    private Button vm_my_voucher_count;
    /**
     * Stays 0 until the point response arrives, and drops back to 0 when a response is not OK;
     * onClick passes this value to the point-detail dialog.
     */
    private int my_poin = 0;

    /**
     * The host activity must implement this, because onClick casts getActivity() to it when the
     * point-detail dialog closes.
     */
    public interface FragmentPagerAdapterActions {
        void setPage(int position);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appSession = new AppSession(getActivity());
        // Created before any view exists, so the voucher callbacks and each onCreateView call all
        // use this one adapter instance.
        adapter = new VoucherAdapter(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.reward_main,container,false);
        myVoucher = view.findViewById(R.id.my_voucher);

        voucher_list = view.findViewById(R.id.voucher_list);
        voucher_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        voucher_list.setNestedScrollingEnabled(false);
        voucher_list.setAdapter(adapter);
        // Begins with no header and no loading indicator; the available-voucher request switches
        // loading on in its preProcess.
        adapter.setHeader(null);
        adapter.setLoadingState(false);

        my_voucher_list = view.findViewById(R.id.vm_my_voucher);
        // No adapter is attached here; updatePurcashedVoucher attaches one only when fewer than
        // four redeemed vouchers come back.
        my_voucher_list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        vm_my_voucher_more = view.findViewById(R.id.vm_my_voucher_more);
        vm_my_voucher_count = view.findViewById(R.id.vm_my_voucher_count);


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The point request chains on to the available-voucher request, while the redeemed-voucher
        // request runs alongside it, so the two lists can fill in either order.
        updateMyVoucher();
        updatePurcashedVoucher();
    }

    private void updateMyVoucher() {

        APIMessageWrapper requestMessage = new APIMessageWrapper();
        requestMessage.setItem("id_outlet", appSession.retrieve("prop:app:merchantid"));

        MessageComposer composer = new MessageComposer(
                2,
                "reward-point/get-point");
        // Only this request shows a progress indicator; the two voucher requests run without one.
        composer.setIs_show_progress(true);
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
                if(new APIMessageWrapper(responseMessage).isOK()) {
                    // Var.toInt falls back to 0, so a "data" value that is missing or not numeric
                    // shows as 0 points.
                    my_poin = Var.toInt(responseMessage.getItem("data"), 0);
                } else {
                    my_poin = 0;
                }

                myVoucher.setText(getActivity().getString(R.string.reward_count_poin,
                        String.valueOf(my_poin)));
                // The raw "data" item is passed to the voucher adapter even when the response is
                // not OK.
                adapter.setAria_data(responseMessage.getItem("data"));
                // Available vouchers are requested only after the point reply, so the adapter
                // already has the point data when the list arrives.
                updateAvailableVoucher();
                // This fragment's click handler is attached to the detail label only once the
                // point response has been handled.
                view.findViewById(R.id.vi_label_detil)
                        .setOnClickListener(RewardMainFragment.this);
            }
        });
        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(requestMessage);
        sender.execute();
    }

    /**
     * get voucher list
     */
    private void updateAvailableVoucher() {
        APIMessageWrapper requestMessage = new APIMessageWrapper();
        requestMessage.setItem("id_outlet", appSession.retrieve("prop:app:merchantid"));

        MessageComposer composer = new MessageComposer(
                2,
                PATH_VOUCHERS);
        composer.setIs_show_progress(false);
        composer.setIs_encrypted(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // The loading state stays on until updateList replaces the contents in
                // afterProcess.
                adapter.setLoadingState(true);
            }

            @Override
            public void backgroundProcess(long currentProgress, long progressLength, boolean isBackground) {

            }

            @Override
            public void afterProcess(BaseMessage responseMessage) {
                // Only an "rc" of "00" counts as success; any other code or a missing one falls to
                // the empty-list branch.
                if(responseMessage.getItem("rc") != null && responseMessage.getItem("rc").equals("00")) {
                    ArrayList<VoucherEntity> list = new ArrayList<>();
                    // Each element of "data" is expected to be a map holding one voucher's fields.
                    ArrayList<HashMap> data = (ArrayList<HashMap>) responseMessage.getItem("data");
                    for(HashMap map : data) {
                        VoucherEntity v = new VoucherEntity();
                        v.setCaption(Var.toString(map.get("caption"), ""));
                        v.setImage(Var.toString(map.get("image"), ""));
                        v.setType((String) map.get("type"));
                        v.setPoin(Var.toInt(map.get("point"), 0));
                        v.setDescription((String) map.get("description"));
                        v.setInstruction((String) map.get("instruction"));
                        v.setSk((String) map.get("sk"));
                        v.setRate(Var.toInt(map.get("rate"), 0));
                        v.setRateSubmitted(Var.toInt(map.get("rate_submitted"), 0));
                        v.setProducts((List) map.get("products"));
                        v.setCode((String) map.get("code"));
                        v.setDate_expired((String) map.get("expired"));
                        // Marks the entity as still available, unlike the redeemed vouchers, which
                        // are marked purchased.
                        v.setPurchased(false);
                        list.add(v);
                    }


                    // A two-column staggered grid replaces the initial single-column layout only
                    // when the list loads successfully.
                    voucher_list.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                    int spacing = 30;
                    boolean includeEdge = false;
                    // Spacing of 30 between the 2 columns, with includeEdge false for the outer
                    // edges.
                    voucher_list.addItemDecoration(new GridSpacingItemDecoration(2, spacing, includeEdge));
                    adapter.updateList(list);

                } else {
                    // On failure the list goes back to a single column and is emptied, which ends
                    // the loading state.
                    voucher_list.setLayoutManager(new LinearLayoutManager(getActivity()));
                    adapter.updateList(new ArrayList<VoucherEntity>());
                }
            }
        });
        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(requestMessage);
        sender.execute();
    }

    /**
     * get purchased voucher list
     */
    private void updatePurcashedVoucher() {
        APIMessageWrapper requestMessage = new APIMessageWrapper();
        requestMessage.setItem("id_outlet", appSession.retrieve("prop:app:merchantid"));

        MessageComposer composer = new MessageComposer(
                2,
                PATH_MY_VOUCHER);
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
                // Replaced before the response code is checked, so a failed reply leaves it empty
                // while the redeemed list and count button keep their previous state.
                list_redeem_voucher = new ArrayList<>();
                if(responseMessage.getItem("rc") != null && responseMessage.getItem("rc").equals("00")) {
                    ArrayList<HashMap> data = (ArrayList<HashMap>) responseMessage.getItem("data");
                    for(HashMap map : data) {
                        VoucherEntity v = new VoucherEntity();
                        v.setCaption(Var.toString(map.get("caption"), ""));
                        v.setImage(Var.toString(map.get("image"), ""));
                        v.setType((String) map.get("type"));
                        v.setPoin(Var.toInt(map.get("point"), 0));
                        v.setDescription((String) map.get("description"));
                        v.setInstruction((String) map.get("instruction"));
                        v.setSk((String) map.get("sk"));
                        v.setRate(Var.toInt(map.get("rate"), 0));
                        v.setRateSubmitted(Var.toInt(map.get("rate_submitted"), 0));
                        v.setProducts((List) map.get("products"));
                        // Unlike available vouchers, redeemed entries read "rated", "kode_voucher"
                        // and "menu_page", and take their code from "redeem_code" instead of
                        // "code".
                        v.setRated(Var.toInt(map.get("rated"), 0));
                        v.setCode((String) map.get("redeem_code"));
                        v.setKode_voucher((String) map.get("kode_voucher"));
                        v.setMenu_page((String) map.get("menu_page"));
                        v.setPurchased(true);
                        v.setPurchased(true);
                        list_redeem_voucher.add(v);
                    }

                    // With fewer than four vouchers the list is shown inline; for example, 3 gives
                    // the inline list, while 5 hides the list and shows a count button reading
                    // "5".
                    if(list_redeem_voucher.size() < 4) {
                        vm_my_voucher_more.setVisibility(View.GONE);
                        my_voucher_list.setVisibility(View.VISIBLE);
                        // A fresh adapter is built on each response, so a refresh after redeeming
                        // fully replaces the inline list's old contents.
                        madapter = new MyVoucherAdapter(RewardMainFragment.this);
                        my_voucher_list.setAdapter(madapter);
                        madapter.setHeader(null);
                        madapter.setLoadingState(false);
                        madapter.clear();
                        madapter.updateList(list_redeem_voucher);
                    } else {
                        vm_my_voucher_more.setVisibility(View.VISIBLE);
                        my_voucher_list.setVisibility(View.GONE);
                        // One entity is created per map, so data.size() equals the size of
                        // list_redeem_voucher.
                        vm_my_voucher_count.setText(data.size() + "");
                        vm_my_voucher_count.setOnClickListener(RewardMainFragment.this);
                    }

                }

            }
        });
        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(requestMessage);
        sender.execute();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vi_label_detil){
            RewardPointDetailDialog rewardDialog = new RewardPointDetailDialog();
            // The dialog receives the balance the latest point response left in my_poin.
            rewardDialog.setArguments(rewardDialog.setupDefaultBundle(my_poin));
            rewardDialog.setOnDialogClosingListener(new BaseDialogFragment.OnDialogClosingListener() {
                @Override
                public void onDialogClosing(BaseDialogFragment fragmentDialog, Object returnValue) {
                    ((FragmentPagerAdapterActions)getActivity())
                            .setPage(Var.toInt(returnValue, 0));
                }
                @Override
                public void onDialogClosed(BaseDialogFragment fragmentDialog) {}
            });
            rewardDialog.show(getActivity().getSupportFragmentManager(), "Informasi Poin");
        }else if(v.getId() == R.id.vm_my_voucher_count) {
            VoucherRedeemListDialog voucherdialog = new VoucherRedeemListDialog();
            // The dialog gets the full redeemed list, which is only reachable here once four or
            // more vouchers exist.
            voucherdialog.setArguments(voucherdialog.setupDefaultBundle("Kode Voucher", list_redeem_voucher));
            voucherdialog.show(getActivity().getSupportFragmentManager(), "Kode Voucher");
        }
    }

    /**
     * Action type 1 starts a redemption; any other action type opens the voucher's detail screen.
     */
    @Override
    public void adapterResult(BaseAdapter fromAdapter, final VoucherEntity entity, int actionType) {
        if(actionType == 1) {
            // The confirmation text shows the voucher's point cost and caption.
            Affinity.confirm(
                    getActivity(),
                    getString(R.string.title_confirm_voucher),
                    getString(
                            R.string.confirm_redeem,
                            ""+entity.getPoin(),
                            entity.getCaption()
                    ),
                    new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int fromCode, Boolean object) {
                            // The redeem request is sent only when the user confirms with true.
                            if(object) {
                                // The redeem request carries the merchant id, the merchant PIN
                                // from the session, and the voucher's code.
                                RedeemVoucherMessage requestMessage = new RedeemVoucherMessage(appSession.retrieve("prop:app:merchantid"),
                                        appSession.retrieve("prop:app:merchantpin"), entity.getCode());
                                // Unlike the API calls above, this is composer type 1 with an
                                // empty path, sent by POST with data type 1 and a progress that
                                // cannot be cancelled.
                                final MessageComposer mComposer = new MessageComposer(
                                        1, "");
                                mComposer.setRequest_method("POST");
                                mComposer.setIs_cancelable(false);
                                mComposer.setData_type(1);
                                mComposer.setMessageProcess(new MessageProcess() {

                                    @Override
                                    public void preProcess() {

                                    }

                                    @Override
                                    public void afterProcess(BaseMessage responseMessage) {
                                        MPMessageWrapper mp = new MPMessageWrapper(responseMessage);
                                        ArrayList datas = mp.getAdditional_datas();

                                        // The voucher code is the second element of the additional
                                        // data, or null when fewer than two elements came back.
                                        final String kode_voucher = (datas != null && datas.size() > 1) ? (String) datas.get(1) : null;

                                        // Success is decided by "response_code", not the "rc" key
                                        // used by the list requests.
                                        if(Var.toString(responseMessage.getItem("response_code"), "").equals("00")) {

                                            Affinity.info(
                                                    getActivity(),
                                                    R.drawable.ic_bb_reward,
                                                    "Penukaran Poin Sukses",
                                                    Compat.Html_fromHtml(getString(R.string.info_redeem_voucher_sukses, datas.get(1), entity.getCaption())),
                                                    new BBCallback<Boolean>() {
                                                        @Override
                                                        public void do_callback(int fromCode, Boolean object) {
                                                                // Once the success dialog is acknowledged, the
                                                                // redeemed list is reloaded so the new voucher
                                                                // appears, and the code is copied along with a
                                                                // confirmation text.
                                                                updatePurcashedVoucher();
                                                                Affinity.copy(getInvokerActivity(), kode_voucher, "Kode voucher "+ kode_voucher + " tersalin");
                                                        }
                                                    },
                                                    new Affinity.CustomButton() {
                                                        @Override
                                                        public void setCustomButton(Button yesButton, Button noButton, Button middleButton) {
                                                            // The positive button is relabelled as the copy-code
                                                            // action and recoloured with colorNominal.
                                                            yesButton.setText("Salin kode voucher");
                                                            yesButton.setAllCaps(false);
                                                            yesButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorNominal, null));
                                                        }
                                                    }
                                            );
                                        } else {
                                            // On failure the server's "description" is shown in a
                                            // plain info dialog.
                                            Affinity.info(getActivity(), false, responseMessage.getItem("description").toString());
                                        }

                                    }

                                    @Override
                                    public void backgroundProcess(long currentProgress, long progressLength, boolean isBackground) {

                                    }
                                });
                                MessageSender ms = new MessageSender(getActivity(), mComposer);
                                ms.setRequestMessage(requestMessage);
                                ms.execute();
                            }
                        }
                    }
            );

        }else {
            // The entity is passed as the parcelable "voucher" and the activity is started with
            // DetailVoucherActivity's listen code.
            Bundle bundel = new Bundle();
            bundel.putParcelable("voucher", entity);
            Affinity.listen(getActivity(), DetailVoucherActivity.class, DetailVoucherActivity.LISTEN_CODE_DETAIL_VOUCHER, bundel);
        }
    }

    /**
     * The adapters use this to reach the hosting activity.
     */
    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }

}
