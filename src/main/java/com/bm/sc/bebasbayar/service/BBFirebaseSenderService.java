/*
 * Posts the user id and registration id from the intent extras, together with the device info map,
 * to the path that GCMMessage reports. It sends without a progress indicator and without
 * credentials.
 */
package com.bm.sc.bebasbayar.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.message.api.GCMMessage;
import com.bm.sc.util.android.Device;

/**
 * sending the user's registration id to server
 *
 */
public class BBFirebaseSenderService extends IntentService {
	public static final String PROPERTY_APP_GCM_ID = "prop:gcm";
	public static final String PROPERTY_APP_USER_ID = "prop:user";
	public BBFirebaseSenderService() {
		super("BBFirebaseSenderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		
		// The user id comes first and the registration id second; either missing extra becomes an
		// empty string.
		GCMMessage message = new GCMMessage(
				bundle.getString(PROPERTY_APP_USER_ID, ""),
				bundle.getString(PROPERTY_APP_GCM_ID, ""));
		// Device entries are added after construction, so putAll replaces any constructor-set
		// entry with the same key.
		message.getMap().putAll(Device.getDeviceInfoMap(this));
				
		MessageComposer composer = new MessageComposer(2,message.getPath());
		composer.setRequest_method("POST");
		composer.setData_type(1);
		composer.setIs_show_progress(false);
		composer.setIs_credential(false);
		MessageSender sender = new MessageSender(this, composer);
		sender.setRequestMessage(message);
		sender.execute();
	}

}
