/*
 * Lists entries in a dialog through a TicketAdapter filled once from the List stored as the
 * serializable "data" argument, with a view animator attached to the list.
 */
package com.bm.sc.bebasbayar.ui.fragment.cash;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.list.TicketAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.ViewAnimator;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.List;

public class ListDepositFragment extends BaseDialogFragment {

    TicketAdapter adapter;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_point_mutation;
    }

    @Override
    public Bundle setupDefaultBundle(Object... params) {
        // Returns null, so the caller must set its own arguments holding a "data" List before the
        // view is created.
        return null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_point_mutation);
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        recyclerView.setNestedScrollingEnabled(false);
        // The hosting activity must implement AdapterInvoker, or this cast throws.
        adapter = new TicketAdapter((AdapterInvoker) getActivity());
        ViewAnimator animator = ViewAnimator.createAnimator(recyclerView);
        adapter.setViewAnimator(animator);
        adapter.setLoadingState(false);
        // getArguments must be non-null here, and the cast to List is unchecked.
        adapter.updateList((List) getArguments().getSerializable("data"));
        recyclerView.setAdapter(adapter);
    }
}
