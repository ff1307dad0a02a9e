/*
 * Runs one cash transaction screen in two steps. The user picks one of four products from an
 * option list, and a forex product also needs a broker from a second list. The email comes
 * read-only from the session, while amount and PIN are typed in. getTransactionMessage checks the
 * inputs and builds a CashMiscMessage, first for an inquiry and then for the payment.
 * onTransactionDone saves the inquiry's reference, amount and fee into the inq_ fields the payment
 * step needs, and locks the inputs until resetForm unlocks them. A pending flag, kept across
 * recreation, lets the product picker open by itself once.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;
import com.bm.sc.bebasbayar.message.mp.CashMiscMessage;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;

public class CashMiscActivity extends TransactionActivity
    {
    /**
     * Request code that sends the broker picker's result back through onOptionChoosen; the product
     * picker uses the literal 25646 instead.
     */
    protected static final int FOREX_BROKER_OPTION_REQUEST_CODE = 25667;
    private EditText input_product_code;
    private EditText input_forex_broker;
    private ArrayList<ProdukListEntity> produkListEntities;
    private ArrayList<ProdukListEntity> brokerListEntities;
    private EditText input_email;
    private NominalEditText input_nominal;
    private EditText input_pin;
    /**
     * PIN taken at the last message build, so onTransactionDone can store it in the session after
     * a successful payment.
     */
    private String lastPin="";
    /**
     * The handler, task and flag work together: onResume posts the task while the flag is set,
     * onPause removes it, and the task clears the flag when it runs.
     */
    private final Handler productListHandler = new Handler();
    private final Runnable productListTask = new showProductList();
    private boolean productListPending;
    private static final String PRODUCT_LIST_PENDING = "misc:product:pending";

    /**
     * Both option lists are built once per instance, and the pickers show their entries in
     * insertion order.
     */
    public CashMiscActivity()
        {
        produkListEntities = new ArrayList<>();
        ProdukListEntity copaypal = new ProdukListEntity("COPAYPAL", "Tambah Saldo SpeedCash dari Paypal");
        copaypal.setDrawable_res(R.drawable.ic_logo_paypal);
        produkListEntities.add(copaypal);
        ProdukListEntity cipaypal = new ProdukListEntity("CIPAYPAL", "Kirim Uang ke Paypal");
        cipaypal.setDrawable_res(R.drawable.ic_logo_paypal);
        produkListEntities.add(cipaypal);
        ProdukListEntity coforex = new ProdukListEntity("COFOREX", "Tambah Saldo SpeedCash dari Forex");
        coforex.setDrawable_res(R.drawable.ic_logo_forex);
        produkListEntities.add(coforex);
        ProdukListEntity ciforex = new ProdukListEntity("CIFOREX", "Kirim Saldo SpeedCash ke Forex");
        ciforex.setDrawable_res(R.drawable.ic_logo_forex);
        produkListEntities.add(ciforex);

        // Ten domestic brokers come first, then the foreign ones; subname is the only thing that
        // tells the two groups apart.
        brokerListEntities = new ArrayList<>();
        for (String s : new String[] {
            "Gainscope",
            "FBS",
            "Tickmill",
            "OctaFX",
            "XM",
            "Instaforex",
            "Yadix",
            "Pepperstone",
            "Monex Investindo Futures (MIFX.com)",
            "Exness"
        })
            {
            // Code and name are the same string, so whichever of the two the broker field keeps,
            // it is the full listed text.
            ProdukListEntity broker = new ProdukListEntity(s, s);
            broker.setDrawable_res(R.drawable.ic_logo_forex);
            broker.setSubname("Broker Forex Indonesia");
            brokerListEntities.add(broker);
            }
        for (String s : new String[] {
            "ACM - FINMA",
            "Alpari Group - Financial Services Authority, CFTC",
            "BMFN - Financial Supervision Commission (FSC)",
            "CitiFX Pro - CFTC",
            "City Credit Capital - FSA",
            "CMS Forex - CFTC, NFA",
            "Darwinex - FCA (UK)",
            "dbFX - Financial Services Authority / FSA(UK)",
            "Deltastock - Markets in Financial Instruments (MiFID)",
            "DUKASCOPY - KPMG ARIF",
            "eToro - CySec and NFA",
            "FBS - IFSC, CRFIN",
            "FOREX.CH - KPMG",
            "FOREX.com - NFA(US), CFTC(US), FCA (UK), FSA (Japan), Australian Securities and Investments commission, ASIC (AU)",
            "Forex4you - FSC",
            "FormulaFX - FMRRC",
            "FX Solutions - NFA & CFTC in the USA",
            "FXCM - NFA(US), FSA(UK), CFTC(US)",
            "FXDD - Malta Financial Services Authority (MFSA)",
            "FxPro - Cyprus Securities and Exchange Commission",
            "GFT - NFA, CFTC",
            "GO Markets - ASIC(AU)",
            "Hot Forex - Financial Services Commission (FSC) of the Republic of Mauritius",
            "HY Markets - The Financial Services Authority (FSA), United Kingdom",
            "IBFX - NFA(US), CFTC(US)",
            "ICM Captial - FSA United Kingdom",
            "Integer Capital Markets LTD ( NZD )",
            "LiteForex - Seychelles International Business Authority",
            "MG Forex - CFTC",
            "OANDA - NFA, FCA, IIROC, MSA, JFSA",
            "Paragon FX - SEC",
            "Pepperstone - ASIC",
            "Tradeview Forex - FFMS, Poly Reg, MiFID",
            "XGLOBAL Markets - CySEC",
            "XTB UK - Financial Conduct Authority (FCA)"
        })
            {
            ProdukListEntity broker = new ProdukListEntity(s, s);
            broker.setDrawable_res(R.drawable.ic_logo_forex);
            broker.setSubname("Broker Forex Luar Negeri");
            brokerListEntities.add(broker);
            }
        }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        input_product_code = (EditText) findViewById(R.id.input_product_code);
        input_product_code.setOnClickListener(this);
        input_forex_broker = (EditText) findViewById(R.id.input_forex_broker);
        input_forex_broker.setOnClickListener(this);

        // If the session holds no email, the hint is shown, but the field is still made read-only
        // below, so the email checks in getTransactionMessage fail until the session has one.
        String email = appSession.retrieve("prop:app:email");
        input_email = (EditText) findViewById(R.id.input_email);
        input_email.setText(email);
        if (email.isEmpty()) {
            TextView txtEmpty = (TextView) findViewById(R.id.misc_email_empty);
            txtEmpty.setText(Compat.Html_fromHtml(getString(R.string.misc_email_empty)));
            txtEmpty.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.misc_email_empty).setVisibility(View.GONE);
        }

        input_pin = (EditText) findViewById(R.id.input_pin);
        input_nominal = (NominalEditText) findViewById(R.id.input_nominal);
        WidgetHelper.setReadonly(input_email, true, true);

        TextView txtWarning = (TextView) findViewById(R.id.misc_warning);
        txtWarning.setText(Compat.Html_fromHtml(getString(R.string.misc_warning)));

        // Opens the product picker on its own 500 ms after the screen first shows (again after a
        // recreation that came before it opened), without waiting for a tap.
        productListPending = savedInstanceState == null || savedInstanceState.getBoolean(PRODUCT_LIST_PENDING);
        }

    @Override
    protected void onSaveInstanceState(Bundle outState)
        {
        super.onSaveInstanceState(outState);
        // Saves the flag so a recreation before the picker opened still opens it later; once
        // showProductList has run, false is saved and it does not open again.
        outState.putBoolean(PRODUCT_LIST_PENDING, productListPending);
        }

    @Override
    public void onResume()
        {
        super.onResume();
        // Posted again on each resume while still pending, so a delay cut short by onPause starts
        // over from 500 ms.
        if (productListPending)
            productListHandler.postDelayed(productListTask, 500);
        }

    @Override
    public void onPause()
        {
        // Removing the callback keeps the picker from being shown while paused; the flag stays
        // set, so the next onResume posts it again.
        productListHandler.removeCallbacks(productListTask);
        super.onPause();
        }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
        {
        super.onCreateOptionsMenu(menu);
        // Hides the favourite menu item from the parent menu; returning true keeps the rest of the
        // menu shown.
        menu.findItem(R.id.menu_item_set_favorit).setVisible(false);
        return true;
        }

    @Override
    public void onClick(final View widget)
        {
        // A tap opens the list at once, and because run clears the pending flag, a delayed
        // auto-open that is still queued will not clear it again later.
        if (widget.getId() == R.id.input_product_code)
            new showProductList().run();
        else if (widget.getId() == R.id.input_forex_broker)
            new showBrokerList().run();
        else
            super.onClick(widget);
        }

    @Override
    protected BaseMessage getTransactionMessage(final boolean isPayment)
        {

        // Checks run in a fixed order: product, PIN, amount, email present, email format, broker
        // (forex only), inquiry data (payment only). The first failure shows its message, skips
        // the rest, and leaves null to be returned.
        boolean can_process = true;

        CashMiscMessage t = null;

        final String product_code = getSelectedProductCode();
        final String broker_code = WidgetHelper.getProductIdTag(input_forex_broker);
        final String amount = input_nominal.getValue();
        lastPin = input_pin.getText().toString();
        String usedPin = appSession.retrieve("prop:app:merchantpin");
        boolean can_display_help = false;
        if (product_code.isEmpty()) {
            can_process = false;
            Affinity.info(this, can_display_help, getString(R.string.error_required_field, getString(R.string.misc_label_kode_produk)));
        } else if (!usedPin.isEmpty() && !lastPin.equals(usedPin)) {
            can_process = false;
            Affinity.info(this, can_display_help, getString(R.string.error_pin_mismatch));
        } else if (Var.toInt(amount, 0) <= 0) {
            can_process = false;
            Affinity.info(this, can_display_help, getString(R.string.error_required_field, input_nominal.getHint()));
        } else if (input_email.length() == 0) {
            can_process = false;
            Affinity.info(this, can_display_help, getString(R.string.error_required_field, input_email.getHint()));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(input_email.getText()).matches()) {
            can_process = false;
            Affinity.info(this, can_display_help, getString(R.string.error_invalid_field, input_email.getHint()));
        } else if (isForex() && broker_code.isEmpty()) {
            can_process = false;
            Affinity.info(this, can_display_help, getString(R.string.error_required_field, input_forex_broker.getHint()));
        } else if (isPayment && (inq_reff_id.isEmpty() || inq_nominal.isEmpty())) {
            can_process = false;
            Affinity.info(this, can_display_help, getString(R.string.error_invalid_payment_info));
        }
        if (can_process) {
            // The product code is read again here, which gives the same value as product_code
            // above.
            t = new CashMiscMessage(appSession.retrieve("prop:app:merchantid"),
                                    lastPin, getSelectedProductCode(), false);
            // The typed amount goes both into the "amount" include and into additional-data slot
            // 7, and the email goes into slot 4.
            t.setIncludesValue("amount", amount);
            t.setAdditional_dataValue(7, amount);
            t.setAdditional_dataValue(4, input_email.getText().toString());
            // Slot 0 holds the broker only for the two forex products, so a broker left over from
            // an earlier forex choice is not sent.
            if (isForex())
                t.setAdditional_dataValue(0, WidgetHelper.getProductIdTag(input_forex_broker));

            // For a payment, the "amount" include is overwritten with the inquiry's amount, and
            // the inquiry's reference and fee are added; slot 7 still holds the typed amount.
            if (isPayment) {
                t.setIsPayment(true);
                t.setIncludesValue("reff_id", inq_reff_id);
                t.setIncludesValue("amount", inq_nominal);
                t.setIncludesValue("admin", inq_nominal_admin);
                }
            }
        return t;
        }

    @Override
    protected MPMessage onTransactionDone(final boolean isPayment, final BaseMessage t_resp)
        {
        // The reset button comes back after every result, success or failure, undoing its hiding
        // in onTransactionPrepare.
        findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);

        CashMiscMessage resp = new CashMiscMessage(t_resp);
        if (resp.isOK()) {
            if (isPayment) {
                // After a successful payment the inquiry data is cleared and the inputs are
                // unlocked, ready for a new inquiry.
                resetForm(false);
                // Stores the PIN only when none is stored yet and a non-empty one was typed, so
                // the first successful payment sets the PIN that later builds compare against.
                if (appSession.retrieve("prop:app:merchantpin").isEmpty()
                    && !Var.toString(lastPin, "").isEmpty())
                    appSession.store("prop:app:merchantpin", lastPin);
                }
            else {
                // Saves the inquiry's reference, amount and fee for the payment step; a missing
                // key becomes "", which makes the payment check fail.
                inq_reff_id = Var.toString(resp.getIncludes().get("reff_id"), "");
                inq_nominal = Var.toString(resp.getIncludes().get("amount"), "");
                inq_nominal_admin = Var.toString(resp.getIncludes().get("admin"), "");
                // Locks amount, PIN, product and broker after the inquiry, so the payment is built
                // from the same inputs; resetForm unlocks them.
                WidgetHelper.setReadonly(input_nominal, true, true);
                WidgetHelper.setReadonly(input_pin, true, true);
                WidgetHelper.setReadonly(input_product_code, true, false);
                WidgetHelper.setReadonly(input_forex_broker, true, false);
                }
            }
        return resp;
        }

    @Override
    protected void onTransactionPrepare(final boolean isPayment)
        {
        // hide the reset button while the transaction runs
        findViewById(R.id.btn_reset).setVisibility(View.GONE);
        // The inquiry button is hidden only for a payment; resetForm shows it again.
        if (isPayment)
            findViewById(R.id.btn_inquiry).setVisibility(View.GONE);
        }

    @Override
    protected void resetForm(boolean clearAll)
        {
        // Blanking the inquiry data forces a fresh inquiry before the next payment can pass
        // validation.
        inq_reff_id= "";
        inq_nominal = "";
        inq_nominal_admin = "";

        // Only the PIN and amount are cleared; the email, product and broker stay as they are and
        // are just unlocked.
        input_pin.setText("");
        input_nominal.clearText();

        WidgetHelper.setReadonly(input_pin, false, true);
        WidgetHelper.setReadonly(input_nominal, false, true);
        WidgetHelper.setReadonly(input_product_code, false, false);
        WidgetHelper.setReadonly(input_forex_broker, false, false);

        findViewById(R.id.btn_inquiry).setVisibility(View.VISIBLE);

        }

    @Override
    public String getSelectedProductCode()
        {
        // Reads the code stored on the field by onOptionChoosen; the validation treats an empty
        // code as no product chosen.
        return WidgetHelper.getProductIdTag(input_product_code);
        }

    @Override
    public void onOptionChoosen(OptionListFragment optionListfragment, int fragmentId, ProdukListEntity data)
        {
        // Choosing a product shows the broker label only for forex products and opens the broker
        // picker at once; choosing a non-forex product hides the label, but the last broker stays
        // on the field.
        if (fragmentId == 25646) {
            WidgetHelper.setProductIdTag(input_product_code, data.getCode(), data.getName());
            WidgetHelper.setProductIdDrawable((ImageView) findViewById(R.id.ffl_product_code), data);

            findViewById(R.id.label_forex_broker).setVisibility(isForex() ? View.VISIBLE : View.GONE);
            if (isForex())
                new showBrokerList().run();
        } else if (fragmentId == FOREX_BROKER_OPTION_REQUEST_CODE)
            WidgetHelper.setProductIdTag(input_forex_broker, data.getCode(), data.getName());
        }

    private boolean isForex()
        {
        // True only for "COFOREX" and "CIFOREX"; this decides broker label visibility, the broker
        // check and the slot 0 value.
        return getSelectedProductCode().equals("COFOREX") || getSelectedProductCode().equals("CIFOREX");
        }

    @Override
    protected int getMainProductLogoResId()
        {
        return R.drawable.ic_logo_paypal;
        }

    @Override
    protected int getViewResource()
        {
        return R.layout.activity_cash_misc;
        }

    @Override
    protected String getWikiNameSpace()
        {
        return "panduan_transaksi:keuangan:cashout_misc";
        }

    @Override
    protected boolean isEnabledVoucher()
        {
        return false;
        }

    @Override
    protected boolean isMainSubscriberId()
        {
        return true;
        }

    @Override
    protected boolean isNeedToDisplayShowcase()
        {
        return false;
        }

    @Override
    protected void onShowcaseFinished()
        {
        }

    @Override
    protected boolean overridePaymentActivity()
        {
        return true;
        }

    /**
     * Used both by the delayed auto-open and by a tap on the product field; clearing the flag
     * first stops onResume from posting it again.
     */
    class showProductList implements Runnable
        {
        @Override
        public void run()
            {
            productListPending = false;
            OptionListFragment frag = new OptionListFragment();
            // The request code 25646 is what onOptionChoosen matches to route the choice to the
            // product field.
            frag.setArguments(frag.setupDefaultBundle(25646, "Pilih Produk!",
                                                      produkListEntities, true));
            frag.show(getSupportFragmentManager(), "misc_option");
            }
        }

    class showBrokerList implements Runnable
        {
        @Override
        public void run()
            {
            OptionListFragment frag = new OptionListFragment();
            // Same picker as the product list, but it uses the broker request code, its own title,
            // the broker list and its own fragment tag.
            frag.setArguments(frag.setupDefaultBundle(FOREX_BROKER_OPTION_REQUEST_CODE, "Pilih Broker!",
                                                      brokerListEntities, false));
            frag.show(getSupportFragmentManager(), "broker_option");
            }
        }
    }
