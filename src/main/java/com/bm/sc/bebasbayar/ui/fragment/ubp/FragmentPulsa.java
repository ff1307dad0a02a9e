/*
 * Shows a vertical list of pulsa product entities in a RecyclerView. getInstance packs the list
 * into the fragment's argument Bundle, and onCreate reads it back into the data field.
 * onCreateView then builds the list and hands the data to a PulsaAdapter, whose callbacks go to
 * the host activity.
 */
package com.bm.sc.bebasbayar.ui.fragment.ubp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.PulsaEntity;
import com.bm.sc.bebasbayar.adapter.list.PulsaAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.ArrayList;

public class FragmentPulsa extends Fragment {
    private ArrayList<PulsaEntity> data;
    /**
     * Use this factory rather than the constructor: the list travels in the arguments Bundle under
     * "allDataPulsa", which the framework keeps when it recreates the fragment.
     */
    public static FragmentPulsa getInstance(ArrayList<PulsaEntity> pulsaEntities) {
        FragmentPulsa fragmentPulsa = new FragmentPulsa();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("allDataPulsa", pulsaEntities);
        fragmentPulsa.setArguments(bundle);
        return fragmentPulsa;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, data stays null, and that null is what onCreateView passes to
        // updateList.
        if (getArguments() != null) {
            data = getArguments().getParcelableArrayList("allDataPulsa");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_pulsa_list_product, container, false);

        RecyclerView list_pulsa = (RecyclerView)v.findViewById(R.id.pulsa_list_produk);
        list_pulsa.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Turned off so the list does not take part in nested scrolling with a scrolling parent.
        list_pulsa.setNestedScrollingEnabled(false);
        // The host activity must implement AdapterInvoker, or this cast throws ClassCastException.
        PulsaAdapter mAdapter = new PulsaAdapter((AdapterInvoker) getActivity());
        list_pulsa.setAdapter(mAdapter);
        mAdapter.updateList(data);

        return v;
    }

}
