/*
 * Shows a deposit form dialog that sends a deposit request for the amount typed by the user. On
 * the button press it removes every non-digit from the amount and reads the bank name from the
 * fragment arguments. doDeposit then builds an encrypted, credentialed POST request signed with
 * the merchant id and PIN stored in the app session. When the reply arrives, it is passed to the
 * dialog-closing listener. Callers must set arguments holding "bank" and "imgRes", because the
 * click handler reads them directly and setupDefaultBundle here returns null.
 */
package com.bm.sc.bebasbayar.ui.fragment.cash;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.DepositMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.Compat;

/**
 * Fragment untuk mengurus menu Deposit.
 *
 */
public class DepositFormFragment extends BaseDialogFragment {
	View container_form_deposit;

	public DepositFormFragment() {
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		container_form_deposit = view.findViewById(R.id.container_form_deposit);

		TextView deposit_info_label = view.findViewById(R.id.deposit_info_label);
		deposit_info_label.setText(Compat.Html_fromHtml("*MINIMAL DEPOSIT <b>Rp 10.000,-</b>"));

		final EditText nominal = view.findViewById(R.id.nominal);


		View btn_deposit = view.findViewById(R.id.btn_deposit);
		btn_deposit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String bank = getArguments().getString("bank");
				// Keeps only the digits, so "10.000" becomes "10000". Input with no digits at all
				// gives an empty string, and that is sent as it is.
				String n = nominal.getText().toString().replaceAll("\\D", "");

				doDeposit(bank, n, getArguments().getInt("imgRes"));
			}
		});
	}

	private void doDeposit(String bank, String nominal, final int imgRes) {
		// The session supplies the credentials that the DepositMessage carries alongside the bank
		// and the digit-only amount.
		AppSession session = new AppSession(getActivity());
		final DepositMessage request = new DepositMessage(session.retrieve("prop:app:merchantid"), session.retrieve("prop:app:merchantpin"), bank, nominal);
		MessageComposer composer = new MessageComposer(1, "");
		composer.setRequest_method("POST");
		composer.setData_type(1);
		composer.setIs_credential(true);
		composer.setIs_show_progress(true);
		composer.setIs_encrypted(true);
		composer.setMessageProcess(new MessageProcess() {
			@Override
			public void afterProcess(BaseMessage result) {
				// The reply is passed on and the dialog is dismissed only when a closing listener
				// has been set; with no listener the dialog stays open after the request finishes.
				if (onDialogClosingListener != null) {
					onDialogClosingListener.onDialogClosing(DepositFormFragment.this, result);
					dismiss();
				}
			}

			@Override
			public void backgroundProcess(long total, long progress, boolean is_upload_progress) {
			}

			@Override
			public void preProcess() {
			}
		});

		MessageSender sender = new MessageSender(getActivity(), composer);
		sender.setRequestMessage(request);
		sender.execute();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_deposit_form;
	}

	@Override
	public Bundle setupDefaultBundle(Object... params) {
		return null;
	}


}
