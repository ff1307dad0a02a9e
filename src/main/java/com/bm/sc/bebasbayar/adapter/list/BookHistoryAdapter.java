/*
 * Shows a history of book purchases, one card per entity, with reference ID, date, item name and
 * cover, shipping details, total price and a status line. The status text and its color come from
 * the escrow status and purchase step: escrow status 2 or 3 means the seller cancelled, otherwise
 * the step picks a label from states. Each card stores its position as its view tag and routes
 * taps to onClick, which reports the item to the invoker with a code chosen by the clicked view's
 * ID. Only invokers whose activity is a BookHistoryActivity are accepted, and cover images load
 * through a Glide request manager tied to that activity.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BookHistoryEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.education.BookHistoryActivity;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class BookHistoryAdapter extends BaseAdapter<BookHistoryEntity, BookHistoryAdapter.BookHolder> implements View.OnClickListener {

    /**
     * Status labels are looked up at step minus one. The first two entries share the same text, so
     * steps 1 and 2 read the same.
     */
    private String[] states = {
            "Pembelian Diterima Penjual",
            "Pembelian Diterima Penjual",
            "Diproses Penjual",
            "Proses Pengiriman",
            "Pembelian Selesai",
            "Pembelian Batal",
            "Penyelesaian Perkara"
    };
    /**
     * Glide manager bound to the invoker activity at construction, so cover loads follow that
     * activity's lifecycle.
     */
    private RequestManager requestManager;

    public BookHistoryAdapter(AdapterInvoker<BookHistoryEntity> invoker) {
        super(invoker);
        requestManager = Glide.with(invoker.getInvokerActivity());
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<BookHistoryEntity> invoker) {
        return invoker.getInvokerActivity() instanceof BookHistoryActivity;
    }

    @Override
    protected BookHolder getViewHolder(View view, int viewType) {
        return new BookHolder(view);
    }

    @Override
    protected void bindLayoutInflated(BookHolder itemHolder, int position) {
        BookHistoryEntity book_history = collection.get(position);

        // Rows after the first get a top gap. The first row's margin is reset to zero because
        // holders are recycled and could keep a margin from an earlier position. The gap divides
        // the pixel dimension by screen density, so 32 px at density 2.0 gives a 16 px margin.
        if (position > 0) {
            RecyclerView.LayoutParams llp = (RecyclerView.LayoutParams) itemHolder.itemView.getLayoutParams();
            llp.setMargins(0, (int) (invoker.getInvokerActivity().getResources().getDimension(R.dimen.bb_padding) / invoker.getInvokerActivity().getResources().getDisplayMetrics().density), 0, 0);
            itemHolder.itemView.setLayoutParams(llp);
        } else {
            RecyclerView.LayoutParams llp = (RecyclerView.LayoutParams) itemHolder.itemView.getLayoutParams();
            llp.setMargins(0, 0, 0, 0);
            itemHolder.itemView.setLayoutParams(llp);
        }

        itemHolder.book_reff_id.setText("Pembelian #" + book_history.getId_reff_transaction());
        // The date shows day, full month name and year joined by dashes, following the
        // "dd-MMMM-yyyy" pattern.
        itemHolder.book_date.setText("pada " + DateTime.format(book_history.getWaktu_transaksi(), "dd-MMMM-yyyy"));
        // The item name may contain HTML markup, which is rendered through Compat.Html_fromHtml.
        itemHolder.book_name.setText(Compat.Html_fromHtml(book_history.getItemname()));
        // The cover request is sized to the image view's current width and height. It shows an
        // hourglass placeholder while loading, falls back to the launcher icon on failure, and
        // caches all versions on disk.
        requestManager.load(book_history.getItemcover())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ic_hourglass_empty_black_36dp)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(itemHolder.book_cover.getWidth(), itemHolder.book_cover.getHeight())
                        .error(R.mipmap.ic_launcher))
                .into(itemHolder.book_cover);

        itemHolder.book_exp_name.setText(book_history.getExpedition_code() + " (" + book_history.getExpedition_type() + ")");
        itemHolder.book_exp_price.setText(Locales.money(book_history.getExpedition_price()));
        // The receipt-number row is shown only when the value, converted with "null" as the
        // default, is not the text "null". Otherwise the row is hidden and its text cleared, so a
        // recycled holder does not keep an old number.
        if (!Var.toString(book_history.getExpedition_noresi(), "null").equals("null")) {
            itemHolder.layout_ship_bill.setVisibility(View.VISIBLE);
            itemHolder.book_exp_bill.setText(book_history.getExpedition_noresi());
        } else {
            itemHolder.layout_ship_bill.setVisibility(View.GONE);
            itemHolder.book_exp_bill.setText("");
        }

        itemHolder.book_total_price.setText(Locales.money(book_history.getTotal_pembelian()));

        itemHolder.book_status.setText(getState(book_history.getStep(), book_history.getStatus_escrow()));
        // Uses the same escrow range as getState: status 2 or 3 colors the text gray, and any
        // other status uses the success color.
        itemHolder.book_status.setTextColor(ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), (book_history.getStatus_escrow() > 1 && book_history.getStatus_escrow() < 4) ? R.color.gray_btn_bg_color : R.color.colorButtonSuccess, null));

        // The position is stored so onClick can look the entity back up.
        itemHolder.itemView.setTag(position);
        itemHolder.itemView.setOnClickListener(this);
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_book_history2;
    }

    private String getState(int step, int status) {
        // Escrow status 2 or 3 overrides the step. Otherwise the step is shifted down by one
        // before the lookup, so step 3 addresses "Diproses Penjual"; "Sedang diproses" is passed
        // as the fallback text.
        if (status > 1 && status < 4)
            return "Transaksi dibatalkan penjual"; //diambil dari escrow status
        else
            return Var.getIgnoreBound(states, step - 1, "Sedang diproses");
    }

    @Override
    public void onClick(View v) {
        // The position comes from the tag set during binding. Codes are -1 for the receipt-check
        // view, -2 for the confirmation view, the row position for the discussion view, and -3 for
        // any other view. That last case includes the card itself, since the card is where binding
        // registers this listener.
        int position = ((int) v.getTag());
        BookHistoryEntity book = getItem(position);
        switch (v.getId()) {
            case R.id.book_cekresi:
                invoker.adapterResult(this, book, -1);
                break;
            case R.id.book_confirmation:
                invoker.adapterResult(this, book, -2);
                break;
            case R.id.book_discussion:
                invoker.adapterResult(this, book, position);
                break;
            default:
                invoker.adapterResult(this, book, -3);
                break;
        }
    }

    /**
     * Finds the card's views once per inflated card, so binding can set them without repeated
     * lookups.
     */
    class BookHolder extends RecyclerView.ViewHolder {

        private TextView book_reff_id;
        private TextView book_date;
        private TextView book_name;
        private ImageView book_cover;
        private TextView book_exp_name;
        private TextView book_exp_bill;
        private TextView book_exp_price;
        private TextView book_total_price;
        private TextView book_status;
        private RelativeLayout layout_ship_bill;

        BookHolder(View itemView) {
            super(itemView);

            book_reff_id = itemView.findViewById(R.id.book_reff_id);
            book_date = itemView.findViewById(R.id.book_date);
            book_name = itemView.findViewById(R.id.book_name);
            book_cover = itemView.findViewById(R.id.book_cover);

            book_reff_id = itemView.findViewById(R.id.book_reff_id);
            book_exp_name = itemView.findViewById(R.id.book_exp_name);
            book_exp_bill = itemView.findViewById(R.id.book_exp_bill);
            book_exp_price = itemView.findViewById(R.id.book_exp_price);
            book_total_price = itemView.findViewById(R.id.book_total_price);

            book_status = itemView.findViewById(R.id.book_status);
            layout_ship_bill = itemView.findViewById(R.id.layout_ship_bill);
        }
    }
}
