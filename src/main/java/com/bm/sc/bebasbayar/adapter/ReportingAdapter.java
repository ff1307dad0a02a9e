/*
 * Abstract base for report screens whose rows are lists of string cells. It keeps a master copy of
 * the full data set, so searches can narrow the shown list and resetSearch can restore it.
 * Subclasses supply the title, table code, sort settings, search behaviour and optional header.
 * Only invokers whose activity is a ReportingActivity are accepted.
 */
package com.bm.sc.bebasbayar.adapter;

import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.message.mp.ReportingMessage;
import com.bm.sc.bebasbayar.ui.activity.info.ReportingActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class ReportingAdapter extends BaseAdapter<ArrayList<String>, RecyclerView.ViewHolder> {

    /**
     * Full unfiltered rows; setListData is the only place it is replaced, so filtered updates
     * elsewhere leave it intact.
     */
    protected final ArrayList<ArrayList<String>> master_collection = new ArrayList<>();
    protected final int colorPlus, colorMinus;

    public ReportingAdapter(AdapterInvoker<ArrayList<String>> invoker) {
        super(invoker);
        colorPlus = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorNominalPlus, null);
        colorMinus = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorNominalMinus, null);
        // This runs inside the base constructor, so a subclass's getHeaderView runs before that
        // subclass's own fields are initialised.
        View header = getHeaderView();
        if (header != null) {
            setHeader(header);
        }
    }

    public void setListData(ArrayList<ArrayList<String>> listEntities) {
        master_collection.clear();
        master_collection.addAll(listEntities);
        // The shown list and the master copy start with the same rows.
        updateList(listEntities);
    }

    public abstract boolean isReverseOrder();

    public abstract int getSortCol();

    public abstract String getSortOrder();

    public void resetSearch() {
        // Restores every row from the last setListData call after a search narrowed the list.
        updateList(master_collection);
    }

    public abstract String getWikiNamespace();

    public abstract void onSearch(String query);

    public boolean asDataTables() {
        return true;
    }

    public void beforeSearchEvent(Date startDate, Date endDate) {
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<ArrayList<String>> invoker) {
        return invoker.getInvokerActivity() instanceof ReportingActivity;
    }

    public String getOption() {
        return "";
    }

    @StringRes
    public abstract int getTitleRes();

    public ArrayList<ArrayList<String>> processToDataTables(ArrayList<HashMap> object_collection) {
        // Default conversion yields no rows; subclasses that read raw maps supply their own.
        return new ArrayList<>();
    }

    @Nullable
    public abstract View getHeaderView();

    public abstract String getTableCode();

    public void afterSearchEvent(ReportingMessage message) {
    }

}
