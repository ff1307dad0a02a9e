/*
 * Builds the deposit screen. It shows the stored balance, lists the deposit methods as expandable
 * groups of bank rows in a FlexibleAdapter, and loads the merchant's active deposit tickets in the
 * background. Tapping a virtual-account row opens a ticket dialog straight away. Tapping any other
 * bank row opens a deposit form, first prompting for a PIN when none is stored. When the form
 * closes, onDialogClosing stores its result in baseMessage and onDialogClosed turns it into a
 * ticket dialog or an error message, so this flow relies on the closing call running before the
 * closed call.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.DepositMessage;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.account.VoucherActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.cash.DepositFormFragment;
import com.bm.sc.bebasbayar.ui.fragment.cash.ListDepositFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.AlfamartDepositFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.TiketDepositFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.ExpandableViewHolder;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Taps on list rows reach onItemClick through the adapter listener. Taps on plain views reach
 * onClick, and any id not handled there goes to the base class.
 */
public class DepositActivity extends BaseActivity
		implements AdapterInvoker, BaseDialogFragment.OnDialogClosingListener, FlexibleAdapter.OnItemClickListener {
	/**
	 * Holds the active tickets. preProcess empties it, afterProcess replaces it with the response
	 * data, and onClick passes it to the ticket list dialog.
	 */
	private ArrayList<HashMap<String, Object>> listDeposit = new ArrayList<>();
	/**
	 * Hands the deposit form's result from onDialogClosing to onDialogClosed. It is set back to
	 * null once read, so a later close without a result does nothing.
	 */
	private BaseMessage baseMessage;
	private View ticket_info_container;
	private TextView label_ticket;
	private FlexibleAdapter adapter;
	/**
	 * Icon of the bank whose form was opened last. It is reused for the ticket dialog shown after
	 * that form closes.
	 */
	private int resSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shows the balance from the session, formatted as money. onResume writes it again.
		TextView t = (TextView) findViewById(R.id.balance);
		t.setText(Locales.money(appSession.retrieve("prop:app:balance")));

		ticket_info_container = findViewById(R.id.ticket_info_container);
		// A click opens the list of active tickets in onClick. afterProcess decides whether the
		// container is visible.
		ticket_info_container.setOnClickListener(this);
		label_ticket = (TextView) findViewById(R.id.label_ticket);

		// Starts with no items. Passing this registers the activity as the item-click listener, so
		// taps on rows reach onItemClick.
		adapter = new FlexibleAdapter(null, this);

		// First group: virtual-account rows, if any are stored, followed by the Mandiri 24-hour
		// row.
		DepositOptionsEntity entity = new DepositOptionsEntity(R.drawable.ic_deposit_transfer24jam, "Transfer 24 Jam");

		// Virtual accounts are stored as "codes|names", each part separated by ';'
		String v_acc = dataSession.retrieve("prop:temp:bank:va");
		if (!v_acc.isEmpty()) {
			String[] bank_codes, bank_names, acc_temp;

			// Codes come from the first part and names from the second. For example,
			// "bri:8801;bni:9902|Toko A;Toko B" gives codes ["bri:8801","bni:9902"] and names
			// ["Toko A","Toko B"].
			acc_temp = v_acc.split("\\|");
			bank_codes = Var.arrayFilter(Var.getIgnoreBound(acc_temp, 0, "").split(";"));
			bank_names = Var.arrayFilter(Var.getIgnoreBound(acc_temp, 1, "").split(";"));

			BankEntity bankEntity24H;
			// Only pairs that have both a code and a name become rows. With 3 codes and 2 names, l
			// is 2 and the third code is dropped.
			int l = Math.min(bank_codes.length, bank_names.length);

			if(l > 0) {
				// Both arrays are cut to l so that the same index i is valid in bank_names inside
				// the loop.
				String[] filtered_codes = bank_codes, filtered_names = bank_names;
				bank_codes = new String[l];
				bank_names = new String[l];
				System.arraycopy(filtered_codes, 0, bank_codes, 0, l);
				System.arraycopy(filtered_names, 0, bank_names, 0, l);

				for (int i = 0; i < bank_codes.length; i++) {
					// Each code has the form "bank:number". Part 0 picks the label and icon, and
					// part 1 is the VA number, or "-" when it is missing.
					acc_temp = bank_codes[i].split(":");

					String c = Var.getIgnoreBound(acc_temp, 0, "");
					int r = R.drawable.ic_bb_deposit;

					// The match is a case-insensitive substring test, and "bri" is checked first.
					// Codes that match neither keep their raw text and the generic deposit icon.
					if (c.toLowerCase().contains("bri")) {
						c = "Bank BRI VA";
						r = R.drawable.bb_bank_bri;
					} else if (c.toLowerCase().contains("bni")) {
						c = "Bank BNI VA";
						r = R.drawable.bb_bank_bni;
					}

					// Example: "bri:8801" with the name "Toko A" gives depName "8801" and the
					// label "Bank BRI VA - Toko A".
					bankEntity24H = new BankEntity(r, Var.getIgnoreBound(acc_temp, 1, "-"), c + " - " + bank_names[i]);
					// Sends taps on this row to the ticket dialog in onItemClick instead of the
					// deposit form.
					bankEntity24H.isVa = true;

					entity.subItem.add(bankEntity24H);
				}
			}
		}

		// Added whether or not any virtual accounts exist, so this group is never empty.
		BankEntity mandiri24H = new BankEntity(R.drawable.bb_bank_mandiri_24, "MANDIRIPC", "Bank Mandiri (24 Jam)");
		entity.subItem.add(mandiri24H);

		adapter.addItem(entity);

		// In this group, depName holds a short bank code. openDepositForm passes it to the form as
		// "bank".
		entity = new DepositOptionsEntity(R.drawable.ic_deposit_bank, "Transfer Bank");
		BankEntity bca =new BankEntity(R.drawable.bb_bank_bca, "BCA", "Bank BCA");
		entity.subItem.add(bca);
		BankEntity bni = new BankEntity(R.drawable.bb_bank_bni, "BNI", "Bank BNI");
		entity.subItem.add(bni);
		BankEntity bri = new BankEntity(R.drawable.bb_bank_bri, "BRI", "Bank BRI");
		entity.subItem.add(bri);
		BankEntity mandiri = new BankEntity(R.drawable.bb_bank_mandiri, "MANDIRI", "Bank Mandiri");
		entity.subItem.add(mandiri);
		BankEntity fastpay = new BankEntity(R.drawable.bb_bank_fastpay, "FP", "Fastpay");
		entity.subItem.add(fastpay);

		adapter.addItem(entity);
		// A final reference so the config callback can find this group's current position.
		final DepositOptionsEntity transferBank = entity;

		// The remote flag decides whether the Alfamart group is shown. The callback may run after
		// onCreate returns, which is why the position is computed inside it.
		ApiConfig.fetchConfig(this, R.xml.deposit_options_conf, "bb_enable_dep_lkd", new BBCallback<String>() {
			@Override
			public void do_callback(int r, String result) {
				// Only a result of exactly "1" adds the group. Null, "null" or any other value
				// leaves it out.
				if(!Var.toString(result, "null").equalsIgnoreCase("null")) {
					if(result.equals("1")) {
						DepositOptionsEntity e = new DepositOptionsEntity(R.drawable.ic_deposit_alfamart, "Alfamart");
						e.bankName = "alfamart";
						// The position comes right after the two transfer groups and any expanded
						// bank rows. This holds whether the callback runs before or after the
						// voucher entry below is added.
						int pos = adapter.getGlobalPositionOf(transferBank) + 1;
						// Example: collapsed at global position 1 gives pos 2. Expanded with its 5
						// bank rows, it gives pos 7.
						if (transferBank.isExpanded()) pos += transferBank.getSubItems().size();
						adapter.addItem(pos, e);
					}
				}
			}
		});

		// Has no sub-items. bankName "voucher" sends a tap to VoucherActivity.
		entity = new DepositOptionsEntity(R.drawable.ic_deposit_voucher, "Redeem Voucher");
		entity.bankName = "voucher";
		adapter.addItem(entity);

		// With auto-collapse off, several groups can be open at once. An animation limit of
		// Integer.MAX_VALUE means no change is too large to animate.
		adapter.setAutoCollapseOnExpand(false)
				.setAutoScrollOnExpand(true)
				.setAnimateToLimit(Integer.MAX_VALUE)
				.setNotifyMoveOfFilteredItems(true)
				.setAnimationOnForwardScrolling(true)
				.setAnimationOnReverseScrolling(true);

		RecyclerView list = (RecyclerView) findViewById(R.id.rv_deposit_options);
		list.setLayoutManager(new SmoothScrollLinearLayoutManager(this));
		list.setAdapter(adapter);

		// First load of the active tickets. Closing a ticket dialog loads them again.
		getActiveTicketList();
	}

	@Override
	public void onResume () {
		super.onResume();

		// Reads the session balance again on each resume, so a changed value shows after returning
		// from another screen.
		TextView balance = (TextView) findViewById(R.id.balance);
		if (balance != null) {
			balance.setText(Locales.money(appSession.retrieve("prop:app:balance")));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Refresh reloads the activity through Affinity.reload. Returning false lets normal menu
		// handling go on as well.
		menu.findItem(R.id.menu_refresh).setVisible(true);
		menu.findItem(R.id.menu_refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick (MenuItem item) {
				Affinity.reload(DepositActivity.this);
				return false;
			}
		});

		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Opens the voucher screen with request code 1, the same call the voucher group uses.
			case R.id.container_voucher:
				Affinity.listen(this, VoucherActivity.class, 1);
				break;
			case R.id.ticket_info_container:
				// The ticket list is passed as a Serializable. An ArrayList of HashMaps qualifies
				// as long as the stored values do.
				ListDepositFragment listDepositFragment = new ListDepositFragment();

				Bundle bundle = new Bundle();
				bundle.putSerializable("data", listDeposit);
				listDepositFragment.setArguments(bundle);
				listDepositFragment.show(getSupportFragmentManager(), "Daftar Tiket Deposit Aktif");
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_deposit_3;
	}

	@Override
	protected String getWikiNameSpace() {
		return "panduan_transaksi:keuangan:deposit";
	}

	@Override
	protected String getClassSimpleName() {
		return "deposit";
	}

	@Override
	public boolean isEligibleForFavorit() {
		return false;
	}

	@Override
	public void onDialogClosing(BaseDialogFragment targetFragment, Object returnedObj) {
		// Only results from the deposit form are kept. A null result leaves any earlier value in
		// place.
		if (targetFragment instanceof DepositFormFragment) {
			if(returnedObj != null)
				baseMessage = (BaseMessage) returnedObj;
		}
	}

	@Override
	public void onDialogClosed(BaseDialogFragment targetFragment) {
		// A ticket dialog may have changed the active tickets, so the list is fetched again.
		if (targetFragment instanceof TiketDepositFragment) {
			getActiveTicketList();
		} else if (targetFragment instanceof DepositFormFragment) {
			if (baseMessage != null) {
				// The message is consumed once. Clearing the field stops a second close from
				// showing the same ticket again.
				DepositMessage ticketMessage = new DepositMessage(baseMessage);
				baseMessage = null;

				// On success, a ticket dialog is shown with the icon stored by openDepositForm.
				// Its closing later triggers a reload. On failure, the server's description is
				// shown instead.
				if (ticketMessage.isOK()) {
					TiketDepositFragment tiketDepositFragment = new TiketDepositFragment();

					Bundle bundle = tiketDepositFragment.setupDefaultBundle("Tiket Deposit Anda", resSelected, ticketMessage);
					tiketDepositFragment.setArguments(bundle);
					tiketDepositFragment.setOnDialogClosingListener(this);
					tiketDepositFragment.show(getSupportFragmentManager(), "tiket_deposit");
				} else Affinity.info(this, false, ticketMessage.getMessageDescription());
			}
		}
	}

	/**
	 * Sends an authenticated GET to "merchant/ldeposit" with the merchant id and no progress
	 * indicator. The list is emptied before the request is sent.
	 */
	private void getActiveTicketList() {
		MessageComposer mc = new MessageComposer(2, "merchant/ldeposit");
		mc.setRequest_method("GET");
		mc.setData_type(2);
		mc.setIs_credential(true);
		mc.setIs_show_progress(false);
		mc.addMessage("id", appSession.retrieve("prop:app:merchantid"));
		mc.setMessageProcess(new MessageProcess() {
			@Override
			public void preProcess() {
				listDeposit.clear();
			}

			@Override
			public void afterProcess(BaseMessage m) {
				APIMessageWrapper response = new APIMessageWrapper(m);
				// If the response is not OK, the list stays empty and the container keeps its
				// current visibility.
				if (response.isOK()) {
					listDeposit = response.getData();
					if(listDeposit.size() > 0) {
						ticket_info_container.setVisibility(View.VISIBLE);
						label_ticket.setText("Anda Memiliki Deposit Aktif (" + listDeposit.size() + ")");
					}
					else ticket_info_container.setVisibility(View.GONE);
				}
			}

			@Override
			public void backgroundProcess(long l, long l1, boolean b) {}
		});

		new MessageSender(this, mc).execute();
	}

	@Override
	public Activity getInvokerActivity() {
		return this;
	}

	@Override
	public void adapterResult(BaseAdapter adapter, Object result, int idx) {

	}

	@Override
	public boolean onItemClick(View view, int position) {
		// The item is either a BankEntity child row or a DepositOptionsEntity group.
		IFlexible fItem = adapter.getItem(position);

		if (fItem instanceof BankEntity) {
			final BankEntity item = (BankEntity) fItem;

			if(item.isVa) {
				TiketDepositFragment tiketDepositFragment = new TiketDepositFragment();
				// The label was built as code + " - " + name. For "Bank BRI VA - X", split[0] is
				// "Bank BRI VA ", keeping the space next to the dash. The VA number the ticket
				// shows and copies is the entry's value (depName).
				String[] split = item.bankName.split("-");

				// Both the name and the subname are the VA number. split[0] supplies the bank part
				// of the label.
				ProdukListEntity produkListEntity = new ProdukListEntity(item.depName, split[0]);
				produkListEntity.setSubname(item.depName);

				Bundle bundle = tiketDepositFragment.setupDefaultBundle("Transfer 24 Jam " + split[0], item.resId, produkListEntity);
				tiketDepositFragment.setArguments(bundle);
				tiketDepositFragment.setOnDialogClosingListener(this);
				tiketDepositFragment.show(getSupportFragmentManager(), "tiket_deposit");

				return true;
			}

			// When no PIN is stored, the form opens from the PIN prompt's callback. Otherwise it
			// opens directly.
			String pin = appSession.retrieve("prop:app:merchantpin");
			if (pin.isEmpty()) {
				BBCallback<String> callback = new BBCallback<String>() {
					@Override
					public void do_callback(int returnValue, String returnText) {
						openDepositForm(item);
					}
				};
				Affinity.promptPIN(this, callback, "");
			} else openDepositForm(item);
		} else {
			// Transfer groups leave bankName null, so their taps skip the switch. Expanding them
			// is handled by the group's view holder.
			DepositOptionsEntity item = (DepositOptionsEntity) fItem;

			if(item != null && item.bankName != null) {
				switch (item.bankName) {
					case "alfamart":
						new AlfamartDepositFragment().show(getSupportFragmentManager(), "Deposit Alfamart");
						break;
					case "voucher":
						Affinity.listen(this, VoucherActivity.class, 1);
						break;
				}
			}
		}

		// Every tap is reported as handled.
		return true;
	}

	private void openDepositForm(BankEntity e) {
		// Stored before the form is shown so that onDialogClosed can use it after the form
		// returns.
		resSelected = e.resId;
		DepositFormFragment depositFormFragment = new DepositFormFragment();

		Bundle bundle = new Bundle();
		// For transfer banks this is a code such as "BCA". For the Mandiri 24-hour row it is
		// "MANDIRIPC".
		bundle.putString("bank", e.depName);
		bundle.putInt("imgRes", e.resId);

		depositFormFragment.setArguments(bundle);
		depositFormFragment.setOnDialogClosingListener(this);
		depositFormFragment.show(getSupportFragmentManager(), "Deposit " + e.bankName);
	}

	// DepositOptionsEntity Start Here
	private class DepositOptionsEntity extends AbstractFlexibleItem<DepositOptionsHolder> implements IExpandable<DepositOptionsHolder, BankEntity>, IHeader<DepositOptionsHolder> {
		DepositOptionsHolder holder;
		boolean expanded = false;
		int resId;
		String optName;
		String bankName;
		List<BankEntity> subItem;

		/**
		 * A top-level group starts collapsed with an empty list of bank rows. Two groups are equal
		 * when their icon and title match.
		 */
		DepositOptionsEntity(int resId, String optName) {
			this.resId = resId;
			this.optName = optName;
			subItem = new ArrayList<>();
		}

		@Override
		public boolean equals(Object inObject) {
			if (inObject instanceof DepositOptionsEntity) {
				DepositOptionsEntity entity = (DepositOptionsEntity) inObject;
				return entity.resId == resId && entity.optName.equals(optName);
			}
			return false;
		}

		/**
		 * Uses resId only. This is consistent with equals, because equal groups share the same
		 * icon.
		 */
		@Override
		public int hashCode() {
			return resId;
		}

		@Override
		public DepositOptionsHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
			holder = new DepositOptionsHolder(view, adapter);
			return holder;
		}

		@Override
		public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, DepositOptionsHolder holder, int position, List<Object> payloads) {
			holder.optImg.setImageResource(resId);
			holder.optTxt.setText(optName);

			// The chevron appears only on groups that have rows. It points up while the group is
			// expanded.
			if (subItem.size() > 0) {
				holder.ic_next.setVisibility(View.VISIBLE);
				holder.ic_next.setImageResource(isExpanded() ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
			}
			else holder.ic_next.setVisibility(View.GONE);
		}

		@Override
		public boolean isExpanded() {
			return expanded;
		}

		@Override
		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

		@Override
		public List<BankEntity> getSubItems() {
			return subItem;
		}

		@Override
		public int getExpansionLevel() {
			return 0; // Only top level expands
		}

		@Override
		public int getLayoutRes() {
			return R.layout.component_deposit_options;
		}
	}

	/**
	 * Extends ExpandableViewHolder so that clicking the group row can toggle the group's bank
	 * rows.
	 */
	private class DepositOptionsHolder extends ExpandableViewHolder {
		ImageView optImg, ic_next;
		TextView optTxt;

		public DepositOptionsHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);

			optImg = (ImageView) view.findViewById(R.id.optImg);
			ic_next = (ImageView) view.findViewById(R.id.ic_next);
			optTxt = (TextView) view.findViewById(R.id.optTxt);
		}

		// Return true to notify parent on click by Rootview
		@Override
		protected boolean shouldNotifyParentOnClick() {
			return true;
		}
	}
	//End DepositOptionsEntity

	// BankEntity Start Here
	private class BankEntity extends AbstractFlexibleItem<BankHolder> {
		int resId;
		String depName;
		String bankName;
		boolean isVa = false;

		/**
		 * depName is the value sent onward: a bank code, or the VA number for virtual accounts.
		 * bankName is the label shown on the row. Equality compares the icon and the label.
		 */
		BankEntity(int resId, String depName, String bankName) {
			this.resId = resId;
			this.depName = depName;
			this.bankName = bankName;
		}

		@Override
		public boolean equals(Object inObject) {
			if (inObject instanceof BankEntity) {
				BankEntity entity = (BankEntity) inObject;
				return entity.resId == resId && entity.bankName.equals(bankName);
			}
			return false;
		}

		@Override
		public BankHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
			return new BankHolder(view, adapter);
		}

		@Override
		public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, BankHolder holder, int position, List<Object> payloads) {
			holder.bankImg.setImageResource(resId);
			holder.bankTxt.setText(bankName);
		}

		@Override
		public int getLayoutRes() {
			return R.layout.component_deposit_bank;
		}
	}

	/**
	 * Binds the bank icon and label views of one child row.
	 */
	private class BankHolder extends FlexibleViewHolder {
		ImageView bankImg;
		TextView bankTxt;

		public BankHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			bankImg = (ImageView) view.findViewById(R.id.deposit_bank_icon);
			bankTxt = (TextView) view.findViewById(R.id.deposit_bank_label);
		}
	}
	//End BankEntity
}
