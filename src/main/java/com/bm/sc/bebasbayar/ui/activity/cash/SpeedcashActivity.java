/*
 * Shows the wallet balance, a collapsible HTML description and a three-column grid of feature
 * tiles. The balance is read from the session key "prop:app:balance" on create and on resume, and
 * the reload button refreshes it with a GET request. The response handler writes a digits-only
 * balance back to the session and redisplays it. Tapping the first tile opens a bottom dialog
 * offering transfer or withdrawal, and that dialog's clicks come back through the DialogPlus
 * listener. Tapping the sixth tile opens the terms page, and tapping the title expands or
 * collapses the description.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.SCF_OptionEntity;
import com.bm.sc.bebasbayar.adapter.entity.SCFeature;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.account.DetailActivity;
import com.bm.sc.bebasbayar.ui.activity.account.MyQrCodeActivity;
import com.bm.sc.bebasbayar.ui.activity.info.ReportingActivity;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Implements both the tile listener and the DialogPlus listener, so the onItemClick overloads are
 * told apart by their parameters: one for grid tiles, one for dialog rows.
 */
public class SpeedcashActivity extends BaseActivity implements FlexibleAdapter.OnItemClickListener, OnItemClickListener {

    private TextView sc_balance;
    private View sc_balance_reloading;
    /**
     * The reload button and the reloading indicator swap visibility around each balance request,
     * so only one of them shows at a time.
     */
    private View sc_balance_reload;
    private View sc_desc;
    /**
     * Its rotation doubles as the expanded state of the description: 0 means collapsed and 180
     * means expanded.
     */
    private View sc_desc_toggle;
    private TextView sc_link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sc_desc = findViewById(R.id.sc_desc);
        sc_link = (TextView) findViewById(R.id.sc_link);
        sc_desc_toggle = findViewById(R.id.sc_desc_toggle);
        findViewById(R.id.sc_title).setOnClickListener(this);

        ((WebView)sc_desc).loadData(getString(R.string.sc_desc), "text/html; charset=utf-8", "utf-8");

        sc_balance = (TextView)findViewById(R.id.sc_balance);
        // The session stores the balance as a plain digit string, and Locales.money formats it for
        // display.
        sc_balance.setText(Locales.money(appSession.retrieve("prop:app:balance")));
        sc_link.setOnClickListener(this);
        findViewById(R.id.sc_topup).setOnClickListener(this);
        sc_balance_reload =  findViewById(R.id.sc_balance_reload);
        sc_balance_reload.setOnClickListener(this);
        sc_balance_reloading =  findViewById(R.id.sc_balance_reloading);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.sc_features);
        // Three columns, so the seven tiles below fill rows of 3, 3 and 1.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setNestedScrollingEnabled(false);
        // Passing this registers the activity as the click listener, so tile taps reach
        // onItemClick(View, int).
        FlexibleAdapter adapter = new FlexibleAdapter(new ArrayList<>(), this);
        // Insertion order fixes the tile positions that onItemClick switches on: 0 is TRANSFER and
        // 5 is the terms tile. Reordering these lines changes what those taps do.
        adapter.addItem(new SCFeature("TRANSFER", R.drawable.sc_transfer));
        adapter.addItem(new SCFeature("SCAN QR", R.drawable.sc_scan, InvoiceActivity.class));
        adapter.addItem(new SCFeature("MUTASI SALDO", R.drawable.sc_mutasi, ReportingActivity.class));
        adapter.addItem(new SCFeature("DEPOSIT E-MONEY", R.drawable.sc_deposit, DepositActivity.class));
        adapter.addItem(new SCFeature("DOKUMEN BANK\n& IDENTITAS", R.drawable.sc_dokumen, DetailActivity.class));
        adapter.addItem(new SCFeature("SYARAT &\nKETENTUAN", R.drawable.sc_sk));
        adapter.addItem(new SCFeature("QR CODE SAYA", R.drawable.ic_qr_code, MyQrCodeActivity.class));
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the session so that a balance stored while this screen was hidden shows up when
        // it returns.
        if(sc_balance != null)
            sc_balance.setText(Locales.money(appSession.retrieve("prop:app:balance")));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_speedcash;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sc_topup:
                Affinity.launch(this, DepositActivity.class);
                break;
            case R.id.sc_title:
                // Rotation 0 means collapsed, so this tap expands the description and link and
                // flips the arrow. Any other rotation collapses them.
                if (sc_desc_toggle.getRotation() == 0.00f) {
                    sc_desc_toggle.setRotation(180.00f);
                    sc_desc.setVisibility(View.VISIBLE);
                    sc_link.setVisibility(View.VISIBLE);
                } else {
                    sc_desc_toggle.setRotation(0.00f);
                    sc_desc.setVisibility(View.GONE);
                    sc_link.setVisibility(View.GONE);
                }
                break;
            case R.id.sc_balance_reload:
                APIMessageWrapper message = new APIMessageWrapper();
                // The request is keyed by the merchant id held in the session.
                message.setItem("idsc", appSession.retrieve("prop:app:merchantid"));
                message.setItem("expand", "false");
                MessageComposer composer = new MessageComposer(2, "merchants/newquicknews");
                composer.setRequest_method("GET");
                composer.setData_type(2);
                composer.setIs_credential(true);
                composer.setIs_show_progress(false);
                composer.setIs_cacheable(true);
                // preProcess hides the reload button, shows the indicator and dims the balance,
                // and afterProcess undoes all three whatever the response was.
                composer.setMessageProcess(new MessageProcess() {
                    @Override
                    public void preProcess() {
                        sc_balance_reload.setVisibility(View.GONE);
                        sc_balance_reloading.setVisibility(View.VISIBLE);
                        sc_balance.setAlpha(.5f);
                    }

                    @Override
                    public void backgroundProcess(long transferred, long totalSize, boolean onFinish) {

                    }

                    @Override
                    public void afterProcess(BaseMessage response) {
                        sc_balance_reloading.setVisibility(View.GONE);
                        sc_balance_reload.setVisibility(View.VISIBLE);
                        APIMessageWrapper balance = new APIMessageWrapper(response);
                        // Only the first data entry is read. If the response is not OK or has no
                        // data, the old balance stays on screen.
                        if(balance.isOK() && !balance.getData().isEmpty()) {
                            String currentBallance = Var.toString(((Map) balance.getData().get(0)).get("current_balance"), "");
                            // drop the decimal part and the thousands separators
                            currentBallance = currentBallance.replaceAll(",.*", "").replace(".", "");
                            // For example "1.250.000,00" becomes "1250000" before it is stored,
                            // matching the digit string that onCreate and onResume format.
                            appSession.store("prop:app:balance", currentBallance);
                            sc_balance.setText(Locales.money(appSession.retrieve("prop:app:balance")));
                        }
                        // Runs on both branches, so a failed reload still clears the dimming set
                        // in preProcess.
                        sc_balance.setAlpha(1);
                    }
                });
                MessageSender sender = new MessageSender(this, composer);
                sender.setRequestMessage(message);
                sender.execute();
                break;
            case R.id.sc_link:
                Affinity.open_url(this, "http://www.wallet.example");
                break;
            default:
                // Any other view, such as base-class controls, falls through to BaseActivity.
                super.onClick(v);
                break;
        }
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // Positions are the tile insertion order from onCreate. Tiles other than 0 and 5 get no
        // handling here.
        switch (position){
            case 0:
                View optionsView = View.inflate(this, R.layout.component_scfeature_options_header, null);
                TextView optionsHeader = (TextView)optionsView.findViewById(R.id.title);
                optionsHeader.setText("Transfer");
                ArrayList<SCF_OptionEntity> optionList= new ArrayList<>();
                // The list order of these two options must match positions 0 and 1 in
                // onItemClick(DialogPlus, ...), which launches Transfer and Withdraw by position.
                optionList.add(new SCF_OptionEntity(R.drawable.bb_cash_transfer, getString(R.string.app_scti), TransferActivity.class, "3011"));
                optionList.add(new SCF_OptionEntity(R.drawable.bb_cash_withdraw, getString(R.string.app_withdrawal), WithdrawActivity.class, "3005"));
                RecyclerView recyclerView = (RecyclerView) optionsView.findViewById(R.id.recycler_view);
                recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                recyclerView.setAdapter(new FlexibleAdapter(optionList));

                final DialogPlus dialog = DialogPlus.newDialog(this)
                        .setGravity(Gravity.BOTTOM)
                        .setContentHolder(new ViewHolder(optionsView))
                        .setOnItemClickListener(this)
                        .create();

                Handler handler = new Handler();
                // The dialog appears 300 ms after the tap rather than at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                }, 300);
                break;
            case 5:
                Affinity.open_url(SpeedcashActivity.this, "https://www.wallet.example/terms-and-conditions.html");
                break;
        }

        // Returning false tells the adapter not to activate the tapped tile.
        return false;
    }

    @Override
    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
        // The dialog is dismissed before any launch, so it is not left open behind the new screen.
        dialog.dismiss();
        switch (position) {
            case 0:
                Affinity.launch(this, TransferActivity.class);
                break;
            case 1:
                Affinity.launch(this, WithdrawActivity.class);
                break;
        }
    }

}
