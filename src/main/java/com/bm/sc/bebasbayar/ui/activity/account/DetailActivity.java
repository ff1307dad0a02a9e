/*
 * Shows the merchant's profile screen: identity, contact, bank accounts, uploaded documents,
 * notification preferences and an affiliate count. Each section is filled by its own asynchronous
 * request, built with MessageComposer and run by MessageSender. Each request's preProcess puts its
 * section into a loading or read-only state, and its afterProcess rebuilds the rows and re-enables
 * the matching action in the bottom sheet according to the response. The shared edit_bundle
 * gathers flags and raw response data for the edit screens started from the sheet. Those screens
 * return under the request codes below, and onActivityResult then scrolls to the changed section
 * and refetches it. Notification preferences are edited in a DialogPlus dialog on separate entity
 * objects and only reach the screen again after a save refetches them.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.NotificationPreferenceAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.ProdukListAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.MerchantPreferenceMessage;
import com.bm.sc.bebasbayar.message.api.NetworkMessage;
import com.bm.sc.bebasbayar.message.mp.DetailMessage;
import com.bm.sc.bebasbayar.setting.Variant;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.account.FragmentInvite;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.android.MetricUtil;
import com.bm.sc.util.common.Var;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click, checkbox and dialog-item listener, and as the AdapterInvoker that gives
 * the row adapters access to the activity.
 */
public class DetailActivity extends BaseActivity implements AdapterInvoker<ProdukListEntity>, OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Request codes passed to Affinity.listen when the edit and upload screens are launched.
     * onActivityResult matches them to decide which section to refetch, and the two document codes
     * share one branch there.
     */
    private static final int DETAIL_ACCOUNT_RESULT_CODE      = 12999;
    private static final int DETAIL_BANK_RESULT_CODE         = 12777;
    private static final int DETAIL_DOCUMENT_RESULT_CODE     = 12888;
    private static final int DETAIL_DOCUMENT_SELFIE_RESULT_CODE     = 12889;

    /**
     * Bundle keys, package-private so the document upload screens in this package can read them.
     * The first holds the map of document name, code and id, the second holds the upload-allowed
     * flag, and the last three are the keys inside that map. The allowed key is also reset in
     * edit_bundle while account data loads.
     */
    static final String POPULATED_DATA_UPL_KEY = "bundle:upl";
    static final String IS_UPLOAD_ALLOWED_KEY = "bundle:doc:allowed";
    static final String DOC_NAME_MAP_KEY = "bundle:doc:name";
    static final String DOC_CODE_MAP_KEY = "bundle:doc:code";
    static final String DOC_ID_MAP_KEY = "bundle:doc:id";

    /**
     * Four instances of the same row adapter, one per section list. notifikasiAdapter holds the
     * preferences as last fetched and is the source that gets copied into the dialog.
     */
    private DetailAdapter identitasAdapter, kontakAdapter, bankAdapter, notifikasiAdapter;
    /**
     * Backs the preference dialog. Its entities are rebuilt from notifikasiAdapter each time the
     * dialog opens, and saveNotificationPreferences reads the toggled values from it.
     */
    private NotificationPreferenceAdapter notificationPreferenceAdapter;
    private CheckBox detail_bank_include_rejected;
    /**
     * Extras handed to the account and bank edit screens. Account loading writes
     * bundle:edit:allowed, bundle:doc:valid and bundle:data, and bank loading writes
     * bundle:bank:allowed. Each preProcess sets its allowed flag to false first, so a screen
     * opened while a load is pending sees editing disallowed.
     */
    private Bundle edit_bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any fetch starts, because the fetch callbacks write into it.
        edit_bundle = new Bundle();
        detail_bank_include_rejected = (CheckBox) findViewById(R.id.detail_bank_include_rejected);
        // The listener triggers a full bank refetch, so the include-rejected filter is applied
        // when the new response arrives rather than to the rows already shown.
        detail_bank_include_rejected.setOnCheckedChangeListener(this);

        // The action sheet starts hidden. The floating button opens it, and onClick or
        // onBackPressed hide it again.
        findViewById(R.id.bb_bottom_sheet).setVisibility(View.GONE);
        findViewById(R.id.bb_recycler_fab).setOnClickListener(this);

        findViewById(R.id.paa_account).setOnClickListener(this);
        findViewById(R.id.paa_bank).setOnClickListener(this);
        findViewById(R.id.paa_pref).setOnClickListener(this);
        findViewById(R.id.paa_cancel).setOnClickListener(this);

        // The account-closing entry is shown and wired only in this variant. Otherwise its view
        // keeps the layout's visibility and gets no listener.
        if (Variant.isSpeedCash()) {
            findViewById(R.id.paa_acc_close).setVisibility(View.VISIBLE);
            findViewById(R.id.paa_acc_close).setOnClickListener(this);
        }

        // The adapters must exist before the fetches at the end of onCreate, since each preProcess
        // calls setLoadingState on them.
        identitasAdapter = new DetailAdapter(this);
        kontakAdapter = new DetailAdapter(this);
        bankAdapter = new DetailAdapter(this);
        notifikasiAdapter = new DetailAdapter(this);

        // ------------------

        RecyclerView detail_identitas_recycler = (RecyclerView) findViewById(R.id.detail_identitas_recycler);
        // Each section list gets its own LinearLayoutManager because a layout manager can be
        // attached to only one RecyclerView. Nested scrolling is turned off so the list moves with
        // the enclosing scroll view.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        detail_identitas_recycler.setLayoutManager(layoutManager);
        detail_identitas_recycler.setNestedScrollingEnabled(false);

        detail_identitas_recycler.setAdapter(identitasAdapter);

        // ------------------

        RecyclerView detail_kontak_recycler = (RecyclerView) findViewById(R.id.detail_kontak_recycler);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        detail_kontak_recycler.setLayoutManager(layoutManager);
        detail_kontak_recycler.setNestedScrollingEnabled(false);

        detail_kontak_recycler.setAdapter(kontakAdapter);

        // ------------------

        RecyclerView detail_bank_recycler = (RecyclerView) findViewById(R.id.detail_bank_recycler);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        detail_bank_recycler.setLayoutManager(layoutManager);
        detail_bank_recycler.setNestedScrollingEnabled(false);

        detail_bank_recycler.setAdapter(bankAdapter);

        // ------------------

        RecyclerView detail_pref_recycler = (RecyclerView) findViewById(R.id.detail_pref_recycler);
        // Unlike the other three lists, the preference list leaves nested scrolling at its
        // default.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        detail_pref_recycler.setLayoutManager(layoutManager);

        detail_pref_recycler.setAdapter(notifikasiAdapter);
        notificationPreferenceAdapter = new NotificationPreferenceAdapter();

        // The requests start together and may finish in any order, and each touches only its own
        // section. The exception is edit_bundle, which account and bank loading both write, under
        // different keys. fetchAffiliate may return without sending anything.
        fetchAccountData();
        fetchBankData();
        fetchAffiliate();
        fetchNotificationPreferences();
        findViewById(R.id.affiliate_link).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Relies on the menu populated by the superclass call. findItem returns null for an id
        // that is not in the menu, and the calls below use its results directly.
        super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.menu_item_new_mail).setVisible(false);
        MenuItem item = menu.findItem(R.id.menu_qr_code);
        item.setIcon(R.drawable.ic_qr_code);
        item.setVisible(true);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Request code 129 is not matched in onActivityResult here, so this screen's
                // result falls through to the superclass handler.
                Affinity.listen(DetailActivity.this, MyQrCodeActivity.class, 129);
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch requires RESULT_OK, so a cancelled edit goes to the superclass instead.
        // scrollToElement is called before the refetch, while the section's rows are still the old
        // ones. Document uploads refresh account data because the document list comes from the
        // same account-detail response.
        if (requestCode == DETAIL_ACCOUNT_RESULT_CODE && resultCode == RESULT_OK) {
            scrollToElement(R.id.detail_scroll, findViewById(R.id.detail_identitas_recycler));
            fetchAccountData();
        } else if ((requestCode == DETAIL_DOCUMENT_RESULT_CODE || requestCode == DETAIL_DOCUMENT_SELFIE_RESULT_CODE) && resultCode == RESULT_OK) {
            scrollToElement(R.id.detail_scroll, findViewById(R.id.detail_document_recycler));
            fetchAccountData();
        } else if (requestCode == DETAIL_BANK_RESULT_CODE && resultCode == RESULT_OK) {
            scrollToElement(R.id.detail_scroll, findViewById(R.id.detail_bank_recycler));
            fetchBankData();
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // super_call decides whether BaseActivity.onClick also handles the view, and hide_all_view
        // decides whether the sheet collapses back to the floating button afterwards. For example,
        // paa_account launches the editor with super_call false and hide_all_view true, so the
        // sheet closes. paa_acc_close opens a URL and leaves the sheet open. An unmatched id keeps
        // the sheet as it is and passes the click to the superclass.
        boolean super_call = true, hide_all_view = true;
        if (v.getId() == R.id.bb_recycler_fab) {
            // The preference dialog stays read-only while the preference list is empty. That list
            // is filled by fetchNotificationPreferences, on open and after a save.
            WidgetHelper.setReadonly(
                findViewById(R.id.paa_pref),
                !(notifikasiAdapter.getItemCount() > 0),
                false
            );

            // Opening the sheet swaps the floating button for it. Both flags are set false so the
            // code after the branches does not undo the swap.
            findViewById(R.id.bb_recycler_fab).setVisibility(View.GONE);
            findViewById(R.id.bb_bottom_sheet).setVisibility(View.VISIBLE);
            super_call = false;
            hide_all_view = false;
        } else if (v.getId() == R.id.paa_account) {
            // edit_bundle is handed over as it stands at tap time. The account editor comes back
            // under DETAIL_ACCOUNT_RESULT_CODE, which refetches account data.
            Affinity.listen(DetailActivity.this, DetailAccountActivity.class, DETAIL_ACCOUNT_RESULT_CODE, edit_bundle);
            super_call = false;
        } else if (v.getId() == R.id.paa_bank) {
            Affinity.listen(DetailActivity.this, DetailBankActivity.class, DETAIL_BANK_RESULT_CODE, edit_bundle);
            super_call = false;
        } else if (v.getId() == R.id.paa_acc_close) {
            // The PDF address is the landing URL from the config session with a fixed asset path
            // appended. The stored value is therefore used as a plain prefix and must supply any
            // separator itself.
            Affinity.open_url(this, configSession.retrieveMap("prop:conf:url", "landing") + "assets/FORM_SURAT_PENUTUPAN_AKUN_SC.PDF");
            super_call = false;
            hide_all_view = false;
        } else if (v.getId() == R.id.paa_pref) {
            // The header view is built in code on every open, with a bordered background, bold
            // heading color and a text size converted from the bb_text_size dimension.
            TextView dialog_head_textview = new TextView(DetailActivity.this);
            dialog_head_textview.setBackgroundResource(R.drawable.textfield_bordered);
            dialog_head_textview.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorHeading2, null));
            dialog_head_textview.setPadding(8, 8, 8, 8);
            dialog_head_textview.setTypeface(dialog_head_textview.getTypeface(), Typeface.BOLD);
            dialog_head_textview.setText(R.string.detail_paa_pref);
            dialog_head_textview.setTextSize(MetricUtil.spFromPx(DetailActivity.this, R.dimen.bb_text_size));

            // The dialog works on new entity objects built from each displayed preference. Toggles
            // inside the dialog act on these objects, and the displayed list changes only once a
            // save triggers a refetch. Dismissing without saving just drops them, since the next
            // open rebuilds them.
            ArrayList<ProdukListEntity> content = new ArrayList<ProdukListEntity>(notifikasiAdapter.getItemCount());
            for (ProdukListEntity entity : notifikasiAdapter.getCollection()) {
                content.add(new ProdukListEntity(entity));
            }
            notificationPreferenceAdapter.updateList(content);

            DialogPlus.newDialog(this)
                    .setHeader(dialog_head_textview)
                    .setFooter(View.inflate(this, R.layout.component_dialog_setting_footer, null))
                    .setGravity(Gravity.CENTER)
                    .setAdapter(notificationPreferenceAdapter)
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(DialogPlus dialog, View view) {
                            // Submit sends the toggled values and closes the dialog, and dismiss
                            // closes it without sending. Clicks on any other view in the dialog
                            // are ignored.
                            if (view.getId() == R.id.cdsf_submit) {
                                saveNotificationPreferences();
                                dialog.dismiss();
                            } else if (view.getId() == R.id.cdsf_dismiss) {
                                dialog.dismiss();
                            }
                        }
                    })
                    .setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogPlus dialog) {
                        }
                    })
                    .setOnItemClickListener(this)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .create().show();
            super_call = false;
        } else if (v.getId() == R.id.paa_cancel && v.isFocusable()) {
            super_call = false;
        } else if (v.getId() == R.id.affiliate_link) {
            FragmentInvite fragmentInvite = new FragmentInvite();
            // The invite dialog receives the merchant id, the landing URL and the affiliate count
            // as currently displayed. That count stays at the layout's text until fetchAffiliate
            // succeeds.
            fragmentInvite.setArguments(fragmentInvite
                            .setupDefaultBundle(
                                    appSession.retrieve("prop:app:merchantid"),
                                    configSession.retrieveMap("prop:conf:url", "landing"),
                                    ((TextView) findViewById(R.id.affiliate_count)).getText().toString()
                            )
            );
            fragmentInvite.show(getSupportFragmentManager(), "komunitas");
            super_call = false;
            hide_all_view = false;
        } else {
            hide_all_view = false;
        }

        if (hide_all_view) {
            findViewById(R.id.bb_recycler_fab).setVisibility(View.VISIBLE);
            findViewById(R.id.bb_bottom_sheet).setVisibility(View.GONE);
        }

        if (super_call) super.onClick(v);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the include-rejected box is wired to this listener. The filtering itself happens in
        // fetchBankData's afterProcess, which reads the box's state when the response arrives.
        if (buttonView.getId() == R.id.detail_bank_include_rejected) {
            fetchBankData();
        }
    }

    @Override
    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
        // position comes from DialogPlus and is checked against the dialog adapter's size, so a
        // position past its last row changes nothing.
        int ix = position;
        if (ix < notificationPreferenceAdapter.getCount()) {
            notificationPreferenceAdapter.toggleNotification(ix); // update view UI
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open action sheet and restores the floating button. It leaves the
        // screen only when the sheet is already hidden.
        if (findViewById(R.id.bb_bottom_sheet).getVisibility() == View.VISIBLE) {
            findViewById(R.id.bb_recycler_fab).setVisibility(View.VISIBLE);
            findViewById(R.id.bb_bottom_sheet).setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    //---------------

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_detail;
    }

    @Override
    protected String getClassSimpleName() {
        return "detail";
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    /**
     * Loads identity, contact and document data in one encrypted, credentialed POST. On success,
     * afterProcess caches profile fields in appSession, rebuilds the identity and contact lists,
     * replaces the document list's adapter and sets the edit flags from the response. On a failed
     * response both lists are updated with empty content and account editing stays read-only.
     */
    private void fetchAccountData() {
        final String merchant_id_param = appSession.retrieve("prop:app:merchantid");
        final String merchant_pin_param = appSession.retrieve("prop:app:merchantpin");

        DetailMessage message = new DetailMessage(merchant_id_param, merchant_pin_param);
        message.setProductCode("GDETAILACC");
        MessageComposer composer = new MessageComposer(1, "");
        composer.setRequest_method("POST");
        composer.setData_type(1);
        composer.setIs_credential(true);
        composer.setIs_show_progress(false);
        composer.setIs_encrypted(true);
        composer.setIs_cacheable(true);

        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                findViewById(R.id.detail_document_loading).setVisibility(View.VISIBLE);
                identitasAdapter.setLoadingState(true);
                kontakAdapter.setLoadingState(true);

                // Editing and upload stay disallowed until afterProcess re-enables them from a
                // successful response.
                edit_bundle.putBoolean("bundle:edit:allowed", false);
                edit_bundle.putBoolean(IS_UPLOAD_ALLOWED_KEY, false);
                WidgetHelper.setReadonly(findViewById(R.id.paa_account), true, false);
            }

            @Override
            public void afterProcess(BaseMessage response) {
                findViewById(R.id.detail_document_loading).setVisibility(View.GONE);

                ArrayList<ProdukListEntity> identitas_content = new ArrayList<ProdukListEntity>();
                ArrayList<ProdukListEntity> kontak_content = new ArrayList<ProdukListEntity>();

                DetailMessage myResponse = new DetailMessage(response);
                // has_document becomes true only when some document has status 1, and it is passed
                // on as bundle:doc:valid.
                boolean has_document = false;
                if (myResponse.isOK()) {
                    // Profile values are read by position in the response's additional data, and
                    // the same positions feed the rows below. For example, position 0 is both the
                    // stored owner name and the Nama row's value.
                    appSession.store("prop:app:ownername", myResponse.getValueFromAdditional_data(0));
                    appSession.store("prop:app:merchantname", myResponse.getValueFromAdditional_data(7));
                    appSession.store("prop:app:level", myResponse.getValueFromAdditional_data(16));
                    appSession.store("prop:app:gender", myResponse.getValueFromAdditional_data(35));
                    appSession.store("prop:app:handphone", myResponse.getValueFromAdditional_data(5));
                    appSession.store("prop:app:email", myResponse.getValueFromAdditional_data(11));
                    appSession.store("prop:app:merchantaddress", myResponse.getValueFromAdditional_data(1));
                    appSession.store("prop:app:merchantprovince", myResponse.getValueFromAdditional_data(4));
                    appSession.store("prop:app:merchantcity", myResponse.getValueFromAdditional_data(3));
                    appSession.store("prop:app:merchantpostcode", myResponse.getValueFromAdditional_data(2));

                    // Province and city codes from the response are turned into names through
                    // lookup maps built from data cached in dataSession. The city map is narrowed
                    // to the response's province code at position 4. A code missing from its map
                    // shows the Belum Diisi fallback text.
                    HashMap<String, String> prov_map = MessageParser.getProvinces(dataSession.retrieve("prop:temp:province"));
                    HashMap<String, String> city_map = MessageParser.getCities(dataSession.retrieve("prop:temp:city"), myResponse.getValueFromAdditional_data(4));

                    ProdukListEntity id_member = new ProdukListEntity("ID Pengguna", merchant_id_param);
                    id_member.setSubname("ID Pengguna");
                    id_member.setDrawable_res(R.drawable.ic_account_box_black_24dp);

                    ProdukListEntity name = new ProdukListEntity("Nama", myResponse.getValueFromAdditional_data(0));
                    name.setSubname("Nama Pengguna");
                    name.setDrawable_res(R.drawable.ic_face_black_24dp);

                    String val;
                    // Gender code at position 35: M and F get labels, and any other value shows a
                    // dash.
                    switch (myResponse.getValueFromAdditional_data(35)) {
                        case "M":
                            val = "Laki-laki";
                            break;
                        case "F":
                            val = "Perempuan";
                            break;
                        default:
                            val = "-";
                            break;
                    }
                    ProdukListEntity sex = new ProdukListEntity("Sex", val);
                    sex.setSubname("Jenis Kelamin");
                    sex.setDrawable_res(R.drawable.ic_wc_black_24dp);

                    ProdukListEntity addr = new ProdukListEntity("Alamat", myResponse.getValueFromAdditional_data(1));
                    addr.setSubname("Alamat");
                    addr.setDrawable_res(R.drawable.ic_home_black_24dp);

                    ProdukListEntity pcode = new ProdukListEntity("Kode Pos", myResponse.getValueFromAdditional_data(2));
                    pcode.setSubname("Kode Pos");
                    pcode.setDrawable_res(R.drawable.ic_local_post_office_black_24dp);

                    ProdukListEntity prov = new ProdukListEntity("Propinsi", Var.toString(prov_map.get( myResponse.getValueFromAdditional_data(4) ), "Propinsi Belum Diisi"));
                    prov.setSubname("Propinsi");
                    prov.setDrawable_res(R.drawable.ic_location_city_black_24dp);

                    ProdukListEntity city = new ProdukListEntity("Kota", Var.toString(city_map.get( myResponse.getValueFromAdditional_data(3) ), "Kota Belum Diisi"));
                    city.setSubname("Kota");
                    city.setDrawable_res(R.drawable.ic_location_city_black_24dp);

                    ProdukListEntity ktp = new ProdukListEntity("KTP", myResponse.getValueFromAdditional_data(13));
                    ktp.setSubname("No KTP/SIM/Passport");
                    ktp.setDrawable_res(R.drawable.ic_picture_in_picture_black_24dp);

                    ProdukListEntity job = new ProdukListEntity("Pekerjaan", myResponse.getValueFromAdditional_data(39));
                    job.setSubname("Pekerjaan");
                    job.setDrawable_res(R.drawable.ic_work_black_24dp);

                    ProdukListEntity job_type = new ProdukListEntity("Jenis Usaha", myResponse.getValueFromAdditional_data(38));
                    job_type.setSubname("Jenis Usaha");
                    job_type.setDrawable_res(R.drawable.ic_business_black_24dp);

                    // The order of these adds is the display order of the identity list.
                    identitas_content.add(id_member);
                    identitas_content.add(name);
                    identitas_content.add(sex);
                    identitas_content.add(addr);
                    identitas_content.add(pcode);
                    identitas_content.add(prov);
                    identitas_content.add(city);
                    identitas_content.add(ktp);
                    identitas_content.add(job);
                    identitas_content.add(job_type);

                    // ---- KONTAK
                    // Nomor HP enable (1) atau disable (0).
                    ProdukListEntity hp = new ProdukListEntity("HP", myResponse.getValueFromAdditional_data(5));
                    hp.setSubname("Nomor Handphone");
                    hp.setDrawable_res(R.drawable.ic_phone_android_black_24dp);
                    // Only the exact string 1 enables the row. HP and Email are cursor codes in
                    // DetailAdapter, so this flag becomes a green check or a red cross there.
                    hp.setIs_enabled(myResponse.getValueFromAdditional_data(29).equals("1"));

                    // Email enable (1) atau disable (0).
                    ProdukListEntity email = new ProdukListEntity("Email", myResponse.getValueFromAdditional_data(11));
                    email.setSubname("Alamat Email");
                    email.setDrawable_res(R.drawable.ic_mail_outline_black_24dp);
                    email.setIs_enabled(myResponse.getValueFromAdditional_data(30).equals("1"));

                    // The Telegram and VA rows get no enabled flag and their codes are not cursor
                    // codes, so DetailAdapter draws no status icon for them.
                    ProdukListEntity telegram = new ProdukListEntity("ID Telegram", myResponse.getValueFromAdditional_data(37));
                    telegram.setSubname("ID Telegram");
                    telegram.setDrawable_res(R.drawable.ic_if_telegram);

                    ProdukListEntity va = new ProdukListEntity("VA", myResponse.getValueFromAdditional_data(15));
                    va.setSubname("Nomor Virtual Account (VA)");
                    va.setDrawable_res(R.drawable.ic_settings_system_daydream_black_24dp);

                    kontak_content.add(hp);
                    kontak_content.add(email);
                    kontak_content.add(telegram);
                    kontak_content.add(va);

                    // ---- DOKUMEN
                    ArrayList<IFlexible> pdocumen_content = new ArrayList<IFlexible>();
                    // Each document map becomes one DokumenEntity. status is split on colons and
                    // only the part before the first colon is used. A missing status defaults to
                    // 0:, which takes the upload branch.
                    for (HashMap<String, Object> documentMap : myResponse.getData_detail()) {
                        boolean allow_upload = false;
                        String path = "";
                        Bundle upl_bundle = new Bundle();
                        HashMap<String, String> additional = new HashMap<>();
                        String[] approve_state = Var.toString(documentMap.get("status"), "0:").split(":");
                        String doc_code = Var.toString(documentMap.get("kode_dokumen"), "");
                        String doc_name = Var.toString(documentMap.get("nama_dokumen"), "");
                        String doc_id = Var.toString(documentMap.get("id"), "");
                        String doc_description = Var.toString(documentMap.get("ket_verifikasi"), "");

                        // Status 1 marks the document approved and shows its stored image. Status
                        // 3 also shows the stored image, with a waiting label and an empty map.
                        // Any other value allows upload and fills the map with the document's
                        // name, code and id. For example, 3:x gives path from file_raw,
                        // description Menunggu Verifikasi and allow_upload false.
                        switch (approve_state[0]) {
                            case "1":
                                has_document = true;
                                path = Var.toString(documentMap.get("file_raw"), "");
                                break;
                            case "3":
                                path = Var.toString(documentMap.get("file_raw"), "");
                                doc_description = "Menunggu Verifikasi";
                                break;
                            default:
                                allow_upload = true;
                                additional.put(DOC_NAME_MAP_KEY, doc_name);
                                additional.put(DOC_CODE_MAP_KEY, doc_code);
                                additional.put(DOC_ID_MAP_KEY, doc_id);
                                break;
                        }

                        upl_bundle.putBoolean(IS_UPLOAD_ALLOWED_KEY, allow_upload);
                        upl_bundle.putSerializable(POPULATED_DATA_UPL_KEY, additional);
                        // state is true only for status 1. A waiting status 3 document therefore
                        // also gets the red cross and the upload control, but its bundle carries
                        // upload-allowed false.
                        DokumenEntity entity = new DokumenEntity(
                                doc_code,
                                doc_name,
                                doc_description,
                                approve_state[0].equals("1") && myResponse.isOK(),
                                path,
                                upl_bundle
                        );
                        pdocumen_content.add(entity);
                    }

                    // A fresh FlexibleAdapter and layout manager are attached on every successful
                    // load, replacing the previous document list. On a failed response the
                    // previous document list is left untouched.
                    FlexibleAdapter<IFlexible> documentFlexibleAdapter = new FlexibleAdapter<IFlexible>(pdocumen_content);
                    RecyclerView detail_document_recycler = (RecyclerView) findViewById(R.id.detail_document_recycler);
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(DetailActivity.this, LinearLayoutManager.VERTICAL, false);
                    detail_document_recycler.setLayoutManager(layoutManager);
                    detail_document_recycler.setNestedScrollingEnabled(false);

                    detail_document_recycler.setAdapter(documentFlexibleAdapter);
                }
                identitasAdapter.updateList(identitas_content);
                kontakAdapter.updateList(kontak_content);
                edit_bundle.putBoolean("bundle:edit:allowed", (myResponse.isOK())); // PASSING OPERATION TO EDIT ACTIVIITY
                edit_bundle.putBoolean("bundle:doc:valid", has_document); // PASSING OPERATION TO EDIT ACTIVIITY
                // The raw additional-data list goes to the account editor along with the two
                // flags.
                edit_bundle.putStringArrayList("bundle:data", myResponse.getAdditional_datas());
                WidgetHelper.setReadonly(
                        findViewById(R.id.paa_account),
                        !(myResponse.isOK()),
                        false
                );
            }

            @Override
            public void backgroundProcess(long read, long total, boolean done) {
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(message);
        sender.execute();
    }

    /**
     * Loads bank accounts in one encrypted, credentialed POST. The response carries parallel
     * semicolon-separated lists at positions 26, 24, 25, 27 and 28: account numbers, bank names,
     * holders, branches and statuses. These lists are read together by index and filtered by the
     * include-rejected box.
     */
    private void fetchBankData() {
        DetailMessage message = new DetailMessage(
                                             appSession.retrieve("prop:app:merchantid"),
                                             appSession.retrieve("prop:app:merchantpin")
        );
        message.setProductCode("GDETILBANK");
        MessageComposer composer = new MessageComposer(1, "");
        composer.setRequest_method("POST");
        composer.setData_type(1);
        composer.setIs_credential(true);
        composer.setIs_show_progress(false);
        composer.setIs_encrypted(true);

        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                bankAdapter.setLoadingState(true);
                // Adding a bank stays disallowed and the filter box hidden while the request runs.
                // An invisible view receives no touches, so the box cannot start a second fetch
                // mid-load.
                edit_bundle.putBoolean("bundle:bank:allowed", false);
                detail_bank_include_rejected.setVisibility(View.INVISIBLE);
                WidgetHelper.setReadonly(
                        findViewById(R.id.paa_bank),
                        true,
                        false
                );
            }

            @Override
            public void afterProcess(BaseMessage response) {
                // The filter is read when the response arrives, not when the request was sent.
                boolean isChecked = detail_bank_include_rejected.isChecked();

                ArrayList<ProdukListEntity> bank_content = new ArrayList<ProdukListEntity>();
                // a listed verified or pending account blocks adding another one
                boolean has_approved = false;

                DetailMessage myResponse = new DetailMessage(response);
                if (myResponse.isOK()) {
                    // A limit of -1 keeps trailing empty fields, so indexes stay aligned across
                    // the lists. For example, 111;;222; gives four entries, and the empty second
                    // and fourth are skipped below. An empty string still yields one empty entry,
                    // so the length check passes and the loop skips that entry.
                    String[] bank_account = Var.toString(myResponse.getValueFromAdditional_data(26), "").split(";", -1);
                    if (bank_account.length > 0) {
                        String[] bank_name = Var.toString(myResponse.getValueFromAdditional_data(24), "").split(";", -1);
                        String[] bank_holder_name = Var.toString(myResponse.getValueFromAdditional_data(25), "").split(";", -1);
                        String[] bank_cabang = Var.toString(myResponse.getValueFromAdditional_data(27), "").split(";", -1);
                        String[] bank_status = Var.toString(myResponse.getValueFromAdditional_data(28), "").split(";", -1);

                        // Entry ix of every list describes the same account, so the other four
                        // lists need at least as many entries as the account list.
                        for (int ix = 0; ix < bank_account.length; ix++) {
                            if (!bank_account[ix].isEmpty()) {
                                boolean enable = bank_status[ix].equals("1");
                                String key_ = "";

                                // With the box unchecked only status 1 accounts are listed; with
                                // it checked every non-empty account is listed.
                                if (isChecked || enable) {
                                    String status;
                                    // A status other than 1 or 2 appends the index to the row
                                    // code, for example Bank2 for the third entry. That code no
                                    // longer equals BANK_CODE in DetailAdapter, so the row shows
                                    // no check or cross. Status 1 and any status other than 2 set
                                    // has_approved, but only for rows that pass the filter above.
                                    switch (bank_status[ix]) {
                                        case "1":
                                            status = "Terverifikasi";
                                            has_approved = true;
                                            break;
                                        case "2":
                                            status = "Ditolak";
                                            break;
                                        default:
                                            status = "Belum terverifikasi";
                                            key_ = String.valueOf(ix);
                                            has_approved = true;
                                            break;
                                    }

                                    ProdukListEntity bank = new ProdukListEntity("Bank" + key_, bank_account[ix]);
                                    bank.setSubname(bank_name[ix] + "\na.n: " + bank_holder_name[ix] + "\ncabang: " + bank_cabang[ix] + "\nstatus: " + status);
                                    bank.setDrawable_res(R.drawable.ic_account_balance_black_24dp);
                                    bank.setIs_enabled(enable);

                                    bank_content.add(bank);
                                }
                            }
                        }
                    }
                }
                bankAdapter.updateList(bank_content);
                // Adding is allowed only when no listed account is verified or pending. For
                // example, statuses 0;2 with the box unchecked list nothing and leave paa_bank
                // editable. With the box checked, the pending entry makes it read-only.
                edit_bundle.putBoolean("bundle:bank:allowed", !has_approved);
                detail_bank_include_rejected.setVisibility(View.VISIBLE);
                WidgetHelper.setReadonly(
                        findViewById(R.id.paa_bank),
                        has_approved,
                        false
                );
            }

            @Override
            public void backgroundProcess(long read, long total, boolean done) {
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(message);
        sender.execute();
    }

    /**
     * Loads notification preferences with an unencrypted, credentialed GET to the message's path.
     * Each result's type becomes the row value and selects its label text, and is_active equal to
     * 1 marks the row enabled. A failed or empty result leaves the preference entry read-only.
     */
    private void fetchNotificationPreferences() {
        MerchantPreferenceMessage message = new MerchantPreferenceMessage(appSession.retrieve("prop:app:merchantid"));
        MessageComposer composer = new MessageComposer(2, message.getPath());
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_show_progress(false);
        composer.setIs_encrypted(false);

        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void backgroundProcess(long read, long total, boolean done) {
            }

            @Override
            public void preProcess() {
                notifikasiAdapter.setLoadingState(true);
                WidgetHelper.setReadonly(
                        findViewById(R.id.paa_pref),
                        true,
                        false
                );
            }

            @Override
            public void afterProcess(BaseMessage response) {
                ArrayList<ProdukListEntity> pref_content = new ArrayList<ProdukListEntity>();

                MerchantPreferenceMessage myResponse = new MerchantPreferenceMessage(response);
                if (myResponse.isOK()) {
                    for (HashMap<String, Object> results : myResponse.getData()) {
                        // Every row gets the code Pref, which makes DetailAdapter replace the row
                        // icon with an active or muted bell tinted green or red.
                        ProdukListEntity entity = new ProdukListEntity("Pref", Var.toString(results.get("type"), ""));
                        entity.setSubname(getString(NotificationPreferenceAdapter.getNotificationTextRes( Var.toString( results.get("type"), "") ) ));
                        entity.setDrawable_res(R.drawable.ic_notifications_black_36dp);
                        entity.setIs_enabled(Var.toString(results.get("is_active"), "0").equals("1"));
                        pref_content.add(entity);
                    }
                }

                notifikasiAdapter.updateList(pref_content);
                WidgetHelper.setReadonly(
                        findViewById(R.id.paa_pref),
                        !(myResponse.isOK() && !pref_content.isEmpty()),
                        false
                );
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(message);
        sender.execute();
    }

    /**
     * Uses each dialog entity's getName as the key for its enabled flag and sends the map through
     * the preference message's path with a visible progress indicator. Entities sharing a name
     * collapse into one key holding the last flag. Afterwards it reports the server's message,
     * scrolls to the preference list and refetches it, so the rows shown match what the server
     * returns.
     */
    private void saveNotificationPreferences() {
        HashMap<String, Boolean> pref_map = new HashMap<String, Boolean>();
        for (ProdukListEntity entity :  notificationPreferenceAdapter.getCollection()) {
            pref_map.put(entity.getName(), entity.is_enabled());
        }

        MerchantPreferenceMessage message = new MerchantPreferenceMessage(appSession.retrieve("prop:app:merchantid"));
        message.setPreference(pref_map);
        MessageComposer composer = new MessageComposer(2, message.getPath());
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_show_progress(true);
        composer.setIs_encrypted(false);

        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void backgroundProcess(long read, long total, boolean done) {
            }

            @Override
            public void preProcess() {
            }

            @Override
            public void afterProcess(BaseMessage response) {
                MerchantPreferenceMessage myResponse = new MerchantPreferenceMessage(response);
                // Success and failure both show the response description, and the refetch runs in
                // either case.
                Affinity.info(DetailActivity.this, myResponse.isOK(), myResponse.getMessageDescription());
                scrollToElement(R.id.detail_scroll, findViewById(R.id.detail_pref_recycler));
                fetchNotificationPreferences();
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(message);
        sender.execute();
    }

    /**
     * Runs only when the stored privilege string contains the checked code. Otherwise no request
     * is made and the affiliate section keeps its layout visibility.
     */
    private void fetchAffiliate() {
        if (!appSession.retrieve("prop:app:privilege").contains("7005")) return;
        NetworkMessage message = new NetworkMessage(appSession.retrieve("prop:app:merchantid"));
        message.setDataDownline(false);
        MessageComposer composer = new MessageComposer(2, message.getPath());
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_show_progress(false);
        composer.setIs_cancelable(true);

        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void backgroundProcess(long read, long total, boolean done) {
            }

            @Override
            public void preProcess() {
            }

            @Override
            public void afterProcess(BaseMessage response) {
                NetworkMessage downline = new NetworkMessage(response);
                if (downline.isOK()) {
                    // The first data entry's downlineSummary map supplies total, which defaults to
                    // 0 when absent. The section becomes visible only after a successful response,
                    // and the count text is what onClick later hands to the invite dialog.
                    HashMap<String, Object> data = Var.toHashMap(((HashMap) downline.getData().get(0)).get("downlineSummary"));
                    int total = Var.toInt(data.get("total"), 0);
                    ((TextView)findViewById(R.id.affiliate_count)). setText(total + "");
                    findViewById(R.id.layout_affiliate).setVisibility(View.VISIBLE);
                }
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(message);
        sender.execute();
    }

    @Override
    public void adapterResult(BaseAdapter adapter, ProdukListEntity item, int ix) {
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    /**
     * Row adapter shared by the four section lists. Rows coded HP, Email, Document or Bank show a
     * green check or red cross in the cursor slot according to their enabled flag. Pref rows swap
     * the leading icon for an active or muted bell, and every other row hides the cursor. Colors
     * are resolved once per adapter in the constructor.
     */
    private class DetailAdapter extends ProdukListAdapter {
        static final String PREF_CODE = "Pref";
        static final String HP_CODE = "HP";
        static final String EMAIL_CODE = "Email";
        static final String DOC_CODE = "Document";
        static final String BANK_CODE = "Bank";

        final int colorRed, colorGreen, colorHeading;

        DetailAdapter(AdapterInvoker<ProdukListEntity> invoker) {
            super(invoker);
            Resources res = invoker.getInvokerActivity().getResources();
            colorRed = ResourcesCompat.getColor(res, R.color.colorButtonDanger, null);
            colorGreen = ResourcesCompat.getColor(res, R.color.colorButtonSuccess, null);
            colorHeading = ResourcesCompat.getColor(res, R.color.colorHeading2, null);
        }

        @Override
        protected void bindLayoutInflated(ViewHolder holder, int position) {
            super.bindLayoutInflated(holder, position);
            ProdukListEntity item = collection.get(position);
            // Codes are compared exactly, so a suffixed code such as Bank2 falls into neither
            // group.
            boolean check = item.getCode().equals(PREF_CODE);
            boolean cursor = item.getCode().equals(HP_CODE) || item.getCode().equals(EMAIL_CODE) || item.getCode().equals(DOC_CODE) || item.getCode().equals(BANK_CODE);
            holder.clp_name.setTextColor(colorHeading);

            // INVISIBLE keeps the cursor's space in the row, so rows line up the same with and
            // without an icon.
            holder.clp_cursor.setVisibility(cursor ? View.VISIBLE : View.INVISIBLE);
            if (cursor) {
                holder.clp_cursor.setImageResource(item.is_enabled() ? R.drawable.ic_check_black_36dp : R.drawable.ic_close_white_36dp);
                holder.clp_cursor.setColorFilter(item.is_enabled() ? colorGreen : colorRed, PorterDuff.Mode.SRC_ATOP);
            } else if (check) {
                holder.clp_drawable.setImageResource(item.is_enabled() ? R.drawable.ic_notifications_active_black_36dp : R.drawable.ic_notifications_off_black_36dp);
                holder.clp_drawable.setColorFilter(item.is_enabled() ? colorGreen : colorRed, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Holds the views of one component_dokumen row. upToolsField is the upload control shown for
     * documents not yet approved.
     */
    private class DokumenViewHolder extends FlexibleViewHolder {
        ImageView docImage, cursorImage;
        TextView name, subname;
        View upToolsField;

        DokumenViewHolder(View itemView, FlexibleAdapter flexibleAdapter) {
            super(itemView, flexibleAdapter);
            docImage = (ImageView) itemView.findViewById(R.id.doc_img);
            cursorImage = (ImageView) itemView.findViewById(R.id.clp_cursor);
            upToolsField = itemView.findViewById(R.id.upload_img);
            name = (TextView) itemView.findViewById(R.id.clp_name);
            subname = (TextView) itemView.findViewById(R.id.clp_sub_name);
        }
    }

    /**
     * One document row. state picks either a green check with the upload control hidden, or a red
     * cross with the upload control shown and wired. base64Image, when non-empty, is decoded into
     * the thumbnail, and data is the bundle handed to the upload screen.
     */
    private class DokumenEntity extends AbstractFlexibleItem<DokumenViewHolder> {
        int colorRed, colorGreen, grayColor;
        String subTitle, title, base64Image, code;
        boolean state;
        Bundle data;

        DokumenEntity(String code, String title, String subTitle, boolean state, String base64Image, Bundle data) {
            this.code = code;
            this.title = title;
            this.subTitle = subTitle;
            this.state = state;
            this.base64Image = base64Image;
            this.data = data;

            // Colors come from the enclosing activity's resources, which this inner class can
            // reach directly.
            colorRed = ResourcesCompat.getColor(getResources(), R.color.colorButtonDanger, null);
            colorGreen = ResourcesCompat.getColor(getResources(), R.color.colorButtonSuccess, null);
            grayColor = ResourcesCompat.getColor(getResources(), R.color.gray_btn_bg_color, null);
        }

        @Override
        public boolean equals(Object o) {
            return false;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.component_dokumen;
        }

        @Override
        public DokumenViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new DokumenViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> flexibleAdapter, DokumenViewHolder holder, int ix, List<Object> list) {
            holder.name.setText(title);
            // An empty description hides the subtitle instead of leaving a blank line.
            if (!subTitle.isEmpty()) {
                holder.subname.setVisibility(View.VISIBLE);
                holder.subname.setText(subTitle);
            } else {
                holder.subname.setVisibility(View.GONE);
            }
            // An empty path shows a gray file placeholder. Otherwise the string is decoded into a
            // bitmap and the image tint mode is cleared through Compat.
            if (!base64Image.isEmpty()) {
                try {
                    holder.docImage.setImageBitmap(Imagery.createBitmapFromBase64(base64Image));
                    Compat.setImageTintMode(holder.docImage, null);
                } catch (UnsupportedEncodingException uee) {
                    // image is left unchanged when it cannot be decoded
                }
            } else {
                holder.docImage.setColorFilter(grayColor, PorterDuff.Mode.SRC_IN);
                holder.docImage.setImageResource(R.drawable.ic_insert_drive_file_black_24dp);
            }

            if (state) {
                holder.cursorImage.setColorFilter(colorGreen, PorterDuff.Mode.SRC_IN);
                holder.cursorImage.setImageResource(R.drawable.ic_check_black_36dp);

                holder.upToolsField.setVisibility(View.GONE);
            } else {
                holder.cursorImage.setColorFilter(colorRed, PorterDuff.Mode.SRC_IN);
                holder.cursorImage.setImageResource(R.drawable.ic_close_white_36dp);

                holder.upToolsField.setVisibility(View.VISIBLE);
                // A new listener is set on every bind, so a recycled row always opens the screen
                // for the document it currently shows.
                holder.upToolsField.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A code containing selfie in any case, such as KTP_SELFIE, opens
                        // DetailDocSelfieActivity under the selfie request code, and other codes
                        // open DetailDocumentActivity. Both results make onActivityResult refetch
                        // account data.
                        if (code.toLowerCase().contains("selfie")) {
                            Affinity.listen(DetailActivity.this, DetailDocSelfieActivity.class, DETAIL_DOCUMENT_SELFIE_RESULT_CODE, data);
                        } else {
                            Affinity.listen(DetailActivity.this, DetailDocumentActivity.class, DETAIL_DOCUMENT_RESULT_CODE, data);
                        }
                    }
                });
            }
        }
    }
}
