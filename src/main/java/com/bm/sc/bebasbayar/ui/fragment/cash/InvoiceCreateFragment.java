/*
 * Builds an invoice form. The merchant adds line items, either from a history of earlier items or
 * by typing them into a small dialog. The buyer can be picked from a server list of IDs, from a
 * phone contact, or from a QR scan. Items are stored as maps in the inner adapter, and total_bayar
 * holds the running sum of qty × price: addItem raises it, adapterResult lowers it, and the
 * nominal field shows it and stays locked while any item exists. Item history is read from the
 * session key "invoice_items" in onCreate and written back in onDestroy. Preview passes an
 * InvoiceEntity built from the form to InvoiceViewFragment.
 */
package com.bm.sc.bebasbayar.ui.fragment.cash;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.DialogPlusOption;
import com.bm.sc.bebasbayar.adapter.entity.InvoiceEntity;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.MerchantListMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.ScanQRSSNActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.bm.sc.util.format.Mapper;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class InvoiceCreateFragment extends Fragment implements View.OnClickListener, OnItemClickListener, OptionListFragment.OnOptionChoosenListener, AdapterInvoker<Map<String, Object>> {
	/**
	 * Each row is a map with "name", "price" and "qty" keys. The adapter is created in onCreate so
	 * that it exists before onCreateView attaches it to the list.
	 */
	private InvoiceItemAdapter adapter;
	private RecyclerView rv_items;
	/**
	 * onItemClick compares the clicked dialog with this field to tell the add-item menu apart from
	 * the buyer-import menu.
	 */
	private DialogPlus options;
	private AppSession appSession;
	private EditText buyer;
	private EditText title;
	private EditText desc;
	private EditText nominal;
	private TextView invoice_note;
	/**
	 * Any dialog that is not options, including this one, is handled as the buyer-import menu with
	 * positions 0 to 2.
	 */
	private DialogPlus transactionIdPelDialog;

	/**
	 * These request codes let onOptionChoosen, onActivityResult and onRequestPermissionsResult
	 * tell apart which chooser or request produced a result.
	 */
	private final int RC_SELECT_ITEM = 47832;
	private static final int PICK_CONTACT_REQUEST_CODE = 57345;
	private static final int REQUEST_READ_CONTACTS_PERMISSIONS = 11674;
	private static final int SUBSCRIBER_ID_REQUEST_CODE = 39791;
	/**
	 * Holds the item history shown by the "History Item" option. Every entry's code is "1", so no
	 * quantity is kept in the history.
	 */
	private ArrayList<ProdukListEntity> saved_items;
	/**
	 * Zero means no items have been added, and generateInvoice then falls back to the typed
	 * nominal.
	 */
	private double total_bayar = 0;

	public InvoiceCreateFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appSession = new AppSession(getActivity());
		adapter = new InvoiceItemAdapter(this);
		saved_items = new ArrayList<>();
		// Each list element should be a JSON object string, and empty elements are skipped. Any
		// parse error is swallowed, so history read before the failure is kept and the rest is
		// lost.
		try {
			ArrayList<Object> items_arr = Mapper.jsonToList(appSession.retrieve("invoice_items"));
			for (int a = 0; a < items_arr.size(); a++) {
				String item_str = Var.toString(items_arr.get(a), "");
				if (!item_str.isEmpty()) {
					Map<String, Object> item = Mapper.jsonToMap(item_str);
					// Code "1" stands in the quantity slot that addItem reads.
					ProdukListEntity entity = new ProdukListEntity("1", Var.toString(item.get("name"), ""));
					entity.setPrice(Var.toDouble(item.get("price"), 0));
					saved_items.add(entity);
				}
			}
		} catch (Exception e) {
		}
	}

    @Override
    public void onDestroy() {
	// Writes code, name and price for each history item. onCreate reads back only name and price
	// and sets the code to "1" again.
	final	ArrayList<Map<String, Object>> items_map = new ArrayList<>();
		for(ProdukListEntity entity : saved_items){
			Map<String, Object> item = new HashMap<>();
			item.put("code", entity.getCode());
			item.put("name", entity.getName());
			item.put("price", entity.getPrice());
			items_map.add(item);
		}

        appSession.store("invoice_items", Mapper.collectionToJSON(items_map).toString());
        super.onDestroy();
    }

    @Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_invoice_create, container, false);

		v.findViewById(R.id.btn_add_item).setOnClickListener(this);
		v.findViewById(R.id.btn_preview).setOnClickListener(this);
		v.findViewById(R.id.btn_inquiry).setOnClickListener(this);
		v.findViewById(R.id.transaction_import_idpel).setOnClickListener(this);

		rv_items = v.findViewById(R.id.invoice_items);
		rv_items.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		rv_items.setAdapter(adapter);
		rv_items.setNestedScrollingEnabled(false);

		invoice_note = v.findViewById(R.id.invoice_note);
		title = v.findViewById(R.id.input_title);
		desc = v.findViewById(R.id.input_desc);
		nominal = v.findViewById(R.id.input_nominal);
		buyer = v.findViewById(R.id.input_buyer);

		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_add_item) {

			ArrayList<DialogPlusOption> list = new ArrayList<>();

			DialogPlusOption option_history = new DialogPlusOption("History Item", R.drawable.ic_fi_payment_method);
			option_history.setSubtext("Cari item yang sudah pernah dimasukkan");
			list.add(option_history);

			DialogPlusOption option_manual = new DialogPlusOption("Masukkan Item", R.drawable.ic_fi_contacts);
			option_manual.setSubtext("Tambahkan item baru");
			list.add(option_manual);
			

			// The order of this list fixes the positions that onItemClick checks: 0 opens the
			// history chooser and 1 opens the manual item form.
			options = Affinity.option(getActivity(), R.string.invoice_add_item_title, list, this);
		} else if (v.getId() == R.id.transaction_import_idpel) {
			
			// Positions follow the order of this list: 0 fetches the server ID list, 1 picks a
			// contact, and 2 starts the QR scanner.
			ArrayList<DialogPlusOption> list = new ArrayList<>();
			DialogPlusOption history_option = new DialogPlusOption(getString(R.string.transaction_option_history), R.drawable.ic_fi_payment_method);
			history_option.setSubtext(getString(R.string.transaction_option_history_desc));
			
			list.add(history_option);

			DialogPlusOption item_option = new DialogPlusOption(getString(R.string.transaction_option_contact), R.drawable.ic_fi_contacts);
			item_option.setSubtext(getString(R.string.transaction_option_contact_desc));
			list.add(item_option);

			DialogPlusOption scan_qr_option = new DialogPlusOption("Scan QR Code", R.drawable.ic_bb_pay_by_qrcode);
			scan_qr_option.setSubtext("Pindai QR Code untuk memasukkan data");
			list.add(scan_qr_option);

			transactionIdPelDialog = Affinity.option(getActivity(), R.string.transaction_option_title, list, this);
		} else if (v.getId() == R.id.btn_preview){
			InvoiceViewFragment preview = new InvoiceViewFragment();
			// The preview gets a snapshot of the form taken at the moment of the click.
			preview.setArguments(preview.setupDefaultBundle(generateInvoice()));
			preview.show(getChildFragmentManager(), "invoice_preview");
		}else if (v.getId() == R.id.btn_inquiry) {

		}
	}

	private InvoiceEntity generateInvoice(){
		// If items were added, total_bayar is used, because the nominal text then holds formatted
		// money. Otherwise the typed nominal is parsed, with 0 as the fallback; for example, no
		// items and "25000" gives 25000.
		InvoiceEntity invoice = new InvoiceEntity(title.getText().toString(), desc.getText().toString(), total_bayar > 0 ? total_bayar : Var.toDouble(nominal.getText().toString(), 0), (ArrayList<Map<String, Object>>) adapter.getCollection());
		invoice.setOwner(appSession.retrieve("prop:app:merchantid"));
		invoice.setBuyer(buyer.getText().toString());
		return  invoice;
	}

	@Override
	public void onItemClick(DialogPlus dialog, Object item, View view, final int position) {
		if (dialog != null) {
			dialog.dismiss();
		}

		// A null dialog also falls through to the buyer-import branch, so position alone then
		// decides the action.
		if (dialog == options) {
			if (position == 0) {
				OptionListFragment option_fragment = new OptionListFragment();
				option_fragment.setArguments(option_fragment.setupDefaultBundle(RC_SELECT_ITEM, "Pilih Item!", saved_items));
				option_fragment.show(getChildFragmentManager(), "pln_option");
			} else if (position == 1) {
				formAddItem();
			}
		} else if (position == 0) {
			// The reply's entries become choices keyed by "id" and labelled by "nama", and entries
			// with an empty id are dropped. The chosen entry comes back to onOptionChoosen under
			// SUBSCRIBER_ID_REQUEST_CODE.
			MerchantListMessage msg = new MerchantListMessage.Builder(appSession.retrieve("prop:app:merchantid"))
					.setIdProduk("SCTI")
					.setBillinfoIndex("1")
					.build();

			MessageComposer composer = new MessageComposer(2, msg.getPath());
			composer.setRequest_method("GET");
			composer.setData_type(2);
			composer.setIs_credential(true);
			composer.setMessageProcess(new MessageProcess() {
				@Override
				public void afterProcess(BaseMessage result) {
					final MerchantListMessage msg = new MerchantListMessage(result);
					// A failed reply shows the server's message, and no chooser opens.
					if (msg.isOK()) {

						ArrayList<HashMap<String, Object>> data = msg.getData();
						ArrayList<ProdukListEntity> choice = new ArrayList<>();
						for (HashMap<String, Object> m : data) {

							String id = Var.toString(m.get("id"), "");
							if (!id.isEmpty()) {
								String name = Var.toString(m.get("nama"), "");
								ProdukListEntity citem = new ProdukListEntity(id, name);
								citem.setDrawable_res(R.drawable.ic_bb_cash_transfer_24dp);
								choice.add(citem);
							}
						}

						OptionListFragment option_fragment = new OptionListFragment();
						option_fragment.setArguments(option_fragment.setupDefaultBundle(SUBSCRIBER_ID_REQUEST_CODE, "Pilih ID/Nomor Pelanggan!", choice));
						option_fragment.show(getChildFragmentManager(), "list_ids_option");

					} else {
						Affinity.info(getActivity(), false, msg.getMessageDescription());
					}

				}

				@Override
				public void backgroundProcess(long total, long progress, boolean is_upload_progress) {
				}

				@Override
				public void preProcess() {
				}
			});

			MessageSender sender = new MessageSender(getActivity(), composer);
			sender.setRequestMessage(msg);
			sender.execute();
		} else if (position == 1) {
			// Runtime permissions start at API 23. Earlier versions grant READ_CONTACTS at install
			// time, so the contact picker opens at once.
			if(Build.VERSION.SDK_INT >= 23) {
				if (Affinity.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS)) {
					pickContact();
				} else {
					// The user confirms an explanation before the system prompt appears. The
					// system's answer arrives in onRequestPermissionsResult under
					// REQUEST_READ_CONTACTS_PERMISSIONS.
					Affinity.confirm(getActivity(), getString(R.string.title_confirm), getString(R.string.transaction_contact_permission), new BBCallback<Boolean>() {
						@Override
						public void do_callback(int rq, Boolean success) {
							if (success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS_PERMISSIONS);
							} else {
								Affinity.info(getActivity(), false, getString(R.string.transaction_contact_permission_denied));
							}
						}
					});
				}
			} else {
				pickContact();
			}
		} else if(position == 2){
			// Request code 212 is the one onActivityResult checks for the scanner result.
			Affinity.listen(getActivity(), ScanQRSSNActivity.class, 212);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 212){
			if (data == null) {
				//Handle data being null
				return;
			}
			String scan_result = data.getStringExtra("SCAN_RESULT");
			// An empty scan shows an invalid-QR message; otherwise the raw scanned text becomes
			// the buyer.
			if (scan_result.isEmpty()) {
				Affinity.info(getActivity(), false, getString(R.string.paybyqr_ssn_qr_invalid));
			} else {
				buyer.setText(scan_result);
			}
		} else if (requestCode == PICK_CONTACT_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				// Only the phone number column of the chosen contact row is queried, so the number
				// is read from column index 0.
				Cursor cursor = getActivity().getContentResolver().query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Sanitised as TransactionActivity does, e.g. "+62 812-345" becomes "0812345".
						String phone = cursor.getString(0).replaceAll("\\D", "");
						if (phone.startsWith("62")) phone = "0" + phone.substring(2);
						// The number is routed through onOptionChoosen, so a contact sets the
						// buyer the same way an ID from the server list does.
						onOptionChoosen(null, PICK_CONTACT_REQUEST_CODE, new ProdukListEntity(phone, phone));
					}
					cursor.close();
				}
			}
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_READ_CONTACTS_PERMISSIONS) {
			// An empty grantResults array is treated as a denial, the same as an explicit refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickContact();
			} else {
				Affinity.info(getActivity(), false, getString(R.string.transaction_contact_permission_denied));
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void pickContact() {
		Intent intentChooser = new Intent(Intent.ACTION_PICK);
		intentChooser.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(intentChooser, PICK_CONTACT_REQUEST_CODE);
	}

	@Override
	public void onOptionChoosen(OptionListFragment optionFragment, int rq, ProdukListEntity choosen) {
		if (rq == RC_SELECT_ITEM) {
			// A history item is rebuilt with quantity "1" and its stored price, then added in the
			// same way as a typed item.
			ProdukListEntity item = new ProdukListEntity("1", choosen.getName());
			item.setPrice(choosen.getPrice());
			addItem(item);
		} else if(rq == SUBSCRIBER_ID_REQUEST_CODE || rq == PICK_CONTACT_REQUEST_CODE){
			
			// For server IDs and contacts, the entity code holds the ID or phone number that fills
			// the buyer field.
			buyer.setText(choosen.getCode());
			
		}
	}

	private void formAddItem() {
		// Retries every 100 ms while the option dialog is still showing, so the item form opens
		// only after that dialog has gone.
		if (options.isShowing()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					formAddItem();
				}
			}, 100);
		} else {
			final DialogPlus dialog = DialogPlus.newDialog(getActivity())
					.setGravity(Gravity.CENTER)
					.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogPlus dialog) {
							hideKeyboard();
						}
					})
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogPlus dialog) {
							dialog.dismiss();
						}
					})
					.setContentHolder(new com.orhanobut.dialogplus.ViewHolder(View.inflate(getActivity(), R.layout.layout_invoice_item_form, null)))
					.create();

			// The holder view already exists before show, so the listeners below are wired up
			// during the 500 ms delay.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					dialog.show();
				}
			}, 500);


			View v = dialog.getHolderView();
			final TextView name = v.findViewById(R.id.invoice_item_name);
			final TextView qty = v.findViewById(R.id.invoice_item_qty);
			final TextView price = v.findViewById(R.id.invoice_item_price);

			v.findViewById(R.id.btn_add_item).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					// The quantity text goes into the entity code, and a price that does not parse
					// becomes 0.
					ProdukListEntity i = new ProdukListEntity(qty.getText().toString(), name.getText().toString());
					i.setPrice(Var.toDouble(price.getText().toString(), 0));
					addItem(i);
				}
			});

		}

	}

	private void addItem(final ProdukListEntity i) {
		if (!rv_items.isShown()) {
			rv_items.setVisibility(View.VISIBLE);
		}

		invoice_note.setVisibility(View.VISIBLE);
		Map<String, Object> item = new HashMap<>();
		item.put("name", i.getName());
		item.put("price", i.getPrice());
		// The quantity is copied from the code before the code is reset to "1" below.
		item.put("qty", i.getCode());
		adapter.appendData(item, true);

		// A quantity that does not parse counts as 1. For example, qty "3" at price 5000 adds
		// 15000 to the total.
		total_bayar += (Var.toInt(i.getCode(), 1) * i.getPrice());
		nominal.setText(Locales.money(total_bayar));
		// The field is locked so that a typed amount cannot disagree with the item total.
		// adapterResult unlocks it when the last item is removed.
		nominal.setEnabled(false);

		// The code is reset only after the total has been taken, so the history entry carries no
		// quantity. contains uses the entity's equals to skip duplicates.
		i.setCode("1");
		if (!saved_items.contains(i)) {
			saved_items.add(i);
		}
	}

	/**
	 * Called when the item form is dismissed, so the keyboard opened for its fields closes with
	 * it.
	 */
	void hideKeyboard() {
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void adapterResult(BaseAdapter instance, Map<String, Object> entity, int index) {
		// Removes the row and reverses the amount added in addItem using the same price × qty,
		// with qty defaulting to 1.
		instance.getCollection().remove(entity);
		instance.notifyDataSetChanged();
		total_bayar -= (Var.toDouble(entity.get("price"), 0) * Var.toInt(entity.get("qty"), 1));
		// When the last item is removed, the form goes back to manual entry: the list and note are
		// hidden and the nominal is cleared and editable.
		if (instance.getOrganicItemCount() < 1) {
			invoice_note.setVisibility(View.GONE);
			rv_items.setVisibility(View.GONE);
			nominal.setText("");
			nominal.setEnabled(true);
		} else {
			nominal.setText(Locales.money(total_bayar));
		}
	}

	@Override
	public Activity getInvokerActivity() {
		return null;
	}

	/**
	 * Renders each item map as a name, a "qty x price" line and a total. Its delete button reports
	 * back to the fragment through adapterResult.
	 */
	private class InvoiceItemAdapter extends BaseAdapter<Map<String, Object>, ViewHolder> {

		InvoiceItemAdapter(AdapterInvoker<Map<String, Object>> invoker) {
			super(invoker);
		}

		@Override
		protected void bindLayoutInflated(final ViewHolder holder, final int position) {
			final Map<String, Object> data = getItem(position);
			// A missing qty shows as 1 and a missing price as 1. For example, qty 2 and price 5000
			// give a displayed total of 10000.
			int qty = Var.toInt(data.get("qty"), 1);
			double item_price =  Var.toDouble(data.get("price"), 1);
			double total = qty * item_price;
			String price = Locales.money(item_price, "");

			holder.name.setText(Var.toString(data.get("name"), ""));
			holder.qty.setText(qty + "x" + price);
			holder.total.setText(Locales.money(total, ""));

			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// adapterResult removes the row by its map, not by the position captured at
					// bind time.
					adapterResult(InvoiceItemAdapter.this, data, position);
				}
			});

		}

		@Override
		protected ViewHolder getViewHolder(View v, int i) {
			return new ViewHolder(v);
		}

		@Override
		protected int getLayoutInflated() {
			return R.layout.component_invoice_item;
		}

		@Override
		protected boolean isInvokerAccepted(AdapterInvoker<Map<String, Object>> invoker) {
			return true;
		}
	}

	/**
	 * Holds the name, quantity line, total and delete views of one component_invoice_item row.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView name, qty, total;
		ImageView delete;

		public ViewHolder(View v) {
			super(v);
			name = v.findViewById(R.id.invoice_item_name);
			qty = v.findViewById(R.id.invoice_item_qty);
			total = v.findViewById(R.id.invoice_item_total);
			delete = v.findViewById(R.id.invoice_item_delete);
		}
	}
}
