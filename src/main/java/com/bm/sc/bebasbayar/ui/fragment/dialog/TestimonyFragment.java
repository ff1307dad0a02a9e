/*
 * Collects a user testimony and submits it through two chained requests. onClick rejects empty
 * text, then sends an account detail request for the merchant id and pin stored in the session.
 * The detail response refreshes cached profile fields and supplies the province code, city code
 * and name that sendTestimoni uses. sendTestimoni maps the codes to names from cached lists and
 * posts the testimony. On success it clears the input, notifies the closing listener and dismisses
 * the dialog.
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
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.TestimoniMessage;
import com.bm.sc.bebasbayar.message.mp.DetailMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.common.Var;

import java.util.Map;

public class TestimonyFragment extends BaseDialogFragment {
    private EditText ft_testimony;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_testimony;
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout. The input and button are looked up here, so onClick
        // depends on onCreateView having run first.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ft_testimony = root.findViewById(R.id.ft_testimony);
        root.findViewById(R.id.btn_submit).setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            final String testimony = ft_testimony.getText().toString();
            // Only an empty string is rejected; text made only of whitespace passes.
            if (testimony.isEmpty()) {
                Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Testimoni"));
                return;
            }

            // fetch account details first; they supply the merchant info for the testimony
            final AppSession appSession = new AppSession(getActivity());
            final String id = appSession.retrieve("prop:app:merchantid");
            String pin = appSession.retrieve("prop:app:merchantpin");
            // The detail request goes first because its response supplies the name and location
            // codes that the testimony carries.
            final DetailMessage detailMessage = new DetailMessage(id, pin);
            detailMessage.setProductCode("GDETAILACC");

            // The detail call is a POST that is encrypted, sends credentials, is cacheable and
            // shows a progress indicator while running.
            MessageComposer composer = new MessageComposer(1, "");
            composer.setRequest_method("POST");
            composer.setData_type(1);
            composer.setIs_credential(true);
            composer.setIs_show_progress(true);
            composer.setIs_encrypted(true);
            composer.setIs_cacheable(true);
            composer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {

                }

                @Override
                public void afterProcess(BaseMessage response) {
                    DetailMessage detailMessageResponse = new DetailMessage(response);
                    // Response fields are read by position. The stored keys label positions 0, 7,
                    // 16 and 35, and positions 4 and 3 are passed on as the province and city
                    // codes.
                    if (detailMessageResponse.isOK()) {
                        appSession.store("prop:app:ownername", detailMessageResponse.getValueFromAdditional_data(0));
                        appSession.store("prop:app:merchantname", detailMessageResponse.getValueFromAdditional_data(7));
                        appSession.store("prop:app:level", detailMessageResponse.getValueFromAdditional_data(16));
                        appSession.store("prop:app:gender", detailMessageResponse.getValueFromAdditional_data(35));
                        sendTestimoni(detailMessageResponse.getValueFromAdditional_data(4), detailMessageResponse.getValueFromAdditional_data(3), testimony, id, detailMessageResponse.getValueFromAdditional_data(0));
                    } else {
                        // On failure the server's description is shown and the testimony is not
                        // sent.
                        Affinity.info(getActivity(), false, detailMessageResponse.getMessageDescription());
                    }
                }

                @Override
                public void backgroundProcess(long progress, long size, boolean isDownload) {

                }
            });
            MessageSender sender = new MessageSender(getActivity(), composer);
            sender.setRequestMessage(detailMessage);
            sender.execute();

        } else super.onClick(v);
    }

    @Override
    public Bundle setupDefaultBundle(Object... args) {
        Bundle args_ = new Bundle();
        if (args.length > 0 && args[0] instanceof String)
            args_.putString("title:tag", args[0].toString());

        return args_;
    }

    private void sendTestimoni(String provinceCode, String cityCode, String testimony, String merchantId, String username) {
        DataSession dataSession = new DataSession(getActivity());
        // Both lookups read lists cached in DataSession. The city list is parsed with the province
        // code passed in.
        Map<String, String> provinces = MessageParser.getProvinces(dataSession.retrieve("prop:temp:province"));
        Map<String, String> cities = MessageParser.getCities(dataSession.retrieve("prop:temp:city"), provinceCode);

        TestimoniMessage req = new TestimoniMessage(merchantId);
        req.setContent(testimony);
        // A code missing from a map makes get return null, so "-" is supplied as the fallback
        // name.
        req.setMerchantInfo(username, Var.toString(provinces.get(provinceCode), "-"), Var.toString(cities.get(cityCode), "-"));

        // Unlike the detail call, this request is unencrypted and takes its path from the message;
        // is_cacheable is not set.
        MessageComposer composer = new MessageComposer(2, req.getPath());
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setIs_encrypted(false);
        composer.setIs_credential(true);
        composer.setIs_show_progress(true);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage response) {
                final TestimoniMessage resp = new TestimoniMessage(response);
                if (resp.isOK()) {
                    Affinity.info(getActivity(), 1, getString(R.string.title_info), "Testimoni Anda telah terkirim, terima kasih", new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int status, Boolean bool) {
                            // Runs once the success notice is acknowledged. The input is cleared
                            // and the listener is given the server's description before the dialog
                            // is dismissed.
                            ft_testimony.setText("");
                            if (onDialogClosingListener != null)
                                onDialogClosingListener.onDialogClosing(TestimonyFragment.this, resp.getMessageDescription());
                            dismiss();
                        }
                    });
                } else {
                    // On failure the dialog stays open with the typed text kept, so the user can
                    // submit again.
                    Affinity.info(getActivity(), false, resp.getMessageDescription());
                }
            }

            @Override
            public void backgroundProcess(long progress, long size, boolean isDownload) {

            }
        });
        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(req);
        sender.execute();
    }
}
