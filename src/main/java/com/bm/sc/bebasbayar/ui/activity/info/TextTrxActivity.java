/*
 * Shows text-transaction formats as a three-level drill-down: categories, then product groups
 * within a category, then the inquiry and payment format texts of one group with its product-code
 * table. fetchList loads the data from the "products/infotext" endpoint, flattens it into
 * grouped_products and caches it as JSON in dataSession. showLevel1, showLevel2 and showLevel3
 * rebuild the shared FlexibleAdapter from that map, while the level and key fields record where
 * the user is so that item clicks move one level down and the back button moves one level up.
 * Tapping a format opens a destination dialog whose choice is handled in the DialogPlus
 * onItemClick.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.DialogPlusOption;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.ServiceMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.widget.FlexLayoutManager;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.MetricUtil;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TextTrxActivity extends BaseActivity
		implements OnItemClickListener, FlexibleAdapter.OnItemClickListener
{
	/**
	 * Display labels passed to WidgetHelper.setProductIdTag together with the matching destination
	 * value read from the CENTER entry.
	 */
	private final static String	TC_TELKOMSEL	= "Telkomsel";
	private final static String	TC_XL			= "XL";
	private final static String	TC_INDOSAT		= "Indosat";
	private final static String	TC_GTALK		= "GTalk";
	private final static String	TC_TELEGRAM		= "Telegram";

	private RecyclerView		act_txt_recycler;
	private FlexibleAdapter		adapter;
	/**
	 * Keyed by category, plus the special "CENTER" entry; each category value is a map from
	 * product-group name to that group's property map, which holds the format texts and
	 * "grup_produk_list".
	 */
	private HashMap<String, Object>	grouped_products;

	/**
	 * Current drill-down depth, from 1 to 3; onItemClick raises it and onBackPressed lowers it.
	 */
	private int					level			= 1;
	/**
	 * Category chosen at level 1; it is kept while at level 3 so that going back can rebuild the
	 * level-2 list.
	 */
	private String				key				= "";
	private LinearLayout		list_product_table;

	private int					colorHeading;
	private int					colorHeadingInverse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		colorHeading = ResourcesCompat.getColor(getResources(), R.color.colorHeading, null);
		colorHeadingInverse = ResourcesCompat.getColor(getResources(), R.color.colorHeadingInverse, null);

		grouped_products = new HashMap<>();

		act_txt_recycler = (RecyclerView) findViewById(R.id.act_txt_recycler);
		act_txt_recycler.setLayoutManager(new FlexLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		act_txt_recycler.setNestedScrollingEnabled(false);

		list_product_table = (LinearLayout) findViewById(R.id.txt_list_product_table);

		adapter = new FlexibleAdapter(null, this);
		act_txt_recycler.setAdapter(adapter);

		// An empty cache means no earlier fetch was stored, so the list is requested from the
		// server; otherwise showLevel1 parses the cached JSON, because grouped_products is still
		// empty here.
		String config_value = dataSession.retrieve("prop:temp:trx:txt");
		if (config_value.isEmpty())
			fetchList();
		else
			showLevel1();

		// The destination views are clickable so their shown text can be copied; the print button
		// is handled in onClick as well.
		findViewById(R.id.act_txt_telkomsel).setOnClickListener(this);
		findViewById(R.id.act_txt_xl).setOnClickListener(this);
		findViewById(R.id.act_txt_indosat).setOnClickListener(this);
		findViewById(R.id.act_txt_gtalk).setOnClickListener(this);
		findViewById(R.id.act_txt_telegram).setOnClickListener(this);

		findViewById(R.id.btn_print).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any of the five destination views hands its visible text to Affinity.copy.
		if (v.getId() == R.id.act_txt_telkomsel
				|| v.getId() == R.id.act_txt_xl
				|| v.getId() == R.id.act_txt_indosat
				|| v.getId() == R.id.act_txt_gtalk
				|| v.getId() == R.id.act_txt_telegram)
			Affinity.copy(this, ((TextView) v).getText().toString());
		else if (v.getId() == R.id.btn_print) {
			HashMap<String, Object> msg_parcel = new HashMap<>();
			msg_parcel.put("userid", appSession.retrieve("prop:app:merchantid"));
			msg_parcel.put("appid", "SPEEDCASH");

			// The millisecond clock is narrowed by the int cast to its low 32 bits before it is
			// passed as the second constructor argument.
			ServiceMessage svc_msg = new ServiceMessage("rpc_invoice", (int) System.currentTimeMillis());
			svc_msg.setRequestMethod("put");
			svc_msg.setMethod("info_list_produk");
			svc_msg.setData(msg_parcel);
			// The last argument combines the app name with a fixed suffix into the PDF file name.
			Affinity.send_service(this, svc_msg, getString(R.string.app_name) + "-InfoTransaksiTeks.pdf");
		} else
			super.onClick(v);
	}

	@Override
	public void onBackPressed() {
		// The recycler is set in onCreate; until then the press goes straight to the default
		// handling.
		if (act_txt_recycler != null) {
			// At level 3 the saved category key rebuilds the group list; level 2 returns to the
			// category list; level 1 leaves the screen.
			if (level == 3) {
				showLevel2(key);
				level = 2;
			} else if (level == 2) {
				showLevel1();
				level = 1;
			} else
				super.onBackPressed();
		} else
			super.onBackPressed();
	}

	@Override
	protected boolean isSearchVisible() {
		return true;
	}

	@Override
	public boolean isEligibleForFavorit() {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Blank or whitespace-only text clears the adapter filter.
		if (!newText.trim().isEmpty())
			adapter.setFilter(newText);
		else
			adapter.setFilter("");
		return false;
	}

	@Override
	public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
		if (item instanceof DialogPlusOption) {
			// Each option carries the same format text, so the position alone selects the action;
			// positions follow the order in which onItemClick builds the option list (copy,
			// Telkomsel, XL, Indosat, Telegram).
			String value = Var.toString(((DialogPlusOption) item).getObject(), "");
			boolean is_handled = true;
			if (position == 0)
				Affinity.copy(this, value);
			else if (position == 1) {
				// The SMS destination is the text currently shown on the matching header view,
				// which showLevel1 fills from the CENTER entry.
				TextView valueField = (TextView) findViewById(R.id.act_txt_telkomsel);
				String dest = valueField.getText().toString();
				Affinity.send_sms(this, dest, value);
			} else if (position == 2) {
				TextView valueField = (TextView) findViewById(R.id.act_txt_xl);
				String dest = valueField.getText().toString();
				Affinity.send_sms(this, dest, value);
			} else if (position == 3) {
				TextView valueField = (TextView) findViewById(R.id.act_txt_indosat);
				String dest = valueField.getText().toString();
				Affinity.send_sms(this, dest, value);
			} else if (position == 4) {
				// Only the Telegram path can report failure; a false return leads to the notice
				// below.
				if (!Affinity.send_telegram(this, "", value))
					is_handled = false;
			}
			if (!is_handled)
				Affinity.info(this, false, "Belum ada aplikasi yang mendukung layanan terpilih");
		}
		// The dialog is dismissed for every click, including items that are not DialogPlusOption.
		dialog.dismiss();
	}

	@Override
	protected String getClassSimpleName() {
		return "texttrx";
	}

	@Override
	protected String getWikiNameSpace() {
		return null;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_text_trx;
	}

	/**
	 * Builds a GET request carrying the merchant id and app id, with a progress indicator; the
	 * response is handled in afterProcess on the MessageProcess.
	 */
	private void fetchList() {
		MessageComposer msg_compose = new MessageComposer(2, "products/infotext");
		msg_compose.addMessage("id", appSession.retrieve("prop:app:merchantid"));
		msg_compose.addMessage("appid", "SPEEDCASH");
		msg_compose.setData_type(2);
		msg_compose.setRequest_method("GET");
		msg_compose.setIs_credential(false);
		msg_compose.setIs_show_progress(true);

		msg_compose.setMessageProcess(new MessageProcess() {
			@Override
			public void preProcess() {
			}

			@Override
			@SuppressWarnings("unchecked")
			public void afterProcess(BaseMessage recv_message) {
				APIMessageWrapper msg_wrapper = new APIMessageWrapper(recv_message);
				if (msg_wrapper.isOK()) {
					HashMap<String, Object> map_data = (HashMap<String, Object>) msg_wrapper.getItem("data");
					// CENTER holds destination values rather than a category, so it is moved into
					// grouped_products as-is and removed before the category loop.
					if (map_data.containsKey("CENTER")) {
						grouped_products.put("CENTER", map_data.get("CENTER"));
						map_data.remove("CENTER");
					}
					// Example: category "A" holding [{data1: [{grup_produk: "G", grup_produk_list:
					// L}], inquiry_text: T}] becomes grouped_products["A"]["G"] = {inquiry_text:
					// T, grup_produk_list: L}; a category whose value is not a list is skipped.
					for (String cat_name : map_data.keySet()) {
						HashMap<String, Object> mapped_cat = new HashMap<>();
						Object obj = map_data.get(cat_name);
						if (obj instanceof ArrayList) {
							ArrayList<HashMap<String, Object>> t_products = (ArrayList<HashMap<String, Object>>) obj;
							for (HashMap<String, Object> cat_items : t_products) {
								Object data1 = cat_items.get("data1");
								if (data1 instanceof ArrayList) {
									// one entry per product group, each carrying the category's format texts
									ArrayList<HashMap<String, Object>> products = (ArrayList<HashMap<String, Object>>) data1;
									for (HashMap<String, Object> items : products) {
										// Each group gets its own copy of the category entry so
										// that putting its own product list does not change what
										// the other groups see.
										HashMap<String, Object> prop_details = new HashMap<>(cat_items);
										prop_details.remove("data1");
										prop_details.put("grup_produk_list", items.get("grup_produk_list"));
										mapped_cat.put(items.get("grup_produk").toString(), prop_details);
									}
								} else if (data1 instanceof String)
									mapped_cat.put(data1.toString(), cat_items);
							}
						} else
							continue;

						grouped_products.put(cat_name, mapped_cat);
					}
					// The flattened map is cached so a later launch can skip the request;
					// showLevel1 parses this JSON back.
					dataSession.store("prop:temp:trx:txt", Mapper.mapToJSON(grouped_products).toString());
					showLevel1();
				} else {
					Affinity.info(TextTrxActivity.this, -1, getString(R.string.title_warning), msg_wrapper.getMessageDescription(),
							new BBCallback<Boolean>() {
						@Override
						public void do_callback(int callback_index, Boolean output) {
							// When the session merchant id matches the configured default id,
							// Affinity.purge is called with HomeActivitySC; otherwise the activity
							// just finishes.
							if (appSession.retrieve("prop:app:merchantid").equalsIgnoreCase(configSession.retrieve("prop:conf:app:defid")))
								Affinity.purge(TextTrxActivity.this, HomeActivitySC.class);
							else
								finish();
						}
					});
				}
			}

			@Override
			public void backgroundProcess(long currentAt, long totalSize, boolean isSending) {
			}
		});
		MessageSender msg_sender = new MessageSender(this, msg_compose);
		msg_sender.execute();
	}

	@Override
	public boolean onItemClick(View view, final int position) {
		// Category and group rows are TxtEntity; anything else here is a FormatEntity from level
		// 3.
		if (adapter.getItem(position) instanceof TxtEntity) {
			TxtEntity entity = (TxtEntity) adapter.getItem(position);
			if (level == 1) {
				showLevel2(entity.txt);
				// Only the level-1 choice is stored in key; the level-2 choice is passed straight
				// to showLevel3.
				key = entity.txt;
				level = 2;
			} else if (level == 2) {
				showLevel3(key, entity.txt);
				level = 3;
			}
		} else {
			// Every option carries the same format text; the order in which they are added fixes
			// the positions that the DialogPlus onItemClick switches on.
			String formatData = ((FormatEntity) adapter.getItem(position)).format;
			ArrayList<DialogPlusOption> menuses = new ArrayList<>();
			DialogPlusOption option_copy = new DialogPlusOption("Salin ke Clipboard", R.drawable.ic_content_copy_black_24dp);
			option_copy.setObject(formatData);
			menuses.add(option_copy);
			DialogPlusOption option_telkomsel = new DialogPlusOption("Telkomsel", R.drawable.ic_logo_text_telkomsel);
			option_telkomsel.setObject(formatData);
			menuses.add(option_telkomsel);
			DialogPlusOption option_xl = new DialogPlusOption("XL", R.drawable.ic_logo_text_xl);
			option_xl.setObject(formatData);
			menuses.add(option_xl);
			DialogPlusOption option_indosat = new DialogPlusOption("Indosat", R.drawable.ic_logo_text_indosat);
			option_indosat.setObject(formatData);
			menuses.add(option_indosat);
			DialogPlusOption option_telegram = new DialogPlusOption("Telegram", R.drawable.ic_logo_text_telegram);
			option_telegram.setObject(formatData);
			menuses.add(option_telegram);
			Affinity.option(this, R.string.title_destination, menuses, this);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void showLevel1() {
		// An empty map means this screen has not fetched in its current state, so the cached JSON
		// is parsed; unreadable JSON leaves an empty map and so an empty list.
		if (grouped_products.isEmpty()) {
			try {
				String source_trx_json = dataSession.retrieve("prop:temp:trx:txt");
				grouped_products = Mapper.jsonToMap(new JSONObject(source_trx_json));
			} catch (JSONException e) {
				grouped_products = new HashMap<>();
			}
		}
		// The CENTER values are bound to the five header views; the key sets show which CENTER
		// field feeds which view, for example "sms.center.2" feeds the XL view.
		if (grouped_products.containsKey("CENTER")) {
			HashMap<String, Object> center = (HashMap<String, Object>) grouped_products.get("CENTER");
			WidgetHelper.setProductIdTag(findViewById(R.id.act_txt_telkomsel), TC_TELKOMSEL,
					Var.toString(center.get("sms.center"), ""));
			WidgetHelper.setProductIdTag(findViewById(R.id.act_txt_xl), TC_XL,
					Var.toString(center.get("sms.center.2"), ""));
			WidgetHelper.setProductIdTag(findViewById(R.id.act_txt_indosat), TC_INDOSAT,
					Var.toString(center.get("sms.center.1"), ""));
			WidgetHelper.setProductIdTag(findViewById(R.id.act_txt_gtalk), TC_GTALK,
					Var.toString(center.get("gtalk.center"), ""));
			WidgetHelper.setProductIdTag(findViewById(R.id.act_txt_telegram), TC_TELEGRAM,
					Var.toString(center.get("telegram.center"), ""));
		}
		adapter.clear();
		for (String key : grouped_products.keySet()) {
			// CENTER and "REQUEST KEY" are not categories, so they are left out of the list.
			if (!key.equals("CENTER") && !key.equals("REQUEST KEY")) {
				TxtEntity modelItem = new TxtEntity(key);
				adapter.addItem(modelItem);
			}
		}
		// Clearing the search text when switching lists keeps a filter from the previous level
		// from hiding the new items.
		setSearchText("");
		findViewById(R.id.txt_list_product).setVisibility(View.GONE);

		if (searchItem != null)
			searchItem.setVisible(true);
	}

	@SuppressWarnings("unchecked")
	private void showLevel2(String key) {
		// A category whose value is not a map leaves the adapter unchanged, but the search text is
		// still reset.
		Object items = grouped_products.get(key);
		if (items instanceof HashMap) {
			try {
				HashMap<String, Object> mapped_items = (HashMap<String, Object>) items;
				adapter.clear();
				for (String sub_key : mapped_items.keySet()) {
					TxtEntity modelItem = new TxtEntity(sub_key);
					adapter.addItem(modelItem);
				}
			} catch (Exception e){}
		}
		setSearchText("");
		findViewById(R.id.txt_list_product).setVisibility(View.GONE);

		if (searchItem != null)
			searchItem.setVisible(true);
	}

	@SuppressWarnings("unchecked")
	private void showLevel3(String key, String sub_key) {
		// Null when the category or group entry is missing or is not a map; then only the search
		// text is reset.
		HashMap<String, Object> mapped_items = innerDataAsProducts(key, sub_key);
		if (mapped_items != null) {
			adapter.clear();
			boolean is_show_separator_inquiry = false;
			boolean is_show_separator_payment = false;
			// source keys are "inquiry_text", "inquiry_text2" .. "inquiry_text4" (same for payment)
			for (int i = 0; i < 4; i++) {
				String inquiry_format = "";
				// Each pass i reads the suffixed source keys, while the item tag always uses i
				// itself, so "inquiry_text2" is tagged "inquiry_text1".
				if (i != 0)
					inquiry_format = String.valueOf(i + 1);

				String v_inquiry = "inquiry_text" + inquiry_format;
				String id_inquiry = "inquiry_text" + String.valueOf(i);
				if (mapped_items.containsKey(v_inquiry)) {
					FormatEntity item = new FormatEntity(Var.toString(mapped_items.get(v_inquiry), ""), id_inquiry);
					item.isPay = false;
					// The first inquiry format and the first payment format each get a heading;
					// later ones of the same kind get an "or" separator instead, as bound in
					// FormatEntity.
					item.showSeparator = is_show_separator_inquiry;
					item.contoh = Var.toString(mapped_items.get(v_inquiry + "_contoh"), "");
					adapter.addItem(item);

					is_show_separator_inquiry = true;
				}
				String v_payment = "payment_text" + inquiry_format;
				String id_payment = "payment_text" + String.valueOf(i);
				if (mapped_items.containsKey(v_payment)) {
					FormatEntity item = new FormatEntity(Var.toString(mapped_items.get(v_payment), ""), id_payment);
					item.isPay = true;
					item.showSeparator = is_show_separator_payment;
					item.contoh = Var.toString(mapped_items.get(v_payment + "_contoh"), "");
					adapter.addItem(item);

					is_show_separator_payment = true;
				}
			}

			// The table header is rebuilt whenever a list is present, but the table section is
			// only made visible when the list has entries.
			Object potential_list = mapped_items.get("grup_produk_list");
			if (potential_list instanceof ArrayList) {
				ArrayList<HashMap<String, Object>> p_list = (ArrayList<HashMap<String, Object>>) potential_list;
				if (!p_list.isEmpty())
					findViewById(R.id.txt_list_product).setVisibility(View.VISIBLE);
				list_product_table.removeAllViews();
				String header_code = getString(R.string.label_product_code);
				String header_product = getString(R.string.label_product);
				addTableRow(header_code, header_product, true);
				for (HashMap<String, Object> h_product : p_list) {
					// Rows with product id "PLNPRA" appear only under the "PLN PRABAYAR" group;
					// elsewhere they are skipped.
					if (!sub_key.equals("PLN PRABAYAR") && ((String) h_product.get("produk_id")).equals("PLNPRA"))
						continue;
					addTableRow((String) h_product.get("produk_id"), (String) h_product.get("produk"), false);
				}
			}
		}
		setSearchText("");

		// Search is hidden at level 3; showLevel1 and showLevel2 show it again.
		if (searchItem != null)
			searchItem.setVisible(false);
	}

	/**
	 * Appends one two-column row to the product table; header rows use the bb_section_v2 style and
	 * the colorHeading2 color, while data rows use colorHeading.
	 */
	private void addTableRow(String col1, String col2, boolean is_header){
		int dp8  = (int) getResources().getDimension(R.dimen.bb_padding);
		int fSize = (int) MetricUtil.spFromPx(this, R.dimen.bb_text_size_small);
		AppCompatTextView tCol1;
		AppCompatTextView tCol2;
		int color;
		if (is_header) {
			color = ResourcesCompat.getColor(getResources(), R.color.colorHeading2, null);
			tCol1 = new AppCompatTextView(new ContextThemeWrapper(this, R.style.bb_section_v2));
			tCol2 = new AppCompatTextView(new ContextThemeWrapper(this, R.style.bb_section_v2));
		} else {
			color = ResourcesCompat.getColor(getResources(), R.color.colorHeading, null);
			tCol1 = new AppCompatTextView(this);
			tCol2 = new AppCompatTextView(this);
		}

		// The two columns share this params object with weight 1 each against the row's weight sum
		// of 2, so each takes half the row width.
		LinearLayout.LayoutParams tc = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		tc.weight = 1.0f;
		tc.gravity = Gravity.CENTER_VERTICAL;

		tCol1.setGravity(Gravity.CENTER_VERTICAL);
		tCol1.setPadding(dp8, dp8, dp8, dp8);
		tCol1.setTextColor(color);
		tCol1.setTextSize(fSize);
		tCol1.setText(col1);
		tCol1.setLayoutParams(tc);

		tCol2.setGravity(Gravity.CENTER_VERTICAL);
		tCol2.setPadding(dp8, dp8, dp8, dp8);
		tCol2.setTextColor(color);
		tCol2.setTextSize(fSize);
		tCol2.setText(col2);
		tCol2.setLayoutParams(tc);

		LinearLayout table = new LinearLayout(this);
		table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		table.setWeightSum(2.0f);
		table.addView(tCol1);
		table.addView(tCol2);
		list_product_table.addView(table);
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> innerDataAsProducts(String key, String sub_key) {
		Object items = grouped_products.get(key);
		if (items instanceof HashMap) {
			try {
				HashMap<String, Object> mapped_items = (HashMap<String, Object>) items;
				Object kpms = mapped_items.get(sub_key);
				if (kpms instanceof HashMap)
					return (HashMap<String, Object>) kpms;
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Row item for a category or product-group name; two items are equal when their names are
	 * equal.
	 */
	private class TxtEntity extends AbstractFlexibleItem<TxtViewHolder> implements IFilterable<String> {
		String txt;

		TxtEntity(String txt) {
			this.txt = txt;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof TxtEntity) {
				TxtEntity inItem = (TxtEntity) o;
				return inItem.txt.equals(this.txt);
			}
			return false;
		}

		@Override
		public int getLayoutRes() {
			return R.layout.component_list_product;
		}

		@Override
		public TxtViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
			return new TxtViewHolder(view, adapter);
		}

		@Override
		public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, TxtViewHolder holder, int position, List<Object> payloads) {
			holder.clp_name.setText(this.txt);
		}

		@Override
		public boolean filter(String constraint) {
			// Case-insensitive substring match, so "pul" matches "PULSA"; an empty constraint
			// matches every item.
			return txt.toLowerCase().contains(constraint.toLowerCase());
		}
	}

	private class TxtViewHolder extends FlexibleViewHolder {
		TextView clp_name;

		public TxtViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			clp_name = (TextView) view.findViewById(R.id.clp_name);
		}
	}

	/**
	 * Row item for one inquiry or payment format text; isPay chooses the heading label and panel
	 * background, and contoh holds HTML example text.
	 */
	private class FormatEntity extends AbstractFlexibleItem<FormatHolder> {
		private boolean isPay = false;
		private boolean showSeparator = false;
		private String format;
		private String tag;
		private String contoh;

		FormatEntity(String format, String tag) {
			this.format = format;
			this.tag = tag;
		}

		@Override
		public boolean equals(Object o) {
			// Returns false for every object, itself included, so the adapter never treats two
			// format items as the same item.
			return false;
		}

		@Override
		public int getLayoutRes() {
			return R.layout.component_format_text;
		}

		@Override
		public FormatHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
			return new FormatHolder(view, adapter);
		}

		@Override
		public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, FormatHolder holder, int position, List<Object> payloads) {
			// A separator row shows a centered "or" label with no background; otherwise the
			// heading names the format kind on the accent background in the inverse heading color.
			if (showSeparator) {
				holder.txt_separator.setText(R.string.label_or);
				holder.txt_separator.setBackgroundResource(0);
				holder.txt_separator.setTextColor(colorHeading);
				holder.txt_separator.setGravity(Gravity.CENTER);
			} else {
				if (isPay)
					holder.txt_separator.setText(R.string.label_pay_format);
				else
					holder.txt_separator.setText(R.string.label_inq_format);
				holder.txt_separator.setBackgroundResource(R.color.colorAccent);
				holder.txt_separator.setTextColor(colorHeadingInverse);
				holder.txt_separator.setGravity(Gravity.CENTER_VERTICAL);
			}
			holder.txt_format.setText(this.format);
			// Payment formats use the red rounded panel and inquiry formats the green one.
			holder.txt_format.setBackgroundResource(isPay ? R.drawable.panel_white_rounded_red : R.drawable.panel_white_rounded_green);
			holder.txt_example.setText(Compat.Html_fromHtml(contoh));
		}
	}

	private class FormatHolder extends FlexibleViewHolder {
		TextView txt_separator;
		TextView txt_format;
		TextView txt_example;

		public FormatHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			txt_separator = (TextView) view.findViewById(R.id.txt_separator);
			txt_format = (TextView) view.findViewById(R.id.txt_format);
			txt_example = (TextView) view.findViewById(R.id.txt_example);
		}
	}
}
