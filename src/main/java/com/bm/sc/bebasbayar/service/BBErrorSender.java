/*
 * Builds a crash report from the subject and stack trace passed as intent extras and tags it with
 * the stored merchant id and the device info map. It then posts the report through MessageSender
 * in the background, with no progress indicator and no credentials.
 */
package com.bm.sc.bebasbayar.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.message.api.ErrorMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.util.android.Device;

/**
 * sending app crash information to server<br />
 * only the merchant id and device info are attached to the report<br />
 *
 */
public class BBErrorSender extends IntentService {
	public static final String PROPERTY_APP_ERROR_SUBJECT = "prop:apperr:subject";
	public static final String PROPERTY_APP_ERROR_TRACE = "prop:apperr:trace";
	public BBErrorSender() {
		super("BBErrorSender");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		
		ErrorMessage message = new ErrorMessage(new AppSession(this)
				.retrieve("prop:app:merchantid"));
		// A missing subject or trace extra is sent as an empty string, not null.
		message.setErrorSubject(bundle.getString(PROPERTY_APP_ERROR_SUBJECT, ""));
		message.setErrorDescription(bundle.getString(PROPERTY_APP_ERROR_TRACE, ""));
		// Device entries are merged after the subject and description are set, so putAll replaces
		// any entry with the same key.
		message.getMap().putAll(Device.getDeviceInfoMap(this));
				
		// The endpoint comes from the message itself, so the report goes wherever ErrorMessage
		// reports its path to be.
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
