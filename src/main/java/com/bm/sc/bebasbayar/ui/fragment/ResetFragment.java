/*
 * Shows the PIN reset screen and fills its warning text with the SMS center entries from
 * ConfigSession, joined into one phrase. setEntryPoinInterface only stores the interface it is
 * given.
 */
package com.bm.sc.bebasbayar.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.iface.EntryPoinInterface;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.util.android.Compat;

import java.util.Set;

public class ResetFragment extends Fragment implements View.OnClickListener {

    public final static String SENT = "SMS_SENT";
    public final static String DELIVERED = "SMS_DELIVERED";
    public final static String RECEIVED = "SMS_RECEIVED";

    private EntryPoinInterface entryPoinInterface;
    private ViewGroup rootView;
    private TextView fr_status_progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_reset, container, false);

        Set<String> smsCenterSet = new ConfigSession(getActivity()).retrieveSet("prop:conf:list:sms:center");
        String[] smsCenterArray = smsCenterSet.toArray(new String[0]);
        // Each entry gets a comma and space in front of it, and the last of two or more also gets
        // "atau "; for A, B, C this builds ", A, B, atau C".
        String operatorText = "";
        for(int i=0;i<smsCenterArray.length;i++){
            operatorText += ", "+(i!=0&&i>=smsCenterArray.length-1?"atau ":"")+smsCenterArray[i];
        }
        // Drops the leading comma and space to give "A, B, atau C"; a single entry yields just
        // "A", and an empty set leaves an empty string.
        operatorText = operatorText.length()>2?operatorText.substring(2):operatorText;

        TextView warning = rootView.findViewById(R.id.main_reset_warning);
        // The joined text fills the format argument of the warning string, which is then rendered
        // as HTML.
        warning.setText(Compat.Html_fromHtml(getString(R.string.reset_pin_warning, operatorText)));
        return rootView;
    }

    @Override
    public void onClick(View view) {
    }

    public void setEntryPoinInterface(EntryPoinInterface entryPoinInterface){
        this.entryPoinInterface = entryPoinInterface;
    }

    public void setMessageStatus(String status, boolean is_success){
        if(rootView == null)
            return;
    }

}
