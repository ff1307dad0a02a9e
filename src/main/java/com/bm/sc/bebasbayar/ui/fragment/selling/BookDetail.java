/*
 * Shows one purchase record as a dialog and lets the buyer act on it. The record arrives as the
 * "data" parcelable argument in onCreate or through setEntity. onViewCreated fills the labels from
 * it, computes the amount to pay, lists finished progress steps through the inner adapter and
 * routes clicks to onClick. Clicks open the shipment tracking dialog, the receipt confirmation
 * dialog or the product page, or start the discussion flow. That flow chains two requests:
 * discussion types first, then the discussion list, whose answer decides between showing the
 * existing thread and opening a new discussion form that needs those types.
 */
package com.bm.sc.bebasbayar.ui.fragment.selling;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BookHistoryEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaProductDetailActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.DiscussionApprovalFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.DiscussionDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.DiscussionFormFragment;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookDetail extends BaseDialogFragment {
    /**
     * Record shown by this dialog; it must be set before onViewCreated, which reads it without a
     * null check, and the click handlers read it again later.
     */
    BookHistoryEntity entity;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_book_detail;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces any value given through setEntity only when the argument holds a non-null
        // record.
        if (getArguments() != null && getArguments().getParcelable("data") != null){
            entity = getArguments().getParcelable("data");
        }
    }

    /**
     * Alternative to the "data" argument; the value is not stored in the arguments, so it is not
     * restored when the system recreates the fragment.
     */
    public void setEntity(BookHistoryEntity entity) {
        this.entity = entity;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tv_reffid)).setText(entity.getId_reff_transaction());
        ((TextView) view.findViewById(R.id.tv_nominal)).setText(Locales.money(entity.getTotal_pembelian()));
        ((TextView) view.findViewById(R.id.tv_date)).setText(DateTime.format(entity.getWaktu_transaksi(), "dd-MMMM-yyyy"));
        ((TextView) view.findViewById(R.id.tv_seller)).setText(Compat.Html_fromHtml(getString(R.string.shopping_detail_seller_label, escapeHtml(entity.getSeller_shop()))));

        // Values go through escapeHtml because the resulting string is parsed as HTML; code and
        // name are joined as "code - name".
        String expeditionInfo = getString(R.string.shopping_detail_expedition_label, escapeHtml(entity.getExpedition_code()+" - "+entity.getExpedition_name()));
        // The tracking number is appended only when it is non-null, non-empty and not the literal
        // text "null" in any letter case after trimming.
        if (entity.getExpedition_noresi()!=null && !entity.getExpedition_noresi().isEmpty() && !entity.getExpedition_noresi().trim().equalsIgnoreCase("null")){
            expeditionInfo+="<br>"+"no resi <b>"+escapeHtml(entity.getExpedition_noresi())+"</b>";
        }
        ((TextView) view.findViewById(R.id.exp_info)).setText(Compat.Html_fromHtml(expeditionInfo));

        TextView btnCheckResi = view.findViewById(R.id.btn_check_resi);

        // Keeps only steps whose "is_done" equals the string "1" and whose "time_response" is
        // present; for example a step with is_done "0", or with no response time, is left out.
        ArrayList<Object> adaptList = new ArrayList<>();
        for (HashMap step : (ArrayList<HashMap>) entity.getDetail_step()) {
            if (step.get("is_done").equals("1") && step.get("time_response")!=null){
                adaptList.add(step);
            }
        }
        RecyclerView rvSteps = view.findViewById(R.id.rv_steps);
        // The step list is shown only when at least one step passed the filter. Nested scrolling
        // is turned off so the list scrolls with the surrounding layout instead of on its own.
        if (adaptList.size() > 0){
            rvSteps.setLayoutManager(new LinearLayoutManager(getActivity()));
            rvSteps.setNestedScrollingEnabled(false);

            // No invoker is passed; DetailsAdapter accepts any invoker through isInvokerAccepted.
            BaseAdapter<Object, ViewHolder> adapter = new DetailsAdapter(null);
            rvSteps.setAdapter(adapter);
            adapter.updateList(adaptList);

        }
        else rvSteps.setVisibility(View.GONE);

        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        // Tracking and receipt confirmation are offered only when the record's step equals 4; for
        // any other step both buttons are hidden.
        if (entity.getStep() == 4){
            btnCheckResi.setVisibility(View.VISIBLE);
            btnCheckResi.setOnClickListener(this);

            btnConfirm.setVisibility(View.VISIBLE);
            btnConfirm.setOnClickListener(this);
        }else{
            btnCheckResi.setVisibility(View.GONE);
            btnConfirm.setVisibility(View.GONE);
        }

        TextView tvProductName = view.findViewById(R.id.tv_product_name);
        tvProductName.setText(entity.getItemname());
        tvProductName.setOnClickListener(this);

        ImageView ivProduct = view.findViewById(R.id.iv_product);
        // Loads the cover image at the view's current size and caches both the source and the
        // resized result on disk.
        Glide.with(getActivity())
                .load(entity.getItemcover())
                .apply(new RequestOptions()
                        .override(ivProduct.getWidth(), ivProduct.getHeight())
                .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(ivProduct);
        ivProduct.setOnClickListener(this);

        ((TextView) view.findViewById(R.id.tv_product_qty)).setText("x"+entity.getItem_qty());
        ((TextView) view.findViewById(R.id.tv_product_price)).setText(Locales.money(entity.getItem_price()));
        ((TextView) view.findViewById(R.id.tv_product_weight)).setText(entity.getItem_weight()+"gram");
        TextView tvProductNote = view.findViewById(R.id.tv_product_note);
        // The note is hidden when it is null or reads "null"; otherwise it is shown under a
        // "catatan" heading.
        if (entity.getItem_note()!=null && !Var.toString(entity.getItem_note(), "null").equalsIgnoreCase("null"))
            tvProductNote.setText("catatan\n"+entity.getItem_note());
        else tvProductNote.setVisibility(View.GONE);

        // Example: price 10000 and qty 2 give subtotal 20000; adding expedition price 9000 gives
        // 29000 before any voucher.
        double subtotal = entity.getItem_price()*entity.getItem_qty();
        double totalpay = subtotal+entity.getExpedition_price();

        ((TextView) view.findViewById(R.id.tv_subtotal)).setText(Locales.money(subtotal));
        ((TextView) view.findViewById(R.id.tv_exp_price)).setText(Locales.money(entity.getExpedition_price()));

        View layoutVoucher = view.findViewById(R.id.layout_voucher);
        // The voucher counts only with a positive nominal and a code that is neither empty nor
        // "null". Continuing the example, a 5000 voucher lowers 29000 to 24000; otherwise the
        // voucher row is hidden and the total stays unchanged.
        if (entity.getNominal_voucher()>0 && !entity.getKode_voucher().isEmpty() && !entity.getKode_voucher().equalsIgnoreCase("null")){
            ((TextView) view.findViewById(R.id.tv_nominal_voucher)).setText(Locales.money(entity.getNominal_voucher()));
            ((TextView) view.findViewById(R.id.tv_kode_voucher)).setText(getString(R.string.shopping_detail_voucher_label, entity.getKode_voucher()));
            totalpay-=entity.getNominal_voucher();
        }else layoutVoucher.setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.tv_total_pay)).setText(Locales.money(totalpay));

        TextView tvAddress = view.findViewById(R.id.tv_address);
        // A missing address, or one reading "null", is shown as "-".
        if (entity.getBuyer_address()!=null && !Var.toString(entity.getBuyer_address(), "null").equalsIgnoreCase("null"))
            tvAddress.setText(entity.getBuyer_address());
        else tvAddress.setText("-");

        // This button starts the discussion flow in getDiscussionType.
        view.findViewById(R.id.btn_action).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ids not handled here go to the base class handler.
        switch (view.getId()){
            case R.id.btn_action:
                getDiscussionType(entity);
                break;
            case R.id.btn_check_resi:
                // The tracking dialog takes its title, the expedition code and type and the
                // tracking number through its own bundle builder.
                ExpeditionHistoryFragment expeditionHistoryFragment = new ExpeditionHistoryFragment();
                expeditionHistoryFragment.setArguments(expeditionHistoryFragment.setupDefaultBundle(
                        getString(R.string.exp_history), entity.getExpedition_code(), entity.getExpedition_type(), entity.getExpedition_noresi()));
                expeditionHistoryFragment.show(getActivity().getSupportFragmentManager(), "ExpeditionHistoryFragment");
                break;
            case R.id.btn_confirm:
                // The approval dialog gets the process id and transaction reference it needs to
                // confirm receipt.
                DiscussionApprovalFragment discussionApprovalFragment = new DiscussionApprovalFragment();
                discussionApprovalFragment.setArguments(discussionApprovalFragment.setupDefaultBundle(
                        getString(R.string.exp_confirm), entity.getProcess_id(), entity.getId_reff_transaction()));
                discussionApprovalFragment.setOnDialogClosingListener(new OnDialogClosingListener() {
                    @Override
                    public void onDialogClosing(BaseDialogFragment sender, Object value) {
                        // Only a Boolean true closes this dialog and passes true on to this
                        // dialog's own closing listener; false or other values leave it open.
                        if (value instanceof Boolean){
                            if ((boolean)value){
                                dismiss();
                                if (onDialogClosingListener!=null)onDialogClosingListener.onDialogClosing(BookDetail.this, true);
                            }
                        }
                    }

                    @Override
                    public void onDialogClosed(BaseDialogFragment sender) {

                    }
                });
                discussionApprovalFragment.show(getActivity().getSupportFragmentManager(), "DiscussionApprovalFragment");
                break;
            case R.id.iv_product:
            case R.id.tv_product_name:
                Bundle data = new Bundle();
                // The item id is turned into a string, empty when missing, and wrapped as a
                // product under the "product" key for the product detail screen.
                SupplierProductEntity productEntity = new SupplierProductEntity(Var.toString(entity.getItem_id(), "")) ;
                data.putParcelable("product", productEntity);
                Affinity.launch(getActivity(), BelanjaProductDetailActivity.class, data);
                break;
            default:
                super.onClick(view);
        }
    }

    /**
     * First step of the discussion flow: fetches the discussion types without a request body. A
     * failed response shows the server's description and the flow stops there.
     */
    private void getDiscussionType(BookHistoryEntity entity){
        MessageComposer txComposer = new MessageComposer(2, "discuss/type");
        txComposer.setRequest_method("GET");
        txComposer.setData_type(2);
        txComposer.setIs_credential(true);
        txComposer.setIs_encrypted(false);
        txComposer.setIs_show_progress(true);
        txComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {}

            @Override
            public void afterProcess(BaseMessage responseMessage) {
                APIMessageWrapper resp = new APIMessageWrapper(responseMessage);
                // Builds a map from each type's "id" to its "type" text; a repeated id keeps the
                // last entry, and missing fields become empty strings.
                if (resp.isOK()){
                    Map<String, String> data = new HashMap<>();
                    for (HashMap<String, Object> type : resp.getData()){
                        data.put(
                                Var.toString(type.get("id"), ""),
                                Var.toString(type.get("type"), "")
                        );
                    }
                    // The list request starts only after the types arrive, because the new
                    // discussion form needs them.
                    getDiscussion(entity, data);
                }
                else {
                    Affinity.info(getActivity(), false, resp.getMessageDescription());
                }
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isProgress) {

            }
        });
        MessageSender txSender = new MessageSender(getActivity(), txComposer);
        txSender.execute();

    }

    /**
     * Second step: asks for the discussions on this transaction, identified by seller id, buyer
     * phone and transaction reference.
     */
    private void getDiscussion(BookHistoryEntity entity, Map<String, String> types){
        APIMessageWrapper apiReq = new APIMessageWrapper();
        apiReq.setItem("seller_id", entity.getSeller_id());
        apiReq.setItem("buyer_phone", entity.getBuyer_phone());
        apiReq.setItem("reff_id", entity.getId_reff_transaction());

        MessageComposer txComposer = new MessageComposer(2, "discuss/list");
        txComposer.setRequest_method("GET");
        txComposer.setData_type(2);
        txComposer.setIs_credential(true);
        txComposer.setIs_encrypted(false);
        txComposer.setIs_show_progress(true);
        txComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {}

            @Override
            public void afterProcess(BaseMessage responseMessage) {
                APIMessageWrapper resp = new APIMessageWrapper(responseMessage);
                // Three outcomes: existing discussions are shown as HTML; an OK answer with no
                // data, or response code "01", opens the form for a new discussion; anything else
                // shows the server's message.
                if (resp.isOK() && !resp.getData().isEmpty()){
                    StringBuilder message = new StringBuilder();
                    for (Map discuss : resp.getData()){
                        // An entry counts as a discussion only when subject, time and type name
                        // keys are all present; message_content is optional and falls back to
                        // empty text.
                        boolean hasDiscuss = discuss.containsKey("message_subject")
                                && discuss.containsKey("transaction_time")
                                && discuss.containsKey("type_name");
                        // An entry has a forum when "discussion_forum" is non-empty, so one entry
                        // can add a discussion block, a forum link, or both.
                        boolean hasForum = !Var.toString(discuss.get("discussion_forum"), "").isEmpty();
                        if (hasDiscuss || hasForum) {
                            if (hasDiscuss){
                                // The time is reformatted from "yyyy-MM-dd HH:mm:ss" into a long
                                // day and date form, and every value is escaped before it goes
                                // into the HTML.
                                message
                                        .append("<h2><u>")
                                        .append(escapeHtml(Var.toString(discuss.get("message_subject"), "")))
                                        .append("</u></h2>")
                                        .append("<sub>")
                                        .append(escapeHtml(DateTime.parse(
                                                Var.toString(discuss.get("transaction_time"), ""),
                                                "yyyy-MM-dd HH:mm:ss",
                                                "EEEE, dd MMMM yyyy HH:mm"))
                                        )
                                        .append("</sub><br/>")
                                        .append("<blockquote>")
                                        .append(escapeHtml(Var.toString(discuss.get("message_content"), "")))
                                        .append("<br/>Permintaan solusi: ")
                                        .append(escapeHtml(Var.toString(discuss.get("type_name"), "")))
                                        .append("</blockquote>")
                                ;
                            }

                            //tambahkan link forum
                            if (hasForum){
                                String forumLink = Var.toString(discuss.get("discussion_forum"), "");
                                // The forum id is split on ":" into user and pass; for example
                                // "abc:xyz" gives user "abc" and pass "xyz", and an id without a
                                // colon gives an empty pass.
                                String[] forumAuthData = Var.toString(discuss.get("buyer_forum_id"), "").split(":");

                                message
                                        .append("Dear Pembeli,")
                                        .append("<br>")
                                        .append("Kami telah menyediakan Halaman diskusi untuk Anda, silahkan menuju tautan berikut:")
                                        .append("<br/>")
                                        .append("<a href='").append(escapeHtml(forumLink))
                                        .append("?user=").append(escapeHtml(forumAuthData[0]))
                                        .append("&pass=").append(escapeHtml(forumAuthData.length > 1 ? forumAuthData[1] : ""))
                                        .append("' target='_blank'>")
                                        .append(escapeHtml(forumLink)).append("</a><br/>")
                                ;
                            }

                        }
                    }

                    // An OK, non-empty answer can still contain no usable entries, in which case
                    // the failure notice is shown instead of an empty dialog.
                    if (message.length() > 0){
                        DiscussionDialogFragment discussionDialogFragment = new DiscussionDialogFragment();
                        discussionDialogFragment.setArguments(discussionDialogFragment.setupDefaultBundle(
                                "Diskusi", message.toString()
                        ));
                        discussionDialogFragment.show(getActivity().getSupportFragmentManager(), "DiscussionDialogFragment");
                    }
                    else {
                        Affinity.info(getActivity(), false, "Gagal mengambil diskusi");
                    }

                }
                else if ((resp.isOK() && resp.getData().isEmpty()) || resp.getResponse_code().equals("01")){
                    // The form receives the type map fetched in getDiscussionType along with the
                    // transaction identifiers.
                    DiscussionFormFragment discussionFormFragment = new DiscussionFormFragment();
                    discussionFormFragment.setArguments(discussionFormFragment.setupDefaultBundle(
                            getString(R.string.book_discussion_title), entity.getSeller_id(), entity.getBuyer_phone(),
                            entity.getId_reff_transaction(),
                            types));
                    discussionFormFragment.show(getActivity().getSupportFragmentManager(), "DiscussionFormFragment");

                }
                else {
                    Affinity.info(getActivity(), false, resp.getMessageDescription());
                }

            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isProgress) {

            }
        });
        MessageSender txSender = new MessageSender(getActivity(), txComposer);
        txSender.setRequestMessage(apiReq);
        txSender.execute();

    }

    @Override
    public Bundle setupDefaultBundle(Object... o) {
        // Returns no bundle; this dialog takes its record from the "data" argument or from
        // setEntity.
        return null;
    }

    /**
     * String.valueOf turns null into the text "null" before encoding, so this never passes null to
     * htmlEncode; characters such as < and & become entities.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Binds the filtered step maps to rows showing date, process name and description, one per
     * line.
     */
    private class DetailsAdapter extends BaseAdapter<Object, ViewHolder> {

        public DetailsAdapter(AdapterInvoker<Object> invoker) {
            super(invoker);
        }

        @Override
        protected int getLayoutInflated() {
            return R.layout.component_book_detail_steps;
        }

        @Override
        protected ViewHolder getViewHolder(View view, int viewType) {
            return new ViewHolder(view);
        }

        @Override
        protected void bindLayoutInflated(ViewHolder holder, int position) {
            // Items are the step maps from onViewCreated; "time_create" is shown as day, month
            // name and year, and missing fields become empty lines.
            HashMap item = (HashMap) getItem(position);
            holder.info.setText(
                    DateTime.parse(Var.toString(item.get("time_create"), ""),
                            "yyyy-MM-dd HH:mm:ss",
                            "dd-MMMM-yyyy")
                            +"\n"+Var.toString(item.get("process_name"), "")
            +"\n"+Var.toString(item.get("keterangan"), ""));
            // The divider is hidden on the last row only; with three items, position 2 hides it
            // and positions 0 and 1 show it.
            if (position >= getOrganicItemCount()-1) holder.divider.setVisibility(View.GONE);
            else holder.divider.setVisibility(View.VISIBLE);
        }

        @Override
        protected boolean isInvokerAccepted(AdapterInvoker<Object> invoker) {
            // Accepts any invoker, including the null one passed when the adapter is created.
            return true;
        }
    }

    /**
     * Holds the text and divider views of one step row, looked up once when the row is created.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private View divider;
        private TextView info;

        public ViewHolder(View itemView) {
            super(itemView);
            info = itemView.findViewById(R.id.item_info);
            divider = itemView.findViewById(R.id.item_divider);
        }
    }
}
