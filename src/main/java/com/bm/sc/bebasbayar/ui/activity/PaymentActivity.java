/*
 * Shows either a pre-payment confirmation (inquiry mode) or a post-payment receipt (payment mode);
 * a boolean read from saved state or from the launching Intent's extras picks the mode. onCreate
 * loads every field through initVars, then shows or hides layout sections for that mode, fills the
 * amounts and renders the receipt. The receipt is either a list of key/value rows built from a
 * serialized list of maps or a single invoice text. In inquiry mode the user can check a voucher
 * with the server, which lowers the displayed total; pressing pay returns RESULT_OK carrying the
 * voucher, and back returns RESULT_CANCELED. The static bundle builders write the extras that
 * initVars reads, and onSaveInstanceState writes every key initVars reads, so a recreated screen
 * rebuilds the same way.
 */
package com.bm.sc.bebasbayar.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.TransactionInvoiceEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.VoucherHelper;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.widget.InvoiceTextView;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentActivity extends BaseActivity {
  /**
   * True shows the receipt with print and voucher-detail controls; false shows the confirmation
   * with pay and voucher controls. It stays false when no bundle is available.
   */
  private boolean is_payment = false;

  /**
   * When below 1, which includes the 0 default from initVars, onCreate replaces it with the
   * session value "prop:app:balance".
   */
  private double balance;
  private double subtotal;
  private double admin;

  /**
   * These public keys are not set by the static builders, so callers add them to the extras
   * themselves.
   */
  public static final String KEY_ADMIN = "key:admin";
  public static final String KEY_BALANCE = "key:balance";
  public static final String KEY_SUBTOTAL = "key:subtotal";
  public static final String KEY_STRUK_MAP = "key:struk:map";
  public static final String KEY_TRANSACTION_LABEL = "key:transaction:label";
  public static final String KEY_SHOW_TRANSACTION_LABEL = "key:show:transaction:label";
  /**
   * Text above the payable amount; it defaults to the transaction_nominal_pay string unless
   * KEY_TRANSACTION_LABEL supplies one.
   */
  private String transaction_nominal_label;
  private boolean show_transaction_label = true;

  private static final String KEY_IS_PAYMENT = "key:is_payment";
  private static final String KEY_TITLE = "key:title";
  private static final String KEY_STRUK = "key:struk";
  private static final String KEY_REFF_ID = "key:reff:id";
  private static final String KEY_NOMINAL = "key:nominal";
  private static final String KEY_NOMINAL_VOUCHER = "key:voucher:nominal";
  private static final String KEY_PRODUCT_CODE = "key:product:id";
  public static final String KEY_PRODUCT_NAME = "key:product:name";
  /**
   * Raw list whose elements onCreate casts to HashMap<String, Object>; each map entry becomes one
   * invoice row. It is null when the key is absent.
   */
  private ArrayList strukMap;
  /**
   * struk holds the receipt text; printing turns each "*" in it into a line break.
   */
  private String struk = "", reff_id = "", title = "", productCode = null,productName;
  /**
   * nominal is the amount before any voucher; nominal_voucher is the discount, from extras or from
   * a successful voucher check.
   */
  private double nominal = 0, nominal_voucher;
  /**
   * Set only by a successful voucher check and cleared to "" on cancel; the pay click sends
   * voucher extras only when it is non-empty.
   */
  private String kode_voucher;
  private TextView transaction_nominal;
  private InvoiceTextView transaction_invoice, transaction_voucher;

  @Override
  protected String getWikiNameSpace() {
    return null;
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_payment3;
  }

  @Override
  public boolean isEligibleForFavorit() {
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Assigned before initVars so the default label stays when neither saved state nor extras
    // exist.
    transaction_nominal_label = getString(R.string.transaction_nominal_pay);
    // Saved state takes priority, so a recreated screen keeps its restored values instead of
    // re-reading the launch extras.
    if (savedInstanceState != null) {
      initVars(savedInstanceState);
    } else {
      Bundle _bundle_ = getIntent().getExtras();
      if (_bundle_ != null) {
        initVars(_bundle_);
      }
    }

    // Falls back to a mode-specific title when the title is empty or equals "null" in any case.
    setTitle(!title.isEmpty() && !title.equalsIgnoreCase("null")
      ? title
      : is_payment
      ? "Struk Pembayaran"
      : "Konfirmasi Pembayaran");

    transaction_nominal = (TextView) findViewById(R.id.transaction_nominal);
    // When the label is hidden, the amount is hidden with it.
    if (show_transaction_label) {
      TextView transaction_nominal_label_tv = (TextView) findViewById(R.id.transaction_nominal_label);
      transaction_nominal_label_tv.setText(transaction_nominal_label);
    } else {
      transaction_nominal.setVisibility(View.GONE);
      findViewById(R.id.transaction_nominal_label).setVisibility(View.GONE);
    }


    if (is_payment) {
      findViewById(R.id.transaction_after_inquiry).setVisibility(View.GONE);
      findViewById(R.id.btn_ubp_voucher).setVisibility(View.GONE);
      findViewById(R.id.transaction_after_payment).setVisibility(View.VISIBLE);
      findViewById(R.id.btn_ubp_voucher).setVisibility(View.GONE);
      findViewById(R.id.btn_print).setOnClickListener(this);

      // The voucher detail row appears only when both amounts are positive, showing the discount
      // with a leading minus sign.
      if (nominal > 0 && nominal_voucher > 0) {
        findViewById(R.id.show_detail_voucher).setVisibility(View.VISIBLE);
        findViewById(R.id.show_detail_voucher).setOnClickListener(this);
        ((TextView) findViewById(R.id.voucher_detail))
                .setText("-" + Locales.money(nominal_voucher));
      }
    } else {
      findViewById(R.id.transaction_after_inquiry).setVisibility(View.VISIBLE);
      findViewById(R.id.btn_ubp_voucher).setVisibility(View.VISIBLE);
      findViewById(R.id.transaction_after_payment).setVisibility(View.GONE);

      // Voucher controls need a product code; the three-argument getInquiryBundle passes "", so
      // that path hides the voucher button and form.
      if (productCode != null && !productCode.isEmpty()) {
        findViewById(R.id.voucher_info_container).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_ubp_voucher).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_ubp_voucher).setOnClickListener(this);
        findViewById(R.id.voucher_check).setOnClickListener(this);
      } else {
        findViewById(R.id.btn_ubp_voucher).setVisibility(View.GONE);
        findViewById(R.id.voucher_form).setVisibility(View.GONE);
        findViewById(R.id.voucher_form_divider2).setVisibility(View.GONE);
      }
      findViewById(R.id.btn_payment).setOnClickListener(this);
      findViewById(R.id.invoice_info).setVisibility(View.VISIBLE);
    }

    // The first display always shows the undiscounted nominal; in payment mode the discounted
    // total appears only after the detail row is expanded.
    setNominal(nominal, transaction_nominal);

    ((TextView) findViewById(R.id.product_name)).setText(productName);
    ((TextView) findViewById(R.id.merchant_info))
      .setText(
        appSession.retrieve("prop:app:merchantid")
          + " | " + appSession.retrieve("prop:app:handphone")
      );
    ((TextView) findViewById(R.id.nominal)).setText(Locales.money(subtotal));
    ((TextView) findViewById(R.id.admin_bank)).setText(Locales.money(admin));

    transaction_voucher = (InvoiceTextView) findViewById(R.id.transaction_voucher);
    transaction_invoice = (InvoiceTextView) findViewById(R.id.transaction_invoice);

    // A non-empty map list replaces the plain invoice text with a non-scrolling RecyclerView of
    // rows.
    if (strukMap != null && strukMap.size() >= 1) {
      transaction_invoice.setVisibility(View.GONE);
      RecyclerView rv = (RecyclerView) findViewById(R.id.rv_invoice);
      LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
      rv.setLayoutManager(mLayoutManager);
      rv.setVisibility(View.VISIBLE);
      rv.setNestedScrollingEnabled(false);
      rv.setHasFixedSize(true);

      ArrayList<AbstractFlexibleItem> data = new ArrayList<>();
      for (Object obj : strukMap) {
        // All maps are flattened into one row list; rows within a map follow HashMap iteration
        // order, and missing values become "".
        for (Map.Entry<String, Object> s : ((HashMap<String, Object>) obj).entrySet()) {
          data.add(new TransactionInvoiceEntity(
            s.getKey(),
            Var.toString(s.getValue(), "")
          ));
        }
      }
      FlexibleAdapter<AbstractFlexibleItem> adapter = new FlexibleAdapter<AbstractFlexibleItem>(data);
      rv.setAdapter(adapter);
    } else {
      transaction_invoice.setInvoice(struk);
      transaction_invoice.setVisibility(View.VISIBLE);
    }

    try {
      // The try block swallows any failure in reading or formatting, leaving the balance text
      // unchanged.
      if (balance < 1) {
        balance = Var.toDouble(appSession.retrieve("prop:app:balance"), 0);
      }
      ((TextView) findViewById(R.id.transaction_balance))
        .setText(Locales.money(balance));
    } catch (Exception e) {
    }
  }

  /**
   * Some keys default to the field's current value (mode, title, struk, reff_id, nominal,
   * productCode), while others reset to 0, "", null or true when absent.
   */
  private void initVars(Bundle bundle) {
    is_payment = bundle.getBoolean(KEY_IS_PAYMENT, is_payment);
    title = bundle.getString(KEY_TITLE, title);
    struk = bundle.getString(KEY_STRUK, struk);
    reff_id = bundle.getString(KEY_REFF_ID, reff_id);
    nominal = bundle.getDouble(KEY_NOMINAL, nominal);
    nominal_voucher = bundle.getDouble(KEY_NOMINAL_VOUCHER, 0);
    productCode = bundle.getString(KEY_PRODUCT_CODE, productCode);
    productName = bundle.getString(KEY_PRODUCT_NAME,"");
    balance = bundle.getDouble(KEY_BALANCE, 0);
    subtotal = bundle.getDouble(KEY_SUBTOTAL, 0);
    admin = bundle.getDouble(KEY_ADMIN, 0);
    strukMap = (ArrayList) bundle.getSerializable(KEY_STRUK_MAP);
    transaction_nominal_label = bundle.getString(KEY_TRANSACTION_LABEL, getString(R.string.transaction_nominal_pay));
    show_transaction_label = bundle.getBoolean(KEY_SHOW_TRANSACTION_LABEL, true);
  }

  @Override
  public void onSaveInstanceState(Bundle saveInstanceState) {
    saveInstanceState.putBoolean(KEY_IS_PAYMENT, is_payment);
    saveInstanceState.putString(KEY_TITLE, title);
    saveInstanceState.putString(KEY_STRUK, struk);
    saveInstanceState.putSerializable(KEY_STRUK_MAP, strukMap);
    saveInstanceState.putString(KEY_REFF_ID, reff_id);
    saveInstanceState.putString(KEY_PRODUCT_CODE, productCode);
    saveInstanceState.putDouble(KEY_NOMINAL, nominal);
    saveInstanceState.putDouble(KEY_NOMINAL_VOUCHER, nominal_voucher);
    saveInstanceState.putString(KEY_PRODUCT_NAME, productName);
    saveInstanceState.putDouble(KEY_BALANCE, balance);
    saveInstanceState.putDouble(KEY_SUBTOTAL, subtotal);
    saveInstanceState.putDouble(KEY_ADMIN, admin);
    saveInstanceState.putString(KEY_TRANSACTION_LABEL, transaction_nominal_label);
    saveInstanceState.putBoolean(KEY_SHOW_TRANSACTION_LABEL, show_transaction_label);
    // The super call comes after the puts, so these keys sit beside the framework's own view
    // state.
    super.onSaveInstanceState(saveInstanceState);
  }

  @Override
  @CallSuper
  public void onClick(View view) {
    if (view.getId() == R.id.btn_payment) {
      // The voucher code and discount go back to the caller only when a check succeeded and was
      // not cancelled.
      if (kode_voucher != null && !kode_voucher.isEmpty()) {
        Intent data = new Intent();
        data.putExtra("kode_voucher", kode_voucher);
        data.putExtra("nominal_voucher", nominal_voucher);
        setResult(RESULT_OK, data);
      } else {
        setResult(RESULT_OK);
      }
      this.finish();
    } else if (view.getId() == R.id.btn_print) {
      // reff_id and the receipt text with "*" turned into newlines go to the print/download
      // helper.
      Affinity.download_struk(this, reff_id, struk.replace("*", "\n"));
    } else if (view.getId() == R.id.btn_ubp_voucher) {
      final TextView btn_voucher = (TextView) view;
      final TextView voucher_used = (TextView) findViewById(R.id.voucher_used);
      final View voucher_form = findViewById(R.id.voucher_form);
      final View voucher_form_divider = findViewById(R.id.voucher_form_divider);

      String btn_text = btn_voucher.getText().toString();
      // The button label holds the voucher state: the "use voucher" label means none is applied,
      // so the click only toggles the form. Any other label means a voucher is active, so the
      // click cancels it and restores the full nominal.
      if (btn_text.equals(getString(R.string.btn_use_voucher))) {
        if (voucher_form.isShown()) {
          btn_voucher.setBackgroundResource(R.drawable.border_thin_square_primary);
          btn_voucher.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
          voucher_form.setVisibility(View.GONE);
          voucher_form_divider.setVisibility(View.GONE);
        } else {
          btn_voucher.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
          btn_voucher.setTextColor(ContextCompat.getColor(this, R.color.White));
          voucher_form.setVisibility(View.VISIBLE);
          voucher_form_divider.setVisibility(View.VISIBLE);
        }
      } else {
        btn_voucher.setBackgroundResource(R.drawable.border_thin_square_primary);
        btn_voucher.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        btn_voucher.setText(getString(R.string.btn_use_voucher));
        voucher_form.setVisibility(View.GONE);
        voucher_form_divider.setVisibility(View.GONE);
        voucher_used.setText("");
        // Clearing both values makes a later pay click return RESULT_OK without voucher extras.
        kode_voucher = "";
        nominal_voucher = 0;
        setNominal(nominal, transaction_nominal);
      }
      // Forces a redraw of the container after the visibility and style changes.
      findViewById(R.id.main_container).invalidate();
    } else if (view.getId() == R.id.voucher_check) {
      final TextView btn_voucher = (TextView) findViewById(R.id.btn_ubp_voucher);
      final TextView voucher_used = (TextView) findViewById(R.id.voucher_used);
      final View voucher_form = findViewById(R.id.voucher_form);
      final View voucher_form_divider = findViewById(R.id.voucher_form_divider);

      String vc = ((EditText) findViewById(R.id.voucher_input)).getText().toString();
      // An empty code only shows a message; the server is not called.
      if (vc.isEmpty()) {
        Affinity.info(this, false, "Mohon tuliskan kode voucher dulu");
      } else {
        // The nominal is cast to int, which drops fractions, e.g. 15000.75 becomes 15000. The form
        // views captured above are updated inside the success callback.
        VoucherHelper.checkVoucher(this, vc, productCode, (int) nominal, new VoucherHelper.VoucherCallback() {
          @Override
          public void onVoucherSucces(BaseMessage data) {
            btn_voucher.setBackgroundColor(
                ContextCompat.getColor(PaymentActivity.this, R.color.colorButtonDefault));
            btn_voucher.setTextColor(ContextCompat.getColor(PaymentActivity.this, R.color.White));
            btn_voucher.setText(getString(R.string.btn_cancel_voucher));
            voucher_form.setVisibility(View.GONE);
            voucher_form_divider.setVisibility(View.GONE);

            // Expects a "data" map holding "nominal_voucher", "nominal" and a nested
            // "detail_voucher" map holding "kode_voucher".
            HashMap<String, Object> hm = (HashMap<String, Object>) data.getItem("data");
            HashMap<String, Object> hdv = (HashMap<String, Object>) hm.get("detail_voucher");

            nominal_voucher = Var.toDouble(hm.get("nominal_voucher"), 0);
            Double sub_total_nominal = Var.toDouble(hm.get("nominal"), 0);
            // The total uses the server's nominal and never goes negative, e.g. 20000 with a 5000
            // voucher gives 15000, but 20000 with a 25000 voucher gives 0.
            Double total_nominal = sub_total_nominal > nominal_voucher
                ? sub_total_nominal - nominal_voucher
                : 0;

            kode_voucher = Var.toString(hdv.get("kode_voucher"), "");
            setNominal(total_nominal, transaction_nominal);

            voucher_used.setText("-" + Locales.money(nominal_voucher));
          }

          // Failure and cancellation leave the current voucher state and the total as they were.
          @Override
          public void onVoucherFailed() {
          }

          @Override
          public void onVoucherCancel() {
          }
        }, false);
      }
    } else if (view.getId() == R.id.show_detail_voucher) {
      // Expanding shows the discounted total (nominal minus the voucher) and collapsing restores
      // the full nominal, with the chevron flipping to match.
      if (findViewById(R.id.voucher_detail_container).isShown()) {
        findViewById(R.id.voucher_detail_container).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.act_detail_voucher)).setImageResource(R.drawable.ic_chevron_down);
        setNominal(nominal, transaction_nominal);
      } else {
        findViewById(R.id.voucher_detail_container).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.act_detail_voucher)).setImageResource(R.drawable.ic_chevron_up);
        setNominal(nominal - nominal_voucher, transaction_nominal);
      }
    } else {
      // Ids this screen does not handle, including the base class's own buttons, fall through to
      // BaseActivity.
      super.onClick(view);
    }
  }


  /**
   * v must be a TextView, because it is cast before setting the text; callers pass
   * transaction_nominal.
   */
  private void setNominal(Double nominal, View v) {
    // Money text without any whitespace
    String _nominal = Locales.money(nominal).replaceAll("\\s", "");
    ((TextView) v).setText(_nominal);
  }

  @Override
  public void onBackPressed() {
    // Explicit cancel result so the caller can tell backing out apart from paying.
    setResult(RESULT_CANCELED);
    this.finish();
  }


  /**
   * Builds payment-mode extras; product code, balance, subtotal, admin and the map list are not
   * set, so initVars falls back to its defaults for them.
   */
  public static Bundle getPaymentBundle(String title, String struk, String reff_id, double nominal, double nominal_voucher) {
    Bundle _b = new Bundle();
    _b.putBoolean(KEY_IS_PAYMENT, true);
    _b.putString(KEY_TITLE, title);
    _b.putString(KEY_STRUK, struk);
    _b.putString(KEY_REFF_ID, reff_id);
    _b.putDouble(KEY_NOMINAL, nominal);
    _b.putDouble(KEY_NOMINAL_VOUCHER, nominal_voucher);
    return _b;
  }

  public static Bundle getInquiryBundle(String title, String struk, double nominal) {
    // Delegates with an empty product code, which turns off the voucher controls.
    return getInquiryBundle(title, struk, nominal, "");
  }

  /**
   * Builds inquiry-mode extras; a non-empty product_code turns on voucher checking for that
   * product.
   */
  public static Bundle getInquiryBundle(String title, String struk, double nominal, String product_code) {
    Bundle _b = new Bundle();
    _b.putBoolean(KEY_IS_PAYMENT, false);
    _b.putString(KEY_TITLE, title);
    _b.putString(KEY_STRUK, struk);
    _b.putDouble(KEY_NOMINAL, nominal);
    _b.putString(KEY_PRODUCT_CODE, product_code);
    return _b;
  }
}
