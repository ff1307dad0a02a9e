/*
 * Shows the shopping home screen: a list of product tag sections loaded from the server, plus a
 * search field whose results replace that list. On creation it reads a command extra or a link's
 * path first, and may go straight to a product detail or product list screen. getTag asks the
 * booksale/tag endpoint for the sections, then calls getDataPerType once per section; the
 * callbacks count tag_size down and, once all have answered, build per-section adapters on a
 * background task before filling tagAdapter. The tag list and the search pane are swapped only
 * through showTagLayout and showSearchResult, and a scan result arriving in onActivityResult opens
 * a product detail.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.SellingTagEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.adapter.list.BelanjaTagAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.BelanjaSearchHelper;
import com.bm.sc.bebasbayar.helper.SellingTagViewType;
import com.bm.sc.bebasbayar.helper.ShowcaseHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.iface.ShowcaseInterface;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.belanja.FragmentSearchLayout;
import com.bm.sc.bebasbayar.ui.fragment.dialog.DialogBelanjaSearch;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class BelanjaActivity extends BaseActivity implements View.OnClickListener, ShowcaseInterface {

    /**
     * Intent extra key that overrides the default selling tag sent to booksale/tag; its value also
     * picks the title for the book and seminar tags.
     */
    public static final String TAG_BELANJA = "tag:belanja";

    /**
     * Selling tag sent with the tag list request; it is also passed to tagAdapter when that
     * adapter is built.
     */
    private String tag;
    private BelanjaTagAdapter tagAdapter;
    // Held here: the adapters' build task keeps its callback only weakly.
    private BBCallback<ArrayList> adaptersBuilt;
    // Number of per-tag requests still pending
    private int tag_size;
    /**
     * Running index handed to each per-tag request, so a callback can report which position its
     * tag held in the server's list.
     */
    private int tag_iter;
    /**
     * Last search text. Focusing the search field with this same text shows the existing result
     * pane instead of searching again.
     */
    private String currSearch = "";
    private SwipeRefreshLayout tag_swipe_refresh;
    private ScrollView search_result;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_selling;
    }

    @Override
    protected String getClassSimpleName() {
        return "belanja";
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getToolbar().setVisibility(View.GONE);

        tag = getString(R.string.shopping_tag_product);

        // The tag override, the titles and the command routing below all run only when the intent
        // has extras.
        if (getIntent().getExtras() != null) {

            if (getIntent().getExtras().getString(TAG_BELANJA) != null)
                tag = getIntent().getExtras().getString(TAG_BELANJA);

            if (tag.equals(getString(R.string.shopping_tag_book)))
                setTitle(getString(R.string.app_edu_book));

            if (tag.equals(getString(R.string.shopping_tag_seminar)))
                setTitle(getString(R.string.app_edu_seminar));

            // The command is split on "/". Segment 1 picks the route and segment 2 carries its
            // value. Examples: "x/produk/42" opens detail for product 42, "x/cari/sepatu" only
            // stores "sepatu" as currSearch, "x/7" lists tag 7 as products, and "x/7/3" lists tag
            // 7 for supplier 3.
            if (getIntent().getExtras().getString("command") != null) {

                String params[] = getIntent().getExtras().getString("command").split("/");

                if (!Var.getIgnoreBound(params, 1, "null").equalsIgnoreCase("null")) {

                    // The id must parse to a positive number. For "x/produk/abc" Var.toInt gives
                    // 0, so this branch is skipped; "abc" is not positive either, so no route is
                    // taken.
                    if ((params[1].equalsIgnoreCase("produk") || params[1].equalsIgnoreCase("product"))
                            && !Var.getIgnoreBound(params, 2, "null").equalsIgnoreCase("null")
                            && Var.toInt(params[2], 0) > 0) {

                        SupplierProductEntity product = new SupplierProductEntity(params[2]);

                        Bundle bundleDetail = new Bundle();
                        bundleDetail.putParcelable("product", product);
                        Affinity.purge(this, BelanjaProductDetailActivity.class, bundleDetail);

                    } else if ((params[1].equalsIgnoreCase("search") || params[1].equalsIgnoreCase("cari"))
                            && !Var.getIgnoreBound(params, 2, "").isEmpty()) {

                        currSearch = Var.getIgnoreBound(params, 2, "");

                    } else if (Var.toInt(params[1], 0) > 0) {

                        Bundle b = new Bundle();
                        b.putString("source:id", params[1]);
                        b.putString("page:title", getIntent().getExtras().getString("title", "Daftar produk promo"));
                        b.putString("view:type", SellingTagViewType.TagProduct.getView_type_name());

                        // A positive second segment adds a supplier id and switches the view type
                        // to supplier.
                        if (!Var.getIgnoreBound(params, 2, "null").equalsIgnoreCase("null") && Var.toInt(params[2], 0) > 0) {
                            b.putString("supp:id", params[2]);
                            b.putString("view:type", SellingTagViewType.TagSupplier.getView_type_name());
                        }

                        Affinity.launch(this, BelanjaProductListActivity.class, b);

                    }

                }

            }

        }

        // Handles a link opened through intent data. Missing path segments make the get calls
        // throw, and the catch below drops that exception, so such a link just shows the home
        // screen.
        try {

            if (getIntent().getData() != null) {

                List<String> params = getIntent().getData().getPathSegments();
                Bundle b = new Bundle();

                // For "barang" links, segment 2 is either the literal "detail_barang" or a
                // supplier slug.
                if (params.get(1) != null && params.get(1).equalsIgnoreCase("barang")) {

                    if (params.get(2).equalsIgnoreCase("detail_barang")) {
                        // The product id is the part after the first underscore, so "brg_456"
                        // gives "456". With no underscore the fallback is "".
                        String[] product_id = params.get(3).split("_");
                        SupplierProductEntity product = new SupplierProductEntity(Var.getIgnoreBound(product_id, 1, ""));

                        b.putParcelable("product", product);
                        Affinity.purge(this, BelanjaProductDetailActivity.class, b);

                    }
                    else {
                        // Digits and letters in one slug are split apart. For "123-toko-buku",
                        // removing non-digits gives supp:id "123", and removing digits then
                        // turning hyphens into spaces gives the title " toko buku".
                        b.putString("supp:id", params.get(2).replaceAll("\\D", ""));
                        b.putString("view:type", SellingTagViewType.TagSupplier.getView_type_name());
                        b.putString("source:id", params.get(3).replaceAll("\\D", "").replaceAll("-", " "));
                        b.putString("page:title", params.get(2).replaceAll("\\d", "").replaceAll("-", " "));
                    }

                }
                else if (params.get(1) != null && params.get(1).equalsIgnoreCase("tipe")) {

                    b.putString("source:id", params.get(2).replaceAll("\\D", "").replaceAll("-", " "));
                    b.putString("view:type", SellingTagViewType.TagProduct.getView_type_name());
                    b.putString("page:title", params.get(2).replaceAll("\\d", "").replaceAll("-", " "));
                }

                // The list screen opens only when a source id was found. The detail_barang branch
                // never sets one, so it never launches a list as well.
                if (!b.getString("source:id", "").isEmpty())
                    Affinity.launch(this, BelanjaProductListActivity.class, b);

            }

        } catch (Exception e) {
        }

        RecyclerView tag_view = (RecyclerView) findViewById(R.id.tag_view);
        tag_view.setLayoutManager(new LinearLayoutManager(this));
        tag_view.setNestedScrollingEnabled(false);

        // The invoker only supplies this activity to the adapter; adapter results are ignored
        // here.
        tagAdapter = new BelanjaTagAdapter(new AdapterInvoker<Object>() {

            @Override
            public Activity getInvokerActivity() {
                return BelanjaActivity.this;
            }

            @Override
            public void adapterResult(BaseAdapter baseAdapter, Object o, int n) {
            }
        }, tag);

        tag_view.setAdapter(tagAdapter);

        tag_swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.tag_swipe_refresh);
        // Pull-to-refresh stays off until the first tag request answers. afterProcess in getTag
        // turns it back on.
        tag_swipe_refresh.setEnabled(false);
        tag_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The gesture is stopped and disabled before reloading, so a second pull cannot
                // start another load while this one is running.
                tag_swipe_refresh.setRefreshing(false);
                tag_swipe_refresh.setEnabled(false);
                getTag();
            }
        });

        getTag();

        search_result = (ScrollView) findViewById(R.id.search_result);

        hideKeyboard();

        BelanjaSearchHelper.loadPopularSearch(this, true);

        // The search field lives in a fragment tagged "search_field". searchProduct and the
        // showcase lookups find it by that tag, so they rely on this commit having happened.
        FragmentSearchLayout searchLayout = new FragmentSearchLayout(new FragmentSearchLayout.BelanjaSearchFieldListener() {

            @Override
            public void onSearchFieldFocus(boolean hasFocus, String key) {
                if (hasFocus) {
                    // A new or changed key starts a search. The same key only reveals the results
                    // already in the pane.
                    if (currSearch.isEmpty() || !currSearch.equals(key))
                        searchProduct(key);
                    else
                        showSearchResult();
                }
            }

            @Override
            public void onSearchFieldSearch(String key) {
                currSearch = key;
                searchProduct(key);
            }

            // Submitting the text skips the inline results and opens the full product list, with
            // the key as both title and search term.
            @Override
            public void searchAction(String key) {
                currSearch = key;
                openListProduct(key, key, "", "");
            }

        });

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.layout_search, searchLayout, "search_field");
        ft.commit();

        // The showcase is started 500 ms after creation, once the search fragment commit has had
        // time to run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ShowcaseHelper.belanjaShowcase(BelanjaActivity.this);
            }
        }, 500);

    }

    @Override
    public void onBackPressed() {
        // While search results are visible, back returns to the tag list instead of closing the
        // screen.
        if (search_result.isShown())
            showTagLayout();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Each resume, including a return from a launched screen, switches back to the tag list
        // after 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showTagLayout();
            }
        }, 500);
        super.onResume();
    }

    /**
     * Opens the product list in search mode with the supplier view type. Category and categoryFull
     * are empty when the search did not come from a category choice.
     */
    private void openListProduct(String key, String search, String category, String categoryFull) {
        Bundle b = new Bundle();
        b.putString("page:title", key);
        b.putBoolean("is:search", true);
        b.putString("search", search);
        b.putString("category", category);
        b.putString("categoryFull", categoryFull);
        b.putString("view:type", SellingTagViewType.TagSupplier.getView_type_name());
        Affinity.launch(BelanjaActivity.this, BelanjaProductListActivity.class, b);
    }

    private void showSearchResult() {
        // The isShown guard means the fade runs only when the pane actually changes from hidden to
        // shown.
        if (!search_result.isShown()) {
            tag_swipe_refresh.setVisibility(View.GONE);
            search_result.setVisibility(View.VISIBLE);
            search_result.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
    }

    private void showTagLayout() {
        // Mirror of showSearchResult: nothing happens when the tag list is already showing.
        if (search_result.isShown()) {
            search_result.setVisibility(View.GONE);
            tag_swipe_refresh.setVisibility(View.VISIBLE);
            tag_swipe_refresh.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
    }

    /**
     * Reloads every section from scratch. The adapter is emptied first, and tag_size and tag_iter
     * are reset when the answer arrives.
     */
    private void getTag() {

        tagAdapter.clear();

        APIMessageWrapper messageContent = new APIMessageWrapper();
        messageContent.setItem("tag", tag);

        int method = 2;
        String api_url = "booksale/tag";

        MessageComposer mC = new MessageComposer(method, api_url);
        mC.setRequest_method("GET");
        mC.setData_type(2);
        mC.setIs_credential(true);
        mC.setIs_encrypted(false);
        mC.setIs_show_progress(false);

        mC.setMessageProcess(new MessageProcess() {
            @Override
            public void backgroundProcess(long length, long progress, boolean getLength) {

            }

            @Override
            public void preProcess() {
                // The adapter shows its loading state until updateList is called after all
                // sections have loaded.
                tagAdapter.setLoadingState(true);
            }

            @Override
            public void afterProcess(BaseMessage message) {
                // Swipe is enabled once the tag list has failed or is empty, otherwise once the
                // adapters are built. onRefresh disables it again, so only one refresh runs at a time.
                APIMessageWrapper result = new APIMessageWrapper(message);
                tag_swipe_refresh.setEnabled(!result.isOK() || result.getData().isEmpty());

                if (result.isOK()) {

                    final TreeMap<Integer, SellingTagEntity> tmp_data = new TreeMap<>();
                    final ArrayList<SellingTagEntity> entities = new ArrayList<>();

                    ArrayList<HashMap<String, Object>> datas = result.getData();
                    tag_size = datas.size();
                    tag_iter = 0;

                    for (final HashMap<String, Object> map : datas) {

                        // This local tag hides the field of the same name within the loop. Each
                        // entity is captured by its own callback.
                        final SellingTagEntity tag = new SellingTagEntity(Var.toString(map.get("id"), ""), Var.toString(map.get("view_type"), ""));
                        tag.setNama(Var.toString(map.get("nama"), ""));
                        tag.setKeterangan(Var.toString(map.get("keterangan"), ""));
                        tag.setSelling_tag(R.string.shopping_tag_product);

                        // Responses may come back in any order. Keying tmp_data by the request
                        // index restores the server order: if three answers arrive as 2, 0, 1,
                        // tag_size goes 3, 2, 1, 0, and the values come out ordered 0, 1, 2.
                        getDataPerType(tag, tag_iter++, new BBCallback<ArrayList>() {
                            @Override
                            public void do_callback(int iter, ArrayList data) {

                                // A tag whose request failed, returned nothing, or had an unknown
                                // view type still counts down, but it is left out of the sections
                                // shown.
                                if (data != null) {
                                    tag.setData(data);
                                    tmp_data.put(iter, tag);
                                }

                                // Build the adapters once every tag request has answered
                                if (--tag_size == 0) {

                                    entities.addAll(tmp_data.values());

                                    // Adapters are built on the thread pool from the ordered
                                    // entities. The result list holds the adapters at index 0 and
                                    // their layout managers at index 1, and both must be set
                                    // before updateList.
                                    new BelanjaTagAdapter.createAdapters(tagAdapter, adaptersBuilt = new BBCallback<ArrayList>() {
                                        @Override
                                        public void do_callback(int iter, ArrayList data) {
                                            tagAdapter.setAdapters((BaseAdapter[]) data.get(0));
                                            tagAdapter.setLayoutManagers((RecyclerView.LayoutManager[]) data.get(1));

                                            tagAdapter.updateList((List) entities);
                                            tag_swipe_refresh.setEnabled(true);
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entities);
                                }

                            }
                        });

                    }

                }

            }
        });

        MessageSender mS = new MessageSender(this, mC);
        mS.setRequestMessage(messageContent);
        mS.execute();

    }

    /**
     * Fetches one section's items and always answers through the callback with the same iter:
     * processed data on success, or null otherwise. getTag relies on exactly one answer per tag to
     * reach zero.
     */
    public void getDataPerType(final SellingTagEntity tag, final int iter, final BBCallback<ArrayList> callback) {

        final SellingTagViewType tagViewType = SellingTagViewType.getTagViewType(tag.getView_type());

        // Nothing is sent for an unknown view type, and the callback reports null for this tag.
        if (tagViewType == null) {
            // This answer is given right away, before any network call, so the countdown in getTag
            // still includes this tag.
            if (callback != null) callback.do_callback(iter, null);
            return;
        }

        // The endpoint and the request body both come from the tag's view type, so each kind of
        // section can query a different API.
        String api_url = tagViewType.getApi_path();

        MessageComposer mC = new MessageComposer(2, api_url);
        mC.setRequest_method("GET");
        mC.setData_type(2);
        mC.setIs_credential(true);
        mC.setIs_encrypted(false);
        mC.setIs_show_progress(false);

        mC.setMessageProcess(new MessageProcess() {
            @Override
            public void backgroundProcess(long length, long progress, boolean getLength) {

            }

            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage message) {

                APIMessageWrapper result = new APIMessageWrapper(message);

                if (callback != null) {

                    if (result.isOK()) {

                        // A successful reply with a total of zero counts as empty, so the section
                        // is dropped just as on failure.
                        if (result.getTotal() > 0)
                            callback.do_callback(iter, tagViewType.processData(result.getData(), tag.getProduct_tag()));
                        else
                            callback.do_callback(iter, null);

                    } else
                        callback.do_callback(iter, null);

                }

            }
        });

        MessageSender mS = new MessageSender(this, mC);
        mS.setRequestMessage(tagViewType.getApi_message(tag.getProduct_tag()));
        mS.execute();

    }

    /**
     * Each search replaces the result fragment in the search_result container, passing the key as
     * its "params" argument. The listener below ties the fragment's events back to the search
     * field and the pane.
     */
    private void searchProduct(String key) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        DialogBelanjaSearch searchFragment = new DialogBelanjaSearch(new DialogBelanjaSearch.BelanjaSearchResultListener() {
            @Override
            public void onBackPressed() {
                showTagLayout();
            }

            // The spinner on the search field is shown while the fragment searches, and hidden
            // again when its result arrives.
            @Override
            public void beforeSearch() {
                ((FragmentSearchLayout) getSupportFragmentManager().findFragmentByTag("search_field")).loadingVisibility(View.VISIBLE);
            }

            @Override
            public void onSearchResult(BaseMessage baseMessage) {
                ((FragmentSearchLayout) getSupportFragmentManager().findFragmentByTag("search_field")).loadingVisibility(View.GONE);
                showSearchResult();
            }

            @Override
            public void updateSearch(String key) {
                ((FragmentSearchLayout) getSupportFragmentManager().findFragmentByTag("search_field")).updateSearch(key);
            }

            @Override
            public void searchAction(String key, String category, String categoryFull) {
                // Picking a suggestion with no category only copies its text into the search
                // field. Picking one with a category opens the filtered product list.
                if (category.isEmpty() && categoryFull.isEmpty()) {
                    ((FragmentSearchLayout) getSupportFragmentManager().findFragmentByTag("search_field")).updateSearch(key);
                } else {
                    openListProduct(key, key, category, categoryFull);
                }
            }
        });

        Bundle b = new Bundle();
        b.putString("params", key);

        searchFragment.setArguments(b);
        ft.replace(R.id.search_result, searchFragment, "search");
        ft.commit();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result code 212 is the one handled as a scan; its text is read from SCAN_RESULT. Any
        // other result goes to the else branch.
        if (resultCode == 212) {

            if (data == null || data.getStringExtra("SCAN_RESULT") == null) {
                Affinity.toast(this, getString(R.string.paybyqr_ssn_qr_undetected));
                return;
            }

            String value_qr = data.getStringExtra("SCAN_RESULT");

            if (value_qr.isEmpty())
                Affinity.info(this, false, getString(R.string.paybyqr_ssn_qr_invalid));
            else {

                // The last numeric segment of the scanned text is taken as the product id
                String qr_parsed[] = value_qr.split("[-_\\s.,:/]");
                ArrayList<String> qr_string = new ArrayList<>();

                for (String s : qr_parsed) {
                    if (s.matches("^\\d+$"))
                        qr_string.add(s);
                }

                if (qr_string.size() > 0) {

                    SupplierProductEntity product = new SupplierProductEntity(qr_string.get(qr_string.size() - 1));

                    Bundle b = new Bundle();
                    b.putParcelable("product", product);
                    Affinity.launch(this, BelanjaProductDetailActivity.class, b);

                } else {

                    Affinity.toast(this, getString(R.string.paybyqr_ssn_qr_invalid));

                }

            }
        }
        else {

            // Other results return to the tag list after 500 ms, as onResume does, and are then
            // passed to the base class.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTagLayout();
                }
            }, 500);

            super.onActivityResult(requestCode, resultCode, data);

        }

    }

    @Override
    public void onShowcaseDismiss(String id, MaterialShowcaseView shape, int state) {
        // Closing the showcase hands over to the promo display of the base activity.
        super.showPromo();
    }

    @Override
    public Activity getShowcaseInvoker() {
        return BelanjaActivity.this;
    }

    @Override
    public View getViewForShowCase(String id, int rootView) {

        if (rootView == R.string.show_case_shopping_search)
            return ((FragmentSearchLayout) getSupportFragmentManager().findFragmentByTag("search_field")).getSearchField();

        if (rootView == R.string.show_case_shopping_scan)
            return ((FragmentSearchLayout) getSupportFragmentManager().findFragmentByTag("search_field")).getScanButton();

        return null;
    }
}
