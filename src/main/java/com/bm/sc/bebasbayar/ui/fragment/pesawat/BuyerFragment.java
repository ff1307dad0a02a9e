/*
 * Dialog form that collects the buyer's handphone number and email, checks both, and hands them
 * back to onDialogClosingListener as a Bundle. The fields are prefilled from saved state, else
 * from the arguments, else from values stored in AppSession. injectBundle writes the same VAL_
 * keys for saved state and for the result, so a returned packet can be passed back through
 * setupDefaultBundle.
 */
package com.bm.sc.bebasbayar.ui.fragment.pesawat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;

public class BuyerFragment extends BaseDialogFragment {

    public static final String VAL_HANDPHONE = "val:handphone";
    public static final String VAL_EMAIL = "val:email";

    private SerialEditText input_handphone;
    private EditText input_email;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_pesawat_buyer;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Initiate reference
        input_handphone = (SerialEditText) view.findViewById(R.id.input_handphone);
        input_email = (EditText) view.findViewById(R.id.input_email);

        // Saved state wins over the arguments, which win over the session; a missing key gives
        // null.
        String val_handphone, val_email;
        if (savedInstanceState != null) {
            val_handphone = savedInstanceState.getString(VAL_HANDPHONE);
            val_email = savedInstanceState.getString(VAL_EMAIL);
        } else {
            Bundle arguments = getArguments();
            if (arguments != null) {
                val_handphone = arguments.getString(VAL_HANDPHONE);
                val_email = arguments.getString(VAL_EMAIL);
            } else {
                AppSession session = new AppSession(getActivity());
                val_handphone = session.retrieve("prop:app:handphone");
                val_email = session.retrieve("prop:app:email");
            }
        }
        input_handphone.setText(val_handphone);
        input_email.setText(val_email);

        // Setup Listener
        view.findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        injectBundle(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Without a closing listener, a tap on submit falls through to the base class handler.
        if (v.getId() == R.id.btn_submit && onDialogClosingListener != null) {
            String val_handphone = getValHandphone();
            String val_email = getValEmail();

            // Email rule
            if (TextUtils.isEmpty(val_email) || !Patterns.EMAIL_ADDRESS.matcher(val_email).matches()) {
                Affinity.info(getActivity(), false, "Mohon isi dengan email yang valid !");
            }
            // Handphone rule
            else if (TextUtils.isEmpty(val_handphone) || !val_handphone.matches("(0|62)[0-9]{6,18}")) {
                Affinity.info(getActivity(), false, "Mohon isi dengan nomor handphone yang valid !");
            }
            // Categorically pass !
            else {
                Bundle packet = new Bundle();
                // The result is built and sent before dismiss, while the inputs still hold their
                // text.
                injectBundle(packet);

                onDialogClosingListener.onDialogClosing(this, packet);
                dismiss();
            }

        } else {
            super.onClick(v);
        }
    }

    @Override
    public Bundle setupDefaultBundle(Object... targets) {
        Bundle bundle = new Bundle();
        bundle.putString("title:tag", "Data Pembeli");
        // A Bundle in the first slot, such as an earlier result packet, is merged whole; otherwise
        // the strings are read as handphone, then email.
        if (targets.length > 0 && targets[0] instanceof Bundle) {
            bundle.putAll((Bundle) targets[0]);
        } else {
            if (targets.length > 0 && targets[0] instanceof String) bundle.putString(VAL_HANDPHONE, targets[0].toString());
            if (targets.length > 1 && targets[1] instanceof String) bundle.putString(VAL_EMAIL, targets[1].toString());
        }

        return bundle;
    }

    // Getter
    public String getValHandphone() { return input_handphone != null ? input_handphone.getValue() : ""; }
    public String getValEmail() { return input_email != null ? input_email.getText().toString() : ""; }
    private void injectBundle(Bundle bundle) {
        bundle.putString(VAL_HANDPHONE, getValHandphone());
        bundle.putString(VAL_EMAIL, getValEmail());
    }
}
