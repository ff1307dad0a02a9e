/*
 * Dialog that collects a reason and submits it with a booking code as a NKAICAN KeretaMessage.
 * setupDefaultBundle puts the title and booking code into the arguments, and onCreateView wires
 * both buttons to onClick. On submit, the request is signed with the merchant id and PIN from
 * AppSession and sent through MessageSender. An OK response clears the stored temporary booking
 * and shows the server description, and closing that dialog purges KeretaActivity. Any other
 * response only shows the description as an error.
 */
package com.bm.sc.bebasbayar.ui.fragment.kereta;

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
import com.bm.sc.bebasbayar.message.mp.KeretaMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.ticket.KeretaActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;

public class KeretaCancelFragment extends BaseDialogFragment{

    /**
     * Argument key: setupDefaultBundle stores its second argument under it, and onClick reads it
     * back into additional data field 55.
     */
    public static final String BOOKCODE_TAG = "book:code:tag";

    private EditText fkc_reason;

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view comes from the base dialog class, so the lookups below rely on
        // getLayoutResource's layout holding these ids.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        fkc_reason = (EditText) view.findViewById(R.id.fkc_reason);

        // Both buttons go to this fragment's onClick, which tells them apart by view id.
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_submit).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_cancel){ dismiss(); }
        else if(v.getId() == R.id.btn_submit){
            String reason = fkc_reason.getText().toString();
            // Only an empty string is rejected, so a reason of only spaces still passes.
            if(reason.isEmpty()){
                Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Alasan"));
                return;
            }

            AppSession appses = new AppSession(getActivity());
            KeretaMessage km_request = new KeretaMessage(appses.retrieve("prop:app:merchantid"), appses.retrieve("prop:app:merchantpin"));
            km_request.setProcessingProductCode("NKAICAN");
            // getArguments() must be non-null here; if no booking code was passed,
            // Bundle.getString returns null and that null goes into field 55.
            km_request.setAdditional_dataValue(55, getArguments().getString(BOOKCODE_TAG));
            km_request.setAdditional_dataValue(79, reason);

            MessageComposer composer = new MessageComposer(1, "");
            composer.setRequest_method("POST");
            composer.setData_type(1);
            composer.setIs_credential(true);
            composer.setIs_encrypted(true);
            composer.setIs_show_progress(true);
            composer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {}

                @Override
                public void backgroundProcess(long progress, long total, boolean isDownload) {}

                @Override
                public void afterProcess(BaseMessage response) {
                    // The raw response is wrapped so its status and description can be read as a
                    // KeretaMessage.
                    KeretaMessage result = new KeretaMessage(response);
                    if(result.isOK()){
                        DataSession dataSession = new DataSession(getActivity());
                        // The temporary booking is removed before the message shows, so it is gone
                        // even if the user never closes the dialog.
                        dataSession.remove("prop:temp:train:book");
                        Affinity.info(getActivity(), 1, getString(R.string.title_info), result.getMessageDescription(), new BBCallback<Boolean>() {
                            @Override
                            public void do_callback(int type, Boolean output) {
                                // Runs only after the user acknowledges the success message.
                                Affinity.purge(getActivity(), KeretaActivity.class);
                            }
                        });
                    }else{
                        Affinity.info(getActivity(), false, result.getMessageDescription());
                    }
                }
            });

            MessageSender task = new MessageSender(getActivity(), composer);
            task.setRequestMessage(km_request);
            task.execute();
        } else  {
            // Any other id is handled by the base class.
            super.onClick(v);
        }
    }

    @Override
    public Bundle setupDefaultBundle(Object... objects) {
        Bundle bundle = new Bundle();
        // Arguments are positional: index 0 is the title and index 1 the booking code. A missing
        // or non-String entry is skipped, and its key stays absent.
        if(objects.length > 0 && objects[0] instanceof String){
            bundle.putString("title:tag", objects[0].toString());
        }
        if(objects.length > 1 && objects[1] instanceof String){
            bundle.putString(BOOKCODE_TAG, objects[1].toString());
        }
        return bundle;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_kereta_cancel;
    }
}
