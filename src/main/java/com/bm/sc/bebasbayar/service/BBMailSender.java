/*
 * Performs mail actions on the IntentService worker thread: sending a new mail with an optional
 * attached file, or changing the state of one or several mails. Callers build the extras with the
 * static get...Bundle helpers, and the "state" value in them picks the branch in onHandleIntent.
 * Every branch builds a MailMessage for the stored merchant id and posts it through MessageSender
 * with credentials and no progress indicator. Sends and single-mail changes are encrypted, while
 * the bulk read, trash and purge changes are sent unencrypted.
 */
package com.bm.sc.bebasbayar.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.message.api.MailMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.util.android.Imagery;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends mail and mail state changes asynchronously
 *
 */
public class BBMailSender extends IntentService {
	/**
	 * These strings are the "state" extras the helpers write. ACT_DELETE's value is also reused as
	 * the server state for a purge.
	 */
	private static final String ACT_DELETE_ALL = "deletedAll";
	private static final String ACT_READ_ALL = "readAll";
	private static final String ACT_SEND = "send";
	private static final String ACT_READ = "read";
	private static final String ACT_DELETE = "deleted";
	private static final String ACT_PURGE_ALL = "purgeAll";


	public BBMailSender() {
		super("BBMailSender");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle bundle = intent.getExtras();

		if(bundle!=null){

			// A bundle without "state" is treated as ACT_READ, so a bundle holding only "ids"
			// marks that mail read.
			String state = bundle.getString("state", ACT_READ);
			
			if(state.equals(ACT_SEND)){
				sendMail(bundle);
				
			}else if(state.equals(ACT_READ_ALL) || state.equals(ACT_DELETE_ALL) || state.equals(ACT_PURGE_ALL)){
				
				String userid = new AppSession(this).retrieve("prop:app:merchantid");
				MailMessage message = new MailMessage(userid);
				StringBuilder builder = new StringBuilder();
				// Each id is prefixed with a comma and substring(1) drops the first one, so [4, 9]
				// becomes ",4,9" and then "4,9". The "id" list must be non-null and non-empty,
				// because an empty list makes substring(1) throw.
				for(int messageId : bundle.getIntegerArrayList("id"))
					builder.append(",").append(messageId);

				message.setMessageId(builder.substring(1));

				// Bulk actions map to server states as follows: purgeAll sends "deleted",
				// deletedAll sends "trash", and readAll sends "read".
				if(state.equals(ACT_PURGE_ALL)){
					message.setItem("state", ACT_DELETE);
					
				}else if(state.equals(ACT_DELETE_ALL)){
					message.setItem("state", "trash");
					
				}else{
					message.setItem("state", "read");
					
				}
				MessageComposer composer = new MessageComposer(2,message.getPath());
				composer.setRequest_method("POST");
				composer.setData_type(2);
				composer.setIs_show_progress(false);
				composer.setIs_encrypted(false);
				composer.setIs_credential(true);
				
				MessageSender sender = new MessageSender(this, composer);
				sender.setRequestMessage(message);
				sender.execute();
				
			}else{
				// Any other state string, including "read" and "deleted", is sent to the server
				// unchanged for the single id in "ids", which defaults to 0.
				String userid = new AppSession(this).retrieve("prop:app:merchantid");
				MailMessage message = new MailMessage(userid);
				
				message.setMessageId(bundle.getInt("ids",0));
				message.setItem("state", state);
				
				MessageComposer composer = new MessageComposer(2,message.getPath());
				composer.setRequest_method("POST");
				composer.setData_type(2);
				composer.setIs_show_progress(false);
				composer.setIs_encrypted(true);
				composer.setIs_credential(true);
				
				MessageSender sender = new MessageSender(this, composer);
				sender.setRequestMessage(message);
				sender.execute();
			}
			
		}
	}

	/**
	 * "from" is always the session merchant id and priority is fixed at "2", so the bundle's own
	 * "from" and "priority" extras are not read here.
	 */
	private void sendMail(Bundle bundle){
		
		String userid = new AppSession(BBMailSender.this).retrieve("prop:app:merchantid");
		
		MailMessage message = new MailMessage(userid);
		message.setItem("from", userid);
		// A missing "to" falls back to "SC_CS", the same default getSendBundle applies to an empty
		// recipient.
		message.setItem("to", bundle.getString("to","SC_CS"));
		message.setItem("priority", "2");
		message.setItem("type", bundle.getInt("type",0));
		message.setItem("via", "BBMAXIPAY");
		
		// rootId is added only when the bundle carries one, so mails without it omit the field
		// entirely.
		if(bundle.getString("rootId")!=null)
			message.setItem("rootId", bundle.getString("rootId"));
		
		message.setItem("subject", bundle.getString("subject",""));
		message.setItem("content", bundle.getString("content",""));
		
		String file_path = bundle.getString("path",null);
		
		if(file_path!=null){
			
			File file = new File(file_path);

			HashMap<String, String> map = new HashMap<String,String>();
			try {
				// The file is base64-encoded and then URL-encoded as UTF-8. If an IOException is
				// thrown, it is swallowed and the mail is still sent without "listfile".
				map.put("rawfile", URLEncoder.encode(Imagery.createBase64FromFile(file),"UTF-8"));
				// The attachment name is the text after the last "/", with spaces turned into
				// underscores; for example, "/sdcard/My Pic.jpg" becomes "My_Pic.jpg".
				map.put("namefile", file_path.substring(
					file_path.lastIndexOf("/")+1, 
					file_path.length()).replace(" ", "_"));
				map.put("typefile",Imagery.getMimeType(file_path));
				ArrayList<HashMap<String, String>> listfile = new ArrayList<HashMap<String,String>>();
				listfile.add(map);
				
				message.setItem("listfile", listfile);
			} catch (IOException e) {
				
			}
		}
		
		bundle.getInt("position", -1);		
	
		MessageComposer composer = new MessageComposer(2,message.getPath());
		composer.setData_type(1);
		composer.setRequest_method("POST");
		composer.setIs_credential(true);
		composer.setIs_show_progress(false);
		composer.setIs_encrypted(true);
		
		MessageSender sender = new MessageSender(this, composer);
		sender.setRequestMessage(message);
		sender.execute();
	}

	public static Bundle getReadBundle(int ids) {
		Bundle bundle = new Bundle();
		bundle.putInt("ids", ids);
		bundle.putString("state", ACT_READ);
		return bundle;
	}
	
	public static Bundle getReadAllBundle(ArrayList<Integer> id) {
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList("id", id);
		bundle.putString("state", ACT_READ_ALL);
		return bundle;
	}
	
	public static Bundle getDeleteBundle(int ids) {
		Bundle bundle = new Bundle();
		bundle.putInt("ids", ids);
		bundle.putString("state", ACT_DELETE);
		return bundle;
	}
	
	public static Bundle getDeleteAllBundle(ArrayList<Integer> id) {
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList("id", id);
		bundle.putString("state", ACT_DELETE_ALL);
		return bundle;
	}
	
	public static Bundle getPurgeAllBundle(ArrayList<Integer> id) {
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList("id", id);
		bundle.putString("state", ACT_PURGE_ALL);
		return bundle;
	}

	/**
	 * Builds the extras for the send branch. "to" must be non-null, since an empty string is
	 * replaced with "SC_CS" and a null one throws. Subject and content are HTML-escaped, so "a<b"
	 * travels as "a&lt;b". A null filePath means the mail has no attachment.
	 */
	public static Bundle getSendBundle(String from, String to, int type,
			String root, String subject, String content, String filePath, int mailPosition) {
		Bundle bundle = new Bundle();
		bundle.putString("state", ACT_SEND);
		bundle.putString("from", from);
		bundle.putString("to", to.isEmpty()?"SC_CS":to);
		bundle.putString("priority", "2");
		bundle.putInt("type", type);
		bundle.putString("rootId", root);
		bundle.putString("subject", TextUtils.htmlEncode(subject));
		bundle.putString("content", TextUtils.htmlEncode(content));
		bundle.putString("path", filePath);
		bundle.putInt("position", mailPosition); 
		return bundle;
	}
}
