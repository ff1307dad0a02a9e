/*
 * Shows a fallback error screen with buttons to go back to the main entry point and to open live
 * chat. A logout button appears only while the session is valid. When ApiConfig.isLoggable() is
 * true, a trace passed in the EXTRA_TRACE extra is shown as HTML. onClick picks the action by view
 * id, and logout asks for confirmation first.
 */
package com.bm.sc.bebasbayar.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.dialog.LiveChatFragment;
import com.bm.sc.bebasbayar.ui.widget.InvoiceTextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ErrorActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EXTRA_TRACE = "extra:trace";
    private AppSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        session = new AppSession(this);

        findViewById(R.id.error_back_to_main).setOnClickListener(this);
        findViewById(R.id.error_call_cs).setOnClickListener(this);

        // The logout listener is attached only when the button is shown, so a hidden button never
        // has a handler.
        if(session.isSessionValid()) {
            findViewById(R.id.error_logout).setOnClickListener(this);
            findViewById(R.id.error_logout).setVisibility(View.VISIBLE);
        } else findViewById(R.id.error_logout).setVisibility(View.GONE);

        // When logging is off, or the trace is null or empty, the trace view keeps the visibility
        // set in the layout.
        if(ApiConfig.isLoggable() && null != getIntent()) {
            Bundle extras = getIntent().getExtras();
            if (null != extras) {
                String trace = extras.getString(EXTRA_TRACE);
                if (null != trace && !trace.isEmpty()) {
                    InvoiceTextView trace_info = (InvoiceTextView) findViewById(R.id.error_trace);
                    trace_info.setVisibility(View.VISIBLE);
                    // Escaping has to come before the newline replacement, or the inserted <br/>
                    // tags would be escaped too. For example, "a<b\nc" becomes "a&lt;b<br/>c".
                    trace_info.setInvoice(TextUtils.htmlEncode(trace).replace("\n", "<br/>"));
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so this screen's views get its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.error_back_to_main) {
            Affinity.purge(this, Affinity.getMainEntryPointClass());
        } else if(v.getId() == R.id.error_call_cs) {
            // The class name is used as the dialog's fragment tag.
            new LiveChatFragment().show(getSupportFragmentManager(), getClass().getName());
        } else if(v.getId() == R.id.error_logout) {
            // Nothing happens unless the user confirms. Logout runs before purge, so the main
            // entry point opens only after the session has been ended.
            Affinity.confirm(this, getString(R.string.title_quit), getString(R.string.confirm_quit), new BBCallback<Boolean>() {
                @Override
                public void do_callback(int id, Boolean param) {
                    if(param) {
                        Affinity.logout(ErrorActivity.this, false);
                        Affinity.purge(ErrorActivity.this, Affinity.getMainEntryPointClass());
                    }
                }
            });
        }
    }
}
