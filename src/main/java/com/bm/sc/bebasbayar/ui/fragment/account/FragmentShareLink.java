/*
 * Shows a dialog with three shareable affiliate links for one outlet: a web landing link, a Play
 * Store link with an install referrer, and a landing-page redirect to the store. onViewCreated
 * reads the outlet id and landing URL from the arguments built by setupDefaultBundle, then asks
 * the server for the outlet's affiliate code through fetchLinkAffiliate. The links are filled and
 * the click listeners wired only in the callback, which runs only when the response carries a
 * non-empty data list; otherwise the dialog reports the failure and dismisses itself. onClick
 * copies or shares the current text of the matching link view.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.format.Mapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FragmentShareLink extends BaseDialogFragment {
	/**
	 * Base landing URL; the code and the "play-store/" segment are appended to it directly, with
	 * no separator added.
	 */
	private String	url_landing;
	private String	id_outlet;

	@Override
	public void onViewCreated(@NonNull final View v, @Nullable Bundle savedInstanceState){
		super.onViewCreated(v, savedInstanceState);
		// Both arguments must be read before fetchLinkAffiliate runs, because the request body
		// carries id_outlet; the keys match those written by setupDefaultBundle.
		url_landing = getArguments().getString("url_landing");
		id_outlet = getArguments().getString("id_outlet");
		// The typeface is loaded once here and captured by the callback, which applies it to all
		// three link views.
		final Typeface  tf = Typeface.createFromAsset(getActivity().getAssets(),getString(R.string.font_invoice));
		fetchLinkAffiliate(new BBCallback<APIMessageWrapper>() {
			@Override
			public void do_callback(int index, APIMessageWrapper item) {
				TextView t_link = (TextView) v.findViewById(R.id.link_web);
				t_link.setTypeface(tf,Typeface.BOLD);
				TextView t_appstore = (TextView) v.findViewById(R.id.link_ps);
				t_appstore.setTypeface(tf,Typeface.BOLD);
				TextView t_appstore_l = (TextView) v.findViewById(R.id.link_pss);
				t_appstore_l.setTypeface(tf,Typeface.BOLD);
				// fetchLinkAffiliate calls back only when data is a non-empty ArrayList, so get(0)
				// cannot go out of range; for a code "abc" the parameter becomes "?b=abc".
				String param = "?b=" + (String) ((ArrayList) item.getItem("data")).get(0);
				t_link.setText(url_landing + param);
				// The link views themselves match no copy or share id in onClick, so their taps
				// fall through to super.onClick.
				t_link.setOnClickListener(FragmentShareLink.this);
				// The referrer map is turned into a query string and then URL-encoded as a whole,
				// so it travels as the single value of the store URL's referrer parameter.
				HashMap refMap = new HashMap<>();
				refMap.put("utm_source", id_outlet);
				refMap.put("utm_medium", "android");
				refMap.put("utm_term", "upline");
				refMap.put("utm_content", "registrasi%20dengan%20upline%20" + id_outlet);
				refMap.put("utm_campaign", "SPEEDCASH".toLowerCase(Locale.getDefault()));
				String u_param = "";
				// If the encoding throws, u_param stays empty and the store URL ends with
				// "referrer=" and nothing after it.
				try {
					u_param = URLEncoder.encode(Mapper.mapToQueryString(refMap), "UTF-8");
				} catch (UnsupportedEncodingException e){
				}
				String url = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "&referrer=";
				url += u_param;
				t_appstore.setText(url);
				t_appstore.setOnClickListener(FragmentShareLink.this);
				// For the code "abc" this yields url_landing + "play-store/?b=abc".
				t_appstore_l.setText(url_landing + "play-store/" + param);
				t_appstore_l.setOnClickListener(FragmentShareLink.this);
				v.findViewById(R.id.link_web_copy).setOnClickListener(FragmentShareLink.this);
				v.findViewById(R.id.link_web_share).setOnClickListener(FragmentShareLink.this);
				v.findViewById(R.id.link_ps_copy).setOnClickListener(FragmentShareLink.this);
				v.findViewById(R.id.link_ps_share).setOnClickListener(FragmentShareLink.this);
				v.findViewById(R.id.link_pss_copy).setOnClickListener(FragmentShareLink.this);
				v.findViewById(R.id.link_pss_share).setOnClickListener(FragmentShareLink.this);
			}
		});
	}

	@Override
	protected int getLayoutResource(){
		return R.layout.component_detail_affiliasi_filled;
	}

	@Override
	public void onClick(View v){
		// Each copy or share button reads the text of its paired link view at click time, so it
		// acts on whatever the callback set; any other view id goes to the base class.
		if(v.getId() == R.id.link_web_copy){
			Affinity.copy(getActivity(),((TextView)getRootView().findViewById(R.id.link_web)).getText().toString());
		}else if(v.getId() == R.id.link_web_share){
			Affinity.send_general(getActivity(),((TextView)getRootView().findViewById(R.id.link_web)).getText().toString(),getString(R.string.app_name),"Pilih tujuan share");
		}else if(v.getId() == R.id.link_ps_copy){
			Affinity.copy(getActivity(),((TextView)getRootView().findViewById(R.id.link_ps)).getText().toString());
		}else if(v.getId() == R.id.link_ps_share){
			Affinity.send_general(getActivity(),((TextView)getRootView().findViewById(R.id.link_ps)).getText().toString(),getString(R.string.app_name),"Pilih tujuan share");
		}else if(v.getId() == R.id.link_pss_copy){
			Affinity.copy(getActivity(),((TextView)getRootView().findViewById(R.id.link_pss)).getText().toString());
		}else if(v.getId() == R.id.link_pss_share){
			Affinity.send_general(getActivity(),((TextView)getRootView().findViewById(R.id.link_pss)).getText().toString(),getString(R.string.app_name),"Pilih tujuan share");
		}else{
			super.onClick(v);
		}
	}

	/**
	 * Sends a non-cancelable, credentialed, unencrypted GET to merchants/linkafiliasi with the
	 * outlet id, and passes the parsed response to callback only when its data item is a non-empty
	 * list.
	 */
	private void fetchLinkAffiliate(final BBCallback<APIMessageWrapper> callback){
		APIMessageWrapper wrapper = new APIMessageWrapper();
		wrapper.setItem("id", id_outlet);
		MessageComposer composer = new MessageComposer(2,"merchants/linkafiliasi");
		composer.setRequest_method("GET");
		composer.setData_type(2);
		composer.setIs_credential(true);
		composer.setIs_cancelable(false);
		composer.setIs_encrypted(false);
		composer.setMessageProcess(new MessageProcess(){
			@Override
			public void preProcess(){
			}

			@Override
			public void afterProcess(BaseMessage response){
				APIMessageWrapper wrapper = new APIMessageWrapper(response);
				if(wrapper.isOK() && wrapper.getItem("data") instanceof ArrayList && !((ArrayList) wrapper.getItem("data")).isEmpty()){
					if(callback != null) callback.do_callback(0, wrapper);
				}else{
					// On failure the dialog shows the message and closes itself, so the callback
					// never runs and the links are never filled.
					Affinity.info(FragmentShareLink.this.getActivity(), false, "Gagal mengambil data komunitas Anda, silahkan ulangi beberapa saat lagi.");
					FragmentShareLink.this.dismiss();
				}
			}

			@Override
			public void backgroundProcess(long processed, long total, boolean status){
			}
		});
		MessageSender sender = new MessageSender(getActivity(), composer);
		sender.setRequestMessage(wrapper);
		sender.execute();
	}

	@Override
	public Bundle setupDefaultBundle(Object... args){
		Bundle b = new Bundle();
		b.putString("title:tag", "Info Komunitas");
		b.putString("id_outlet", (String) args[0]);
		b.putString("url_landing", (String) args[1]);
		return b;
	}
}
