/*
 * Registers a new downline from a form with name, phone, optional email, deposit nominal and a
 * bank picked from an option-list dialog, then posts a RegisterMessage. Each text field gets an
 * anonymous TextValidator whose check_validity runs either a regex from string resources or a
 * length test. onClick runs them first-failure-wins, and only then calls do_register. The chosen
 * bank lives as a product-id tag on the bank EditText: onOptionChoosen writes it and onClick reads
 * it back. On success the form is cleared and the info dialog's callback either purges back to
 * DownlineActivity or finishes with RESULT_OK.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.grid.DepositGridAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.iface.TextValidator;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.RegisterMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;

import java.util.regex.Pattern;

public class DownlineAddActivity extends BaseActivity implements OptionListFragment.OnOptionChoosenListener {

    /**
     * Passed to the option dialog and checked in onOptionChoosen, so only the bank picker's answer
     * updates the bank field.
     */
    private static final int BANK_OPTION_REQUEST_CODE = 12345;

    private EditText username, useremail, daftar_bank;

    private SerialEditText userphone;

    private NominalEditText nominal;

    private TextValidator usernamev, useremailv, userphonev, nominalv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Name
        username = (EditText) findViewById(R.id.input_name);
        // matches() requires the whole name to fit pattern_name, not just a substring; the pattern
        // is recompiled on every check.
        usernamev = new TextValidator(username) {
            @Override
            public boolean check_validity(EditText src) {
                return Pattern.compile(getString(R.string.pattern_name)).matcher(src.getText()).matches();
            }
        };

        // Mobile Phone
        userphone = (SerialEditText) findViewById(R.id.input_handphone);
        userphonev = new TextValidator(userphone) {
            @Override
            public boolean check_validity(EditText src) {
                // Checks the SerialEditText's getValue(), the same value do_register sends, rather
                // than its raw getText().
                return Pattern.compile(getString(R.string.pattern_phone)).matcher(((SerialEditText) src).getValue()).matches();
            }
        };

        // Email
        useremail = (EditText) findViewById(R.id.input_email);
        useremailv = new TextValidator(useremail) {
            @Override
            public boolean check_validity(EditText src) {
                // An empty email passes, which makes the field optional; any non-empty text must
                // fully match pattern_email.
                if (src.getText().length() == 0)
                    return true;

                return Pattern.compile(getString(R.string.pattern_email)).matcher(src.getText()).matches();
            }
        };

        // Nominal
        nominal = (NominalEditText) findViewById(R.id.input_nominal);
        nominalv = new TextValidator(nominal) {
            @Override
            public boolean check_validity(EditText src) {
                // The nominal only has to be non-empty; its amount is not checked here.
                return src.getText().length() > 0;
            }
        };

        // Daftar Bank
        daftar_bank = (EditText) findViewById(R.id.input_bank);
        // The bank field is not typed into; clicking it is routed to onClick, which opens the bank
        // picker.
        daftar_bank.setOnClickListener(this);

        // Register
        findViewById(R.id.btn_register).setOnClickListener(this);

        TextView downline_add_endorsement = (TextView) findViewById(R.id.downline_add_endorsement);
        // The endorsement string resource holds HTML, rendered through Compat.Html_fromHtml.
        downline_add_endorsement.setText(Compat.Html_fromHtml(getString(R.string.info_downline_add_endorsement)));
    }

    @Override
    public void onOptionChoosen(OptionListFragment optionListFragment, int requestCode, ProdukListEntity option) {
        if (requestCode == BANK_OPTION_REQUEST_CODE) {
            // Stores the bank code and name as a tag on the field; onClick reads the code back and
            // treats an empty one as no bank chosen.
            WidgetHelper.setProductIdTag(daftar_bank, option.getCode(), option.getName());
            WidgetHelper.setProductIdDrawable((ImageView) findViewById(R.id.ffl_bank), option);
        }
    }

    @Override
    public void onClick(View view) {
        // Checks run in the order name, phone, email, nominal, bank, and only the first failure is
        // shown. For example, a bad name plus no bank reports only the name error.
        if (view.getId() == R.id.btn_register) {
            String bankcode = WidgetHelper.getProductIdTag(daftar_bank);

            if (!usernamev.is_valid())
                Affinity.info(this, false, "Nama tidak sesuai format");
            else if (!userphonev.is_valid())
                Affinity.info(this, false, "Nomor HP tidak sesuai format");
            else if (!useremailv.is_valid())
                Affinity.info(this, false, "Email tidak sesuai format");
            else if (!nominalv.is_valid())
                Affinity.info(this, false, "Silahkan masukkan nominal untuk deposit Anda!");
            else if (bankcode.isEmpty())
                Affinity.info(this, false, "Silahkan pilih bank untuk deposit Anda!");
            else do_register(bankcode);
        } else if (view.getId() == R.id.input_bank) {
            OptionListFragment optionListFragment = new OptionListFragment();
            // The bundle carries the request code, the dialog title and the bank list from
            // getListDepositBanks(true, false); the pick comes back through onOptionChoosen.
            optionListFragment.setArguments(optionListFragment.setupDefaultBundle(BANK_OPTION_REQUEST_CODE, "Pilih bank tujuan deposit!", DepositGridAdapter.getListDepositBanks(true, false)));
            optionListFragment.show(getSupportFragmentManager(), "bank_option");
        } else super.onClick(view);
    }

    private void do_register(String bankcode) {
        String phonenumber = userphone.getValue();

        // construct the request message
        RegisterMessage request = new RegisterMessage(username.getText().toString(), phonenumber);
        request.setItem("email", useremail.getText().toString());
        request.setItem("nominal", nominal.getValue());
        request.setItem("bank", bankcode);
        // The upline is the signed-in merchant's id from the session, so the new downline is filed
        // under the current user.
        request.setItem("upline", appSession.retrieve("prop:app:merchantid"));

        // Request and Response Processor
        MessageComposer mcomposer = new MessageComposer(2, request.getPath());
        mcomposer.setIs_credential(true);
        mcomposer.setIs_show_progress(true);
        mcomposer.setRequest_method("POST");
        mcomposer.setData_type(1);
        mcomposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long written, long total, boolean done) {
            }

            @Override
            public void afterProcess(BaseMessage incoming) {
                RegisterMessage reg_result = new RegisterMessage(incoming);
                // isOK() picks the branch; on failure the server's "rd" text is shown, or a
                // connection-failure message when "rd" is missing.
                if (reg_result.isOK()) {
                    // Clearing every field and the bank tag leaves the form ready for another
                    // registration.
                    username.setText("");
                    userphone.setText("");
                    useremail.setText("");
                    nominal.setText("");
                    WidgetHelper.removeProductIdTag(daftar_bank);

                    // Shows the server's "rd" text (empty when missing); the callback runs once
                    // the dialog is dismissed.
                    Affinity.info(DownlineAddActivity.this, 1, getString(R.string.title_info), Var.toString(reg_result.getItem("rd"), ""), new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int res_code, Boolean status) {
                            // As task root there is no caller to return to, so it purges to
                            // DownlineActivity; otherwise it hands RESULT_OK back to the launching
                            // activity.
                            if (isTaskRoot())
                                Affinity.purge(DownlineAddActivity.this, DownlineActivity.class);
                            else {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    });
                } else
                    Affinity.info(DownlineAddActivity.this, false, Var.toString(reg_result.getItem("rd"), "Tidak dapat tersambung ke Server"));
            }
        });

        MessageSender sender = new MessageSender(this, mcomposer);
        sender.setRequestMessage(request);
        sender.execute();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_downline_add;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        // Lets this screen be saved as a favorite.
        return true;
    }
}
