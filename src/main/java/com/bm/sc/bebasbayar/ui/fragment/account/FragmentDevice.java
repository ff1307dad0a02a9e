/*
 * Shows the devices linked to an outlet account and lets the user sign a device off or switch a
 * two-step security feature on or off. onViewCreated reads the arguments set by instance, builds a
 * RecyclerView backed by DeviceAdapter and calls getData. getData pages through the devices/get
 * endpoint ten rows at a time, and the ms field stays set while a page is in flight so that
 * overlapping loads are dropped. Each row reverse-geocodes its stored location on a worker thread
 * and has a sign-off button that calls devices/disable and reloads the list. Toggling the checkbox
 * runs confirm, changeState, inputOtp and sendOtp in that order, and each refusal or failure path
 * along that chain toggles the checkbox back.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.ShowcaseHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.iface.ShowcaseInterface;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.LoginMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.Device;
import com.bm.sc.util.common.Var;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class FragmentDevice extends Fragment {

	/**
	 * Puts the three values into the argument bundle under the keys that onViewCreated reads back.
	 * onViewCreated calls getArguments without a null check, so the fragment must be created
	 * through this method.
	 */
	public static FragmentDevice instance(String id_outlet,String pin,String no_hp){
		Bundle bundle = new Bundle();
		bundle.putString("id_outlet", id_outlet);
		bundle.putString("pin", pin);
		bundle.putString("no_hp", no_hp);
		FragmentDevice f = new FragmentDevice();
		f.setArguments(bundle);
		return f;
	}

	/**
	 * Caches the four views of one component_device row so that binding does not search the layout
	 * again.
	 */
	private class DeviceHolder extends RecyclerView.ViewHolder{
		ImageView device_img;
		ImageView device_signoff;
		TextView device_name;
		TextView device_loc;

		DeviceHolder(View v){
			super(v);
			this.device_img = v.findViewById(R.id.device_img);
			this.device_signoff = v.findViewById(R.id.device_signoff);
			this.device_name = v.findViewById(R.id.device_name);
			this.device_loc = v.findViewById(R.id.device_loc);
		}
	}

	/**
	 * Each item is a HashMap taken from the devices/get data list and read by the keys
	 * device_name, platform, geo_location and id.
	 */
	private class DeviceAdapter extends BaseAdapter<Object, DeviceHolder>{

		/**
		 * Maps a lowercase keyword to an image path that is appended to the dashboard URL; android
		 * and phone share one image.
		 */
		HashMap<String,String> imgs = new HashMap<>();
		RequestManager requestManager;
		ConfigSession config;
		Geocoder geocoder;

		DeviceAdapter(AdapterInvoker<Object> invoker) {
			super(invoker);
			requestManager = Glide.with(invoker.getInvokerActivity());
			config = new ConfigSession(invoker.getInvokerActivity());
			imgs.put("chrome", "assets/img/device/chrome.png");
			imgs.put("mozilla", "assets/img/device/mozilla.png");
			imgs.put("opera", "assets/img/device/opera.png");
			imgs.put("safari", "assets/img/device/safari.png");
			imgs.put("phone", "assets/img/device/phone.png");
			imgs.put("android", "assets/img/device/phone.png");

			Locale.getDefault();
			// Reverse lookups use the default locale, so the returned address text follows the
			// device language.
			geocoder = new Geocoder(invoker.getInvokerActivity(), Locale.getDefault());
		}

		@Override
		protected DeviceHolder getViewHolder(View v, int viewType) {
			return new DeviceHolder(v);
		}

		@Override
		protected int getLayoutEmpty() {
			return R.layout.layout_device_empty;
		}

		@Override
		protected int getLayoutInflated() {
			return R.layout.component_device;
		}

		@Override
		protected boolean isInvokerAccepted(AdapterInvoker<Object> invoker) {
			return true;
		}

		@Override
		protected void bindLayoutInflated(DeviceHolder holder, int position) {
			// The unchecked cast relies on every item being a HashMap with String keys. The label
			// is the name and platform joined by a slash, and an empty device_name falls back to
			// Device plus the position, e.g. Device3 for the fourth row.
			final HashMap<String,Object> data = (HashMap<String, Object>) getItem(position);

			String deviceName = (String)data.get("device_name")+" / "+(String)data.get("platform");
			if (((String)data.get("device_name")).equals("")){
				holder.device_name.setText("Device"+position);
			}
			else {
				holder.device_name.setText(deviceName);
			}

			// A value such as -6.2,106.8 splits into latitude -6.2 and longitude 106.8, and any
			// parts after the second are ignored. A value without a comma gives only one part, so
			// the location line is hidden instead.
			final String[] str_loc = ((String)data.get("geo_location")).split(",");

			if (str_loc.length > 1)
			{
				// The reverse geocode runs on its own thread, and the text is set on the row's
				// thread when it is found. A parse or lookup failure is only logged, and the
				// location text is left unchanged.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
            				// getFromLocation blocks while it looks the address up, which is why
            				// it runs off the main thread; only the first match is requested.
            				List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(str_loc[0]), Double.parseDouble(str_loc[1]), 1);
            				if (addresses != null && addresses.size() > 0){
								Address add = addresses.get(0);
								// The first address line and each further line up to
								// getMaxAddressLineIndex are joined with commas, so lines A, B and
								// C give A, B, C.
								final StringBuilder sb = new StringBuilder(add.getAddressLine(0));

								for (int j = 1; j <= add.getMaxAddressLineIndex(); j++) {
									sb.append(", ");
									sb.append(add.getAddressLine(j));
								}

								// post hands the finished text to the view's own thread, because
								// views may only be changed on the thread that owns them.
								holder.device_loc.post(new Runnable() {
									@Override
									public void run() {
										holder.device_loc.setText(sb.toString());
									}
								});
							}
                        } catch (Exception ex) {
							Log.e("GetAddress", "Failed to retrieve location", ex);
						}
					}
				}).start();
			}
			else {
				holder.device_loc.setVisibility(View.GONE);
			}

			// The keyword is searched in the combined name and platform text, so a match in either
			// part counts. An empty URL skips the Glide load entirely. Glide shows the device
			// drawable while loading and on error, and caches both the source and the resized
			// images on disk.
			String url_img = getUrlImg(deviceName);
			if (!url_img.trim().equals(""))
				requestManager
					.load(url_img)
					.apply(new RequestOptions().placeholder(R.drawable.ic_bb_devices)
							.override(holder.device_img.getWidth(),holder.device_img.getHeight())
							.error(R.drawable.ic_bb_devices)
							.diskCacheStrategy(DiskCacheStrategy.ALL))
					.into(holder.device_img);

			holder.device_signoff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Sends the outlet id and this row's device id, unencrypted, to
					// devices/disable. On rc 00 the list is reloaded from offset 0, but that
					// reload returns at once if a list request is still pending, because of the
					// guard in getData.
					APIMessageWrapper wrapper = new APIMessageWrapper();
					wrapper.setItem("id_merchant",id_outlet);
					wrapper.setItem("device_id",data.get("id"));

					MessageComposer composer = new MessageComposer(2, "devices/disable");
					composer.setIs_encrypted(false);
					composer.setMessageProcess(new MessageProcess() {
						@Override
						public void preProcess() {
						}

						@Override
						public void afterProcess(BaseMessage message) {
                            String rc = Var.toString(message.getItem("rc"),"");
							if (rc.equals("00")){
								Affinity.toast(invoker.getInvokerActivity(),"Sukses signoff dari device " + holder.device_name.getText());
								FragmentDevice.this.getData(0,true);
							}
							else {
								// The server's keterangan text is shown when present; otherwise
								// the generic connection-failure string is used.
								String keterangan = Var.toString(message.getItem("keterangan"),invoker.getInvokerActivity().getString(R.string.error_connection_failure));
								Affinity.info(invoker.getInvokerActivity(),false, keterangan);
							}
						}

						@Override
						public void backgroundProcess(long ct, long tt, boolean is_upload) {

						}
					});
					MessageSender ms = new MessageSender(invoker.getInvokerActivity(),composer);
					ms.setRequestMessage(wrapper);
					ms.execute();
				}
			});

			//apply margin top if not first item
			if(position>0){
				// Rows after the first get a top margin taken from bb_padding and divided by the
				// screen density; the row at position 0 is not changed here.
				float bb_padding = FragmentDevice.this.getResources().getDimension(R.dimen.bb_padding);
				int bb_padding_px = (int) (bb_padding / FragmentDevice.this.getResources().getDisplayMetrics().density);

				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();

				// Set the margins as desired
				params.setMargins(0, bb_padding_px, 0, 0);
				holder.itemView.setLayoutParams(params);
			}
		}

		/**
		 * Returns the dashboard URL plus the path of the first keyword found, as a substring, in
		 * the lowercased text. For example, Pixel 4 / Android 10 contains android and gets the
		 * phone image. HashMap iteration order is not fixed, so when two keywords match, which one
		 * wins is not defined. With no match the result is empty.
		 */
		private String getUrlImg(String deviceName) {
			String url_img = "";
			Iterator iterator = this.imgs.entrySet().iterator();

			while(iterator.hasNext()) {
				Map.Entry pair = (Map.Entry)iterator.next();
				if(deviceName.toLowerCase().contains((CharSequence)pair.getKey())) {
					// The base URL is the dashboard entry of the prop:conf:url map held by
					// ConfigSession.
					url_img = this.config.retrieveMap("prop:conf:url", "dashboard") + (String)pair.getValue();
					break;
				}
			}

			return url_img;
		}
	}

	private DeviceAdapter adapter;
	private CheckBox cb_device;
	/**
	 * Holds the list request that is in flight; while it is non-null, getData does nothing.
	 * afterProcess clears it first, so the next page or a retry can be sent.
	 */
	private MessageSender ms;
	private String id_outlet;
	private String keterangan;
	private String no_hp;
	/**
	 * pin is the argument value used by sendOtp, whereas changeState reads the merchant pin from
	 * AppSession instead.
	 */
	private String pin;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.devices,container,false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		no_hp = getArguments().getString("no_hp");
		id_outlet = getArguments().getString("id_outlet");
		pin = getArguments().getString("pin");
		// The info text embeds the masked phone number and is rendered as HTML below.
		keterangan = getActivity().getString(R.string.device_text_info, hidden_no_hp(no_hp));

		RecyclerView rv_devices = view.findViewById(R.id.rv_devices);
		adapter = new DeviceAdapter(new AdapterInvoker<Object>() {
			@Override
			public Activity getInvokerActivity() {
				return getActivity();
			}

			@Override
			public void adapterResult(BaseAdapter baseAdapter, Object o, int i) {

			}
		});
		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		rv_devices.setLayoutManager(manager);
		rv_devices.setAdapter(adapter);

		cb_device = view.findViewById(R.id.cb_device);

		TextView info_text = view.findViewById(R.id.info_text);
		info_text.setText(Compat.Html_fromHtml(keterangan));

		// The list is loaded at once and again when the device location callback fires; if the
		// first load is still pending, the second call stops at the guard.
		getData(0,true);

		Device.getDeviceLocation(getActivity(),new BBCallback() {
			@Override
			public void do_callback(int ID, Object Ob) {
				getData(0,true);
			}
		});
	}

	/**
	 * Masks a phone number, keeping its first four and last four characters. The star count is the
	 * original length minus seven, taken before a leading 62 is replaced by 0. So 6281234567890
	 * (13 digits) gives 6 stars over 081234567890, producing 0812******7890. A count of zero or
	 * less adds no stars, and input shorter than four characters throws on substring.
	 */
	private String hidden_no_hp(String no_hp) {
		int hidden = no_hp.length() - 7;

		if (no_hp.substring(0,2).equals("62"))
		{
			String var_nohp = no_hp.substring(2);
			no_hp = "0".concat(var_nohp);
		}

		StringBuilder no_account = new StringBuilder(no_hp.substring(0,4));

		int i;
		for(i = 0; i < hidden; ++i) {
			no_account.append("*");
		}

		no_account.append(no_hp.substring(no_hp.length() - 4, no_hp.length()));
		return no_account.toString();
	}

	/**
	 * Requests one page of ten devices starting at offset. An accepted response (isOK, or response
	 * code 07) sets the checkbox from rc. At offset 0 it replaces the list, and at higher offsets
	 * it appends unique rows. It then requests the next page while offset is below total_rows, so
	 * with total_rows 25 the pages 0, 10, 20 and 30 are requested, the last because 20 < 25.
	 */
	private void getData(final int offset, final boolean isShowProgress){
		//guard
		if(this.ms!=null){
			return;
		}

		//send message
		APIMessageWrapper wrapper = new APIMessageWrapper();
		wrapper.setItem("id_merchant",id_outlet);
		wrapper.setItem("offset",offset);
		wrapper.setItem("limit",10);

		MessageComposer composer = new MessageComposer(2, "devices/get");
		composer.setIs_encrypted(false);
		composer.setIs_show_progress(isShowProgress);
		composer.setMessageProcess(new MessageProcess() {
			@Override
			public void preProcess() {
			}

			@Override
			public void afterProcess(BaseMessage message) {
				ms = null;
				APIMessageWrapper wrapper = new APIMessageWrapper(message);
				if (wrapper.isOK() || wrapper.getResponse_code().equals("07"))
				{
					ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) wrapper.getItem("data");

					// The checkbox is checked only for rc 00, so an accepted response with any
					// other code, such as 07, leaves it unchecked.
					String rc = Var.toString(wrapper.getItem("rc"),"");
					if (rc.equals("00"))
					{
						cb_device.setChecked(true);
					}
					else {
						cb_device.setChecked(false);
					}

					//append if offset>0 else replace
					if (offset>0){
						adapter.appendUniqueList((List) data);
					}
					else {
						adapter.updateList((List) data);

						// The click listener is set only when the first page arrives, so no state
						// change can be requested before a list has loaded. isChecked already
						// holds the new state inside onClick, so it tells which way the user
						// switched.
						cb_device.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								final boolean ischecked = ((CheckBox)view).isChecked();
								String tipe_msg;
								if (!ischecked){
									tipe_msg = "menonaktifkan";
								}
								else {
									tipe_msg = "mengaktifkan";
								}
								Affinity.confirm(getActivity(),"Konfirmasi","Anda yakin akan " + tipe_msg + " fitur 2 langkah keamanan akun?",new BBCallback<Boolean>() {
									@Override
									public void do_callback(int id, Boolean state) {
										if (state)
										{
											changeState(ischecked ? "on" : "off");
										}
										else {
											// Declining the confirm undoes the click's toggle, so
											// the box returns to its state before the click.
											cb_device.toggle();
										}
									}
								});

							}
						});
					}


					//recursively retrieve result
					if (offset<Var.toInt(wrapper.getItem("total_rows"),0)){
						FragmentDevice.this.getData(offset+10,isShowProgress);
					}

					// Half a second after each accepted page, the device showcase is asked to
					// highlight the checkbox; this is posted once per page, not once per load.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							ShowcaseHelper.deviceShowcase(new ShowcaseInterface() {
								@Override
								public View getViewForShowCase(String s, int showcaseSequence) {
									View resultView = null;
									resultView = cb_device;
									return resultView;
								}

								@Override
								public Activity getShowcaseInvoker() {
									return getActivity();
								}

								@Override
								public void onShowcaseDismiss(String s, MaterialShowcaseView materialShowcaseView, int showcaseSequence) {

								}
							});
						}
					},500);
				}
				else {
					String keterangan = Var.toString(wrapper.getItem("keterangan"),"Gagal mendapatkan daftar device");
					Affinity.info(getActivity(), false, keterangan);

					// On failure the first page is requested once more without a progress
					// indicator; a failed retry is not retried again.
					if (isShowProgress) FragmentDevice.this.getData(0,false);
				}
			}

			@Override
			public void backgroundProcess(long ct, long tt, boolean is_upload) {

			}
		});
		ms = new MessageSender(getActivity(),composer);
		ms.setRequestMessage(wrapper);
		ms.execute();
	}

	/**
	 * First step of a switch: sends a login message with the action ON or OFF and this device's
	 * UUID, platform and name, using the merchant pin stored in AppSession. A success or response
	 * code 132 opens the OTP dialog; any other result shows the description and toggles the
	 * checkbox back.
	 */
	private void changeState(final String state){
		LoginMessage messageLog = new LoginMessage(no_hp, new AppSession(getActivity()).retrieve("prop:app:merchantpin"));

		messageLog.setAdditional_dataValue(LoginMessage.ADD_ACTION, state.toUpperCase());
		messageLog.setAdditional_dataValue(LoginMessage.ADD_DEVICE_ID, Device.getDeviceUUID(getActivity()).toString());
		messageLog.setAdditional_dataValue(LoginMessage.ADD_PLATFORM, "Android " + Build.VERSION.RELEASE);
		messageLog.setAdditional_dataValue(LoginMessage.ADD_DEVICE_NAME, Device.getDeviceName() + " (" + Build.PRODUCT + ")");
		messageLog.setAdditional_dataValue(LoginMessage.ADD_USER_AGENT, Device.getDeviceName() + " (" + Build.PRODUCT + ")");

		//create message composer
		MessageComposer composer = new MessageComposer(1, "");
		composer.setData_type(1);
		composer.setRequest_method("POST");
		composer.setMessageProcess(new MessageProcess() {
			@Override
			public void preProcess() {

			}

			@Override
			public void afterProcess(BaseMessage message) {
				LoginMessage loginMessage = new LoginMessage(message);
				if (loginMessage.isOK() || loginMessage.getResponse_code().equals("132"))
				{
					inputOtp(state);
				}
				else {
					String errmsg = loginMessage.getMessageDescription();
					Affinity.info(getActivity(), false, errmsg);
					cb_device.toggle();
				}
			}

			@Override
			public void backgroundProcess(long ct, long tt, boolean is_upload) {

			}
		});

		//send!
		MessageSender ms = new MessageSender(getActivity(),composer);
		ms.setRequestMessage(messageLog);
		ms.execute();
	}

	/**
	 * Creates the OTP dialog and shows it half a second later. The holder view is read straight
	 * after create, so the button listener is in place before the dialog appears. Cancelling or
	 * pressing back toggles the checkbox back, while the button dismisses the dialog and passes
	 * the typed code to sendOtp with the same state.
	 */
	private void inputOtp(final String state){
		View popup_otp = View.inflate(getActivity(),R.layout.component_input_otp,null);
		final DialogPlus dialog = DialogPlus.newDialog(getActivity())
				.setContentHolder(new ViewHolder(popup_otp))
				.setGravity(Gravity.CENTER)
				.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogPlus dialog) {
						cb_device.toggle();
					}
				})
				.setOnBackPressListener(new OnBackPressListener() {
					@Override
					public void onBackPressed(DialogPlus dialog) {
						cb_device.toggle();
					}
				})
				.create();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		},500);

		View holder_otp = dialog.getHolderView();

		final PinEntryEditText input_otp_bb = holder_otp.findViewById(R.id.input_otp_bb);
		View btn_popup = holder_otp.findViewById(R.id.btn_popup);
		btn_popup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				String otp_code = input_otp_bb.getText().toString();
				sendOtp(state,otp_code);
			}
		});
	}

	/**
	 * Second step: sends the same device fields again with the SIGNONV product code, the typed OTP
	 * and the argument pin. On success it toasts which way the feature was switched and reloads
	 * the list, whose rc then sets the checkbox. On failure it shows the server description and
	 * toggles the checkbox back.
	 */
	private void sendOtp(final String state, String otp_code){
		LoginMessage messageLog = new LoginMessage(no_hp, pin);
		messageLog.setIncludesValue("product_code","SIGNONV");
		messageLog.setAdditional_dataValue(LoginMessage.ADD_ACTION, state.toUpperCase());
		messageLog.setAdditional_dataValue(LoginMessage.ADD_OTP_CODE, otp_code);
		messageLog.setAdditional_dataValue(LoginMessage.ADD_DEVICE_ID, Device.getDeviceUUID(getActivity()).toString());
		messageLog.setAdditional_dataValue(LoginMessage.ADD_PLATFORM, "Android " + Build.VERSION.RELEASE);
		messageLog.setAdditional_dataValue(LoginMessage.ADD_DEVICE_NAME, Device.getDeviceName() + " (" + Build.PRODUCT + ")");
		messageLog.setAdditional_dataValue(LoginMessage.ADD_USER_AGENT, Device.getDeviceName() + " (" + Build.PRODUCT + ")");

		//create message composer
		MessageComposer composer = new MessageComposer(1, "");
		composer.setData_type(1);
		composer.setRequest_method("POST");
		composer.setMessageProcess(new MessageProcess() {
			@Override
			public void preProcess() {

			}

			@Override
			public void afterProcess(BaseMessage message) {
				LoginMessage loginMessage = new LoginMessage(message);
				if (loginMessage.isOK())
				{
					String pesan = "Sukses " + (state.equalsIgnoreCase("on") ? "mengaktifkan" : "menonaktifkan") + " fitur keamanan 2 langkah.";

					Affinity.toast(getActivity(), pesan);
					getData(0,true);
				}
				else {
					Affinity.info(getActivity(), false, loginMessage.getMessageDescription());
					cb_device.toggle();
				}
			}

			@Override
			public void backgroundProcess(long ct, long tt, boolean is_upload) {

			}
		});

		//send!
		MessageSender ms2fa = new MessageSender(getActivity(),composer);
		ms2fa.setRequestMessage(messageLog);
		ms2fa.execute();
	}
}
