/*
 * Supplies views, looked up by tag and string resource, and the Activity for MaterialShowcaseView
 * steps, and is told when a showcase is dismissed.
 */
package com.bm.sc.bebasbayar.iface;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.view.View;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public interface ShowcaseInterface {
    public View getViewForShowCase(String tag, @StringRes int ResID);
    public Activity getShowcaseInvoker();
    public void onShowcaseDismiss(String tag, MaterialShowcaseView showcaseView, int itemCount);
}
