/*
 * Lists the merchant's reward point mutations in a dialog. Pages of 10 are requested from
 * "reward-point/get-point-mutation", and each successful page triggers the request for the next.
 * The chain stops when the offset reaches the server's total_rows count or the fragment detaches.
 * The first page replaces the adapter's list, and later pages are appended through
 * appendUniqueList. The first visible position is saved when the fragment is hidden and scrolled
 * back to when it is shown.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.PointMutationEntity;
import com.bm.sc.bebasbayar.adapter.list.PointMutationAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

public class PointMutationFragment extends BaseDialogFragment implements AdapterInvoker<PointMutationEntity> {

    private RecyclerView rv_mutation;
    private PointMutationAdapter adapter;
    private LinearLayoutManager lm;
    private AppSession appSession;
    /**
     * First completely visible item position, saved when the page is hidden and restored when it
     * is shown again.
     */
    private int scroll = 0;
    /**
     * Cleared in onDetach so a page response that arrives afterwards does not request the next
     * page.
     */
    private boolean hasMore = true;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_point_mutation;
    }

    @Override
    public Bundle setupDefaultBundle(Object... objects) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSession = new AppSession(getActivity());
        adapter = new PointMutationAdapter(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv_mutation = view.findViewById(R.id.rv_point_mutation);
        lm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rv_mutation.setLayoutManager(lm);
        rv_mutation.setAdapter(adapter);
        // The header and loading state are reset before the first page is requested.
        adapter.setHeader(null);
        adapter.setLoadingState(false);
        getDataPointMutation(0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onViewCreated, when the list and layout manager don't exist
        // yet; the scroll position is then neither saved nor restored.
        if (rv_mutation != null && lm != null) {
            if (isVisibleToUser) {
                rv_mutation.scrollToPosition(scroll);
            } else {
                scroll = lm.findFirstCompletelyVisibleItemPosition();
            }
        }
    }

    private void getDataPointMutation(final int offset) {
        APIMessageWrapper message = new APIMessageWrapper();
        // Both "to" and "from" are the merchant id, so the request covers points in and out of
        // this account.
        message.setItem("to", appSession.retrieve("prop:app:merchantid"));
        message.setItem("from", appSession.retrieve("prop:app:merchantid"));
        message.setItem("offset", offset);
        message.setItem("limit", 10);

        MessageComposer composer = new MessageComposer(2, "reward-point/get-point-mutation");
        composer.setIs_encrypted(false);
        composer.setIs_cancelable(false);
        composer.setIs_show_progress(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Only the first page shows the loading state; later pages load silently.
                if (offset == 0) adapter.setLoadingState(true);
            }

            @Override
            public void backgroundProcess(long now, long size, boolean isPublish) {

            }

            @Override
            public void afterProcess(BaseMessage m) {
                ArrayList<PointMutationEntity> entities = new ArrayList<>();
                if (Var.toString(m.getItem("rc"), "").equals("00")) {
                    for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>) m.getItem("data")) {
                        PointMutationEntity entity = new PointMutationEntity();
                        entity.setKeterangan((String) map.get("keterangan"));
                        entity.setDate(DateTime.parse((String) map.get("date"), "yyyy-MM-dd HH:mm", "dd-MMMM-yyyy HH:mm"));
                        entity.setTotal(Var.toInt(map.get("total"), 0));
                        // The remaining points shown are the balance of the receiving account
                        // after the mutation.
                        entity.setSisa_poin(Var.toInt(map.get("last_point_tujuan"), 0));
                        // A mutation counts as credit when this merchant is the receiving account
                        // ("tujuan").
                        entity.setKredit(Var.toString(map.get("tujuan"), "").equals(appSession.retrieve("prop:app:merchantid")));
                        entities.add(entity);
                    }

                    if (offset > 0) {
                        adapter.appendUniqueList(entities);
                    } else {
                        adapter.updateList(entities);
                    }

                    // With total_rows 25, offsets 0, 10 and 20 each lead to a further request. The
                    // request at offset 30 returns no rows, and since 30 is not below 25 the chain
                    // ends there.
                    if (offset < Var.toInt(m.getItem("total_rows"), 0) && hasMore) {
                        getDataPointMutation(offset + 10);
                    }
                } else {
                    // A failed first page shows an empty list. A failed later page keeps the rows
                    // already loaded and ends the chain.
                    if (offset == 0) adapter.updateList(entities);
                }
            }
        });

        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(message);
        sender.execute();
    }

    @Override
    public void onDetach() {
        hasMore = false;
        super.onDetach();
    }

    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }

    @Override
    public void adapterResult(BaseAdapter adapter, PointMutationEntity var, int param) {

    }
}
