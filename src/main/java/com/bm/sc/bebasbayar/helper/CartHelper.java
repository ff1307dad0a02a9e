/*
 * Drives the merchant's shopping cart through the cart API: counting items, adding a product and
 * deleting one. Each call uses an unencrypted type 2 MessageComposer with an APIMessageWrapper
 * request. Replies are acted on only when "rc" equals "00". In that case the count and add calls
 * refresh the counter inside view v, and the AppSession key prop:app:shopping:cart:data: plus the
 * product id is written after an add and removed after a delete. Nothing is done on other reply
 * codes, so callers get no failure signal.
 */
package com.bm.sc.bebasbayar.helper;

import android.app.Activity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.CartEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.util.common.Var;

public class CartHelper {

    /**
     * preProcess resets the icon and hides the counter before the request, so a reply without rc
     * "00" leaves the counter hidden. The progress indicator is off, so the refresh runs without a
     * progress display.
     */
    public static void getCartCount(final Activity context, String merchantId, final View v) {
        final APIMessageWrapper msg = new APIMessageWrapper();
        msg.setItem("id_merchant", merchantId);

        final MessageComposer composer = new MessageComposer(2, "merchants/shopping-cart/count");
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                final ImageView icon = (ImageView) v.findViewById(R.id.mail_new_icon);
                icon.setImageResource(R.drawable.ic_item_cart);

                v.findViewById(R.id.mail_new_counter).setVisibility(View.GONE);
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isDownloading) {

            }

            @Override
            public void afterProcess(BaseMessage output) {
                if (output.getItem("rc") != null && output.getItem("rc").equals("00")) {

                    final TextView counter = (TextView) v.findViewById(R.id.mail_new_counter);

                    // The counter shows only for a non-null total other than "0". A total of "3"
                    // shows 3 and shakes v, while "0" or a missing total hides the counter.
                    if (output.getItem("total") != null && !output.getItem("total").equals("0")) {
                        counter.setText(output.getItem("total").toString());
                        counter.setVisibility(View.VISIBLE);
                        v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_vertical));
                    } else {
                        counter.setVisibility(View.GONE);
                    }
                }

            }
        });

        final MessageSender sender = new MessageSender(context, composer);
        sender.setRequestMessage(msg);
        sender.execute();
    }

    /**
     * The cart entity itself is not sent. Only its JSON is saved to the session on success, under
     * this product's key, and it replaces any earlier entry for the same product. Prices are
     * narrowed to int, and product_type is always 0. Unlike getCartCount, nothing resets the
     * counter before the request, so after a failed add it keeps its previous state.
     */
    public static void addToCart(final Activity context, final SupplierProductEntity product, String merchantId, final View v, final CartEntity cart, final AppSession appSession) {
        final APIMessageWrapper msg = new APIMessageWrapper();
        msg.setItem("id_merchant", merchantId);
        msg.setItem("id_product", Var.toString(product.getProductId(), ""));
        msg.setItem("id_seller", Var.toString(product.getMemberId(), ""));
        msg.setItem("product_type", 0);
        msg.setItem("product_name", Var.toString(product.getProductName(), ""));
        msg.setItem("product_image", Var.toString(product.getProductImage(), ""));
        msg.setItem("product_price", (int) product.getAddedFeePrice());                 // price with added fee
        msg.setItem("product_strike_price", (int) product.getOriginalPrice());        // strike price

        final MessageComposer composer = new MessageComposer(2, "merchants/shopping-cart/add");
        composer.setIs_encrypted(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isDownloading) {
            }

            @Override
            public void afterProcess(BaseMessage output) {
                if (output.getItem("rc") != null && output.getItem("rc").equals("00")) {
                    // The "0" default only protects the display text. Whether the counter shows
                    // still depends on the raw total item tested below.
                    final String total = Var.toString(output.getItem("total"), "0");

                    final TextView counter = (TextView) v.findViewById(R.id.mail_new_counter);

                    if (output.getItem("total") != null && !output.getItem("total").equals("0")) {
                        counter.setVisibility(View.VISIBLE);
                        counter.setText(total);
                        v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_vertical));
                    } else {
                        counter.setVisibility(View.GONE);
                    }

                    // send data to session shopping cart
                    appSession.store("prop:app:shopping:cart:data:" + product.getProductId(), cart.getJson());
                }
            }
        });

        final MessageSender sender = new MessageSender(context, composer);
        sender.setRequestMessage(msg);
        sender.execute();
    }

    /**
     * A null or empty productId sends nothing and never calls back. The merchant id is read from
     * the session rather than passed in. callback may be null and is called only on rc "00".
     */
    public static void deleteFromCart(final Activity activity, final String productId, final CartCallback callback, final AppSession appSession) {

        if (productId != null && !productId.isEmpty()) {

            final APIMessageWrapper msg = new APIMessageWrapper();

            msg.setItem("id_merchant", appSession.retrieve("prop:app:merchantid"));
            msg.setItem("id_product", productId);

            final MessageComposer composer = new MessageComposer(2, "merchants/shopping-cart/delete");
            composer.setIs_encrypted(false);
            composer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {
                }

                @Override
                public void backgroundProcess(long progress, long total, boolean isDownloading) {
                }

                @Override
                public void afterProcess(BaseMessage output) {
                    if (output.getItem("rc") != null && output.getItem("rc").equals("00")) {

                        // The removal is skipped when no cart JSON was stored for this product,
                        // for example when it was added before the session entry existed.
                        if (!appSession.retrieve("prop:app:shopping:cart:data:" + productId).isEmpty())
                            appSession.remove("prop:app:shopping:cart:data:" + productId);

                        if (callback != null) callback.onCartDeleted();
                    }

                }
            });

            final MessageSender sender = new MessageSender(activity, composer);
            sender.setRequestMessage(msg);
            sender.execute();
        }

    }

    /**
     * Lets deleteFromCart report a confirmed deletion. Its single method has no failure
     * counterpart.
     */
    public interface CartCallback {
        void onCartDeleted();
    }

}
