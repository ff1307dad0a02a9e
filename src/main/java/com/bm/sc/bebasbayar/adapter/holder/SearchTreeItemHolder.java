/*
 * Builds the view for one merchant node in a search tree: its id, name and affiliate count, an
 * icon tinted by activity and level, and one numbered child node per entry of its upline chain.
 * The children use TextOnlyTreeItem with the same tint. They are added through the tree view from
 * inside createNodeView.
 */
package com.bm.sc.bebasbayar.adapter.holder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.MerchantEntity;
import com.bm.sc.bebasbayar.setting.Privilege;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.unnamed.b.atv.model.TreeNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SearchTreeItemHolder extends TreeNode.BaseNodeViewHolder<MerchantEntity> {

    private View view;

    private final int colorDisable;
    private final int colorHeading;
    private final int colorLevelPremium;
    private final int colorLevelPersonal;

    public SearchTreeItemHolder(Context context) {
        super(context);

        Resources resources = context.getResources();

        colorDisable = ResourcesCompat.getColor(resources, R.color.colorDisable, null);
        colorHeading = ResourcesCompat.getColor(resources, R.color.colorHeading, null);
        colorLevelPersonal = ResourcesCompat.getColor(resources, R.color.colorLevelPersonal, null);
        colorLevelPremium = ResourcesCompat.getColor(resources, R.color.colorLevelPremium, null);
    }

    @Override
    public View createNodeView(TreeNode node, MerchantEntity value) {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.component_tree_item_search, null, false);

        String userId = value.getId();
        // The merchant's own id is put in front of its upline hierarchy, so it becomes one entry
        // of the chain.
        String uplineOfId = userId + "|" + value.getUpline_hierarchy();

        TextView nama = view.findViewById(R.id.ctis_user_id);
        // Each text view is set only if the layout contains it.
        if(nama != null)
            nama.setText(userId);

        nama = view.findViewById(R.id.ctis_name);
        if(nama != null)
            nama.setText(value.getNama());

        nama = view.findViewById(R.id.ctis_downline);
        if(nama != null)
            nama.setText(Compat.Html_fromHtml("Jumlah Afiliasi: <b>" + value.getEstimated_downline_count() + "</b>"));

        ImageView slotImage = view.findViewById(R.id.ctis_icon);
        // Inactive merchants are tinted colorDisable. Active ones get colorLevelPersonal or
        // colorLevelPremium when their level matches the label of either code pair, and
        // colorHeading otherwise.
        int slotColor = colorHeading;
        if (value.is_active()) {
            if (value.getLevel().equalsIgnoreCase(Privilege.getLevelLabel("102")) || value.getLevel().equalsIgnoreCase(Privilege.getLevelLabel("101"))) {
                slotColor = colorLevelPersonal;
            } else if (value.getLevel().equalsIgnoreCase(Privilege.getLevelLabel("103")) || value.getLevel().equalsIgnoreCase(Privilege.getLevelLabel("104"))) {
                slotColor = colorLevelPremium;
            }
        } else {
            slotColor = colorDisable;
        }
        slotImage.setColorFilter(slotColor, PorterDuff.Mode.SRC_ATOP);

        TreeNode newNode;

        // Split on the pipe; the result of Var.arrayFilter decides which pieces become children.
        List<String> uplineOfIdArray = Arrays.asList(Var.arrayFilter(uplineOfId.split("\\|")));

        View iconView = view.findViewById(R.id.ctis_arrow_icon);
        // The arrow icon shows only when at least one child will be added. INVISIBLE still keeps
        // its space in the layout.
        if(uplineOfIdArray.size() > 0) {
            if(iconView != null) iconView.setVisibility(View.VISIBLE);

            // Reversing puts the merchant's own id last. Example: id A with hierarchy B|C gives
            // A|B|C, and if all three pieces remain, the children read 1. C, 2. B, 3. A.
            Collections.reverse(uplineOfIdArray);

            for (int index=0; index<uplineOfIdArray.size(); index++) {
                newNode = new TreeNode(new TextOnlyTreeItem.IndexedText((index+1), uplineOfIdArray.get(index), slotColor));
                newNode.setViewHolder(new TextOnlyTreeItem(context));
                getTreeView().addNode(node, newNode);
            }
        } else {
            if(iconView != null) iconView.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
