/*
 * Lets the user register a bank account: pick a bank from a list parsed from session data, type
 * the account fields, and send them as an "ADDBANK" request. onCreate builds the screen only when
 * the launching intent carries the bank-allowed flag, and otherwise shows a warning and finishes.
 * The bank picker stores the chosen code in the bank field's tag, and the save branch of onClick
 * reads that tag and the typed fields into fixed request indices.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.Buttonizer;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.DetailMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Add bank account details
 */
public class DetailBankActivity extends BaseActivity implements OptionListFragment.OnOptionChoosenListener {

    /**
     * Extra flag that must be true for initUI to run; when absent or false the screen shows a
     * warning and closes.
     */
    final static String IS_BANK_ALLOWED_KEY = "bundle:bank:allowed";
    /**
     * Request code given to the bank picker; onOptionChoosen ignores it because this is the only
     * picker on the screen.
     */
    final static int PRODUCT_CODE_OPTION_REQUEST_CODE = 25646;
    private EditText
            input_nama_bank,
            input_norek,
            input_atas_nama,
            input_cabang;

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected String getClassSimpleName() {
        return "detailbank";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_detail_bank;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean is_ok = false;

        Bundle data = getIntent().getExtras();

        if(data!=null){
            if(data.getBoolean(IS_BANK_ALLOWED_KEY, false)){
                is_ok = true;
                initUI();
            }
        }

        // The warning's callback finishes the activity once it is dismissed.
        if(!is_ok){
            Affinity.info(
                    this,
                    2,
                    getString(R.string.title_warning),
                    getString(R.string.detail_bank_not_allowed),
                    new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int reqCode, Boolean resp) {
                            finish();
                        }
                    }
            );
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the bank field reopens the same picker that showProductList builds.
        if(v.getId()== R.id.input_nama_bank){
            new showProductList().run();
        } else if(v.getId()== R.id.btn_save){

            // The clicked view is the save button, kept final so the request callbacks can show
            // and clear its loading state.
            final Button button = (Button) v;

            DetailMessage message = new DetailMessage(
                    appSession.retrieve("prop:app:merchantid"),
                    appSession.retrieve("prop:app:merchantpin")
            );

            message.setProductCode("ADDBANK");
            // Index 23 takes the bank code from the field's tag, not its shown name; the other
            // fields are sent as typed, with no empty check before sending.
            message.setAdditional_dataValue(23, WidgetHelper.getProductIdTag(input_nama_bank));
            message.setAdditional_dataValue(24, input_norek.getText().toString());
            message.setAdditional_dataValue(25, input_atas_nama.getText().toString());
            message.setAdditional_dataValue(27, input_cabang.getText().toString());

            MessageComposer composer = new MessageComposer(1, "");
            composer.setRequest_method("POST");
            composer.setData_type(1);
            composer.setIs_credential(true);
            composer.setIs_show_progress(true);
            composer.setIs_encrypted(true);
            composer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {
                    // Runs before the request: the button shows loading and the keyboard is
                    // hidden.
                    Buttonizer.loading(button);
                    hideKeyboard();
                }

                @Override
                public void afterProcess(BaseMessage bm) {

                    // The button is reset before the reply is examined, so it is usable again
                    // after both success and failure.
                    Buttonizer.reset(button);
                    DetailMessage detm  = new DetailMessage(bm);

                    // On success the dialog callback returns RESULT_OK and closes the screen; on
                    // failure only the reply description is shown.
                    if(detm.isOK()){
                        Affinity.info(
                                DetailBankActivity.this,
                                1,
                                getString(R.string.title_info),
                                detm.getMessageDescription(),
                                new BBCallback<Boolean>() {
                                    @Override
                                    public void do_callback(int reqCode, Boolean resp) {
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                }
                        );
                    } else {
                        Affinity.info(
                                DetailBankActivity.this,
                                false,
                                detm.getMessageDescription()
                        );
                    }
                }

                @Override
                public void backgroundProcess(long l, long l1, boolean b) {
                }
            });

            MessageSender sender = new MessageSender(DetailBankActivity.this, composer);
            sender.setRequestMessage(message);
            sender.execute();
        } else super.onClick(v);
    }

    @Override
    public void onOptionChoosen(OptionListFragment frag, int request_code, ProdukListEntity item) {
        // The tag keeps the bank code for the save request, while the field shows the bank name.
        WidgetHelper.setProductIdTag(input_nama_bank, item.getCode(), item.getName());
        WidgetHelper.setProductIdDrawable(input_nama_bank, item);
    }

    class showProductList implements Runnable{
        @Override
        public void run() {
            // Bank data comes from the session string under "prop:temp:bank" as a code-to-name
            // map; each option shows its code as the subname, in the HashMap's iteration order.
            HashMap<String, String> list =
                    MessageParser.parseBank(DetailBankActivity.this.dataSession.retrieve("prop:temp:bank"));

            ArrayList<ProdukListEntity> bank_list = new ArrayList<>();
            for (String bank_code: list.keySet()) {
                ProdukListEntity item = new ProdukListEntity(bank_code, list.get(bank_code));
                item.setSubname(bank_code);
                item.setDrawable_res(R.drawable.ic_account_balance_black_24dp);
                bank_list.add(item);
            }

            // The "bank_option" tag lets initUI detect a picker that is already showing.
            OptionListFragment fragment = new OptionListFragment();
            Bundle s = fragment.setupDefaultBundle(PRODUCT_CODE_OPTION_REQUEST_CODE, "Pilih Bank!", bank_list, true);
            fragment.setArguments(s);
            fragment.show(getSupportFragmentManager(), "bank_option");
        }
    }

    private void initUI(){
        input_nama_bank = (EditText) findViewById(R.id.input_nama_bank);
        input_nama_bank.setOnClickListener(this);
        input_norek = (EditText) findViewById(R.id.input_norek);
        input_atas_nama = (EditText) findViewById(R.id.input_atas_nama);
        input_cabang = (EditText) findViewById(R.id.input_cabang);

        findViewById(R.id.btn_save).setOnClickListener(this);

        // The picker opens straight away, since the bank must be chosen before the other fields
        // matter, unless a restored picker is already present. Tapping the bank field reopens it.
        if(getSupportFragmentManager().findFragmentByTag("bank_option") == null){
            new showProductList().run();
        }
    }
}
