/*
 * Full-screen dialog on a transparent style that shows the widget_loading layout. The constructor
 * decides once, from whether a cancel listener was given, whether the user can dismiss it.
 */
package com.bm.sc.bebasbayar.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;

public class MessageSendingDialog extends Dialog {
    private TextView title, content;

    public MessageSendingDialog(Context context, DialogInterface.OnCancelListener listener)
    {
        super(context, R.style.bb_dialog_Transparent);

        // A null listener makes the dialog non-cancelable, so the back key and outside touches
        // leave it open.
        setCancelable(listener != null);
        setOnCancelListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_loading);

        if(getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // These fields stay null until onCreate has set the content view, so the getters return
        // null before that.
        title = (TextView) findViewById(R.id.progress_title);
        content = (TextView) findViewById(R.id.progress_content);
    }

    private TextView getTitleView(){
        return title;
    }

    private TextView getContentView(){
        return content;
    }
}
