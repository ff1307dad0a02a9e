/*
 * Builds the rows of a navigation drawer as an expandable list: menu groups, each with optional
 * child entries, plus an optional header view that takes group slot 0. Every public position is
 * translated through getGroupRelativePosition before the backing list is indexed. Row views record
 * their group and child positions as tags and register this adapter as their click listener.
 * onClick reads those tags back and then opens an activity or dialog, reloads the current
 * activity, shows a notice, or expands or collapses a group.
 */
package com.bm.sc.bebasbayar.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.MenuGroupEntity;
import com.bm.sc.bebasbayar.adapter.entity.MenuListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.ViewTagger;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;

public class ExpandableDrawerAdapter extends BaseExpandableListAdapter
        implements View.OnClickListener {

	/**
	 * Optional view shown as group 0; while it is non-null, every list index is one less than the
	 * group position the list view uses.
	 */
	protected View header = null;
	private BaseActivity _activity;
	private LayoutInflater _layoutInflater;
	private ArrayList<MenuGroupEntity> _listDataHeader;
	/**
	 * Tint applied to icons of disabled entries; drawableBgSel marks an expanded group that has
	 * children, and drawableBg is used for every other group.
	 */
	private final int colorDisabled;
	private final Drawable drawableBgSel, drawableBg;

	public ExpandableDrawerAdapter(BaseActivity activity,
	                               ArrayList<MenuGroupEntity> listDataHeader) {
		super();
		this._activity = activity;
		_layoutInflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this._listDataHeader = listDataHeader;
		colorDisabled = ResourcesCompat.getColor(_activity.getResources(),
				R.color.colorDisable, null);
		drawableBgSel = ContextCompat.getDrawable(_activity,
				R.drawable.sidebar_left_border_cyan);
		drawableBg = new ColorDrawable(ResourcesCompat.getColor(
				_activity.getResources(), R.color.colorBackground, null));
	}

	/**
	 * Clears and refills the same list object the constructor received, so the caller's list
	 * changes too.
	 */
	public void updateList(ArrayList<MenuGroupEntity> listDataHeader) {
		this._listDataHeader.clear();
		this._listDataHeader.addAll(listDataHeader);
		notifyDataSetChanged();
	}

	/**
	 * Passing null removes the header; notifying makes the list view ask for the group count
	 * again, which changes by one.
	 */
	public void setHeader(View view) {
		header = view;
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return _listDataHeader.get(getGroupRelativePosition(groupPosition))
				.getItem(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
	                         boolean isLastChild, View convertView, ViewGroup parent) {

		// A new row is inflated on every call, so every view property below is set from the entity
		// alone.
		View convertRoot = _layoutInflater.inflate(
				R.layout.component_drawer_list_item, null);
		if (convertRoot == null) return convertRoot;

		MenuListEntity t = (MenuListEntity) getChild(groupPosition,
				childPosition);

		View root = convertRoot.findViewById(R.id.drawer_list_item_root);

		if (t != null) {
			convertRoot.findViewById(R.id.drawer_list_new_item)
					.setVisibility(t.is_new() ? View.VISIBLE : View.GONE);
			ImageView drawer_list_icon = (ImageView) convertRoot
					.findViewById(R.id.drawer_list_item_icon);
			drawer_list_icon.setImageResource(t.getResId());
			if (t.isEnabled()) {
				drawer_list_icon.setColorFilter(null);
			} else {
				drawer_list_icon.setColorFilter(colorDisabled);
			}
			TextView text = (TextView) convertRoot
					.findViewById(R.id.drawer_list_item);
			text.setText(t.getTitle());
			text.setFocusable(false);

			// Expand the group that holds the currently shown activity
			if (t.getActivity() != null) {
				String current_activity = _activity.getClass().getName();
				String target_activity = t.getActivity().getName();

				if (parent instanceof ExpandableListView) {
					if (current_activity.equals(target_activity)) {
						((ExpandableListView) parent).expandGroup(groupPosition);
					}
				}
			}

			// The tags hold the group position as the list view counts it (header included), which
			// getChild in onClick converts back; disabled rows lose their tags and listener and
			// are drawn at half opacity.
			if (t.isEnabled()) {
				ViewTagger.setTag(root, R.id.product_parent, groupPosition);
				ViewTagger.setTag(root, R.id.product_id, childPosition);
				ViewCompat.setAlpha(root, 1.0f);
				root.setOnClickListener(this);
			} else {
				ViewTagger.removeTag(root, R.id.product_parent);
				ViewTagger.removeTag(root, R.id.product_id);
				ViewCompat.setAlpha(root, 0.5f);
				root.setOnClickListener(null);
			}

		} else {

			root.setOnClickListener(null);

		}

		return convertRoot;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The header slot never has children, which also keeps getGroupView and onClick from
		// treating it as a menu group.
		if (header != null && groupPosition == 0) return 0;
		return _listDataHeader.get(getGroupRelativePosition(groupPosition))
				.getItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _listDataHeader.get(getGroupRelativePosition(groupPosition));
	}

	@Override
	public int getGroupCount() {
		return _listDataHeader.size() + (header != null ? 1 : 0);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
	                         View convertView, ViewGroup parent) {

		View convertRoot;
		// The caller's header view is returned as is; no tags or listener are attached to it here.
		if (header != null && groupPosition == 0) {
			convertRoot = header;
		} else {
			convertRoot = _layoutInflater.inflate(
					R.layout.component_drawer_list_group, null);
			if (convertRoot == null) return convertRoot;

			View root = convertRoot.findViewById(R.id.drawer_list_group_root);

			if (root == null) return convertRoot;

			MenuGroupEntity t = (MenuGroupEntity) getGroup(groupPosition);

			// A group stays clickable when it is enabled itself or has at least one child, because
			// the click on such a group only expands or collapses it.
			boolean enabled = t.isEnabled()
					|| getChildrenCount(groupPosition) > 0;

			if (enabled) {
				// The child count stored here decides in onClick whether tapping the group opens a
				// target (0) or toggles its expansion (more than 0).
				ViewTagger.setTag(root, R.id.product_id, groupPosition);
				ViewTagger.setTag(root, R.id.product_child,
						getChildrenCount(groupPosition));
				root.setOnClickListener(this);
			} else {
				ViewTagger.removeTag(root, R.id.product_id);
				ViewTagger.removeTag(root, R.id.product_child);
				root.setOnClickListener(null);
			}

			convertRoot.findViewById(R.id.drawer_list_new_group).setVisibility(
					t.is_new() ? View.VISIBLE : View.GONE);
			// For example, an expanded group with 3 children gets the cyan border, while an
			// expanded group with 0 children keeps the plain background.
			Compat.setBackground(
					convertRoot,
					(isExpanded && getChildrenCount(groupPosition) > 0) ? drawableBgSel
							: drawableBg);

			ImageView drawer_list_group_pointer = (ImageView) convertRoot
					.findViewById(R.id.drawer_list_group_pointer);
			if (getChildrenCount(groupPosition) > 0) {
				drawer_list_group_pointer.setVisibility(View.VISIBLE);
				drawer_list_group_pointer
						.setImageResource(isExpanded ? R.drawable.ic_keyboard_arrow_down_white_24dp
								: R.drawable.ic_keyboard_arrow_right_white_24dp);
			} else {
				// INVISIBLE rather than GONE keeps the arrow's space, so titles line up whether or
				// not a group has children.
				drawer_list_group_pointer.setVisibility(View.INVISIBLE);
			}

			ImageView drawer_list_group_icon = (ImageView) convertRoot
					.findViewById(R.id.drawer_list_group_icon);
			drawer_list_group_icon.setImageResource(t.getResId());

			if (enabled) {
				drawer_list_group_icon.setColorFilter(null);
			} else {
				drawer_list_group_icon.setColorFilter(colorDisabled);
			}

			TextView text = (TextView) convertRoot
					.findViewById(R.id.drawer_list_group);
			text.setText(t.getTitle());
			text.setFocusable(false);
			text.setEnabled(enabled);

		}

		return convertRoot;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private int getGroupRelativePosition(int groupPosition) {
		// For example, with a header, group position 3 maps to index 2; without one, positions map
		// unchanged.
		return header != null ? groupPosition - 1 : groupPosition;
	}

	/**
	 * Despite the name, this only closes an open drawer; it never opens one.
	 */
	private void toggleDrawer() {
		if (_activity.getDrawer().isDrawerOpen(GravityCompat.START)) {
			_activity.getDrawer().closeDrawer(GravityCompat.START);
		}
	}

	@Override
	public void onClick(View view) {
		// The clicked view is told apart by its root id; missing tags fall back to 0.
		if (view.getId() == R.id.drawer_list_item_root) {

			int p1 = Var.toInt(ViewTagger.getTag(view, R.id.product_id), 0);
			int p0 = Var
					.toInt(ViewTagger.getTag(view, R.id.product_parent), 0);

			MenuListEntity t = (MenuListEntity) getChild(p0, p1);

			if (t != null) {
				Class<?> cls = t.getActivity();
				if (t.getActivity() != null) {
					toggleDrawer();
					// The target is reloaded instead of launched when it is the current activity's
					// class or a subclass of it.
					if (!_activity.getClass().isAssignableFrom(t.getActivity())) {
						// Launch mode 1 goes through Affinity.purge with 500 as its last argument;
						// mode 2 is honoured only for BaseDialogFragment subclasses, which are
						// created by reflection and shown with the entry title as the fragment
						// tag; any other case uses a normal launch.
						if (t.getLaunch_mode() == 1) {
							Affinity.purge(_activity, cls, t.getBundle(), 500);
						} else if (t.getLaunch_mode() == 2
								&& BaseDialogFragment.class.isAssignableFrom(t.getActivity())) {
							try {
								BaseDialogFragment fragment = (BaseDialogFragment) t.getActivity().newInstance();
								if (t.getBundle() != null) {
									fragment.setArguments(t.getBundle());
								}
								fragment.show(_activity.getSupportFragmentManager(), t.getTitle());
							} catch (InstantiationException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						} else {
							Affinity.launch(_activity, cls, t.getBundle());
						}
					} else {
						Affinity.reload(_activity, t.getBundle());
					}
				} else {
					// An entry with no target class only shows the coming-soon message.
					Affinity.info(
							_activity,
							false,
							_activity
									.getString(R.string.warning_feature_coming_soon));
				}
			}

		} else if (view.getId() == R.id.drawer_list_group_root) {

			int child = Var.toInt(ViewTagger.getTag(view, R.id.product_child),
					0);
			int p1 = Var.toInt(ViewTagger.getTag(view, R.id.product_id), 0);

			// A group with no children acts like a leaf: it opens its activity or fragment, or
			// shows a not-ready notice.
			if (child == 0) {
				MenuGroupEntity t = (MenuGroupEntity) getGroup(p1);

				if (t != null) {
					if (t.getActivity() != null) {
						toggleDrawer();
						if (!_activity.getClass().isAssignableFrom(
								t.getActivity())) {
							Affinity.launch(_activity, t.getActivity());
						} else {
							Affinity.reload(_activity);
						}
					} else if (t.getFragment() != null) {
						toggleDrawer();
						t.getFragment().show(_activity.getSupportFragmentManager(), t.getTitle());
					} else {
						Affinity.info(_activity, false, "Feature not ready");
					}
				}

			} else {

				// Expansion is animated; collapsing is not.
				if (view.getParent() instanceof ExpandableListView) {
					ExpandableListView expan_list = (ExpandableListView) view
							.getParent();
					if (expan_list.isGroupExpanded(p1)) {
						expan_list.collapseGroup(p1);
					} else {
						expan_list.expandGroup(p1, true);
					}
				}

			}

		}

	}

}
