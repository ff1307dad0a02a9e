/*
 * Loads one auto-debit schedule by its id and lists its fields and past runs in a dialog.
 * setupDefaultBundle stores a title and the schedule id. onCreateView reads the id back, builds
 * the RecyclerView with a DetailAdapter, then calls fetchDetail. fetchDetail sends a GET request
 * for "autodebit/schedule" with the merchant credentials, naming this fragment as the callback.
 * preProcess shows the adapter's loading state. afterProcess turns the first returned record into
 * rows whose codes start with a data, header or detail prefix, and DetailAdapter picks each row's
 * colors and icon visibility from that prefix.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.ProdukListAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.AutoDebitMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Detail Popup View
 *
 */
public class AutoDebitDetailFragment extends BaseDialogFragment implements AdapterInvoker<ProdukListEntity>, MessageProcess {

    /**
     * Bundle key written by setupDefaultBundle and read back in onCreateView.
     */
    static private final String SCH_ID_TAG = "sch:id:tag";

    /**
     * Schedule id sent with the request; it is "" when no arguments were given or the key is
     * absent.
     */
    private String schId;
    private DetailAdapter detailAdapter;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_auto_debit_detail;
    }

    /**
     * settings[0] becomes the title only if it is a String. settings[1] is accepted as a String or
     * an Integer and is stored as a String, so setupDefaultBundle("Detail", 42) stores "42". Any
     * other type is ignored and the id key stays unset.
     */
    @Override
    public Bundle setupDefaultBundle(Object... settings) {
        Bundle bundle = new Bundle();

        if (settings.length > 0 && settings[0] instanceof String)
            bundle.putString("title:tag", settings[0].toString());

        if (settings.length > 1 && settings[1] instanceof String)
            bundle.putString(SCH_ID_TAG, settings[1].toString());
        else if (settings.length > 1 && settings[1] instanceof Integer)
            bundle.putString(SCH_ID_TAG, String.valueOf(settings[1]));

        return bundle;
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle arg = getArguments();
        if (arg != null) {
            // The "" default covers a bundle that has no id key.
            schId = arg.getString(SCH_ID_TAG, "");
        } else schId = "";

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_auto_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter must exist before fetchDetail runs, because preProcess and afterProcess both
        // call into detailAdapter.
        detailAdapter = new DetailAdapter(this);
        detailAdapter.setViewAnimator(ViewAnimator.createAnimator(recyclerView));
        recyclerView.setAdapter(detailAdapter);

        fetchDetail();
        return view;
    }

    /**
     * DetailAdapter's constructor resolves its colors through this activity, so the fragment must
     * be attached when the adapter is built.
     */
    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }

    /* From AdapterInvoker */
    @Override
    public void adapterResult(BaseAdapter adapter, ProdukListEntity object, int method) {
        // Empty
    }

    @Override
    public void preProcess() {
        // The list shows its own loading state, which is why fetchDetail turns off the progress
        // dialog.
        detailAdapter.setLoadingState(true);
    }

    /**
     * Only the first record of the reply is shown. Fixed rows fall back to "-" when a field is
     * missing. The optional rows are added only when their value is non-empty.
     */
    @Override
    public void afterProcess(BaseMessage results) {
        // A reply that arrives after the dialog was dismissed has no screen to fill.
        if (!isAdded()) return;
        AutoDebitMessage message = new AutoDebitMessage(results);
        if (message.isOK()) {
            HashMap<String, Object> slices = message.getData().get(0);

            ArrayList<ProdukListEntity> items = new ArrayList<>();
            ProdukListEntity entity = new ProdukListEntity(DetailAdapter.PREFIX_DATA + "subject", Var.toString(slices.get("subject"), "-"));
            entity.setSubname(getString(R.string.auto_label_need));
            items.add(entity);

            entity = new ProdukListEntity(DetailAdapter.PREFIX_DATA + "id_produk", Var.toString(slices.get("id_produk"), "-"));
            entity.setSubname(getString(R.string.auto_label_idproduk));
            items.add(entity);

            entity = new ProdukListEntity(DetailAdapter.PREFIX_DATA + "id_pelanggan", Var.toString(slices.get("id_pelanggan"), "-"));
            entity.setSubname(getString(R.string.auto_label_nopel));
            items.add(entity);

            // Second and third customer ids, nominal and remark follow the same pattern: an empty
            // or missing value drops the whole row.
            String id_pelanggan2 = Var.toString(slices.get("id_pelanggan2"), "");
            if (!id_pelanggan2.isEmpty()) {
                entity = new ProdukListEntity(DetailAdapter.PREFIX_DATA + "id_pelanggan2", id_pelanggan2);
                entity.setSubname(getString(R.string.auto_label_nopel2));
                items.add(entity);
            }

            String id_pelanggan3 = Var.toString(slices.get("id_pelanggan3"), "");
            if (!id_pelanggan3.isEmpty()) {
                entity = new ProdukListEntity(DetailAdapter.PREFIX_DATA + "id_pelanggan3", id_pelanggan3);
                entity.setSubname(getString(R.string.auto_label_nopel3));
                items.add(entity);
            }

            String nominal = Var.toString(slices.get("nominal"), "");
            if (!nominal.isEmpty()) {
                // The nominal is formatted as money before display, unlike the per-run nominal
                // below, which is shown as received.
                entity = new ProdukListEntity(DetailAdapter.PREFIX_DATA + "nominal", Locales.money(nominal));
                entity.setSubname(getString(R.string.auto_label_nominal));
                items.add(entity);
            }

            String remark = Var.toString(slices.get("remark"), "");
            if (!remark.isEmpty()) {
                entity = new ProdukListEntity(DetailAdapter.PREFIX_DATA + "remark", remark);
                entity.setSubname(getString(R.string.auto_label_remark));
                items.add(entity);
            }

            entity = new ProdukListEntity(DetailAdapter.PREFIX_DATA + "scheduled_type", Var.toString(slices.get("scheduled_type"), "-"));
            entity.setSubname(getString(R.string.auto_label_schtype));
            items.add(entity);

            // Strip the fractional seconds from the timestamp
            String as_of = Var.toString(slices.get("created_time"), "-");
            // The text is cut at the first '.', so "12:30:45.123" becomes "12:30:45". The "-"
            // default is shorter than 5 characters and is kept as it is, and so is any value
            // without a '.'.
            entity = new ProdukListEntity(DetailAdapter.PREFIX_DATA + "created_time", as_of.length() >= 5 && as_of.indexOf(".") >= 0 ? as_of.substring(0, as_of.indexOf(".")) : as_of);
            entity.setSubname(getString(R.string.auto_label_created));
            items.add(entity);

            // One-based run counter used in the header label, giving "Penjadwalan 1: ...",
            // "Penjadwalan 2: ...".
            int index = 1;
            for (Object item : Var.toArrayList(slices.get("data_order"))) {
                // Each data_order element is read as a map of one scheduled run's fields.
                HashMap<String, Object> detail = (HashMap<String, Object>) item;
                // The response code is built into each detail row code, so "00" gives
                // "detail:00:nominal" and an empty code gives "detail::nominal". DetailAdapter
                // reads these codes to color the row.
                String code = Var.toString(detail.get("response_code"), "");

                // Header rows carry no response code and do not come from a string resource, so
                // the label is built here.
                items.add(new ProdukListEntity(DetailAdapter.PREFIX_HEADER + "scheduled_time", "Penjadwalan " + index + ": " + Var.toString(detail.get("scheduled_time"), "-")));

                entity = new ProdukListEntity(DetailAdapter.PREFIX_DETAIL + code + ":id_transaksi", Var.toString(detail.get("id_transaksi"), "-"));
                entity.setSubname(getString(R.string.auto_label_reffid));
                entity.setDrawable_res(R.drawable.ic_confirmation_number_black_36dp);
                items.add(entity);

                entity = new ProdukListEntity(DetailAdapter.PREFIX_DETAIL + code + ":nominal", Var.toString(detail.get("nominal"), "-"));
                entity.setSubname(getString(R.string.auto_label_nominal));
                entity.setDrawable_res(R.drawable.ic_if_balance);
                items.add(entity);

                entity = new ProdukListEntity(DetailAdapter.PREFIX_DETAIL + code + ":delivery_status", Var.toString(detail.get("delivery_status"), "-"));
                entity.setSubname(getString(R.string.auto_label_status));
                entity.setDrawable_res(R.drawable.ic_info_outline_black_36dp);
                items.add(entity);

                // Short values mean the order has not been delivered yet
                String deliver_time = Var.toString(detail.get("delivery_time"), "-");
                // A delivery time under 5 characters, including the "-" default, shows the pending
                // string. A longer value is cut at its first '.' like created_time.
                entity = new ProdukListEntity(DetailAdapter.PREFIX_DETAIL + code + ":delivery_time", deliver_time.length() < 5 ? getString(R.string.auto_state_pending) : deliver_time.indexOf(".") >= 0 ? deliver_time.substring(0, deliver_time.indexOf(".")) : deliver_time);
                entity.setSubname(getString(R.string.auto_label_delivery_time));
                entity.setDrawable_res(R.drawable.ic_access_time_black_36dp);
                items.add(entity);

                entity = new ProdukListEntity(DetailAdapter.PREFIX_DETAIL + code + ":keterangan", Var.toString(detail.get("keterangan"), "-"));
                entity.setSubname(getString(R.string.auto_label_note));
                entity.setDrawable_res(R.drawable.ic_description_black_36dp);
                items.add(entity);
                index++;
            }

            // The built rows go to the adapter in one call. Only the failure branch clears the
            // loading state explicitly.
            detailAdapter.updateList(items);
        } else {
            detailAdapter.setLoadingState(false);
            // The server's description is shown through Affinity.info with false as its flag.
            Affinity.info(getActivity(), false, message.getMessageDescription());
        }
    }

    @Override
    public void backgroundProcess(long progress, long total, boolean direction) {
        // Empty
    }

    /**
     * Merchant id and PIN come from the app session. The schedule id is attached to the message
     * before the composer reads its path.
     */
    private void fetchDetail() {
        AppSession session = new AppSession(getActivity());

        AutoDebitMessage message = new AutoDebitMessage(
                session.retrieve("prop:app:merchantid"),
                session.retrieve("prop:app:merchantpin"),
                "autodebit/schedule"
        );
        message.setScheduleId(schId);

        MessageComposer composer = new MessageComposer(2, message.getPath());
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        // The progress dialog is off because the list's loading state stands in for it.
        composer.setIs_show_progress(false);
        // Routes preProcess and afterProcess back to this fragment.
        composer.setMessageProcess(this);

        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(message);
        sender.execute();
    }

    /**
     * A product-list adapter that reuses its row layout to show labelled values. Each row's code
     * prefix selects the row's styling.
     */
    private class DetailAdapter extends ProdukListAdapter {

        static final String PREFIX_DATA = "data:";
        static final String PREFIX_DETAIL = "detail:";
        static final String PREFIX_HEADER = "header:";

        final int colorHeading2, colorBackground;
        final int colorWarning, colorPrimary, colorDanger;

        DetailAdapter(AdapterInvoker<ProdukListEntity> dataAdapter) {
            super(dataAdapter);
            // Colors are resolved once here, not on every bind.
            Resources resources = dataAdapter.getInvokerActivity().getResources();
            colorHeading2 = ResourcesCompat.getColor(resources, R.color.colorHeading2, null);
            colorBackground = ResourcesCompat.getColor(resources, R.color.colorBackground, null);
            colorWarning = ResourcesCompat.getColor(resources, R.color.colorButtonWarning, null);
            colorPrimary = ResourcesCompat.getColor(resources, R.color.colorButtonPrimary, null);
            colorDanger = ResourcesCompat.getColor(resources, R.color.colorButtonDanger, null);
        }

        @Override
        protected void bindLayoutInflated(ProdukListAdapter.ViewHolder holder, int position) {
            // The parent binds the row first, and this method then overrides the cursor, icon and
            // colors.
            super.bindLayoutInflated(holder, position);

            ProdukListEntity entity = collection.get(position);
            // The cursor is hidden on every row. Only detail rows show an icon, and header rows
            // get the heading background.
            holder.clp_cursor.setVisibility(View.GONE);
            holder.clp_drawable.setVisibility(entity.getCode().startsWith(PREFIX_DETAIL) ? View.VISIBLE : View.GONE);
            holder.clp_bg.setBackgroundColor(entity.getCode().startsWith(PREFIX_HEADER) ? colorHeading2 : colorBackground);

            // Detail rows are colored by response code: empty is pending, "00" is success, anything else failed
            if (entity.getCode().startsWith(PREFIX_DATA)) {
                holder.clp_name.setTextColor(colorHeading2);
                holder.clp_drawable.setColorFilter(colorHeading2);
            } else if (entity.getCode().startsWith(PREFIX_HEADER)) {
                holder.clp_name.setTextColor(colorBackground);
                holder.clp_drawable.setColorFilter(colorBackground);
            } else if (entity.getCode().startsWith(PREFIX_DETAIL + ":")) {
                // An empty response code yields the prefix "detail::". That test must come before
                // the "00" test, because both share "detail:".
                holder.clp_name.setTextColor(colorWarning);
                holder.clp_drawable.setColorFilter(colorWarning);
            } else if (entity.getCode().startsWith(PREFIX_DETAIL + "00:")) {
                holder.clp_name.setTextColor(colorPrimary);
                holder.clp_drawable.setColorFilter(colorPrimary);
            } else {
                // Any other code, such as "detail:05:nominal", is treated as failed and drawn in
                // the danger color.
                holder.clp_name.setTextColor(colorDanger);
                holder.clp_drawable.setColorFilter(colorDanger);
            }

        }

    }

}
