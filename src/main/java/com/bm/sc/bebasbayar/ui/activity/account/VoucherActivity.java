/*
 * Lets a merchant check a voucher code and then redeem it against the merchant id stored in the
 * session. The submit button sends a GET check request; on success it locks the code field, shows
 * the invoice panel and the redeem button, and fills in the voucher details. The redeem button
 * calls doRedeem, which POSTs the same three fields to the redeem endpoint. If redeem fails with
 * response code "02" and idfitur "1017", a warning opens a TestimonyFragment, and closing that
 * dialog runs doRedeem again through onDialogClosing.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.TestimonyFragment;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;

import java.util.HashMap;

public class VoucherActivity extends BaseActivity implements BaseDialogFragment.OnDialogClosingListener {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_voucher;
    }

    @Override
    protected String getClassSimpleName() {
        return "voucher";
    }

    @Override
    protected String getWikiNameSpace() {
        return "panduan_transaksi:akun:voucher";
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    /**
     * Both requests read this field when they are sent, so redeem submits whatever code the field
     * holds at that moment.
     */
    private EditText kode_voucher;
    /**
     * Hidden in each request's preProcess and shown again only after a successful response.
     */
    private View invoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        kode_voucher = (EditText) findViewById(R.id.input_voucher);
        invoice = findViewById(R.id.voucher_invoice);


        // The activity is the click listener for both buttons; onClick dispatches by view id and
        // hands any other id to the base class.
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.btn_redeem).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            APIMessageWrapper message = new APIMessageWrapper();
            // Passes the field's Editable object, not a String, along with the merchant id and a
            // fixed channel value that doRedeem also sends.
            message.setItem("voucher", kode_voucher.getText());
            message.setItem("id", appSession.retrieve("prop:app:merchantid"));
            message.setItem("via", "BBMAXIPAY");

            MessageComposer messageComposer = new MessageComposer(2, "merchants/voucher/check");
            messageComposer.setRequest_method("GET");
            messageComposer.setData_type(2);
            messageComposer.setIs_credential(true);
            messageComposer.setIs_show_progress(true);
            // preProcess runs before sending and locks the field; afterProcess receives the server
            // reply and decides whether it stays locked.
            messageComposer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {
                    invoice.setVisibility(View.GONE);
                    WidgetHelper.setReadonly(kode_voucher, true, true);
                }

                @Override
                public void backgroundProcess(long progress, long total, boolean isDownloading) {
                }

                @Override
                public void afterProcess(BaseMessage result_message) {
                    APIMessageWrapper response = new APIMessageWrapper(result_message);
                    // The field stays read-only after a valid check, so the code cannot be edited
                    // between checking and redeeming; on failure it is unlocked so the user can
                    // retype.
                    WidgetHelper.setReadonly(kode_voucher, response.isOK(), true);

                    if (response.isOK()) {
                        invoice.setVisibility(View.VISIBLE);
                        // The redeem frame is made visible only here, so redeem is reachable after
                        // a successful check.
                        findViewById(R.id.btn_redeem_frame).setVisibility(View.VISIBLE);
                        scrollToElement(R.id.voucher_scroll, invoice);

                        HashMap<String, Object> item = Var.toHashMap(response.getItem("data"));
                        ((TextView) findViewById(R.id.text_invoice)).setText(Compat.Html_fromHtml(MessageParser.formatStruk(Var.toString(item.get("konten"), ""))));
                        ((TextView) findViewById(R.id.voucher_code)).setText(Compat.Html_fromHtml(Var.toString(item.get("voucher_code"), "")));
                        ((TextView) findViewById(R.id.voucher_subject)).setText(Compat.Html_fromHtml(Var.toString(item.get("subject"), "")));
                        ((TextView) findViewById(R.id.voucher_nominal)).setText(Compat.Html_fromHtml(Locales.money(Var.toString(item.get("nominal"), ""))));
                        ((TextView) findViewById(R.id.voucher_expired)).setText(DateTime.parse(Var.toString(item.get("expired"), ""), "yyyy-MM-dd HH:mm:ss", "EEEE, dd MMMM yyyy HH:mm:ss"));

                        // A missing status defaults to "1" and shows as used; a value other than
                        // "0", "1" or "2" matches no case and leaves the status text and color
                        // from the previous request.
                        String status = Var.toString(item.get("status"), "1");
                        TextView tv_status = (TextView) findViewById(R.id.voucher_status);
                        switch (status) {
                            case "0":
	                            //OK
                                tv_status.setText("OK");
                                tv_status.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorButtonSuccess, null));
                                break;
                            case "1":
	                            //Telah Terpakai
                                tv_status.setText("Telah Terpakai");
                                tv_status.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorButtonDanger, null));
                                break;
                            case "2":
	                            //Kadaluarsa
                                tv_status.setText("Kadaluarsa");
                                tv_status.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorButtonDanger, null));
                                break;
                        }
                    } else {
                        // On a failed check the invoice stays hidden, because preProcess hid it
                        // and nothing shows it again.
                        Affinity.info(VoucherActivity.this, false, response.getMessageDescription());
                    }
                }
            });

            MessageSender sender = new MessageSender(this, messageComposer);
            sender.setRequestMessage(message);
            sender.execute();

        } else if (v.getId() == R.id.btn_redeem) {
            doRedeem();

	    } else {
		    super.onClick(v);
	    }
    }

	/**
	 * Fired when the TestimonyFragment opened from doRedeem closes; it retries redeem with the
	 * code still in the field, because a failed redeem does not clear it.
	 */
	@Override
	public void onDialogClosing(BaseDialogFragment oDialog, Object userData) {
		doRedeem();
	}

	/**
	 * Sends the redeem request. It can be started by the redeem button or by the closing testimony
	 * dialog.
	 */
	private void doRedeem() {
		APIMessageWrapper message = new APIMessageWrapper();
		message.setItem("voucher", kode_voucher.getText());
		message.setItem("id", appSession.retrieve("prop:app:merchantid"));
		message.setItem("via", "BBMAXIPAY");

		MessageComposer messageComposer = new MessageComposer(2, "merchants/voucher/redeem");
		messageComposer.setRequest_method("POST");
		messageComposer.setData_type(2);
		messageComposer.setIs_credential(true);
		messageComposer.setIs_show_progress(true);
		// Unlike the check request, this one explicitly turns encryption off.
		messageComposer.setIs_encrypted(false);
		messageComposer.setMessageProcess(new MessageProcess() {
			@Override
			public void preProcess() {
				invoice.setVisibility(View.GONE);
				WidgetHelper.setReadonly(kode_voucher, true, true);
			}

			@Override
			public void backgroundProcess(long progress, long total, boolean isDownloading) {
			}

			@Override
			public void afterProcess(BaseMessage result_message) {
				APIMessageWrapper response = new APIMessageWrapper(result_message);
				// Unlocks the field whatever the outcome, so another code can be entered after a
				// redeem or a failure.
				WidgetHelper.setReadonly(kode_voucher, false, true);

				if (response.isOK()) {
					// Clearing the code and hiding the redeem frame means another redeem needs a
					// new successful check first; only the code and status views are refreshed, so
					// the other invoice fields keep the values from the check.
					kode_voucher.setText("");
					invoice.setVisibility(View.VISIBLE);
					findViewById(R.id.btn_redeem_frame).setVisibility(View.GONE);
					scrollToElement(R.id.voucher_scroll, invoice);

					HashMap<String, Object> item = Var.toHashMap(response.getItem("data"));
					((TextView) findViewById(R.id.voucher_code)).setText(Compat.Html_fromHtml(Var.toString(item.get("voucher_code"), "")));

					String status = Var.toString(item.get("status"), "1");
					TextView tv_status = (TextView) findViewById(R.id.voucher_status);
					// Same status mapping as the check, with the same default of "1" for a missing
					// status.
					if (status.equals("0")) {
						//OK
						tv_status.setText("OK");
						tv_status.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorButtonSuccess, null));
					} else if (status.equals("2")) {
						//Kadaluarsa
						tv_status.setText("Kadaluarsa");
						tv_status.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorButtonDanger, null));
					} else if (status.equals("1")) {
						//Telah Terpakai
						tv_status.setText("Telah Terpakai");
						tv_status.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorButtonDanger, null));
					}

					// Shows the "keterangan" item if the response has one, otherwise the message
					// description.
					Affinity.info(VoucherActivity.this, true,
							Var.toString(response.getItem("keterangan"), response.getMessageDescription()));
				} else {
					// Only code "02" together with idfitur "1017" leads to the testimony flow; any
					// other failure shows a plain error message.
					if (response.getResponse_code().equals("02")) {
						if (Var.toString(response.getItem("idfitur"), "").equals("1017")) {
							Affinity.info(VoucherActivity.this, 2,
									getString(R.string.title_warning),
									response.getMessageDescription(),
									new BBCallback<Boolean>() {
										@Override
										public void do_callback(int result, Boolean m) {
											// The callback does not read its result or value
											// arguments, so it opens the dialog whenever it is
											// invoked.
											TestimonyFragment fragment = new TestimonyFragment();
											// Registering the activity as the closing listener is
											// what links the closing dialog back to doRedeem.
											fragment.setOnDialogClosingListener(VoucherActivity.this);
											fragment.show(getSupportFragmentManager(), "testimoni-voucher");
										}
									});
						} else {
							Affinity.info(VoucherActivity.this, false, response.getMessageDescription());
						}
					} else {
						Affinity.info(VoucherActivity.this, false, response.getMessageDescription());
					}
				}
			}
		});

		MessageSender sender = new MessageSender(this, messageComposer);
		sender.setRequestMessage(message);
		sender.execute();
	}

	/**
	 * Nothing happens here; only onDialogClosing starts the retry.
	 */
	@Override
	public void onDialogClosed(BaseDialogFragment oDialog) {

	}
}
