/*
 * Verifies the merchant's phone number with a code sent to it. On the first start it sends a
 * request built from the stored merchant id and pin, and the resend button sends the same request
 * again. The verify button sends a second kind of request with product code VNOHPACC and the typed
 * code in additional data field 29; on success an info dialog is shown, and its callback tells
 * onDialogClosingListener true and then dismisses. Both requests go through MessageComposer and
 * MessageSender as credentialed POST calls with a progress indicator.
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
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.VerifyMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;

public class PhoneVerificationFragment extends BaseDialogFragment {

    private EditText input_verification_code;

    /**
     * Not saved in the instance state, so a recreated fragment requests a code again on its first
     * start.
     */
    private boolean is_code_requested;

    @Override
    public @NonNull View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        // The base onCreateView returns the inflated layout, and its buttons are wired to this
        // fragment's onClick.
        input_verification_code = (EditText) ret.findViewById(R.id.input_verification_code);

        ret.findViewById(R.id.btn_verify).setOnClickListener(this);
        ret.findViewById(R.id.btn_resend).setOnClickListener(this);

        return ret;
    }

    @Override
    protected int getLayoutResource() { return R.layout.fragment_phone_verification; }

    @Override
    public Bundle setupDefaultBundle(Object... params) { return null; }

    @Override
    public void onStart()
    {
        super.onStart();

        // onStart runs on every start, not only the first, so the code is requested only once here.
        if (!is_code_requested)
        {
            is_code_requested = true;
            sendRequest(false);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btn_verify)
        {
            AppSession ses = new AppSession(getActivity());
            VerifyMessage message = new VerifyMessage(ses.retrieve("prop:app:merchantid"), ses.retrieve("prop:app:merchantpin"));
            message.setProductCode("VNOHPACC");
            // Field 29 carries the code exactly as typed, with no trimming or checking.
            message.setAdditional_dataValue(29, input_verification_code.getText().toString());

            MessageComposer composer = new MessageComposer(1, "");
            composer.setIs_credential(true);
            composer.setIs_show_progress(true);
            composer.setRequest_method("POST");
            composer.setData_type(1);
            composer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {}

                @Override
                public void afterProcess(BaseMessage info)
                {
                    final VerifyMessage message = new VerifyMessage(info);
                    if (message.isOK())
                    {
                        BBCallback call = new BBCallback<Boolean>() {
                            @Override
                            public void do_callback(int ref_code, Boolean result)
                            {
                                // The listener is told the verification succeeded before the
                                // dialog goes away.
                                if (onDialogClosingListener != null)
                                { onDialogClosingListener.onDialogClosing(PhoneVerificationFragment.this, true); }

                                // Dismissal happens inside the callback passed to Affinity.info,
                                // not straight after the response.
                                PhoneVerificationFragment.this.dismiss();
                            }
                        };

                        Affinity.info(getActivity(), 1, getString(R.string.title_info), message.getMessageDescription(), call);
                    } else
                    {
                        // On failure only the server message is shown and the dialog stays open
                        // for another try.
                        Affinity.info(getActivity(), false, message.getMessageDescription());
                    }
                }

                @Override
                public void backgroundProcess(long current, long max, boolean is_finished) {}
            });

            MessageSender sender = new MessageSender(getActivity(), composer);
            sender.setRequestMessage(message);
            sender.execute();
        } else if (v.getId() == R.id.btn_resend)
        {
            sendRequest(true);
        } else
        {
            super.onClick(v);
        }
    }

    private void sendRequest(final boolean is_resend)
    {
        AppSession ses = new AppSession(getActivity());
        // Unlike the verify request, no product code or additional data is set here.
        VerifyMessage message = new VerifyMessage(ses.retrieve("prop:app:merchantid"), ses.retrieve("prop:app:merchantpin"));

        MessageComposer composer = new MessageComposer(1, "");
        composer.setIs_credential(true);
        composer.setIs_show_progress(true);
        composer.setRequest_method("POST");
        composer.setData_type(1);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {}

            @Override
            public void afterProcess(BaseMessage info)
            {
                final VerifyMessage message = new VerifyMessage(info);
                String msg = message.getMessageDescription();

                // On the first automatic request the words "ulang"/"Ulang" ("again") are stripped
                // from the server text, since nothing was sent before; "Kode dikirim ulang"
                // becomes "Kode dikirim ".
                if (!is_resend)
                {
                    msg = msg.replace("ulang", "").replace("Ulang", "");
                }

                // isOK selects whether the message is shown as a success or a failure.
                Affinity.info(getActivity(), message.isOK(), msg);
            }

            @Override
            public void backgroundProcess(long current, long max, boolean is_finished) {}
        });

        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(message);
        sender.execute();
    }
}
