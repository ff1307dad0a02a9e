/*
 * Lists suppliers in a staggered grid, fetched from the server 50 at a time with the product tag
 * sent as tipe. Pulling from the top reloads the first page and replaces the list. Pulling from
 * the bottom requests the page after current_page and appends the results, and current_page
 * advances only when a page loads successfully. A tap on a supplier reaches adapterResult, which
 * passes it to the registered callback along with both tags, the only state kept across a save.
 */
package com.bm.sc.bebasbayar.ui.fragment.selling;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.SupplierEntity;
import com.bm.sc.bebasbayar.adapter.grid.SupplierAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.util.common.Var;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;

public class SupplierFragment extends Fragment implements AdapterInvoker<SupplierEntity> {
    /**
     * Page size, and also the step between successive request offsets.
     */
    private static final int LIMIT = 50;
    private static final String SELLING_TAG = "p:selling_tag";
    private static final String PRODUCT_TAG = "p:product_tag";


    public interface FragmentCallback {
        void sendSupplierToActivity(@StringRes int selling_tag, String product_tag, SupplierEntity supplierInfo);
    }


    private SwipyRefreshLayout fsup_recycler_holder;
    private SupplierAdapter supplierAdapter;
    private FragmentCallback fragmentCallback;

    private int selling_tag;
    private String product_tag = "";

    /**
     * Index of the last page that loaded successfully; the next bottom pull asks for this page
     * plus one.
     */
    private int current_page = 0;


    public SupplierFragment() { }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Saved state takes priority over arguments; with neither, the selling tag falls back to
        // R.string.shopping_tag_product and the product tag to an empty string.
        if (savedInstanceState != null) {
            this.selling_tag = savedInstanceState.getInt(SELLING_TAG, R.string.shopping_tag_product);
            this.product_tag = savedInstanceState.getString(PRODUCT_TAG, this.product_tag);

        } else {
            Bundle arguments = this.getArguments();
            if (arguments != null) {
                this.selling_tag = arguments.getInt(SELLING_TAG, R.string.shopping_tag_product);
                this.product_tag = arguments.getString(PRODUCT_TAG, this.product_tag);

            } else {
                this.selling_tag = R.string.shopping_tag_product;
                this.product_tag = "";
            }
        }

        return inflater.inflate(R.layout.fragment_supplier, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The adapter receives the selling tag and reports taps back through this fragment's
        // AdapterInvoker methods.
        this.supplierAdapter = new SupplierAdapter(this, this.selling_tag);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fsup_recycler_container);
        recyclerView.setNestedScrollingEnabled(false);
        // The column count is read from an integer resource, so it can vary with the resource
        // configuration.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(this.getResources().getInteger(R.integer.supplier_grid_column),
                StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(this.supplierAdapter);


        this.fsup_recycler_holder = (SwipyRefreshLayout) view.findViewById(R.id.fsup_recycler_holder);
        this.fsup_recycler_holder.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Pulls are ignored while the adapter reports loading, so this listener does not
                // start a second request on top of a running one.
                if (!SupplierFragment.this.supplierAdapter.isLoading()) {
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        SupplierFragment.this.refreshSupplier(0);
                    } else {
                        SupplierFragment.this.refreshSupplier(SupplierFragment.this.current_page + 1);
                    }
                }
            }
        });

        // The first load always starts at page 0.
        this.refreshSupplier(0);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the two tags are saved; after recreation the supplier list is fetched again from
        // page 0.
        outState.putInt(SELLING_TAG, this.selling_tag);
        outState.putString(PRODUCT_TAG, this.product_tag);

        super.onSaveInstanceState(outState);
    }


    @Override
    public void adapterResult(BaseAdapter sender, SupplierEntity result, int action_code) {
        if (this.fragmentCallback != null) {
            this.fragmentCallback.sendSupplierToActivity(this.selling_tag, this.product_tag, result);
        }
    }

    @Override
    public Activity getInvokerActivity() {
        // Returns null when the fragment is not attached to an activity.
        return this.getActivity();
    }


    public void setFragmentCallback(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }


    /**
     * The offset is page * LIMIT, so page 2 requests items starting at 100 with a limit of 50.
     */
    private void refreshSupplier(final int page) {
        APIMessageWrapper msg = new APIMessageWrapper();
        msg.setItem("tipe", this.product_tag);
        msg.setItem("limit", LIMIT);
        msg.setItem("offset", page * LIMIT);

        MessageComposer composer = new MessageComposer(2, "booksale/supplier");
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(false);

        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Later pages use the swipe spinner; a first-page load hides it and switches on
                // the adapter's own loading state instead.
                if (page > 0) {
                    SupplierFragment.this.fsup_recycler_holder.setRefreshing(true);
                } else {
                    SupplierFragment.this.fsup_recycler_holder.setRefreshing(false);

                    SupplierFragment.this.supplierAdapter.setLoadingState(true);
                }
            }

            @Override
            public void backgroundProcess(long length, long count, boolean isCancel) { }

            @Override
            public void afterProcess(BaseMessage content) {
                APIMessageWrapper res = new APIMessageWrapper(content);

                if (res.isOK()) {
                    // current_page is set only here, so a failed page load leaves it unchanged and
                    // the next bottom pull requests the same page again.
                    SupplierFragment.this.current_page = page;
                    ArrayList<HashMap<String, Object>> list_result = res.getData();
                    ArrayList<SupplierEntity> list_update = new ArrayList<>();

                    for (HashMap<String, Object> entry : list_result) {
                        // Missing text fields become empty strings, and a missing product count
                        // becomes 0.
                        SupplierEntity item = new SupplierEntity(Var.toString(entry.get("groupId"), ""));
                        item.setSupplierCommodity(Var.toString(entry.get("groupName"), ""));
                        item.setSupplierName(Var.toString(entry.get("memberName"), ""));
                        item.setProductCount(Var.toInt(entry.get("productCount"), 0));
                        item.setSupplierUrl(Var.toString(entry.get("imageLogo"), ""));
                        item.setSupplierBanner(Var.toString(entry.get("imageBanner"), ""));

                        list_update.add(item);
                    }


                    if (page > 0) {
                        // insert unique list call from pagination action
                        SupplierFragment.this.supplierAdapter.appendUniqueList(list_update);
                    } else  {
                        // refresh adapter and loading indicator call from refresh event
                        SupplierFragment.this.supplierAdapter.updateList(list_update);
                    }

                } else {
                    // A failed first-page load clears the grid; a failed later page leaves the
                    // suppliers already shown in place.
                    if (page == 0) {
                        SupplierFragment.this.supplierAdapter.updateList(new ArrayList<SupplierEntity>());
                    }
                }

                // Runs after both success and failure, so the swipe spinner is always turned off
                // once a response is handled.
                SupplierFragment.this.fsup_recycler_holder.setRefreshing(false);
            }
        });

        MessageSender sender = new MessageSender(this.getActivity(), composer);
        sender.setRequestMessage(msg);
        sender.execute();
    }


    /**
     * Builds the arguments that onCreateView reads, under the same keys used for saved state.
     */
    public static Bundle getBundle(@StringRes int selling_tag, String product_tag) {
        Bundle bundle = new Bundle();
        bundle.putInt(SELLING_TAG, selling_tag);
        bundle.putString(PRODUCT_TAG, product_tag);
        return bundle;
    }

}
