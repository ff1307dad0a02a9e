/*
 * Shows the selling tags for one selling-tag string resource in a vertical RecyclerView built in
 * code, with each row keeping its own horizontal scroll. stateNew decides what onViewCreated does.
 * When it is null or "1", the view requests the tags from "booksale/tag" and then sets stateNew to
 * "0". For any other value, it rebuilds the rows and scroll positions that onDestroyView kept in
 * fields, with no request. Taps reported by the adapter are sent to one of the three
 * FragmentCallback methods, chosen by the type of the tapped data.
 */
package com.bm.sc.bebasbayar.ui.fragment.selling;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.SellingTagEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.adapter.list.SellingTagAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagFragment extends Fragment implements AdapterInvoker {

    /**
     * Key shared by getBundle, onSaveInstanceState and onCreateView.
     */
    private static final String TAG = "p:selling_tag";

    private FragmentCallback fragmentCallback;
    @StringRes private int selling_tag;
    /**
     * First visible row, updated by the scroll listener and copied into stateScrollY when the view
     * is destroyed.
     */
    @StringRes private int scrollY = 0;
    @StringRes private int stateScrollY = 0;
    /**
     * Adapter rows kept across view destruction, since the fragment instance outlives its view.
     */
    private List<Object> stateTag;
    private RecyclerView fsup_recycler_container;
    private SellingTagAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if ( savedInstanceState != null ) {
            // Saved state wins, then arguments; without either, the default is
            // R.string.shopping_tag_product.
            selling_tag = savedInstanceState.getInt(TAG, selling_tag);
        } else {
            Bundle extras = getArguments();
            if ( extras != null ) {
                selling_tag         = extras.getInt(TAG, selling_tag);
                // Recorded only the first time; a missing "isNew" reads as false, which gives "0".
                if (stateNew==null) {
                    boolean isNew = extras.getBoolean("isNew");
                    stateNew = isNew  ? "1" : "0";
                }
            } else {
                selling_tag         = R.string.shopping_tag_product;
            }
        }

        // The adapter gets this fragment as its invoker, so row taps arrive in adapterResult.
        adapter = new SellingTagAdapter(this);

        fsup_recycler_container = new RecyclerView(getActivity());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        fsup_recycler_container.setLayoutManager(layoutManager);
        fsup_recycler_container.setAdapter(adapter);
        fsup_recycler_container.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ATTACH SCROLL CALLBACK
        fsup_recycler_container.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Tracks the first visible row so that onDestroyView can keep it.
                scrollY = layoutManager.findFirstVisibleItemPosition();
            }
        });

        return fsup_recycler_container;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // RESTORE ADAPTER
        if (stateNew != null && stateNew!="1") {
            ArrayList<Object> kanimRestoreData = new ArrayList<>();

            // Copies each kept entity and looks up its horizontal offset by product tag parsed as
            // an int, so product tags must be decimal integers here.
            for (SellingTagEntity state : (List<SellingTagEntity>)((List)stateTag)) {
                SellingTagEntity temp = new SellingTagEntity( state.getProduct_tag(),state.getView_type());
                temp.setNama(state.getNama());
                temp.setKeterangan(state.getKeterangan());
                temp.setSelling_tag(state.getSelling_tag());

                temp.setScrollX( stateScrollX.get(Integer.parseInt(state.getProduct_tag())));
                kanimRestoreData.add(temp);
            }

            adapter.updateList(kanimRestoreData);
            fsup_recycler_container.scrollToPosition(stateScrollY);
        } else {
            APIMessageWrapper dataMessage = new APIMessageWrapper();
            // Sends the text of the selling-tag string resource, not its resource id.
            dataMessage.setItem( "tag", getString(selling_tag));

            MessageComposer messageComposer = new MessageComposer(2, "booksale/tag");
            messageComposer.setRequest_method("GET");
            messageComposer.setData_type(2);
            messageComposer.setIs_credential(true);
            messageComposer.setIs_encrypted(false);
            // No progress dialog is shown; preProcess shows the adapter's loading state instead.
            messageComposer.setIs_show_progress(false);
            messageComposer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {
                    adapter.setLoadingState(true);
                }

                @Override
                public void afterProcess(BaseMessage dataMessage) {
                    APIMessageWrapper output = new APIMessageWrapper(dataMessage);
                    // On failure the list stays empty, so updateList clears any rows.
                    ArrayList<Object> kanim_tag = new ArrayList<>();
                    if (output.isOK()) {
                        ArrayList<HashMap<String, Object>> dataMaps = output.getData();
                        for (HashMap<String, Object> dataMap : dataMaps) {
                            // The server "id" becomes the row's product tag, which is later parsed
                            // as an int key for the horizontal scroll.
                            SellingTagEntity item = new SellingTagEntity(Var.toString(dataMap.get("id"), ""), Var.toString(dataMap.get("view_type"), ""));
                            item.setNama(Var.toString(dataMap.get("nama"), ""));
                            item.setKeterangan(Var.toString(dataMap.get("keterangan"), ""));
                            item.setSelling_tag(selling_tag);

                            kanim_tag.add(item);
                        }
                    }

                    adapter.updateList(kanim_tag);
                }

                @Override
                public void backgroundProcess(long written, long total, boolean done) {

                }
            });

            MessageSender sender = new MessageSender(getActivity(), messageComposer);
            sender.setRequestMessage(dataMessage);
            sender.execute();
            // Set as soon as the request is sent, so a later view recreation within this instance
            // restores the kept rows instead of fetching again.
            stateNew = "0";
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // SAVE ADAPTER STATE
        stateTag= adapter.getCollection();

        stateScrollY = scrollY;

        // SAVE HORIZONTAL SCROLL OF EACH ADAPTER
        stateScrollX.clear();
        for (SellingTagEntity state : (List<SellingTagEntity>)((List)stateTag)) {
            stateScrollX.append( Integer.parseInt(state.getProduct_tag()), state.getScrollX());
        }
    }
    private String stateNew = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the selling tag goes into saved state; rows and scroll positions live in fields
        // only.
        outState.putInt(TAG, selling_tag);
    }

    // KEEPING TRACK HORIZONTAL SCROLL
    private SparseArray<Integer> stateScrollX = new SparseArray<>();

    @Override
    public void adapterResult(BaseAdapter adapter, final Object data, final int position) {
        // A tapped tag goes to onTagLookup. A supplier or product takes its product tag from the
        // row at position, which is the row that contains the tapped item.
        if ( fragmentCallback != null && adapter instanceof SellingTagAdapter) {
            if ( data instanceof SellingTagEntity ) {
                fragmentCallback.onTagLookup(selling_tag, (SellingTagEntity)data);
            } else if ( data instanceof SupplierEntity) {
                String product_tag = ((SellingTagEntity)adapter.getItem(position)).getProduct_tag();
                fragmentCallback.onSupplierLookup(selling_tag, product_tag, (SupplierEntity) data);
            } else if ( data instanceof SupplierProductEntity) {
                String product_tag = ((SellingTagEntity)adapter.getItem(position)).getProduct_tag();
                fragmentCallback.onProductDetail(selling_tag, product_tag, (SupplierProductEntity) data);
            }
        }
    }

    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }

    public interface FragmentCallback {
        void onTagLookup(@StringRes int selling_tag, SellingTagEntity tag);
        void onSupplierLookup(@StringRes int selling_tag, String product_tag, SupplierEntity supplier);
        void onProductDetail(@StringRes int selling_tag, String product_tag, SupplierProductEntity product);
    }

    public void setFragmentCallback(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    /**
     * Builds the arguments that onCreateView reads when there is no saved state.
     */
    public static Bundle getBundle(@StringRes int selling_tag) {
        Bundle extras = new Bundle();
        extras.putInt(TAG, selling_tag);
        return extras;
    }
}
