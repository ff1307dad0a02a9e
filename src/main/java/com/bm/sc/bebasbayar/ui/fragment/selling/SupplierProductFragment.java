/*
 * Lists one supplier's products in pages from the "booksale/product" GET endpoint, filtered by a
 * keyword and a sort order, and hands a tapped product to the host through FragmentCallback.
 * onCreateView takes the selling tag, product tag and supplier from saved state first, then from
 * the arguments, then from defaults. getBundle and onSaveInstanceState write those values under
 * the same keys. refreshProduct sends one page request; its callback replaces the adapter rows for
 * page 0 and appends rows for later pages. The first successful load after onDestroyView also
 * scrolls back to the position kept there.
 */
package com.bm.sc.bebasbayar.ui.fragment.selling;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.adapter.grid.SupplierProductAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;

public class SupplierProductFragment extends Fragment
        implements AdapterInvoker<SupplierProductEntity>,
        View.OnClickListener,
        OptionListFragment.OnOptionChoosenListener {

    /**
     * Keys shared by getBundle, onSaveInstanceState and onCreateView, so arguments and saved state
     * are read the same way.
     */
    private static final String SELLING_TAG = "p:selling_tag";
    private static final String PRODUCT_TAG = "p:product_tag";
    private static final String SUPPLIER_ID = "p:supplier:id";

    /**
     * Keys for the keyword and sort inputs, written by onSaveInstanceState.
     */
    private static final String FILTER_KEYWORD = "p:filter:keyword";
    private static final String FILTER_ORDER = "p:filter:order";

    private FragmentCallback fragmentCallback;

    private int selling_tag;
    private SupplierEntity supplier;
    /**
     * Zero-based page of the last successful load; it stays unchanged when a request fails.
     */
    private int current_page = 0;
    /**
     * Page size: a request asks for LIMIT rows at offset page * LIMIT, so page 2 starts at row 40.
     */
    private static final int LIMIT = 20;
    private int scrollY = 0;
    /**
     * Filled from scrollY in onDestroyView and reset to 0 by the next successful load, so the
     * position is restored only once.
     */
    private int stateScrollY = 0;
    private ArrayList<SupplierProductEntity> stateProducts;
    private String product_tag = "";
    /**
     * Set to true when any load fails and cleared when a page-0 load starts.
     */
    private boolean freeze_fsup_recycler_next = false;
    @Override
    public void adapterResult(BaseAdapter adapter, final SupplierProductEntity entity, int position) {
        // Writes the current tags, supplier and filters into the arguments bundle before reporting
        // the tap. A later onCreateView without saved state then reads the same values from the
        // arguments.
        onSaveInstanceState(getArguments());

        if ( fragmentCallback != null ) {
            fragmentCallback.sendProductToActivity(selling_tag, product_tag, supplier, entity);
        }
    }

    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }

    //region [Properties.Field]
    private SupplierProductAdapter supplierProductAdapter;
    private EditText input_keyword;

    private ArrayList<ProdukListEntity> produkListEntities;
    private EditText input_order;
    private RecyclerView fsup_recycler_container;
    private View fsup_recycler_next;
    private static final int ORDER_REQUEST_CODE = 20010;


    //endregion

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,  ViewGroup container, @Nullable Bundle savedInstanceState) {
        produkListEntities  = new ArrayList<ProdukListEntity>();
        produkListEntities.add( new ProdukListEntity( getString(R.string.shopping_search_order_product_code), getString(R.string.shopping_search_order_product)) );
        produkListEntities.add( new ProdukListEntity( getString(R.string.shopping_search_order_price_code), getString(R.string.shopping_search_order_price)) );

        if ( savedInstanceState != null ) {
            // Saved state wins over arguments; a missing selling tag falls back to
            // R.string.shopping_tag_product, and a missing product tag keeps the current value.
            selling_tag = savedInstanceState.getInt(SELLING_TAG, R.string.shopping_tag_product);
            product_tag = savedInstanceState.getString(PRODUCT_TAG, product_tag);
            supplier    = (SupplierEntity) savedInstanceState.getSerializable(SUPPLIER_ID);
        } else {
            Bundle extras = getArguments();
            if ( extras != null ) {
                selling_tag         = extras.getInt(SELLING_TAG, R.string.shopping_tag_product);
                product_tag         = extras.getString(PRODUCT_TAG, product_tag);
                supplier            = (SupplierEntity) extras.getSerializable(SUPPLIER_ID);

                // Recorded only the first time; a missing "isNew" reads as false, which gives "0".
                if (stateNew==null) {
                    boolean isNew = extras.getBoolean("isNew");
                    stateNew = isNew  ? "1" : "0";
                }
            } else {
                selling_tag     = R.string.shopping_tag_product;
                product_tag     = "";
                // With neither saved state nor arguments, the supplier is the empty one from
                // SupplierEntity.
                supplier        = SupplierEntity.getEmptySuppier();
            }
        }



        /* START CREATE VIEW */
        View layout =  inflater.inflate(R.layout.fragment_supplier_product, container, false);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if ( supplierProductAdapter != null ) {
            // The fragment outlives its view, so the rows and position are kept in fields for the
            // next view.
            stateProducts   = (ArrayList<SupplierProductEntity>) supplierProductAdapter.getCollection();
        }
        stateScrollY    = scrollY;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(SELLING_TAG, selling_tag);
        outState.putString(PRODUCT_TAG, product_tag);
        outState.putSerializable(SUPPLIER_ID, supplier);
        if ( input_keyword != null ) {
            outState.putString(FILTER_KEYWORD, input_keyword.getText().toString());
        }
        if ( input_order != null ) {
            // Stores the sort code kept on the order field, not its visible text.
            outState.putString(FILTER_ORDER, WidgetHelper.getProductIdTag(input_order));
        }
    }

    @Override
    public void onClick(View v) {

    }

    String stateNew = null;

    @Override
    public void onOptionChoosen(OptionListFragment fragment, int requestCode, ProdukListEntity data) {
        // Only the order picker's request code is handled; the field keeps the code as its tag and
        // shows the name.
        if (requestCode==ORDER_REQUEST_CODE) {
            WidgetHelper.setProductIdTag(input_order, data.getCode(), data.getName());
        }
    }

    public interface FragmentCallback {
        void sendProductToActivity(@StringRes int selling_tag, String product_tag, SupplierEntity supplier, SupplierProductEntity product);
    }

    public void setFragmentCallback(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    /**
     * Builds the arguments that onCreateView reads when there is no saved state.
     */
    public static Bundle getBundle(@StringRes int selling_tag, String product_tag, SupplierEntity supplier) {
        Bundle extras = new Bundle();
        extras.putInt(SELLING_TAG, selling_tag);
        extras.putString(PRODUCT_TAG, product_tag);
        extras.putSerializable(SUPPLIER_ID, supplier);

        return extras;
    }


    //region [Task]
    private void refreshProduct(final int page) {
        String search_p = "";
        // Builds the "q" filter, for example supplier id 7 and keyword pen give
        // "groupId-eq-7,getProductName-eq-pen". Without a supplier id the string begins with the
        // comma.
        if ( !supplier.getSupplierId().isEmpty() ) {
            search_p += "groupId-eq-" + supplier.getSupplierId();
        }
        if ( input_keyword.getText().length() > 0 ) {
            search_p += ",getProductName-eq-" + input_keyword.getText();
        }

        APIMessageWrapper dataMessage = new APIMessageWrapper();
        dataMessage.setItem("tipe", product_tag);
        dataMessage.setItem("limit", LIMIT);
        dataMessage.setItem("offset", page * LIMIT);
        dataMessage.setItem("q", search_p);
        dataMessage.setItem("sort", WidgetHelper.getProductIdTag(input_order));

        MessageComposer messageComposer = new MessageComposer(2, "booksale/product");
        messageComposer.setRequest_method("GET");
        messageComposer.setData_type(2);
        messageComposer.setIs_credential(true);
        messageComposer.setIs_encrypted(false);
        // Only later pages show the progress dialog; page 0 shows the adapter's loading state
        // instead.
        messageComposer.setIs_show_progress(page > 0);
        messageComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                if (page == 0) {
                    freeze_fsup_recycler_next   = false;
                    supplierProductAdapter.setLoadingState(true);
                }

                // Hides the soft keyboard from whichever view has focus before the request runs.
                View v = getActivity().getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

            @Override
            public void afterProcess(BaseMessage dataMessage) {
                APIMessageWrapper output = new APIMessageWrapper(dataMessage);
                if (output.isOK()) {
                    current_page = page;
                    ArrayList<HashMap<String, Object>> dataMaps = output.getData();
                    ArrayList<SupplierProductEntity> products = new ArrayList<>();
                    for (HashMap<String, Object> dataMap : dataMaps) {
                        // Var conversions turn missing fields into "" or 0. productSkipQty
                        // defaults to 1, so a missing value counts as true.
                        SupplierProductEntity product = new SupplierProductEntity(Var.toString(dataMap.get("productId"), ""));
                        product.setMemberId(Var.toString(dataMap.get("memberId"), ""));
                        product.setProductName(Var.toString(dataMap.get("productName"), ""));
                        product.setProductImage(Var.toString(dataMap.get("productImage"), ""));
                        product.setStoreName(Var.toString(dataMap.get("storeName"), ""));
                        product.setProductQty(Var.toInt(dataMap.get("productQty"), 0));
                        product.setProductSkipQty(Var.toInt(dataMap.get("productSkipQty"), 1) == 1);

                        // Prices come in a nested "productPrice" map; each missing price becomes
                        // 0.0.
                        HashMap<String, Object> priceMap = Var.toHashMap(dataMap.get("productPrice"));
                        product.setAddedFeePrice(Var.toDouble(priceMap.get("addedFeePrice"), 0.0));
                        product.setOriginalPrice(Var.toDouble(priceMap.get("originalPrice"), 0.0));
                        product.setDiscountedPrice(Var.toDouble(priceMap.get("discountedPrice"), 0.0));

                        products.add(product);
                    }

                    // Later pages go through appendUniqueList, and page 0 replaces the whole list.
                    if (page > 0) {
                        supplierProductAdapter.appendUniqueList(products);
                    } else {
                        supplierProductAdapter.updateList(products);
                    }

                    // RECYCLER VIEW SCROLL TO PREVIOUS POSITION, once: the position kept by
                    // onDestroyView is used up by the first load after it
                    final int position = stateScrollY;
                    stateScrollY = 0;
                    if (position > 0) {
                        // The scroll runs 200 ms later on a Handler rather than inside this
                        // callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fsup_recycler_container.scrollToPosition(position);
                            }
                        }, 200);
                    }
                } else if (page == 0) {
                    supplierProductAdapter.updateList(new ArrayList<SupplierProductEntity>());
                }

                // Any failure hides the next-page view and sets the freeze flag.
                if ( !output.isOK() ) {
                    freeze_fsup_recycler_next = true;
                    fsup_recycler_next.setVisibility(View.GONE);
                }
            }

            @Override
            public void backgroundProcess(long written, long total, boolean done) {

            }
        });

        // Runs the request; preProcess and afterProcess above are called through the composer's
        // MessageProcess.
        MessageSender sender = new MessageSender(getActivity(), messageComposer);
        sender.setRequestMessage(dataMessage);
        sender.execute();
    }

    //endregion
}
