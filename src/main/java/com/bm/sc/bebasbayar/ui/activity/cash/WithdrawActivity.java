/*
 * Runs a two-step withdrawal screen: the user picks a withdrawal type from those the stored
 * privilege list enables, fills the form, sends an inquiry, then sends the payment with a security
 * code. getTransactionMessage validates the form and builds a CashOutMessage. onTransactionDone
 * shows the response and moves the screen between form, inquiry-result and receipt states, and
 * resetForm makes the form editable again. A successful inquiry is saved in CashOutSession with a
 * timestamp, so for up to ten minutes a reopened screen can offer a confirm button that rebuilds
 * the inquiry result from the session without sending a new request. For the own-account type, the
 * account details come from a server lookup of the merchant's verified bank data instead of user
 * input.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.entity.TransactionInvoiceEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;
import com.bm.sc.bebasbayar.message.mp.CashOutMessage;
import com.bm.sc.bebasbayar.message.mp.DetailMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.CashOutSession;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.InvoiceTextView;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WithdrawActivity extends TransactionActivity {
	/**
	 * Request code for the withdrawal-type dialog; onOptionChoosen compares against it to tell
	 * that dialog's choice apart from the bank and account choices.
	 */
	protected static final int PRODUCT_GROUP_OPTION_REQUEST_CODE = 0x00006449;
	private LinearLayout layout_form;
	private EditText input_product_group, input_product_code, input_pin, input_atas_nama, input_keterangan, input_security;
	private SerialEditText input_nomor_rekening;
	private NominalEditText input_nominal;
	private InvoiceTextView transaction_inquiry_invoice, transaction_payment_invoice;
	/**
	 * reff_id, nominal and nominal_admin are taken from the inquiry response and sent back with
	 * the payment; struks keeps the raw receipt text for printing. resetForm sets the first three
	 * to "".
	 */
	private String reff_id, nominal, nominal_admin, struks;
	private Button btn_reset, btn_inquiry, btn_confirm, btn_payment, btn_print;

	/**
	 * Holds the pending inquiry between visits: written after a successful inquiry, read by the
	 * confirm button and cleared after a payment or once it expires.
	 */
	private CashOutSession cashOutSession;
	/**
	 * Keyed by product code, and only holds the types whose privilege is present; as a HashMap it
	 * does not fix the order in which the dialog lists them.
	 */
	private Map<String, ProdukListEntity> groupProdukListEntities;
	/**
	 * Compared with whole seconds since the session's last access, so 600 seconds.
	 */
	protected static final int ON_HOLD_PROCESS_LIMIT = 10 * 60; // in seconds i.e. 10 minutes

	// TO KEEP PIN VALUE IF FROM SCRATCH
	private String lastPin = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cashOutSession = new CashOutSession(this);
		AppSession appSession = new AppSession(this);
		// Privileges are stored as one colon-separated string; a missing value becomes "", which
		// splits to [""], so no type is added and the type dialog is empty. For example
		// "3005:3009" adds two types.
		List<String> list = Arrays.asList(Var.toString(appSession.retrieve("prop:app:privilege"), "").split(":"));
		groupProdukListEntities = new HashMap<>();
		// Each privilege adds one withdrawal type keyed by the same code that
		// getSelectedProductCode later returns from the type field's tag.
		if (list.contains("3005")) {
			ProdukListEntity produkListEntity = new ProdukListEntity("SCCOCIMB", "Ke Rekening Sendiri");
			produkListEntity.setDrawable_res(R.drawable.ic_bb_cash_fundraising_24dp);
			groupProdukListEntities.put("SCCOCIMB", produkListEntity);
		}
		if (list.contains("3027")) {
			ProdukListEntity produkListEntity = new ProdukListEntity("SCCOTACIMB", "Ke Rekening Bank Lain");
			produkListEntity.setDrawable_res(R.drawable.ic_bb_cash_fundraising_24dp);
			groupProdukListEntities.put("SCCOTACIMB", produkListEntity);
		}
		if (list.contains("3009")) {
			ProdukListEntity produkListEntity = new ProdukListEntity("REQCODE", "Melalui Outlet");
			produkListEntity.setDrawable_res(R.drawable.ic_bb_cash_fundraising_24dp);
			groupProdukListEntities.put("REQCODE", produkListEntity);
		}

		layout_form = findViewById(R.id.layout_form);
		input_product_group = findViewById(R.id.input_product_group);
		// Only the type field gets a click listener here; onOptionChoosen attaches or removes the
		// bank field's listener once the type is known.
		input_product_group.setOnClickListener(this);
		input_product_code = findViewById(R.id.input_product_code);
		input_atas_nama = findViewById(R.id.input_atas_nama);
		input_pin = findViewById(R.id.input_pin);
		input_keterangan = findViewById(R.id.input_keterangan);
		input_security = findViewById(R.id.input_security);
		input_nomor_rekening = findViewById(R.id.input_nomor_rekening);
		input_nominal = findViewById(R.id.input_nominal);

		transaction_inquiry_invoice = findViewById(R.id.transaction_inquiry_invoice);
		transaction_payment_invoice = findViewById(R.id.transaction_payment_invoice);

		btn_inquiry = findViewById(R.id.btn_inquiry);
		btn_payment = findViewById(R.id.btn_payment);
		btn_reset = findViewById(R.id.btn_reset);
		btn_print = findViewById(R.id.btn_print);
		btn_confirm = findViewById(R.id.btn_confirm);

		btn_inquiry.setOnClickListener(this);
		btn_payment.setOnClickListener(this);
		btn_reset.setOnClickListener(this);
		btn_print.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);

		// The toolbar back arrow goes through onBackPressed, so from a result view it returns to
		// the form instead of closing the screen.
		getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Runs once at creation to decide whether a fresh pending inquiry allows the confirm
		// button to be shown.
		onShowcaseFinished();
	}

	@Override
	public void onBackPressed() {
		// A visible form means the user is at the first step, so back leaves the screen; otherwise
		// back returns from the result view to an empty form.
		if (layout_form.isShown()) {
			super.onBackPressed();
		} else {
			layout_form.setVisibility(View.VISIBLE);
			btn_inquiry.setVisibility(View.VISIBLE);
			transaction_inquiry_invoice.setVisibility(View.GONE);
			transaction_payment_invoice.setVisibility(View.GONE);
			btn_payment.setVisibility(View.GONE);
			btn_print.setVisibility(View.GONE);
			findViewById(R.id.rv_invoice).setVisibility(View.GONE);
			// Passing true also hides the payment receipt; the saved session is not cleared here,
			// so the next call can show the confirm button again.
			resetForm(true);

			onShowcaseFinished();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.input_product_group) {
			(new showGroupProductList()).run();
		} else if (v.getId() == R.id.input_product_code) {
			// The bank list needs a withdrawal type first, because the type decides whether a bank
			// is chosen at all.
			if (getSelectedProductCode().isEmpty()) {
				Affinity.info(this, false, getString(R.string.error_required_field, "Jenis Penarikan"));
			} else {
				(new showProductList()).run();
			}
		} else if (v.getId() == R.id.btn_print) {
			// The receipt uses "*" as a line separator, so each one becomes a newline before
			// download.
			Affinity.download_struk(this, reff_id, struks.replace("*", "\n"));
		} else if (v.getId() == R.id.btn_confirm) {
			// Restores a pending inquiry from the fields onTransactionDone saved, then replays its
			// result without a new request.
			ProdukListEntity selectedProductGroup = groupProdukListEntities.get(cashOutSession.retrieve("sess:cashout:kode:produk"));
			// The saved bank code must still resolve in the cached bank list; if it does not, or
			// the saved type is no longer allowed, nothing is restored.
			Map<String, String> bankList = MessageParser.parseBank(dataSession.retrieve("prop:temp:bank"));

			String bank_code = cashOutSession.retrieve("sess:cashout:kode:bank");
			String bank_name = bankList.get(bank_code);
			String acc_num   = cashOutSession.retrieve("sess:cashout:norek:bank");
			String acc_name  = cashOutSession.retrieve("sess:cashout:an:bank");
			String desc      = cashOutSession.retrieve("sess:cashout:input:note");
			String amount    = cashOutSession.retrieve("sess:cashout:input:nominal");

			String resp_desc = cashOutSession.retrieve("sess:cashout:resp:description");
			String resp_invoice = cashOutSession.retrieve("sess:cashout:resp:invoice");
			String resp_reff = cashOutSession.retrieve("sess:cashout:resp:reff");
			String resp_amount = cashOutSession.retrieve("sess:cashout:resp:amount");
			String resp_admin = cashOutSession.retrieve("sess:cashout:resp:admin");

			// Same checks as onShowcaseFinished, so the restore runs only on data that would have
			// shown the button.
			if (selectedProductGroup != null && bank_name != null && !bank_name.isEmpty()) {
				WidgetHelper.setProductIdTag(input_product_group, selectedProductGroup.getCode(), selectedProductGroup.getName());
				WidgetHelper.setProductIdDrawable((ImageView) findViewById(R.id.ffl_product_group), selectedProductGroup);

				WidgetHelper.setProductIdTag(input_product_code, bank_code, bank_name);
				// For the own-account type these fields stay read-only, because their values came
				// from the verified bank lookup.
				WidgetHelper.setReadonly(input_product_code, isSelfBank(), true);
				findViewById(R.id.input_product_code_label).setVisibility(isViaOutlet() ? View.GONE : View.VISIBLE);

				input_nomor_rekening.setText(acc_num);
				WidgetHelper.setReadonly(input_nomor_rekening, isSelfBank(), true);

				input_atas_nama.setText(acc_name);
				WidgetHelper.setReadonly(input_atas_nama, isSelfBank(), true);

				input_keterangan.setText(desc);

				input_nominal.setText(amount);
				// The PIN is not saved in the session, so the stored merchant PIN is used; that
				// makes the PIN check in getTransactionMessage pass.
				input_pin.setText(appSession.retrieve("prop:app:merchantpin"));

				// Builds an inquiry message from the restored fields, which also runs validation;
				// null means a field failed, and then no result is shown.
				CashOutMessage cashOutMessage = (CashOutMessage) getTransactionMessage(false);
				if (cashOutMessage != null) {
					// Marks the rebuilt message as a success and puts the saved response values on
					// it, so onTransactionDone(false, ...) renders it as if the inquiry had just
					// returned.
					cashOutMessage.setResponse_code("00");
					cashOutMessage.setMessageDescription(resp_desc);
					cashOutMessage.setStruks(resp_invoice);
					cashOutMessage.setIncludesValue("reff_id", resp_reff);
					cashOutMessage.setIncludesValue("amount", resp_amount);
					cashOutMessage.setIncludesValue("admin", resp_admin);
					if (!cashOutSession.retrieve("strukmaps").isEmpty()) {
						cashOutMessage.setStrukMap(Mapper.jsonToList(cashOutSession.retrieve("strukmaps")));
					}

					onTransactionDone(false, cashOutMessage);
				}

				// Hidden only when a restore was attempted, so a failed lookup leaves the button
				// visible.
				v.setVisibility(View.GONE);
			}
		} else {
			// Other buttons, such as inquiry, payment and reset, are handled by
			// TransactionActivity.
			super.onClick(v);
		}
	}

	@Override
	protected BaseMessage getTransactionMessage(boolean isPayment) {
		// Reads all inputs first; only the first failing check below shows a message, and the
		// method then returns null.
		final String code = getCodeBank();
		String productCode = getSelectedProductCode();
		final String accNumber = input_nomor_rekening.getValue();
		String accName = input_atas_nama.getText().toString();
		final String pin = input_pin.getText().toString();
		// Kept so that a successful payment can store this PIN as the merchant PIN when none is
		// stored yet.
		lastPin = pin; // TO KEEP THE LAST PIN

		String storedPin = appSession.retrieve("prop:app:merchantpin");
		String nominal = input_nominal.getValue();

		boolean isValid = false;
		CashOutMessage cashOutMessage = null;

		if (productCode.isEmpty()) {
			Affinity.info(this, false, getString(R.string.error_required_field, input_product_group.getHint()));
		} else if (!isSelfBank() && !isViaOutlet() && code.isEmpty()) {
			Affinity.info(this, false, getString(R.string.error_required_field, input_product_code.getHint()));
		} else if (!storedPin.isEmpty() && !pin.equals(storedPin)) {
			Affinity.info(this, false, getString(R.string.error_pin_mismatch));
		} else if (!isViaOutlet() && accNumber.isEmpty()) {
			Affinity.info(this, false, getString(R.string.error_required_field, input_nomor_rekening.getHint()));
		} else if (!isViaOutlet() && accName.isEmpty()) {
			Affinity.info(this, false, getString(R.string.error_required_field, input_atas_nama.getHint()));
 		} else if (nominal.equals("0") || nominal.isEmpty()) {
			Affinity.info(this, false, getString(R.string.error_required_field, input_nominal.getHint()));
		} else if (isPayment && input_security.getText().length() == 0) {
			Affinity.info(this, false, getString(R.string.error_required_field, input_security.getHint()));
		} else {
			isValid = true;
		}

		if (isValid) {
			cashOutMessage = new CashOutMessage(appSession.retrieve("prop:app:merchantid"), pin);
			cashOutMessage.setCashOutType(productCode, isPayment);

			// Only the other-bank type sends the account number, holder name and bank code, in
			// slots 2, 3 and 7.
			if (productCode.equals("SCCOTACIMB")) {
				cashOutMessage.setAdditional_dataValue(2, accNumber);
				cashOutMessage.setAdditional_dataValue(3, input_atas_nama.getText().toString());
				cashOutMessage.setAdditional_dataValue(7, code);
			}

			// The outlet type uses slots 1 to 3 with fixed literals and the amount; the other
			// types send amount, currency and note in slots 9 to 11.
			if (!productCode.equals("REQCODE")) {
				cashOutMessage.setAdditional_dataValue(10, nominal);
				cashOutMessage.setAdditional_dataValue(9, "IDR");
				cashOutMessage.setAdditional_dataValue(11, input_keterangan.getText().toString());
			} else {
				cashOutMessage.setAdditional_dataValue(1, "INQ");
				cashOutMessage.setAdditional_dataValue(2, "SCCOTCA");
				cashOutMessage.setAdditional_dataValue(3, nominal);
			}

			if (isPayment) {
				// Uses this.nominal, the amount from the inquiry response, not the local entered
				// amount that shadows it; a payment therefore echoes the inquiry's reference,
				// amount and fee.
				cashOutMessage.setIncludesValue("reff_id", reff_id);
				cashOutMessage.setIncludesValue("amount", this.nominal);
				cashOutMessage.setIncludesValue("admin", nominal_admin);
				cashOutMessage.setAdditional_dataValue(12, input_security.getText().toString());
			} else {
				// An inquiry sends the entered amount, because there is no response amount yet.
				cashOutMessage.setIncludesValue("amount", nominal);
			}
		}

		return cashOutMessage;
	}

	@Override
	protected MPMessage onTransactionDone(boolean isPayment, BaseMessage responseMessage) {
		// Re-shows the reset button that onTransactionPrepare hid while the request was running.
		findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);
		CashOutMessage cashOutMessage = new CashOutMessage(responseMessage);
		if (isPayment) {
			// Any payment response, OK or not, ends the pending inquiry, so the confirm button
			// will not replay it later.
			cashOutSession.clear();
		}

		if (cashOutMessage.isOK()) {
			// Taken from both inquiry and payment responses; "" when the response has no
			// reference.
			reff_id = Var.toString(cashOutMessage.getIncludes().get("reff_id"), "");
			InvoiceTextView invoiceTextView = null;

			if (isPayment) {
				invoiceTextView = transaction_payment_invoice;
				transaction_inquiry_invoice.setVisibility(View.GONE);
				findViewById(R.id.input_security_label).setVisibility(View.GONE);
				layout_form.setVisibility(View.GONE);
				btn_inquiry.setVisibility(View.GONE);
				btn_payment.setVisibility(View.GONE);
				btn_print.setVisibility(View.VISIBLE);

				// The raw receipt is kept for printing before it is replaced with the formatted
				// text used for display.
				struks = cashOutMessage.getStruks();
				cashOutMessage.setStruks(MessageParser.formatStruk(cashOutMessage.getStruks()));

				// After the first successful payment, the PIN the user typed becomes the stored
				// merchant PIN, which later inquiries must then match.
				if (appSession.retrieve("prop:app:merchantpin").isEmpty() && !Var.toString(lastPin, "").isEmpty()) {
					appSession.store("prop:app:merchantpin", lastPin);
				}
			} else {
				invoiceTextView = transaction_inquiry_invoice;
				// Saved so that the payment built by getTransactionMessage sends back exactly
				// these values.
				nominal = Var.toString(cashOutMessage.getIncludes().get("amount"), "");
				nominal_admin = Var.toString(cashOutMessage.getIncludes().get("admin"), "");

				// Locks the form so the payment cannot differ from the inquiry; the bank, holder
				// and account fields are already read-only for the own-account type.
				WidgetHelper.setReadonly(this.input_product_group, true, false);
				WidgetHelper.setReadonly(this.input_pin, true, true);
				WidgetHelper.setReadonly(this.input_keterangan, true, true);
				WidgetHelper.setReadonly(this.input_nominal, true, true);
				if (!isSelfBank()) {
					WidgetHelper.setReadonly(this.input_product_code, true, false);
					WidgetHelper.setReadonly(this.input_atas_nama, true, true);
					WidgetHelper.setReadonly(this.input_nomor_rekening, true, true);
				}

				layout_form.setVisibility(View.GONE);
				btn_inquiry.setVisibility(View.GONE);

				// The outlet type has no payment step, so only the other two types get the payment
				// button and security field.
				if (!isViaOutlet()) {
					btn_payment.setVisibility(View.VISIBLE);
					findViewById(R.id.input_security_label).setVisibility(View.VISIBLE);
					findViewById(R.id.transaction_import_idpel).setVisibility(View.GONE);
				}

				// Saves everything the confirm button needs to rebuild this result; last:access is
				// stored in milliseconds.
				cashOutSession.store("sess:cashout:kode:produk", getSelectedProductCode());
				cashOutSession.store("sess:cashout:kode:bank", WidgetHelper.getProductIdTag(this.input_product_code));
				cashOutSession.store("sess:cashout:nama:bank", this.input_product_code.getText().toString());
				cashOutSession.store("sess:cashout:norek:bank", this.input_nomor_rekening.getText().toString());
				cashOutSession.store("sess:cashout:an:bank", this.input_atas_nama.getText().toString());
				cashOutSession.store("sess:cashout:input:note", this.input_keterangan.getText().toString());
				cashOutSession.store("sess:cashout:input:nominal", this.input_nominal.getValue());
				cashOutSession.store("sess:cashout:resp:description", cashOutMessage.getMessageDescription());
				cashOutSession.store("sess:cashout:resp:invoice", cashOutMessage.getStruks());
				cashOutSession.store("sess:cashout:resp:reff", reff_id);
				cashOutSession.store("sess:cashout:resp:amount", nominal);
				cashOutSession.store("sess:cashout:resp:admin", nominal_admin);
				cashOutSession.store("sess:cashout:last:access", String.valueOf(System.currentTimeMillis()));

				if (cashOutMessage.getStrukMap() != null && cashOutMessage.getStrukMap().size() > 0) {
					// The structured receipt is stored as JSON, and the confirm path turns it back
					// into a list with Mapper.jsonToList.
					cashOutSession.store("strukmaps", Mapper.collectionToJSON(cashOutMessage.getStrukMap()).toString());
				}

				// A new inquiry makes any earlier pending one irrelevant, so its confirm button is
				// hidden.
				btn_confirm.setVisibility(View.GONE);
			}

			// A structured receipt is shown as key/value rows in the list; otherwise the HTML
			// receipt text is shown in the invoice view for this step.
			if (cashOutMessage.getStrukMap() != null && cashOutMessage.getStrukMap().size() > 0) {
				RecyclerView rvInvoice = (RecyclerView) findViewById(R.id.rv_invoice);
				rvInvoice.setLayoutManager(new SmoothScrollLinearLayoutManager(this));
				rvInvoice.setVisibility(View.VISIBLE);
				rvInvoice.setNestedScrollingEnabled(false);
				rvInvoice.setHasFixedSize(true);

				List<TransactionInvoiceEntity> entities = new ArrayList<>();
				// Every map's entries are flattened into one row list; two maps of three entries
				// each give six rows, in each map's own iteration order.
				for (HashMap<String, ?> map : (ArrayList<HashMap<String, ?>>) cashOutMessage.getStrukMap()) {
					for (Map.Entry<String, ?> entry : map.entrySet()) {
						entities.add(new TransactionInvoiceEntity(entry.getKey(), Var.toString(entry.getValue(), "")));
					}
				}

				rvInvoice.setAdapter(new FlexibleAdapter<>(entities));
			} else {
				invoiceTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
				invoiceTextView.setVisibility(View.VISIBLE);
				invoiceTextView.setText(Compat.Html_fromHtml(cashOutMessage.getStruks()));
				// Scrolls the form's scroll view so the new invoice is in view.
				scrollToElement(R.id.withdraw_scroll, invoiceTextView);
			}
		}

		return cashOutMessage;
	}

	@Override
	protected void onTransactionPrepare(boolean isPayment) {
		// While a request runs, reset is hidden and the other step's button is hidden, so only one
		// step can be in progress.
		findViewById(R.id.btn_reset).setVisibility(View.GONE);
		if (isPayment) {
			btn_inquiry.setVisibility(View.GONE);
		} else {
			btn_payment.setVisibility(View.GONE);
			transaction_payment_invoice.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onShowcaseFinished() {
		// The confirm button appears only when a saved inquiry is still within the ten-minute
		// limit, its type is still allowed, and its bank code maps to a non-empty name in the
		// cached bank list.
		if (isOnHoldProcessExist()) {
			ProdukListEntity selectedProductGroup = groupProdukListEntities.get(cashOutSession.retrieve("sess:cashout:kode:produk"));
			Map<String, String> bankList = MessageParser.parseBank(dataSession.retrieve("prop:temp:bank"));

			String bank_code = cashOutSession.retrieve("sess:cashout:kode:bank");
			String bank_name = bankList.get(bank_code);

			if (selectedProductGroup != null && bank_name != null && !bank_name.isEmpty()) {
				btn_confirm.setVisibility(View.VISIBLE);
			} else {
				btn_confirm.setVisibility(View.GONE);
			}
		} else {
			btn_confirm.setVisibility(View.GONE);
		}
	}

	@Override
	protected void resetForm(boolean isPayment) {
		// Drops the inquiry values so a later payment cannot reuse them.
		reff_id = nominal = nominal_admin = "";

		input_pin.setText("");
		input_keterangan.setText("");
		input_security.setText("");
		input_nominal.clearText();

		WidgetHelper.setReadonly(this.input_product_group, false, false);
		WidgetHelper.setReadonly(this.input_pin, false, true);
		WidgetHelper.setReadonly(this.input_keterangan, false, true);
		WidgetHelper.setReadonly(this.input_nominal, false, true);
		// For the own-account type the bank, holder and account fields keep their looked-up values
		// and stay read-only.
		if (!isSelfBank()) {
			input_atas_nama.setText("");
			input_nomor_rekening.clearText();

			WidgetHelper.setReadonly(this.input_product_code, false, false);
			WidgetHelper.setReadonly(this.input_atas_nama, false, true);
			WidgetHelper.setReadonly(this.input_nomor_rekening, false, true);

			if (!isViaOutlet()) {
				findViewById(R.id.transaction_import_idpel).setVisibility(View.VISIBLE);
			}
		}
		btn_inquiry.setVisibility(View.VISIBLE);
		btn_payment.setVisibility(View.GONE);
		transaction_inquiry_invoice.setVisibility(View.GONE);
		findViewById(R.id.input_security_label).setVisibility(View.GONE);

		// The flag only decides whether the payment receipt is hidden as well; the inquiry invoice
		// is always hidden.
		if (isPayment) {
			transaction_payment_invoice.setVisibility(View.GONE);
		}

		swapFab(true);
	}

	@Override
	@CashOutMessage.ProductCode
	public String getSelectedProductCode() {
		// The code is the tag that WidgetHelper.setProductIdTag put on the type field; no type
		// chosen gives an empty string, as the isEmpty checks rely on.
		return WidgetHelper.getProductIdTag(input_product_group);
	}

	@Override
	protected int getMainProductLogoResId() {
		return R.drawable.bb_cash_withdraw;
	}

	@Override
	protected String getWikiNameSpace()
	{
		// Own-account and other-bank share one guide page; only the outlet type has its own.
		return isSelfBank() ? "panduan_transaksi:keuangan:cashout_bank" :
			isViaOutlet() ? "panduan_transaksi:keuangan:cashout_outlet" :
				"panduan_transaksi:keuangan:cashout_bank";
	}

	@Override
	public void onOptionChoosen(OptionListFragment fragment, int requestCode, ProdukListEntity selectedEntity) {
		String selectedCode = selectedEntity.getCode();

		// A new type changes which fields apply: the outlet type hides bank, account, holder and
		// note, and the import control shows only for the other-bank type.
		if (requestCode == PRODUCT_GROUP_OPTION_REQUEST_CODE) {
			WidgetHelper.setProductIdTag(input_product_group, selectedCode, selectedEntity.getName());
			WidgetHelper.setProductIdDrawable((ImageView) findViewById(R.id.ffl_product_group), selectedEntity);

			findViewById(R.id.input_product_code_label).setVisibility(isViaOutlet() ? View.GONE : View.VISIBLE);
			findViewById(R.id.input_nomor_rekening_label).setVisibility(isViaOutlet() ? View.GONE : View.VISIBLE);
			findViewById(R.id.input_atas_nama_label).setVisibility(isViaOutlet() ? View.GONE : View.VISIBLE);
			findViewById(R.id.input_keterangan_label).setVisibility(isViaOutlet() ? View.GONE : View.VISIBLE);
			findViewById(R.id.transaction_import_idpel).setVisibility(isSelfBank() || isViaOutlet() ? View.GONE : View.VISIBLE);

			WidgetHelper.setReadonly(this.input_nomor_rekening, isSelfBank(), true);
			WidgetHelper.setReadonly(this.input_atas_nama, isSelfBank(), true);
			WidgetHelper.setReadonly(this.input_product_code, isSelfBank(), true);
			// The own-account type removes the bank picker, because its bank comes from the
			// verified lookup.
			this.input_product_code.setOnClickListener(isSelfBank() ? null : this);
			// The PIN is cleared whenever the type changes, so it must be re-entered.
			this.input_pin.setText("");

			if (!isViaOutlet()) {
				if (isSelfBank()) {
					// The own-account type fetches the verified bank data; the other-bank type
					// clears the account fields and opens the bank picker right away.
					getDataBank();
				} else {
					input_nomor_rekening.clearText();
					input_atas_nama.setText("");

					(new showProductList()).run();
				}
			}
		} else if (requestCode == 25646) {
			// bank chosen from the bank option list
			WidgetHelper.setProductIdTag(input_product_code, selectedCode, selectedEntity.getName());
			// Sets the logo next to the bank field, as the type field does with its own.
			WidgetHelper.setProductIdDrawable((ImageView) findViewById(R.id.ffl_product_code), selectedEntity);
		} else if (requestCode == 39791 || requestCode == 57345) {
			input_nomor_rekening.setText(selectedCode);
			// Markup is stripped from the entity name before it becomes the holder name, so
			// "<b>NAME</b> " becomes "NAME".
			input_atas_nama.setText(selectedEntity.getName().replaceAll("<\\/?[^>]+(>|$)", "").trim());
		}
	}

	private boolean isSelfBank() {
		// Compared against the code the first privilege check registers; false when no type is
		// chosen.
		return getSelectedProductCode().equals("SCCOCIMB");
	}

	private boolean isViaOutlet() {
		// True only for the code whose form has no bank step.
		return getSelectedProductCode().equals("REQCODE");
	}

	@Override
	protected boolean isEnabledVoucher() {
		// Withdrawals never offer a voucher.
		return false;
	}

	@Override
	protected boolean isMainSubscriberId() {
		return true;
	}

	@Override
	protected String getClassSimpleName() {
		return "withdraw";
	}

	private boolean isOnHoldProcessExist() {
		// A new session instance is used, so this check works even before cashOutSession is
		// assigned.
		CashOutSession transferSession = new CashOutSession(this);
		// Whole seconds by integer division: 599.9 seconds becomes 599 and is still on hold; 601
		// seconds is not, and the expired session is cleared.
		boolean onHold = (System.currentTimeMillis() - transferSession.getLastAccess()) / 1000 <= ON_HOLD_PROCESS_LIMIT;
		if (!onHold) {
			transferSession.clear();
		}

		return onHold;
	}

	@Override
	protected boolean isNeedToDisplayShowcase() {
		return false;
	}

	@Override
	protected int getViewResource() {
		return R.layout.activity_withdraw;
	}

	private String getCodeBank() {
		return WidgetHelper.getProductIdTag(this.input_product_code);
	}

	/**
	 * Looks up the merchant's saved bank accounts and fills the own-account form with the first
	 * verified one. It is sent as an encrypted, credentialed POST with a progress indicator.
	 */
	private void getDataBank() {
		DetailMessage detailMessage = new DetailMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"));
		detailMessage.setProductCode("GDETILBANK");

		MessageComposer compose = new MessageComposer(1, "");
		compose.setRequest_method("POST");
		compose.setData_type(1);
		compose.setIs_credential(true);
		compose.setIs_show_progress(true);
		compose.setIs_encrypted(true);
		compose.setMessageProcess(new MessageProcess() {

			@Override
			public void preProcess() {

			}

			@Override
			public void backgroundProcess(long now, long total, boolean finished) {

			}

			@Override
			public void afterProcess(BaseMessage response) {
				DetailMessage message = new DetailMessage(response);

				String codeB = null, nameB = null, valueB = null, customer = null;

				if (message.isOK()) {
					// Slots 23 to 26 and 28 each hold a ";"-separated list, and the same index
					// across them describes one saved account.
					String retVarOne = Var.toString(message.getValueFromAdditional_data(26), "");
					// The -1 limit keeps trailing empty items, so the indexes stay aligned; "A;;"
					// gives three items, not one.
					String[] status = retVarOne.split(";", -1);

					if (status.length > 0) {
						String[] code = Var.toString(message.getValueFromAdditional_data(23), "").split(";", -1);
						String[] name = Var.toString(message.getValueFromAdditional_data(24), "").split(";", -1);
						String[] value = Var.toString(message.getValueFromAdditional_data(25), "").split(";", -1);
						String[] verif = Var.toString(message.getValueFromAdditional_data(28), "").split(";", -1);

						// Takes the first index whose slot-26 entry is non-empty and whose slot-28
						// flag is "1"; that entry becomes the bank name, slot 23 the bank code,
						// slot 24 the account number and slot 25 the holder.
						for (int i = 0; i < status.length; i++) {
							if (!status[i].isEmpty() && verif[i].equals("1")) {
								codeB = code[i];
								nameB = status[i];
								valueB = name[i];
								customer = value[i];
								break;
							}
						}
					}
				}

				// All four stay null unless a matching entry was found in an OK response, so a
				// partial fill cannot happen.
				if (codeB != null && nameB != null && valueB != null && customer != null) {
					input_nomor_rekening.setText(valueB);
					input_atas_nama.setText(customer);

					WidgetHelper.setProductIdTag(input_product_code, codeB, nameB);
				} else {
					// Without a verified account, the form cannot proceed, so the user is told and
					// the flow is redirected.
					Affinity.info(WithdrawActivity.this, -1, "Transaksi dibatalkan", "Belum ada data Bank yang terverifikasi, silakan melakukan pengisian data bank di menu detail akun!", new BBCallback<Boolean>() {
						@Override
						public void do_callback(int id, Boolean object) {
							// With no pending inquiry, the type picker is reopened through a
							// Handler post, which runs after this callback returns; otherwise the
							// form is reset.
							if (!isOnHoldProcessExist()) {
								new Handler().post(new showGroupProductList());
							} else {
								resetForm(true);
							}
						}
					});
				}
			}
		});

		// The request runs asynchronously, so the form stays as it is until afterProcess runs.
		MessageSender sender = new MessageSender(this, compose);
		sender.setRequestMessage(detailMessage);
		sender.execute();
	}

	/**
	 * Lists the cached banks with their code as subtitle; its request code sends the choice to the
	 * bank branch of onOptionChoosen.
	 */
	private class showProductList implements Runnable {
		public void run() {
			// An empty cached bank list gives an empty dialog.
			Map<String, String> mapBank = MessageParser.parseBank(dataSession.retrieve("prop:temp:bank"));
			ArrayList<ProdukListEntity> list = new ArrayList<>();
			for (String code : mapBank.keySet()) {
				ProdukListEntity produkListEntity = new ProdukListEntity(code, mapBank.get(code));
				produkListEntity.setSubname(code);
				produkListEntity.setDrawable_res(R.drawable.ic_account_balance_black_24dp);

				list.add(produkListEntity);
			}

			OptionListFragment dialog = new OptionListFragment();
			dialog.setArguments(dialog.setupDefaultBundle(25646, "Pilih Bank!", list, true));
			dialog.show(getSupportFragmentManager(), "bank_option");
		}
	}

	/**
	 * Shows only the withdrawal types that onCreate enabled, with
	 * PRODUCT_GROUP_OPTION_REQUEST_CODE so onOptionChoosen applies the type's field rules.
	 */
	private class showGroupProductList implements Runnable {
		public void run() {
			OptionListFragment dialog = new OptionListFragment();
			dialog.setArguments(dialog.setupDefaultBundle(PRODUCT_GROUP_OPTION_REQUEST_CODE, "Pilih Jenis Penarikan!", new ArrayList<>(groupProdukListEntities.values()), false));
			dialog.show(getSupportFragmentManager(), "withdraw_option");
		}
	}
}
