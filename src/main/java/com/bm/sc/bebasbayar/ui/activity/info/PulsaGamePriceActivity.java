/*
 * Lists prices for pulsa or game products on two levels: groups first, then the products in a
 * chosen group with their prices. populateProduct builds either level from product data stored in
 * the session, under a key picked by type. The inner PulsaGameAdapter keeps the full list as a
 * master copy, which search filters and resets. The radio group switches the type, tapping a group
 * row opens it, and back returns to the group level before leaving the screen. A print button
 * sends a service request for the price list along with a PDF file name.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.ProdukListAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.UBPHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.message.ServiceMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class PulsaGamePriceActivity extends BaseActivity implements AdapterInvoker<ProdukListEntity>, RadioGroup.OnCheckedChangeListener {


    /**
     * These type values are also the code of each group-level row, which is how adapterResult
     * recognises a tap on a group.
     */
    private static final String TYPE_PULSA = "pulsa";
    private static final String TYPE_GAME = "game";
    private RadioGroup appg_group_btn;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_price_pulsa_game;
    }

    @Override
    protected boolean isSearchVisible() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appg_group_btn = findViewById(R.id.appg_group_btn);
        appg_group_btn.setOnCheckedChangeListener(this);
        // The activity handles the print click itself; other clicks go on to BaseActivity's
        // onClick.
        findViewById(R.id.btn_print).setOnClickListener(this);

        RecyclerView appg_list = findViewById(R.id.appg_list);
        appg_list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        produkListAdapter = new PulsaGameAdapter(this);
        produkListAdapter.setViewAnimator(ViewAnimator.createAnimator(appg_list));
        appg_list.setAdapter(produkListAdapter);
        populateProduct(TYPE_PULSA, null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_print) {
            // The request carries the merchant id as userid and a fixed appid, and the service
            // method names the price list wanted.
            HashMap req = new HashMap();
            req.put("userid", appSession.retrieve("prop:app:merchantid"));
            req.put("appid", "SPEEDCASH");
            ServiceMessage m = new ServiceMessage("rpc_invoice", (int) System.currentTimeMillis());
            m.setRequestMethod("put");
            m.setMethod("info_harga_pulsa_game");
            m.setData(req);
            Affinity.send_service(this, m, getString(R.string.app_name) + "-InfoHargaPulsaGame.pdf");
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.appg_game) {
            populateProduct(TYPE_GAME, null);
        } else if (checkedId == R.id.appg_pulsa) {
            populateProduct(TYPE_PULSA, null);
        }
    }

    @Override
    public void onBackPressed() {
        // On the product level, back rebuilds the group level of whichever type is checked instead
        // of leaving the screen.
        if (!produkListAdapter.isParentGroup()) {
            populateProduct(appg_group_btn.getCheckedRadioButtonId() == R.id.appg_game ? TYPE_GAME : TYPE_PULSA, null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void adapterResult(BaseAdapter adapter, ProdukListEntity item, int index) {
        // Group rows are built with the type as their code and the group name as their name, so
        // this check matches them and opens that group. Product rows carry their own product code.
        if (item.getCode().equals(TYPE_GAME) || item.getCode().equals(TYPE_PULSA)) {
            populateProduct(item.getCode(), item.getName());
        }
    }

    /**
     * Created in onCreate. Its isParentGroup flag tells which level is on screen.
     */
    private PulsaGameAdapter produkListAdapter;

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query shows the full master list again. Each search filters the full master
        // list, so removing characters widens the results again.
        if (!newText.isEmpty()) {
            // Filters the master copy, not the list currently shown, so deleting characters widens
            // the results again. The term is matched case-insensitively against code, name or
            // subname.
            ArrayList<ProdukListEntity> aprodukListEntity = produkListAdapter.master_collection;
            ArrayList<ProdukListEntity> filteredaprodukListEntity = new ArrayList<>();
            String term = newText.toLowerCase(Locale.getDefault());
            for (ProdukListEntity produkListEntity : aprodukListEntity) {
                if (produkListEntity.getCode().toLowerCase(Locale.getDefault()).contains(term) || produkListEntity.getName().toLowerCase(Locale.getDefault()).contains(term) || (produkListEntity.getSubname() != null && produkListEntity.getSubname().toLowerCase(Locale.getDefault()).contains(term))) {
                    filteredaprodukListEntity.add(produkListEntity);
                }
            }
            produkListAdapter.updateList(filteredaprodukListEntity);
        } else {
            produkListAdapter.resetList();
        }
        return false;
    }

    @Override
    public boolean onClose() {
        produkListAdapter.resetList();
        return false;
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
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    protected String getClassSimpleName() {
        return "pulsagameprice";
    }

    private void populateProduct(String type, String parent) {
        // The search text is cleared every time a level is rebuilt.
        setSearchText("");
        // The parsed shape is group name, then product code, then a map of fields; the data comes
        // from the session key that selectType picks.
        HashMap<String, HashMap<String, HashMap<String, String>>> items =
                MessageParser.PulsaGame.parseProduk(dataSession.retrieve(selectType(type)));
        HashMap<String, Integer> listIcon = UBPHelper.getProductIconList();
        ArrayList<ProdukListEntity> prodList = new ArrayList<>();
        // Group level has one row per group key, coded with the type. Pulsa groups look up an icon
        // by group name and fall back to the generic pulsa icon, while games always use the game
        // icon.
        if (parent == null) {
            for (String item : items.keySet()) {
                ProdukListEntity produkListEntity = new ProdukListEntity(type, item);
                if (type.equals(TYPE_GAME)) {
                    produkListEntity.setDrawable_res(R.drawable.ic_bb_ubp_game_24dp);
                } else {
                    produkListEntity.setDrawable_res(Var.toInt(listIcon.get(item), R.drawable.ic_bb_ubp_pulsa_24dp));
                }
                prodList.add(produkListEntity);
            }
        } else {
            // Product level has one row per product code under the parent. Each row is named by
            // "namaproduk" ("-" if absent), keeps the code as its subname, and takes "hargajual"
            // as its price (0 if absent). Pulsa rows reuse the parent group's icon.
            HashMap itemParent = Var.toHashMap(items.get(parent));
            for (String item : (Set<String>) itemParent.keySet()) {
                HashMap entry = (HashMap) itemParent.get(item);
                ProdukListEntity produkListEntity = new ProdukListEntity(item, Var.toString(entry.get("namaproduk"), "-"));
                produkListEntity.setSubname(item);
                if (type.equals(TYPE_GAME)) {
                    produkListEntity.setDrawable_res(R.drawable.ic_bb_ubp_game_24dp);
                } else {
                    produkListEntity.setDrawable_res(Var.toInt(listIcon.get(parent), R.drawable.ic_bb_ubp_pulsa_24dp));
                }
                produkListEntity.setPrice(Var.toDouble(entry.get("hargajual"), 0));
                prodList.add(produkListEntity);
            }
        }
        // The flag is set before the list, so the rows bound by setList already know which level
        // they belong to.
        produkListAdapter.setIsParentGroup(parent == null);
        produkListAdapter.setList(prodList);
    }

    private String selectType(String type) {
        // Any type other than game, in any letter case, reads the pulsa data.
        return type.equalsIgnoreCase(TYPE_GAME) ? "prop:temp:game:new" : "prop:temp:pulsa:new";
    }

    private class PulsaGameAdapter extends ProdukListAdapter {

        /**
         * True while group rows are shown. bindLayoutInflated hides each row's clp_cursor when it
         * is false, and onBackPressed uses it to choose between going up a level and leaving.
         */
        private boolean isParentGroup = true;
        private ArrayList<ProdukListEntity> master_collection = new ArrayList<>();

        public PulsaGameAdapter(AdapterInvoker<ProdukListEntity> invoker) {
            super(invoker);
        }

        @Override
        protected void bindLayoutInflated(ProdukListAdapter.ViewHolder holder, int position) {
            super.bindLayoutInflated(holder, position);
            holder.clp_cursor.setVisibility(isParentGroup() ? View.VISIBLE : View.INVISIBLE);
        }

        public boolean isParentGroup() {
            return isParentGroup;
        }

        public void setIsParentGroup(boolean isParentGroup) {
            this.isParentGroup = isParentGroup;
        }

        /**
         * Copies the new rows into the master collection and shows them all. The master is what
         * search filters and what resetList brings back.
         */
        public void setList(ArrayList<ProdukListEntity> prodList) {
            master_collection.clear();
            master_collection.addAll(prodList);
            resetList();
        }

        public void resetList() {
            updateList(master_collection);
        }
    }
}
