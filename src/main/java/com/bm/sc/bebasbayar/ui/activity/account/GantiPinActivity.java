/*
 * Handles PIN changes by sending an SMS built on the device rather than through an API call. With
 * no PIN in the session it first prompts for one and stores it. It then fetches info text whose
 * CENTER map supplies three SMS center numbers, showing them with a button each. A button press
 * checks that the typed old PIN equals the stored PIN and that the new PIN matches its
 * confirmation. It then sends "UBAH*old*new*new" to the number beside that button.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.BaseActivity;

import java.util.HashMap;

public class GantiPinActivity extends BaseActivity {

    private EditText input_userpass, input_userpass_new, input_userpass_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The PIN prompt fills the session PIN that onClick compares against; saving it also
        // clears the social-media login flag.
        if (appSession.retrieve("prop:app:merchantpin").isEmpty())
            Affinity.promptPIN(this, new BBCallback<String>() {
                @Override
                public void do_callback(int code, String actual_pin) {
                    appSession.store("prop:app:merchantpin", actual_pin);
                    appSession.remove("prop:app:logged:sosmed");
                }
            }, "");

        // Password lama
        input_userpass = (EditText) findViewById(R.id.input_userpass);

        // Password Baru
        input_userpass_new = (EditText) findViewById(R.id.input_userpass_new);

        // Password Confirm
        input_userpass_confirm = (EditText) findViewById(R.id.input_userpass_confirm);

        TextView gpin_info = (TextView) findViewById(R.id.gpin_info);
        // Fixed HTML notice explaining that the PIN can only be changed by SMS.
        gpin_info.setText(Html.fromHtml("<b>Perhatian</b>: ubah pin hanya dapat dilakukan melalui SMS, silahkan pilih nomor center SMS berikut untuk melakukan perubahan pada PIN Anda."));

        // The center-number buttons get click listeners only after this request succeeds.
        fetchList();
    }

    private void fetchList() {
        // Unauthenticated GET of info text, keyed by merchant id and app id.
        MessageComposer mcomposer = new MessageComposer(2, "products/infotext");
        mcomposer.addMessage("id", appSession.retrieve("prop:app:merchantid"));
        mcomposer.addMessage("appid", "SPEEDCASH");
        mcomposer.setData_type(2);
        mcomposer.setRequest_method("GET");
        mcomposer.setIs_credential(false);
        mcomposer.setIs_show_progress(true);
        mcomposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long i, long j, boolean b) {
            }

            @Override
            public void afterProcess(BaseMessage incoming) {
                APIMessageWrapper msg = new APIMessageWrapper(incoming);
                if (msg.isOK()) {
                    // The "data" item is cast to a map; only its CENTER entry is read, and its
                    // sms.center, sms.center.1 and sms.center.2 values fill the three labels.
                    HashMap<String, Object> product = (HashMap<String, Object>) msg.getItem("data");
                    if (product.containsKey("CENTER")) {
                        HashMap<String, Object> programs = (HashMap<String, Object>) product.get("CENTER");

                        // The three rows are made visible only when CENTER is present.
                        findViewById(R.id.cc_1).setVisibility(View.VISIBLE);
                        findViewById(R.id.cc_2).setVisibility(View.VISIBLE);
                        findViewById(R.id.cc_3).setVisibility(View.VISIBLE);

                        ((TextView) findViewById(R.id.cc_label_1)).setText((CharSequence) programs.get("sms.center"));
                        ((TextView) findViewById(R.id.cc_label_2)).setText((CharSequence) programs.get("sms.center.1"));
                        ((TextView) findViewById(R.id.cc_label_3)).setText((CharSequence) programs.get("sms.center.2"));

                        // Listeners are attached after the labels are filled, so onClick always
                        // reads a fetched number.
                        findViewById(R.id.cc_btn_1).setOnClickListener(GantiPinActivity.this);
                        findViewById(R.id.cc_btn_2).setOnClickListener(GantiPinActivity.this);
                        findViewById(R.id.cc_btn_3).setOnClickListener(GantiPinActivity.this);
                    }
                }
            }
        });

        // network activity run
        new MessageSender(this, mcomposer).execute();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cc_btn_1 || view.getId() == R.id.cc_btn_2 || view.getId() == R.id.cc_btn_3) {
            // do checking inputs
            String new_pin = input_userpass_new.getText().toString();
            String current_pin = appSession.retrieve("prop:app:merchantpin");
            String typed_pin = input_userpass.getText().toString();
            // The typed old PIN must equal the session PIN before the confirmation is even
            // checked.
            if (!current_pin.equals(typed_pin))
                Affinity.info(this, false, getString(R.string.error_pin_mismatch));
            else if (!new_pin.equals(input_userpass_confirm.getText().toString()))
                Affinity.info(this, false, getString(R.string.gpin_confirm_mismatch));
            else {
                // With current PIN 1234 and new PIN 5678, the message is "UBAH*1234*5678*5678".
                String pin_message = "UBAH*" + current_pin + "*" + new_pin + "*" + new_pin;

                String centerNumber;
                // The destination is the number in the label paired with the pressed button.
                if (view.getId() == R.id.cc_btn_1)
                    centerNumber = ((TextView) findViewById(R.id.cc_label_1)).getText().toString();
                else if (view.getId() == R.id.cc_btn_2)
                    centerNumber = ((TextView) findViewById(R.id.cc_label_2)).getText().toString();
                else
                    centerNumber = ((TextView) findViewById(R.id.cc_label_3)).getText().toString();

                Affinity.send_sms(this, centerNumber, pin_message);
            }
        } else super.onClick(view);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_ganti_pin;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected String getClassSimpleName() {
        // Returns the fixed name "gantipin" instead of the class's simple name.
        return "gantipin";
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }
}
