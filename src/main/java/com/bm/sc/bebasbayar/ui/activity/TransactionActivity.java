/*
 * Provides a base screen for bill-style transactions. It inflates a subclass's form into a shared
 * layout and wires the inquiry, payment, reset and subscriber-ID import buttons. It sends the
 * subclass's request message through MessageComposer and MessageSender, and onTransactionDone
 * turns each reply into an MPMessage kept in mpMessage_result for the receipt. An inquiry comes
 * first: on success it either stays on this screen, or, when overridePaymentActivity returns true,
 * opens PaymentActivity, whose OK result sends the payment together with any voucher it returned.
 * Subscriber IDs can be imported from a server-side history list or from the phone's contacts, and
 * both routes end in onOptionChoosen.
 */
package com.bm.sc.bebasbayar.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.DialogPlusOption;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.Buttonizer;
import com.bm.sc.bebasbayar.helper.ShowcaseHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.iface.ShowcaseInterface;
import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;
import com.bm.sc.bebasbayar.message.api.MerchantListMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Subclasses supply the form layout, build the request messages, convert replies and decide
 * whether vouchers and a showcase apply; this class runs the request flow and routes activity
 * results. Clicks arrive through onClick from the listeners set here, while the import dialog and
 * the option list report back through onItemClick and onOptionChoosen.
 */
public abstract class TransactionActivity extends BaseActivity implements ShowcaseInterface, OnItemClickListener, OptionListFragment.OnOptionChoosenListener {

    /**
     * Both codes are used to launch PaymentActivity, but onActivityResult here handles only the
     * inquiry code; a result for the payment code is passed on to super.
     */
    protected static final int PAYMENT_ACTIVITY_INQUIRY_CODE = 44809;
    protected static final int PAYMENT_ACTIVITY_PAYMENT_CODE = 44810;

    /**
     * Matched in onRequestPermissionsResult when the contacts permission is asked for from
     * onItemClick.
     */
    private static final int REQUEST_READ_CONTACTS_PERMISSIONS = 11674;

    /**
     * Holds the import-ID option dialog so that onItemClick can dismiss it after a choice.
     */
    protected DialogPlus transactionIdPelDialog;
    /**
     * Used both for starting the contact picker and as the request code passed to onOptionChoosen
     * with the picked contact.
     */
    protected static final int PICK_CONTACT_REQUEST_CODE = 57345;
    protected static final int PRODUCT_CODE_OPTION_REQUEST_CODE = 25646;
    /**
     * Passed to OptionListFragment, so a history entry chosen there comes back to onOptionChoosen
     * under this code.
     */
    protected static final int SUBSCRIBER_ID_REQUEST_CODE = 39791;

    protected String inq_reff_id;
    protected String inq_nominal;
    protected String inq_nominal_admin;

    /**
     * Set to null whenever onTransactionDone returns null, and while it is null the print-invoice
     * click does nothing.
     */
    private MPMessage mpMessage_result;

    @Override
    protected int getLayoutResource() {
        return R.layout.layout_transaction;
    }

    /**
     * The layout inflated into transaction_view_holder in onCreate; only those button IDs it
     * contains are wired by attachUIHandler.
     */
    protected abstract int getViewResource();

    /**
     * Called with true by the reset button and when the confirmation screen is cancelled.
     */
    protected abstract void resetForm(boolean reset_merchant_detail);

    /**
     * Returning null stops doTransaction before any request is sent; an MPMessage takes the POST
     * route, and any other message is cast to APIMessage.
     */
    protected abstract BaseMessage getTransactionMessage(boolean is_payment);

    public abstract String getSelectedProductCode();

    /**
     * Runs in preProcess, after the button shows loading and the keyboard is hidden.
     */
    protected abstract void onTransactionPrepare(boolean is_payment);

    /**
     * Returning null skips all result handling except resetting the button.
     */
    protected abstract MPMessage onTransactionDone(boolean is_payment, BaseMessage base_message);

    protected abstract int getMainProductLogoResId();

    /**
     * True selects billinfo index "1" for the history request, false selects "2".
     */
    protected abstract boolean isMainSubscriberId();

    protected abstract boolean isNeedToDisplayShowcase();

    /**
     * Called at once from onCreate when the showcase helper returns false, or when the list-ID
     * showcase is dismissed at sequence 0.
     */
    protected abstract void onShowcaseFinished();

    protected String kode_voucher;
    /**
     * Starts at 0 and only rises through setNominalVoucher; it goes into the payment bundle and is
     * set back to 0 after a payment.
     */
    protected Double nominal_voucher = 0D;

    /**
     * Searches the given view, or the activity when view is null, and registers this activity as
     * listener only for the buttons it finds, so a form may leave any of them out; it ends by
     * putting the floating buttons back in the deposit state.
     */
    protected void attachUIHandler(View view) {

        View btn_import_id_pel = (view == null ? findViewById(R.id.transaction_import_idpel) : view.findViewById(R.id.transaction_import_idpel));
        if (btn_import_id_pel != null) {
            btn_import_id_pel.setOnClickListener(this);
        }

        View btn_payment = (view == null ? findViewById(R.id.btn_payment) : view.findViewById(R.id.btn_payment));
        if (btn_payment != null) {
            btn_payment.setOnClickListener(this);
        }

        View btn_inquiry = (view == null ? findViewById(R.id.btn_inquiry) : view.findViewById(R.id.btn_inquiry));
        if (btn_inquiry != null) {
            btn_inquiry.setOnClickListener(this);
        }

        View btn_reset = (view == null ? findViewById(R.id.btn_reset) : view.findViewById(R.id.btn_reset));
        if (btn_reset != null) {
            btn_reset.setOnClickListener(this);
        }

        //********** FAB
        swapFab(true);
    }

    /**
     * Return true to show the transaction result through PaymentActivity.
     */
    protected boolean overridePaymentActivity() {
        // With false, a successful payment updates the balance and inbox count on this screen and
        // switches the floating button to printing.
        return false;
    }

    protected abstract boolean isEnabledVoucher();

    /**
     * A non-empty value is handed to PaymentActivity as key:transaction:label.
     */
    protected String transactionNominalLabel() {
        return "";
    }

    /**
     * An empty name makes the reply's biller_product_code serve as the product name.
     */
    protected String getProductName() {
        return "";
    }

    @Override
    public boolean isEligibleForFavorit() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ViewGroup viewGroup_transaction_container = (ViewGroup) findViewById(R.id.transaction_view_holder);
        // The subclass form must be inflated before attachUIHandler runs, or its buttons could not
        // be found.
        getLayoutInflater().inflate(getViewResource(), viewGroup_transaction_container, true);

        attachUIHandler(null);

        ((TextView) findViewById(R.id.transaction_balance_label)).setText("Saldo SpeedCash Anda " + Locales.money(appSession.retrieve("prop:app:balance")));

        // The top-up icon is tinted white; the icon and its layout both open DepositActivity
        // through onClick.
        ImageView imageView_transaction_balance_topup = (ImageView) findViewById(R.id.transaction_balance_topup);
        imageView_transaction_balance_topup.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.material_white_1000, null), PorterDuff.Mode.SRC_ATOP);
        imageView_transaction_balance_topup.setOnClickListener(this);
        findViewById(R.id.transaction_balance_topup_layout).setOnClickListener(this);

        // A subclass that wants a showcase still gets onShowcaseFinished right away when the
        // helper reports that no showcase was shown.
        if (isNeedToDisplayShowcase() && !ShowcaseHelper.transactionShowCase(this)) {
            onShowcaseFinished();
        }
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the balance on every resume so a deposit made on another screen shows on
        // return; the null check allows layouts without the label.
        final TextView textView_transaction_balance_label = (TextView) findViewById(R.id.transaction_balance_label);
        if (textView_transaction_balance_label != null) {
            textView_transaction_balance_label.setText(String.format("Saldo SpeedCash Anda %s", Locales.money(appSession.retrieve("prop:app:balance"))));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_CONTACTS_PERMISSIONS:
                // An empty result array means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                } else {
                    Affinity.info(this, false, getString(R.string.transaction_contact_permission_denied));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_to_deposit
                || view.getId() == R.id.transaction_balance_topup
                || view.getId() == R.id.transaction_balance_topup_layout) {
            Affinity.launch(this, DepositActivity.class);
        } else //transaction

            if (view.getId() == R.id.btn_inquiry || view.getId() == R.id.btn_payment) {
                // Only the inquiry and payment buttons reach this branch, so the cast holds; the
                // button is used for its loading state.
                Button button_transact = (Button) view;
                doTransaction(view.getId() == R.id.btn_payment, button_transact);
            } else if (view.getId() == R.id.btn_reset) {
                resetForm(true);
            } else if (view.getId() == R.id.btn_print_invoice && mpMessage_result != null) {
                // Asterisks in the receipt become line breaks, e.g. "A*B" prints as two lines;
                // afterwards the deposit state is restored.
                Affinity.download_struk(this, mpMessage_result.getValueFromIncludes("reff_id"), mpMessage_result.getStruks().replace("*", "\n"));
                swapFab(true);
            } else if (view.getId() == R.id.transaction_import_idpel) {
                // Order matters: index 0 is history and index 1 is contacts, matching the id
                // checks in onItemClick.
                ArrayList<DialogPlusOption> options = new ArrayList<>();
                DialogPlusOption dialogPlusOption = new DialogPlusOption(getString(R.string.transaction_option_history), R.drawable.ic_fi_payment_method);
                dialogPlusOption.setSubtext(getString(R.string.transaction_option_history_desc));
                options.add(dialogPlusOption);

                DialogPlusOption dialogPlusOption2 = new DialogPlusOption(getString(R.string.transaction_option_contact), R.drawable.ic_fi_contacts);
                dialogPlusOption2.setSubtext(getString(R.string.transaction_option_contact_desc));
                options.add(dialogPlusOption2);

                transactionIdPelDialog = Affinity.option(this, R.string.transaction_option_title, options, this);
            } else {
                super.onClick(view);
            }
    }

    /**
     * is_payment false sends an inquiry. button is null when this is called from onActivityResult
     * after confirmation, and then no loading state is shown.
     */
    protected void doTransaction(final boolean is_payment, final Button button) {
        final BaseMessage transaction_message = getTransactionMessage(is_payment);
        if (transaction_message == null) return;

        // An MPMessage goes by POST with an empty path, credentials and encryption; any other
        // message uses its APIMessage path by GET without them. Each branch sets the composer's
        // numeric type and data type along with its method.
        final boolean is_other_payment = transaction_message instanceof MPMessage;

        MessageComposer composer = new MessageComposer(is_other_payment ? 7 : 2, is_other_payment ? "" : ((APIMessage) transaction_message).getPath());
        composer.setRequest_method(is_other_payment ? "POST" : "GET");
        composer.setData_type(is_other_payment ? 1 : 2);
        composer.setIs_credential(is_other_payment);
        composer.setIs_encrypted(is_other_payment);

        composer.setIs_show_progress(true);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

                if (button != null) Buttonizer.loading(button);
                hideKeyboard();
                onTransactionPrepare(is_payment);
            }

            @Override
            public void backgroundProcess(long processed, long total, boolean inbound) {
            }

            @Override
            public void afterProcess(BaseMessage result_message) {

                // The converted reply is stored first, so the print button and later steps read
                // this result.
                mpMessage_result = onTransactionDone(is_payment, result_message);
                if (mpMessage_result != null) {
                    if (mpMessage_result.isOK()) {

                        if (overridePaymentActivity()) {

                            Bundle bundle = new Bundle();

                            // A missing or unparsable amount or admin fee becomes 0, so the total
                            // never fails; e.g. amount 50000 and admin 2500 give a payment total
                            // of 52500.
                            final Double subtotal = Var.toDouble(mpMessage_result.getValueFromIncludes("amount"), 0D);
                            final Double admin = Var.toDouble(mpMessage_result.getValueFromIncludes("admin"), 0D);

                            if (!transactionNominalLabel().isEmpty()) {
                                bundle.putString("key:transaction:label", transactionNominalLabel());
                            }
                            //To struk_map
                            if (mpMessage_result.getStrukMap() != null && mpMessage_result.getStrukMap().size() > 0) {
                                // The receipt map is added only when it has entries.
                                bundle.putSerializable("key:struk:map", mpMessage_result.getStrukMap());
                            }
                            bundle.putDouble("key:balance", Var.toDouble(mpMessage_result.getValueFromIncludes("balance"), 0D));
                            bundle.putDouble("key:subtotal", subtotal);
                            bundle.putDouble("key:admin", admin);

                            bundle.putString("key:product:name", !getProductName().isEmpty() ? getProductName() : mpMessage_result.getValueFromIncludes("biller_product_code"));

                            if (is_payment) {
                                // The voucher amount travels with the payment bundle, and the
                                // voucher code and amount are cleared after launch so the next
                                // payment starts without one.
                                bundle.putAll(PaymentActivity.getPaymentBundle("Struk Pembayaran", mpMessage_result.getStruks(), mpMessage_result.getValueFromIncludes("reff_id"), (admin + subtotal), nominal_voucher.doubleValue()));
                                // The balance shown here and on the home screen follows the payment.
                                if (mpMessage_result.isBalanceNeedUpdate()) updateBalance(String.valueOf(mpMessage_result.getBalance()));
                                Affinity.listen(TransactionActivity.this, PaymentActivity.class, PAYMENT_ACTIVITY_PAYMENT_CODE, bundle);
                                setKode_voucher("");
                                nominal_voucher = 0D;
                            } else {
                                // The confirmation total comes from the inquiry fields, not from
                                // the reply; with vouchers enabled the selected product code is
                                // passed as well.
                                bundle.putAll(isEnabledVoucher() ? PaymentActivity.getInquiryBundle("Konfirmasi Pembayaran", mpMessage_result.getStruks(), Var.toDouble(inq_nominal, 0D) + Var.toDouble(inq_nominal_admin, 0D), getSelectedProductCode()) : PaymentActivity.getInquiryBundle("Konfirmasi Pembayaran", mpMessage_result.getStruks(), Var.toDouble(inq_nominal, 0D) + Var.toDouble(inq_nominal_admin, 0D)));
                                // Launched with the inquiry code so that onActivityResult sends
                                // the payment when the user confirms.
                                Affinity.listen(TransactionActivity.this, PaymentActivity.class, PAYMENT_ACTIVITY_INQUIRY_CODE, bundle);
                            }
                        } else {

                            // Without PaymentActivity, an inquiry result is left entirely to
                            // onTransactionDone; only a payment updates the balance and inbox
                            // count and shows the print state.
                            if (is_payment) {

                                if (mpMessage_result.isBalanceNeedUpdate()) {
                                    updateBalance(String.valueOf(mpMessage_result.getBalance()));
                                }

                                updateNewMailCount(mpMessage_result.getInbox());
                                swapFab(false);
                            }
                        }
                    } else if (mpMessage_result.isBalanceInsufficient()) {
                        // Shows the reply's description inside the deposit prompt, and a positive
                        // answer opens DepositActivity.
                        Affinity.confirm(TransactionActivity.this, R.drawable.bb_cash_deposit,
                                getString(R.string.error_balance_insufficient),
                                getString(R.string.info_deposit_endorsement, mpMessage_result.getMessageDescription()),
                                new BBCallback<Boolean>() {
                                    @Override
                                    public void do_callback(int token, Boolean deposit_is_triggered) {
                                        if (deposit_is_triggered) {
                                            Affinity.launch(TransactionActivity.this, DepositActivity.class);
                                        }
                                    }
                                });
                    } else {
                        // Any other failure shows the reply's description as an info message.
                        Affinity.info(TransactionActivity.this, false, mpMessage_result.getMessageDescription());
                    }
                }

                // Runs after every reply, including a null conversion, so the button leaves its
                // loading state.
                if (button != null) Buttonizer.reset(button);
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(transaction_message);
        sender.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PICK_CONTACT_REQUEST_CODE && resultCode == RESULT_OK) {

            final Uri contactUri = data.getData();
            // pickContact asks for phone rows, so the last path segment is a phone row ID and is
            // looked up by _ID in the phone table.
            final String contactId = contactUri.getLastPathSegment();

            Cursor contactCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone._ID + "=?",
                    new String[]{contactId}, null);

            if (contactCursor != null) {
                if (contactCursor.moveToFirst()) {

                    String phone = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    //Sanitize phone number
                    phone = phone.replaceAll("\\D", "");
                    // After keeping only digits, a leading 62 becomes 0, e.g. "+62 812-3456"
                    // becomes "628123456" and then "08123456".
                    if (phone.startsWith("62")) {
                        //62 is eliminated by 0
                        phone = "0" + phone.substring(2);
                    }

                    final String display_name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    // Hands the contact to the subclass as if it had been picked from a list, with
                    // the request code marking where it came from.
                    onOptionChoosen(null, PICK_CONTACT_REQUEST_CODE, new ProdukListEntity(phone, display_name));
                }

                // The cursor is closed whether or not a row matched.
                contactCursor.close();
            }
        } else if (requestCode == PAYMENT_ACTIVITY_INQUIRY_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                // Var.toString turns a missing extra into "null", and a literal "null" gives the
                // same string, so only a real code sets the voucher.
                if (data != null && !Var.toString(data.getStringExtra("kode_voucher"), "null").equals("null")) {

                    setKode_voucher(data.getStringExtra("kode_voucher"));
                    setNominalVoucher(data.getDoubleExtra("nominal_voucher", 0D));
                }

                // OK confirms the inquiry, and the payment is sent with no button to animate.
                doTransaction(true, null);
            } else {
                // Cancelling the confirmation clears the form together with the merchant details.
                resetForm(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onShowcaseDismiss(String id, MaterialShowcaseView showcaseView, int sequence_number) {
        // Only the first step of the list-ID showcase ends the showcase for the subclass.
        if (id.equals("bb-showcase-ubp-list-id") && sequence_number == 0) {
            onShowcaseFinished();
        }
    }

    @Override
    public View getViewForShowCase(String id, @StringRes int res_id) {

        // Falls back to the toolbar when the ID or string does not match, or when the import
        // button is missing.
        View showcase_view = null;
        if (id.equals("bb-showcase-ubp-list-id")) {
            if (res_id == R.string.show_case_ubp_list_id) {
                showcase_view = findViewById(R.id.transaction_import_idpel);
            }
        }

        return showcase_view == null ? findViewById(R.id.bb_toolbar) : showcase_view;
    }

    @Override
    public Activity getShowcaseInvoker() {
        return this;
    }

    @Override
    public void onItemClick(DialogPlus dialogPlus, Object o, View view, int id) {

        // History import: it needs a selected product and asks the server for stored subscriber
        // IDs for that product and merchant.
        if (id == 0) {

            String selected_product_code = getSelectedProductCode();
            if (selected_product_code == null || selected_product_code.isEmpty()) {
                Affinity.info(this, false, getString(R.string.error_user_not_choose_product));
                return;
            } else {

                // The merchant ID comes from the session store that also holds the balance.
                MerchantListMessage merchantListMessage = new MerchantListMessage.Builder(appSession.retrieve("prop:app:merchantid"))
                        .setIdProduk(selected_product_code)
                        .setBillinfoIndex(isMainSubscriberId() ? "1" : "2")
                        .build();

                MessageComposer composer = new MessageComposer(2, merchantListMessage.getPath());
                composer.setRequest_method("GET");
                composer.setData_type(2);
                composer.setIs_credential(true);
                composer.setMessageProcess(new MessageProcess() {
                    @Override
                    public void preProcess() {

                    }

                    @Override
                    public void backgroundProcess(long l, long l1, boolean b) {

                    }

                    @Override
                    public void afterProcess(BaseMessage base_message) {

                        MerchantListMessage merchant_list_message = new MerchantListMessage(base_message);
                        if (merchant_list_message.isOK()) {

                            ArrayList<HashMap<String, Object>> data = merchant_list_message.getData();
                            ArrayList<ProdukListEntity> prod_list = new ArrayList<>();

                            // Entries without an id are skipped, and a missing name becomes an
                            // empty string.
                            for (HashMap<String, Object> each_data : data) {

                                final String id_pel = Var.toString(each_data.get("id"), "");
                                if (!id_pel.isEmpty()) {
                                    ProdukListEntity produkListEntity = new ProdukListEntity(id_pel, Var.toString(each_data.get("nama"), ""));
                                    produkListEntity.setDrawable_res(getMainProductLogoResId());
                                    prod_list.add(produkListEntity);
                                }
                            }

                            final OptionListFragment list_fragment = new OptionListFragment();
                            // The chosen entry returns through onOptionChoosen with
                            // SUBSCRIBER_ID_REQUEST_CODE.
                            list_fragment.setArguments(list_fragment.setupDefaultBundle(SUBSCRIBER_ID_REQUEST_CODE, "Pilih ID/Nomor Pelanggan!", prod_list));
                            list_fragment.show(getSupportFragmentManager(), "list_ids_option");
                        } else {
                            Affinity.info(TransactionActivity.this, false, merchant_list_message.getMessageDescription());
                        }

                    }
                });

                MessageSender sender = new MessageSender(this, composer);
                sender.setRequestMessage(merchantListMessage);
                sender.execute();
            }

        } else if (id == 1) {
            // From M onward, contact access needs a runtime permission and is asked for only after
            // the user agrees to the explanation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Affinity.isPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
                    pickContact();
                } else {
                    Affinity.confirm(this, getString(R.string.title_confirm), getString(R.string.transaction_contact_permission), new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int id, Boolean ok) {
                            // The version is checked again because requestPermissions exists only
                            // from M onward.
                            if (ok && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS_PERMISSIONS);
                            } else {
                                Affinity.info(TransactionActivity.this, false, getString(R.string.transaction_contact_permission_denied));
                            }
                        }
                    });
                }
            } else {
                // Below M the permission is granted at install time, so the picker opens at once.
                pickContact();
            }
        }

        // Reached for every choice except a history import with no product selected, which returns
        // before this point.
        if (transactionIdPelDialog != null && transactionIdPelDialog.isShowing()) {
            transactionIdPelDialog.dismiss();
        }
    }

    //set kode_voucher
    public void setKode_voucher(String kode) {
        this.kode_voucher = kode;
    }

    //get kode_voucher
    public String getKode_voucher() {
        return this.kode_voucher;
    }

    //set nominal voucher
    protected void setNominalVoucher(Double nominalVoucher) {
        // Zero and negative amounts are ignored, so an earlier voucher amount stays in place.
        if (nominalVoucher > 0D) {
            this.nominal_voucher = nominalVoucher;
        }
    }

    /**
     * Both floating buttons are hidden, and show only decides which one listens: true gives the
     * deposit button this activity as listener and clears the print button's listener, false does
     * the reverse.
     */
    protected void swapFab(boolean show) {

        View fab_show = findViewById(R.id.btn_to_deposit);
        if (fab_show != null) {
            fab_show.setVisibility(View.GONE);
            fab_show.setOnClickListener(show ? this : null);
        }

        View fab_print = findViewById(R.id.btn_print_invoice);
        if (fab_print != null) {
            fab_print.setVisibility(View.GONE);
            fab_print.setOnClickListener(show ? null : this);
        }
    }

    private void pickContact() {
        // Requests phone rows so that the result URI points to a phone entry, which
        // onActivityResult then queries.
        final Intent contactIntent = new Intent(Intent.ACTION_PICK);
        contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        ActivityCompat.startActivityForResult(this, contactIntent, PICK_CONTACT_REQUEST_CODE, null);
    }

}
