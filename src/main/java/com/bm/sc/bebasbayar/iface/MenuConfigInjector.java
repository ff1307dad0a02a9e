/*
 * Receives menu data for three targets: sidebar groups, a renewed map of menu entries keyed by
 * string in insertion order, and the home grid entries.
 */
package com.bm.sc.bebasbayar.iface;

import com.bm.sc.bebasbayar.adapter.entity.MenuGroupEntity;
import com.bm.sc.bebasbayar.adapter.entity.MenuListEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public interface MenuConfigInjector {
    public void onGetListSidebarMenu(ArrayList<MenuGroupEntity> elements);
    public void onMenuRenew(LinkedHashMap<String, MenuListEntity> elements);
    public void onGetListHomeGrid(ArrayList<MenuListEntity> elements);
}
