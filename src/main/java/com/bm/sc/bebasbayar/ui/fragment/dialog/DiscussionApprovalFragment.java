/*
 * Collects a required reason and, on save, runs two encrypted requests in turn: an escrow lookup
 * for the reference id stored in the dialog's arguments, then an escrow transaction built from the
 * first detail record of that reply plus the typed reason. setupDefaultBundle builds the arguments
 * the lookup reads. The second request starts only when the first reply is OK. Its outcome goes to
 * onDialogClosingListener as true or false, and the dialog is dismissed only on success. Failures
 * from either step are shown with Affinity.info.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.EscrowMessage;
import com.bm.sc.bebasbayar.message.mp.Transaksi_Escrow;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.common.Var;

import java.util.HashMap;

public class DiscussionApprovalFragment extends BaseDialogFragment {
        /**
         * Bundle keys written by setupDefaultBundle; only REFF_ID is read back, by the lookup in
         * onClick.
         */
        private final String PROCESS_ID = "tag:process:id";
        private final String REFF_ID = "tag:reff:id";

        private EditText input_reason;

        @NonNull
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The base class builds the view; this class only finds the reason field and sends
            // save-button clicks to its own onClick.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            input_reason = view.findViewById(R.id.input_reason);
            view.findViewById(R.id.btn_save).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btn_save:
                    // The reason is not trimmed, so text made only of spaces counts as filled in;
                    // an empty field shows an error naming the field's hint, and no request is
                    // sent.
                    if(input_reason.getText().toString().isEmpty()){
                        Affinity.info(getActivity(), false, getString(R.string.error_required_field, input_reason.getHint()));
                        return;
                    }
                    AppSession appSession = new AppSession(getActivity());
                    // Both requests are built from the phone number and merchant PIN stored in
                    // AppSession.
                    EscrowMessage message = new EscrowMessage(appSession.retrieve("prop:app:handphone"), appSession.retrieve("prop:app:merchantpin"));
                    message.setAdditional_dataValue(0, "");
                    message.setAdditional_dataValue(1, "0");
                    message.setAdditional_dataValue(2, "");
                    // The reference id comes from the arguments, defaults to "0", and is sent with
                    // a "####" prefix.
                    message.setAdditional_dataValue(3, "####"+getArguments().getString(REFF_ID,"0"));
                    message.setAdditional_dataValue(4, "");
                    // Sent as the decimal string "2147483647".
                    message.setAdditional_dataValue(5, Integer.MAX_VALUE+"");
                    message.setAdditional_dataValue(6, "0");
                    message.setAdditional_dataValue(7, "beli");

                    MessageComposer mc_cat = new MessageComposer(1, "");
                    mc_cat.setRequest_method("POST");
                    mc_cat.setData_type(1);
                    mc_cat.setIs_credential(true);
                    mc_cat.setIs_encrypted(true);
                    mc_cat.setIs_show_progress(true);
                    mc_cat.setMessageProcess(new MessageProcess() {
                        @Override
                        public void preProcess() {}

                        @SuppressWarnings("unchecked")
                        @Override
                        public void afterProcess(BaseMessage message) {
                            EscrowMessage msg = new EscrowMessage(message);
                            // Only an OK reply goes on to the second step, which uses the first
                            // detail record, cast to a string map; otherwise the server's message
                            // is shown and the dialog stays open.
                            if(msg.isOK()){
                                approvalEscrow((HashMap<String, String>)msg.getData_detail().get(0));
                            }else{
                                Affinity.info(getActivity(), false,msg.getMessageDescription());
                            }
                        }

                        @Override
                        public void backgroundProcess(long bytes_processed, long total_bytes, boolean progress_update) {}
                    });

                    MessageSender ms_cat = new MessageSender(getActivity(), mc_cat);
                    ms_cat.setRequestMessage(message);
                    ms_cat.execute();
                    break;
                default:
                    super.onClick(view);
                    break;
            }
        }

        /**
         * Fills the transaction fields from the lookup record, with any missing key sent as an
         * empty string; the typed reason goes in field 4 and the user's phone in field 9, so the
         * reason field must still be readable when the lookup reply arrives.
         */
        private void approvalEscrow(HashMap<String, String> data){
            AppSession appSession = new AppSession(getActivity());
            Transaksi_Escrow trx = new Transaksi_Escrow(appSession.retrieve("prop:app:handphone"),appSession.retrieve("prop:app:merchantpin"));
            trx.setAdditional_dataValue(0, Var.toString(data.get("nominal"), ""));
            trx.setAdditional_dataValue(1, Var.toString(data.get("id_reff_transaction"), ""));
            trx.setAdditional_dataValue(2, "1");
            trx.setAdditional_dataValue(3, "");
            trx.setAdditional_dataValue(4, input_reason.getText().toString());
            trx.setAdditional_dataValue(5, Var.toString(data.get("dari_merchant"), ""));
            trx.setAdditional_dataValue(6, Var.toString(data.get("tujuan_merchant"), ""));
            trx.setAdditional_dataValue(7, Var.toString(data.get("step"), ""));
            trx.setAdditional_dataValue(8, "");
            trx.setAdditional_dataValue(9, appSession.retrieve("prop:app:handphone"));
            trx.setAdditional_dataValue(10, Var.toString(data.get("tipe_pending"), ""));
            trx.setAdditional_dataValue(11, "");
            trx.setAdditional_dataValue(12, "");
            MessageComposer mc = new MessageComposer(1, "");
            mc.setRequest_method("POST");
            mc.setData_type(1);
            mc.setIs_credential(true);
            mc.setIs_encrypted(true);
            mc.setIs_show_progress(true);
            mc.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {}

                @Override
                public void afterProcess(BaseMessage message) {
                    Transaksi_Escrow msg = new Transaksi_Escrow(message);
                    if(msg.isOK()){
                        // On success the listener hears true before dismiss; on failure it hears
                        // false, the dialog stays open, and the user can edit the reason and save
                        // again.
                        if(onDialogClosingListener!=null){
                            onDialogClosingListener.onDialogClosing(DiscussionApprovalFragment.this, true);
                        }
                        dismiss();
                    }else {
                        if(onDialogClosingListener!=null){
                            onDialogClosingListener.onDialogClosing(DiscussionApprovalFragment.this, false);
                        }
                        Affinity.info(getActivity(), false,msg.getMessageDescription());
                    }
                }

                @Override
                public void backgroundProcess(long bytes_processed, long total_bytes, boolean progress_update) {}
            });
            MessageSender ms = new MessageSender(getActivity(), mc);
            ms.setRequestMessage(trx);
            ms.execute();
        }

        /**
         * Callers must pass at least three values, because var[1] and var[2] are read without a
         * length check; var[0] becomes the title only if it is a String, var[1] is turned into
         * PROCESS_ID (0 if unreadable), and var[2] into REFF_ID (default "0").
         */
        @Override
        public Bundle setupDefaultBundle(Object... var) {
            Bundle bundle = new Bundle();
            if(var.length>0){
                if(var[0] instanceof String){
                    bundle.putString("title:tag", var[0].toString());
                }
            }
            bundle.putInt(PROCESS_ID, Var.toInt(var[1],0));
            bundle.putString(REFF_ID, Var.toString(var[2],"0"));
            return bundle;
        }

        @Override
        protected int getLayoutResource() {
            return R.layout.fragment_approval_discussion;
        }
    }
