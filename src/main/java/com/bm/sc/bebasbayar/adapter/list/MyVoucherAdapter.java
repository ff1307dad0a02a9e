/*
 * Binds voucher cards that show an image and the voucher code. The row position is stored as a
 * view tag on both the card and its button, so one shared onClick can find the entity again.
 * Tapping the card starts DetailVoucherActivity with the entity in a bundle under "voucher".
 * Tapping the button hands the code and a confirmation message to Affinity.copy.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.VoucherEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.account.DetailVoucherActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.VoucherRedeemListDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class MyVoucherAdapter extends BaseAdapter<VoucherEntity, MyVoucherAdapter.ViewHolder> implements View.OnClickListener {

	public MyVoucherAdapter(AdapterInvoker<VoucherEntity> adapter) {
		super(adapter);
	}

	@Override
	protected int getLayoutEmpty() {
		// The empty-list layout depends on whether the invoker is a VoucherRedeemListDialog.
		return invoker instanceof VoucherRedeemListDialog ? R.layout.component_list_empty : R.layout.component_pulsa_invoice;
	}

	@Override
	protected void bindLayoutInflated(ViewHolder holder, int p) {
		VoucherEntity data = getItem(p);
		// The same icon serves as both the placeholder and the error image, and
		// DiskCacheStrategy.ALL caches both the source and the resized image.
		Glide.with(holder.vcr_img.getContext())
				.load(data.getImage())
				.apply(new RequestOptions()
						.placeholder(R.drawable.ic_vcr_group)
						.override(holder.vcr_img.getWidth(), holder.vcr_img.getHeight())
						.error(R.drawable.ic_vcr_group)
						.diskCacheStrategy(DiskCacheStrategy.ALL))
				.into(holder.vcr_img);
		// This view shows the voucher code.
		holder.vcr_poin.setText(data.getKode_voucher());

		// The tag is an Integer position, which onClick casts back to int to look up the item.
		holder.itemView.setTag(p);
		holder.itemView.setOnClickListener(this);


		holder.vcr_redeem.setTag(p);
		holder.vcr_redeem.setOnClickListener(this);
	}

	@Override
	protected ViewHolder getViewHolder(View v, int viewType) {
		return new ViewHolder(v);
	}

	@Override
	public void onClick(View view) {
		// Both clickable views were tagged with the row position in bindLayoutInflated.
		VoucherEntity data = getItem((int) view.getTag());
		// Any view other than the redeem button is treated as a tap on the card.
		if (view.getId() != R.id.vcr_redeem) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("voucher", data);
			Affinity.listen(invoker.getInvokerActivity(), DetailVoucherActivity.class, DetailVoucherActivity.LISTEN_CODE_DETAIL_VOUCHER, bundle);
		} else {
			Affinity.copy(invoker.getInvokerActivity(), data.getKode_voucher(),
					"Kode voucher " + data.getKode_voucher() + " tersalin");
		}
	}

	@Override
	protected int getLayoutInflated() {
		return R.layout.component_voucher_3;
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		TextView vcr_poin;

		ImageView vcr_img;
		TextView vcr_redeem;
		TextView vcr_code;

		public ViewHolder(View itemView) {
			super(itemView);
			vcr_img = itemView.findViewById(R.id.vcr_img);
			vcr_poin = itemView.findViewById(R.id.vcr_poin);
			vcr_redeem = itemView.findViewById(R.id.vcr_redeem);
			vcr_code = itemView.findViewById(R.id.vcr_code);

			// The button label is set once per holder rather than on every bind.
			vcr_redeem.setText("Salin Kode");
		}
	}

	@Override
	protected boolean isInvokerAccepted(AdapterInvoker<VoucherEntity> invoker) {
		// Any invoker is accepted.
		return true;
	}
}
