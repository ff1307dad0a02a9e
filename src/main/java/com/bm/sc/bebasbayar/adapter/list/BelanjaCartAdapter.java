/*
 * Shows shopping-cart items with name, image, line total and a struck-out original total when
 * discounted, plus quantity controls. The minus and plus icons only change the quantity field in
 * the row, within 1 to MAX_QUANTITY. The entity's quantity changes only when buy is pressed, and
 * the item is then passed to the invoker. Delete calls CartHelper.deleteFromCart with this adapter
 * as the callback. When onCartDeleted runs, the activity is reloaded after a short delay.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.graphics.Paint;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.CartEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.CartHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaCartActivity;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class BelanjaCartAdapter extends BaseAdapter<CartEntity, BelanjaCartAdapter.ViewHolder> implements CartHelper.CartCallback
{
    /**
     * Upper limit for the plus icon; the minus icon stops at 1.
     */
    private static final int MAX_QUANTITY = 1000;

    /**
     * Position of the most recent delete request, stored when delete is tapped.
     */
    private int removePos;
    /**
     * Session handed to CartHelper on each delete.
     */
    private AppSession appSession;

    public BelanjaCartAdapter(AdapterInvoker<CartEntity> invoker)
    {
        super(invoker);

        appSession = new AppSession(invoker.getInvokerActivity());
    }

    @Override
    public CartEntity getItem(int i)
    {
        return collection.get(i);
    }

    @Override
    protected int getLayoutInflated()
    {
        return R.layout.component_cart;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView cart_image;
        TextView cart_produk_name;
        TextView cart_strike_price;
        TextView cart_product_price;
        ImageView cart_decrement;
        ImageView cart_increment;
        NominalEditText cart_qty;
        Button cart_buy;
        ImageView cart_delete;

        public ViewHolder(View view)
        {
            super(view);


            cart_image = view.findViewById(R.id.cart_image);
            cart_produk_name = view.findViewById(R.id.cart_produk_name);
            cart_strike_price = view.findViewById(R.id.cart_strike_price);
            cart_product_price = view.findViewById(R.id.cart_product_price);
            cart_decrement = view.findViewById(R.id.cart_decrement);
            cart_increment = view.findViewById(R.id.cart_increment);
            cart_qty = view.findViewById(R.id.cart_qty);
            cart_buy = view.findViewById(R.id.cart_buy);
            cart_delete = view.findViewById(R.id.cart_delete);
        }
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<CartEntity> invoker)
    {
        return invoker instanceof BelanjaCartActivity;
    }

    @Override
    protected ViewHolder getViewHolder(View view, int viewType)
    {
        return new ViewHolder(view);
    }

    @Override
    protected void bindLayoutInflated(final ViewHolder holder, final int position)
    {
        final CartEntity cart = getItem(position);

        // Displayed prices are line totals. For example, price 15000, strike price 20000 and
        // quantity 2 show 30000, with 40000 struck out.
        double nominal = cart.getPrice();
        double quantity = cart.getQty();
        double nominalStrike = cart.getStrikePrice() * cart.getQty();

        holder.cart_produk_name.setText(cart.getProductName());
        holder.cart_product_price.setText(Locales.money(nominal * quantity));

        // The struck-out price appears only when the strike price is above the current price.
        // Otherwise it is cleared and hidden, so a recycled row doesn't keep a stale value.
        if (cart.getStrikePrice() > cart.getPrice())
        {
            holder.cart_strike_price.setText(Locales.money(nominalStrike));
            // Adds the strike-through flag to the existing paint flags instead of replacing them.
            holder.cart_strike_price.setPaintFlags(holder.cart_strike_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.cart_strike_price.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.cart_strike_price.setText("");
            holder.cart_strike_price.setVisibility(View.GONE);
        }

        holder.cart_qty.setText("" + cart.getQty());

        holder.cart_decrement.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Reads the field with 0 as the default and lowers it only above 1. For example, 3
                // becomes 2, while 1 stays 1.
                int currentQty = Var.toInt(holder.cart_qty.getValue(), 0);

                if (currentQty > 1)
                {
                    holder.cart_qty.setText(Locales.number_format(--currentQty));
                }
            }
        });

        holder.cart_increment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int currentQty = Var.toInt(holder.cart_qty.getValue(), 0);

                // Raises the value only below MAX_QUANTITY. For example, 999 becomes 1000, and at
                // 1000 nothing changes.
                if (currentQty < MAX_QUANTITY)
                {
                    holder.cart_qty.setText(Locales.number_format(++currentQty));
                }
            }
        });

        holder.cart_buy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // This is where the entity takes the quantity from the field, before the invoker
                // receives the updated item.
                cart.setQty(Var.toInt(holder.cart_qty.getValue(), 0));
                invoker.adapterResult(BelanjaCartAdapter.this, cart, position);
            }
        });

        holder.cart_delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stored before the delete request, which reports back through onCartDeleted.
                removePos = position;
                // This adapter is passed as the CartCallback, so onCartDeleted below runs after
                // the deletion.
                CartHelper.deleteFromCart(invoker.getInvokerActivity(), cart.getProductId(), BelanjaCartAdapter.this, appSession);
            }
        });

        RequestManager requestManager = Glide.with(invoker.getInvokerActivity());

        // Uses the book drawable both while loading and on error, and caches images on disk.
        RequestOptions options = new RequestOptions().placeholder(R.drawable.bb_fi_books)
                .error(R.drawable.bb_fi_books)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(holder.cart_image.getWidth(), holder.cart_image.getHeight());

        requestManager.load(cart.getImage()).apply(options).into(holder.cart_image);
    }

    @Override
    public void onCartDeleted()
    {
        // The Handler is tied to the calling thread's Looper, and Affinity reloads the activity
        // 500 ms after the delete is reported.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Affinity.reload(invoker.getInvokerActivity());
            }
        }, 500);
    }
}
