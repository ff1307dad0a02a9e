/*
 * Shows a fixed list of seven promotion channels and, on start, asks the server for the merchant's
 * affiliate code to build three shareable links. Picking a channel swaps the same RecyclerView
 * over to a channel-specific adapter from PromotionAdapterFactory, and Back swaps the channel list
 * in again. The affiliate suffix kept in masked_id is passed to every channel adapter, so it is
 * null for any channel picked before the link response arrives. Channel content comes either from
 * the adapter itself or from a second request, whose response is dropped if another channel has
 * been picked since it was sent.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.AbstractPromotionAdapter;
import com.bm.sc.bebasbayar.adapter.list.ProdukListAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.PromotionAdapterFactory;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.widget.FlexLayoutManager;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.format.Mapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MediaPromosiActivity extends BaseActivity implements AdapterInvoker {
	private TextView promotion_title;
	private RecyclerView promotion_list;
	private ProdukListAdapter produkListAdapter;
	private AbstractPromotionAdapter promotionAdapter;
	/**
	 * Holds "?b=" followed by the first item of the link response's data list; it stays null until
	 * that response succeeds and on any failure.
	 */
	private String masked_id;

	@Override protected int getLayoutResource() {return R.layout.activity_media_promosi;}
	@Override protected String getWikiNameSpace() {return null;}

	@Override public boolean isEligibleForFavorit() {return false;}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The empty string fills the title resource's format argument, and the code string
		// ("p_splash" and so on) is what adapterResult later hands to PromotionAdapterFactory and
		// the content request.
		ProdukListEntity p_splash = new ProdukListEntity("p_splash", getString(R.string.promotion_page, ""));
		p_splash.setDrawable_res(R.drawable.ic_if_promotion_page);
		p_splash.setSubname(getString(R.string.promotion_page_detail));

		ProdukListEntity p_banner = new ProdukListEntity("p_banner", getString(R.string.promotion_banner, ""));
		p_banner.setDrawable_res(R.drawable.ic_if_promotion_banner);
		p_banner.setSubname(getString(R.string.promotion_banner_detail));

		ProdukListEntity p_sl_text = new ProdukListEntity("p_sl_text", getString(R.string.promotion_posting, ""));
		p_sl_text.setDrawable_res(R.drawable.ic_if_promotion_posting);
		p_sl_text.setSubname(getString(R.string.promotion_posting_detail));

		ProdukListEntity p_sms = new ProdukListEntity("p_sms", getString(R.string.promotion_sms, ""));
		p_sms.setDrawable_res(R.drawable.ic_if_promotion_sms);
		p_sms.setSubname(getString(R.string.promotion_sms_detail));

		ProdukListEntity p_twitter = new ProdukListEntity("p_twitter", getString(R.string.promotion_twitter, ""));
		p_twitter.setDrawable_res(R.drawable.ic_if_promotion_twitter);
		p_twitter.setSubname(getString(R.string.promotion_twitter_detail));

		ProdukListEntity p_sl_email = new ProdukListEntity("p_sl_email", getString(R.string.promotion_email, ""));
		p_sl_email.setDrawable_res(R.drawable.ic_if_promotion_email);
		p_sl_email.setSubname(getString(R.string.promotion_email_detail));

		ProdukListEntity p_meme = new ProdukListEntity("p_meme", getString(R.string.promotion_meme, ""));
		p_meme.setDrawable_res(R.drawable.ic_if_promotion_meme);
		p_meme.setSubname(getString(R.string.promotion_meme_detail));

		// Insertion order is the on-screen order of the channels.
		ArrayList<ProdukListEntity> entity_list = new ArrayList<>();
		entity_list.add(p_splash);
		entity_list.add(p_banner);
		entity_list.add(p_sl_text);
		entity_list.add(p_sms);
		entity_list.add(p_twitter);
		entity_list.add(p_sl_email);
		entity_list.add(p_meme);

		promotion_title = (TextView) findViewById(R.id.promotion_title);
		promotion_list = (RecyclerView) findViewById(R.id.promotion_list);
		promotion_list.setLayoutManager(new FlexLayoutManager(this, RecyclerView.VERTICAL, false));
		produkListAdapter = new ProdukListAdapter(this);
		produkListAdapter.setViewAnimator(ViewAnimator.createAnimator(promotion_list));
		produkListAdapter.updateList(entity_list);
		promotion_list.setAdapter(produkListAdapter);
		// Scrolling is left to the enclosing view, which the selection handlers scroll back to
		// this list's top through promotion_scroll.
		promotion_list.setNestedScrollingEnabled(false);

		// Must run after produkListAdapter is created, because the request's preProcess puts that
		// adapter into its loading state.
		get_link();
	}

	@Override
	public void onBackPressed() {
		// A channel adapter is showing, so Back returns to the channel list instead of closing the
		// activity; promotionAdapter is kept and is replaced on the next pick.
		if(promotion_list.getAdapter() instanceof AbstractPromotionAdapter) {
			promotion_title.setText(R.string.promotion_list);
			promotion_list.setAdapter(produkListAdapter);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void adapterResult(BaseAdapter adapter, Object selected, int id) {
		// Taps coming from a channel adapter, or selections that are not channel entities, are
		// ignored here.
		if(adapter instanceof ProdukListAdapter && selected instanceof ProdukListEntity) {
			ProdukListEntity entity = (ProdukListEntity) selected;
			promotion_title.setText(entity.getName());
			// A new adapter is built on every pick, so any earlier one and its data are discarded.
			promotionAdapter = PromotionAdapterFactory.getPromotionAdapter(this, entity.getCode(), masked_id);
			promotionAdapter.setViewAnimator(ViewAnimator.createAnimator(promotion_list));
			promotion_list.setAdapter(promotionAdapter);
			// A non-null list means the adapter supplies its own entries; null means its content
			// must be fetched from the server using the channel code.
			ArrayList data_list = promotionAdapter.itsOwnData();
			if(data_list != null) {
				promotionAdapter.updateList(data_list);
				scrollToElementTop(R.id.promotion_scroll, promotion_list);
			} else {
				loadLetterList(entity.getCode());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// These three views receive this listener only after a successful link response, so before
		// that, or after a failure, their taps do nothing here; every other click goes to
		// BaseActivity.
		if(v.getId() == R.id.promotion_web_replica_text || v.getId() == R.id.promotion_play_replica_text || v.getId() == R.id.promotion_ps_replica_text) {
			String text = ((TextView) v).getText().toString();
			// The link is copied first and then passed to the share helper with the app name and
			// the chooser title.
			Affinity.copy(this, text);
			Affinity.send_general(this, text, getString(R.string.app_name), "Pilih Tujuan Share:");
		} else {
			super.onClick(v);
		}
	}

	@Override public Activity getInvokerActivity() {return this;}

	private void get_link() {
		// The merchant id is both the request parameter and the value placed in the referral
		// parameters below.
		String idmerchant = appSession.retrieve("prop:app:merchantid");

		APIMessageWrapper apiMessage = new APIMessageWrapper();
		apiMessage.setItem("id", idmerchant);

		MessageComposer messageComposer = new MessageComposer(2, "merchants/linkafiliasi");
		messageComposer.setRequest_method("GET");
		messageComposer.setData_type(2);
		messageComposer.setIs_credential(true);
		// No progress dialog is shown; the list adapter's loading state set in preProcess is the
		// only sign of the pending request.
		messageComposer.setIs_show_progress(false);
		messageComposer.setIs_cancelable(false);
		messageComposer.setIs_encrypted(false);
		messageComposer.setMessageProcess(new MessageProcess() {
			@Override public void backgroundProcess(long progress, long current, boolean is_download) {}

			@Override
			public void preProcess() {
				produkListAdapter.setLoadingState(true);
			}

			@Override
			public void afterProcess(BaseMessage response) {
				APIMessageWrapper messageWrapper = new APIMessageWrapper(response);

				TextView promotion_web_replica_text = (TextView) findViewById(R.id.promotion_web_replica_text);
				TextView promotion_play_replica_text = (TextView) findViewById(R.id.promotion_play_replica_text);
				TextView promotion_ps_replica_text = (TextView) findViewById(R.id.promotion_ps_replica_text);
				// Success needs an OK status and a non-empty list under "data". For example, data
				// ["abc"] gives masked_id "?b=abc", a web link of landing URL + "?b=abc" and a
				// Play Store page link of landing URL + "play-store/?b=abc".
				if(messageWrapper.isOK() && messageWrapper.getItem("data") instanceof ArrayList && !((ArrayList) messageWrapper.getItem("data")).isEmpty()) {
					ArrayList value = (ArrayList) messageWrapper.getItem("data");
					masked_id = "?b="+ (String) value.get(0);
					promotion_web_replica_text.setText(configSession.retrieveMap("prop:conf:url", "landing") + masked_id);
					promotion_web_replica_text.setOnClickListener(MediaPromosiActivity.this);

					// referral parameters passed to the Play Store link
					HashMap params = new HashMap<>();
					params.put("utm_source", idmerchant);
					params.put("utm_medium", "android");
					params.put("utm_term", "upline");
					params.put("utm_content", "registrasi%20dengan%20upline%20"+ idmerchant);
					// The campaign value is lowercased with the device's default locale.
					params.put("utm_campaign", "SPEEDCASH".toLowerCase(Locale.getDefault()));
					String params_string = "";
					try {
						// The whole query string from Mapper is URL-encoded once more so that it
						// can ride as the value of the single referrer parameter.
						params_string = URLEncoder.encode(Mapper.mapToQueryString(params), "UTF-8");
					} catch(UnsupportedEncodingException e) {}

					promotion_play_replica_text.setText("https://play.google.com/store/apps/details?id="+ getPackageName() +"&referrer="+ params_string);
					promotion_play_replica_text.setOnClickListener(MediaPromosiActivity.this);

					promotion_ps_replica_text.setText(configSession.retrieveMap("prop:conf:url", "landing") + "play-store/" + masked_id);
					promotion_ps_replica_text.setOnClickListener(MediaPromosiActivity.this);

					produkListAdapter.setLoadingState(false);
				} else {
					// On failure the channel list is hidden, all three link views show the error
					// text and get no click listener, and masked_id stays as it was.
					produkListAdapter.setHiddenState(true);
					promotion_web_replica_text.setText(R.string.error_connection_response);
					promotion_play_replica_text.setText(R.string.error_connection_response);
					promotion_ps_replica_text.setText(R.string.error_connection_response);
					Affinity.info(MediaPromosiActivity.this, false, getString(R.string.error_connection_response));
				}
			}
		});

		MessageSender sender = new MessageSender(this, messageComposer);
		sender.setRequestMessage(apiMessage);
		sender.execute();
	}

	private void loadLetterList(String type) {
		// Captures the adapter current at request time, so the response can tell whether the user
		// picked another channel meanwhile.
		final AbstractPromotionAdapter requestAdapter = promotionAdapter;
		APIMessageWrapper apiMessage = new APIMessageWrapper();
		apiMessage.setItem("type", type);
		apiMessage.setItem("is_published", "1");
		apiMessage.setItem("lang", "ID");
		apiMessage.setItem("appid", "bb");

		MessageComposer messageComposer = new MessageComposer(2, "web/contents");
		messageComposer.setRequest_method("GET");
		messageComposer.setData_type(2);
		messageComposer.setIs_credential(true);
		messageComposer.setIs_show_progress(false);
		messageComposer.setIs_cancelable(false);
		messageComposer.setIs_encrypted(false);
		messageComposer.setMessageProcess(new MessageProcess() {
			@Override public void backgroundProcess(long progress, long current, boolean is_download) {}
			@Override public void preProcess() {}

			@Override
			public void afterProcess(BaseMessage response) {
				// A newer pick replaced promotionAdapter, so this response belongs to a discarded
				// adapter and is dropped. Going Back does not clear the field, so a late response
				// still fills the hidden adapter.
				if(requestAdapter != promotionAdapter) return;
				APIMessageWrapper wrapper = new APIMessageWrapper(response);
				if(wrapper.isOK()) {
					// The response's data list replaces the adapter content; on failure only the
					// loading state is cleared and the list is left unchanged.
					promotionAdapter.updateList(wrapper.getData());
					scrollToElementTop(R.id.promotion_scroll, promotion_list);
				} else {
					promotionAdapter.setLoadingState(false);
				}
			}
		});

		MessageSender sender = new MessageSender(this, messageComposer);
		sender.setRequestMessage(apiMessage);
		sender.execute();
	}
}
