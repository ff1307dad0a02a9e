/*
 * Shows the merchant's upline contact and downline counts for levels 1 to 5 plus a total, fetched
 * with a GET request on create and again when the add-downline screen returns RESULT_OK. A
 * floating action menu opens that screen for a result or opens the downline list. The menu is
 * hidden while a request runs and shown again once the response arrives, whatever its outcome.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.NetworkMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.common.Var;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.HashMap;

public class DownlineActivity extends BaseActivity {

    private FloatingActionsMenu downline_fab_group;
    /**
     * The request code ties the add-downline launch to the refresh in onActivityResult.
     */
    private final static int DOWNLINE_ADD_REQUEST_CODE = 33221;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        downline_fab_group = (FloatingActionsMenu) findViewById (R.id.downline_fab_group);
        // The menu group itself is registered too; its id matches neither branch in onClick, so
        // its clicks go to BaseActivity.
        downline_fab_group.setOnClickListener(this);
        findViewById(R.id.downline_fab_group_add).setOnClickListener (this);
        findViewById(R.id.downline_fab_group_list).setOnClickListener (this);

        populateMerchantData ();
    }

    @Override
    public void onClick (View v) {
        if (v.getId() == R.id.downline_fab_group_add) {
            Affinity.listen(this, DownlineAddActivity.class, DOWNLINE_ADD_REQUEST_CODE);
            // The menu collapses after each launch so it is closed when the user comes back.
            downline_fab_group.collapse();
        } else if (v.getId() == R.id.downline_fab_group_list) {
            Affinity.launch(this, DownlineListActivity.class);
            downline_fab_group.collapse();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Only a successful add triggers a refresh; every other result goes to the base class.
        if (requestCode == DOWNLINE_ADD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            populateMerchantData();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected String getWikiNameSpace () { return null; }

    @Override
    public boolean isEligibleForFavorit () {
        return false;
    }

    @Override
    protected int getLayoutResource () {
        return R.layout.activity_downline;
    }

    private void populateMerchantData () {
        final String merchantid = appSession.retrieve("prop:app:merchantid");
        final NetworkMessage message = new NetworkMessage(merchantid);
        message.setDataDownline(false);

        // The request is a credentialed GET on the message's path, with a progress display, and
        // the user may cancel it; a cancel arrives in afterProcess as isCancelled.
        MessageComposer msgComposer = new MessageComposer(2, message.getPath());
        msgComposer.setRequest_method ("GET");
        msgComposer.setData_type (2);
        msgComposer.setIs_credential (true);
        msgComposer.setIs_show_progress (true);
        msgComposer.setIs_cancelable (true);
        msgComposer.setMessageProcess (new MessageProcess() {
            @Override
            public void preProcess () {
                // The menu is hidden while loading, so add or list cannot be pressed mid-request.
                downline_fab_group.setVisibility(View.GONE);
            }

            @Override
            public void backgroundProcess (long done, long total, boolean is_uploading) {}

            @Override
            public void afterProcess (BaseMessage baseMessage) {
                NetworkMessage responseData = new NetworkMessage(baseMessage);

                if (responseData.isOK()) {
                    // Upline and summary come from the first element of the response data. The
                    // level 1 count is parsed to an int with 0 as the default; for example, "3"
                    // gives 3, while a missing value gives 0.
                    HashMap data = (HashMap) responseData.getData().get(0);
                    HashMap upline = Var.toHashMap(data.get("upline"));
                    HashMap downlineSummary = Var.toHashMap(data.get("downlineSummary"));
                    int lvl1 = Var.toInt(downlineSummary.get("level1"), 0);

                    ((TextView) findViewById(R.id.upline_name)).setText(Var.toString(upline.get("idsc"), "")+" - "+ Var.toString((upline.get("nama")), ""));
                    ((TextView) findViewById(R.id.upline_phone)).setText(Var.toString(upline.get("nohp"), ""));
                    ((TextView) findViewById(R.id.upline_email)).setText(Var.toString(upline.get("email"), ""));

                    ((TextView) findViewById(R.id.downline_lv1)).setText(Var.toString(downlineSummary.get("level1"), "0"));
                    ((TextView) findViewById(R.id.downline_lv2)).setText(Var.toString(downlineSummary.get("level2"), "0"));
                    ((TextView) findViewById(R.id.downline_lv3)).setText(Var.toString(downlineSummary.get("level3"), "0"));
                    ((TextView) findViewById(R.id.downline_lv4)).setText(Var.toString(downlineSummary.get("level4"), "0"));
                    ((TextView) findViewById(R.id.downline_lv5)).setText(Var.toString(downlineSummary.get("level5"), "0"));

                    ((TextView) findViewById(R.id.downline_total)).setText(Var.toString(downlineSummary.get("total"), "0"));

                    // The list button is only ever made visible here, never hidden, so with no
                    // level 1 downlines it keeps whatever visibility it already had.
                    if (lvl1 > 0) {
                        findViewById(R.id.downline_fab_group_list).setVisibility(View.VISIBLE);
                    }
                    downline_fab_group.setVisibility(View.VISIBLE);
                } else if (responseData.isCancelled()){
                    ((TextView) findViewById(R.id.upline_name)).setText("...");
                    ((TextView) findViewById(R.id.upline_phone)).setText("...");
                    ((TextView) findViewById(R.id.upline_email)).setText("...");

                    ((TextView) findViewById(R.id.downline_lv1)).setText("0");
                    ((TextView) findViewById(R.id.downline_lv2)).setText("0");
                    ((TextView) findViewById(R.id.downline_lv3)).setText("0");
                    ((TextView) findViewById(R.id.downline_lv4)).setText("0");
                    ((TextView) findViewById(R.id.downline_lv5)).setText("0");

                    ((TextView) findViewById(R.id.downline_total)).setText("0");
                } else {
                    // On any other failure only a message is shown, and the previously displayed
                    // values stay unchanged.
                    Affinity.info(DownlineActivity.this, false, responseData.getMessageDescription());
                }
                // The menu is shown again unconditionally, so every outcome restores the menu
                // hidden in preProcess.
                downline_fab_group.setVisibility(View.VISIBLE);
            }
        });

        MessageSender msg = new MessageSender(this, msgComposer);
        msg.setRequestMessage(message);
        msg.execute();
    }
}
