/*
 * Displays the user's downline network as an expandable tree built with AndroidTreeView. The
 * invisible root holds either userNode (the signed-in merchant) or searchNode (search results);
 * onPageStart and a search swap them. Tapping an unloaded user node, or a pager node, calls
 * onPageChange. It fetches one page of downlines for that id, clears the node's old children, adds
 * one node per record, adds a pager when the total exceeds 10, and updates the parent's downline
 * count. Submitting a search lists matches under searchNode, and closing the search rebuilds the
 * user tree. The export button asks a service to produce a CSV of all downlines.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.MerchantEntity;
import com.bm.sc.bebasbayar.adapter.holder.PagingTreeItemHolder;
import com.bm.sc.bebasbayar.adapter.holder.SearchTreeItemHolder;
import com.bm.sc.bebasbayar.adapter.holder.UserTreeItemHolder;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.ServiceMessage;
import com.bm.sc.bebasbayar.message.api.NetworkMessage;
import com.bm.sc.bebasbayar.setting.Privilege;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.common.Var;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.HashMap;

public class DownlineListActivity extends BaseActivity implements PagingTreeItemHolder.OnPageChange, TreeNode.TreeNodeClickListener {

    /**
     * Every add and remove goes through this view so the on-screen tree stays in step with the
     * node model.
     */
    private AndroidTreeView androidTreeView;

    /**
     * Kept for the activity's lifetime; after onPageStart or a search's preProcess, rootNode holds
     * exactly one of userNode or searchNode.
     */
    private TreeNode rootNode, userNode, searchNode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.btn_export).setOnClickListener(this);

        MerchantEntity user;
        // The top node describes the signed-in merchant, using the id, owner name and level label
        // from the session.
        user = new MerchantEntity(appSession.retrieve("prop:app:merchantid"));
        user.setNama(appSession.retrieve("prop:app:ownername"));
        user.setLevel(Privilege.getLevelLabel(appSession.retrieve("prop:app:level")));

        // Placeholder header for results; preProcess in searchDownlineData later rewrites its
        // holder with the query.
        MerchantEntity search = new MerchantEntity("Hasil Pencarian");
        search.setNama("QUERY");
        search.setEstimated_downline_count(-1);

        userNode = new TreeNode(user);
        searchNode = new TreeNode(search);
        rootNode = TreeNode.root();

        androidTreeView = new AndroidTreeView(this, rootNode);
        androidTreeView.setDefaultContainerStyle(R.style.bb_tree, true);
        // Nodes without their own holder get UserTreeItemHolder; both the onClick filter and the
        // cast in afterProcess rely on that type.
        androidTreeView.setDefaultViewHolder(UserTreeItemHolder.class);
        androidTreeView.setDefaultNodeClickListener(this);
        View treeview = androidTreeView.getView();

        ViewGroup vg = (ViewGroup) findViewById(R.id.downline_list_holder);
        vg.addView(treeview);

        // Loads page 1 of the user's own downlines when the screen opens.
        onPageStart();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_export) {
            String ownerid = appSession.retrieve("prop:app:merchantid");

            // Prepare Data
            HashMap<String, Object> data = new HashMap<>();
            data.put("id_outlet", ownerid);
            data.put("app_id", "bb");

            // Prepare Service Message
            ServiceMessage messageCashout = new ServiceMessage("rpc_invoice", (int) System.currentTimeMillis());
            messageCashout.setMethod("get_all_downlines");
            messageCashout.setRequestMethod("request");
            messageCashout.setData(data);
            // The export file is named after the merchant, e.g. "Afiliasi-123.csv" for id 123.
            Affinity.send_service(this, messageCashout, "Afiliasi-" + ownerid + ".csv");
        } else super.onClick(view);
    }

    @Override
    public void onClick(TreeNode node, Object value) {
        // Only childless merchant nodes shown by UserTreeItemHolder load on tap. Search results
        // (SearchTreeItemHolder), pager nodes (PagingData values) and already-loaded nodes are
        // skipped.
        if (node.getChildren().isEmpty() && value instanceof MerchantEntity && node.getViewHolder() instanceof UserTreeItemHolder) {
            onPageChange(node, ((MerchantEntity) value).getId(), 1);
        }
    }

    /**
     * Also the PagingTreeItemHolder.OnPageChange callback; pager holders are built with this
     * activity, so page turns arrive here with a later page number.
     */
    @Override
    public void onPageChange(final TreeNode parentNode, final String id_outlet, final int page) {
        // composes the request message
        NetworkMessage request = new NetworkMessage(id_outlet);
        request.setDataDownline(true);
        request.setUplineId(appSession.retrieve("prop:app:merchantid"));
        request.setPage(page);

        MessageComposer mcomposer = new MessageComposer(2, request.getPath());
        mcomposer.setRequest_method("GET");
        mcomposer.setData_type(2);
        mcomposer.setIs_credential(true);
        mcomposer.setIs_encrypted(false);
        mcomposer.setIs_show_progress(true);
        mcomposer.setIs_cancelable(true);
        mcomposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Iterates over a copy because removeNode changes the child list; this also drops
                // the previous page's pager.
                for (TreeNode reverse : new ArrayList<>(parentNode.getChildren()))
                    androidTreeView.removeNode(reverse);
            }

            @Override
            public void backgroundProcess(long i, long i1, boolean b) {
            }

            @Override
            public void afterProcess(BaseMessage incoming) {
                NetworkMessage response = new NetworkMessage(incoming);
                if (response.isOK()) {
                    for (HashMap<String, Object> data : response.getData()) {
                        TreeNode to_add = new TreeNode(composeEntity(data));

                        androidTreeView.addNode(parentNode, to_add);
                    }

                    int total = response.getTotal();
                    // The page size is 10. A total of 25 gets a pager node after the records,
                    // while a total of 10 does not.
                    if (total > 10) {
                        PagingTreeItemHolder.PagingData pagingData = new PagingTreeItemHolder.PagingData(parentNode, id_outlet, response.getTotal(), page, 10);
                        TreeNode pager = new TreeNode(pagingData);
                        pager.setViewHolder(new PagingTreeItemHolder(DownlineListActivity.this));
                        androidTreeView.addNode(parentNode, pager);
                    }

                    // update existing object
                    UserTreeItemHolder holder = (UserTreeItemHolder) parentNode.getViewHolder();
                    holder.updateDownline(response.getTotal());
                } else if (page == 1)
                    Affinity.info(DownlineListActivity.this, false, "ID " + id_outlet + " tidak memiliki afiliasi");
                else Affinity.info(DownlineListActivity.this, false, response.getMessageDescription());
            }
        });

        MessageSender sender = new MessageSender(this, mcomposer);
        sender.setRequestMessage(request);
        sender.execute();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Queries under 4 characters are refused; for example, "abc" shows the minimum-length
        // notice.
        if (s.length() < 4)
            Affinity.info(this, false, "Minimum jumlah karakter pencarian adalah 4 karakter");
        else searchDownlineData(s);

        return false;
    }

    @Override
    public boolean onClose() {
        // Closing the search rebuilds the user tree and refetches page 1.
        onPageStart();

        return false;
    }

    private void onPageStart() {
        findViewById(R.id.btn_export).setVisibility(View.VISIBLE);

        // Both nodes are removed before userNode is added, so it ends up attached once whichever
        // node was showing.
        androidTreeView.removeNode(searchNode);
        androidTreeView.removeNode(userNode);
        androidTreeView.addNode(rootNode, userNode);

        onPageChange(userNode, appSession.retrieve("prop:app:merchantid"), 1);
    }

    private void searchDownlineData(final String query) {
        // The search is scoped to the signed-in merchant, who is both the queried id and the
        // upline.
        String id_outlet = appSession.retrieve("prop:app:merchantid");

        // composes the request message
        NetworkMessage request = new NetworkMessage(id_outlet);
        request.setItem("search", query);
        request.setDataDownline(true);
        request.setUplineId(appSession.retrieve("prop:app:merchantid"));

        MessageComposer mcomposer = new MessageComposer(2, request.getPath());
        mcomposer.setRequest_method("GET");
        mcomposer.setData_type(2);
        mcomposer.setIs_credential(true);
        mcomposer.setIs_encrypted(false);
        mcomposer.setIs_show_progress(true);
        mcomposer.setIs_cancelable(true);
        mcomposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Export is hidden while results are shown; onPageStart makes it visible again.
                findViewById(R.id.btn_export).setVisibility(View.GONE);

                androidTreeView.removeNode(userNode);
                androidTreeView.removeNode(searchNode);
                androidTreeView.addNode(rootNode, searchNode);

                // The holder exists only after the node has been rendered, so the query is written
                // into the header only when it is a UserTreeItemHolder.
                TreeNode.BaseNodeViewHolder viewHolder = searchNode.getViewHolder();
                if (viewHolder instanceof UserTreeItemHolder) {
                    UserTreeItemHolder useritemview = (UserTreeItemHolder) viewHolder;
                    useritemview.updateUser(null, query);
                }

                // Clears earlier results, iterating over a copy for the same reason as in
                // onPageChange.
                for (TreeNode reverse : new ArrayList<>(searchNode.getChildren()))
                    androidTreeView.removeNode(reverse);
            }

            @Override
            public void backgroundProcess(long i, long i1, boolean b) {
            }

            @Override
            public void afterProcess(BaseMessage incoming) {
                NetworkMessage response = new NetworkMessage(incoming);
                if (response.isOK()) {
                    for (HashMap<String, Object> data : response.getData()) {
                        // Results get a SearchTreeItemHolder that knows the tree, and this holder
                        // type keeps them out of the tap-to-expand path. Search results are not
                        // paged.
                        SearchTreeItemHolder treeItemHolder = new SearchTreeItemHolder(DownlineListActivity.this);
                        treeItemHolder.setTreeViev(androidTreeView);

                        TreeNode to_add = new TreeNode(composeEntity(data));
                        to_add.setViewHolder(treeItemHolder);
                        androidTreeView.addNode(searchNode, to_add);
                    }
                } else Affinity.info(DownlineListActivity.this, false, response.getMessageDescription());
            }
        });

        MessageSender sender = new MessageSender(this, mcomposer);
        sender.setRequestMessage(request);
        sender.execute();
    }

    /**
     * Missing text fields become "-", and total_downline defaults to 0. The name is trimmed and
     * each ';' or ',' is turned into a space, so "A;B" becomes "A B". active is true only for the
     * string "1", so a missing value reads as inactive.
     */
    private MerchantEntity composeEntity(HashMap<String, Object> data) {
        MerchantEntity result = new MerchantEntity(Var.toString(data.get("idsc"), "-"));
        result.setNotelp(Var.toString(data.get("nohp"), "-"));
        result.setNama(Var.toString(data.get("nama"), "-").trim().replaceAll(";|,", " "));
        result.setEmail(Var.toString(data.get("email"), "-"));
        result.setLevel(Var.toString(data.get("level"), "-"));
        result.setEstimated_downline_count(Var.toInt(data.get("total_downline"), 0));
        result.setIs_active(Var.toString(data.get("active"), "0").equals("1"));
        result.setUpline_hierarchy(Var.toString(data.get("jaringan_upline"), ""));
        return result;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_downline_list;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected boolean isSearchVisible() {
        // Turns on the search UI whose submit and close events arrive in onQueryTextSubmit and
        // onClose.
        return true;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }
}
