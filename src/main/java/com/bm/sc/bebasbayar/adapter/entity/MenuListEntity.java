/*
 * Models one entry of a menu: a title, a main and an alternate drawable id, a target activity
 * class, and settings for launching it such as launch mode, an optional Bundle, a favourite key, a
 * badge text and enabled and new flags. The three-argument constructors pass resid for both icons.
 * The constructors taking a class name resolve it at runtime and keep it only when it extends
 * BaseActivity. Equality and hashing use the title, the main icon and the activity only.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bm.sc.bebasbayar.ui.BaseActivity;

public class MenuListEntity {
    public static final int LAUNCH=0;
    public static final int CLEAR_TOP=1;
    public static final int DIALOG=2;
    private boolean enabled = false;
    /**
     * Holds LAUNCH, CLEAR_TOP or DIALOG; setLaunch_mode stores any int without checking it against
     * these three.
     */
    private int launch_mode = LAUNCH; //0:launch 1:Clear_top 2:Dialog
    private Bundle bundle = null;
    private String favoritKey = "";
    private String badge = "";
    private boolean is_new = false;
    private final String title;
    /**
     * resid_alt is the same as resid whenever the entry is built with a three-argument
     * constructor.
     */
    private final int resid, resid_alt;
    /**
     * Declared as Class<?>, but every constructor and setter only stores a BaseActivity subclass
     * or null.
     */
    private Class<?> activity;

    public MenuListEntity(String title, int resid, int resid_alt, Class<? extends BaseActivity> activity){
        this.title = title;
        this.resid = resid;
        this.resid_alt = resid_alt;
        this.activity = activity;
    }

    public MenuListEntity(String title, int resid, String activityName){
        this(title, resid, resid, activityName);
    }

    public MenuListEntity(String title, int resid, Class<? extends BaseActivity> activity){
        this(title, resid, resid, activity);
    }

    /**
     * Class.forName is called directly on activityName and only ClassNotFoundException is caught,
     * so the name must be non-null. A missing class or one that does not extend BaseActivity
     * leaves activity null and logs only when ApiConfig.isLoggable() is true.
     */
    public MenuListEntity(String title, int resid, int resid_alt, String activityName){
        this.title=title;
        this.resid=resid;
        this.resid_alt=resid_alt;
        Class<?> clazz;
        try {
            clazz = Class.forName(activityName);
        } catch (ClassNotFoundException e) {
            clazz = null;
        }
        if(clazz != null){
            if(BaseActivity.class.isAssignableFrom(clazz))
                this.activity = clazz;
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

    public String getTitle(){
        return title;
    }

    public int getResId() { return resid; }

    public int getResIdAlt() { return resid_alt; }

    public Class<?> getActivity(){
        return activity;
    }

    public void setActivity(@NonNull Class<? extends BaseActivity> activity){this.activity=activity;}

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLaunch_mode() {
        return launch_mode;
    }

    public void setLaunch_mode(int launch_mode) {
        this.launch_mode = launch_mode;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFavoritKey() {
        return favoritKey;
    }

    public void setFavoritKey(String favoritKey) {
        this.favoritKey = favoritKey;
    }

    public boolean is_new() {
        return is_new;
    }

    public void setIs_new(boolean is_new) {
        this.is_new = is_new;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if(obj == null) return false;
        if(obj == this) return true;
        if(!(obj instanceof MenuListEntity)) return false;
        MenuListEntity entity = (MenuListEntity)obj;
        // Entries with the same title, main icon and activity are equal even if their alternate
        // icon, launch mode, bundle, badge or flags differ; the activity comparison treats two
        // nulls as equal.
        return entity.getTitle().equals(this.getTitle())
                && entity.getResId() == this.getResId()
                && (entity.getActivity() == null ? this.getActivity() == null
                        : entity.getActivity().equals(this.getActivity()));
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, using the usual 31 multiplier, so
        // equal entries hash equal; a null title or activity contributes 0.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + resid;
        result = 31 * result + (activity != null ? activity.hashCode() : 0);
        return result;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }
}
