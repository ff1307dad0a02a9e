/*
 * Shows a searchable list of ProdukListEntity options in a dialog and reports the tapped one to a
 * listener. The list, request code and sort flag come from arguments built by setupDefaultBundle.
 * onCreate copies the list into master_collection, which stays whole, while afterTextChanged
 * filters it into a new list for the adapter on every edit. A tap goes to the parent fragment if
 * it implements OnOptionChoosenListener, otherwise to the activity, and the dialog closes only
 * when one of them took it.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.ProdukListAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.ViewAnimator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Pake untuk mensupport pembentukan list yang sama dengan adapter yang statis
 * biasanya untuk pilihan-pilihan dalam dropdown
 */

public class OptionListFragment extends BaseDialogFragment implements AdapterInvoker<ProdukListEntity>, TextWatcher {

    /**
     * Input: RequestCode, Title, ArrayList ProdukListEntity, IsSortingStringRequired
     */

    private static final String REQUEST_CODE_TAG = "rescode:tag";
    private static final String DATA_TAG = "data:tag";
    private static final String SORT_TAG = "sort:tag";

    private ProdukListAdapter adapter;
    private EditText fo_search;
    /**
     * The full, unfiltered options; search results are always rebuilt from this list, so clearing
     * the search brings every item back.
     */
    private ArrayList<ProdukListEntity> master_collection = new ArrayList<>();
    /**
     * Passed back with the choice so one listener can tell several pickers apart; 0 when none was
     * given.
     */
    private int request_code = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args!=null)
        {
            Serializable mawar = args.getSerializable(DATA_TAG);

            try
            {
                // If the value is not an ArrayList, the cast throws and the list is left empty; it
                // is filled before sorting, so a failed sort still leaves it filled but unsorted.
                master_collection.clear(); master_collection.addAll((ArrayList<ProdukListEntity>)mawar);

                if (args.getBoolean(SORT_TAG, false))
                { Collections.sort(master_collection); }
            }
            catch (ClassCastException ignored) {}

            request_code = args.getInt(REQUEST_CODE_TAG, 0);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView rec = (RecyclerView) view.findViewById(R.id.fo_recycler_container);
        rec.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        adapter = new ProdukListAdapter(this);
        adapter.setViewAnimator(ViewAnimator.createAnimator(rec));
        // The adapter starts with the whole list, sorted if asked.
        adapter.updateList(master_collection);
        rec.setAdapter(adapter);

        // The clear button is handled by this fragment's onClick, which empties the search box and
        // so brings back the full list.
        view.findViewById(R.id.fo_recycler_clear).setOnClickListener(this);

        fo_search = (EditText) view.findViewById(R.id.fo_recycler_search);
        fo_search.addTextChangedListener(this);
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.fragment_option_list;
    }

    @Override
    public Bundle setupDefaultBundle(Object... params)
    {
        Bundle olek = new Bundle();

        // Each slot is checked by position and type, and one of the wrong type is skipped; (5,
        // "Bank", list, true) fills all four keys, while (5, null, list) stores only the code and
        // the data.
        if (params.length>0 && params[0] instanceof Integer)
        { olek.putInt(REQUEST_CODE_TAG, (Integer)params[0]); }

        if (params.length>1 && params[1] instanceof String)
        { olek.putString("title:tag", params[1].toString()); }

        if (params.length>2 && params[2] instanceof Serializable)
        { olek.putSerializable(DATA_TAG, (Serializable)params[2]); }

        if (params.length>3 && params[3] instanceof Boolean)
        { olek.putBoolean(SORT_TAG, (Boolean)params[3]); }

        return olek;
    }

    @Override
    public void adapterResult(BaseAdapter parent, ProdukListEntity data, int pos)
    {
        OnOptionChoosenListener change = null;

        // The parent fragment is asked first, so a picker opened from a fragment answers that
        // fragment rather than the activity.
        if (getParentFragment() instanceof OnOptionChoosenListener)
        { change = (OnOptionChoosenListener) getParentFragment(); }
        else if (getActivity() instanceof OnOptionChoosenListener)
        { change = (OnOptionChoosenListener) getActivity(); }

        // With no listener the tap is ignored and the dialog stays open.
        if (change!=null)
        {
            change.onOptionChoosen(this, request_code, data);
            dismiss();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId()==R.id.fo_recycler_clear)
        { fo_search.setText(""); }
        else
        { super.onClick(v); }
    }

    @Override
    public Activity getInvokerActivity() { return getActivity(); }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s)
    {
        // Keyword, code and name are all lowercased with the default locale, so "pl" matches the
        // code "PLN"; an empty keyword keeps every item.
        String keyword = s.toString().toLowerCase(Locale.getDefault());
        ArrayList<ProdukListEntity> newList = new ArrayList<>();

        for (ProdukListEntity val: master_collection)
        {
            if (keyword.isEmpty() || val.getCode().toLowerCase(Locale.getDefault()).contains(keyword)
                    || val.getName().toLowerCase(Locale.getDefault()).contains(keyword))
            {
                newList.add(val);
            }
        }

        // Swapping in a new list leaves master_collection unchanged.
        adapter.updateList(newList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Implemented by the parent fragment or activity that wants the chosen option and its request
     * code.
     */
    public interface OnOptionChoosenListener {

        void onOptionChoosen(OptionListFragment sender, int requestcode, ProdukListEntity data);
    }
}
