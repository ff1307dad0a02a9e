/*
 * Builds the home dashboard: a balance panel with a three-tile feature grid, a phone field that
 * opens the top-up screen, a staggered menu grid loaded from MenuConfig, and a shopping strip
 * filled from the network. onViewCreated wires the views and then starts two asynchronous chains.
 * The first is setPointBadge, which may fetch the reward point through getPoin and then call
 * itself again. The second is getShoppingTag, whose first usable tag id is handed to
 * getProductShopping. Button taps go through onClick by view id, while menu grid taps arrive in
 * adapterResult, which can open the sub-menu sheet built by asyncShowSubMenuGrid.
 */
package com.bm.sc.bebasbayar.ui.fragment.home;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.MenuListEntity;
import com.bm.sc.bebasbayar.adapter.entity.SCF_OptionEntity;
import com.bm.sc.bebasbayar.adapter.entity.SCFeature;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.adapter.grid.HomeGridAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.MenuConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.account.RewardPointActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.InvoiceActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.SpeedcashActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.TransferActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.WithdrawActivity;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaActivity;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaProductDetailActivity;
import com.bm.sc.bebasbayar.ui.activity.info.ReportingActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.PulsaActivity;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.common.SmoothScrollStaggeredLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Serves as the invoker that HomeGridAdapter reports taps to (adapterResult, getInvokerActivity),
 * as the click listener for its own buttons, and as the item-click listener of the shopping
 * adapter.
 */
public class DashboardFragment extends Fragment implements AdapterInvoker<MenuListEntity>, View.OnClickListener, FlexibleAdapter.OnItemClickListener {
    private SerialEditText home_field_nohp;
    private HomeGridAdapter homeGridAdapter;
    private TextView sc_balance;
    private AppSession appSession;
    /**
     * adapterResult reads this flag before opening the sub-menu sheet, and the sheet's dismiss
     * listener sets it back to false.
     */
    private boolean subMenuShown = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field instance is the one used by onResume, setPointBadge and getPoin, so it must
        // exist before the view is built.
        appSession = new AppSession(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        // This local instance shadows the field for the rest of onViewCreated; only the balance
        // and phone reads below use it.
        AppSession appSession = new AppSession(getActivity());
        View panel_home_speedcash = view.findViewById(R.id.panel_home_speedcash);
        RecyclerView sc_rv = (RecyclerView) panel_home_speedcash.findViewById(R.id.sc_rv);
        // The click listener acts only on position 0. The other two tiles carry their target
        // activity in the SCFeature entity and return false here without any action.
        FlexibleAdapter<SCFeature> adapter_scf = new FlexibleAdapter<>(new ArrayList<SCFeature>(), new FlexibleAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(View view, final int position) {
                // Position 0 is the first addItem below (TRANSFER), so reordering those calls
                // changes which tile opens this sheet.
                if(position == 0){ // RETRIEVE SC TRANSFER OPTIONS
                    View componentView = View.inflate(getActivity(), R.layout.component_scfeature_options_header, null);
                    ((TextView) componentView.findViewById(R.id.title)).setText("Transfer");

                    ArrayList<SCF_OptionEntity> op = new ArrayList<>();
                    // Each option pairs an icon, a label and a target activity with a string code
                    // that is passed through unchanged to the entity.
                    op.add(new SCF_OptionEntity(R.drawable.bb_cash_transfer, getString(R.string.app_scti), TransferActivity.class, "3011"));
                    op.add(new SCF_OptionEntity(R.drawable.bb_cash_withdraw, getString(R.string.app_withdrawal), WithdrawActivity.class, "3005"));

                    RecyclerView options = (RecyclerView) componentView.findViewById(R.id.recycler_view);
                    // Two columns, one for each option built above.
                    options.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                    options.setAdapter(new FlexibleAdapter<>(op));

                    final DialogPlus dialogPlus = DialogPlus
                            .newDialog(getActivity())
                            .setGravity(Gravity.BOTTOM)
                            .setContentHolder(new ViewHolder(componentView))
                            .create();

                    // The sheet is shown 300 ms after the tap, not at once; the Handler posts to
                    // the looper of the thread that handles the click.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialogPlus.show();
                        }
                    }, 300);
                }
                return false;
            }
        });
        // Three columns hold the three feature tiles added below in one row.
        sc_rv.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter_scf.addItem(new SCFeature("TRANSFER", R.drawable.sc_transfer));
        adapter_scf.addItem(new SCFeature("SCAN QR", R.drawable.sc_scan, InvoiceActivity.class));
        adapter_scf.addItem(new SCFeature("MUTASI SALDO", R.drawable.sc_mutasi, ReportingActivity.class));
        sc_rv.setAdapter(adapter_scf);
        sc_balance = (TextView) panel_home_speedcash.findViewById(R.id.sc_balance);
        // Locales.money formats the balance stored under prop:app:balance; onResume repeats this
        // so the figure is refreshed after returning from another screen.
        sc_balance.setText(Locales.money(appSession.retrieve("prop:app:balance")));
        panel_home_speedcash.findViewById(R.id.sc_detail).setOnClickListener(this);
        panel_home_speedcash.findViewById(R.id.sc_topup).setOnClickListener(this);

        RelativeLayout panel_home_carousel = (RelativeLayout) view.findViewById(R.id.panel_home_carousel);
        home_field_nohp = (SerialEditText) panel_home_carousel.findViewById(R.id.home_field_nohp);
        // Pre-fills the number only when one is stored. The code calls isEmpty on the result, so
        // retrieve is expected to return a non-null string for a missing key.
        if (!appSession.retrieve("prop:app:handphone").isEmpty())
            home_field_nohp.setText(appSession.retrieve("prop:app:handphone"));
        panel_home_carousel.findViewById(R.id.btn_inquiry).setOnClickListener(this);


        // The column count comes from the home_grid_column integer resource, the same value the
        // sub-menu grid uses.
        SmoothScrollStaggeredLayoutManager staggeredLayoutManager = new SmoothScrollStaggeredLayoutManager(getActivity(), getResources().getInteger(R.integer.home_grid_column), LinearLayoutManager.VERTICAL);
        RecyclerView grid = (RecyclerView) view.findViewById(R.id.dashboard_container);
        // With nested scrolling off, the enclosing scroll container scrolls the grid together with
        // the other panels.
        grid.setNestedScrollingEnabled(false);
        grid.setLayoutManager(staggeredLayoutManager);
        homeGridAdapter = new HomeGridAdapter(this);

        // The list must be loaded before setPointBadge runs, because setPointBadge searches the
        // adapter's collection for the reward entry.
        homeGridAdapter.updateList(MenuConfig.getListHomeGridMain()); // Notify Changed and Rebuild List
        grid.setAdapter(homeGridAdapter);

        setPointBadge(homeGridAdapter);
        // Starts the tag request whose response leads to the product request that fills the
        // shopping strip.
        getShoppingTag(view);

        // The product response callback calls updateDataSet on this field, so it is assigned here
        // even though no products exist yet.
        adapter = new FlexibleAdapter<>(new ArrayList<SupplierProductEntity>(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // sc_balance stays null until onViewCreated has run, so a resume before that only skips
        // the refresh.
        if (sc_balance != null)
            sc_balance.setText(Locales.money(appSession.retrieve("prop:app:balance")));
    }

    /**
     * Finds the reward entry by comparing each item with a placeholder built from the same title,
     * icons and RewardPointActivity. It then writes the stored point as a badge. When no point is
     * stored yet, it also requests one and runs again when the response arrives.
     */
    private void setPointBadge(final HomeGridAdapter hga) {
        MenuListEntity ph = new MenuListEntity(getString(R.string.app_reward), R.drawable.ic_bb_reward, R.drawable.bb_ubp_zakat, RewardPointActivity.class);
        int position = 0;
        MenuListEntity found = null;
        // The cast assumes getCollection hands back an ArrayList.
        ArrayList<MenuListEntity> entityArrayList = (ArrayList<MenuListEntity>) hga.getCollection();
        // The loop does not stop at a match, so if several entries are equal to the placeholder,
        // the last one is used.
        for (int i = 0; i < entityArrayList.size(); i++) {
            MenuListEntity menuListEntity = entityArrayList.get(i);
            if (menuListEntity.equals(ph)) {
                found = entityArrayList.get(i);
                position = i;
            }
        }
        // When the grid has no reward entry, nothing is fetched or changed.
        if (found != null) {
            // getPoin always stores a non-empty string ("0" on failure), so the second pass
            // through here skips the fetch and the recursion ends after one request.
            if (appSession.retrieve("prop:app:merchant:point").isEmpty()) {
                getPoin(new BBCallback() {
                    @Override
                    public void do_callback(int responseCode, Object responseData) {
                        setPointBadge(hga);
                    }
                });
            }
            // The badge is set at once, even while a fetch is pending; an empty value parses to 0.
            // The regex removes every B and whitespace character, so a formatted string such as
            // "1.5 kB" becomes "1.5k".
            found.setBadge(
                    Locales.humanReadableByteCount(
                            Var.toLong(appSession.retrieve("prop:app:merchant:point"), 0),
                            true).replaceAll("[B\\s]", "")
            );
            // Only the matched row is redrawn.
            hga.notifyItemChanged(position);


        }
    }

    /**
     * Posts the outlet id taken from the session to reward-point/get-point, unencrypted and with a
     * progress indicator, and caches the answer in the session for setPointBadge.
     */
    private void getPoin(final BBCallback callback) {
        APIMessageWrapper request = new APIMessageWrapper();
        request.setItem("id_outlet", appSession.retrieve("prop:app:merchantid"));

        MessageComposer mC = new MessageComposer(2, "reward-point/get-point");
        mC.setIs_show_progress(true);
        mC.setIs_encrypted(false);
        mC.setMessageProcess(new MessageProcess() {
            @Override
            public void backgroundProcess(long progress, long length, boolean up) {

            }

            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage response) {
                APIMessageWrapper tf = new APIMessageWrapper(response);
                // Example: an OK response whose data is "250" stores "250". A failed response, or
                // data that does not parse, stores "0".
                int point = tf.isOK() ?
                        Var.toInt(response.getItem("data"), 0) :
                        0;
                appSession.store("prop:app:merchant:point", "" + point);
                // callback is invoked with code 0 and no data, so the caller must read the point
                // from the session rather than from the arguments.
                if (callback != null)
                    callback.do_callback(0, null);
            }
        });

        MessageSender sender = new MessageSender(getActivity(), mC);
        sender.setRequestMessage(request);
        sender.execute();
    }

    @Override
    public boolean onItemClick(View view, int position) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("product", adapter.getItem(position));
        Affinity.launch(getActivity(), BelanjaProductDetailActivity.class, bundle);
        return false;
    }

    /**
     * Sends a cacheable, credentialed GET to booksale/tag for up to 8 "belanja" tags, with no
     * progress indicator; only the response callback continues the chain.
     */
    private void getShoppingTag(final View view) {
        APIMessageWrapper request = new APIMessageWrapper();
        request.setItem("tag", "belanja");
        request.setItem("limit", 8);

        MessageComposer mC = new MessageComposer(2, "booksale/tag");
        mC.setRequest_method("GET");
        mC.setData_type(2);
        mC.setIs_credential(true);
        mC.setIs_encrypted(false);
        mC.setIs_show_progress(false);
        mC.setIs_cacheable(true);
        mC.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage response) {
                APIMessageWrapper tapiMessageWrapper = new APIMessageWrapper(response);
                if (tapiMessageWrapper.isOK()) {
                    ArrayList<HashMap<String, Object>> tDatas = tapiMessageWrapper.getData();
                    // Takes the first tag with a non-empty id and returns at once. If the call
                    // fails or no tag has an id, no product request is made and the shopping strip
                    // keeps its layout state.
                    for (HashMap<String, Object> tData : tDatas) {
                        String id_tag = Var.toString(tData.get("id"), "");

                        if (id_tag.equals(""))
                            continue; //Skip
                        getProductShopping(id_tag, view);
                        return; //take one is enough
                    }
                }
            }

            @Override
            public void backgroundProcess(long progress, long length, boolean up) {

            }
        });

        MessageSender sender = new MessageSender(getActivity(), mC);
        sender.setRequestMessage(request);
        sender.execute();
    }

    /**
     * Created in onViewCreated and refilled by getProductShopping; it is also the source
     * onItemClick reads products from.
     */
    private FlexibleAdapter<SupplierProductEntity> adapter;

    /**
     * Requests up to 24 products for the given tag id through a cacheable GET to booksale/product.
     * Each product is mapped into a SupplierProductEntity, and the shopping strip is shown only
     * when at least one product arrives.
     */
    private void getProductShopping(final String id_tag, final View view) {
        APIMessageWrapper request = new APIMessageWrapper();
        request.setItem("tipe", id_tag);
        request.setItem("limit", 24);

        MessageComposer mC = new MessageComposer(2, "booksale/product");
        mC.setRequest_method("GET");
        mC.setData_type(2);
        mC.setIs_credential(true);
        mC.setIs_encrypted(false);
        mC.setIs_show_progress(false);
        mC.setIs_cacheable(true);
        mC.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage response) {
                APIMessageWrapper apiMessageWrapper = new APIMessageWrapper(response);
                ArrayList<SupplierProductEntity> arrayList = new ArrayList<>();

                if (apiMessageWrapper.isOK()) {
                    ArrayList<HashMap<String, Object>> tDatas = apiMessageWrapper.getData();

                    for (HashMap<String, Object> tData : tDatas) {
                        SupplierProductEntity spe = new SupplierProductEntity(Var.toString(tData.get("productId"), ""));
                        spe.setMemberId(Var.toString(tData.get("memberId"), ""));
                        // The regex matches a single backslash, so a name sent as Tom\'s is shown
                        // as Tom's.
                        spe.setProductName(Var.toString(tData.get("productName"), "").replaceAll("\\\\", ""));
                        spe.setProductImage(Var.toString(tData.get("productImage"), ""));
                        spe.setStoreName(Var.toString(tData.get("storeName"), ""));
                        spe.setProductQty(Var.toInt(tData.get("productQty"), 0));
                        // The flag is true only when the value equals 1; a missing field defaults
                        // to 1 and therefore reads as true.
                        spe.setProductSkipQty(Var.toInt(tData.get("productSkipQty"), 1) == 1);
                        spe.setGroupName(Var.toString(tData.get("groupName"), ""));

                        // Price fields are read from the nested productPrice map, and any missing
                        // price becomes 0.0.
                        HashMap priceSet = Var.toHashMap(tData.get("productPrice"));
                        spe.setAddedFeePrice(Var.toDouble(priceSet.get("addedFeePrice"), 0.0));
                        spe.setOriginalPrice(Var.toDouble(priceSet.get("originalPrice"), 0.0));
                        spe.setDiscountedPrice(Var.toDouble(priceSet.get("discountedPrice"), 0.0));
                        spe.setCashback(Var.toDouble(priceSet.get("cashback"), 0.0));

                        // Each product records the tag id it was fetched under.
                        spe.setSourceid(id_tag);
                        arrayList.add(spe);
                    }

                    // The views are touched only when the fragment is still attached (getActivity
                    // non-null) and there is at least one product. Otherwise the strip and its
                    // buttons keep their layout state.
                    if (arrayList.size() > 0 && getActivity() != null) {
                        view.findViewById(R.id.btn_show_all).setOnClickListener(DashboardFragment.this);
                        TextView btnShow2 = (TextView) view.findViewById(R.id.btn_show_all2);
                        btnShow2.setOnClickListener(DashboardFragment.this);


                        // Converts the padding dimension from pixels back to a density-independent
                        // number. Example: 24 px at density 2.0 gives an offset of 12.
                        int offset = (int) (getActivity().getResources().getDimension(R.dimen.bb_larger_padding) / getActivity().getResources().getDisplayMetrics().density);
                        RelativeLayout panel_rv_title = (RelativeLayout) view.findViewById(R.id.selling_tag_layout);
                        RecyclerView brc = (RecyclerView) view.findViewById(R.id.shopping_recycler);

                        // Replaces the data of the adapter from onViewCreated, so onItemClick
                        // positions refer to this new list.
                        adapter.updateDataSet(arrayList);
                        brc.setLayoutManager(new SmoothScrollStaggeredLayoutManager(getActivity(), 2));
                        brc.addItemDecoration(new FlexibleItemDecoration(getActivity()).withOffset(offset));
                        brc.setAdapter(adapter);
                        brc.setVisibility(View.VISIBLE);
                        panel_rv_title.setVisibility(View.VISIBLE);
                        btnShow2.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public void backgroundProcess(long progress, long length, boolean up) {

            }
        });

        MessageSender sender = new MessageSender(getActivity(), mC);
        sender.setRequestMessage(request);
        sender.execute();
    }

    @Override
    public void onClick(View view) {
        // Routes the phone inquiry, both show-all buttons and the two balance panel buttons by
        // view id; other ids fall through with no effect.
        switch (view.getId()) {
            case R.id.btn_inquiry:

                String value = home_field_nohp.getValue();
                // An empty number shows a required-field message that uses the field's hint as the
                // field name, and nothing is launched.
                if (value.isEmpty()) {
                    Affinity.info(getActivity(), false, getString(R.string.error_required_field, home_field_nohp.getHint()));
                    return;
                }
                Bundle bundle1 = new Bundle();
                // PulsaActivity receives the entered number under the key phone:prx.
                bundle1.putString("phone:prx", value);
                Affinity.launch(getActivity(), PulsaActivity.class, bundle1);
                break;
            case R.id.btn_show_all:
            case R.id.btn_show_all2:
                Affinity.launch(getActivity(), BelanjaActivity.class);
                break;
            case R.id.sc_detail:
                Affinity.launch(getActivity(), SpeedcashActivity.class);
                break;
            case R.id.sc_topup:
                Affinity.launch(getActivity(), DepositActivity.class);
                break;
        }
    }

    @Override
    public void adapterResult(BaseAdapter inviter, MenuListEntity mle, int position) {
        // Taps whose target is this fragment's own class are ignored.
        if (!this.getClass().equals(mle.getActivity())) {
            // Check if All Menu is selected
            if (!subMenuShown && position == (homeGridAdapter.getOrganicItemCount() - 1)) {
                // The fragment goes in both as the constructor argument, for flag resets and
                // badges, and as the execute argument, which becomes the sub-menu adapter's
                // invoker.
                new asyncShowSubMenuGrid(getActivity(), this).execute(this);
            } else {
                // Launches the entry's activity with its bundle through Affinity.purge; the 100 is
                // passed through as given.
                Affinity.purge(getActivity(), mle.getActivity(), mle.getBundle(), 100);
            }
        }
    }


    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }

    /**
     * Reloads the main grid list, for example after the user's privileges change. Before the view
     * is built the adapter is null and nothing happens.
     */
    public void updatePrivilegedContent() {
        if (homeGridAdapter != null)
            homeGridAdapter.updateList(MenuConfig.getListHomeGridMain());
    }

    /**
     * doInBackground only stores the invoker and returns null, so all building happens in
     * onPostExecute on the main thread. The activity is held through a WeakReference, while the
     * fragment is held by a plain reference.
     */
    private static class asyncShowSubMenuGrid extends AsyncTask<AdapterInvoker, Void, DialogPlus> {
        private DashboardFragment fragment;
        private WeakReference<Activity> act;
        private AdapterInvoker invoker;

        asyncShowSubMenuGrid(Activity activity, DashboardFragment fragment) {
            act = new WeakReference<>(activity);
            this.fragment = fragment;
        }

        @Override
        protected DialogPlus doInBackground(AdapterInvoker... inviter) {
            invoker = inviter[0];
            return null;
        }

        @Override
        protected void onPostExecute(DialogPlus dialogPlus) {
            final Activity acv = act.get();
            View componentView = LayoutInflater.from(acv).inflate(R.layout.component_home_menu_all, null, false);
            final DialogPlus dialog = DialogPlus.newDialog(acv)
                    .setContentHolder(new ViewHolder(componentView))
                    .setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogPlus dialog) {
                            // Resetting the flag lets the next tap on the last grid item open the
                            // sheet again.
                            fragment.subMenuShown = false;
                        }
                    })
                    .setGravity(Gravity.BOTTOM)
                    .create();

            View holder = dialog.getHolderView();

            //Add Dynamic Padding
            int padding = (int) (acv.getResources().getDimension(R.dimen.bb_larger_padding) / acv.getResources().getDisplayMetrics().density);
            // Example: 24 px at density 2.0 gives 12, so the padding is 12 on the left, top and
            // right and 120 at the bottom.
            holder.setPadding(padding, padding, padding, padding * 10);

            RecyclerView subMenu = (RecyclerView) holder.findViewById(R.id.component_recycler_view);
            // Uses the same home_grid_column count as the main grid, so both grids share one
            // column layout.
            subMenu.setLayoutManager(new StaggeredGridLayoutManager(acv.getResources().getInteger(R.integer.home_grid_column), StaggeredGridLayoutManager.VERTICAL));
            subMenu.setNestedScrollingEnabled(true);
            // The invoker is the fragment, so taps in this grid return to the fragment's
            // adapterResult.
            HomeGridAdapter subMenuAdapter = new HomeGridAdapter(invoker);
            subMenuAdapter.updateList(MenuConfig.getListHomeGridSub());
            // The reward entry may sit in the sub list, so the badge lookup, and the point fetch
            // if needed, also runs on this adapter.
            fragment.setPointBadge(subMenuAdapter);
            subMenu.setAdapter(subMenuAdapter);

            // Close Action
            holder.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }
}
