/*
 * Shows a two-column, paged grid of products that comes either from a tag or supplier listing or
 * from a text search, with a bottom bar that opens a sort sheet and a filter sheet for price range
 * and province/city of origin. onCreate reads the intent, wires the grid, the search-field
 * fragment and the hiding bottom bar, builds both sheets on background tasks, then loads page 0.
 * refreshData picks refreshDataSupplierTag or refreshDataSearchResult by is_search, and both hand
 * their page to refreshCallback, which replaces or extends the adapter's items. The scroll
 * listener asks for the next page, guarded by the hasMore and loadingPage flags that the request
 * callbacks maintain. Prices seen in responses widen data_price_min/max, which size the filter's
 * range bar, and the chosen filter goes back into the next request.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.DialogPlusAdapter;
import com.bm.sc.bebasbayar.adapter.entity.DialogPlusOption;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.BelanjaSearchHelper;
import com.bm.sc.bebasbayar.helper.FirebaseHelper;
import com.bm.sc.bebasbayar.helper.SellingTagViewType;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.belanja.FragmentSearchLayout;
import com.bm.sc.bebasbayar.ui.fragment.dialog.DialogBelanjaSearch;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the click listener for the sort and filter bar and for the filter sheet's province,
 * city and apply buttons. It receives province and city choices from OptionListFragment, and it is
 * the grid adapter's item-click and empty-state listener.
 */
public class BelanjaProductListActivity extends BaseActivity implements View.OnClickListener, OptionListFragment.OnOptionChoosenListener, FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnUpdateListener {

    /**
     * Compared case-insensitively with SellingTagViewType.TagSupplier's view type name. Only on a
     * match does the supplier id enter the tag query.
     */
    public final static String KEY_VIEW_TYPE = "view:type";
    public static final String SUPPLIER_ID = "supp:id";
    public static final String KEY_SOURCE_ID = "source:id";
    public static final String KEY_TITLE = "page:title";
    public static final String KEY_IS_SEARCH_RESULT = "is:search";
    /**
     * Page size for both endpoints. A request's offset is page * LIMIT, so page 3 asks for items
     * from offset 60.
     */
    private final static int LIMIT = 20;
    /**
     * Request codes handed to OptionListFragment, which reports them back so onOptionChoosen knows
     * which picker answered.
     */
    private static final int SELECT_PROVINCE_CODE = 20018;
    private static final int SELECT_CITY_CODE = 20019;
    private static final int ORDER_REQUEST_CODE = 20010;
    private SwipeRefreshLayout fsup_swipe_refresh;
    private ScrollView search_result;
    private View layout_control, layout_empty, loading_next;
    private FlexibleAdapter<SupplierProductEntity> fAdapter;
    private GridLayoutManager sgm;
    /**
     * Supplier id used as the groupId condition in tag mode.
     */
    private String supp_id = "";
    /**
     * search_query is the text sent as the product name in search mode. category_prefix is sent as
     * the prefix unless it is null, empty or the literal "null".
     */
    private String source_id, view_type = "", search_query, category_prefix;
    /**
     * currSearch is the last text typed into the search field, used to decide whether focusing the
     * field reopens suggestions. An empty product_sort keeps server order, while "byName" or
     * "byPrice" makes every loaded page merge with the current items and re-sort.
     */
    private String currSearch = "", product_sort = "";
    /**
     * current_page is set when a request starts, and the scroll listener asks for current_page +
     * 1.
     */
    private int current_page, span = 2;
    /**
     * hasMore turns false after an empty later page or a failed response. loadingPage is true
     * while a request is out. firstTry swallows the search field's first focus or search event
     * when the screen opened as a search result.
     */
    private boolean hasMore = true, is_search, firstTry = true, loadingPage;
    /**
     * Extra search filters sent with search requests. Null means none, and only a null page 0
     * search refreshes the province list.
     */
    private HashMap<String, Object> search_params;
    private DialogPlus dialog_sorting, dialog_filter;
    /**
     * filter_price_min/max hold the user's chosen bounds, with 0 meaning unset. data_price_min/max
     * are running bounds over every positive price loaded so far and are never reset.
     */
    private double filter_price_min, filter_price_max, data_price_min, data_price_max;
    private TextView shop_title;
    /**
     * Provinces come from a search response's "filterpropinsi" section. Cities are rebuilt from
     * the chosen province's own list.
     */
    private ArrayList<ProdukListEntity> list_province, list_city;
    /**
     * Shared sink for every page load. It is assigned in onCreate before the first refreshData
     * call.
     */
    private BBCallback<ArrayList<SupplierProductEntity>> refreshCallback;
    // Held here: the sheets' build tasks keep their callbacks and click handler only weakly.
    private BBCallback<DialogPlus> sortBuilt, filterBuilt;
    private OnItemClickListener sortClick;

    @Override
    protected String getClassSimpleName() {
        // Screen identifier returned to BaseActivity.
        return "belanjaproductlist";
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_supplier_product;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        source_id = intent.getStringExtra(KEY_SOURCE_ID);
        supp_id = intent.getStringExtra(SUPPLIER_ID);
        view_type = intent.getStringExtra(KEY_VIEW_TYPE);
        is_search = intent.getBooleanExtra(KEY_IS_SEARCH_RESULT, false);
        // getString with a default gives "" when the extra is absent, so these two fields never
        // start null from here.
        search_query = intent.getExtras().getString("search", "");
        category_prefix = intent.getExtras().getString("category", "");

        String category_name = intent.getExtras().getString("categoryFull", "");

        getToolbar().setVisibility(View.GONE);

        loading_next = findViewById(R.id.loading_next);
        shop_title = (TextView) findViewById(R.id.shop_title);
        // A search result is titled with the bold query followed by " di " and the category name,
        // or " di Semua Kategori" when no category prefix was given.
        if (is_search) {
            //search
            String search_title = "<b>" + search_query + "</b>";
            search_title += (!category_prefix.isEmpty()) ? " di " + category_name : " di Semua Kategori";
            shop_title.setText(Compat.Html_fromHtml(search_title));
        } else {
            // Outside search mode there is no pre-filled query, so the first search-field event
            // goes straight to the normal suggestion handling.
            firstTry = false;
            shop_title.setText(intent.getStringExtra(KEY_TITLE));
        }
        layout_empty = findViewById(R.id.layout_empty);

        final RecyclerView rv = (RecyclerView) findViewById(R.id.fsup_recycler_container);
        // Grid with span columns (two) whose smooth scrolling comes from FlexibleAdapter's helper.
        sgm = new SmoothScrollGridLayoutManager(this, span);
        rv.setLayoutManager(sgm);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 20 items and the last fully visible index 19, ++last gives 20, and
                // 20 <= 20 triggers page current_page + 1. loadingPage blocks repeats while that
                // request is out, and hasMore stops paging after an empty page.
                int itemCount = recyclerView.getLayoutManager().getItemCount();
                int last = sgm.findLastCompletelyVisibleItemPosition();
                if (itemCount > 0 && itemCount <= ++last && hasMore && !loadingPage) {
                    refreshData(current_page + 1, is_search);
                }
            }
        });

        fsup_swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.fsup_swipe_refresh);
        // Pull-to-refresh stays off until a page 0 response enables it. Each pull turns it off
        // again and reloads page 0, so only one pull is possible per load.
        fsup_swipe_refresh.setEnabled(false);
        fsup_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fsup_swipe_refresh.setRefreshing(false);
                fsup_swipe_refresh.setEnabled(false);
                refreshData(0, is_search);
            }
        });

        // Init Bottom Layout
        search_result = (ScrollView) findViewById(R.id.search_result);
        layout_control = findViewById(R.id.layout_control);
        // Both bar buttons go to onClick. Each sheet opens only after its build task has stored
        // it.
        findViewById(R.id.layout_sort).setOnClickListener(this);
        findViewById(R.id.layout_filter).setOnClickListener(this);

        // Position 0 of the sort sheet is the name option and any other position is the price
        // option, matching the order createDialogSort adds them. Setting product_sort also makes
        // later pages arrive merged and sorted.
        createDialogSort(new BBCallback<DialogPlus>() {
            @Override
            public void do_callback(int index, DialogPlus object) {
                dialog_sorting = object;
            }
        }, new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                dialog_sorting.dismiss();
                Comparator mComparator;
                if (position == 0) {
                    product_sort = "byName";
                    mComparator = Var.byName;
                } else {
                    product_sort = "byPrice";
                    mComparator = Var.byPrice;
                }
                // Sorts a new list built from the adapter's current items, then swaps it in as the
                // whole data set.
                ArrayList<SupplierProductEntity> sorted = new ArrayList<SupplierProductEntity>(fAdapter.getCurrentItems());
                Collections.sort(sorted, mComparator);
                fAdapter.clear();
                fAdapter.updateDataSet(sorted, true);
            }
        });

        // The filter sheet's content view is inflated from component_filter_product. onClick looks
        // up its controls on every show.
        createDialogFilter(new BBCallback<DialogPlus>() {
            @Override
            public void do_callback(int index, DialogPlus object) {
                dialog_filter = object;
            }
        });

        // Logs a "view_item_list" event whose item_category is the title extra.
        Map<String, String> params = new HashMap<String, String>();
        params.put("item_category", intent.getStringExtra(KEY_TITLE));
        FirebaseHelper.sendLogEvent(this, "view_item_list", params);


        // Starts loading popular search terms for the search fragment before it is attached.
        BelanjaSearchHelper.loadPopularSearch(this, false);
        // Search-field events either show the product list again or open the suggestion panel
        // through searchProduct.
        FragmentSearchLayout search_layout_fragment = new FragmentSearchLayout(new FragmentSearchLayout.BelanjaSearchFieldListener() {
            @Override
            public void onSearchFieldFocus(boolean hasFocus, String search) {
                if (hasFocus) {
                    if (firstTry) {
                        firstTry = false;
                        ((FragmentSearchLayout) getSupportFragmentManager().findFragmentByTag("search_field")).loadingVisibility(View.GONE);
                        showListProductLayout();
                    } else if (currSearch.isEmpty() || !currSearch.equals(search)) {
                        // Search
                        searchProduct(search);
                    } else {
                        showListProductLayout();
                    }
                }
            }

            @Override
            public void onSearchFieldSearch(String s) {
                if (firstTry) {
                    firstTry = false;
                    ((FragmentSearchLayout) getSupportFragmentManager().findFragmentByTag("search_field")).loadingVisibility(View.GONE);
                    showListProductLayout();
                } else {
                    currSearch = s;
                    searchProduct(s);
                }
            }

            @Override
            public void searchAction(String s) {
                // Switches to search mode with the typed text, drops any filter parameters and
                // reloads page 0. The category prefix and title stay as they were.
                search_query = s;
                currSearch = s;
                is_search = true;
                search_params = null;
                refreshData(0, is_search);
            }
        });
        // The fragment gets the current query and the tag "search_field". Every callback finds it
        // again through that tag.
        Bundle layoutBundle = new Bundle();
        layoutBundle.putString("search", search_query);
        search_layout_fragment.setArguments(layoutBundle);
        FragmentTransaction layoutFT = getSupportFragmentManager().beginTransaction();
        layoutFT.replace(R.id.layout_search, search_layout_fragment, "search_field");
        layoutFT.commit();

        // Attaches BottomBehavior to the bar so that vertical scrolling slides it down and back
        // up.
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) findViewById(R.id.layout_control).getLayoutParams();
        lp.setBehavior(new BottomBehavior());

        // The adapter starts empty with this activity as its listener. EmptyViewHelper drives
        // layout_empty, which starts transparent.
        fAdapter = new FlexibleAdapter<SupplierProductEntity>(new ArrayList<SupplierProductEntity>(), this);
        layout_empty.setAlpha(0);
        EmptyViewHelper.create(fAdapter, layout_empty);
        rv.setAdapter(fAdapter);

        // index is the page number. Page 0 replaces the whole data set, and any later page is
        // added to the items already shown; a sorted later page already holds them and replaces them.
        refreshCallback = new BBCallback<ArrayList<SupplierProductEntity>>() {
            @Override
            public void do_callback(int index, ArrayList<SupplierProductEntity> object) {
                // The empty view is shown by refreshData while a request runs, and each delivered
                // page hides it here.
                layout_empty.setVisibility(View.GONE);
                if (index > 0) {
                    if (product_sort.isEmpty())
                        fAdapter.addItems(fAdapter.getItemCount(), object);
                    else
                        fAdapter.updateDataSet(object, true);
                } else {
                    // Page 0 re-enables paging, so a new query or filter can page again after an
                    // earlier one ran out.
                    hasMore = true;
                    fAdapter.updateDataSet(object, true);
                }
            }
        };

        // First load. It uses tag mode or search mode according to KEY_IS_SEARCH_RESULT.
        refreshData(0, is_search);
    }

    /**
     * Wraps the caller's callback so that a null dialog from the task starts another build with
     * the same callback and handler. The wrapper and handler are stored in sortBuilt and sortClick
     * as they are created.
     */
    private void createDialogSort(final BBCallback<DialogPlus> callback, final OnItemClickListener itemClickHandler) {
        createDialogSort dialogSort = new createDialogSort(this, sortBuilt = new BBCallback<DialogPlus>() {
            @Override
            public void do_callback(int index, DialogPlus object) {
                if (object != null) {
                    callback.do_callback(index, object);
                } else {
                    createDialogSort(callback, itemClickHandler);
                }
            }
        }, sortClick = itemClickHandler);
        dialogSort.execute(layout_control.getHeight());
    }

    /**
     * Same pattern as createDialogSort, passing the filter layout resource the task inflates.
     */
    private void createDialogFilter(final BBCallback<DialogPlus> callback) {
        createDialogFilter dialogFilter = new createDialogFilter(this, filterBuilt = new BBCallback<DialogPlus>() {
            @Override
            public void do_callback(int index, DialogPlus object) {
                if (object != null) {
                    callback.do_callback(index, object);
                } else {
                    createDialogFilter(callback);
                }
            }
        }, R.layout.component_filter_product);
        // The bar's height is passed to the task, whose doInBackground does not read its
        // arguments.
        dialogFilter.execute(layout_control.getHeight());
    }

    /**
     * Places a DialogBelanjaSearch in the search_result container with the typed text under
     * "params". Its callbacks toggle the search field's loader, show the suggestion panel when
     * results arrive, and mirror query changes back into the field.
     */
    private void searchProduct(String search) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DialogBelanjaSearch dialogSearch = new DialogBelanjaSearch(new DialogBelanjaSearch.BelanjaSearchResultListener() {
            @Override
            public void onBackPressed() {
                showListProductLayout();
            }

            @Override
            public void beforeSearch() {
                ((FragmentSearchLayout) getSupportFragmentManager().findFragmentByTag("search_field")).loadingVisibility(View.VISIBLE);
            }

            @Override
            public void onSearchResult(BaseMessage message) {
                ((FragmentSearchLayout) getSupportFragmentManager().findFragmentByTag("search_field")).loadingVisibility(View.GONE);
                showSearchResult();
            }

            @Override
            public void updateSearch(String query) {
                ((FragmentSearchLayout) getSupportFragmentManager().findFragmentByTag("search_field")).updateSearch(query);
            }

            @Override
            public void searchAction(String search, String kategori, String namakategori) {
                showListProductLayout();
                search_query = search;
                category_prefix = kategori;
                String search_title = "<b>" + search_query + "</b>";
                search_title += (!category_prefix.isEmpty()) ? " di " + namakategori : " di Semua Kategori";
                shop_title.setText(Compat.Html_fromHtml(search_title));
                is_search = true;
                search_params = null;
                refreshData(0, is_search);
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("params", search);
        dialogSearch.setArguments(bundle);
        ft.replace(R.id.search_result, dialogSearch, "search");
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the suggestion panel, and only finishes the activity when the product
        // list is already showing.
        if (search_result.isShown()) {
            showListProductLayout();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 212 carries scanned text in "SCAN_RESULT". A missing extra gives a
        // toast, and an empty text gives an info dialog.
        if (resultCode == 212) {
            if (data == null || data.getStringExtra("SCAN_RESULT") == null) {
                Affinity.toast(this, getString(R.string.paybyqr_ssn_qr_undetected));
                return;
            }
            String qr_input = data.getStringExtra("SCAN_RESULT");
            if (qr_input.isEmpty()) {
                Affinity.info(this, false, getString(R.string.paybyqr_ssn_qr_invalid));
            } else {
                // Splits on -, _, whitespace, ., comma, : and / and keeps only all-digit pieces.
                // Example: "ab-123/456" keeps 123 and 456, then opens the detail page for product
                // id 456, the last one.
                String[] splitQR = qr_input.split("[-_\\s.,:/]");
                ArrayList<String> validData = new ArrayList<String>();
                for (String piece : splitQR) {
                    if (piece.matches("^\\d+$")) {
                        validData.add(piece);
                    }
                }
                if (validData.size() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("product", new SupplierProductEntity(validData.get(validData.size() - 1)));
                    Affinity.launch(this, BelanjaProductDetailActivity.class, bundle);
                } else {
                    Affinity.toast(this, getString(R.string.paybyqr_ssn_qr_invalid));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showListProductLayout() {
        // The isShown check means the fade-in plays only on an actual switch from suggestions back
        // to the list.
        if (search_result.isShown()) {
            search_result.setVisibility(View.GONE);
            shop_title.setVisibility(View.VISIBLE);
            layout_control.setVisibility(View.VISIBLE);
            fsup_swipe_refresh.setVisibility(View.VISIBLE);
            fsup_swipe_refresh.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
    }

    private void showSearchResult() {
        // Hides the grid, title and bottom bar while suggestions are shown, so the two views never
        // show together.
        if (!search_result.isShown()) {
            fsup_swipe_refresh.setVisibility(View.GONE);
            shop_title.setVisibility(View.GONE);
            layout_control.setVisibility(View.GONE);
            search_result.setVisibility(View.VISIBLE);
            search_result.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
    }

    /**
     * Shows the empty view while the request runs, until refreshCallback hides it or the adapter
     * reports its size.
     */
    private void refreshData(int page, boolean isSearch) {
        layout_empty.setVisibility(View.VISIBLE);
        if (!isSearch)
            refreshDataSupplierTag(page, refreshCallback);
        else
            refreshDataSearchResult(page, search_params, refreshCallback);
    }

    private void refreshDataSearchResult(final int page, final HashMap<String, Object> params, final BBCallback<ArrayList<SupplierProductEntity>> callback) {
        APIMessageWrapper wrapper = new APIMessageWrapper();
        // The merchant id is read from the app session. Name, limit and offset are always sent,
        // and the category prefix is sent only when it holds a real value.
        wrapper.setItem("id", appSession.retrieve("prop:app:merchantid"));
        wrapper.setItem("namaproduk", search_query);
        if (category_prefix != null && !category_prefix.isEmpty() && !category_prefix.equalsIgnoreCase("null"))
            wrapper.setItem("prefix", category_prefix);
        wrapper.setItem("limit", LIMIT);
        wrapper.setItem("offset", page * LIMIT);
        // Var.toString maps a null value to "null", so both null values and the literal string
        // "null" are left out. Unset prices stay 0 and are still sent.
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                //to check if parameter NULL or not
                String value = Var.toString(entry.getValue(), "null");
                if (!value.equalsIgnoreCase("null"))
                    wrapper.setItem(entry.getKey(), entry.getValue());
            }
        }

        MessageComposer composer = new MessageComposer(6, "dataproduk/get_search_produk");
        composer.setIs_encrypted(false);
        // Page 0 shows the blocking progress indicator, while later pages show the small
        // loading_next view from preProcess.
        composer.setIs_show_progress(page < 1);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                if (page > 0)
                    loading_next.setVisibility(View.VISIBLE);
                // Runs before the request is sent. It records the requested page and blocks
                // further scroll-triggered loads until afterProcess.
                current_page = page;
                loadingPage = true;
            }

            @Override
            public void afterProcess(BaseMessage resultMsg) {
                loadingPage = false;
                try {
                    if (page == 0) {
                        // Pull-to-refresh becomes usable once a page 0 response has arrived.
                        fsup_swipe_refresh.setEnabled(true);
                    }
                    APIMessageWrapper wrapper = new APIMessageWrapper(resultMsg);
                    // The response is a list of typed sections: "product" holds this page's items
                    // and "filterpropinsi" holds the provinces for the location filter. Other
                    // types are ignored.
                    ArrayList<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) wrapper.getItem("result");
                    for (HashMap<String, Object> item : result) {
                        String type_data = Var.toString(item.get("type"), "").toLowerCase();
                        if (type_data.equals("product")) {
                            ArrayList<SupplierProductEntity> list_product = new ArrayList<SupplierProductEntity>();
                            ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) item.get("data");
                            for (HashMap<String, Object> hashMap : data) {
                                SupplierProductEntity spe = new SupplierProductEntity(Var.toString(hashMap.get("id_produk"), ""));
                                spe.setMemberId(Var.toString(hashMap.get("id_member"), ""));
                                spe.setProductName(Var.toString(hashMap.get("produk"), ""));
                                spe.setProductImage(Var.toString(hashMap.get("urlimg"), ""));
                                spe.setProductQty(Var.toInt(hashMap.get("stok"), 0));
                                spe.setProductSkipQty(Var.toInt(hashMap.get("productSkipQty"), 1) == 1);
                                spe.setAddedFeePrice(Var.toDouble(hashMap.get("harga"), 0));
                                spe.setCashback(Var.toDouble(hashMap.get("cashback"), 0));
                                // Search results get source id "0", while tag results carry
                                // source_id.
                                spe.setSourceid("0");

                                // A 0 price never lowers the minimum, and a minimum of 0 means
                                // none yet. Example: prices 0, 15000 and 9000 leave min 9000 and
                                // max 15000.
                                if (spe.getAddedFeePrice() > data_price_max)
                                    data_price_max = spe.getAddedFeePrice();
                                if (spe.getAddedFeePrice() > 0 && (spe.getAddedFeePrice() < data_price_min || data_price_min == 0))
                                    data_price_min = spe.getAddedFeePrice();

                                list_product.add(spe);
                            }
                            // Only an empty later page ends paging. An empty page 0 leaves hasMore
                            // as it was.
                            if (page > 0 && list_product.isEmpty())
                                hasMore = false;
                            // In sorted mode a later page is merged with every shown item before
                            // sorting, which is why refreshCallback replaces the data set instead
                            // of appending.
                            if (!product_sort.isEmpty()) {
                                if (page > 0)
                                    list_product.addAll(new ArrayList<SupplierProductEntity>(fAdapter.getCurrentItems()));
                                Collections.sort(list_product, (product_sort.equals("byPrice")) ? Var.byPrice : Var.byName);
                            }
                            callback.do_callback(page, list_product);
                        } else if (type_data.equals("filterpropinsi")) {
                            // Provinces are rebuilt only on page 0 of an unfiltered search, so
                            // applying a filter keeps the list the sheet is already showing.
                            if (page == 0 && params == null) {
                                if (list_province == null)
                                    list_province = new ArrayList<ProdukListEntity>();
                                list_province.clear();
                                if (list_city == null)
                                    list_city = new ArrayList<ProdukListEntity>();
                                ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) item.get("data");
                                for (HashMap<String, Object> hashMap : data) {
                                    ProdukListEntity ple = new ProdukListEntity(Var.toString(hashMap.get("id_propinsi"), ""), Var.toString(hashMap.get("nama_propinsi"), ""));
                                    // Each province keeps its raw "kota" list, which
                                    // onOptionChoosen turns into cities once that province is
                                    // picked.
                                    ple.setAria_data((ArrayList) hashMap.get("kota"));
                                    list_province.add(ple);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading the response, such as a missing or wrongly typed
                    // result, ends paging and passes an empty list for this page to the callback.
                    e.printStackTrace();
                    hasMore = false;
                    callback.do_callback(page, new ArrayList<SupplierProductEntity>());
                }
                // Hides the next-page spinner whether the response succeeded or failed.
                if (loading_next.isShown()) {
                    loading_next.setVisibility(View.GONE);
                }
            }

            @Override
            public void backgroundProcess(long bytesWritten, long totalSize, boolean progress) {

            }
        });
        MessageSender ms = new MessageSender(this, composer);
        ms.setRequestMessage(wrapper);
        ms.execute();
    }

    /**
     * Builds a GET request with credentials whose "q" value joins conditions such as
     * field-op-value with commas. "tipe" carries the source id.
     */
    private void refreshDataSupplierTag(final int page, final BBCallback<ArrayList<SupplierProductEntity>> callback) {
        APIMessageWrapper wrapper = new APIMessageWrapper();
        wrapper.setItem("limit", LIMIT);
        String query = "";

        if (filter_price_min > 0 && filter_price_max > 0) {
            // The server's gt/lt bounds are exclusive, so the int-truncated bounds are widened by
            // one. Example: 10000.7 and 50000 give "addedFeePrice-gt-9999,addedFeePrice-lt-50001".
            query = "addedFeePrice-gt-" + ((int) filter_price_min - 1);
            query += ",addedFeePrice-lt-" + ((int) filter_price_max + 1);
        }
        // The supplier condition is added only for the supplier view type with a non-null id,
        // using a comma only if a price condition came first.
        if (view_type.equalsIgnoreCase(SellingTagViewType.TagSupplier.getView_type_name())) {
            if (supp_id != null) {
                query += (query.isEmpty() ? "" : ",") + "groupId-eq-" + supp_id;
            }
        }

        wrapper.setItem("tipe", source_id);
        wrapper.setItem("offset", (page * LIMIT));
        if (!query.isEmpty())
            wrapper.setItem("q", query);

        MessageComposer composer = new MessageComposer(2, "booksale/product");
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(page < 1);

        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                if (page > 0)
                    loading_next.setVisibility(View.VISIBLE);
                current_page = page;
                loadingPage = true;
            }

            @Override
            public void afterProcess(BaseMessage resultMsg) {
                loadingPage = false;
                if (page == 0) {
                    fsup_swipe_refresh.setEnabled(true);
                }
                APIMessageWrapper wrapper = new APIMessageWrapper(resultMsg);
                ArrayList<SupplierProductEntity> list_product = new ArrayList<SupplierProductEntity>();
                // A response that is not OK ends paging and passes an empty list for this page.
                if (wrapper.isOK()) {
                    for (HashMap<String, Object> hashMap : wrapper.getData()) {
                        SupplierProductEntity spe = new SupplierProductEntity(Var.toString(hashMap.get("productId"), ""));
                        spe.setMemberId(Var.toString(hashMap.get("memberId"), ""));
                        // Backslashes are stripped from product names before display.
                        spe.setProductName(Var.toString(hashMap.get("productName"), "").replaceAll("\\\\", ""));
                        spe.setProductImage(Var.toString(hashMap.get("productImage"), ""));
                        spe.setStoreName(Var.toString(hashMap.get("storeName"), ""));
                        spe.setProductQty(Var.toInt(hashMap.get("productQty"), 0));
                        spe.setProductSkipQty(Var.toInt(hashMap.get("productSkipQty"), 1) == 1);
                        // Prices sit in a nested "productPrice" map.
                        HashMap productPrice = Var.toHashMap(hashMap.get("productPrice"));
                        spe.setAddedFeePrice(Var.toDouble(productPrice.get("addedFeePrice"), 0));
                        spe.setOriginalPrice(Var.toDouble(productPrice.get("originalPrice"), 0));
                        spe.setDiscountedPrice(Var.toDouble(productPrice.get("discountedPrice"), 0));
                        spe.setCashback(Var.toDouble(productPrice.get("cashback"), 0));
                        spe.setSourceid(source_id);

                        if (spe.getAddedFeePrice() > data_price_max)
                            data_price_max = spe.getAddedFeePrice();
                        if (spe.getAddedFeePrice() > 0 && (spe.getAddedFeePrice() < data_price_min || data_price_min == 0))
                            data_price_min = spe.getAddedFeePrice();

                        list_product.add(spe);
                    }
                    if (page > 0 && list_product.isEmpty())
                        hasMore = false;
                    if (!product_sort.isEmpty()) {
                        if (page > 0)
                            list_product.addAll(new ArrayList<SupplierProductEntity>(fAdapter.getCurrentItems()));
                        Collections.sort(list_product, (product_sort.equals("byPrice")) ? Var.byPrice : Var.byName);
                    }
                } else {
                    hasMore = false;
                }
                // The callback runs for both success and failure, so the empty view and adapter
                // always receive this page's outcome.
                callback.do_callback(page, list_product);
                // The keyboard is closed after each tag page arrives.
                hideKeyboard();
                if (loading_next.isShown()) {
                    loading_next.setVisibility(View.GONE);
                }
            }

            @Override
            public void backgroundProcess(long bytesWritten, long totalSize, boolean progress) {

            }
        });
        MessageSender ms = new MessageSender(this, composer);
        ms.setRequestMessage(wrapper);
        ms.execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_sort && (dialog_sorting != null)) {
            dialog_sorting.show();
        } else if (v.getId() == R.id.layout_filter && (dialog_filter != null)) {
            dialog_filter.show();
            // Controls are looked up in the sheet's holder view each time it opens, and their
            // listeners are set again on each show.
            View holder = dialog_filter.getHolderView();
            final RangeBar ftsf_price = (RangeBar) holder.findViewById(R.id.ftsf_price);
            final View layout_filter_location = holder.findViewById(R.id.layout_filter_location);
            final View layout_price_label = holder.findViewById(R.id.layout_price_label);
            final View filter_price_label = holder.findViewById(R.id.filter_price_label);

            // Location filtering is hidden while no provinces are loaded, which is always true in
            // tag mode since only search responses fill the list.
            if (list_province == null || list_province.size() < 1) {
                layout_filter_location.setVisibility(View.GONE);
            }

            // The price range is hidden until products with at least two different positive prices
            // have been loaded.
            if (data_price_min <= 0 || data_price_max <= data_price_min) {
                ftsf_price.setVisibility(View.GONE);
                layout_price_label.setVisibility(View.GONE);
                filter_price_label.setVisibility(View.GONE);
            } else {
                final TextView ftsf_price_min = (TextView) holder.findViewById(R.id.ftsf_price_min);
                final TextView ftsf_price_max = (TextView) holder.findViewById(R.id.ftsf_price_max);

                // The labels show the chosen bounds, or the loaded range when none is chosen yet.
                ftsf_price_min.setText(Locales.money((filter_price_min > 0) ? filter_price_min : data_price_min));
                ftsf_price_max.setText(Locales.money((filter_price_max > 0) ? filter_price_max : data_price_max));
                // The range bar works in thousands with 50 steps. Example: 10000 to 60000 gives
                // ticks 10 to 60 with interval 1.
                double tick_start = data_price_min / 1000;
                double tick_end = data_price_max / 1000;
                double inter = (tick_end - tick_start) / 50;
                ftsf_price.setTickEnd((float) tick_end);
                ftsf_price.setTickStart((float) tick_start);
                ftsf_price.setTickInterval((float) inter);
                ftsf_price.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                    @Override
                    public void onRangeChangeListener(@NonNull RangeBar rangeBar, int leftPinIndex, int rightPinIndex, @NonNull String leftPinValue, @NonNull String rightPinValue) {
                        // Pin values are converted back to full amounts, so a pin showing "25"
                        // stores 25000, which the next apply uses.
                        filter_price_min = Double.parseDouble(leftPinValue) * 1000;
                        filter_price_max = Double.parseDouble(rightPinValue) * 1000;
                        ftsf_price_min.setText(Locales.money(filter_price_min));
                        ftsf_price_max.setText(Locales.money(filter_price_max));
                    }
                });
            }
            holder.findViewById(R.id.from_prov).setOnClickListener(this);
            holder.findViewById(R.id.from_city).setOnClickListener(this);
            holder.findViewById(R.id.btn_apply).setOnClickListener(this);
        } else if (v.getId() == R.id.btn_apply) {
            // In search mode, apply sends the int prices and the province and city ids tagged on
            // the picker views as search_params. Tag mode reads filter_price_min/max inside
            // refreshDataSupplierTag instead. Both reload page 0.
            if (is_search) {
                View holder = dialog_filter.getHolderView();
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("min", (int) filter_price_min);
                params.put("max", (int) filter_price_max);
                params.put("idprop", WidgetHelper.getProductIdTag(holder.findViewById(R.id.from_prov)));
                params.put("idkota", WidgetHelper.getProductIdTag(holder.findViewById(R.id.from_city)));
                search_params = params;
                refreshDataSearchResult(0, search_params, refreshCallback);
            } else {
                refreshDataSupplierTag(0, refreshCallback);
            }
            dialog_filter.dismiss();
        } else if (v.getId() == R.id.from_prov) {
            OptionListFragment province = new OptionListFragment();
            // The province picker lists list_province and answers with SELECT_PROVINCE_CODE in
            // onOptionChoosen.
            province.setArguments(province.setupDefaultBundle(SELECT_PROVINCE_CODE, "Pilih provinsi dikirim dari", list_province));
            province.show(getSupportFragmentManager(), "select_province");
        } else if (v.getId() == R.id.from_city) {
            // list_city fills only after a province is picked, so the city picker needs that step
            // first.
            if (list_city.size() > 0) {
                OptionListFragment city = new OptionListFragment();
                city.setArguments(city.setupDefaultBundle(SELECT_CITY_CODE, "Pilih kota dikirim dari", list_city));
                city.show(getSupportFragmentManager(), "select_city");
            } else {
                Affinity.info(this, false, "Tidak terdapat daftar kota, mohon pilih provinsi terlebih dahulu");
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onOptionChoosen(OptionListFragment fragment, int requestCode, ProdukListEntity selected) {
        View holder;
        switch (requestCode) {
            case SELECT_PROVINCE_CODE:
                holder = dialog_filter.getHolderView();
                WidgetHelper.setProductIdTag(holder.findViewById(R.id.from_prov), selected.getCode(), selected.getName());
                list_city.clear();
                for (HashMap item : (ArrayList<HashMap>) (ArrayList) selected.getAria_data())
                    list_city.add(new ProdukListEntity((String) item.get("id_kota"), (String) item.get("nama_kota")));
                break;
            case SELECT_CITY_CODE:
                holder = dialog_filter.getHolderView();
                WidgetHelper.setProductIdTag(holder.findViewById(R.id.from_city), selected.getCode(), selected.getName());
                break;
        }
    }

    @Override
    public boolean onItemClick(View view, int position) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("product", fAdapter.getItem(position));
        Affinity.launch(this, BelanjaProductDetailActivity.class, bundle);
        return false;
    }

    @Override
    public void onUpdateEmptyView(int size) {
        layout_empty.setVisibility((size < 1) ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    /**
     * Builds the sort sheet's builder on a worker thread and creates the dialog on the main thread
     * in onPostExecute. Weak references keep the task from holding the activity, callback or
     * handler alive. Options are added name first, then price, giving positions 0 and 1.
     */
    private static class createDialogSort extends AsyncTask<Integer, Void, DialogPlusBuilder> {
        WeakReference<Activity> activity;
        WeakReference<BBCallback<DialogPlus>> callback_dialog;
        WeakReference<OnItemClickListener> itemClickHandler;

        createDialogSort(Activity activity, BBCallback<DialogPlus> callback_dialog, OnItemClickListener itemClickHandler) {
            this.activity = new WeakReference<Activity>(activity);
            this.callback_dialog = new WeakReference<BBCallback<DialogPlus>>(callback_dialog);
            this.itemClickHandler = new WeakReference<OnItemClickListener>(itemClickHandler);
        }

        @Override
        protected DialogPlusBuilder doInBackground(Integer... integers) {
            Activity act = this.activity.get();
            ArrayList<DialogPlusOption> options = new ArrayList<DialogPlusOption>();
            options.add(new DialogPlusOption(act.getString(R.string.shopping_search_order_product), R.drawable.ic_sort_by_alpha));
            options.add(new DialogPlusOption(act.getString(R.string.shopping_search_order_price), R.drawable.ic_anon_rp_few));
            DialogPlusAdapter adapter = new DialogPlusAdapter(act, options);
            DialogPlusBuilder dialog = DialogPlus.newDialog(act)
                    .setAdapter(adapter)
                    .setGravity(Gravity.BOTTOM)
                    .setOnItemClickListener(itemClickHandler.get());

            return dialog;
        }

        @Override
        protected void onPostExecute(DialogPlusBuilder result) {
            // The dialog is created and delivered with index 1 only if the callback is still
            // reachable.
            if (callback_dialog.get() != null) {
                callback_dialog.get().do_callback(1, result.create());
            }
        }
    }

    /**
     * Inflates the filter layout into a bottom DialogPlus on a worker thread. The result is null
     * when the layout id is 0 or the activity has been collected.
     */
    private static class createDialogFilter extends AsyncTask<Integer, Void, DialogPlusBuilder> {
        WeakReference<Activity> activity;
        WeakReference<BBCallback<DialogPlus>> callback_dialog;
        int layout;

        createDialogFilter(Activity activity, BBCallback<DialogPlus> callback_dialog, int layout) {
            this.activity = new WeakReference<Activity>(activity);
            this.callback_dialog = new WeakReference<BBCallback<DialogPlus>>(callback_dialog);
            this.layout = layout;
        }

        @Override
        protected DialogPlusBuilder doInBackground(Integer... integers) {
            DialogPlusBuilder dialog = null;
            if (layout != 0 && activity.get() != null) {
                // Gives the worker thread a Looper, if it has none, before views and the dialog
                // are built on it.
                if (Looper.myLooper() == null)
                    Looper.prepare();
                dialog = DialogPlus.newDialog(activity.get())
                        .setContentHolder(new ViewHolder(View.inflate(activity.get(), layout, null)))
                        .setGravity(Gravity.BOTTOM);
            }
            return dialog;
        }

        @Override
        protected void onPostExecute(DialogPlusBuilder result) {
            if (callback_dialog.get() != null) {
                callback_dialog.get().do_callback(1, result.create());
            }
        }
    }

    /**
     * Slides the bar by each vertical scroll delta, clamped between 0 and its height. Example:
     * height 120, translation 100 and dy 40 give min(120, 140) = 120, fully hidden; scrolling up
     * with negative dy brings it back toward 0.
     */
    private class BottomBehavior extends CoordinatorLayout.Behavior<View> {

        @Override
        public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);

            float trans = Math.max(0f, Math.min(child.getHeight(), child.getTranslationY() + dy));
            child.setTranslationY(trans);
        }

        @Override
        public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
            // Only vertical nested scrolls are followed, so horizontal scrolling never moves the
            // bar.
            return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL;
        }
    }
}
