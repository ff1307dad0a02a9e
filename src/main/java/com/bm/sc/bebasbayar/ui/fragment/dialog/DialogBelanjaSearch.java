/*
 * Shows shopping-search results for the query passed in the "params" argument: with no query it
 * lists cached popular searches, otherwise it asks the server for matching categories, recommended
 * keywords and products and fills four RecyclerViews. onViewCreated builds every list with a
 * non-scrolling layout manager and then picks the path by whether the query is empty.
 * searchProduct sends one request whose reply is split by each result's "type" field into the
 * category, recommendation and product adapters. Every row tap returns through adapterResult,
 * which turns it into a listener call or, for products, opens the product detail screen. The
 * in-flight request is kept in one field, so a new search or destroying the view cancels it.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaProductDetailActivity;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.bm.sc.util.format.Mapper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The listener arrives only through the constructor. The no-argument constructor, used when the
 * framework recreates this fragment, leaves it null, and the lint check is silenced here and on
 * the constructor.
 */
@SuppressLint("ValidFragment")
public class DialogBelanjaSearch extends Fragment implements AdapterInvoker<Object> {

    /**
     * Callbacks to the host, all null-checked before use: beforeSearch fires just before a
     * request, onSearchResult gets the reply (or null on the popular-search path), searchAction
     * and updateSearch come from row taps, and onBackPressed is sent from onDetach.
     */
    public interface BelanjaSearchResultListener {
        public void beforeSearch();

        public void onSearchResult(BaseMessage msg);

        public void onBackPressed();

        public void searchAction(String param, String idPref, String prefix);

        public void updateSearch(String param);
    }


    /**
     * Shared by the three text-only adapters, which all inflate component_search_result_category
     * and fill only this one TextView.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView tv;

        CategoryViewHolder(View v) {
            super(v);

            tv = v.findViewById(R.id.tv);
        }
    }

    private class CategoryAdapter extends BaseAdapter<Object, CategoryViewHolder> {


        @Override
        protected boolean isInvokerAccepted(AdapterInvoker<Object> object) {
            return true;
        }

        private int p;
        CategoryAdapter(AdapterInvoker<Object> invoker) {
            super(invoker);
            // getDimension returns pixels, and dividing by density turns that back into the dp
            // number; for example, 32 px at density 2.0 gives 16, which bindLayoutInflated then
            // passes to setMargins as the top margin.
            p = (int) (invoker.getInvokerActivity().getResources().getDimension(R.dimen.bb_larger_padding)/invoker.getInvokerActivity().getResources().getDisplayMetrics().density);
        }

        @Override
        protected int getLayoutInflated() {
            return R.layout.component_search_result_category;
        }

        @Override
        protected void bindLayoutInflated(CategoryViewHolder holder, int position) {
            // Items are untyped maps from the search reply, and "name" is lower-cased and then
            // given a capital first letter, so "SEPATU PRIA" is shown as "Sepatu pria".
            final HashMap entity = (HashMap)getItem(position);
            String name = Var.toString(entity.get("name"), "").toLowerCase();
            name = name.substring(0,1).toUpperCase()+name.substring(1);
            // The string resource is formatted with the fragment's current query and the category
            // name, then parsed as HTML, so markup in the resource is styled.
            holder.tv.setText(Compat.Html_fromHtml(invoker.getInvokerActivity().getString(R.string.shopping_adapter_result_category, param, name)));
            // The position is copied into a final local so the click listener can pass it back to
            // adapterResult.
            final int position_k = position;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invoker.adapterResult(CategoryAdapter.this,entity,position_k);
                }
            });
            // Every row after the first gets a top margin of p, so the first category sits flush
            // and later rows are spaced apart.
            if(position>0){
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setMargins(0,p,0,0);
                holder.itemView.setLayoutParams(layoutParams);
            }
        }

        @Override
        protected CategoryViewHolder getViewHolder(View view, int viewType) {
            return new CategoryViewHolder(view);
        }
    }

    /**
     * Lists recommended keywords from the "keysearch" field, as plain text with the same
     * capitalisation as categories and no HTML or margin handling.
     */
    private class RecomendationAdapter extends BaseAdapter<Object, CategoryViewHolder> {


        @Override
        protected boolean isInvokerAccepted(AdapterInvoker<Object> object) {
            return true;
        }

        private int p;
        RecomendationAdapter(AdapterInvoker<Object> invoker) {
            super(invoker);
            p = (int) (invoker.getInvokerActivity().getResources().getDimension(R.dimen.bb_larger_padding)/invoker.getInvokerActivity().getResources().getDisplayMetrics().density);
        }

        @Override
        protected int getLayoutInflated() {
            return R.layout.component_search_result_category;
        }

        @Override
        protected void bindLayoutInflated(CategoryViewHolder holder, int position) {
            final HashMap entity = (HashMap)getItem(position);
            String keysearch = Var.toString(entity.get("keysearch"), "").toLowerCase();
            keysearch = keysearch.substring(0,1).toUpperCase()+keysearch.substring(1);
            holder.tv.setText(keysearch);
            final int position_k = position;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invoker.adapterResult(RecomendationAdapter.this,entity,position_k);
                }
            });
        }

        @Override
        protected CategoryViewHolder getViewHolder(View view, int viewType) {
            return new CategoryViewHolder(view);
        }
    }

    /**
     * Lists the cached popular searches, reading each row's text from the "search" field.
     */
    private class PopularAdapter extends BaseAdapter<Object, CategoryViewHolder> {


        @Override
        protected boolean isInvokerAccepted(AdapterInvoker<Object> object) {
            return true;
        }

        private int p;
        PopularAdapter(AdapterInvoker<Object> invoker) {
            super(invoker);
            p = (int) (invoker.getInvokerActivity().getResources().getDimension(R.dimen.bb_larger_padding)/invoker.getInvokerActivity().getResources().getDisplayMetrics().density);
        }

        @Override
        protected int getLayoutInflated() {
            return R.layout.component_search_result_category;
        }

        @Override
        protected void bindLayoutInflated(CategoryViewHolder holder, int position) {
            final HashMap entity = (HashMap)getItem(position);
            String keysearch = Var.toString(entity.get("search"), "asu").toLowerCase();
            keysearch = keysearch.substring(0,1).toUpperCase()+keysearch.substring(1);
            holder.tv.setText(keysearch);
            final int position_k = position;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invoker.adapterResult(PopularAdapter.this,entity,position_k);
                }
            });
        }

        @Override
        protected CategoryViewHolder getViewHolder(View view, int viewType) {
            return new CategoryViewHolder(view);
        }
    }

    private class BarangViewHolder extends RecyclerView.ViewHolder {
        ImageView product_img;
        TextView product_name;
        TextView product_price;

        BarangViewHolder(View v) {
            super(v);
            product_img = v.findViewById(R.id.product_img);
            product_name = v.findViewById(R.id.product_name);
            product_price = v.findViewById(R.id.product_price);
        }
    }

    /**
     * Product grid; one Glide RequestManager is created per adapter and tied to the invoker's
     * activity, so image loads follow that activity's lifecycle.
     */
    private class BarangAdapter extends BaseAdapter<Object, BarangViewHolder> {

        RequestManager requestManager;
        BarangAdapter(AdapterInvoker<Object> invoker) {
            super(invoker);
            requestManager = Glide.with(invoker.getInvokerActivity());
        }


        @Override
        protected boolean isInvokerAccepted(AdapterInvoker<Object> object) {
            return true;
        }

        @Override
        protected int getLayoutInflated() {
            return R.layout.component_result_barang;
        }

        @Override
        protected void bindLayoutInflated(BarangViewHolder holder, int position) {
            final HashMap entity = (HashMap) getItem(position);
            String nama = Var.toString(entity.get("produk"),"");
            String imgURL = Var.toString(entity.get("urlimg"),"");
            // A missing or unreadable price shows as 0.0 formatted by Locales.money.
            Double price = Var.toDouble(entity.get("harga"),0.0);
            holder.product_name.setText(Compat.Html_fromHtml(nama));
            holder.product_price.setText(Locales.money(price.doubleValue()));

            // The image is requested at the ImageView's current measured size, and
            // DiskCacheStrategy.ALL keeps both the downloaded and the resized image on disk for
            // reuse.
            requestManager.load(imgURL)
                    .apply(new RequestOptions().override(holder.product_img.getWidth(), holder.product_img.getHeight()).diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.product_img);
            final int position_k = position;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invoker.adapterResult(BarangAdapter.this,entity,position_k);
                }
            });
        }

        @Override
        protected BarangViewHolder getViewHolder(View view, int viewType) {
            return new BarangViewHolder(view);
        }

    }

    /**
     * Returning false from canScrollVertically stops the list from scrolling on its own; together
     * with setNestedScrollingEnabled(false) in onViewCreated, scrolling is left to the surrounding
     * layout.
     */
    private class CategoryLayoutManager extends LinearLayoutManager {

        CategoryLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

    private class BarangLayoutManager extends StaggeredGridLayoutManager {

        /**
         * The context argument is not used; the grid is always vertical with the given number of
         * columns (two in onViewCreated).
         */
        BarangLayoutManager(Context context, int spanCount) {
            super(spanCount, StaggeredGridLayoutManager.VERTICAL);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }





    private BarangAdapter bAdapter;
    private CategoryAdapter cAdapter;
    private RecomendationAdapter rAdapter;
    private PopularAdapter pAdapter;
    /**
     * Read once from the arguments in onViewCreated; the category rows show it, and category taps
     * pass it to searchAction.
     */
    private String param = ""; // SEARCH QUERY
    private BelanjaSearchResultListener listener;
    private AppSession appSession;

    public DialogBelanjaSearch(){
    }

    @SuppressLint("ValidFragment")
    public DialogBelanjaSearch(BelanjaSearchResultListener listener){
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_belanja_search,container, false);
    }
    /**
     * Kept so popularSearch, searchProduct and the reply callback can show or hide sections after
     * onViewCreated has returned.
     */
    private View rootView;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        appSession = new AppSession(getActivity());
        // Without arguments the query stays empty, which leads to the popular-search path below.
        if(getArguments()!=null){
            param = getArguments().getString("params","");
        }

        RecyclerView rv_popular = view.findViewById(R.id.rv_popular);
        rv_popular.setLayoutManager(new CategoryLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        pAdapter = new PopularAdapter(this);
        rv_popular.setAdapter(pAdapter);
        rv_popular.setNestedScrollingEnabled(false);

        RecyclerView rv_cat = view.findViewById(R.id.rv_category);
        rv_cat.setLayoutManager(new CategoryLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        cAdapter = new CategoryAdapter(this);
        rv_cat.setAdapter(cAdapter);
        rv_cat.setNestedScrollingEnabled(false);

        RecyclerView rv_rec = view.findViewById(R.id.rv_rec);
        rv_rec.setLayoutManager(new CategoryLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rAdapter = new RecomendationAdapter(this);
        rv_rec.setAdapter(rAdapter);
        rv_rec.setNestedScrollingEnabled(false);

        RecyclerView rv_brg = view.findViewById(R.id.rv_barang);
        rv_brg.setLayoutManager(new BarangLayoutManager(getActivity(), 2));
        bAdapter = new BarangAdapter(this);
        rv_brg.setAdapter(bAdapter);
        rv_brg.setNestedScrollingEnabled(false);

        // The adapters must exist before either path runs, because both fill them right away.
        if(param.isEmpty()){
            popularSearch();
        }else{
            searchProduct(param);
        }
    }

    /**
     * Sends onSearchResult(null) first so the host knows no search reply is coming, then shows the
     * popular section filled from a JSON list cached in DataSession.
     */
    private void popularSearch(){
        if(listener!=null){
            listener.onSearchResult(null);
        }

        rootView.findViewById(R.id.label_result_popular).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.rv_popular).setVisibility(View.VISIBLE);
        DataSession dataSession = new DataSession(getActivity());
        // The cached value is read twice, once to test for emptiness and once to parse; an empty
        // cache skips the list and falls through to onDetach.
        if(!dataSession.retrieve("prop:temp:product:search:popular").isEmpty()){
            ArrayList<Object> list_ = Mapper.jsonToList(dataSession.retrieve("prop:temp:product:search:popular"));
            pAdapter.updateList(list_);
            return;
        }
        // Nothing cached to show: notify the listener as if leaving the search
        onDetach();
    }

    /**
     * At most one search request is tracked; searchProduct cancels the previous one before
     * starting the next, and onDestroyView cancels the last.
     */
    private MessageSender ms;
    private void searchProduct(String param){
        // All three result sections are shown up front; the reply handler hides the product and
        // recommendation sections again if they come back empty, while categories always keep at
        // least the all-categories row.
        rootView.findViewById(R.id.label_search_category).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.rv_category).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.label_result_rec).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.rv_rec).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.label_result_barang).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.rv_barang).setVisibility(View.VISIBLE);

        if(listener!=null){
            listener.beforeSearch();
        }

        // The request carries the merchant id from AppSession and the query as "namaproduk".
        APIMessageWrapper request = new APIMessageWrapper();
        request.setItem("id", appSession.retrieve("prop:app:merchantid"));
        request.setItem("namaproduk", param);

        final MessageComposer mc = new MessageComposer(6, "dataproduk/get_search_produk");
        mc.setIs_encrypted(false);
        mc.setIs_show_progress(false);
        mc.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @SuppressWarnings("unchecked")
            @Override
            public void afterProcess(BaseMessage message) {
                // A reply (or the cancel in onDestroyView) arriving after the view is gone is dropped.
                if(getView()==null) return;
                try{
                    APIMessageWrapper responseWrap = new APIMessageWrapper(message);
                    // "result" must be a list of maps, each with a "type" and a "data" list; a
                    // missing list or a wrong type throws and is handled by the catch below.
                    ArrayList<HashMap<String, Object>> lsResponse = (ArrayList<HashMap<String, Object>>) responseWrap.getItem("result");
                    for (HashMap<String, Object> obj: lsResponse) {
                        // Types are matched without regard to case, and entries of any other type
                        // are skipped.
                        switch (Var.toString(obj.get("type"), "").toLowerCase()){
                            case "category":{
                                ArrayList<Object> list = (ArrayList<Object>) obj.get("data");
                                // The added "Semua kategori" row has no "prefix", so tapping it
                                // makes adapterResult pass an empty prefix, meaning a search
                                // across all categories.
                                HashMap<String, Object> semua = new HashMap<>();
                                semua.put("name", "Semua kategori");
                                list.add(0, semua);
                                cAdapter.updateList(list);
                            }
                            break;
                            case "searchrecommendation":{
                                ArrayList<Object> list = (ArrayList<Object>) obj.get("data");
                                rAdapter.updateList(list);
                            }
                            break;
                            case "product":{
                                ArrayList<Object> list = (ArrayList<Object>) obj.get("data");
                                bAdapter.updateList(list);
                            }
                            break;
                        }
                    }
                }catch (Exception e){
                    // On any parse failure the category list is reset to only the all-categories
                    // row; the recommendation and product adapters keep whatever they last
                    // received.
                    ArrayList<Object> list = new ArrayList<>();
                    HashMap<String, Object> semua = new HashMap<>();
                    semua.put("name", "Semua kategori"); list.add(0, semua);
                    cAdapter.updateList(list);
                    e.printStackTrace();
                }
                // Sections with no items are hidden so that no empty heading is left on screen.
                if(bAdapter.getOrganicItemCount()<1){
                    rootView.findViewById(R.id.label_result_barang).setVisibility(View.GONE);
                    rootView.findViewById(R.id.rv_barang).setVisibility(View.GONE);
                }

                if(rAdapter.getOrganicItemCount()<1){
                    rootView.findViewById(R.id.label_result_rec).setVisibility(View.GONE);
                    rootView.findViewById(R.id.rv_rec).setVisibility(View.GONE);
                }
                // The listener gets the raw reply even when parsing failed.
                if(listener!=null){
                    listener.onSearchResult(message);
                }
            }

            @Override
            public void backgroundProcess(long bytes_processed, long total_bytes, boolean progress_update) {
            }
        });
        // Cancelling before replacing ms keeps an older, slower reply from overwriting newer
        // results.
        if(ms!=null){
            ms.cancel();
        }

        ms = new MessageSender(getActivity(),mc);
        ms.setRequestMessage(request);
        ms.execute();
    }





    /**
     * Routes each row tap by adapter class: a category sends searchAction with the query, the
     * row's prefix and its name; a product opens the detail activity with its "id_produk"; a
     * recommendation starts a new search for its keyword with empty prefix and name; a popular
     * entry is handed back through updateSearch.
     */
    @Override
    public void adapterResult(BaseAdapter adapter, Object result, int index) {
        final HashMap entity = (HashMap) result;
        if (adapter instanceof CategoryAdapter){
            if(listener!=null){
                listener.searchAction(param,Var.toString(entity.get("prefix"), ""),Var.toString(entity.get("name"), "Semua kategori"));
            }
        }else if(adapter instanceof BarangAdapter){
            Bundle bundle = new Bundle();
            bundle.putParcelable("product", new SupplierProductEntity(Var.toString(entity.get("id_produk"),"")));
            Affinity.launch(getActivity(), BelanjaProductDetailActivity.class, bundle);
        }else if(adapter instanceof RecomendationAdapter){
            // This local shadows the field, so the recommendation's keyword, not the current
            // query, goes to searchAction.
            String param = Var.toString(entity.get("keysearch"), "");
            if(listener!=null){
                listener.searchAction(param,"","");
            }
        }else if(adapter instanceof PopularAdapter){
            if(listener!=null){
                listener.updateSearch(Var.toString(entity.get("search"), ""));
            }
        }
    }

    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }

    /**
     * Cancelling here, together with the getView() check in afterProcess, keeps a late reply from
     * touching views that are gone.
     */
    @Override
    public void onDestroyView() {
        if(ms!=null){
            ms.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Besides the framework calling it on detach, popularSearch also calls it directly when there
     * is no cache, so onBackPressed can arrive while the fragment is still attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(listener!=null){
            listener.onBackPressed();
        }
    }
}
