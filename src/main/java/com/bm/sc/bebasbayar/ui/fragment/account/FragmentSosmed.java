/*
 * Lists the social media accounts linked to an outlet and lets the user link a Google or Facebook
 * account or unlink one from its row. onViewCreated builds the adapter and list, loads the current
 * links with getData, and wires the two sign-in buttons. Both sign-in flows end by sending
 * actSosmed a request with is_active 1, while a row's unlink button sends one with is_active 0;
 * after any successful change getData reloads the list. Fragment fields carry state between these
 * steps: mGoogleSignInClient from googleHandler is used by actSosmed to revoke Google access, and
 * callbackManager from facebookHandler receives the Facebook login result through
 * onActivityResult.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSosmed extends Fragment {
	private View			layout;
	private String			id_outlet;
	private SosmedAdapter	adapter;
	/**
	 * Reused across reloads: getData clears and refills it, then hands it to the adapter.
	 */
	private ArrayList<Object> list;

	private GoogleSignInClient mGoogleSignInClient;
	/**
	 * Request code that onActivityResult uses to tell the Google sign-in result apart from results
	 * for other callers.
	 */
	private final int RESULT_CODE_GSIGN = 1611;

	/**
	 * Creates the fragment with the outlet id stored in its arguments, where onViewCreated reads
	 * it.
	 */
	public static FragmentSosmed instance(String id_outlet) {
		Bundle args = new Bundle();
		args.putString("id_outlet", id_outlet);
		FragmentSosmed fragment = new FragmentSosmed();
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.fragment_sosmed,container,false);
		return layout;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		id_outlet = getArguments().getString("id_outlet");

		list = new ArrayList<>();
		// The invoker is called from a row's unlink button and turns that row's map into a
		// deactivation request.
		adapter = new SosmedAdapter(new AdapterInvoker<Object>(){
			@Override
			public Activity getInvokerActivity(){
				return getActivity();
			}

			@Override
			public void adapterResult(BaseAdapter adapter, final Object item, int position) {
				// Rows are maps from the status response; a missing key becomes an empty string
				// rather than null.
				HashMap<String, String> _item = (HashMap) item;
				String provider = Var.toString(_item.get("provider"), "");
				String id_social = Var.toString(_item.get("social_id"), "");
				String display_name = Var.toString(_item.get("display_name"), "");

				APIMessageWrapper wrapper = new APIMessageWrapper();
				wrapper.setItem("id_outlet", id_outlet);
				wrapper.setItem("provider", provider);
				wrapper.setItem("display_name", display_name);
				wrapper.setItem("id_social", id_social);
				// is_active 0 marks this as an unlink; actSosmed uses it to choose the success
				// toast, the local sign-out and the error text.
				wrapper.setItem("is_active", 0);

				actSosmed(wrapper);
			}
		});
		RecyclerView rv = view.findViewById(R.id.rv_sosmed);
		rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		rv.setAdapter(adapter);
		// googleHandler sets mGoogleSignInClient, which actSosmed reads when unlinking a Google
		// account, and facebookHandler sets callbackManager, which onActivityResult forwards
		// results to.
		getData();
		googleHandler();
		facebookHandler();
	}

	/**
	 * POSTs the prepared wrapper to socialmedia/change_status. On success it reloads the list, and
	 * for an unlink it also toasts and signs the user out of that provider on the device; on
	 * failure response code "02" gets its own message, and any other failure gets a message chosen
	 * by is_active.
	 */
	private void actSosmed(APIMessageWrapper msg) {
		Log.e("ActSosmed", "msg: "+msg.toString());
		if (msg == null) return;

		MessageComposer composer = new MessageComposer(2,"socialmedia/change_status");
		composer.setIs_encrypted(false);
		composer.setRequest_method("POST");
		composer.setMessageProcess(new MessageProcess() {
			@Override
			public void preProcess() {

			}

			@Override
			public void afterProcess(BaseMessage response) {
				APIMessageWrapper wrapper = new APIMessageWrapper(response);
				if (wrapper.isOK()) {
					// A missing is_active reads as -1, so it is handled like a link request, not
					// an unlink.
					if (Var.toInt(msg.getItem("is_active"), -1) == 0) {
						String message = String.format("Sukses melepaskan akun  %s - %s",
								Var.toString(msg.getItem("provider"), "").toLowerCase(),
								Var.toString(msg.getItem("display_name"), ""));
						Affinity.toast(getActivity(), message);
						// This compares the provider exactly with "FACEBOOK", so any other value,
						// including "GOOGLE", takes the Google branch, which revokes access only
						// when a Google account is still signed in on the device.
						if (Var.toString(msg.getItem("provider"), "").equals("FACEBOOK")) {
							LoginManager.getInstance().logOut();
						} else {
							GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
							if (account != null) mGoogleSignInClient.revokeAccess();
						}
					}
					getData();
				}else{
					if (wrapper.getResponse_code().equals("02"))
						Affinity.info(getActivity(), false, "Akun media sosial sudah ditautkan ke akun BebasBayar lain, mohon gunakan akun lain.");
					else
						Affinity.info(getActivity(), false, (Var.toInt(msg.getItem("is_active"), -1) == 0? "Gagal menonaktifkan akun, mohon ulangi beberapa saat lagi." : "Gagal menanutkan akun, mohon ulangi beberapa saat lagi."));
				}
			}

			@Override
			public void backgroundProcess(long processed, long total, boolean status) {

			}
		});
		MessageSender sender = new MessageSender(getActivity(),composer);
		sender.setRequestMessage(msg);
		sender.execute();
	}

	/**
	 * Loads the outlet's linked accounts from socialmedia/status. The list is cleared before
	 * refilling, so if reading the response throws, the adapter is given an empty list.
	 */
	private void getData() {
		APIMessageWrapper message = new APIMessageWrapper();
		message.setItem("id_outlet", id_outlet);
		MessageComposer composer = new MessageComposer(2,"socialmedia/status");
		composer.setIs_encrypted(false);
		composer.setMessageProcess(new MessageProcess() {
			@Override
			public void preProcess() {

			}

			@Override
			public void afterProcess(BaseMessage response) {
				APIMessageWrapper wrapper = new APIMessageWrapper(response);
				try {
					list.clear();
					list.addAll(wrapper.getData());
					adapter.updateList(list);
				} catch (Exception e) { e.printStackTrace(); adapter.updateList(new ArrayList<>()); }
			}

			@Override
			public void backgroundProcess(long processed, long total, boolean status) {

			}
		});
		MessageSender sender = new MessageSender(getActivity(),composer);
		sender.setRequestMessage(message);
		sender.execute();
	}

	/**
	 * Builds a client that asks for the account email; the button starts the sign-in screen, and
	 * its result comes back in onActivityResult under RESULT_CODE_GSIGN.
	 */
	private void googleHandler() {
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();
		mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
		layout.findViewById(R.id.btn_google).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
				startActivityForResult(signInIntent, RESULT_CODE_GSIGN);
			}
		});
	}

	/**
	 * callbackManager must exist before the callback is registered and before any result is
	 * forwarded to it in onActivityResult, which is the only path by which the login result
	 * reaches this callback.
	 */
	private void facebookHandler() {
		callbackManager = CallbackManager.Factory.create();
		layout.findViewById(R.id.btn_fb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("email"));
			}
		});

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult loginResult) {
				Log.w("FBLOGIN", loginResult.toString());
				GraphRequest request = GraphRequest.newMeRequest(
						loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(
									JSONObject object,
									GraphResponse response) {
								try {
									fb_resp = Mapper.jsonToMap(object);
									HashMap<String,Object> _img = (HashMap) fb_resp.get("picture");
									// The picture URL comes from the nested picture.data.url
									// object in the converted response.
									HashMap<String,Object> _img_data = (HashMap) _img.get("data");

									APIMessageWrapper wrapper = new APIMessageWrapper();
									wrapper.setItem("id_outlet", id_outlet);
									wrapper.setItem("provider", "FACEBOOK");
									wrapper.setItem("display_name", Var.toString(fb_resp.get("name"), ""));
									wrapper.setItem("id_social", Var.toString(fb_resp.get("id"), ""));
									// The photo URL is URL-encoded before it is sent; the adapter
									// URL-decodes the stored photo before loading it.
									wrapper.setItem("photo", URLEncoder.encode(Var.toString(_img_data.get("url"), "")));
									wrapper.setItem("token", loginResult.getAccessToken().getToken());
									wrapper.setItem("is_active", 1);
									actSosmed(wrapper);
								} catch (JSONException e) {
									// A JSON conversion failure reports the error and logs out of
									// Facebook, so no half-linked session stays on the device.
									Affinity.info(getActivity(), false, "Gagal menautkan akun facebook Anda.");
									LoginManager.getInstance().logOut();
								}
							}
						});
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,email,gender,birthday,picture.type(large)");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onError(FacebookException error) {
				Log.e("FBLOGIN", "Failed to login", error);
				Affinity.info(getActivity(), false, getActivity().getString(R.string.error_login_facebook, "facebook"));
			}
		});
	}

	/**
	 * Binds each linked account to a component_device row, and shows layout_sosmed_empty when the
	 * list is empty.
	 */
	private class SosmedAdapter extends BaseAdapter<Object,ViewHolder>
	{
		RequestManager requestManager;
		int sz_img = 0;
		public SosmedAdapter(AdapterInvoker<Object> invoker) {
			super(invoker);
			requestManager = Glide.with(invoker.getInvokerActivity());
			// The dimension in pixels divided by the density gives back its dp number, which is
			// then used as a pixel size: 96 px at density 2.0 gives 48.
			sz_img = (int) (invoker.getInvokerActivity().getResources().getDimension(R.dimen.bb_thumb_standard) / invoker.getInvokerActivity().getResources().getDisplayMetrics().density);
		}

		@Override
		protected int getLayoutInflated() {
			return R.layout.component_device;
		}

		@Override
		protected int getLayoutEmpty() {
			return R.layout.layout_sosmed_empty;
		}

		@Override
		protected boolean isInvokerAccepted(AdapterInvoker<Object> invoker) {
			return true;
		}

		@Override
		protected ViewHolder getViewHolder(View v,int iType) {
			return new ViewHolder(v);
		}

		@Override
		protected void bindLayoutInflated(final ViewHolder holder, final int position) {
			// The icon defaults to Google and switches to Facebook only when the provider,
			// lowercased and trimmed, equals "facebook"; it serves as both the placeholder and the
			// error image.
			final HashMap<String, String> item = (HashMap<String, String>) getItem(position);
			final String provider = Var.toString(item.get("provider"), "");
			int res = R.drawable.ic_google;
			if(provider.toLowerCase().trim().equals("facebook")) res = R.drawable.ic_fb;
			holder.device_name.setText(Var.toString(item.get("display_name"), ""));
			holder.device_loc.setText(provider);

			// The image view is sized to sz_img before the load, so the rounded bitmap fills a
			// square of that size.
			holder.device_img.getLayoutParams().width = sz_img;
			holder.device_img.getLayoutParams().height = sz_img;
			holder.device_img.requestLayout();
			requestManager.asBitmap().load(URLDecoder.decode(Var.toString(item.get("photo"), ""))).
					apply(new RequestOptions().placeholder(res).override(holder.device_img.getWidth(), holder.device_img.getHeight()).error(res).diskCacheStrategy(DiskCacheStrategy.ALL)).
					into(new SimpleTarget<Bitmap>() {
						@Override
						public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
							// The corner radius is 75% of sz_img: 48 gives 36.
							holder.device_img.setImageBitmap(Imagery.getRoundedCornerBitmap(resource, ((sz_img * 75)/100)));
							holder.device_img.requestLayout();
						}
					});
			// The unlink button passes the row map and position to the invoker, which sends the
			// deactivation request.
			holder.device_signoff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { invoker.adapterResult(SosmedAdapter.this, item, position); }
			});

			// Every row after the first gets a top margin, converted from the padding dimension in
			// the same pixel-to-dp way as sz_img.
			if(position > 0) {
				RecyclerView.LayoutParams lparams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
				lparams.setMargins(0,(int)(FragmentSosmed.this.getResources().getDimension(R.dimen.bb_padding) / FragmentSosmed.this.getResources().getDisplayMetrics().density),0,0);
				holder.itemView.setLayoutParams(lparams);
			}
		}
	}

	/**
	 * Holds the four views of a component_device row, found once when the holder is created.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder{
		ImageView device_img;
		ImageView device_signoff;
		TextView device_name;
		TextView device_loc;
		public ViewHolder(View itemView){
			super(itemView);
			device_img =  itemView.findViewById(R.id.device_img);
			device_signoff =  itemView.findViewById(R.id.device_signoff);
			device_name = itemView.findViewById(R.id.device_name);
			device_loc = itemView.findViewById(R.id.device_loc);
		}
	}

	/**
	 * Last Facebook profile response as a map, written in the Graph callback.
	 */
	private HashMap<String, Object> fb_resp;
	private CallbackManager callbackManager;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_CODE_GSIGN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				GoogleSignInAccount account = task.getResult(ApiException.class);
				APIMessageWrapper wrapper = new APIMessageWrapper();
				wrapper.setItem("id_outlet", id_outlet);
				wrapper.setItem("provider", "GOOGLE");
				wrapper.setItem("display_name", account.getDisplayName());
				wrapper.setItem("id_social", account.getId());
				wrapper.setItem("photo", String.valueOf(account.getPhotoUrl()));
				wrapper.setItem("token", Var.toString(account.getIdToken(), Var.toString(account.getServerAuthCode(), "")));
				wrapper.setItem("is_active", 1);
				actSosmed(wrapper);
			} catch (ApiException e) {
				Log.e("GSIGNIN", e.getMessage(), e);
				Affinity.info(getActivity(), false, "Gagal menautkan akun google Anda.");
			}
		} else {
			// Every other request code is forwarded to the Facebook callback manager and then to
			// the base class.
			callbackManager.onActivityResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
