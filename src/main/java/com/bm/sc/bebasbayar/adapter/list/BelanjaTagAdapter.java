/*
 * Builds a vertical list of shopping tags where each row holds its own nested RecyclerView of
 * suppliers or supplier products. The nested adapters and layout managers are built off the main
 * thread by createAdapters, which returns a list holding the two arrays. The caller must pass
 * those arrays to setAdapters and setLayoutManagers before rows bind, because binding indexes both
 * arrays by row position. A tap on a row's show-all button, or a selection reported by a nested
 * adapter, opens either the product list or the product detail screen, passing a Bundle of string
 * keys.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.SellingTagEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.adapter.grid.SupplierAdapter;
import com.bm.sc.bebasbayar.adapter.grid.SupplierProductAdapter;
import com.bm.sc.bebasbayar.adapter.holder.SellingTagHolder;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.SellingTagViewType;
import com.bm.sc.bebasbayar.helper.StartSnapHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaProductDetailActivity;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaProductListActivity;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.common.SmoothScrollStaggeredLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BelanjaTagAdapter extends BaseAdapter<Object, SellingTagHolder>
        implements AdapterInvoker, View.OnClickListener {

    /**
     * Parallel to the tag list: entry i serves row i. Both arrays must match the order and length
     * of the bound tags, otherwise binding throws an index or null-pointer exception.
     */
    private BaseAdapter[] adapters;
    private RecyclerView.LayoutManager[] layoutManagers;
    /**
     * Tag name given at construction; it is used only to pick the empty-state layout.
     */
    private String tag;

    public BelanjaTagAdapter(AdapterInvoker<Object> invoker, String tag) {
        super(invoker);
        this.tag = tag;
    }

    public void setAdapters(BaseAdapter[] adapters) {
        this.adapters = adapters;
    }

    public void setLayoutManagers(RecyclerView.LayoutManager[] layoutManagers) {
        this.layoutManagers = layoutManagers;
    }

    @Override
    protected int getLayoutEmpty() {
        // Compares the tag against the book and seminar string resources. Any other tag, including
        // one that differs only in letter case, falls through to the general shopping empty
        // layout.
        if (tag.equals(getInvokerActivity().getString(R.string.shopping_tag_book)))
            return R.layout.layout_menu_edu_book_empty;
        else if (tag.equals(getInvokerActivity().getString(R.string.shopping_tag_seminar)))
            return R.layout.layout_menu_edu_seminar_empty;
        else
            return R.layout.layout_menu_shopping_empty;
    }

    @Override
    protected void bindLayoutInflated(SellingTagHolder viewholder, final int position) {
        SellingTagEntity tag = (SellingTagEntity) getItem(position);
        viewholder.cst_name.setText(tag.getNama());

        // Supplier tags have no show-all button. Every other view type stores its entity on the
        // button so that onClick can read it back.
        if (tag.getView_type().equals(SellingTagViewType.TagSupplier.getView_type_name()))
            viewholder.btn_show_all.setVisibility(View.GONE);
        else {
            viewholder.btn_show_all.setVisibility(View.VISIBLE);
            viewholder.btn_show_all.setTag(tag);
            viewholder.btn_show_all.setOnClickListener(this);
        }

        // Each position gets its own layout manager instance, since a layout manager can be
        // attached to only one RecyclerView at a time.
        viewholder.cst_recycler.setLayoutManager(layoutManagers[position]);
        // Only the horizontal linear managers built for product rows get a start snap helper; the
        // staggered supplier grid scrolls without snapping.
        if (layoutManagers[position] instanceof SmoothScrollLinearLayoutManager)
            new StartSnapHelper().attachToRecyclerView(viewholder.cst_recycler);
        viewholder.cst_recycler.setAdapter(adapters[position]);
        // Hands the tag's own data to that row's nested adapter, so the adapter is refreshed every
        // time the row binds.
        adapters[position].updateList(tag.getData());
    }

    @Override
    protected SellingTagHolder getViewHolder(View convertView, int position) {
        return new SellingTagHolder(convertView);
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_selling_tag;
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker invoker) {
        return true;
    }

    @Override
    public void adapterResult(BaseAdapter adapter, Object data, int position) {
        // Reached when a nested adapter reports a selection with this adapter as its invoker. A
        // supplier opens the product list for that supplier: its tag ID becomes source:id, its ID
        // goes in as a serializable supp:id, and its commodity becomes the page title. Any other
        // data is cast to SupplierProductEntity and opens the detail screen, so a nested adapter
        // reporting another type would throw ClassCastException.
        if (data instanceof SupplierEntity) {
            SupplierEntity supplier = (SupplierEntity) data;
            Bundle bundle = new Bundle();
            bundle.putString("view:type", SellingTagViewType.TagSupplier.getView_type_name());
            bundle.putString("source:id", supplier.getSupplierTagID());
            bundle.putSerializable("supp:id", supplier.getSupplierId());
            bundle.putString("page:title", supplier.getSupplierCommodity());
            showProductList(bundle);
        } else
            showProductDetail((SupplierProductEntity) data);
    }

    @Override
    public Activity getInvokerActivity() {
        // Delegates to the outer invoker, so nested adapters created with this adapter as their
        // invoker see the same host activity.
        return invoker.getInvokerActivity();
    }

    private void showProductDetail(SupplierProductEntity product) {
        Bundle bundle = new Bundle();
        // The product travels to the detail screen as a Parcelable under the key "product".
        bundle.putParcelable("product", product);

        Affinity.launch(invoker.getInvokerActivity(), BelanjaProductDetailActivity.class, bundle);
    }

    private void showProductList(Bundle bundle) {
        Affinity.launch(invoker.getInvokerActivity(), BelanjaProductListActivity.class, bundle);
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        // The entity was stored as the button's tag during binding. Only non-supplier rows
        // register this listener, so view:type here never carries the supplier type and no supp:id
        // is added.
        SellingTagEntity tag = (SellingTagEntity) v.getTag();
        bundle.putString("view:type", tag.getView_type());
        bundle.putString("source:id", tag.getProduct_tag());
        bundle.putString("page:title", tag.getNama());

        showProductList(bundle);
    }

    /**
     * Turns the tag list into the parallel adapter and layout-manager arrays on a background
     * thread. It holds the invoker and the callback only through weak references, so a pending
     * task does not keep them from being garbage collected.
     */
    public static class createAdapters extends AsyncTask<ArrayList, Void, ArrayList> {

        private WeakReference<BBCallback<ArrayList>> callback;
        private WeakReference<AdapterInvoker> adapterInvoker;

        public createAdapters(AdapterInvoker invoker, BBCallback<ArrayList> callback) {
            this.adapterInvoker = new WeakReference<>(invoker);
            this.callback = new WeakReference<>(callback);
        }

        @Override
        protected ArrayList doInBackground(ArrayList... params) {
            // If the invoker has already been collected there is nothing to build with, and the
            // null result makes onPostExecute skip the callback.
            AdapterInvoker invoker = adapterInvoker.get();
            if (invoker != null) {
                ArrayList result = new ArrayList();

                // Only the first argument is read, and j tracks the array slot that matches each
                // tag's position. Example: tags [supplier, other, other] yield a SupplierAdapter
                // with a two-span vertical staggered grid at slot 0, and a SupplierProductAdapter
                // with a horizontal list at slots 1 and 2.
                ArrayList<SellingTagEntity> list_tag = params[0];
                int j = 0;

                RecyclerView.LayoutManager[] layoutManagers = new RecyclerView.LayoutManager[list_tag.size()];
                BaseAdapter[] adapters = new BaseAdapter[list_tag.size()];
                for (SellingTagEntity tag : list_tag) {
                    if (tag.getView_type().equals(SellingTagViewType.TagSupplier.getView_type_name())) {
                        adapters[j] = new SupplierAdapter(invoker, 0);
                        // two spans, vertical orientation
                        layoutManagers[j] = new SmoothScrollStaggeredLayoutManager(
                                invoker.getInvokerActivity(),
                                2,
                                1);
                    } else {
                        // Product rows scroll horizontally. They ask for three items to be
                        // prefetched when the row is about to appear inside the outer list.
                        adapters[j] = new SupplierProductAdapter(invoker, "", false);

                        // horizontal, not reversed
                        layoutManagers[j] = new SmoothScrollLinearLayoutManager(
                                invoker.getInvokerActivity(),
                                0,
                                false);
                        ((LinearLayoutManager) layoutManagers[j]).setInitialPrefetchItemCount(3);
                    }

                    j++;
                }

                // The result order is fixed: index 0 holds the adapters array and index 1 the
                // layout managers, and whoever receives the callback must unpack them in that
                // order.
                result.add(adapters);
                result.add(layoutManagers);

                return result;
            } else
                return null;
        }

        @Override
        protected void onPostExecute(ArrayList s) {
            BBCallback<ArrayList> callback = this.callback.get();
            // Runs on the main thread. The callback receives code 1 with the result only when both
            // the result and the callback still exist; otherwise the task ends silently.
            if (s != null && callback != null)
                callback.do_callback(1, s);
        }
    }
}
