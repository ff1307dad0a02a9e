/*
 * Shows a transaction receipt with print, screenshot, PDF, share and back actions.
 * setupDefaultBundle packs the title, reference id, receipt text and raw receipt by position.
 * onViewCreated reads them back, renders the text and shows or hides the print and share buttons.
 * onClick builds one file name from the app name and the reference id. Each button then goes to a
 * helper: printing to PrintingActivity, screenshot and PDF export under that name, and sharing by
 * reference id.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.UBPHelper;
import com.bm.sc.bebasbayar.message.ServiceMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.activity.PrintingActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.widget.InvoiceTextView;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.common.Var;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

public class StrukFragment extends BaseDialogFragment {
    /**
     * These keys are shared by setupDefaultBundle and onViewCreated, so both sides must use the
     * same strings.
     */
    private final static String REFF_ID_TAG = "reff:id:tag";
    private final static String STRUK_TAG = "struk:tag";
    private final static String STRUK_RAW_TAG = "struk:raw:tag";

    private InvoiceTextView fs_invoice;
    /**
     * An empty reference id hides the share button and makes file names end in "-Struk-0".
     */
    private String reff_id = "";
    private String struk = "";
    private String struk_raw = "";

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_struk;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments() must be non-null, so the fragment has to be shown with a bundle from
        // setupDefaultBundle. Missing receipt text falls back to "N/A".
        struk = getArguments().getString(STRUK_TAG, "N/A");
        struk_raw = getArguments().getString(STRUK_RAW_TAG, "");
        reff_id = getArguments().getString(REFF_ID_TAG, reff_id);

        fs_invoice = view.findViewById(R.id.fs_invoice);
        // setInvoice reads "*" as the line break; the text here is in newline form
        fs_invoice.setInvoice(struk.replace("\n", "*"));

        // printing is only offered when privilege 7001 is granted
        String[] app_privilege = Var.toString(new AppSession(getActivity()).retrieve("prop:app:privilege"), "").split(":");
        // The session value is split on ':' so only a whole entry matches. For example,
        // "1001:7001" shows the button, while "17001" hides it.
        if (Arrays.asList(app_privilege).contains("7001"))
        {
            view.findViewById(R.id.btn_print).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_print).setOnClickListener(this);
        }
        else
        {
            view.findViewById(R.id.btn_print).setVisibility(View.GONE);
        }

        view.findViewById(R.id.btn_screenshot).setOnClickListener(this);
        view.findViewById(R.id.btn_save_pdf).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);

        // Share passes the reference id to UBPHelper, so the button is hidden when there is no id.
        if (!reff_id.isEmpty())
            view.findViewById(R.id.btn_share).setOnClickListener(this);
        else view.findViewById(R.id.btn_share).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // For example, app name "App" and reff_id "123" give "App-Struk-123"; each action adds
        // ".jpg" or ".pdf".
        final String filename = getString(R.string.app_name) + "-Struk-" + (reff_id.isEmpty() ? "0" : reff_id);

        if (v.getId() == R.id.btn_print) {
            Affinity.launch(getActivity(), PrintingActivity.class,
                    PrintingActivity.getBundle(struk));
        } else if (v.getId() == R.id.btn_screenshot) {
            // The capture is posted to the current thread's queue and runs 500 ms later, after the
            // click has been handled.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Imagery.screenShot(fs_invoice, filename + ".jpg");
                }
            }, 500);

        } else if (v.getId() == R.id.btn_save_pdf) {
            // reff_id is converted with Var.toInt, which is given the current time in
            // milliseconds, truncated to int, as its fallback.
            ServiceMessage serviceMessage = new ServiceMessage("pdf_stream", Var.toInt(reff_id, (int) System.currentTimeMillis()));
            try {
                // The HTML is a logo image from the configured favicon URL followed by the receipt
                // formatted as HTML, then URL-encoded. Java always supports UTF-8, so the empty
                // catch is not reached in practice.
                serviceMessage.setData(URLEncoder.encode("<img style='height: 40px;' src='" + new ConfigSession(getActivity()).retrieveMap("prop:conf:url", "favicon") + "' />" + MessageParser.formatStrukHtml(struk), "UTF-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
            Affinity.send_service(getActivity(), serviceMessage, filename + ".pdf");
        } else if (v.getId() == R.id.btn_share) {
            UBPHelper.prepareShare(getActivity(), v, reff_id);
        } else if (v.getId() == R.id.btn_back) {
            dismiss();
        } else super.onClick(v);
    }

    @Override
    public Bundle setupDefaultBundle(Object... args) {
        Bundle args_ = new Bundle();
        // Arguments are positional: title, reference id, receipt text, raw receipt. A missing or
        // non-String entry is skipped, so (title, null, text) stores no reference id.
        if (args.length > 0 && args[0] instanceof String)
            args_.putString("title:tag", args[0].toString());
        if (args.length > 1 && args[1] instanceof String)
            args_.putString(REFF_ID_TAG, args[1].toString());
        if (args.length > 2 && args[2] instanceof String)
            args_.putString(STRUK_TAG, args[2].toString());
        if (args.length > 3 && args[3] instanceof String)
            args_.putString(STRUK_RAW_TAG, args[3].toString());

        return args_;
    }
}
