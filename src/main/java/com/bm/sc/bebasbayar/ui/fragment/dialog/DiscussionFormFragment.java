/*
 * Runs a form where a buyer picks a topic, types a subject and a body, and submits a discussion
 * tied to a seller, a buyer phone and a reference id passed in through setupDefaultBundle. Tapping
 * the topic field opens an OptionListFragment built from the data_types map. The pick comes back
 * through onOptionChoosen and is stored as a tag on input_segment. Sending chains up to three
 * requests. It first looks up an existing discussion with discuss/list. If the server answers with
 * ERROR_CODE_DATA_NOT_FOUND, it creates one with discuss/add. Both paths end in appendDiscussion,
 * which posts the message with discuss/reply and dismisses the dialog once the user confirms the
 * success notice.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.MetricUtil;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DiscussionFormFragment extends BaseDialogFragment implements OptionListFragment.OnOptionChoosenListener
{
    /**
     * Identifies the topic picker's result in onOptionChoosen; any other request code is ignored.
     */
    private static final int PRODUCT_CODE_OPTION_REQUEST_CODE   = 40329;

    /**
     * Argument keys, written by setupDefaultBundle and read in onCreateView.
     */
    private static final String SELLER_ID	= "disc:seller:id";
    private static final String BUYER_PHONE	= "disc:buyer:phone";
    private static final String REFF_ID		= "disc:reff:id";
    private static final String DATA_TYPES	= "disc:data:type";

    /**
     * Response code that sends the flow from a failed lookup into createNewDiscussionID instead of
     * showing an error.
     */
    public static final String ERROR_CODE_DATA_NOT_FOUND	= "01";

    private EditText input_subject;
    private EditText input_reason;
    private EditText input_segment;

    /**
     * Default to empty strings so the requests still carry every field when the arguments leave
     * them out.
     */
    private String seller_id 	= "";
    private String buyer_phone 	= "";
    private String reff_id 		= "";
    /**
     * Maps option code to display name; filled from the arguments and shown as the topic choices.
     */
    private HashMap data_types 	= new HashMap();

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ((TextView) view.findViewById(R.id.frame_title)).setTextSize(MetricUtil.spFromPx(getActivity(), R.dimen.bb_text_size_small));

        // Copies the arguments into fields because the request callbacks read them later, after
        // onCreateView has returned.
        Bundle arg = getArguments();
        if (arg != null) {
            seller_id 	= arg.getString(SELLER_ID, "");
            buyer_phone	= arg.getString(BUYER_PHONE, "");
            reff_id 	= arg.getString(REFF_ID, "");

            // putAll throws if the arguments hold no map under DATA_TYPES, so callers must always
            // pass the fifth setupDefaultBundle value.
            data_types.putAll((HashMap) arg.getSerializable(DATA_TYPES));
        }

        input_subject	= view.findViewById(R.id.input_subject);
        input_reason	= view.findViewById(R.id.input_reason);
        input_segment	= view.findViewById(R.id.input_segment);
        // The fragment itself is the click listener; onClick tells the send button and the topic
        // field apart by view id.
        input_segment.setOnClickListener(this);

        view.findViewById(R.id.btn_send).setOnClickListener(this);

        return view;
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.fragment_form_discussion;
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.btn_send) {
            // The chosen topic lives only in the view tag set by onOptionChoosen, so an empty tag
            // means nothing was picked yet.
            if (WidgetHelper.getProductIdTag(input_segment).isEmpty()) {
                Affinity.info(getActivity(), false, getString(R.string.error_required_field, input_segment.getHint()));
            }
            else if (input_subject.getText().length() == 0 || input_reason.getText().length() == 0) {
                Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Judul dan Isi Diskusi"));
            }
            else {
                // The lookup sends only the three identifiers; subject, body and topic are added
                // later, in appendDiscussion.
                APIMessageWrapper wrapper = new APIMessageWrapper();
                wrapper.setItem("seller_id", seller_id);
                wrapper.setItem("buyer_phone", buyer_phone);
                wrapper.setItem("reff_id", reff_id);

                MessageComposer cmp = new MessageComposer(2, "discuss/list");
                cmp.setRequest_method("GET");
                cmp.setData_type(2);
                cmp.setIs_credential(true);
                cmp.setIs_encrypted(false);
                cmp.setIs_show_progress(true);
                cmp.setMessageProcess(new MessageProcess()
                {
                    @Override
                    public void preProcess()
                    {
                    }

                    @Override
                    public void backgroundProcess(long current, long total, boolean is_uploading)
                    {
                    }

                    @Override
                    public void afterProcess(BaseMessage message)
                    {
                        APIMessageWrapper resp = new APIMessageWrapper(message);
                        // A successful lookup reuses the first returned discussion's
                        // transaction_id. A missing id becomes "", which appendDiscussion reports
                        // as a connection failure.
                        if (resp.isOK()) {
                            HashMap entry = (HashMap) resp.getData().get(0);
                            appendDiscussion(Var.toString(entry.get("transaction_id"), ""));
                        }
                        else if (resp.getResponse_code().equals(ERROR_CODE_DATA_NOT_FOUND)) {
                            createNewDiscussionID();
                        }
                        else {
                            Affinity.info(getActivity(), false, resp.getMessageDescription());
                        }
                    }
                });

                MessageSender sender = new MessageSender(getActivity(), cmp);
                sender.setRequestMessage(wrapper);
                sender.execute();
            }
        }
        else if (view.getId() == R.id.input_segment) {
            // Each map entry becomes one option, with the key as code and the value as name; a
            // null value shows as "-". Choices appear in HashMap iteration order, which does not
            // follow insertion order.
            ArrayList aria = new ArrayList();
            Iterator entries = data_types.keySet().iterator();
            while (entries.hasNext()) {
                Object key = entries.next();
                aria.add(new ProdukListEntity(Var.toString(key, ""), Var.toString(data_types.get(key), "-")));
            }

            OptionListFragment glf = new OptionListFragment();
            // The final true is passed straight to OptionListFragment.setupDefaultBundle, whose
            // handling of it is defined there.
            glf.setArguments(glf.setupDefaultBundle(PRODUCT_CODE_OPTION_REQUEST_CODE, "Pilih " + input_segment.getHint(), aria, true));
            glf.show(getChildFragmentManager(), "type_option");
        }
        else {
            // Clicks not handled here go to the base dialog's own handler.
            super.onClick(view);
        }
    }

    @Override
    public Bundle setupDefaultBundle(Object... b_data)
    {
        Bundle b = new Bundle();

        if (b_data.length > 0 && b_data[0] instanceof String) {
            b.putString("title:tag", b_data[0].toString());
        }

        if (b_data.length > 1 && b_data[1] instanceof String) {
            b.putString(SELLER_ID, b_data[1].toString());
        }

        if (b_data.length > 2 && b_data[2] instanceof String) {
            b.putString(BUYER_PHONE, String.valueOf(b_data[2]));
        }

        if (b_data.length > 3 && b_data[3] instanceof String) {
            b.putString(REFF_ID, String.valueOf(b_data[3]));
        }

        // The check accepts any Map, but the cast requires a HashMap, so callers must pass a
        // HashMap here.
        if (b_data.length > 4 && b_data[4] instanceof Map) {
            b.putSerializable(DATA_TYPES, (HashMap) b_data[4]);
        }

        return b;
    }

    @Override
    public void onOptionChoosen(OptionListFragment fragment, int requestCode, ProdukListEntity selectedValue)
    {
        if (requestCode == PRODUCT_CODE_OPTION_REQUEST_CODE) {
            // Stores both code and name on the field; the send check and the later requests read
            // the code back with getProductIdTag.
            WidgetHelper.setProductIdTag(input_segment, selectedValue.getCode(), selectedValue.getName());
        }
    }

    /**
     * Runs only when the lookup reports no discussion. It creates one and then passes the new id,
     * read from the response's "data" item, on to appendDiscussion.
     */
    private void createNewDiscussionID()
    {
        APIMessageWrapper wrapper = new APIMessageWrapper();
        wrapper.setItem("seller_id", seller_id);
        wrapper.setItem("buyer_phone", buyer_phone);
        wrapper.setItem("reff_id", reff_id);
        wrapper.setItem("suggestion", WidgetHelper.getProductIdTag(input_segment));

        MessageComposer cmp = new MessageComposer(2, "discuss/add");
        cmp.setRequest_method("POST");
        cmp.setData_type(2);
        cmp.setIs_credential(true);
        cmp.setIs_encrypted(false);
        cmp.setIs_show_progress(true);
        cmp.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {
            }

            @Override
            public void backgroundProcess(long current, long total, boolean is_uploading)
            {
            }

            @Override
            public void afterProcess(BaseMessage message)
            {
                // This callback does not check the response status. A failed add normally leaves
                // "data" missing, so appendDiscussion gets "" and shows the connection failure
                // notice.
                appendDiscussion(Var.toString(message.getItem("data"), ""));
            }
        });

        MessageSender sender = new MessageSender(getActivity(), cmp);
        sender.setRequestMessage(wrapper);
        sender.execute();
    }

    /**
     * Final step for both paths. An empty transaction id stops here with an error message;
     * otherwise the full post is sent.
     */
    private void appendDiscussion(String trx_id)
    {
        if (trx_id.isEmpty()) {
            Affinity.info(getActivity(), false, getString(R.string.error_connection_failure));
        }
        else {
            APIMessageWrapper wrapper = new APIMessageWrapper();
            wrapper.setItem("seller_id", seller_id);
            wrapper.setItem("buyer_phone", buyer_phone);
            wrapper.setItem("reff_id", reff_id);
            wrapper.setItem("transaction_id", trx_id);
            wrapper.setItem("suggestion", WidgetHelper.getProductIdTag(input_segment));
            // The EditText contents are passed as Editable objects, not converted to String first.
            wrapper.setItem("subject", input_subject.getText());
            wrapper.setItem("content", input_reason.getText());

            MessageComposer cmp = new MessageComposer(2, "discuss/reply");
            cmp.setRequest_method("POST");
            cmp.setData_type(2);
            cmp.setIs_credential(true);
            cmp.setIs_encrypted(false);
            cmp.setIs_show_progress(true);
            cmp.setMessageProcess(new MessageProcess()
            {
                @Override
                public void preProcess()
                {
                }

                @Override
                public void backgroundProcess(long current, long total, boolean is_uploading)
                {
                }

                @Override
                public void afterProcess(BaseMessage message)
                {
                    APIMessageWrapper resp = new APIMessageWrapper(message);
                    // On a failure, the dialog stays open so the user can retry without retyping.
                    if (!resp.isOK()) {
                        Affinity.info(getActivity(), false, resp.getMessageDescription());
                        return;
                    }
                    // The dialog closes only after the user answers the success notice, from
                    // inside its callback.
                    Affinity.info(getActivity(), 1, getString(R.string.title_info), getString(R.string.book_discussion_submitted), new BBCallback<Boolean>()
                    {
                        @Override
                        public void do_callback(int code, Boolean payload)
                        {
                            dismiss();
                        }
                    });
                }
            });

            MessageSender sender = new MessageSender(getActivity(), cmp);
            sender.setRequestMessage(wrapper);
            sender.execute();
        }
    }
}
