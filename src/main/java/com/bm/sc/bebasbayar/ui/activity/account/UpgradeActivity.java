/*
 * Shows the merchant's id and level, loads the upgrade advantages page, and when the stored level
 * allows an upgrade runs an inquiry request each time the screen resumes. The inquiry response
 * fills a list of upgrade requirements and a status banner, and it shows the upgrade button only
 * when the status code is "00". Tapping the button asks for confirmation and then runs payment,
 * which repeats the same request with the upgrade flag set. On success it stores the new privilege
 * and level and reloads the activity. Tapping an unmet requirement opens phone verification, the
 * detail screen or the deposit screen. Resuming from those screens, or closing the phone dialog,
 * runs the inquiry again so the list reflects the change.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.ProdukListAdapter;
import com.bm.sc.bebasbayar.handler.ExpandableContent;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.UpgradeMessage;
import com.bm.sc.bebasbayar.setting.Privilege;
import com.bm.sc.bebasbayar.setting.Variant;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.PhoneVerificationFragment;
import com.bm.sc.bebasbayar.ui.widget.FlexLayoutManager;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import java.util.ArrayList;
import java.util.List;

public class UpgradeActivity extends BaseActivity implements AdapterInvoker<ProdukListEntity>, BaseDialogFragment.OnDialogClosingListener {

    /**
     * Adapter for the requirement list; inquiry replaces its contents on each OK response.
     */
    private UpgradeAdapter upgAdapter;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_upgrade;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The configured static landing base URL is joined with a preview page and a full page,
        // which ExpandableContent loads into the advantage text view.
        String appurl = configSession.retrieveMap("prop:conf:url", "static_landing");
        String applevel = appSession.retrieve("prop:app:level");

        Log.e("URL_UPGRADE",appurl+"assets/android/bb_info_upgrade_advantage_preview.html");
        new ExpandableContent(this, (TextView) findViewById(R.id.account_upgrade_advantage)).execute(
                appurl + "assets/android/bb_info_upgrade_advantage_preview.html",
                appurl + "assets/android/bb_info_upgrade_advantage.html"
        );

        ((TextView) findViewById(R.id.account_id)).setText(appSession.retrieve("prop:app:merchantid"));
        ((TextView) findViewById(R.id.account_level)).setText(Privilege.getLevelLabel(applevel));

        // The "maximum level" notice is hidden exactly when isEnableUpgrade allows an upgrade.
        if(isEnableUpgrade())
            findViewById(R.id.account_level_max).setVisibility(View.GONE);
        else
            findViewById(R.id.account_level_max).setVisibility(View.VISIBLE);

        upgAdapter = new UpgradeAdapter(this);

        RecyclerView upgList = (RecyclerView) findViewById(R.id.account_upgrade_requirement);
        upgList.setLayoutManager(new FlexLayoutManager(this, 1, false));
        upgList.setAdapter(upgAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Running the inquiry on every resume refreshes the requirements after the user returns
        // from a screen launched by adapterResult.
        if(isEnableUpgrade()) {
            inquiry();
        }
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected String getClassSimpleName() {
        return "upgrade";
    }

    @Override
    public void onClick(View v) {
        // payment runs only when the confirmation callback delivers true; a declined dialog does
        // nothing.
        if(v.getId() == R.id.btn_upgrade)
            Affinity.confirm(this, getString(R.string.title_confirm), "Apakah Anda yakin akan melakukan upgrade akun?", new BBCallback<Boolean>() {
                @Override
                public void do_callback(int anything, Boolean data) {
                    if(data)
                        payment();
                }
            });
        else
            super.onClick(v);
    }

    @Override
    public void adapterResult(BaseAdapter adapter, ProdukListEntity result, int backParam) {
        // Routes a tapped requirement by its code; codes not listed here are ignored. Only unmet
        // rows can trigger this, because UpgradeAdapter clears the listener on met rows.
        if(result.getCode().equals("NOHP")) {
            PhoneVerificationFragment phnFragment = new PhoneVerificationFragment();
            phnFragment.setOnDialogClosingListener(this);
            phnFragment.show(getSupportFragmentManager(), "verify_phone");
        }
        else if(result.getCode().equals("DOKUMEN"))
            Affinity.launch(this, DetailActivity.class);
        else if(result.getCode().equals("SAVEDEPOSIT"))
            Affinity.launch(this, DepositActivity.class);
        else if(result.getCode().equals("DEPOSIT"))
            Affinity.launch(this, DepositActivity.class);
        else if(result.getCode().equals("DOKBANK"))
            Affinity.launch(this, DetailActivity.class);
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }


    /**
     * Sends the upgrade request with doUpgrade false, so it only reports requirements and status
     * for the target level from getUpgradeLevel.
     */
    private void inquiry() {
        String appmerchantid = appSession.retrieve("prop:app:merchantid");
        String appmerchantpin = appSession.retrieve("prop:app:merchantpin");

        UpgradeMessage mProfile = new UpgradeMessage(appmerchantid, appmerchantpin);
        mProfile.setAdditional_dataValue(0, getUpgradeLevel());
        mProfile.setDoUpgrade(false);

        MessageComposer mComposer = new MessageComposer(1, "");
        mComposer.setIs_credential(true);
        mComposer.setIs_show_progress(true);
        mComposer.setRequest_method("POST");
        mComposer.setData_type(1);
        mComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // The panel is hidden while the request runs and is shown again only after an OK
                // response, so on failure it stays hidden.
                findViewById(R.id.account_upgrade_panel).setVisibility(View.GONE);
            }

            @Override
            public void afterProcess(BaseMessage mResponse) {
                UpgradeMessage hrspProfile = new UpgradeMessage(mResponse);
                if(hrspProfile.isOK()) {
                    ProdukListEntity entry;
                    // Index 2 holds requirement records and index 3 holds deposit-related records,
                    // both separated by "#" with fields separated by ";". Index 1 is "code;text",
                    // e.g. "00;Ready" gives backsuccess true.
                    String[] upgrouties = hrspProfile.getValueFromAdditional_data(2).split("#");
                    String[] upgdepouties = hrspProfile.getValueFromAdditional_data(3).split("#");
                    String[] upgstatusv = hrspProfile.getValueFromAdditional_data(1).split(";");
                    boolean backsuccess = upgstatusv[0].equals("00");
                    List<ProdukListEntity> is_enable = new ArrayList<>();

                    String[] upgouty;
                    for(String upgoutie : upgrouties) {
                        upgouty = upgoutie.split(";");

                        // Records with fewer than six fields or an empty sixth field are skipped;
                        // field 5 equal to "00" marks the requirement as met.
                        if(upgouty.length > 5 && !upgouty[5].isEmpty()) {
                            entry = new ProdukListEntity(upgouty[1], upgouty[0]);
                            entry.setIs_enabled(upgouty[5].equals("00"));

                            // An unmet row takes field 7 (or "-") as its subtitle, with the brand
                            // word replaced by the app name. A met DEPOSIT row instead shows the
                            // cost from field 2 and the balance from field 3 as money.
                            if(!upgouty[5].equals("00"))
                                entry.setSubname(Var.getIgnoreBound(upgouty, 7, "-")
                                        .replace("SpeedCash", getString(R.string.app_name)));
                            else if(upgouty[1].equals("DEPOSIT"))
                                entry.setSubname("Biaya upgrade adalah: "+ Locales.money(Var.getIgnoreBound(upgouty, 2, "-"))+
                                        ", akan dikenakan langsung dari Saldo SpeedCash "+
                                        getString(R.string.app_name)+" Anda.\n"+
                                        "Saldo SpeedCash Anda: "+ Locales.money(Var.getIgnoreBound(upgouty, 3, "-")));

                            is_enable.add(entry);
                        }
                    }
                    String uvalue;
                    String udesc;

                    for(String upgoutie : upgdepouties) {
                        upgouty = upgoutie.split(";");

                        if(upgouty.length > 5 && !upgouty[5].isEmpty()) {
                            entry = new ProdukListEntity(upgouty[1], upgouty[0]);
                            entry.setIs_enabled(upgouty[5].equals("00"));

                            // In the deposit list only unmet rows get a subtitle. SAVEDEPOSIT
                            // combines the balance (field 3) with the required minimum (field 2),
                            // DEPOSIT shows the cost and balance, and any other code gets only the
                            // field 7 text after an empty first line.
                            if(!upgouty[5].equals("00")) {
                                uvalue = "";
                                if(upgouty[1].equals("SAVEDEPOSIT"))
                                    uvalue = "Saldo SpeedCash Anda: "+ Locales.money(upgouty[3])+
                                             "\nSyarat Saldo SpeedCash minimun saat akan upgrade ke PREMIUM: "+ Locales.money(upgouty[2]);
                                else if(upgouty[1].equals("DEPOSIT"))
                                    uvalue = "Biaya upgrade adalah: "+ Locales.money(upgouty[2])+
                                             ", akan dikenakan langsung dari Saldo SpeedCash "+
                                             getString(R.string.app_name)+" Anda.\n"+
                                             "Saldo Anda: "+ Locales.money(upgouty[3]);

                                try {
                                    udesc = Var.getIgnoreBound(upgouty, 7, "-")
                                            .replace("SpeedCash", getString(R.string.app_name));

                                    entry.setSubname(uvalue+"\n"+udesc);
                                }
                                catch (IndexOutOfBoundsException iobe) {
                                    // subname stays unset
                                }
                            }

                            is_enable.add(entry);
                        }
                    }

                    // The list shows the requirement records first and the deposit records after
                    // them, each in server order.
                    upgAdapter.updateList(is_enable);

                    TextView upgrstatus = ((TextView) findViewById(R.id.account_upgrade_status));
                    // Shows the status text when index 1 is present and non-empty. Otherwise it is
                    // blank on success and shows the connection error on failure; e.g. "05" alone
                    // shows the error on the warning color.
                    upgrstatus.setText(!Var.getIgnoreBound(upgstatusv, 1, "").isEmpty() ? upgstatusv[1] : backsuccess ? "" : getString(R.string.error_connection_response));
                    upgrstatus.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                            backsuccess ? R.color.colorButtonInfo : R.color.colorButtonWarning, null));

                    findViewById(R.id.account_upgrade_panel).setVisibility(View.VISIBLE);

                    // The upgrade button is shown and wired up here rather than in onCreate, so it
                    // responds only after an inquiry reported code "00".
                    if(backsuccess) {
                        findViewById(R.id.btn_upgrade).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_upgrade).setOnClickListener(UpgradeActivity.this);
                    }
                    else
                        findViewById(R.id.btn_upgrade).setVisibility(View.GONE);
                }
                else
                    Affinity.info(UpgradeActivity.this, false, hrspProfile.getMessageDescription());
            }

            @Override
            public void backgroundProcess(long exist, long total, boolean action) {
            }
        });

        MessageSender mSender = new MessageSender(this, mComposer);
        mSender.setRequestMessage(mProfile);
        mSender.execute();
    }

    /**
     * Same request as inquiry but with doUpgrade true, which asks the server to perform the
     * upgrade.
     */
    private void payment() {
        String appmerchantid = appSession.retrieve("prop:app:merchantid");
        String appmerchantpin = appSession.retrieve("prop:app:merchantpin");

        UpgradeMessage mProfile = new UpgradeMessage(appmerchantid, appmerchantpin);
        mProfile.setAdditional_dataValue(0, getUpgradeLevel());
        mProfile.setDoUpgrade(true);

        MessageComposer mComposer = new MessageComposer(1, "");
        mComposer.setIs_credential(true);
        mComposer.setIs_show_progress(true);
        mComposer.setRequest_method("POST");
        mComposer.setData_type(1);
        mComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage mResponse) {
                UpgradeMessage hrspProfile = new UpgradeMessage(mResponse);
                if(hrspProfile.isOK()) {
                    // The new privilege comes from the "setting_menu" include, and the level is
                    // set to the target level. After reload, isEnableUpgrade reads this new value.
                    appSession.store("prop:app:privilege", hrspProfile.getValueFromIncludes("setting_menu"));
                    appSession.store("prop:app:level", getUpgradeLevel());

                    Affinity.info(UpgradeActivity.this,
                            1,
                            getString(R.string.title_info),
                            hrspProfile.getMessageDescription(),
                            new BBCallback<Boolean>() {
                                @Override
                                public void do_callback(int anything, Boolean param) {
                                    // The reload waits until the user dismisses the result dialog.
                                    Affinity.reload(UpgradeActivity.this);
                                }
                            }
                    );
                }
                else
                    Affinity.info(UpgradeActivity.this, false, hrspProfile.getMessageDescription());
            }

            @Override
            public void backgroundProcess(long exist, long total, boolean action) {
            }
        });

        MessageSender mSender = new MessageSender(this, mComposer);
        mSender.setRequestMessage(mProfile);
        mSender.execute();
    }


    /**
     * Re-runs the inquiry when the phone verification dialog closes, so the phone requirement row
     * updates.
     */
    @Override
    public void onDialogClosing(BaseDialogFragment executor, Object result) {
        inquiry();
    }

    @Override
    public void onDialogClosed(BaseDialogFragment executor) {

    }


    private boolean isEnableUpgrade() {
        String applevel = appSession.retrieve("prop:app:level");

        // Level "101" can always upgrade, and "102" can only when Variant's check is false. Under
        // the variant the target is "102", so "102" counts as maximum; otherwise "102" can still
        // go to "103".
        return applevel.equals("101") ||
               (!Variant.isSpeedCash() && applevel.equals("102"));
    }

    private String getUpgradeLevel() {
        return Variant.isSpeedCash() ? "102" : "103";
    }


    /**
     * Colors are resolved once in the constructor and reused for every bound row.
     */
    private class UpgradeAdapter extends ProdukListAdapter {
        final int colorRed;
        final int colorGreen;
        final int colorHeading;


        UpgradeAdapter(AdapterInvoker<ProdukListEntity> mInvoker) {
            super(mInvoker);

            Resources r = mInvoker.getInvokerActivity().getResources();
            colorRed = ResourcesCompat.getColor(r, R.color.colorButtonDanger, null);
            colorGreen = ResourcesCompat.getColor(r, R.color.colorButtonSuccess, null);
            colorHeading = ResourcesCompat.getColor(r, R.color.colorHeading2, null);
        }

        @Override
        protected void bindLayoutInflated(ProdukListAdapter.ViewHolder hHolder, int i) {
            super.bindLayoutInflated(hHolder, i);
            ProdukListEntity item = collection.get(i);

            // Met rows get the green done icon and unmet rows the red pending icon, tinted with
            // SRC_ATOP.
            hHolder.clp_name.setTextColor(colorHeading);
            hHolder.clp_drawable.setImageResource(item.is_enabled() ? R.drawable.ic_assignment_turned_in_black_36dp : R.drawable.ic_assignment_late_black_36dp);
            hHolder.clp_drawable.setColorFilter(item.is_enabled() ? colorGreen : colorRed, PorterDuff.Mode.SRC_ATOP);

            if(item.is_enabled()) {
                // The listener is cleared after the base binding, because recycled holders may
                // keep a listener from an unmet row. Met rows therefore never reach adapterResult,
                // and their cursor is hidden.
                hHolder.itemView.setOnClickListener(null);
                hHolder.clp_cursor.setVisibility(View.INVISIBLE);
            }
            else
                hHolder.clp_cursor.setVisibility(View.VISIBLE);
        }
    }
}
