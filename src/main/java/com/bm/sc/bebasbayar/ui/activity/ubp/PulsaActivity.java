/*
 * Looks up the pulsa, data and SMS products on offer for a typed phone number, shows them in tabs
 * and pays for the one picked. The inquiry button sends a list request, and its reply comes back
 * through onTransactionDone as a non-payment; allocateMapToList sorts the reply into category
 * lists that a PulsaListAdapter shows in the pager. Picking a product opens buyDialog, where a
 * voucher can be applied before the pay button tags the phone field with the product id and calls
 * doTransaction. The payment reply also lands in onTransactionDone, which either opens the receipt
 * screen or shows the invoice inline. Typing runs the inquiry by itself after a short pause, and
 * history or provider dialogs can fill the number or force the product code.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.DialogPlusOption;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.entity.PulsaEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.ShowcaseHelper;
import com.bm.sc.bebasbayar.helper.UBPHelper;
import com.bm.sc.bebasbayar.helper.VoucherHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;
import com.bm.sc.bebasbayar.message.api.ListPulsaGameMessage;
import com.bm.sc.bebasbayar.message.mp.ApiMpMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.PulsaGameMessage;
import com.bm.sc.bebasbayar.ui.activity.PaymentActivity;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.fragment.ubp.FragmentPulsa;
import com.bm.sc.bebasbayar.ui.widget.AspectViewPager;
import com.bm.sc.bebasbayar.ui.widget.InvoiceTextView;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PulsaActivity extends TransactionActivity implements AdapterInvoker<PulsaEntity> {

	/**
	 * Option texts that start with this are read in onItemClick as a provider choice rather than a
	 * history entry.
	 */
	private static final String GRP_PREFIX = "Provider";

	/**
	 * Intent extra keys: the phone to prefill, read by getAssignedPhone, and the product mode,
	 * read by getAssignedProductMode.
	 */
	public static final String PHONE_PREFIX = "phone:prx";
	public static final String MODE_TAG = "mode:tag";

	/**
	 * The inquiry sender now running, kept so that a new inquiry can cancel it before starting its
	 * own.
	 */
	private MessageSender ms;

	private PagerSlidingTabStrip pulsa_product_mode, pulsa_product_mode2;
	private AspectViewPager pulsa_view_pager;
	private RelativeLayout form;
	private ImageView selectedProduct;
	private View loading_pulsa;
	private SerialEditText pulsa_field_nohp;

	/**
	 * These three lists and allDataPulsa are cleared and refilled on each good inquiry; the
	 * adapter gets allDataPulsa by reference, not as a copy.
	 */
	private final ArrayList<PulsaEntity> pulsaRegProductList = new ArrayList<>();
	private final ArrayList<PulsaEntity> pulsaDataProductList = new ArrayList<>();
	private final ArrayList<PulsaEntity> pulsaSmsProductList = new ArrayList<>();
	private final ArrayList<HashMap<String, Object>> allDataPulsa = new ArrayList<>();

	/**
	 * Maps a provider name to its drawable id; a provider missing from it falls back to the main
	 * pulsa logo.
	 */
	private final HashMap<String, Integer> productIconList = UBPHelper.getProductIconList();

	private String struk, reff_id;
	/**
	 * A one-shot product code from the provider dialog; getSelectedProductCode returns it once and
	 * clears it.
	 */
	private String providerChosenFromHistory = null;
	private Timer timer;
	private DialogPlus pulsaGroupDialog;

	private String productNameSelected;

	private int productMode = R.id.menu_item_pulsa_reg;

	/**
	 * True for inquiries the user starts; the typing timer sets it false so no progress is shown
	 * and the keyboard stays up. onTransactionDone sets it back to true.
	 */
	private boolean showProgress = true;

	public PulsaActivity() {
	}

	@Override
	protected String getClassSimpleName() {
		return "pulsa";
	}

	@Override
	protected String getProductName() {
		// Null until buyDialog sets it from the chosen product.
		return productNameSelected;
	}

	@Override
	protected int getViewResource() {
		return R.layout.panel_form_no_hp2;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loading_pulsa = findViewById(R.id.loading_pulsa);
		findViewById(R.id.btn_inquiry).setOnClickListener(this);
		pulsa_field_nohp = (SerialEditText) findViewById(R.id.pulsa_field_nohp);
		selectedProduct = (ImageView) findViewById(R.id.product_select_logo);

		pulsa_product_mode = (PagerSlidingTabStrip) findViewById(R.id.pulsa_product_mode);
		pulsa_view_pager = (AspectViewPager) findViewById(R.id.pulsa_view_pager);

		findViewById(R.id.btn_print).setOnClickListener(this);

		attachUIHandler(null);

		// If the showcase helper returns false, the form setup in onShowcaseFinished runs at once.
		if (!ShowcaseHelper.transactionShowCase(this, true)) {
			onShowcaseFinished();
		}

	}

	@Override
	protected boolean isMainSubscriberId() {
		return true;
	}

	@Override
	protected boolean isNeedToDisplayShowcase() {
		return false;
	}

	@Override
	protected boolean isSearchVisible() {
		return false;
	}

	@Override
	protected boolean isEnabledVoucher() {
		return true;
	}

	@Override
	protected String getWikiNameSpace() {
		return "panduan_transaksi:ubp:pulsa";
	}

	@Override
	public Activity getInvokerActivity() {
		return this;
	}

	@Override
	protected int getMainProductLogoResId() {
		return R.drawable.ic_bb_pulsa;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_inquiry) {

			// The inquiry reads the merchant id from the session and the number from getNoHP, so a
			// leading 62 is already sent as 0.
			String merchant_id = appSession.retrieve("prop:app:merchantid");
			ListPulsaGameMessage request = new ListPulsaGameMessage(merchant_id, getNoHP());
			MessageComposer mc = new MessageComposer(2, request.getPath());
			mc.setIs_show_progress(showProgress);
			mc.setIs_credential(false);
			// preProcess hides the keyboard only when progress is shown, then switches the form to
			// loading; afterProcess passes the reply in as an inquiry (isPayment false).
			mc.setMessageProcess(new MessageProcess() {
				@Override
				public void preProcess() {
					if (showProgress) {
						hideKeyboard();
					}
					onTransactionPrepare(false);
				}

				@Override
				public void backgroundProcess(long current, long total, boolean done) {

				}

				@Override
				public void afterProcess(BaseMessage obj) {
					onTransactionDone(false, obj);
				}
			});

			// Only one sender is kept: the old one is cancelled before a new one replaces it.
			if (ms != null)
				ms.cancel();

			ms = new MessageSender(this, mc);
			ms.setRequestMessage(request);
			ms.execute();
		} else if (v.getId() == R.id.btn_print) {
			// The receipt text stored after a good payment is downloaded with each "*" turned into
			// a line break.
			Affinity.download_struk(this, reff_id, struk.replace("*", "\n"));
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected BaseMessage getTransactionMessage(boolean medPay) {
		// Checks run in this order: empty number, number under 8 characters, and, for payment
		// only, an empty product code. Each shows a message and returns null instead of a message.
		if (pulsa_field_nohp.getValue().isEmpty()) {
			Affinity.info(this, false, getString(R.string.error_required_field, "Nomor Handphone"));
			return null;
		} else if (pulsa_field_nohp.getValue().length() < 8) {
			Affinity.info(this, false, "Nomor handphone minimal 8 digit");
			return null;
		} else if (medPay && getSelectedProductCode().isEmpty()) {
			Affinity.info(this, false, getString(R.string.error_invalid_payment_info));
			return null;
		}

		String merchant_id = appSession.retrieve("prop:app:merchantid");
		// The number goes into the payment twice, as additional data at index 0 and as
		// customer_id_1; the voucher code is sent as jenis_struk only when one is set.
		if (medPay) {
			PulsaGameMessage payment = new PulsaGameMessage(merchant_id, appSession
					.retrieve("prop:app:merchantpin"), getSelectedProductCode());
			payment.setAdditional_dataValue(0, getNoHP());
			payment.setIncludesValue("customer_id_1", getNoHP());

			if (getKode_voucher() != null && !getKode_voucher().isEmpty()) {
				payment.setIncludesValue("jenis_struk", getKode_voucher());
			}

			return payment;
		}

		return new ListPulsaGameMessage(merchant_id, getNoHP());
	}

	@Override
	protected MPMessage onTransactionDone(boolean isPayment, BaseMessage result) {

		// Reset here so the next inquiry shows progress again, even if a typing pause started this
		// one.
		showProgress = true;

		findViewById(R.id.page_title).setVisibility(View.GONE);
		findViewById(R.id.transaction_import_idpel).setVisibility(View.GONE);
		findViewById(R.id.layout_product_not_found).setVisibility(View.GONE);

		loading_pulsa.setVisibility(View.GONE);

		// Payment reply. The inquiry button comes back whatever the outcome.
		if (isPayment) {
			findViewById(R.id.btn_inquiry).setVisibility(View.VISIBLE);

			PulsaGameMessage payment = new PulsaGameMessage(result);
			if (payment.isOK()) {
				// Kept for the print button, which downloads the receipt with each "*" turned into
				// a line break, and passed to the receipt screen below.
				reff_id = Var.toString(payment.getIncludes().get("reff_id"), "");
				struk = payment.getStruks();

				// A non-empty receipt map opens the receipt screen. Its total is amount plus
				// admin, e.g. "10000" and "1500" give 11500.0; missing or unreadable values count
				// as 0.
				if (payment.getStrukMap() != null && payment.getStrukMap().size() > 0) {
					Double price = Var.toDouble(payment.getValueFromIncludes("amount"), 0D);
					Double admin = Var.toDouble(payment.getValueFromIncludes("admin"), 0D);

					Bundle b = new Bundle();
					b.putAll(PaymentActivity.getPaymentBundle("Struk Pembayaran", payment.getStruks(), reff_id, price + admin, nominal_voucher));

					if (payment.getStrukMap() != null && payment.getStrukMap().size() > 0) {
						b.putSerializable("key:struk:map", payment.getStrukMap());
					}

					b.putDouble("key:balance", Var.toDouble(payment.getValueFromIncludes("balance"), 0D));
					b.putDouble("key:subtotal", price);
					b.putDouble("key:admin", admin);
					b.putString("key:product:name", productNameSelected);
					b.putString("key:transaction:label", "TOTAL BAYAR");

					Affinity.listen(this, PaymentActivity.class, 44810, b);
				} else {
					InvoiceTextView inv = (InvoiceTextView) findViewById(R.id.pulsa_invoice);
					inv.setVisibility(View.VISIBLE);
					inv.setInvoice(payment.getStruks());
					findViewById(R.id.btn_print).setVisibility(View.VISIBLE);
				}
			}

			// Runs even when the payment failed, so the product picker is always hidden after a
			// payment and the title and import button come back.
			pulsa_product_mode.setVisibility(View.GONE);
			pulsa_view_pager.setVisibility(View.GONE);
			selectedProduct.setVisibility(View.GONE);
			findViewById(R.id.product_select_logo_divider).setVisibility(View.GONE);
			findViewById(R.id.idpel_divider).setVisibility(View.GONE);
			findViewById(R.id.product_logo).setVisibility(View.GONE);

			findViewById(R.id.page_title).setVisibility(View.VISIBLE);
			findViewById(R.id.transaction_import_idpel).setVisibility(View.VISIBLE);
			return payment;
		}

		// Inquiry reply. On success the lists are rebuilt and a new adapter is attached each time;
		// otherwise the not-found layout is shown.
		ApiMpMessageWrapper inquiry = new ApiMpMessageWrapper(result);


		if (inquiry.isApiOK()) {
			allocateMapToList(inquiry.getData());

			PulsaListAdapter desiredAdapter = new PulsaListAdapter(getSupportFragmentManager());
			desiredAdapter.setAllDataPulsa(allDataPulsa);
			pulsa_view_pager.setAdapter(desiredAdapter);
			pulsa_product_mode.setViewPager(pulsa_view_pager);

			pulsa_product_mode.setVisibility(View.VISIBLE);
			pulsa_view_pager.setVisibility(View.VISIBLE);
			selectedProduct.setVisibility(View.VISIBLE);
			findViewById(R.id.product_select_logo_divider).setVisibility(View.VISIBLE);
			findViewById(R.id.idpel_divider).setVisibility(View.VISIBLE);
			findViewById(R.id.product_logo).setVisibility(View.VISIBLE);


			// Tapping the product logo acts as a tap on the import button.
			findViewById(R.id.product_logo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.transaction_import_idpel).performClick();
				}
			});

		} else {
			findViewById(R.id.layout_product_not_found).setVisibility(View.VISIBLE);
		}

		return inquiry;
	}

	@Override
	protected void onTransactionPrepare(boolean isPayment) {
		// Hides the inquiry button, invoice, print button and product picker, and shows the
		// loading view until onTransactionDone hides it.
		findViewById(R.id.btn_inquiry).setVisibility(View.GONE);

		findViewById(R.id.transaction_import_idpel).setVisibility(View.GONE);
		findViewById(R.id.pulsa_invoice).setVisibility(View.GONE);
		findViewById(R.id.btn_print).setVisibility(View.GONE);
		selectedProduct.setVisibility(View.GONE);
		findViewById(R.id.layout_product_not_found).setVisibility(View.GONE);
		findViewById(R.id.product_select_logo_divider).setVisibility(View.GONE);

		pulsa_product_mode.setVisibility(View.GONE);
		pulsa_view_pager.setVisibility(View.GONE);

		loading_pulsa.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onShowcaseFinished() {
		// A phone passed in the intent is filled in and queried at once. The text watcher is added
		// only after this setText, so the prefill does not also start the timer.
		String phone = getAssignedPhone();
		if (!phone.isEmpty()) {
			pulsa_field_nohp.setText(phone);
			findViewById(R.id.btn_inquiry).performClick();
		}

		pulsa_field_nohp.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String field = getNoHP();
				// Queries once the number is over 4 characters and the tabs are not yet shown;
				// every keystroke cancels the pending timer, so the inquiry runs 500 ms after the
				// last one. Length counts after the 62 change: "62812" becomes "0812" (4) and
				// resets the form.
				if (!field.isEmpty() && field.length() > 4 && !pulsa_product_mode.isShown()) {
					// Run the inquiry once typing has paused for 500 ms
					if (timer != null)
						timer.cancel();

					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// TimerTask runs off the main thread, so the click is posted back to
							// the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showProgress = false;
									findViewById(R.id.btn_inquiry).performClick();
								}
							});
						}
					}, 500);

				} else if (field.length() < 5) {
					resetForm(false);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		pulsa_field_nohp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// IME_NULL and IME_ACTION_NEXT always query; any other action queries only on a
				// key-down event with at least 5 characters. Returning true consumes every action.
				if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_NEXT || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && getNoHP().length() >= 5)) {
					findViewById(R.id.btn_inquiry).performClick();
				}
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancelled so that a pending typing timer cannot click after the activity is gone.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void resetForm(boolean all) {
		// Only a full reset drops the product id tag; a partial one just hides the product picker.
		if (all) {
			WidgetHelper.removeProductIdTag(pulsa_field_nohp);
		}

		selectedProduct.setVisibility(View.GONE);
		pulsa_product_mode.setVisibility(View.GONE);
		pulsa_view_pager.setVisibility(View.GONE);
	}

	@Override
	public String getSelectedProductCode() {
		// A provider choice from the dialog wins once and is cleared on read; any later call reads
		// the tag set by the pay button.
		String productCode;
		if (providerChosenFromHistory != null) {
			productCode = providerChosenFromHistory;
			providerChosenFromHistory = null;
		} else {
			productCode = WidgetHelper.getProductIdTag(pulsa_field_nohp);
		}

		return productCode;
	}

	@Override
	public void onOptionChoosen(OptionListFragment who, int callbackOwner, ProdukListEntity chosenOption) {
		String idPel = chosenOption.getCode();
		// Both callback owners fill the number, but only 39791 also runs the inquiry.
		if (callbackOwner == 39791 || callbackOwner == 57345) {
			pulsa_field_nohp.setText(idPel);
			if (callbackOwner == 39791)
				findViewById(R.id.btn_inquiry).performClick();
		}
	}

	@Override
	public View getViewForShowCase(String showcaseTag, @StringRes int viewId) {
		if (showcaseTag.equals("bb-showcase-ubp-list-id") && viewId == R.string.show_case_ubp_list_id) {
			return findViewById(R.id.transaction_import_idpel);
		}

		return super.getViewForShowCase(showcaseTag, viewId);
	}

	@Override
	public void adapterResult(BaseAdapter who, PulsaEntity chosenOption, int callbackOwner) {
		// A product picked in a pager fragment opens the buy dialog.
		buyDialog(chosenOption);
	}

	public boolean isAssignedAsData() {
		return getAssignedProductMode() == R.id.menu_item_pulsa_data;

	}

	@IdRes
	private int getAssignedProductMode() {
		// Falls back to the regular pulsa mode when there are no extras or no mode key.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			return bundle.getInt(MODE_TAG, R.id.menu_item_pulsa_reg);
		}

		return R.id.menu_item_pulsa_reg;
	}

	private String getAssignedPhone() {

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			return bundle.getString(PHONE_PREFIX, "");
		}

		return "";
	}

	private String getNoHP() {
		// Only a leading 62 is replaced, e.g. "6281234" becomes "081234"; other numbers pass
		// through as typed.
		String noHP = pulsa_field_nohp.getValue();
		if (noHP.startsWith("62"))
			noHP = "0" + noHP.substring(2);

		return noHP;
	}

	private void buyDialog(final PulsaEntity data) {
		// Kept for getProductName and for the receipt bundle after payment.
		productNameSelected = data.getNamaproduk();
		// An unreadable price counts as 0. Price and total start the same; cashback is shown but
		// not subtracted.
		final Double price = Var.toDouble(data.getHargajual(), 0D);
		final Double cashback = Var.toDouble(data.getCashback(), 0D);

		View view = View.inflate(this, R.layout.dialog_pulsa, null);

		((TextView) view.findViewById(R.id.pulsa_tujuan)).setText(getNoHP());
		((TextView) view.findViewById(R.id.pulsa_product)).setText(data.getNamaproduk());
		((TextView) view.findViewById(R.id.pulsa_price)).setText(Locales.money(price));
		((TextView) view.findViewById(R.id.pulsa_total)).setText(Locales.money(price));
		((TextView) view.findViewById(R.id.pulsa_cashback)).setText(Locales.money(data.getCashback()));
		((ImageView) view.findViewById(R.id.pulsa_logo)).setImageDrawable(ContextCompat.getDrawable(this, data.getResid()));

		final DialogPlus dialog_buy = DialogPlus.newDialog(this)
				.setContentHolder(new ViewHolder(view))
				.setGravity(Gravity.BOTTOM)
				.create();

		// The dialog is shown after 500 ms, but its listeners are wired at once on the holder
		// view, which exists before show.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog_buy.show();
			}
		}, 500);


		final View content = dialog_buy.getHolderView();

		content.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_buy.dismiss();

				// The tag is set before doTransaction so that getSelectedProductCode can read the
				// product id from the field.
				WidgetHelper.setProductIdTag(pulsa_field_nohp, data.getIdproduk(), pulsa_field_nohp.getText().toString());

				doTransaction(true, null);
			}

		});

		content.findViewById(R.id.btn_voucher).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String voucher_code = ((EditText) content.findViewById(R.id.pulsa_field_voucher)).getText().toString();

				if (voucher_code.trim().isEmpty()) {
					Affinity.info(PulsaActivity.this, false, "Mohon isikan kode voucher terlebih dahulu");

				} else {

					// The voucher is checked against the product id and the price as an int.
					VoucherHelper.checkVoucher(PulsaActivity.this, voucher_code, data.getIdproduk(), Var.toInt(data.getHargajual(), 0), new VoucherHelper.VoucherCallback() {
						@Override
						public void onVoucherSucces(BaseMessage result) {
							// Total is the price minus the voucher, floored at 0, e.g. 10000 with
							// a 15000 voucher gives 0. nominal_voucher is also what the receipt
							// bundle gets.
							nominal_voucher = Var.toDouble(((HashMap) result.getItem("data")).get("nominal_voucher"), 0D);
							Double total = price - nominal_voucher;
							if (total < 0) total = 0D;

							Affinity.info(PulsaActivity.this, true, "Voucher berhasil ditambahkan");
							setKode_voucher(voucher_code);

							((TextView) content.findViewById(R.id.pulsa_voucher)).setText(Locales.money(nominal_voucher));
							((TextView) content.findViewById(R.id.pulsa_total)).setText(Locales.money(total));

							content.findViewById(R.id.voucher_layout).setVisibility(View.VISIBLE);
							content.findViewById(R.id.layout_form_voucher).setVisibility(View.GONE);
							content.findViewById(R.id.voucher_delete).setVisibility(View.VISIBLE);
						}

						@Override
						public void onVoucherFailed() {

						}

						@Override
						public void onVoucherCancel() {

						}
					});

				}
			}
		});

		content.findViewById(R.id.voucher_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Affinity.confirm(PulsaActivity.this, "Konfirmasi Hapus Voucher", "Anda yakin akan menghapus voucher?", new BBCallback<Boolean>() {
					@Override
					public void do_callback(int requestCode, Boolean obj) {
						// Confirmed removal shows the voucher form again, resets the total to the
						// list price and clears the stored code and amount.
						if (obj) {
							content.findViewById(R.id.layout_form_voucher).setVisibility(View.VISIBLE);
							content.findViewById(R.id.voucher_delete).setVisibility(View.GONE);
							content.findViewById(R.id.voucher_layout).setVisibility(View.GONE);

							((TextView) content.findViewById(R.id.pulsa_total)).setText(Locales.money(price));
							kode_voucher = "";
							nominal_voucher = 0D;
						}
					}
				});
			}
		});
	}

	@Override
	public void onItemClick(DialogPlus dialog, Object item, View view, int position) {

		// A provider option sets the one-shot product code, hands on as position 0 and closes the
		// provider dialog. Position 0 of any other option opens the provider list; other positions
		// go to the parent class.
		if (item instanceof DialogPlusOption) {
			DialogPlusOption opt = (DialogPlusOption) item;
			if (opt.getText().startsWith(GRP_PREFIX)) {
				providerChosenFromHistory = Var.toString(opt.getObject(), "");
				super.onItemClick(dialog, item, view, 0);

				if (pulsaGroupDialog != null && pulsaGroupDialog.isShowing()) {
					pulsaGroupDialog.dismiss();
				}
			} else
				if (position == 0) {
					if (transactionIdPelDialog != null && transactionIdPelDialog.isShowing()) {
						transactionIdPelDialog.dismiss();
					}

					// Builds one option per provider from the stored product data, carrying the
					// provider's first product key. Order follows the HashMap key set, so it is
					// not fixed.
					final HashMap<String, HashMap<String, HashMap<String, String>>> products = MessageParser.PulsaGame.parseProduk(dataSession.retrieve("prop:temp:pulsa:new"));
					final ArrayList<DialogPlusOption> providers = new ArrayList<>();
					for (String prod : products.keySet()) {
						ArrayList<String> keys = new ArrayList<>(products.get(prod).keySet());

						DialogPlusOption p = new DialogPlusOption(
								GRP_PREFIX + " " + prod,
								Var.toInt(productIconList.get(prod), getMainProductLogoResId()));

						p.setObject(keys.get(0));

						providers.add(p);
					}

					// Delayed 500 ms, after the id dialog above is dismissed.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							pulsaGroupDialog = Affinity.option(PulsaActivity.this, R.string.pulsa_choose_provider, providers, PulsaActivity.this);
						}
					}, 500);

				} else {
					super.onItemClick(dialog, item, view, position);
				}
		} else {
			super.onItemClick(dialog, item, view, position);
		}
	}

	/**
	 * Each raw entry gives a provider name and its product maps; every product gets that
	 * provider's icon.
	 */
	private void allocateMapToList(ArrayList<HashMap<String, Object>> data) {

		pulsaRegProductList.clear();
		pulsaDataProductList.clear();
		pulsaSmsProductList.clear();
		allDataPulsa.clear();

		for (HashMap<String, Object> raw : data) {
			String provider = raw.get("provider").toString();

			for (HashMap<String, Object> product : (ArrayList<HashMap<String, Object>>) raw.get("products")) {
				String nama = (String) product.get("namaproduk");
				String nama_actual = nama.toUpperCase();
				PulsaEntity entity = new PulsaEntity(
						(String) product.get("idproduk"),
						nama,
						(String) product.get("hargajual"),
						(String) product.get("denom"));
				if (product.get("cashback") != null) {
					entity.setCashback((String) product.get("cashback"));
				}

				entity.setResid(Var.toInt(productIconList.get(provider), getMainProductLogoResId()));
				// Called for every product, so the logo ends on the provider of the last product
				// read.
				selectedProduct.setImageResource(entity.getResid());

				// The keyword tests run on the upper-cased name, and Data is checked before SMS. A
				// name containing both, e.g. "DATA + SMS", therefore lands in Data.
				if (nama_actual.contains("DATA") || nama_actual.contains("GPRS") || nama_actual.contains("YOUTUBE") || nama_actual.contains("INTERNET") || nama_actual.contains("HOTROD") || nama_actual.contains("M2")) {
					pulsaDataProductList.add(entity);
				} else if (nama_actual.contains("SMS")) {
					pulsaSmsProductList.add(entity);
				} else {
					pulsaRegProductList.add(entity);
				}
			}

		}

		// Tabs are added in the order Pulsa, Data, SMS, skipping empty ones, so a tab's index
		// depends on which exist; with no SMS products there are two tabs.
		if (pulsaRegProductList.size() > 0) {
			HashMap<String, Object> temp = new HashMap<>();
			temp.put("title", "Pulsa");
			temp.put("resId", R.drawable.ic_bb_pulsa);
			temp.put("data", pulsaRegProductList);

			allDataPulsa.add(temp);
		}

		if (pulsaDataProductList.size() > 0) {
			HashMap<String, Object> temp = new HashMap<>();
			temp.put("title", "Data");
			temp.put("resId", R.drawable.ic_paket_data);
			temp.put("data", pulsaDataProductList);

			allDataPulsa.add(temp);
		}

		if (pulsaSmsProductList.size() > 0) {
			HashMap<String, Object> temp = new HashMap<>();
			temp.put("title", "SMS");
			temp.put("resId", R.drawable.ic_textsms_black_24dp);
			temp.put("data", pulsaSmsProductList);

			allDataPulsa.add(temp);
		}
	}


	/**
	 * Pager adapter over allDataPulsa: each page is a FragmentPulsa for one category's list, and
	 * each tab shows that category's title and icon, tinted primary when selected and dark
	 * background otherwise.
	 */
	private class PulsaListAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

		ArrayList<HashMap<String, Object>> allDataPulsa = new ArrayList<>();
		int iconSize, halfPadding, colorSelected, colorUnselected;

		PulsaListAdapter(FragmentManager fm) {
			super(fm);

			iconSize = (int) (getResources().getDimension(R.dimen.bb_icon_large) / getResources().getDisplayMetrics().density);
			halfPadding = (int) (getResources().getDimension(R.dimen.bb_half_padding) / getResources().getDisplayMetrics().density);

			colorSelected = ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
			colorUnselected = ResourcesCompat.getColor(getResources(), R.color.colorBackgroundDark, null);
		}

		void setAllDataPulsa(ArrayList<HashMap<String, Object>> allDataPulsa) {
			this.allDataPulsa = allDataPulsa;
		}

		@Override
		public int getCount() {
			return allDataPulsa.size();
		}

		@Override
		public Fragment getItem(int position) {
			// The "data" entry is always one of the three PulsaEntity lists put in by
			// allocateMapToList.
			return FragmentPulsa.getInstance((ArrayList<PulsaEntity>) allDataPulsa.get(position).get("data"));
		}

		@Override
		public View getCustomTabView(ViewGroup root, int position) {
			View view = LayoutInflater.from(root.getContext()).inflate(R.layout.component_custom_tab, root, false);

			((TextView) view.findViewById(R.id.tabs_title)).setText(Var.toString(allDataPulsa.get(position).get("title"), ""));
			((ImageView) view.findViewById(R.id.tabs_logo)).setImageResource(Var.toInt(allDataPulsa.get(position).get("resId"), 0));
			view.setPadding(0, halfPadding, 0, halfPadding);

			return view;
		}

		@Override
		public void tabSelected(View view) {
			((TextView) view.findViewById(R.id.tabs_title)).setTextColor(colorSelected);
			((ImageView) view.findViewById(R.id.tabs_logo)).setColorFilter(colorSelected, PorterDuff.Mode.SRC_IN);
		}

		@Override
		public void tabUnselected(View view) {
			((TextView) view.findViewById(R.id.tabs_title)).setTextColor(colorUnselected);
			((ImageView) view.findViewById(R.id.tabs_logo)).setColorFilter(colorUnselected, PorterDuff.Mode.SRC_IN);
		}
	}

}
