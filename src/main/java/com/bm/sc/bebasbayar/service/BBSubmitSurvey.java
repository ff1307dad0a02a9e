/*
 * Turns a broadcast's extras (outlet id, sender and survey data) into an APIMessageWrapper and
 * posts it to the "survey" path. The request is unencrypted and shows no progress indicator. A
 * broadcast without extras is ignored.
 */
package com.bm.sc.bebasbayar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;

/**
 * A receiver to automatically send survey<br /> 
 * uses request path survey
 * 
 *
 */
public class BBSubmitSurvey extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getExtras()==null)
			return;

		Bundle bundle = intent.getExtras();
		
		APIMessageWrapper message = new APIMessageWrapper();
		message.setItem("id_outlet", bundle.getString("id_outlet"));
		message.setItem("from", bundle.getString("from"));
		// Only "data" has a default, an empty string; a missing "id_outlet" or "from" is passed on
		// as null.
		message.setItem("data", bundle.getString("data",""));
				
		// The path is the literal "survey" because the generic wrapper supplies no path of its
		// own.
		MessageComposer composer = new MessageComposer(7,"survey");
		composer.setRequest_method("POST");
		composer.setIs_show_progress(false);
		composer.setIs_encrypted(false);
		composer.setData_type(1);
		
		MessageSender sender = new MessageSender(context, composer);
		sender.setRequestMessage(message);
		sender.execute();
	}
}
