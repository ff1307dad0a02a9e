/*
 * Shows a grid of the user's favourite menus and opens the one tapped. Favourite keys are read
 * from AppSession under a prefix built from the stored merchant id and the application package
 * name. MenuConfig.getListFavorit turns those keys into menu entries for a FavoritGridAdapter. The
 * adapter reports a tap through adapterResult, which either reloads the current screen or switches
 * to the menu's screen, and then closes the dialog.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.BBApplication;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.MenuListEntity;
import com.bm.sc.bebasbayar.adapter.grid.FavoritGridAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.setting.MenuConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;

import java.util.HashMap;

public class FavoritFragment extends BaseDialogFragment implements AdapterInvoker<MenuListEntity>
{
    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        AppSession secure = new AppSession(getActivity());

        // The prefix has the form "<merchant id>:<package name>", so favourites saved under a
        // different merchant id are not picked up.
        String package_key = secure.retrieve("prop:app:merchantid") + ":" + BBApplication.class.getPackage().getName();
        HashMap<String, String> keys = secure.retrieveByPrefix(package_key);

        FavoritGridAdapter adapter = new FavoritGridAdapter(this);
        // Only the key set is used; the stored values are ignored here.
        adapter.updateList(MenuConfig.getListFavorit(keys.keySet()));

        RecyclerView mContainer = view.findViewById(R.id.bb_recycler_container);
        mContainer.setHasFixedSize(true);

        // The column count comes from an integer resource, so it can differ between resource
        // configurations.
        GridLayoutManager llm = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.favorit_grid_column));
        mContainer.setLayoutManager(llm);
        mContainer.setAdapter(adapter);

        return view;
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.fragment_favorit;
    }

    @Override
    public Bundle setupDefaultBundle(Object... objects)
    {
        Bundle b = new Bundle();

        if (objects.length > 0 && objects[0] instanceof String) {
            b.putString("title:tag", objects[0].toString());
        }

        return b;
    }

    @Override
    public void adapterResult(BaseAdapter adapter, MenuListEntity selectedMenu, int data)
    {
        BBApplication mApp = ((BBApplication) getContext().getApplicationContext());
        if (selectedMenu != null) {
            // The test is true when the current activity is the menu's activity class or a
            // subclass of it. In that case the current screen is reloaded with the menu's bundle
            // instead of starting a new one.
            if (selectedMenu.getActivity().isAssignableFrom(mApp.getCurrentActivity().getClass())) {
                Affinity.reload(getActivity(), selectedMenu.getBundle());
            }
            else {
                Affinity.purge(getActivity(), selectedMenu.getActivity(), selectedMenu.getBundle());
            }
        }

        // The dialog is dismissed even when selectedMenu is null.
        dismiss();
    }

    @Override
    public Activity getInvokerActivity()
    {
        return getActivity();
    }
}
