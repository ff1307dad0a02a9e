/*
 * Shows reward vouchers as cards with an image, a caption and a point cost. For each card it
 * compares the cost with the user's points from getAria_data to decide whether the redeem button
 * looks enabled. The adapter itself is the click handler for both the card and its redeem button,
 * and it finds the voucher from the position stored in the clicked view's tag. The invoker gets
 * message 1 for an allowed redeem and 0 for a card tap; a redeem without enough points shows an
 * info dialog instead.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.VoucherEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class VoucherAdapter extends BaseAdapter<VoucherEntity,VoucherAdapter.ViewHolder>
    implements View.OnClickListener {

    /**
     * A Glide request manager tied to the invoker activity, created once and reused for every
     * image load.
     */
    private RequestManager glide;
    private final String TYPE_VOUCHER_SALDO ="VCRSALDO";
    private final String TYPE_VOUCHER_TRX = "SCVOUCHER";

    public VoucherAdapter(AdapterInvoker<VoucherEntity> invoker) {
        super(invoker);
        glide = Glide.with(invoker.getInvokerActivity());
    }

    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position) {
        VoucherEntity ent = collection.get(position);
        // Concatenating with an empty string selects the setText(CharSequence) overload; passing
        // the int directly would be read as a string resource id.
        holder.vcr_poin.setText(""+ent.getPoin());
        holder.vcr_code.setText(ent.getCaption());
        // The coupon drawable serves as both the placeholder and the error image, and loaded
        // images are cached on disk.
        glide.load(ent.getImage())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ic_bb_coupon)
                        .override(holder.vcr_img.getWidth(),holder.vcr_img.getHeight())
                        .error(R.drawable.ic_bb_coupon)
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(holder.vcr_img);
        // The tags carry the bound position for onClick and are rewritten on every bind because
        // holders get reused for other positions.
        holder.itemView.setTag(Integer.valueOf(position));
        holder.itemView.setOnClickListener(this);
        holder.vcr_redeem.setTag(Integer.valueOf(position));
        holder.vcr_redeem.setOnClickListener(this);
        // Points are parsed with 0 as the fallback. If they are below the cost, the button gets a
        // flat inverse colour; otherwise the background saved in the holder is restored, which
        // removes a flat colour left over from an earlier bind of a recycled holder.
        if(Var.toInt(getAria_data(),0)<ent.getPoin())
            ViewCompat.setBackground(holder.vcr_redeem, new ColorDrawable(ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(),R.color.colorButtonInverse,null)));
        else
            ViewCompat.setBackground(holder.vcr_redeem, holder.vcr_redeem_bg);

    }

    @Override
    protected ViewHolder getViewHolder(View v, int viewtype) {
        return new ViewHolder(v);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<VoucherEntity> invoker) {
        // Accepts any host, which lets VoucherTypeAdapter act as the invoker of its nested
        // instances.
        return true;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        // Points are read again at click time, so the check uses the current value rather than the
        // one seen at bind.
        int poin = Var.toInt(getAria_data(),0);
        final VoucherEntity item = getItem(position);
        if(v.getId()==R.id.vcr_redeem)
        {
            if(poin<item.getPoin())
            {
                Affinity.info(invoker.getInvokerActivity(), 0, "", Compat.Html_fromHtml(invoker.getInvokerActivity().getString(R.string.info_redeem_voucher_not_enough_poin)),null
                        , new Affinity.CustomButton() {
                            @Override
                            public void setCustomButton(Button btn_first, Button btn_second, Button btn_third) {
                                btn_first.setBackgroundColor(ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(),R.color.colorNominal,null));
                            }
                        });
            }
            else invoker.adapterResult(this,item,1);
        }
        else invoker.adapterResult(this,item,0);
    }

    @Override
    protected int getLayoutEmpty() {
        return R.layout.layout_reward_empty;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_voucher;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        ImageView vcr_img;
        TextView vcr_code,vcr_poin;
        Button vcr_redeem;
        Drawable vcr_redeem_bg;
        public ViewHolder(View v) {
            super(v);
            vcr_img = v.findViewById(R.id.vcr_img);
            vcr_code = v.findViewById(R.id.vcr_code);
            vcr_poin = v.findViewById(R.id.vcr_poin);
            vcr_redeem = v.findViewById(R.id.vcr_redeem);
            // Saved before any bind can replace it, so bindLayoutInflated can put back the
            // layout's original button background.
            vcr_redeem_bg = vcr_redeem.getBackground();
        }
    }
}
