/*
 * Base class for commission lists that keeps an unfiltered copy of the rows and narrows the
 * displayed rows by product name. setList fills both the master copy and the visible list.
 * onFilter and resetSearch rebuild the visible list only from that master copy, so until setList
 * has been called they show nothing.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.info.CommissionListActivity;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CommissionAdapter
extends BaseAdapter<HashMap<String, Object>, RecyclerView.ViewHolder> {
    private String identifier = "";
    /**
     * Holds every row from the last setList. Filtering never changes it, which lets resetSearch
     * restore the full list.
     */
    protected final ArrayList<HashMap<String, Object>> master_collection = new ArrayList<>();
    public CommissionAdapter(AdapterInvoker<HashMap<String, Object>> invoker) {
        super(invoker);
    }
    public void setList(ArrayList<HashMap<String, Object>> commission_list) {
        this.master_collection.clear();
        this.master_collection.addAll(commission_list);
        updateList(commission_list);
    }
    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<HashMap<String, Object>> invoker) {
        return (invoker.getInvokerActivity() instanceof CommissionListActivity);
    }
    public String getIdentifier() {
        return this.identifier;
    }
    public void setIdentifier(@NonNull String identifier) {
        this.identifier = identifier;
    }
    public void resetSearch() {
        updateList(this.master_collection);
    }
    /**
     * Matches case-insensitively as a substring of the "produk" value, and a missing value counts
     * as an empty string. For example, text "PUL" becomes "pul" and matches a product named
     * "Pulsa". An empty text matches every row, which gives the same result as resetSearch.
     */
    public void onFilter(String text) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        text = text.toLowerCase();
        for (HashMap<String, Object> item : this.master_collection) {
            String produk_name = Var.toString(item.get("produk"), "").toLowerCase();
            if (produk_name.contains(text)) result.add(item);
        }
        updateList(result);
    }
    /**
     * Implemented by subclasses to tell which kind of commission list they show.
     */
    public abstract boolean isCashback();
}
