/*
 * Builds the row view for one MerchantEntity in a tree. The row shows the entity's id, name and
 * downline count, tints its icon by active state and level, and offers a contact menu.
 * createNodeView inflates the layout and stores it in the view field, which toggle, updateDownline
 * and updateUser then search, so those methods need createNodeView to have run first. Tapping the
 * contact icon opens an option list through Affinity.option with this holder as the listener, and
 * onItemClick maps the tapped position to SMS, copying, email or launching BroadcastAddActivity.
 */
package com.bm.sc.bebasbayar.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.DialogPlusOption;
import com.bm.sc.bebasbayar.adapter.entity.MerchantEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.setting.Privilege;
import com.bm.sc.bebasbayar.ui.activity.mail.BroadcastAddActivity;
import com.bm.sc.util.android.Compat;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.unnamed.b.atv.model.TreeNode;

import java.util.ArrayList;

public class UserTreeItemHolder extends TreeNode.BaseNodeViewHolder<MerchantEntity> implements OnItemClickListener {
    public UserTreeItemHolder(Context context) {
        super(context);

        // The colors are resolved once per holder, with no theme passed to
        // ResourcesCompat.getColor.
        Resources res = context.getResources();
        colorDisable = ResourcesCompat.getColor(res, R.color.colorDisable, null);
        colorHeading = ResourcesCompat.getColor(res, R.color.colorHeading, null);
        colorLevelPersonal = ResourcesCompat.getColor(res, R.color.colorLevelPersonal, null);
        colorLevelPremium = ResourcesCompat.getColor(res, R.color.colorLevelPremium, null);
    }

    private View view;
    private final int colorDisable, colorHeading, colorLevelPersonal, colorLevelPremium;

    @Override
    public View createNodeView(TreeNode node, final MerchantEntity entity) {
        // No parent is given, so the inflated row comes back unattached and is returned for the
        // tree to place.
        view = LayoutInflater.from(context).inflate(R.layout.component_tree_item_icon, null, false);
        updateUser(entity.getId(), entity.getNama());
        updateDownline(entity.getEstimated_downline_count());

        ImageView img = (ImageView) view.findViewById(R.id.ctii_icon);
        // An inactive entity always gets colorDisable, whatever its level. An active one is
        // matched case-insensitively against Privilege.getLevelLabel for "101"/"102" (personal
        // color) or "103"/"104" (premium color), and any other label gets colorHeading.
        if (entity.is_active()) {
            if (entity.getLevel().equalsIgnoreCase(Privilege.getLevelLabel("102")) || entity.getLevel().equalsIgnoreCase(Privilege.getLevelLabel("101")))
                img.setColorFilter(colorLevelPersonal, PorterDuff.Mode.SRC_ATOP);
            else if (entity.getLevel().equalsIgnoreCase(Privilege.getLevelLabel("103")) || entity.getLevel().equalsIgnoreCase(Privilege.getLevelLabel("104")))
                img.setColorFilter(colorLevelPremium, PorterDuff.Mode.SRC_ATOP);
            else img.setColorFilter(colorHeading, PorterDuff.Mode.SRC_ATOP);
        } else img.setColorFilter(colorDisable, PorterDuff.Mode.SRC_ATOP);

        // Level-1 nodes hide the contact button. Deeper nodes get a click listener only when the
        // context is an Activity, because Affinity.option and Affinity.launch need one; otherwise
        // the button stays visible but does nothing.
        if (node.getLevel() == 1)
            view.findViewById(R.id.ctii_contact).setVisibility(View.GONE);
        else if (context instanceof Activity)
            view.findViewById(R.id.ctii_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // onItemClick dispatches on list position 0 to 4, so adding or reordering
                    // options here must be mirrored there. Each option carries the entity so the
                    // handler can recover it.
                    ArrayList<DialogPlusOption> options = new ArrayList<>();

                    DialogPlusOption sms = new DialogPlusOption("SMS", R.drawable.ic_fi_sms);
                    sms.setObject(entity);
                    options.add(sms);

                    DialogPlusOption notelp = new DialogPlusOption("Salin Nomor", R.drawable.ic_fi_copy);
                    notelp.setObject(entity);
                    options.add(notelp);

                    DialogPlusOption email = new DialogPlusOption("Email", R.drawable.ic_fi_email);
                    email.setObject(entity);
                    options.add(email);

                    DialogPlusOption emailCopy = new DialogPlusOption("Salin Email", R.drawable.ic_fi_copy);
                    emailCopy.setObject(entity);
                    options.add(emailCopy);

                    DialogPlusOption im = new DialogPlusOption("IM", R.drawable.ic_fi_mail_box);
                    im.setObject(entity);
                    options.add(im);

                    Affinity.option((Activity) context, R.string.network_contact, options, UserTreeItemHolder.this);
                }
            });
        return view;
    }

    @Override
    public void toggle(boolean active) {
        ImageView arrow = (ImageView) view.findViewById(R.id.ctii_arrow_icon);
        if (arrow != null)
            arrow.setImageResource(active ? R.drawable.ic_keyboard_arrow_down_black_24dp : R.drawable.ic_keyboard_arrow_right_black_24dp);
    }

    @Override
    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
        // Items that are not DialogPlusOption are ignored and leave the dialog open. A
        // DialogPlusOption without a MerchantEntity still dismisses the dialog.
        if (item instanceof DialogPlusOption) {
            Object obj = ((DialogPlusOption) item).getObject();
            if (obj instanceof MerchantEntity) {
                MerchantEntity entity = (MerchantEntity) obj;
                if (position == 0)
                    Affinity.send_sms(context, entity.getNotelp(), "Pesan");
                else if (position == 1)
                    Affinity.copy(context, entity.getNotelp());
                else if (position == 2)
                    Affinity.send_email(context, entity.getEmail(), "Email", "Subyek");
                else if (position == 3)
                    Affinity.copy(context, entity.getEmail());
                else if (context instanceof Activity) {
                    // Position 4 (IM) and any higher position reach this branch, which passes the
                    // entity id under "def:id".
                    Bundle b = new Bundle();
                    b.putString("def:id", entity.getId());
                    Affinity.launch((Activity) context, BroadcastAddActivity.class, b);
                }
            }
            dialog.dismiss();
        }
    }

    /**
     * A negative count hides the text but keeps the arrow visible. Zero shows "Jumlah Afiliasi: 0"
     * and makes the arrow invisible while keeping its space. A positive count shows both the text
     * and the arrow.
     */
    public void updateDownline(int jmlDownline) {
        TextView tv = (TextView) view.findViewById(R.id.ctii_downline);
        if (tv != null) {
            if (jmlDownline >= 0) tv.setText(Compat.Html_fromHtml("Jumlah Afiliasi: <b>" + jmlDownline + "</b>"));
            else tv.setVisibility(View.GONE);
        }

        View arrow = view.findViewById(R.id.ctii_arrow_icon);
        if (arrow != null)
            arrow.setVisibility(jmlDownline <= 0 && jmlDownline >= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A null id or name leaves the existing text untouched instead of clearing it.
     */
    public void updateUser(String id, String name) {
        TextView tv = (TextView) view.findViewById(R.id.ctii_user_id);
        if (tv != null && id != null) tv.setText(id);

        tv = (TextView) view.findViewById(R.id.ctii_name);
        if (tv != null && name != null) tv.setText(name);
    }
}
