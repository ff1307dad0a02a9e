/*
 * Describes a group in a menu: a title, a drawable icon, a list of child MenuListEntity items and
 * an optional target given either as an activity class or a dialog fragment, plus enabled and new
 * flags. The child list is created once and handed out directly, so callers fill and empty it
 * through getItems, addItem and clearItem on the same instance. The string overload of setActivity
 * resolves a class name at runtime and keeps it only if it extends BaseActivity.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;

import java.util.ArrayList;

public class MenuGroupEntity {
    private boolean enabled = false;
    private boolean is_new = false;
    @NonNull
    private final String title;
    @NonNull
    private final ArrayList<MenuListEntity> items = new ArrayList<>();
    @DrawableRes
    private final int resid;
    @Nullable
    private Class<? extends BaseActivity> activity = null;
    @Nullable
    private BaseDialogFragment fragment = null;

    /** Create standard menu group.
     */
    public MenuGroupEntity(@NonNull String title, @DrawableRes int resid){
        this.title = title;
        this.resid = resid;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    public int getResId() {
        return resid;
    }

    /** Get Class of Activity wrapped into the menu shortcut
     * @return null if none
     */
    @Nullable
    public Class<? extends BaseActivity> getActivity() {
        return activity;
    }

    /** Set the activity class of the menu
     */
    public void setActivity(@Nullable Class<? extends BaseActivity> activity) {
        this.activity = activity;
    }

    /** Set the activity class of the menu by class name; cleared when not found or not a BaseActivity subclass
     */
    public void setActivity(@Nullable String activityName){
        // A null name, a name that Class.forName cannot find, and a class that does not extend
        // BaseActivity all end with activity set to null. The error is logged only when
        // ApiConfig.isLoggable() is true; a null name takes the not-found branch and logs "Class
        // not found: null".
        Class<?> clazz;
        try {
            clazz = activityName == null ? null : Class.forName(activityName);
        } catch (ClassNotFoundException e) {
            clazz = null;
        }
        if(clazz != null){
            // The isAssignableFrom check is what makes the unchecked cast on the next line hold.
            if(BaseActivity.class.isAssignableFrom(clazz))
                this.activity = (Class<? extends BaseActivity>) clazz;
            else{
                this.activity = null;
                if(com.bm.sc.bebasbayar.setting.ApiConfig.isLoggable())
                    Log.e(getClass().getName(), "Class not Base subclass: "+activityName);
            }
        }else{
            this.activity = null;
            if(com.bm.sc.bebasbayar.setting.ApiConfig.isLoggable())
                Log.e(getClass().getName(), "Class not found: "+activityName);
        }
    }

    public BaseDialogFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseDialogFragment fragment) {
        this.fragment = fragment;
    }

    @NonNull
    public ArrayList<MenuListEntity> getItems() {
        return items;
    }

    public MenuListEntity getItem(int position) {
        // Delegates to ArrayList.get, so a position outside 0 to size minus 1 throws
        // IndexOutOfBoundsException.
        return items.get(position);
    }

    public void addItem(@NonNull MenuListEntity item) {
        items.add(item);
    }

    /** Helper to clear all children item.
     */
    public void clearItem(){
        // Empties the list in place; references obtained earlier from getItems see it empty too.
        items.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean is_new() {
        return is_new;
    }

    public void setIs_new(boolean is_new) {
        this.is_new = is_new;
    }
}
