/*
 * Binds one booking slot per passenger. The title comes from the type code (CHD, INF or any other)
 * and is numbered from position + 1. A slot counts as filled only when it has a bundle and is
 * marked updated; it then shows an edit button, the name and an optional birth date. An empty slot
 * shows an add button and a danger-coloured title once its checked flag is set. Both buttons send
 * the entity and its position to the invoker.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.PassengerEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.util.format.DateTime;

public class PassengerAdapter extends BaseAdapter<PassengerEntity, PassengerAdapter.PassengerHolder> {

	/**
	 * Both colours are resolved once and used to set the title colour again on each bind.
	 */
	private final int colorHeading;
	private final int colorDanger;

	public PassengerAdapter(AdapterInvoker<PassengerEntity> adapter) {
		super(adapter);
		colorHeading = ResourcesCompat.getColor(adapter.getInvokerActivity().getResources(), R.color.colorHeading, null);
		colorDanger = ResourcesCompat.getColor(adapter.getInvokerActivity().getResources(), R.color.colorButtonDanger, null);
	}

	//================================================================================
	// REGION : BINDING VIEW AND DATA
	// RELATED WITH "public class PassengerHolder extends RecyclerView.ViewHolder"
	//================================================================================
	@Override protected void bindLayoutInflated(PassengerHolder holder, final int position) {
		final PassengerEntity entity = collection.get(position);

		switch (entity.getType()) {
			case "CHD":
				// The entity's position is zero-based, so position 0 is shown as number 1.
				holder.cp_title.setText("Penumpang Anak " + (entity.getPosition() + 1));
				break;
			case "INF":
				holder.cp_title.setText("Penumpang Bayi " + (entity.getPosition() + 1));
				break;
			default:
				holder.cp_title.setText("Penumpang Dewasa " + (entity.getPosition() + 1));
				break;
		}

		Bundle bundle = entity.getBundle();
		// A bundle that is present but not marked updated still shows as an empty slot.
		if (bundle != null && entity.isBundle_updated()) {
			holder.cp_title.setTextColor(colorHeading);

			holder.cp_edit.setVisibility(View.VISIBLE);
			holder.cp_edit.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					invoker.adapterResult(PassengerAdapter.this, entity, position);
				}
			});
			holder.cp_add.setVisibility(View.GONE);

			// For ADT the name stays null and falls back to entity.getName(). Every other type
			// builds the name from the bundle: the title defaults to "val:title:name", and the
			// first and last names default to empty. For example, title "X" with first name "Ann"
			// and no last name gives "X. Ann " with a trailing space.
			String name = null;
			switch (entity.getType()) {
				case "ADT":
					break;
				default:
					String val_title = bundle.getString("val:title", "val:title:name");
					String val_fname = bundle.getString("val:fname", "");
					String val_lname = bundle.getString("val:lname", "");
					name = val_title + ". " + val_fname + " " + val_lname;
					break;
			}
			if (name == null) name = entity.getName();

			holder.cp_name.setVisibility(View.VISIBLE);
			holder.cp_name.setText(name);

			// With no birth date the line is hidden; otherwise the date is formatted as
			// dd-MMMM-yyyy inside the plane_passenger_birthdate string.
			if (entity.getBirthdate() == null) {
				holder.cp_birthdate.setVisibility(View.GONE);
			} else {
				holder.cp_birthdate.setVisibility(View.VISIBLE);
				holder.cp_birthdate.setText(invoker.getInvokerActivity().getString(R.string.plane_passenger_birthdate,
						DateTime.format(entity.getBirthdate(), "dd-MMMM-yyyy")));
			}
		} else {
			// The title colour is set in both cases because a recycled holder may still carry the
			// danger colour from another row.
			if (entity.isBundle_checked())
				holder.cp_title.setTextColor(colorDanger);
			else
				holder.cp_title.setTextColor(colorHeading);

			holder.cp_edit.setVisibility(View.GONE);
			holder.cp_add.setVisibility(View.VISIBLE);
			holder.cp_add.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					invoker.adapterResult(PassengerAdapter.this, entity, position);
				}
			});

			// Hides the name and birth date so a recycled holder does not show another passenger's
			// details.
			holder.cp_name.setVisibility(View.GONE);
			holder.cp_birthdate.setVisibility(View.GONE);
		}
	}

	@Override protected PassengerHolder getViewHolder(View view, int i) {
		return new PassengerHolder(view);
	}

	@Override protected boolean isInvokerAccepted(AdapterInvoker<PassengerEntity> invoker) {
		// Any invoker with a non-null activity is accepted.
		return invoker.getInvokerActivity() != null;
	}
	//================================================================================
	// endregion
	//================================================================================

	@Override
	protected int getLayoutInflated() {
		// Layout used for each passenger row.
		return R.layout.component_passenger;
	}

	class PassengerHolder extends RecyclerView.ViewHolder {

		private View cp_edit;
		private View cp_add;
		private TextView cp_title;
		private TextView cp_name;
		private TextView cp_birthdate;

		/**
		 * The private constructor is still reachable from getViewHolder because the holder is an
		 * inner class of the adapter.
		 */
		private PassengerHolder(View view) {
			super(view);
			cp_edit = view.findViewById(R.id.cp_edit);
			cp_add = view.findViewById(R.id.cp_add);
			cp_title = (TextView)view.findViewById(R.id.cp_title);
			cp_name = (TextView)view.findViewById(R.id.cp_name);
			cp_birthdate = (TextView)view.findViewById(R.id.cp_birthdate);
		}
	}
}
