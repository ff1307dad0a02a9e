/*
 * Shows a merchant summary screen with two lists: account figures (balance, this month's
 * commission and transaction count) and recent transactions. onCreate attaches each RecyclerView
 * to its own SummaryAdapter, then getSummary fetches merchants/summary and fills both adapters
 * from the first row of the reply, or clears their loading state when there is nothing to show.
 * Tapping a transaction row comes back through adapterResult, which reads the id_trx and
 * id_product stored in that row's aria_data. SCPIBB rows fetch escrow purchase detail and show it
 * in a BookDetail dialog; other products open ReportingActivity for the transaction.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BookHistoryEntity;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.ProdukListAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.EscrowMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.info.ReportingActivity;
import com.bm.sc.bebasbayar.ui.fragment.selling.BookDetail;
import com.bm.sc.bebasbayar.ui.widget.FlexLayoutManager;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SummaryActivity extends BaseActivity
		implements AdapterInvoker<ProdukListEntity> {

	/**
	 * Adapter for the three account figures, built with isTRX false so it uses the account empty
	 * layout.
	 */
	private SummaryAdapter summary_account_adapter;
	/**
	 * Adapter for the transaction rows, built with isTRX true; it is only filled when
	 * last_transactions is positive and transaction_items is present.
	 */
	private SummaryAdapter summary_transaction_adapter;

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_summary;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		summary_account_adapter = new SummaryAdapter(this, false);
		summary_transaction_adapter = new SummaryAdapter(this, true);

		// Each list gets its own layout manager, because a RecyclerView LayoutManager can be
		// attached to only one RecyclerView at a time.
		FlexLayoutManager layoutManager = new FlexLayoutManager(this, 1, false);
		FlexLayoutManager transactionManager = new FlexLayoutManager(this, 1, false);

		RecyclerView summary_account = (RecyclerView) findViewById(R.id.summary_account);
		summary_account.setLayoutManager(layoutManager);
		summary_account.setAdapter(summary_account_adapter);

		RecyclerView summary_transaction = (RecyclerView) findViewById(R.id.summary_transaction);
		summary_transaction.setLayoutManager(transactionManager);
		summary_transaction.setAdapter(summary_transaction_adapter);

		// Called after both adapters are attached, because the request callbacks write straight
		// into them.
		getSummary();
	}

	/**
	 * Called when a row in either list is tapped. Account rows carry no aria_data and return
	 * early. Transaction rows carry the id_product and id_trx strings set in getSummary. Both must
	 * be non-empty, so a row where the server left either field out (stored as "") does nothing.
	 */
	@Override
	public void adapterResult(BaseAdapter adapter, ProdukListEntity entity, int position) {
		HashMap aria_data = (HashMap) entity.getAria_data();
		if (aria_data == null) {
			return;
		}

		String id_trx = (String) aria_data.get("id_trx");
		String id_product = (String) aria_data.get("id_product");
		if (!id_trx.isEmpty() && !id_product.isEmpty()) {
			if (id_product.equalsIgnoreCase("SCPIBB")) {
				getBelanjaDetail(id_trx);
			} else {
				Bundle params = new Bundle();
				// ReportingActivity is started through Affinity.listen with report mode 2 and the
				// transaction id under the report:query:tag key.
				params.putByte("report:mode:tag", (byte) 2);
				params.putString("report:query:tag", id_trx);
				Affinity.listen(this, ReportingActivity.class, 0, params);
			}
		}
	}

	/**
	 * Requests merchants/summary for the merchant id in the app session as an unencrypted,
	 * credentialed GET without a progress dialog; both lists show their own loading state instead.
	 */
	private void getSummary() {
		final MessageComposer composer = new MessageComposer(
				2, "merchants/summary");
		composer.addMessage("id", appSession.retrieve("prop:app:merchantid"));
		composer.setRequest_method("GET");
		composer.setData_type(2);
		composer.setIs_credential(true);
		composer.setIs_show_progress(false);
		composer.setIs_encrypted(false);
		composer.setMessageProcess(new MessageProcess() {
			@Override
			public void preProcess() {
				// Both lists stay in loading state until afterProcess either fills them through
				// updateList or clears the flag.
				summary_account_adapter.setLoadingState(true);
				summary_transaction_adapter.setLoadingState(true);
			}

			@Override
			public void afterProcess(BaseMessage response) {
				APIMessageWrapper wrapper = new APIMessageWrapper(response);
				if (wrapper.isOK()) {
					ArrayList<HashMap<String, Object>> data = wrapper.getData();
					if (data.size() > 0) {
						HashMap<String, Object> row = data.get(0);
						// Every comma followed by digits is removed along with those digits, then
						// all remaining non-digits are stripped. Example: "Rp 1.250.000,00"
						// becomes "Rp 1.250.000", then "1250000", which parses to 1250000.0. A
						// missing value becomes "" and falls back to 0.
						String ca = Var.toString(row.get("current_balance"), "").replaceAll(",[0-9]+", "");
						ca = ca.replaceAll("[^0-9]", "");
						ProdukListEntity i1 =
								new ProdukListEntity(
										getString(R.string.summary_balance),
										getString(R.string.summary_balance));
						i1.setPrice(Var.toDouble(ca, 0));
						i1.setDrawable_res(R.drawable.ic_if_balance);

						String cc = Var.toString(row.get("this_month_commission"), "").replaceAll(",[0-9]+", "");
						cc = cc.replaceAll("[^0-9]", "");
						ProdukListEntity i2 =
								new ProdukListEntity(
										getString(R.string.summary_commission),
										getString(R.string.summary_commission));
						i2.setPrice(Var.toDouble(cc, 0));
						i2.setDrawable_res(R.drawable.ic_if_commission);

						// The transaction count gets the same cleanup. It is shown with no
						// currency prefix, a " Transaksi" suffix and no fraction digits.
						String ct = Var.toString(row.get("last_transactions"), "").replaceAll(",[0-9]+", "");
						ct = ct.replaceAll("[^0-9]", "");
						ProdukListEntity i3 =
								new ProdukListEntity(
										"Aktivitas",
										"Aktivitas");
						i3.setPrice(Var.toDouble(ct, 0));
						i3.setPrice_prefix("");
						i3.setPrice_suffix(" Transaksi");
						i3.setDrawable_res(R.drawable.ic_if_detail);
						i3.setUse_fraction(false);


						// The account rows are always added in this order: balance, commission,
						// activity.
						ArrayList<ProdukListEntity> li = new ArrayList<>();
						li.add(i1);
						li.add(i2);
						li.add(i3);

						summary_account_adapter.updateList(li);

						Object obj = row.get("transaction_items");
						// last_transactions is read again here with Var.toInt on the raw value,
						// not the cleaned ct string. The transaction list is only rebuilt when
						// that count is positive and transaction_items exists. The cast requires
						// transaction_items to be a list of maps.
						if (Var.toInt(row.get("last_transactions"), 0) > 0 &&
								obj != null) {
							li = new ArrayList<>();
							ArrayList<HashMap> items = (ArrayList<HashMap>) obj;
							for (HashMap transaction : items) {
								// Each row is built from the literal "Trx" and the transaction
								// timestamp ("-" if absent). The description becomes the subname,
								// which SummaryAdapter renders as HTML. id_product and id_trx are
								// stored in aria_data for adapterResult.
								ProdukListEntity it = new ProdukListEntity(
										"Trx",
										Var.toString(transaction.get("transaction_timestamp"), "-")
								);
								it.setSubname(Var.toString(transaction.get("description"), "-"));
								it.setDrawable_res(R.mipmap.ic_launcher);
								HashMap<String, String> aria_param = new HashMap();
								aria_param.put("id_product", Var.toString(transaction.get("id_product"), ""));
								aria_param.put("id_trx", Var.toString(transaction.get("transaction_id"), ""));
								it.setAria_data(aria_param);
								li.add(it);
							}
							summary_transaction_adapter.updateList(li);
						} else {
							// With no transactions or a non-positive count, only the loading state
							// is cleared; the transaction list is not updated.
							summary_transaction_adapter.setLoadingState(false);
						}
					} else {
						// An empty data array and a failed reply both just clear the loading state
						// on the two lists.
						summary_account_adapter.setLoadingState(false);
						summary_transaction_adapter.setLoadingState(false);
					}
				} else {
					summary_account_adapter.setLoadingState(false);
					summary_transaction_adapter.setLoadingState(false);
				}
			}

			@Override
			public void backgroundProcess(long current, long total, boolean finished) {

			}
		});

		MessageSender sender = new MessageSender(SummaryActivity.this, composer);
		sender.execute();
	}

	/**
	 * Fetches escrow purchase detail for one transaction. It uses an EscrowMessage built from the
	 * stored phone number and merchant PIN, sent as an encrypted, cacheable POST with a progress
	 * dialog. Slot 3 carries the transaction id after a fixed prefix, slot 5 holds
	 * Integer.MAX_VALUE, slot 6 holds "0" and slot 7 holds "beli"; the other slots are empty
	 * strings.
	 */
	private void getBelanjaDetail(String id_trx) {
		final EscrowMessage request = new EscrowMessage(
				appSession.retrieve("prop:app:handphone"),
				appSession.retrieve("prop:app:merchantpin"));
		request.setAdditional_dataValue(0, "");
		request.setAdditional_dataValue(1, "");
		request.setAdditional_dataValue(2, "");
		request.setAdditional_dataValue(3, "##############" + id_trx);
		request.setAdditional_dataValue(4, "");
		request.setAdditional_dataValue(5, String.valueOf(Integer.MAX_VALUE));
		request.setAdditional_dataValue(6, "0");
		request.setAdditional_dataValue(7, "beli");

		final MessageComposer composer = new MessageComposer(
				1, "");
		composer.setRequest_method("POST");
		composer.setData_type(1);
		composer.setIs_credential(true);
		composer.setIs_encrypted(true);
		composer.setIs_show_progress(true);
		composer.setIs_cacheable(true);
		composer.setMessageProcess(new MessageProcess() {
			@Override
			public void preProcess() {

			}

			@Override
			public void afterProcess(BaseMessage response) {
				EscrowMessage result = new EscrowMessage(response);
				if (result.isOK()) {
					// Cover paths are joined to the ssn URL plus "TB/". The dashboard URL supplies
					// the fallback no_cover.jpg.
					String base = configSession.retrieveMap("prop:conf:url", "ssn") + "TB/";
					String base_dashboard = configSession.retrieveMap("prop:conf:url", "dashboard");
					ArrayList<HashMap> items = (ArrayList<HashMap>) result.getItem("data_detail");
					// Only the first data_detail item is used. An empty or missing list shows
					// nothing at all and gives no message.
					if (items != null && items.size() > 0) {
						HashMap item = items.get(0);
						// step is 1-based, defaults to 1 and selects the matching entry of the
						// item's detail list. For example, step 3 reads details.get(2), and that
						// entry's id becomes the entity id.
						int step = Var.toInt(item.get("step"), 1);
						ArrayList<Map<String, String>> details = Var.toArrayList(item.get("detail"));
						Map<String, String> detail = details.get(step - 1);
						ArrayList<Map<String, String>> data_details =
								Var.toArrayList(item.get("data_detail"));
						// The cover file comes from the first entry of the item's own data_detail
						// list. A missing file gives "none", which selects the fallback cover
						// below.
						Map<String, String> d_detail = data_details.get(0);
						String img_cover = Var.toString(d_detail.get("file"), "none");
						BookHistoryEntity entity = new BookHistoryEntity(Var.toInt(detail.get("id"), 0));
						entity.setId_reff_transaction(Var.toString(item.get("id_reff_transaction"), ""));
						entity.setStep(step);
						entity.setStatus_escrow(Var.toInt(item.get("status_escrow"), 0));
						entity.setWaktu_transaksi(DateTime.parse(Var.toString(item.get("waktu_transaksi"), ""), "yyyy-MM-dd HH:mm:ss"));
						entity.setTotal_pembelian(Var.toDouble(item.get("total_pembelian"), 0D));
						entity.setNominal_admin(Var.toDouble(item.get("nominal_admin"), 0D));
						entity.setDetail_step((ArrayList<HashMap>) item.get("detail"));
						entity.setKode_voucher(Var.toString(item.get("voucher_code"), ""));
						entity.setNominal_voucher(Var.toDouble(item.get("voucher_nominal"), 0D));
						entity.setItem_id(Var.toInt(item.get("itemid"), 0));
						entity.setItem_weight(Var.toInt(item.get("item_weight"), 0));
						entity.setItemname(Var.toString(item.get("itemname"), ""));
						entity.setItemcover((!img_cover.equals("none")) ? base + img_cover : base_dashboard + "assets/img/no_cover.jpg");
						entity.setItem_note(Var.toString(item.get("ket_expedisi"), ""));

						entity.setItem_price(Var.toDouble(item.get("item_price"), 0D));
						entity.setItem_qty(Var.toInt(item.get("item_quantity"), 0));
						entity.setExpedition_type(Var.toString(item.get("expedition_type"), ""));
						entity.setExpedition_name(Var.toString(item.get("expedition_name"), ""));
						entity.setExpedition_code(Var.toString(item.get("expedition_code"), ""));
						entity.setExpedition_noresi(Var.toString(item.get("noresi"), ""));
						entity.setExpedition_price(Var.toDouble(item.get("expedition_price"), 0D));
						entity.setNama_merchant(Var.toString(item.get("nama_merchant"), ""));
						entity.setSeller_shop(Var.toString(item.get("seller_name"), ""));
						entity.setSeller_id(Var.toString(item.get("penjual"), ""));
						entity.setBuyer_name(Var.toString(item.get("pelanggan"), ""));
						entity.setBuyer_address(Var.toString(item.get("delivery_addr"), ""));
						entity.setBuyer_phone(Var.toString(item.get("buyer_telepon"), ""));

						// The filled entity is handed to BookDetail, which is shown through the
						// support fragment manager under the tag "Detail Pembelian".
						BookDetail bookDetail = new BookDetail();
						bookDetail.setEntity(entity);
						bookDetail.show(getSupportFragmentManager(), "Detail Pembelian");
					}
				} else {
					// A reply that is not OK shows an info message asking the user to try again
					// later.
					Affinity.info(SummaryActivity.this, false, "Gagal mendapatkan detail pembelian, mohon ulangi beberapa saat lagi");
				}
			}

			@Override
			public void backgroundProcess(long current, long total, boolean finished) {

			}
		});

		MessageSender sender = new MessageSender(SummaryActivity.this, composer);
		// The prepared EscrowMessage is the request body; the composer only carries transport
		// settings and the callback.
		sender.setRequestMessage(request);
		sender.execute();
	}

	@Override
	protected String getWikiNameSpace() {
		return null;
	}

	@Override
	protected String getClassSimpleName() {
		// Returns the fixed name "summary" to BaseActivity.
		return "summary";
	}

	@Override
	public Activity getInvokerActivity() {
		return SummaryActivity.this;
	}

	@Override
	public boolean isEligibleForFavorit() {
		return false;
	}

	/**
	 * A ProdukListAdapter variant used for both lists. isTRX only chooses the empty layout;
	 * binding is the same for both.
	 */
	private class SummaryAdapter
			extends ProdukListAdapter {
		private final boolean isTRX;

		SummaryAdapter(AdapterInvoker<ProdukListEntity> invoker, boolean isTRX) {
			super(invoker);
			this.isTRX = isTRX;
		}

		@Override
		protected int getLayoutEmpty() {
			return isTRX ?
					R.layout.component_summary_transaction_empty :
					R.layout.component_summary_account_empty;
		}

		@Override
		protected void bindLayoutInflated(ViewHolder holder, int position) {
			// Runs the base binding first, then hides clp_cursor on every row. When the subname is
			// non-empty, it is set as HTML through Compat.Html_fromHtml.
			super.bindLayoutInflated(holder, position);
			holder.clp_cursor.setVisibility(View.INVISIBLE);

			ProdukListEntity item = getItem(position);
			if (item.getSubname() != null && !item.getSubname().isEmpty()) {
				holder.clp_sub_name.setText(
						Compat.Html_fromHtml(getItem(position).getSubname()));
			}
		}
	}

}
