/*
 * Shows the sign-up form, checks its fields when the register button is pressed, and sends a
 * registration request to the server. onCreateView attaches validators to the name, phone, email
 * and nominal fields, and may fill a read-only upline from the Firebase session. onClick either
 * opens the bank picker or validates the form and calls do_register; the picker's choice comes
 * back through onOptionChoosen as a tag on the bank field. do_register builds the message and its
 * callbacks; on success they clear the form and pass the result to the interface set through
 * setEntryPoinInterface.
 */
package com.bm.sc.bebasbayar.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.grid.DepositGridAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.Buttonizer;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.EntryPoinInterface;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.iface.TextValidator;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.RegisterMessage;
import com.bm.sc.bebasbayar.setting.Variant;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.setting.session.FirebaseSession;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;

import java.util.regex.Pattern;

public class RegisterFragment extends Fragment implements View.OnClickListener, OptionListFragment.OnOptionChoosenListener{

    /**
     * Request code passed to the bank option dialog and checked in onOptionChoosen, so only
     * answers from that dialog change the bank field.
     */
    private static final int BANK_OPTION_REQUEST_CODE = 12345;
    /**
     * Optional receiver of the registered phone number and detail text; it stays null unless
     * setEntryPoinInterface is called, and then the success callback skips the notification.
     */
    private EntryPoinInterface entryPoinInterface;

    private EditText username;
    private EditText useremail;
    private NominalEditText nominal;
    private EditText upline;
    private EditText daftar_bank;
    private SerialEditText userphone;
    private CheckBox agreement;

    /**
     * Validators created in onCreateView; onClick asks each one for is_valid in a fixed order and
     * stops at the first failure.
     */
    private TextValidator usernamev;
    private TextValidator useremailv;
    private TextValidator nominalv;
    private TextValidator userphonev;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_register, container, false);

        //username
        username = rootView.findViewById(R.id.input_name);
        usernamev = new TextValidator(username) {
            @Override
            public boolean check_validity(EditText editText) {
                // The regex comes from a string resource and must match the whole text, not just a
                // part of it.
                Pattern pattern = Pattern.compile(getString(R.string.pattern_name));
                return pattern.matcher(editText.getText()).matches();
            }
        };

        //userphone
        userphone = rootView.findViewById(R.id.input_handphone);
        userphonev = new TextValidator(userphone) {
            @Override
            public boolean check_validity(EditText editText) {
                Pattern pattern = Pattern.compile(getString(R.string.pattern_phone));
                // Matches the SerialEditText value rather than the shown text; do_register sends
                // that same value as the phone number.
                return pattern.matcher(((SerialEditText)editText).getValue()).matches();
            }
        };

        //useremail
        useremail = rootView.findViewById(R.id.input_email);
        useremailv = new TextValidator(useremail) {
            @Override
            public boolean check_validity(EditText editText) {
                // Email is optional: an empty field passes, and only non-empty text must fully
                // match the email pattern.
                if(editText.getText().length()==0)return true;
                Pattern pattern = Pattern.compile(getString(R.string.pattern_email));
                return pattern.matcher(editText.getText()).matches();
            }
        };

        //nominal
        nominal = rootView.findViewById(R.id.input_nominal);
        nominalv = new TextValidator(nominal) {
            @Override
            public boolean check_validity(EditText editText) {
                // Only requires some text; onClick applies this check only when the variant check
                // returns false.
                return editText.getText().length()>0;
            }
        };

        //bank
        daftar_bank = rootView.findViewById(R.id.input_bank);

        //upline
        upline = rootView.findViewById(R.id.input_upline);

        //agreement
        agreement = rootView.findViewById(R.id.main_agreement);

        // Both clicks go to onClick, which tells them apart by view id.
        daftar_bank.setOnClickListener(this);
        rootView.findViewById(R.id.btn_register).setOnClickListener(this);

        //get upline id from firebase utm source
        FirebaseSession firebaseSession = new FirebaseSession(getActivity());
        // isEmpty is called on the result right away, so retrieve is expected to return an empty
        // string rather than null when nothing is stored.
        String terminalId = firebaseSession.retrieve("utm_source");

        // Accepts digits only, five or more of them: 12345 and 987654 pass, while 1234 or 12a45
        // leave the upline field editable and untagged.
        if(!terminalId.isEmpty() && Pattern.compile("[0-9]{5,}").matcher(terminalId).matches()){
            WidgetHelper.setReadonly(upline, true, true);
            // do_register later compares this fixed tag to decide whether to add the is_play_store
            // flag.
            WidgetHelper.setProductIdTag(upline, "SPEEDCASH", terminalId);
        }

        TextView disclaimer = rootView.findViewById(R.id.main_text_disclaimer);
        disclaimer.setText(Compat.Html_fromHtml(getString(R.string.info_disclaimer_reg)));
        // LinkMovementMethod makes the links in the HTML disclaimer clickable.
        disclaimer.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    @Override
    public void onOptionChoosen(OptionListFragment dialog, int req_code, ProdukListEntity entity) {
        if(req_code == BANK_OPTION_REQUEST_CODE){
            // Stores the chosen bank's code and name as the field's tag; onClick reads that tag
            // back, so a bank counts as chosen only after this runs.
            WidgetHelper.setProductIdTag(daftar_bank, entity.getCode(), entity.getName());
            WidgetHelper.setProductIdDrawable(daftar_bank, entity);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btn_register) {
            // Read before the checks because both the empty-bank check and do_register use it.
            String bank = WidgetHelper.getProductIdTag(daftar_bank);

            if (!agreement.isChecked()) {
                Affinity.info(getActivity(), false, "Silakan setujui syarat dan ketentuan pendaftaran");
            } else if (!usernamev.is_valid()) {
                Affinity.info(getActivity(), false, "Nama tidak sesuai format");
            } else if (!userphonev.is_valid()) {
                Affinity.info(getActivity(), false, "Nomor HP tidak sesuai format");
            } else if (!useremailv.is_valid()) {
                Affinity.info(getActivity(), false, "Email tidak sesuai format");
            } else if (!Variant.isSpeedCash() && !nominalv.is_valid()) {
                Affinity.info(getActivity(), false, "Silahkan masukkan nominal untuk deposit Anda!");
            } else if (!Variant.isSpeedCash() && bank.isEmpty()) {
                Affinity.info(getActivity(), false, "Silahkan pilih bank untuk deposit Anda!");
            } else {
                do_register((Button) v, bank);
            }
        }else if(v.getId()==R.id.input_bank){
            OptionListFragment dialog = new OptionListFragment();
            // The dialog receives the request code, a title and the deposit bank list in its
            // arguments; the answer arrives through onOptionChoosen.
            dialog.setArguments(dialog.setupDefaultBundle(BANK_OPTION_REQUEST_CODE, "Pilih bank tujuan deposit!", DepositGridAdapter.getListDepositBanks(false, false)));
            // Shown through the child fragment manager, so the dialog is attached under this
            // fragment.
            dialog.show(getChildFragmentManager(), "bank_option");
        }
    }

    private void do_register(final Button btn_register, final String bank) {
        String upline_input = upline.getText().toString();
        // An empty upline falls back to the master id stored in ConfigSession, so the request
        // carries an upline value even when the user typed none.
        String upline_value = upline_input.isEmpty()?new ConfigSession(getActivity()).retrieve("prop:conf:app:master:id"):upline_input;
        // Kept final so the response callback can pass the same number to the entry point after
        // the fields have been cleared.
        final String phonenumber = userphone.getValue();

        RegisterMessage registerMessage = new RegisterMessage(
                username.getText().toString(),
                phonenumber);
        registerMessage.setItem("email", useremail.getText().toString());
        registerMessage.setItem("nominal", nominal.getValue());
        registerMessage.setItem("bank", bank);
        registerMessage.setItem("upline", upline_value);
        // The request carries is_play_store=1 only when onCreateView tagged the upline from a
        // numeric utm_source.
        if(WidgetHelper.getProductIdTag(upline).equals("SPEEDCASH"))
            registerMessage.setItem("is_play_store", "1");

        MessageComposer messageComposer = new MessageComposer(2, registerMessage.getPath());
        // The request goes out without credentials and without the composer's progress display;
        // the loading state set on the button in preProcess shows progress instead.
        messageComposer.setIs_credential(false);
        messageComposer.setIs_show_progress(false);
        messageComposer.setRequest_method("POST");
        messageComposer.setData_type(1);

        messageComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                Buttonizer.loading(btn_register);
            }

            @Override
            public void backgroundProcess(long progress, long maxProgress, boolean requesting) {
            }

            @Override
            public void afterProcess(BaseMessage response_message) {
                // Wraps the response so that isOK and the rd and rd2 items can be read.
                RegisterMessage message = new RegisterMessage(response_message);
                if(message.isOK()){
                    username.setText("");
                    userphone.setText("");
                    useremail.setText("");
                    nominal.setText("");
                    WidgetHelper.removeProductIdTag(upline);
                    WidgetHelper.removeProductIdTag(daftar_bank);
                    // The success text joins rd and rd2 with a blank line between them; a missing
                    // item becomes an empty string.
                    Affinity.info(getActivity(), true, Var.toString(message.getItem("rd"), "") + "\n\n" + Var.toString(message.getItem("rd2"), ""));
                    String regDetail = Var.toString(message.getItem("rd2"), "");
                    // rd2 is kept in AppSession under prop:app:regdetail and also passed to the
                    // entry point, together with the phone number captured before the form was
                    // cleared.
                    new AppSession(getActivity()).store("prop:app:regdetail", regDetail);

                    if(entryPoinInterface !=null)
                        entryPoinInterface.setRegistrationDetail(phonenumber, regDetail);
                }else{
                    // On failure shows the server's rd text, or a fixed connection error message
                    // when rd is missing.
                    Affinity.info(getActivity(), false, Var.toString(message.getItem("rd"), "Tidak dapat tersambung ke Server"));
                }
                // Runs in both branches, so the button leaves the loading state set in preProcess
                // whatever the outcome.
                Buttonizer.reset(btn_register);
            }
        });

        MessageSender messageSender = new MessageSender(getActivity(), messageComposer);
        messageSender.setRequestMessage(registerMessage);
        // Starts the request; the callbacks above report its progress and its result.
        messageSender.execute();
    }

    public void setEntryPoinInterface(EntryPoinInterface entryPoinInterface){
        this.entryPoinInterface = entryPoinInterface;
    }

}
