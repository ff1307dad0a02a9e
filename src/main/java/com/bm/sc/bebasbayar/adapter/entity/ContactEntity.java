/*
 * Represents one selectable contact row for a FlexibleAdapter list. It supplies the row layout,
 * creates its view holder, and binds the name, the phone and a tinted check icon when the contact
 * is selected. It also answers the adapter's text filter. Equality uses the name (ignoring case)
 * plus the exact phone, and the hash comes from the phone alone, so items that compare equal
 * always hash alike.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.List;

public class ContactEntity extends AbstractFlexibleItem<ContactEntity.ViewHolder> implements IFilterable<String> {
    public String id;
    public String name;
    public String phone;
    /**
     * Public and mutable. bindViewHolder reads it only at bind time, so after a change the row has
     * to be rebound before the check icon updates.
     */
    public boolean selected = false;

    public ContactEntity(String id, String name, String phone) {
        this.id = id;
        this.name = name;
        this.phone = phone;
    }

    @Override
    public boolean equals(Object o) {
        // Two contacts are equal when names match ignoring case and phones match exactly. For
        // example, "Ana"/"0812" equals "ANA"/"0812". The other contact's name and phone must be
        // non-null or this throws.
        if (!(o instanceof ContactEntity)) return false;
        ContactEntity other = (ContactEntity) o;
        return (other.name.equalsIgnoreCase(name) && other.phone.equals(phone));
    }

    @Override
    public int hashCode() {
        // Hashes only the phone, which keeps it consistent with equals: equal contacts have
        // identical phones, even when their names differ in case.
        return phone != null ? phone.hashCode() : 0;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.component_contact;
    }

    @Override
    public ContactEntity.ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ContactEntity.ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ContactEntity.ViewHolder holder, int position, List<Object> list) {
        holder.name.setText(name);
        holder.phone.setText(phone);
        // Rows are recycled by the list, so the unselected branch has to clear the icon. Otherwise
        // a reused row would keep a previous contact's check mark.
        if(selected) {
            holder.action.setImageResource(R.drawable.ic_check_circle_black_24dp);
            holder.action.setColorFilter(ContextCompat.getColor(holder.action.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        }
        else {
            holder.action.setImageDrawable(null);
        }
    }

    @Override
    public boolean filter(String s) {
        // Matches the name as a case-insensitive substring and the phone as a plain substring.
        // "an" matches "Ana", and an empty query matches every contact. A null query throws.
        return name.toLowerCase().contains(s.toLowerCase()) || phone.contains(s);
    }

    public class ViewHolder extends ExpandableViewHolder {
        TextView name;
        TextView phone;
        ImageView action;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            name  = (TextView) view.findViewById(R.id.name);
            // The phone text view is looked up under the id "phones", which must exist in
            // component_contact.
            phone  = (TextView) view.findViewById(R.id.phones);
            action = (ImageView) view.findViewById(R.id.action);
        }
    }
}
