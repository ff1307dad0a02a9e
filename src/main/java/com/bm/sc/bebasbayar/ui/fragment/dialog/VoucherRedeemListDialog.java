/*
 * Shows a list of voucher entities in a dialog. setupDefaultBundle packs a title and a parcelable
 * list under "data", and onViewCreated reads that list back into a MyVoucherAdapter on a vertical
 * RecyclerView. The dialog passes itself to the adapter as its invoker, but adapterResult has an
 * empty body, so results reported by the adapter cause no action here.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.VoucherEntity;
import com.bm.sc.bebasbayar.adapter.list.MyVoucherAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.common.Var;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.ArrayList;

public class VoucherRedeemListDialog extends BaseDialogFragment implements AdapterInvoker<VoucherEntity> {

    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );

        // Divides the dimension's pixel value by the screen density and applies that number as
        // padding on all four sides. For example, 24px at density 2.0 gives 12.
        int padding = ( int ) ( getInvokerActivity().getResources().getDimension( R.dimen.bb_large_padding ) / getInvokerActivity().getResources().getDisplayMetrics().density );
        LinearLayout linearLayout = ( LinearLayout ) view.findViewById( R.id.root_fragment_voucher );
        linearLayout.setPadding( padding, padding, padding, padding );

        RecyclerView container_voucher_type = ( RecyclerView ) view.findViewById( R.id.container_voucher_type );
        container_voucher_type.setLayoutManager( new SmoothScrollLinearLayoutManager( getActivity(), SmoothScrollLinearLayoutManager.VERTICAL, false ) );

        MyVoucherAdapter adapter = new MyVoucherAdapter( this );
        container_voucher_type.setAdapter( adapter );

        // If the arguments or the "data" list are missing, the adapter gets an empty list, so
        // updateList always receives a non-null list.
        if ( getArguments() != null && getArguments().getParcelableArrayList( "data" ) != null ) {
            adapter.updateList( getArguments().getParcelableArrayList( "data" ) );
        } else {
            adapter.updateList( new ArrayList<VoucherEntity>() );
        }

        adapter.notifyDataSetChanged();

    }

    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }

    @Override
    public void adapterResult( BaseAdapter adapter, VoucherEntity result, int action ) {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_voucher;
    }

    @Override
    public Bundle setupDefaultBundle( Object... params ) {
        Bundle bundle = new Bundle();
        bundle.putString( "title:tag", Var.toString( params[0], "Kode Voucher" ) );
        bundle.putParcelableArrayList("data", (ArrayList<? extends Parcelable>) params[1]);
        return bundle;
    }
}
